-- Tables of the genealogy database GDB (MariaDB/MySQL); ids come from GIDFactory

CREATE TABLE configuration (
  item_name VARCHAR(64) NOT NULL PRIMARY KEY,
  item_value VARCHAR(255)
);

CREATE TABLE persons (
  person_id VARCHAR(64) NOT NULL PRIMARY KEY,
  contact_name VARCHAR(255),
  active BOOLEAN,
  birthday DATETIME,
  birthday_exact BOOLEAN,
  deceased DATETIME,
  deceased_exact BOOLEAN,
  birth_location VARCHAR(255),
  deceased_location VARCHAR(255),
  occupation VARCHAR(255),
  religion VARCHAR(255),
  education VARCHAR(255),
  maidenname VARCHAR(255),
  person_title VARCHAR(255),
  first_name VARCHAR(255),
  middle_name VARCHAR(255),
  family_name VARCHAR(255),
  gender VARCHAR(20),
  notes TEXT,
  image MEDIUMBLOB,
  address_title VARCHAR(255),
  address_street VARCHAR(255),
  address_street_number VARCHAR(50),
  address_city VARCHAR(255),
  address_zip VARCHAR(50),
  address_country VARCHAR(10),
  address_state VARCHAR(255),
  address_full TEXT,
  language VARCHAR(20),
  address_voice VARCHAR(100),
  address_sms VARCHAR(100),
  url VARCHAR(255)
);

CREATE TABLE person_attributes (
  person_id VARCHAR(64) NOT NULL,
  attribute_name VARCHAR(255) NOT NULL,
  attribute_value TEXT,
  PRIMARY KEY (person_id, attribute_name)
);

CREATE TABLE person_tags (
  person_id VARCHAR(64) NOT NULL,
  tag_name VARCHAR(255) NOT NULL,
  PRIMARY KEY (person_id, tag_name)
);

CREATE TABLE person_relations (
  person_relation_id VARCHAR(64) NOT NULL PRIMARY KEY,
  person_from VARCHAR(64) NOT NULL,
  person_to VARCHAR(64) NOT NULL,
  relation_type VARCHAR(255),
  begin_time DATETIME,
  end_time DATETIME,
  comment TEXT
);

CREATE TABLE users (
  user_id VARCHAR(64) NOT NULL PRIMARY KEY,
  username VARCHAR(255) NOT NULL UNIQUE,
  password VARCHAR(255),
  enabled BOOLEAN,
  description VARCHAR(255),
  email VARCHAR(255)
);

CREATE TABLE userAccess (
  userID VARCHAR(64) NOT NULL,
  userRight VARCHAR(255) NOT NULL,
  PRIMARY KEY (userID, userRight)
);
