package com.solravio.core;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * A JdbcConnector whose connections come from a javax.sql.DataSource bound in JNDI under the name
 * given to setConnectString (as is, else under java:comp/env/). The dialect follows the JDBC URL
 * of the data source's connections.
 */
public class JndiConnection extends JdbcConnector {
    private String dataSourceName;
    private transient DataSource dataSource;

    public void setConnectString(String name) {
        dataSourceName = name;
        try {
            dataSource = lookup(name);
            Connection con = dataSource.getConnection();
            try {
                super.setConnectString(con.getMetaData().getURL());
            } finally {
                con.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("No data source " + name, e);
        }
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    protected DataSource lookup(String name) throws NamingException {
        InitialContext context = new InitialContext();
        try {
            return (DataSource) context.lookup(name);
        } catch (NamingException e) {
            if (name.startsWith("java:")) {
                throw e;
            }
            return (DataSource) context.lookup("java:comp/env/" + name);
        } finally {
            context.close();
        }
    }

    protected Connection openConnection(String theUrl, Properties props) throws SQLException {
        return dataSource.getConnection();
    }
}
