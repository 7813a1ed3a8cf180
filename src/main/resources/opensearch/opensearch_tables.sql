CREATE TABLE OSConfigTracker (
  dName VARCHAR(100) NOT NULL PRIMARY KEY,
  dValue VARCHAR(4000)
);
INSERT INTO OSConfigTracker (dName, dValue) VALUES ('OS_CONFIGURATION_COMPLETE', '0');
INSERT INTO OSConfigTracker (dName, dValue) VALUES ('OS_MIGRATION_COMPLETE', '0');
INSERT INTO OSConfigTracker (dName, dValue) VALUES ('OS_CONNECTION_STRINGS', '');
INSERT INTO OSConfigTracker (dName, dValue) VALUES ('OS_AUTH_TYPE', '');
INSERT INTO OSConfigTracker (dName, dValue) VALUES ('OS_CERT_TYPE', '');
INSERT INTO OSConfigTracker (dName, dValue) VALUES ('OS_CERT_PATH', '');
INSERT INTO OSConfigTracker (dName, dValue) VALUES ('OS_CERT_KEY_PATH', '');

CREATE TABLE OSIndexSettings (
  dIndexName VARCHAR(100) NOT NULL PRIMARY KEY,
  dShardCount INT NOT NULL,
  dReplicaCount INT NOT NULL
);

CREATE TABLE OSMigrationTracker (
  dMigrationRun INT NOT NULL PRIMARY KEY,
  dMigrationStatus VARCHAR(30) NOT NULL,
  dMigrationIndex VARCHAR(50),
  dMigrationBatchSize INT DEFAULT 0 NOT NULL,
  dIsMetaOnly VARCHAR(5) DEFAULT '0' NOT NULL,
  dIsIncremental VARCHAR(5) DEFAULT '0' NOT NULL,
  dOSServerData VARCHAR(4000) DEFAULT '' NOT NULL,
  dMigrationRemoteServerHost VARCHAR(1000) DEFAULT '' NOT NULL,
  dMigrationUser VARCHAR(100) DEFAULT '' NOT NULL,
  dTotalItemsCount INT DEFAULT 0 NOT NULL,
  dProcessedItemsCount INT DEFAULT 0 NOT NULL,
  dFailedItemsCount INT DEFAULT 0 NOT NULL,
  lastBatchedDID BIGINT DEFAULT 0 NOT NULL
);

CREATE TABLE OSMigrationHistory (
  dMigrationHistID BIGINT NOT NULL PRIMARY KEY,
  dMigrationRun INT NOT NULL,
  dID INT,
  dDocName VARCHAR(100),
  dMigratedToOS INT DEFAULT 0 NOT NULL,
  dMigrationRemark VARCHAR
);
CREATE SEQUENCE IF NOT EXISTS IDCSEQOSMIGRATIONHISTORY START WITH 1;

CREATE TABLE OSESMigrationTasks (
  dTaskId VARCHAR(100) DEFAULT '' NOT NULL,
  dMigrationRun INT NOT NULL,
  dSecurityGroup VARCHAR(100) NOT NULL,
  dTotalItemsCount INT DEFAULT 0 NOT NULL,
  dProcessedItemsCount INT DEFAULT 0 NOT NULL,
  dMigrationStatus VARCHAR(30),
  dMigrationMessage VARCHAR
);
