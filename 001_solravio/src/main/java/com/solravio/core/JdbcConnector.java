/*
 * Implements a DatabaseSession over plain JDBC, choosing the driver class, connect properties and
 * SQL dialect from the prefix of the connect string. Every query and update method first calls
 * connect, which opens the connection lazily, or reopens it if closed, and remembers it per URL so
 * that setConnectString can switch databases without reconnecting. Transactions are tracked
 * through savedAutoCommit: beginTransaction records the auto-commit mode, and commit or rollback
 * restore it. Result sets keep their statements open until closeResultSet closes both, and
 * executeInsert returns the new key through JDBC generated keys or the dialect.
 */
package com.solravio.core;

import com.solravio.database.Db2DatabaseAnalyzer;
import com.solravio.database.MSJetDatabaseAnalyzer;
import com.solravio.database.MySQLDialect;
import com.solravio.database.OracleQueryBuilder;
import com.solravio.database.PostgreSQLDatabaseAnalyzer;
import com.solravio.database.SQLServerDatabaseAnalyzer;
import com.solravio.database.SqliteDialect;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class JdbcConnector implements DatabaseSession {
    private static final LoggingHandle logger = Logger.getHandle("com.solravio.enterprise.JDBCDatabaseConnector");
    private static final String driverLoadError = "Error loading driver class";
    private static final String resultSetCloseError = "Error closing result set";

    /**
     * Non-null only while a transaction is open; holds the auto-commit mode to restore on commit
     * or rollback, and isInTransaction tests it.
     */
    private Boolean savedAutoCommit = null;
    private Connection connection = null;
    private String url = null;

    /**
     * Keeps the last connection opened for each URL, so setConnectString can switch back to it
     * without reconnecting.
     */
    private Hashtable connectionsByUrl = new Hashtable();
    /**
     * Maps each result set returned by executeScrollQuery to its statement, for drivers whose
     * ResultSet.getStatement fails; closeResultSet removes the entry.
     */
    private Hashtable statementsByResultSet = new Hashtable();

    private boolean readOnly = false;

    /**
     * Starts true and is turned off for Oracle and PostgreSQL URLs, or the first time a driver
     * fails on generated keys; nothing here sets it back to true.
     */
    private boolean generatedKeysSupported = true;
    /**
     * In milliseconds; 0 or a negative value disables the slow-query warning.
     */
    private int slowQueryThreshold = 0;

    private String encoding;

    /**
     * Cached answers of isMySQL5 and isOracle8; null means not yet worked out.
     */
    private Boolean mySql5Cached = null;
    private Boolean oracle8Cached = null;
    /**
     * Built lazily by getDialect and cleared by setConnectString.
     */
    private SqlDialect dialect;

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readonly) {
        this.readOnly = readonly;
    }

    /**
     * Does nothing while the current connection is open. Otherwise it loads the driver class that
     * matches the URL prefix, moves credentials from the URL into properties, opens the
     * connection, stores it under the URL and applies per-database session settings. A missing
     * driver class is only logged, so the failure shows up when the connection is opened.
     */
    private void connect() throws SQLException {
        if(connection == null || connection.isClosed()) {
            Properties props = new Properties();
            // The encoding is sent as connect properties, which is why setEncoding drops the
            // connection when it changes.
            if(isMySQL()) {
                if(encoding != null) {
                    props.put("useUnicode", "true");
                    props.put("characterEncoding", encoding);
                }
                // column names read from result set metadata are the query's aliases (VCardPage)
                props.put("useOldAliasMetadataBehavior", "true");

                try {
                    Class.forName("com.mysql.jdbc.Driver");
                } catch (java.lang.ClassNotFoundException e) {
                    try {
                        Class.forName("org.gjt.mm.mysql.Driver");
                    } catch (java.lang.ClassNotFoundException e2) {
                        Logger.error(logger, driverLoadError);
                    }
                }
            } else if(isODBC()) {
                if(encoding != null) {
                    props.put("charSet", encoding);
                }
                try {
                    Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
                } catch (java.lang.ClassNotFoundException e) {
                    Logger.error(logger, driverLoadError);
                }
            } else if(isDbf()) {
                props.put("charSet", "CP866");
                try {
                    Class.forName("com.hxtt.sql.dbf.DBFDriver");
                } catch (java.lang.ClassNotFoundException e) {
                    Logger.error(logger, driverLoadError);
                }
            } else if(isSqlite()) {
                try {
                    Class.forName("org.sqlite.JDBC");
                } catch (java.lang.ClassNotFoundException e) {
                    Logger.error(logger, driverLoadError);
                }
            } else  if(isOracle()) {
                try {
                    Class.forName("oracle.jdbc.driver.OracleDriver");
                } catch (java.lang.ClassNotFoundException e) {
                    Logger.error(logger, driverLoadError);
                }
            } else if(isDB2()) {
                try {
                    // Port 50000 in the URL selects the universal driver; any other DB2 URL uses
                    // the net driver.
                    if (isDB2Universal()) {
                        Class.forName ("com.ibm.db2.jcc.DB2Driver");
                    } else {
                        Class.forName("COM.ibm.db2.jdbc.net.DB2Driver");
                    }
                } catch (java.lang.ClassNotFoundException e) {
                    Logger.error(logger, driverLoadError);
                }
            } else if(isSQLServer2005()) {
                try {
                    Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
                } catch (java.lang.ClassNotFoundException e) {
                    Logger.error(logger, driverLoadError);
                }
            } else if(isSQLServer()) {
                try {
                    Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
                } catch (java.lang.ClassNotFoundException e) {
                    Logger.error(logger, driverLoadError);
                }
            } else if(isPostgreSQL()) {
                try {
                    Class.forName("org.postgresql.Driver");
                } catch (ClassNotFoundException e) {
                    Logger.error(logger, driverLoadError);
                }
            }

            // credentials embedded in the URL are passed as connection properties
            int uIdx = url.lastIndexOf("?user=");
            if(uIdx < 0) uIdx = url.lastIndexOf(";user=");
            int pIdx = url.lastIndexOf(";password=");
            if(pIdx < 0) pIdx = url.lastIndexOf("&password=");

            String theUrl = null;
            if(uIdx < 0 && pIdx < 0) theUrl = url;
            else if(uIdx > 0 && pIdx < 0) {
                String user = url.substring(uIdx + 6);
                theUrl = url.substring(0, uIdx);
                props.put("user", user);
            } else if(uIdx > 0 && pIdx > 0) {
                String user = url.substring(uIdx + 6, pIdx);
                String password = url.substring(pIdx + 10);
                theUrl = url.substring(0, uIdx);
                props.put("user", user);
                props.put("password", password);
            } else if(uIdx < 0 && pIdx > 0) {
                theUrl = url.substring(0, pIdx);
                props.put("password", url.substring(pIdx + 10));
            }
    
            // The map is keyed by the full URL, credentials included, while the driver gets the
            // stripped URL.
            connectionsByUrl.put(url, connection = openConnection(theUrl, props));
            // Runs only for a newly opened connection. Oracle and SQL Server sessions are set to
            // year-month-day date formats before any query uses them.
            if(isOracle()) {
                Statement st = connection.createStatement();
                st.executeUpdate("ALTER SESSION SET NLS_DATE_FORMAT = 'YYYY-MM-DD HH24:MI:SS'");
                st.executeUpdate("ALTER SESSION SET NLS_TIMESTAMP_FORMAT = 'YYYY-MM-DD HH24:MI:SS'");
                st.close();
            } else if(isSQLServer()) {
                Statement st = connection.createStatement();
                st.executeUpdate("SET DATEFORMAT ymd");
                st.close();
            }
        }
    }

    /**
     * Opens the connection of the URL; JndiConnection takes it from its data source instead.
     */
    protected Connection openConnection(String theUrl, Properties props) throws SQLException {
        return DriverManager.getConnection(theUrl, props);
    }

    public void setSharedConnection(Connection connection) throws SQLException {}

    /**
     * With null, an open connection is rolled back and closed, and an already closed one is just
     * forgotten; the next call that needs a connection reconnects. setEncoding relies on this to
     * force a reconnect.
     */
    public void setConnection(Connection connection) throws SQLException {
        if(connection != null) {
            connection.close();
        } else {
            if(this.connection != null && !this.connection.isClosed()) {
                rollback();
                this.connection.close();
                this.connection = null;
            } else if(this.connection != null && this.connection.isClosed()) {
                this.connection = null;
            }
        }
    }

    public boolean isInTransaction() throws SQLException {
        return connection != null && !connection.isClosed() && savedAutoCommit != null;
    }

    /**
     * Only the first of several nested begin calls records the auto-commit mode, so commit
     * restores the mode that was in force before the outermost begin.
     */
    public void beginTransaction() throws SQLException {
        connect();
        if(null == savedAutoCommit) {
            savedAutoCommit = connection.getAutoCommit() ? Boolean.TRUE : Boolean.FALSE;
        }
        connection.setAutoCommit(false);
    }

    /**
     * Without an open transaction this returns at once. savedAutoCommit is cleared before the
     * connection is touched, so the transaction counts as ended even if the commit throws.
     */
    public void commit() throws SQLException {
        if(null == savedAutoCommit) {
            return;
        }

        boolean autoCommit = savedAutoCommit.booleanValue();
        savedAutoCommit = null;
        if(connection != null) {
            connection.commit();
            connection.setAutoCommit(autoCommit);
        }
    }

    /**
     * Same bookkeeping as commit: it is a no-op outside a transaction, and the saved mode is
     * cleared before the rollback runs.
     */
    public void rollback() throws SQLException {
        if(null == savedAutoCommit) {
            return;
        }

        boolean autoCommit = savedAutoCommit.booleanValue();
        savedAutoCommit = null;
        if(connection != null) {
            connection.rollback();
            connection.setAutoCommit(autoCommit);
        }
    }

    public void setSlowQueryThreshold(int slowQueryThreshold) {
        this.slowQueryThreshold = slowQueryThreshold;
    }

    public ResultSet executeQuery(String query) throws SQLException {
        return executeScrollQuery(query, false);
    }

    /**
     * With scroll on MySQL, a forward-only, read-only statement with fetch size Integer.MIN_VALUE
     * makes the MySQL driver stream rows instead of loading them all. The statement stays open
     * with the result set, so callers release both through closeResultSet.
     */
    public ResultSet executeScrollQuery(String query, boolean scroll) throws SQLException {
        connect();
        Statement st = null;
        if(isMySQL() && scroll) {
            st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                            ResultSet.CONCUR_READ_ONLY);
            st.setFetchSize(Integer.MIN_VALUE);
        } else {
            st = connection.createStatement();
        }

        ResultSet resultSet = null;
        try {
            long before = System.currentTimeMillis();
            resultSet = st.executeQuery(query);
            long after = System.currentTimeMillis();
            // With debug logging on, every query's time is logged. Otherwise only queries slower
            // than a positive threshold are reported; for example, a threshold of 500 and a 700 ms
            // query give a SLOW warning.
            if(Logger.isDebugEnabled(logger)) {
                Logger.debug(logger, "executeQuery: took " + (after - before) + "ms, query = " + query);
            } else if(slowQueryThreshold > 0 && (after - before) > slowQueryThreshold) {
                Logger.warn(logger, "SLOW query detected: took " + (after - before) + "ms, query = " + query);
            }

            statementsByResultSet.put(resultSet, st);

            return resultSet;
        } catch(SQLException e) {
            Logger.debug(logger, "unable to measure up query = " + query);
            st.close();
            resultSet = null;
            throw e;
        }

    }

    /**
     * Null is ignored. The statement comes from the result set, or from the stored map when
     * getStatement fails. The result set is closed before its statement, and every error is logged
     * rather than thrown.
     */
    public void closeResultSet(ResultSet rs) {
        if(rs == null) {
            return;
        }
        Statement statement = null;
        try {
            statement = rs.getStatement();
        } catch(Throwable t) {
            Logger.error(logger, resultSetCloseError, t);
            // try to obtain from stored map if connection driver
            // doesnt support original statements
            statement = (Statement)statementsByResultSet.get(rs);
        }
        try {
            statementsByResultSet.remove(rs);
            rs.close();
        } catch(Throwable t) {
            Logger.error(logger, resultSetCloseError, t);
        } finally {
            if(statement != null) {
                try {
                    statement.close();
                } catch(Throwable t) {
                    Logger.error(logger, resultSetCloseError, t);
                }
            }            
        }
    }

    /**
     * Rejected on read-only connectors, and an empty list returns an empty array without
     * connecting. Each element is added through toString, and the statement is closed whether or
     * not the batch succeeds.
     */
    public int []executeBatch(List statements) throws SQLException {
        if(isReadOnly()) {
            throw new SQLException("This connector should not be used for updates.");
        }

        if(statements.isEmpty()) return new int[0];

        connect();
        Statement st = connection.createStatement();
        for(Iterator i=statements.iterator();i.hasNext();) {
            Object statement = i.next();
            st.addBatch(statement.toString());
        }
        int[] c = null;
        try {
            c = st.executeBatch();
        } catch(SQLException e) {
            throw e;
        } finally {
            st.close();
            st = null;
        }

        return c;
    }

    /**
     * Rejected on read-only connectors; returns the driver's update count and always closes its
     * statement.
     */
    public int executeUpdate(String query) throws SQLException {
        if(isReadOnly()) {
            throw new SQLException("This connector should not be used for updates.");
        }

        connect();
        Statement st = connection.createStatement();
        int c = 0;
        try {
            c = st.executeUpdate(query);
        } catch(SQLException e) {
            throw e;
        } finally {
            st.close();
            st = null;
        }

        return c;
    }

    /**
     * Runs an insert and returns the new row's key as text, or null when none is found.
     * Auto-commit is turned off for the call and restored in the finally block, and when it was on
     * the insert is committed explicitly. On PostgreSQL the key comes from the dialect through the
     * table's primary key.
     */
    public String executeInsert(String query) throws SQLException {
        if(isReadOnly()) {
            throw new SQLException("This connector should not be used for updates.");
        }

        boolean isOracle = isOracle();
        if(generatedKeysSupported && isOracle) {
            generatedKeysSupported = false;
        }

        boolean isPostgreSql = isPostgreSQL();
        if(isPostgreSql && generatedKeysSupported) {
            generatedKeysSupported = false;
        }

        boolean useGeneratedKeys = true;
        // Example: an Oracle insert without .NEXTVAL returns null, because generated keys are off
        // for Oracle and this flag also skips the dialect lookup.
        if(isOracle && query.indexOf(".NEXTVAL") < 0) {
            useGeneratedKeys = false;
        }

        if(Logger.isDebugEnabled(logger)) {
            Logger.debug(logger, "executeInsert = " + query);
        }

        connect();
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);

        Statement st = null;
        String identity = null;
        ResultSet keySet = null;
        try {
            st = connection.createStatement();
            try {
                if(generatedKeysSupported) {
                    st.executeUpdate(query, Statement.RETURN_GENERATED_KEYS);
                    try {
                        keySet = st.getGeneratedKeys();
                        if(keySet != null && keySet.next()) {
                            // Takes the first column of the first key row and turns it into text.
                            identity = keySet.getObject(1) + "";
                        }
                    } catch(Throwable te) {
                        if(generatedKeysSupported) {
                            Logger.warn(logger, "Generated keys are not supported.");
                        }
                        generatedKeysSupported = false;
                    }
                } else {
                    st.executeUpdate(query);
                }
            } catch(AbstractMethodError e) {
                if(generatedKeysSupported) {
                    Logger.warn(logger, "Generated keys are not supported.");
                }
                generatedKeysSupported = false;
                st.executeUpdate(query);
            }
            // For PostgreSQL any failure of the lookup is ignored, leaving identity null because
            // generated keys are never used there.
            if(isPostgreSql) {
                String table = SqlUtil.extractTable(query);
                if(!SqlUtil.isEmpty(table)) {
                    try {
	                    SqlDialect factory = getDialect();
	                    String id = SqlUtil.getPrimaryKey(this, table);
	                    identity = factory.getLastInsertId(connection, table, id);
                    } catch (Exception ignore) {}
                }
            } else if(identity == null && useGeneratedKeys) {
                identity = getDialect().getLastInsertId(connection);
            }
            if(autoCommit) {
                connection.commit();
            }
        } finally {
            try {
                connection.setAutoCommit(autoCommit);
            } catch(Exception e) {
                Logger.error(logger, "Error setting connector autoCommit property", e);
            }

            if(keySet != null) {
                closeResultSet(keySet);
            }

            try {
                if(st != null) st.close();
            } catch(Exception e) {
                Logger.error(logger, "Error closing statement", e);
            }
            st = null;
        }

        return identity;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Changing the encoding, including from or to null, drops the connection because the encoding
     * only takes effect as a connect property; setting the same value keeps the connection.
     */
    public void setEncoding(String schema) {
        if( encoding == null && schema != null ||
                encoding != null && !encoding.equals(schema)) {
            try {
                setConnection(null); // resetting connection
            } catch (SQLException e) {
                Logger.warn(logger, "Error closing connection ", e);
            }
        }
        this.encoding = schema;
    }

    public String getConnectString() {
        return url;
    }

    /**
     * Switches to the connection last opened for this URL, or to none so that the next call
     * connects; the dialect is rebuilt for the new URL.
     */
    public void setConnectString(String catalog) {
        connection = (Connection)connectionsByUrl.get(url = catalog);
        dialect = null;
    }

    public boolean isCaseInsensitive() {
        try {
            connect();
            return connection.getMetaData().storesUpperCaseIdentifiers();
        } catch(SQLException e) {
            return false;
        }
    }

    /**
     * Returns false for the 3.1 MySQL driver line whatever the metadata says, and false on any SQL
     * error.
     */
    public boolean isLowerCaseIdentifiers() {
        try {
            connect();
            // workaround for mysql
            String vString = connection.getMetaData().getDriverVersion();
            if (vString.startsWith("mysql-connector-java-3.1")) return false;
            return connection.getMetaData().storesLowerCaseIdentifiers();
        } catch(SQLException e) {
            return false;
        }
    }

    public String getUserName() throws SQLException {
        connect();
        return connection.getMetaData().getUserName();
    }

    public Connection getConnection() throws SQLException {
        connect();
        return connection;
    }

    public boolean isMySQL() {
        return url != null && url.startsWith("jdbc:mysql:");
    }

    /**
     * A driver major version of 2 or lower, or an SQL error, gives false without caching;
     * otherwise the server major version is compared with 5 and the answer is cached.
     */
    public boolean isMySQL5() {
        if(mySql5Cached != null) {
            return mySql5Cached.booleanValue();
        }
        if(isMySQL()) {
            try {
                connect();
                DatabaseMetaData meta = connection.getMetaData();
                if(meta.getDriverMajorVersion() <= 2) return false;
                mySql5Cached = meta.getDatabaseMajorVersion() == 5 ? Boolean.TRUE : Boolean.FALSE;
                return mySql5Cached.booleanValue();
            } catch(SQLException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Same pattern as isMySQL5, for Oracle URLs and server major version 8.
     */
    public boolean isOracle8() {
        if(oracle8Cached != null) {
            return oracle8Cached.booleanValue();
        }
        if(isOracle()) {
            try {
                connect();
                DatabaseMetaData meta = connection.getMetaData();
                if(meta.getDriverMajorVersion() <= 2) return false;
                oracle8Cached = meta.getDatabaseMajorVersion() == 8 ? Boolean.TRUE : Boolean.FALSE;
                return oracle8Cached.booleanValue();
            } catch(SQLException e) {
                return false;
            }
        }
        return false;
    }

    public boolean isODBC() {
        return url != null && url.startsWith("jdbc:odbc:");
    }

    public boolean isDbf() {
        return url != null && url.startsWith("jdbc:dbf:");
    }

    public boolean isOracle() {
        return url != null && url.startsWith("jdbc:oracle:");
    }

    public boolean isSQLServer() {
        return url != null &&
                (url.startsWith("jdbc:microsoft:sqlserver:") ||
                        url.startsWith("jdbc:sqlserver:"));
    }

    public boolean isSQLServer2005() {
        return url != null && url.startsWith("jdbc:sqlserver:");
    }

    public boolean isDB2() {
        return url != null && url.startsWith("jdbc:db2:");
    }

    public boolean isDB2Net() {
        return isDB2() && url.indexOf(":6789/") > 0;
    }

    public boolean isDB2Universal() {
        return isDB2() && url.indexOf(":50000/") > 0;
    }

    public boolean isPostgreSQL() {
        return url != null && url.startsWith("jdbc:postgresql:");
    }

    public boolean isSqlite() {
        return url != null && url.startsWith("jdbc:sqlite:");
    }

    /**
     * Built once per URL and reused. Returns null for URLs with no dialect, for example
     * "jdbc:dbf:", and is rebuilt after setConnectString switches the URL.
     */
    public SqlDialect getDialect() {
        if(dialect != null) {
            return dialect;
        } else if(isMySQL()) {
            return (dialect= new MySQLDialect(this));
        } else if(isOracle()) {
            return (dialect=new OracleQueryBuilder(this));
        } else if(isSQLServer()) {
            return (dialect=new SQLServerDatabaseAnalyzer(this));
        } else if(isDB2()) {
            return (dialect=new Db2DatabaseAnalyzer(this));
        } else if(isODBC()) {
            return (dialect=new MSJetDatabaseAnalyzer(this));
        } else if(isPostgreSQL()) {
            return (dialect=new PostgreSQLDatabaseAnalyzer(this));
        } else if(isSqlite()) {
            return (dialect=new SqliteDialect(this));
        } else {
            return null;
        }
    }
}
