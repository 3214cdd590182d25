-- Daemons, processes, replication, newsletter and search: the columns DaemonService and
-- DaemonExecutionListener read and write, the daemons' journal, the process records, the slave data
-- sources of replication, the newsletter subscriptions and the search view with its settings.
ALTER TABLE daemons ADD configSection VARCHAR(100), ADD dataSource VARCHAR(255), ADD ___status VARCHAR(30),
  ADD ___started DATETIME, ADD ___finished DATETIME, ADD ___lastResult VARCHAR(255);
CREATE TABLE daemonLogs (ID INT AUTO_INCREMENT PRIMARY KEY, daemonName VARCHAR(255), occuredAt DATETIME, message TEXT);
CREATE TABLE processes (ID INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), start DATETIME, `end` DATETIME,
  type VARCHAR(100), progress VARCHAR(255), errors TEXT, message TEXT);
CREATE TABLE slaveConnectors (slaveName VARCHAR(255) NOT NULL);
ALTER TABLE newsletters ADD name VARCHAR(255);
CREATE TABLE subscriptions (ID INT AUTO_INCREMENT PRIMARY KEY, newsletterID INT NOT NULL, user_name VARCHAR(100) NOT NULL,
  whenMask VARCHAR(100) NOT NULL);
INSERT INTO queries (name, table_name, query, type) VALUES
  ('Subscription list', 'subscriptions', 'SELECT s.whenMask AS "whenMask", o.table_name AS "entity", n.operationID AS "operID",
    n.name AS "newsletter", u.email AS "emailAddress", u.user_name AS "uname", ''en'' AS "language"
    FROM subscriptions s, newsletters n, operations o, users u
    WHERE s.newsletterID = n.ID AND n.operationID = o.ID AND s.user_name = u.user_name', 'Table');
-- The search view of the Administrator (q?_q_=70&text=guest@localhost): the records whose indexed fields
-- (INDEXED_FIELDS, the users' e-mail addresses) hold the text, in the index that "Rebuild search index"
-- writes to INDEX_DIR (a path relative to the working directory).
INSERT INTO queries (ID, name, table_name, query, type) VALUES
  (70, 'Search', 'users', 'com.solravio.search.SearchResultsIterator', 'custom');
INSERT INTO queries_per_role (queryID, role_name) VALUES (70, 'Administrator');
-- A result's Owner cell shows the record through its table's selection view (its key, then the user's name)
-- and links to it; its Field cell shows the field's caption on the Insert form.
INSERT INTO queries (ID, name, table_name, query, type) VALUES
  (72, '*** Selection view ***', 'users', 'SELECT users.user_name AS "ID", users.user_name AS "Name" FROM users', 'Table');
INSERT INTO localizedMessages (langCode, entity, topic, messageKey, message) VALUES ('en', 'users', 'Insert', 'email', 'E-mail');
INSERT INTO systemSettings (section_name, setting_name, setting_value) VALUES
  ('SearchEngine', 'INDEXED_FIELDS', 'users.email'), ('SearchEngine', 'INDEX_DIR', 'target/search-index');
INSERT INTO operations (ID, name, table_name, type, code, requiredRecordSetSize) VALUES
  (30, 'Run now', 'daemons', 'Java', 'com.solravio.actions.RunDaemon', 1),
  (31, 'Re-initialise', 'daemons', 'Java', 'com.solravio.actions.ReinitDaemonAction', 1),
  (32, 'Rebuild search index', 'daemons', 'Java', 'com.solravio.search.RecreateIndexOperation', 0);
INSERT INTO operations_per_role (operID, role_name) VALUES (30, 'Administrator'), (31, 'Administrator'), (32, 'Administrator');
