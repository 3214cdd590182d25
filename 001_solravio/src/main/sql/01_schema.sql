-- The framework's metadata tables (views, operations, settings) and its own tables, for MariaDB.
CREATE TABLE entities (name VARCHAR(100) PRIMARY KEY, displayName VARCHAR(255), type VARCHAR(30) NOT NULL DEFAULT 'table',
  primaryKeyColumn VARCHAR(100));
CREATE TABLE queries (ID INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255) NOT NULL, table_name VARCHAR(100), query TEXT,
  type VARCHAR(30), titleName VARCHAR(255), menuName VARCHAR(255), shortDescription VARCHAR(255), mergeToID INT,
  messageWhenEmpty VARCHAR(255), isSecure VARCHAR(3) DEFAULT 'no', isSlow VARCHAR(3) DEFAULT 'no', isCacheable VARCHAR(3) DEFAULT 'no',
  isReplicated VARCHAR(3) DEFAULT 'no', isInvisible VARCHAR(3) DEFAULT 'no', notSupported VARCHAR(255), paramOperID INT,
  categoryID INT, contextID INT, newDataCheckQuery TEXT);
CREATE TABLE queries_per_role (queryID INT NOT NULL, role_name VARCHAR(100) NOT NULL, isDefault VARCHAR(3) DEFAULT 'no',
  isCategorizedOnly VARCHAR(3) DEFAULT 'no');
CREATE TABLE queries_per_user (queryID INT NOT NULL, user_name VARCHAR(100) NOT NULL, isDefault VARCHAR(3) DEFAULT 'no',
  isCategorizedOnly VARCHAR(3) DEFAULT 'no');
CREATE TABLE operations (ID INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255) NOT NULL, table_name VARCHAR(100), type VARCHAR(30),
  code TEXT, requiredRecordSetSize INT DEFAULT 0, isSecure VARCHAR(3) DEFAULT 'no', isConfirm VARCHAR(3) DEFAULT 'no',
  categoryID INT, contextID INT, notSupported VARCHAR(255));
CREATE TABLE operations_per_role (operID INT NOT NULL, role_name VARCHAR(100) NOT NULL);
CREATE TABLE operations_per_user (operID INT NOT NULL, user_name VARCHAR(100) NOT NULL);
CREATE TABLE operations_per_query (operID INT NOT NULL, queryID INT NOT NULL);
CREATE TABLE categories (ID INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255) NOT NULL, parentID INT, entity VARCHAR(100));
CREATE TABLE classifications (ID INT AUTO_INCREMENT PRIMARY KEY, categoryID INT NOT NULL, recordID VARCHAR(255) NOT NULL,
  entity VARCHAR(100));
CREATE TABLE table_refs (tableFrom VARCHAR(100) NOT NULL, columnsFrom VARCHAR(255) NOT NULL, tableTo VARCHAR(100),
  columnsTo VARCHAR(255), selectionViewID INT);
CREATE TABLE generic_ref_entities (tableFrom VARCHAR(100), columnsFrom VARCHAR(255), tableTo VARCHAR(100));
CREATE TABLE localizedMessages (langCode VARCHAR(10), entity VARCHAR(100), topic VARCHAR(100), messageKey VARCHAR(255),
  message TEXT);
CREATE TABLE querySettings (ID INT AUTO_INCREMENT PRIMARY KEY, queryID INT NOT NULL, user_name VARCHAR(100), role_name VARCHAR(100),
  maxRecordsPerPage INT, maxRecordsPerPrintPage INT, maxRecordsInDynamicDropDown INT, autoRefresh INT, colorSchemeID INT,
  beautifier VARCHAR(255));
CREATE TABLE quickFilterOptions (ID INT AUTO_INCREMENT PRIMARY KEY, queryID INT NOT NULL);
CREATE TABLE contexts (ID INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100) NOT NULL);
CREATE TABLE icons (ID INT AUTO_INCREMENT PRIMARY KEY, ownerID VARCHAR(255) NOT NULL);
CREATE TABLE newsletters (ID INT AUTO_INCREMENT PRIMARY KEY, operationID INT);
CREATE TABLE contextHelp (ID INT AUTO_INCREMENT PRIMARY KEY, topContext VARCHAR(255), detailContext VARCHAR(255), langCode VARCHAR(10),
  contextType VARCHAR(30), helpText TEXT, helpUrl VARCHAR(255), helpUrlTitle VARCHAR(255), relevancy INT, params VARCHAR(255));
CREATE TABLE pageCustomisation (`key` VARCHAR(255) NOT NULL, value TEXT, role VARCHAR(100));
CREATE TABLE users (user_name VARCHAR(100) PRIMARY KEY, user_pass VARCHAR(255), email VARCHAR(255));
CREATE TABLE user_roles (user_name VARCHAR(100) NOT NULL, role_name VARCHAR(100) NOT NULL);
CREATE TABLE user_settings (user_name VARCHAR(100) NOT NULL, pref_name VARCHAR(100) NOT NULL, pref_value TEXT);
CREATE TABLE systemSettings (section_name VARCHAR(100) NOT NULL, setting_name VARCHAR(100) NOT NULL, setting_value TEXT);
CREATE TABLE daemons (ID INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255) NOT NULL, className VARCHAR(255), schedule VARCHAR(100),
  status VARCHAR(30));
