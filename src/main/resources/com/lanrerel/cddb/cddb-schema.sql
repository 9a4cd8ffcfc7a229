-- Tables of com.lanrerel.cddb.SQLCDDB (MySQL/MariaDB). writeCDInfo inserts by column position:
-- one CDID row and one CD row per CD type, one Track row per track (numbered from 0).
CREATE TABLE IF NOT EXISTS CDID (
  discID CHAR(8) NOT NULL PRIMARY KEY,
  queryString VARCHAR(2000) NOT NULL
);
CREATE TABLE IF NOT EXISTS CD (
  discID CHAR(8) NOT NULL PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  artist VARCHAR(255) NOT NULL,
  year INT NOT NULL,
  length INT NOT NULL,
  extension TEXT NOT NULL,
  FOREIGN KEY (discID) REFERENCES CDID (discID)
);
CREATE TABLE IF NOT EXISTS Track (
  discID CHAR(8) NOT NULL,
  trackNo INT NOT NULL,
  title VARCHAR(255) NOT NULL,
  artist VARCHAR(255) NOT NULL,
  length INT NOT NULL,
  extension TEXT NOT NULL,
  PRIMARY KEY (discID, trackNo),
  FOREIGN KEY (discID) REFERENCES CDID (discID)
);
