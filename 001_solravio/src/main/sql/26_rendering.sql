-- HTML rendering and the query-result cache.
-- Beautifiers by name (request parameter _bn_, the name "default" when none is given).
CREATE TABLE queryBeautifiers (name VARCHAR(100) PRIMARY KEY, JAVACLASS VARCHAR(255) NOT NULL);
INSERT INTO queryBeautifiers (name, JAVACLASS) VALUES ('HtmlTableBeautifier', 'com.solravio.web.html.HtmlTableBeautifier'),
  ('TabularHtmlBeautifier', 'com.solravio.web.html.TabularHtmlBeautifier'),
  ('WideTabularHtmlBeautifier', 'com.solravio.web.html.WideTabularHtmlBeautifier'),
  ('PropertyTableFormatter', 'com.solravio.web.html.PropertyTableFormatter'),
  ('NestedTableBeautifier', 'com.solravio.web.html.NestedTableBeautifier'),
  ('CommaSeparatedFormatter', 'com.solravio.web.html.CommaSeparatedFormatter'),
  ('BreakSeparatedFormatter', 'com.solravio.web.html.BreakSeparatedFormatter'),
  ('BlankFormatter', 'com.solravio.web.html.BlankFormatter');
-- The cache of query results (feature "caching") that a view shown with _cache_ reads; the parameter is the tables'
-- prefix, e.g. _cache_=solravio. for these tables: the cached query, its columns, their attributes (XMLEncoder text of
-- a Map), and the rows, one column per type and position of the cached columns (string0 is the first string column).
CREATE TABLE cachedQueries (ID INT AUTO_INCREMENT PRIMARY KEY, table_name VARCHAR(100), name VARCHAR(255), sqlQuery TEXT,
  recordsFetched INT, generatedQuery TEXT, whoInserted___ VARCHAR(100));
CREATE TABLE cachedQueryColumns (ID INT AUTO_INCREMENT PRIMARY KEY, cachedQueryID INT NOT NULL, position INT, title VARCHAR(255),
  typeName VARCHAR(255), field VARCHAR(30), columnName VARCHAR(255), columnLabel VARCHAR(255), columnTypeName VARCHAR(100),
  columnType INT, isReadOnly VARCHAR(3), isNullable VARCHAR(3));
CREATE TABLE cachedQueryColumnAttrs (ID INT AUTO_INCREMENT PRIMARY KEY, cachedQueryID INT NOT NULL, recNo INT, columnNo INT,
  name VARCHAR(100), value TEXT);
CREATE TABLE cachedQueryData (cachedQueryID INT NOT NULL, recNo INT,
  string0 VARCHAR(255), string1 VARCHAR(255), string2 VARCHAR(255), string3 VARCHAR(255), string4 VARCHAR(255),
  text0 TEXT, text1 TEXT, text2 TEXT, long0 BIGINT, long1 BIGINT, long2 BIGINT, number0 DECIMAL(30,10), number1 DECIMAL(30,10),
  date0 DATE, date1 DATE, datetime0 DATETIME, datetime1 DATETIME, misc0 TEXT, misc1 TEXT);
