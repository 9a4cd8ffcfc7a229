-- The counter table of SQLNumberGenerator (MariaDB/MySQL), with the default names of
-- new SQLNumberGenerator(con). One row per number series (sache) and interval (by default the
-- year; "" when there is none); zaehler holds the last number given out.
-- The primary key lets setCount change and insert rows through an updatable result set.

CREATE TABLE zaehler (
  sache VARCHAR(100) NOT NULL,
  zaehlerInterval VARCHAR(50) NOT NULL,
  zaehler INT NOT NULL,
  PRIMARY KEY (sache, zaehlerInterval)
);
