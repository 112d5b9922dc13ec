-- Database and table that DatabaseIDManager reads: confirmed = 1 marks a registered ID.
CREATE DATABASE IF NOT EXISTS connectionserver;
USE connectionserver;
CREATE TABLE IF NOT EXISTS connectionRegistration (
	connectionID VARCHAR(255) NOT NULL PRIMARY KEY,
	confirmed TINYINT NOT NULL DEFAULT 0
);
