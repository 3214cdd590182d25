package com.solravio.core;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A session on the test database named by the jdbc.url, jdbc.user and jdbc.password properties.
 */
public class Db {
    public static JdbcConnector open() {
        JdbcConnector session = new JdbcConnector();
        String url = System.getProperty("jdbc.url", "jdbc:mysql://localhost:3306/solravio");
        session.setConnectString(url + "?user=" + System.getProperty("jdbc.user", "solravio")
                + ";password=" + System.getProperty("jdbc.password", "solravio"));
        return session;
    }

    /**
     * A session on a new SQLite database in file, loaded with 001's schema, seed and the rows of actions.
     */
    public static JdbcConnector openSqlite(File file) throws Exception {
        JdbcConnector session = new JdbcConnector();
        session.setConnectString("jdbc:sqlite:" + file);
        for (String name : new String[] {"01_schema.sql", "02_seed.sql", "10_actions.sql"}) {
            String text = new String(Files.readAllBytes(Paths.get("src/main/sql", name)), "UTF-8");
            for (String statement : text.split(";\\s*\n")) {
                session.executeUpdate(statement);
            }
        }
        return session;
    }
}
