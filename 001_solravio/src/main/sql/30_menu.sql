-- The menu of the framework's own views (items, their parameters, the roles that see each item),
-- the origin the ER diagram groups entities by and the reference of user_roles to users, the table
-- the in-app test list records its tests in, and the application's name (its folder under webapps/).
CREATE TABLE menu (ID INT PRIMARY KEY, parentID INT, title VARCHAR(255) NOT NULL, type VARCHAR(30) NOT NULL, sortOrder INT);
CREATE TABLE menu_params (menuID INT NOT NULL, name VARCHAR(100) NOT NULL, value VARCHAR(255));
CREATE TABLE menus_per_role (menuID INT NOT NULL, role_name VARCHAR(100) NOT NULL);
INSERT INTO menu (ID, parentID, title, type, sortOrder) VALUES
  (1, NULL, 'Administration', 'text', 1), (2, 1, 'Users', 'view', 2), (3, 1, 'User roles', 'view', 3),
  (4, NULL, 'Daemons', 'view', 4);
INSERT INTO menu_params (menuID, name, value) VALUES (2, 'table', 'users'), (3, 'table', 'user_roles'), (4, 'table', 'daemons');
INSERT INTO menus_per_role (menuID, role_name) VALUES
  (1, 'Administrator'), (2, 'Administrator'), (3, 'Administrator'), (4, 'Administrator'), (4, 'Guest');
ALTER TABLE entities ADD origin VARCHAR(100) DEFAULT 'system';
INSERT INTO table_refs (tableFrom, columnsFrom, tableTo, columnsTo) VALUES ('user_roles', 'user_name', 'users', 'user_name');
CREATE TABLE tests (user_name VARCHAR(100), testID INT, className VARCHAR(255), testName VARCHAR(255));
-- The in-app test list of the Administrator (q?_q_=71): the tests of the app's tests.jar (README, In-app test list).
INSERT INTO entities (name, displayName, type, primaryKeyColumn) VALUES ('tests', 'Tests', 'table', 'testID');
INSERT INTO queries (ID, name, table_name, query, type) VALUES
  (71, 'All records', 'tests', 'com.solravio.request.wrap.adapter.TestsIterator', 'custom');
INSERT INTO queries_per_role (queryID, role_name) VALUES (71, 'Administrator');
INSERT INTO systemSettings (section_name, setting_name, setting_value) VALUES ('system', 'APP_NAME', 'solravio');
