-- The operation page's own operations: export options of a view, export of a table (a record of
-- entities) as SQL, insertion of view settings.
INSERT INTO operations (ID, name, table_name, type, code, requiredRecordSetSize) VALUES
  (40, 'Export', 'users', 'Java', 'com.solravio.actions.ExportOptions', 0),
  (41, 'Export as SQL', 'entities', 'Java', 'com.solravio.actions.ExportTablePage', 1),
  (42, 'Insert', 'querySettings', 'Java', 'com.solravio.actions.BeanCreator', 0);
INSERT INTO operations_per_role (operID, role_name) VALUES (40, 'Administrator'), (41, 'Administrator'), (42, 'Administrator');
