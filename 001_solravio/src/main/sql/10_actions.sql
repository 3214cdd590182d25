-- The rows the operations of actions/ and columnsettings/ work on: roles, column settings, a vCard
-- view of users, the column settings as a collection of users (edited from their view), and the operations themselves.
CREATE TABLE roles (role_name VARCHAR(100) PRIMARY KEY);
CREATE TABLE columnSettings (ID INT AUTO_INCREMENT PRIMARY KEY, queryID INT, table_name VARCHAR(100), query_name VARCHAR(255),
  column_name VARCHAR(100), user_name VARCHAR(100), role_name VARCHAR(100), ___order INT, visible VARCHAR(3),
  display_name VARCHAR(255), wrap VARCHAR(3), width INT, quick VARCHAR(3), header TEXT, cell TEXT, sort VARCHAR(30),
  filter TEXT, `grouping` VARCHAR(3), aggregate VARCHAR(30));
INSERT INTO roles (role_name) VALUES ('Administrator'), ('Guest');
INSERT INTO entities (name, displayName, type, primaryKeyColumn) VALUES ('columnSettings', 'Column settings', 'collection', 'ID'),
  ('roles', 'Roles', 'table', 'role_name');
INSERT INTO table_refs (tableFrom, columnsFrom, tableTo, columnsTo) VALUES ('columnSettings', 'user_name', 'users', 'user_name');
INSERT INTO queries (ID, name, table_name, query, type) VALUES
  (20, 'vCard', 'users', 'SELECT user_name AS "N", email AS "EMAIL" FROM users', 'Table'),
  (21, 'All records', 'columnSettings', 'SELECT ID AS "___ID", column_name, visible, ___order FROM columnSettings', 'Table');
INSERT INTO operations (ID, name, table_name, type, code, requiredRecordSetSize) VALUES
  (10, 'Delete', 'users', 'Java', 'com.solravio.actions.DeleteRecords', 1),
  (11, 'Insert', 'roles', 'Java', 'com.solravio.actions.BeanCreator', 0),
  (12, 'Assign roles', 'users', 'Java', 'com.solravio.actions.UserRoleAssignAction', 0),
  (13, 'Move up', 'columnSettings', 'Java', 'com.solravio.actions.MoveUpAction', 1),
  (14, 'Move down', 'columnSettings', 'Java', 'com.solravio.actions.MoveDownAction', 1),
  (15, 'Clear my settings', 'columnSettings', 'Java', 'com.solravio.columnsettings.ClearUserSettingsAction', 0),
  (16, 'Clear role settings', 'columnSettings', 'Java', 'com.solravio.columnsettings.ClearRoleSettingsAction', 0),
  (17, 'Copy to role', 'columnSettings', 'Java', 'com.solravio.columnsettings.CopyRoleSettingsAction', 0),
  (18, 'Settings view', 'columnSettings', 'Java', 'com.solravio.columnsettings.SettingsQueryBuilder', 0),
  (19, 'Edit settings', 'systemSettings', 'Java', 'com.solravio.actions.SystemSettingsPage', 0),
  (20, 'vCard', 'users', 'Java', 'com.solravio.actions.VCardPage', 1),
  (21, 'Show query', 'queries', 'Java', 'com.solravio.actions.ShowQueryAction', 0),
  (22, 'Colour scheme', 'colorSchemes', 'Java', 'com.solravio.actions.ColorSchemeAction', 1),
  (23, 'Edit owner', 'users', 'Java', 'com.solravio.actions.EditOwnerRecords', 1),
  (24, 'ColumnSettings', 'columnSettings', 'Java', 'com.solravio.columnsettings.ColumnSettingsEditor', 0),
  (25, 'Edit', 'columnSettings', 'Java', 'com.solravio.actions.EditRecords', 1);
INSERT INTO operations_per_role (operID, role_name) SELECT ID, 'Administrator' FROM operations WHERE ID BETWEEN 10 AND 25;
INSERT INTO operations_per_query (operID, queryID) VALUES (25, 21);
INSERT INTO contextHelp (topContext, detailContext, langCode, contextType, helpText, relevancy) VALUES
  ('users', NULL, 'en', 'entity', 'The users who may sign in.', 100);
