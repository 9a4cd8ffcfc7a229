-- Tables of an OpenGeoDB database as OpenGeoDB and OpenLocationServiceDE read them (MySQL/MariaDB).
-- The data itself is the user's.

CREATE TABLE geodb_type_names (
  type_id INT NOT NULL,
  type_locale VARCHAR(5) NOT NULL,
  name VARCHAR(255) NOT NULL,
  PRIMARY KEY (type_id, type_locale)
);

CREATE TABLE geodb_locations (
  loc_id INT NOT NULL PRIMARY KEY
);

CREATE TABLE geodb_textdata (
  loc_id INT NOT NULL,
  text_type INT NOT NULL,
  text_val VARCHAR(255) NOT NULL,
  text_locale VARCHAR(5),
  is_native_lang SMALLINT(1),
  is_default_name SMALLINT(1),
  valid_since DATE,
  date_type_since INT,
  valid_until DATE,
  date_type_until INT,
  KEY (loc_id),
  KEY (text_type, text_val)
);

CREATE TABLE geodb_intdata (
  loc_id INT NOT NULL,
  int_type INT NOT NULL,
  int_val BIGINT NOT NULL,
  valid_since DATE,
  date_type_since INT,
  valid_until DATE,
  date_type_until INT,
  KEY (loc_id)
);

CREATE TABLE geodb_floatdata (
  loc_id INT NOT NULL,
  float_type INT NOT NULL,
  float_val DOUBLE NOT NULL,
  valid_since DATE,
  date_type_since INT,
  valid_until DATE,
  date_type_until INT,
  KEY (loc_id)
);

CREATE TABLE geodb_coordinates (
  loc_id INT NOT NULL,
  coord_type INT NOT NULL,
  lat DECIMAL(12,8),
  lon DECIMAL(12,8),
  valid_since DATE,
  date_type_since INT,
  valid_until DATE,
  date_type_until INT,
  KEY (loc_id)
);
