-- Stand-in for the host: its own tables (created when missing) with their seed rows.
CREATE TABLE SecurityGroups (
  dGroupName VARCHAR(30) NOT NULL PRIMARY KEY,
  dDescription VARCHAR(255)
);
INSERT INTO SecurityGroups (dGroupName, dDescription) VALUES ('Public', 'Public group');
INSERT INTO SecurityGroups (dGroupName, dDescription) VALUES ('Secure', 'Secure group');

CREATE TABLE RevClasses (
  dRevClassID INT NOT NULL PRIMARY KEY,
  dDocName VARCHAR(100) NOT NULL,
  dDocCreatedDate TIMESTAMP,
  dDocCreator VARCHAR(50),
  dDocLastModifiedDate TIMESTAMP,
  dDocLastModifier VARCHAR(50),
  dIndexedID INT
);

CREATE TABLE Revisions (
  dID INT NOT NULL PRIMARY KEY,
  dDocName VARCHAR(100) NOT NULL,
  dRevClassID INT NOT NULL,
  dRevisionID INT DEFAULT 1 NOT NULL,
  dRevLabel VARCHAR(10) DEFAULT '1',
  dRevRank INT DEFAULT 0,
  dDocTitle VARCHAR(255),
  dDocType VARCHAR(30),
  dDocAuthor VARCHAR(50),
  dSecurityGroup VARCHAR(30),
  dDocAccount VARCHAR(30) DEFAULT '',
  dCreateDate TIMESTAMP,
  dInDate TIMESTAMP,
  dOutDate TIMESTAMP,
  dReleaseDate TIMESTAMP,
  dReleaseState VARCHAR(1) DEFAULT 'N',
  dStatus VARCHAR(20) DEFAULT 'DONE',
  dIndexerState VARCHAR(1) DEFAULT '',
  dProcessingState VARCHAR(1) DEFAULT 'Y',
  dFlag1 VARCHAR(1) DEFAULT '',
  dIsCheckedOut INT DEFAULT 0,
  dCheckoutUser VARCHAR(50),
  dWebExtension VARCHAR(30)
);

CREATE TABLE DocMeta (
  dID INT NOT NULL PRIMARY KEY,
  xComments VARCHAR(1000)
);

CREATE TABLE Documents (
  dDocID INT NOT NULL PRIMARY KEY,
  dID INT NOT NULL,
  dOriginalName VARCHAR(255),
  dFormat VARCHAR(80),
  dExtension VARCHAR(30),
  dFileSize BIGINT DEFAULT 0,
  dIsPrimary INT DEFAULT 0,
  dIsWebFormat INT DEFAULT 0,
  dLocation VARCHAR(255)
);

CREATE TABLE DocMetaDefinition (
  dName VARCHAR(50) NOT NULL PRIMARY KEY,
  dType VARCHAR(20) NOT NULL,
  dCaption VARCHAR(100),
  dIsSearchable INT DEFAULT 1,
  dIsPlaceHolderField INT DEFAULT 0,
  dOrder INT DEFAULT 0
);
INSERT INTO DocMetaDefinition (dName, dType, dCaption, dOrder) VALUES ('xComments', 'Memo', 'Comments', 1);

CREATE TABLE DBConfigValues (
  dSection VARCHAR(50) NOT NULL,
  dName VARCHAR(50) NOT NULL,
  dVersion VARCHAR(30) NOT NULL,
  dValue VARCHAR(255),
  PRIMARY KEY (dSection, dName, dVersion)
);
