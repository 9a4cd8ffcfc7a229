-- A table for FriendsEntryStore (MariaDB/MySQL). Table and column names are the ones
-- passed to the store, here: new FriendsEntryStore(db, "friends", "friend_id",
-- "person_from", "person_to", "comment", idFactory, type, personClass).
-- Each friendship is kept in both directions, one row each.

CREATE TABLE friends (
  friend_id VARCHAR(64) NOT NULL PRIMARY KEY,
  person_from VARCHAR(64) NOT NULL,
  person_to VARCHAR(64) NOT NULL,
  comment TEXT
);
