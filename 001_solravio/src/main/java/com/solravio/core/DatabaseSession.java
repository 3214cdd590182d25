/*
 * Serializable handle to a database connection: it runs queries, updates, batches and inserts,
 * releases result sets, manages transactions, and reports which database product and SQL dialect
 * are in use so callers can adapt the SQL they build.
 */
package com.solravio.core;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public interface DatabaseSession extends Serializable {
  ResultSet executeQuery(String sql) throws SQLException;
	
  ResultSet executeScrollQuery(String sql, boolean forwardOnly) throws SQLException;
  
  /**
   * Callers shown here release result sets through this in finally blocks, and runQuery passes
   * null when it ran no query.
   */
  void closeResultSet(ResultSet rs);
  
  int executeUpdate(String sql) throws SQLException;
  
  int[] executeBatch(List statementList) throws SQLException;
  
  String executeInsert(String value) throws SQLException;
  
  boolean isInTransaction() throws SQLException;
  
  void beginTransaction() throws SQLException ;
  
  void commit() throws SQLException;
  
  void rollback() throws SQLException;

  String getEncoding();

  void setEncoding(String aSchema);
  
  void setSlowQueryThreshold(int fetchSize);
  
  String getConnectString();
  
  void setConnectString(String aValue);

  boolean isCaseInsensitive();
  
  boolean isLowerCaseIdentifiers();
  
  String getUserName() throws SQLException;
  
  Connection getConnection() throws SQLException;
  
  void setConnection(Connection con) throws SQLException;

  void setSharedConnection(Connection con) throws SQLException;
  
  boolean isMySQL();

  boolean isMySQL5();
  
  boolean isODBC();

  boolean isOracle();

  boolean isOracle8();
  
  boolean isSQLServer();
  
  boolean isSQLServer2005();
  
  boolean isDB2();
  
  boolean isDB2Net();
  
  boolean isDB2Universal();
  
  boolean isPostgreSQL();

  /**
   * QueryRecordAdapter uses the dialect to cap a query at one row.
   */
  SqlDialect getDialect();

  boolean isReadOnly();

  void setReadOnly(boolean flag);
  }
