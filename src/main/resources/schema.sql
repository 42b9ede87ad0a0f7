-- Schema of the incident archiver; safe to load again.
CREATE DATABASE IF NOT EXISTS startdb;
CREATE DATABASE IF NOT EXISTS incident_db;

CREATE TABLE IF NOT EXISTS startdb.reader_info (
  reader_id VARCHAR(64) NOT NULL PRIMARY KEY,
  archive_tables VARCHAR(2048) NOT NULL DEFAULT '',
  last_run DATETIME,
  sleep_time BIGINT,
  host VARCHAR(64),
  reader_type INT
);

CREATE TABLE IF NOT EXISTS startdb.server_info (
  server_id VARCHAR(64) NOT NULL PRIMARY KEY,
  last_run DATETIME,
  sleep_time BIGINT,
  host VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS startdb.itis (
  itis_code INT NOT NULL PRIMARY KEY,
  severity INT NOT NULL
);

CREATE TABLE IF NOT EXISTS startdb.markets (
  city VARCHAR(64) NOT NULL,
  state VARCHAR(32) NOT NULL,
  java_timezone_id VARCHAR(64) NOT NULL,
  PRIMARY KEY (city, state)
);

-- The first archive table: each month's table is created LIKE the last one.
CREATE TABLE IF NOT EXISTS incident_db.archived_incident_record (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  record_key BIGINT NOT NULL,
  s_datetime DATETIME,
  e_datetime DATETIME,
  time_zone VARCHAR(64),
  s_time_of_day VARCHAR(32),
  e_time_of_day VARCHAR(32),
  day_of_week VARCHAR(16),
  main_st VARCHAR(255),
  main_dir VARCHAR(16),
  s_cross_st VARCHAR(255),
  s_cross_st_dir VARCHAR(16),
  e_cross_st VARCHAR(255),
  e_cross_st_dir VARCHAR(16),
  s_lat DOUBLE,
  s_long DOUBLE,
  e_lat DOUBLE,
  e_long DOUBLE,
  s_location_offset DOUBLE,
  s_location_type VARCHAR(32),
  e_location_offset DOUBLE,
  e_location_type VARCHAR(32),
  city VARCHAR(64),
  market VARCHAR(64),
  county VARCHAR(64),
  state VARCHAR(32),
  country VARCHAR(32),
  event_id_orig VARCHAR(255),
  event_key BIGINT NOT NULL,
  num_lanes INT,
  lanes_affected VARCHAR(255),
  itis_code_orig INT,
  severity_orig INT,
  event_type_orig INT,
  description TEXT,
  source_url VARCHAR(1024),
  reader_id VARCHAR(64),
  insert_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
