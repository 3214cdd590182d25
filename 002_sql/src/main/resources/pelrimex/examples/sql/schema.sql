-- The tables that MyMoleculeSqlTransformer and MyRelationSqlTransformer read and write.
CREATE TABLE molecules(id VARCHAR(50) PRIMARY KEY, title VARCHAR(100), description VARCHAR(200), comment VARCHAR(200),
    completeName VARCHAR(200));

CREATE TABLE relations(id VARCHAR(50) PRIMARY KEY, title VARCHAR(100), description VARCHAR(200), comment VARCHAR(200),
    inputElement VARCHAR(50), outputElement VARCHAR(50), participation VARCHAR(50), relationType VARCHAR(50));
