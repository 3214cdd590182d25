-- Query page: the colour scheme of pages and forms.
CREATE TABLE colorSchemes (ID INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100), tableBorders VARCHAR(6),
  headerText VARCHAR(6), headerLink VARCHAR(6), evenRows VARCHAR(6), oddRows VARCHAR(6), queryBackground VARCHAR(6),
  formBackground VARCHAR(6), formPageBackground VARCHAR(6));
INSERT INTO colorSchemes (ID, name, tableBorders, headerText, headerLink, evenRows, oddRows, queryBackground, formBackground,
  formPageBackground) VALUES (1, 'Default', '336699', 'FFFFFF', 'FFFFCC', 'FFFFFF', 'EEEEEE', 'FFFFFF', 'DDEEFF', 'FFFFFF'),
  (2, 'Green', '336633', 'FFFFFF', 'FFFFCC', 'FFFFFF', 'EEFFEE', 'F0FFF0', 'DDFFDD', 'F0FFF0');
-- The schemes as a view of the Administrator, where operation 22 (Colour scheme) makes the selected one the user's.
INSERT INTO entities (name, displayName, type, primaryKeyColumn) VALUES ('colorSchemes', 'Colour schemes', 'metadata', 'ID');
INSERT INTO queries (ID, name, table_name, query, type) VALUES
  (60, 'All records', 'colorSchemes', 'SELECT colorSchemes.ID AS "___ID", colorSchemes.name AS "Name" FROM colorSchemes', 'Table');
INSERT INTO queries_per_role (queryID, role_name, isDefault) VALUES (60, 'Administrator', 'no');
INSERT INTO operations_per_query (operID, queryID) VALUES (22, 60);
-- Composite pages (a container view's fragments), their layout and container templates.
CREATE TABLE compositePages (ID INT AUTO_INCREMENT PRIMARY KEY, ownerID INT NOT NULL, queryID INT NOT NULL);
CREATE TABLE pageLayout (queryID INT NOT NULL, cssID VARCHAR(100), styleID INT);
CREATE TABLE styles (ID INT AUTO_INCREMENT PRIMARY KEY, css TEXT);
CREATE TABLE formTemplates (ID INT AUTO_INCREMENT PRIMARY KEY, opName VARCHAR(255), table_name VARCHAR(100),
  resourceType VARCHAR(30), formResource VARCHAR(255));
-- A quick filter lists the values of view view_name of table table_name as links setting filterParam.
ALTER TABLE quickFilterOptions ADD COLUMN label VARCHAR(255), ADD COLUMN table_name VARCHAR(100),
  ADD COLUMN view_name VARCHAR(255), ADD COLUMN filterParam VARCHAR(100);
