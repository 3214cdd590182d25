package com.solravio.core;

/**
 * A session on the test database named by the jdbc.url, jdbc.user and jdbc.password properties.
 */
public class Db {
    public static JdbcConnector open() {
        JdbcConnector session = new JdbcConnector();
        String url = System.getProperty("jdbc.url", "jdbc:mysql://localhost:3306/solravio");
        session.setDefaultCatalog(url + "?user=" + System.getProperty("jdbc.user", "solravio")
                + ";password=" + System.getProperty("jdbc.password", "solravio"));
        return session;
    }
}
