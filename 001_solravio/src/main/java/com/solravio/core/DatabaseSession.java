package com.solravio.core;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Implementations must be Serializable.
 */
public interface DatabaseSession extends Serializable {
  ResultSet executeQuery(String sql) throws SQLException;
	
  ResultSet executeScrollQuery(String sql, boolean forwardOnly) throws SQLException;
  
  /**
   * Code in this package hands result sets back here rather than closing them itself, sometimes
   * while still null.
   */
  void closeResultSet(ResultSet rs);
  
  int executeUpdate(String sql) throws SQLException;
  
  int[] executeBatch(List statementList) throws SQLException;
  
  String quoteValue(String value) throws SQLException;
  
  boolean advance() throws SQLException;
  
  void beginTransaction() throws SQLException ;
  
  void commit() throws SQLException;
  
  void rollback() throws SQLException;

  String getProductName();

  void setSchema(String aSchema);
  
  void setFetchSize(int fetchSize);
  
  String getCurrentUser();
  
  void setDefaultCatalog(String aValue);

  /**
   * When true, QueryRecordAdapter matches property names without regard to case.
   */
  boolean isCaseInsensitive();
  
  boolean isTracing();
  
  String getUserName2() throws SQLException;
  
  Connection getConnection() throws SQLException;
  
  void setConnection(Connection con) throws SQLException;

  void setSharedConnection(Connection con) throws SQLException;
  
  boolean isAutoCommit();

  boolean isOpen();
  
  boolean isSupportsBatch();

  boolean isPooled();

  boolean isPrepared();
  
  boolean isClosed();
  
  boolean isEnabled();
  
  boolean isValid();
  
  boolean isTransactional();
  
  boolean isRetryable();
  
  boolean isReadable();

  /**
   * Returns the dialect that QueryRecordAdapter uses to limit a query to its first row.
   */
  SqlDialect getRowFactory();

  boolean isCacheable();

  void setReadOnly(boolean flag);
  }
