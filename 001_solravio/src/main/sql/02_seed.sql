-- The plainest rows the jobs need: the framework's own tables as entities, an "All records" view of
-- each for the Administrator role, their Insert/Edit operations, and an administrator user.
INSERT INTO entities (name, displayName, type, primaryKeyColumn) VALUES
  ('users', 'Users', 'table', 'user_name'), ('user_roles', 'User roles', 'table', 'user_name'),
  ('systemSettings', 'System settings', 'metadata', 'setting_name'), ('daemons', 'Daemons', 'table', 'ID'),
  ('querySettings', 'Query settings', 'metadata', 'ID');
INSERT INTO queries (ID, name, table_name, query, type) VALUES
  (1, 'All records', 'users', 'SELECT users.user_name AS "___ID", users.user_name AS "Name", users.email AS "E-mail" FROM users', 'Table'),
  (2, 'All records', 'user_roles', 'SELECT user_name, role_name FROM user_roles', 'Table'),
  (3, 'All records', 'systemSettings', 'SELECT section_name, setting_name, setting_value FROM systemSettings', 'Table'),
  (4, 'All records', 'daemons', 'SELECT ID, name, schedule, status FROM daemons', 'Table'),
  (5, 'Guest view', 'daemons', 'SELECT name FROM daemons', 'Table');
INSERT INTO queries_per_role (queryID, role_name, isDefault) VALUES
  (1, 'Administrator', 'yes'), (2, 'Administrator', 'no'), (3, 'Administrator', 'no'), (4, 'Administrator', 'no'), (5, 'Guest', 'no');
INSERT INTO operations (ID, name, table_name, type, code, requiredRecordSetSize) VALUES
  (1, 'Insert', 'users', 'Java', 'com.solravio.actions.BeanCreator', 0),
  (2, 'Edit', 'users', 'Java', 'com.solravio.actions.EditRecords', 1),
  (3, 'Insert', 'querySettings', 'Java', 'com.solravio.actions.BeanCreator', 0),
  (4, 'Edit', 'querySettings', 'Java', 'com.solravio.actions.EditRecords', 1);
INSERT INTO operations_per_role (operID, role_name) VALUES (1, 'Administrator'), (2, 'Administrator'), (3, 'Administrator'), (4, 'Administrator');
INSERT INTO operations_per_query (operID, queryID) VALUES (1, 1), (2, 1);
INSERT INTO categories (ID, name, parentID, entity) VALUES (1, 'All users', 0, 'users'), (2, 'Staff', 1, 'users'), (3, 'Guests', 1, 'users');
INSERT INTO users (user_name, user_pass, email) VALUES ('admin', 'admin', 'admin@localhost');
INSERT INTO user_roles (user_name, role_name) VALUES ('admin', 'Administrator'), ('admin', 'Guest');
INSERT INTO systemSettings (section_name, setting_name, setting_value) VALUES ('system', 'STRICT_SECURITY', 'false');
