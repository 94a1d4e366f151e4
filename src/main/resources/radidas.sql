-- Schema of the jdbc/radidas database (Apache Derby). The start applies it with ij; on a
-- database that has it already, the statements fail with "already exists" and change nothing.

CREATE TABLE ENV_CODE (
  env_code INTEGER NOT NULL PRIMARY KEY,
  description VARCHAR(200) NOT NULL
);

CREATE TABLE ALL_DATA (
  screen_name VARCHAR(64) NOT NULL,
  timestamp TIMESTAMP NOT NULL,
  x BIGINT NOT NULL,
  y BIGINT NOT NULL,
  dose_rate DECIMAL(10, 4),
  base_rate DECIMAL(10, 4),
  ra6_rate DECIMAL(10, 4),
  ra48_rate DECIMAL(10, 4),
  env_code INTEGER,
  alert_flag INTEGER NOT NULL DEFAULT 0,
  PRIMARY KEY (screen_name, timestamp)
);

CREATE TABLE LOCATION_INDEX (
  x BIGINT NOT NULL,
  y BIGINT NOT NULL,
  location VARCHAR(200) NOT NULL,
  PRIMARY KEY (x, y)
);

INSERT INTO ENV_CODE (env_code, description) VALUES
  (1, 'outdoors, 1 m above ground'),
  (2, 'indoors'),
  (3, 'in a vehicle');
