/*
 * Generates Oracle-dialect SQL for a database analyzer and runs the metadata queries that describe
 * views, operations, query settings and category trees. The outer class returns dialect fragments:
 * SYSDATE dates, nested NVL chains, concatenation with ||, inserts that take their ID from the
 * beIDGenerator sequence, EXPLAIN PLAN output and category filters spliced into a SELECT. Four
 * nested classes build large SELECT statements using Oracle (+) outer joins and localized-message
 * lookups. Each stores its open result in an inherited field (resultSet or currentResultSet) for
 * the base class to read. The constructor puts these classes into inherited class fields.
 * getLastInsertId reads the sequence's CURRVAL, which Oracle defines only after NEXTVAL has run in
 * the same database session.
 */
package com.solravio.database;

import com.solravio.core.ActionOutput;
import com.solravio.core.BaseQueryView;
import com.solravio.core.BaseViewList;
import com.solravio.core.CategoryHierarchy;
import com.solravio.core.DatabaseAnalyzer;
import com.solravio.core.DatabaseSession;
import com.solravio.core.OperationRecordReader;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class OracleQueryBuilder extends DatabaseAnalyzer {
  /**
   * One handle serves the outer class and every nested static class. Failed statements are logged
   * through it as errors, and the collection-operations SQL is logged through it at debug level.
   */
  private static LoggingHandle logger = Logger
      .getHandle( "com.solravio.enterprise.analyzers.OracleDatabaseAnalyzer" );

  /**
   * Puts the four Oracle nested classes into the inherited class fields, so code that reads those
   * fields gets the Oracle versions of the views list, the operations list, the query info and the
   * category navigation list.
   */
  public OracleQueryBuilder( DatabaseSession connection ) {
    super( connection );
    this.viewsListClass = OracleAccessibleViewsList.class;
    this.operationsListClass = OracleAccessibleOperationsList.class;
    this.queryInfoClass = OracleQueryInfo.class;
    this.categoryListClass = OracleCategoryNavigationList.class;
  }

  @Override
  public String currentTimestamp() {
    // SYSDATE keeps the time of day. currentDate below truncates it.
    return "SYSDATE";
  }

  @Override
  public String currentDate() {
    // TRUNC sets the time part to midnight, so a row stamped 14:35 compares equal to any other row
    // from the same day.
    return "TRUNC( SYSDATE )";
  }

  @Override
  public String getLastInsertId( Connection connection ) throws SQLException {
    String sql = "SELECT beIDGenerator.CURRVAL AS \"lid\" FROM DUAL";
    ResultSet rs = null;
    Statement stmt = null;
    try {
      stmt = connection.createStatement();
      rs = stmt.executeQuery( sql );
      rs.next();
      return rs.getString( 1 );
    } catch ( SQLException e ) {
      throw e;
    } finally {
      if ( rs != null )
        rs.close();
      if ( stmt != null )
        stmt.close();
    }
  }

  @Override
  public String getLastInsertId() throws SQLException {
    String sql = "SELECT beIDGenerator.CURRVAL AS \"lid\" FROM DUAL";
    ResultSet rs = null;
    try {
      rs = session.executeQuery( sql );
      rs.next();
      return rs.getString( 1 );
    } catch ( SQLException e ) {
      throw e;
    } finally {
      if ( rs != null )
        session.closeResultSet( rs );
    }
  }

  @Override
  public String nvlChain( String[] names ) {
    if ( names.length == 0 ) {
      return null;
    } else if ( names.length == 1 ) {
      return names[0];
    } else {
      StringBuffer result = new StringBuffer();
      // Opens one NVL for every name except the last, which becomes the innermost fallback.
      for ( int i = 0; i < names.length - 1; i++ ) {
        result.append( "NVL( " ).append( names[i] ).append( ", " );
      }
      result.append( names[names.length - 1] );
      // Closes exactly as many parentheses as the first loop opened, so the expression stays
      // balanced for any length of two or more.
      for ( int i = 0; i < names.length - 1; i++ ) {
        result.append( " )" );
      }
      return result.toString();
    }
  }

  /**
   * Concatenates an array of string values
   * 
   * @param names
   *          the list of stings to concatenate
   * @return string expression for column values concatenation
   */
  public String concatExpressions( String[] names ) {
    // Joins the expressions with the Oracle || operator inside parentheses. For {a, b, c} this
    // gives "( a || b || c )". An empty array yields only the two parentheses with nothing between
    // them.
    StringBuffer result = new StringBuffer( "( " );
    for ( int i = 0; i < names.length; i++ ) {
      if ( i > 0 )
        result.append( " || " );
      result.append( names[i] );
    }
    result.append( " )" );
    return result.toString();
  }

  /**
   * Wraps the column in TO_CHAR so its value can be used as text, for example "TO_CHAR( price )".
   */
  public String coalesceToText( String columnName ) {
    return new StringBuffer().append( "TO_CHAR( " ).append( columnName )
        .append( " )" ).toString();
  }

  public String encrypt( String leftColumnName,
      String rightColumnName ) {
    return null;
  }

  public String decrypt( String leftColumnName,
      String rightColumnName ) {
    return null;
  }

  /**
   * Leaves the column list open after a trailing comma, and the caller appends the remaining
   * columns and the closing parenthesis. valuesClause and selectSequencePrefix both start with
   * beIDGenerator.NEXTVAL, so the first column passed here as operandString receives the sequence
   * value. For example, insertInto("t", "ID") + "a )" + valuesClause() + "'x' )" gives INSERT INTO
   * t( ID, a ) VALUES( beIDGenerator.NEXTVAL, 'x' ).
   */
  public String insertInto( String tableName, String operandString ) {
    return new StringBuffer().append( "INSERT INTO " ).append( tableName )
        .append( "( " ).append( operandString ).append( ", " ).toString();
  }

  public String valuesClause() {
    // Opens a VALUES list whose first value is the next sequence number. The caller adds the
    // remaining values and the closing parenthesis.
    return " VALUES( beIDGenerator.NEXTVAL, ";
  }

  public String selectSequencePrefix() {
    // Opening for the INSERT ... SELECT form: the selected rows get NEXTVAL as their first column,
    // one new number per row.
    return " SELECT beIDGenerator.NEXTVAL, ";
  }

  @Override
  public String blobLength( String columnName ) {
    return new StringBuffer().append( "dbms_lob.getlength(" ).append(
        columnName ).append( ")" ).toString();
  }

  /**
   * Builds SQL query to explain plan and shows in the format given using current
   * connection.
   * 
   * @param query - the SELECT statement
   * @return the ResultSet with explain plan text
   * @throws SQLException
   *           the <code>SQLException</code>
   */
  public ResultSet explain( String query ) throws SQLException {
    // The statement ID is the current time to the millisecond, a space, then the session's hash
    // code. The same ID tags the plan rows on insert and selects them back below, so plans written
    // by other sessions or by earlier calls into the shared table are kept apart.
    String statementId = new StringBuffer().append(
        new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS " ).format( new Date() ) )
        .append( session.hashCode() ).toString();

    StringBuffer queryXplain = new StringBuffer();

    // Builds EXPLAIN PLAN SET STATEMENT_ID = '<id>' INTO solravio_plan_table FOR <query>. The
    // query text is appended exactly as given.
    queryXplain.append( "EXPLAIN PLAN " );
    queryXplain.append( "SET STATEMENT_ID = '" ).append( statementId ).append(
        "' " );
    queryXplain.append( "INTO solravio_plan_table " );
    queryXplain.append( "FOR " ).append( query );

    // The plan rows must be written before the SELECT below can read them, so this update has to
    // run first.
    session.executeUpdate( queryXplain.toString() );

    queryXplain = new StringBuffer();

    // Walks the plan as a tree. LPAD indents each step by two spaces per level below the root, and
    // DECODE adds "Cost = position" only on the root row (id 0). On other rows it yields NULL,
    // which Oracle treats as an empty string in ||.
    queryXplain.append( "SELECT LPAD(' ',2*(LEVEL-1))||operation||' '||" );
    queryXplain.append( "options " );
    queryXplain.append( "   ||' '||object_name " );
    queryXplain.append( "   ||' '||" );
    queryXplain.append( "DECODE(id, 0, 'Cost = '||position) \"Query Plan\" " );
    queryXplain.append( "   FROM solravio_plan_table " );
    // Both START WITH and CONNECT BY repeat the statement_id test, so the walk begins at this
    // plan's root and never crosses into another plan's rows that share id/parent_id numbers.
    queryXplain.append( "   START WITH id = 0 AND " );
    queryXplain.append( "statement_id = '" ).append( statementId ).append(
        "' " );
    queryXplain.append( "   CONNECT BY PRIOR id = parent_id AND " );
    queryXplain.append( "statement_id ='" ).append( statementId ).append(
        "' " );

    // The result set is returned open, with one formatted "Query Plan" line per step.
    return session.executeQuery( queryXplain.toString() );

  }

  /**
   * Finds the references from tableName's columns to other tables, together with the selection
   * view each reference names. q.ID(+) is an Oracle outer join, so a reference without a selection
   * view still comes back with null query, ID and qname. columns is pasted straight after IN, so
   * it must already be a parenthesized list. The finished SQL goes to the inherited
   * queryReferences.
   */
  public Map lookupReferences( String requestKey, UserContext user,
      String tableName, String columns ) throws SQLException {
    String initSql = new StringBuffer().append( "SELECT t.columnsFrom AS \"columnsFrom\", " )
        .append( "t.tableTo AS \"tableTo\", " )
        .append( "t.columnsTo AS \"columnsTo\", " )
        .append( "q.query AS \"query\", " )
        .append( "q.ID AS \"ID\", " )
        .append( "q.name AS \"qname\" " ).append( " FROM table_refs t, queries q " )
        .toString();

    initSql = new StringBuffer().append( initSql ).append( "WHERE t.tableFrom = "
        + "'" ).append( SqlUtil.escapeString( session, tableName ) ).append( "' " ).append( "AND t.selectionViewID = "
        + "q.ID(+) " ).toString();

    // Adds the column restriction and skips references with no target table (tableTo IS NULL)
    // before delegating.
    return queryReferences( requestKey, user, new StringBuffer( 64 )
        .append( initSql.toString() )
        .append( "     AND t.columnsFrom IN " ).append( columns )
        .append( " AND t.tableTo IS NOT NULL " ).toString() );
  }

  /**
   * Rewrites a SELECT so it returns only the records in one category, or with the filter flag only
   * the records that are in no category at all. A record's classification key is "entity."
   * followed by its primary-key value. Example: "SELECT t.ID FROM t" with entity t, key ID, flag
   * false, category 5 becomes "SELECT t.ID FROM t , classifications WHERE
   * classifications.categoryID = '5' AND CONCAT( 't.', t.ID ) = classifications.recordID ".
   */
  public String categoryLink( String sql, String entity, String primaryKey,
      String categoryId, boolean isFilterEnabled, String categoriesTableName ) {
    if ( sql == null )
      return null;
    String realTableName = entity;

    // SELECT fkTable.ID FROM table

    StringTokenizer tokenizer = new StringTokenizer( sql.trim() );
    // Returns null for a null sql, and returns any text that does not begin with SELECT (in any
    // case) unchanged. This first nextToken also makes whitespace the tokenizer's delimiters.
    if ( !tokenizer.hasMoreTokens()
        || !tokenizer.nextToken( " \r\n\t\f" )
            .equalsIgnoreCase( "SELECT" ) )
      return sql;
    // Adding '.' to the delimiters makes "t.ID" yield only "t", the qualifier of the first
    // selected column, which is used as the table name in the key expression. There must be at
    // least one token after SELECT.
    String fkTableName = tokenizer.nextToken( " \r\n\t\f." );
    // Steps over a leading ALL or DISTINCT so the qualifier comes from the first real column.
    if ( fkTableName.equalsIgnoreCase( "ALL" )
        || fkTableName.equalsIgnoreCase( "DISTINCT" ) ) {
      fkTableName = tokenizer.nextToken( " \r\n\t\f." );
    }
    // Builds CONCAT( 'entity.', table.primaryKey ), which matches the recordID format stored in
    // classifications.
    fkTableName = new StringBuffer().append( "CONCAT( '" ).append( entity )
        .append( ".', " ).append( fkTableName )
        .append( "." ).append( primaryKey ).append( " ) " ).toString();
    String filterString = null;
    // With the flag set, keeps only records that have no classifications row. Without it, joins
    // classifications and keeps only rows for the given category ID, escaped as a string literal.
    if ( isFilterEnabled ) {
      filterString = new StringBuffer().append( " WHERE " ).append( fkTableName )
          .append( "NOT IN ( SELECT ccc.recordID FROM classifications ccc ) " )
          .toString();
    } else {
      filterString = new StringBuffer().append( " , classifications WHERE "
          + "classifications.categoryID = '" ).append( SqlUtil.escapeString( session, categoryId ) ).append( "' " )
          .append( "AND " ).append( fkTableName )
          .append( "= classifications.recordID " ).toString();
    }
    // Used only when the query already has a WHERE. The filter plus " AND " is handed to
    // SqlUtil.spliceWhere along with the original sql.
    String extendString = new StringBuffer().append( filterString ).append( " AND " )
        .toString();

    // Starts at -1 while FROM has not been seen and becomes 0 once it has. In the ORDER/GROUP case
    // it is then reused to hold a character position in sql.
    int fromIdx = -1;
    while ( tokenizer.hasMoreTokens() ) {
      String nextToken = tokenizer.nextToken( " \r\n\t\f" );
      // Tokens for which SqlUtil.skipParenthesized reports true are not checked as keywords.
      if ( SqlUtil.skipParenthesized( nextToken, tokenizer ) )
        continue;
      if ( fromIdx == -1 ) {
        if ( nextToken.equalsIgnoreCase( "FROM" ) ) {
          fromIdx = 0;
        }
      } else {
        // After FROM, the filter goes in before ORDER or GROUP. The split point is the last
        // occurrence of the token's exact spelling in sql. Example: with the flag set, "SELECT
        // t.ID FROM t ORDER BY t.ID" becomes "SELECT t.ID FROM t  WHERE CONCAT( 't.', t.ID ) NOT
        // IN ( ... ) ORDER BY t.ID".
        if ( nextToken.equalsIgnoreCase( "ORDER" )
            || nextToken.equalsIgnoreCase( "GROUP" ) ) {
          fromIdx = sql.lastIndexOf( nextToken );
          return new StringBuffer( sql.substring( 0, fromIdx ) )
              .append( filterString ).append( sql.substring( fromIdx ) )
              .toString();
        }
        if ( nextToken.equalsIgnoreCase( "WHERE" ) ) {
          return SqlUtil.spliceWhere( sql, extendString );
        }
      }
    }
    // Reached when no WHERE, ORDER or GROUP follows FROM, or when FROM never appears. The filter
    // is then appended to the end of the text.
    return new StringBuffer().append( sql ).append( filterString ).toString();
  }

  @Override
  public String quoteIdentifier( String identifier ) {
    return !isSimpleIdentifier( identifier ) ? new StringBuffer( 2 + identifier
        .length() ).append( "\"" ).append( identifier ).append( "\"" )
        .toString() : identifier;
  }

  @Override
  public int applyLimit( StringBuffer buffer, long firstIndex, long lastIndex ) {
    return 0;
  }

  /**
   * Turns null into the bare keyword NULL and any other value into a quoted literal escaped by
   * SqlUtil.escapeString. For example, O'Brien goes through escapeString and ends up between
   * single quotes.
   */
  private static String sqlLiteral( DatabaseSession session, String value ) {
    return value == null ? "NULL" : new StringBuffer().append( '\'' )
        .append( SqlUtil.escapeString( session, value ) ).append( '\'' ).toString();
  }

  /**
   * The column holds a comma-separated list of codes. The filter is true when the column is null
   * or when code is neither the whole value, the first item, the last item nor a middle item. With
   * code "web", the values "web", "web,x", "x,web" and "x,web,y" are excluded, while "webx" and
   * null pass.
   */
  private static String buildNotInListFilter( String columnName, String code ) {
    StringBuffer filterString = new StringBuffer();
    filterString.append( new StringBuffer().append( " ( " ).append( columnName )
        .append( " IS NULL OR NOT ( " ).toString() );
    filterString.append( columnName ).append( " = '" ).append( code )
        .append( "' OR " );
    filterString.append( columnName ).append( " LIKE '" ).append( code )
        .append( ",%' OR " );
    filterString.append( columnName ).append( " LIKE '%," ).append( code )
        .append( "' OR " );
    filterString.append( columnName ).append( " LIKE '%," ).append( code )
        .append( ",%' " );
    filterString.append( " ) ) " );
    return filterString.toString();
  }

  @Override
  public String fullTextMatch( String columnName, String value ) {
    return new StringBuffer().append( "CONTAINS(" ).append( columnName ).append(
        ", '" ).append( SqlUtil.escapeString( session, value ) ).append( "%') > 0" ).toString();
  }

  @Override
  public boolean isLimitSupported() {
    return false;
  }

  @Override
  public boolean isSimpleIdentifier( String name ) {
    return super.isSimpleIdentifier( name ) && !name.startsWith( "_" );
  }

  /**
   * Loads one view's definition and display settings in a single row: the view, its entity, user
   * and role settings, quick filter, root category and localized names. The result goes to the
   * inherited populateFromQuery. If no row matches and no ID was asked for, it falls back to
   * buildSelectSql instead.
   */
  public static class OracleQueryInfo extends BaseQueryView implements ActionOutput {
    public OracleQueryInfo( DatabaseSession session, UserContext user,
        String context, String platform, String queryId, String entity,
        String queryName, Map params ) throws SQLException {
      // The columnSettings and interfaceComments parts are optional. Each string stays a single
      // space unless its table exists, so the column list, FROM list and WHERE clause remain valid
      // SQL either way.
      String extraColumnsList = " ";
      String columnSettingsTables = " ";
      String columnSettingsJoins = " ";
      // When columnSettings exists, a second operations alias (cso) supplies the ID of its
      // ColumnSettings operation as columnSettingsOperationId.
      boolean columnSettingsTableExists = SqlUtil.tableExists( session, "columnSettings" );
      if ( columnSettingsTableExists ) {
        extraColumnsList = new StringBuffer()
            .append( ",  cso.ID AS \"columnSettingsOperationId\" " )
            .toString();
        columnSettingsTables = new StringBuffer().append( ", operations cso " )
            .toString();
        columnSettingsJoins = new StringBuffer()
            .append( "   AND cso.table_name = 'columnSettings' AND cso.name IN ('ColumnSettings') " )
            .toString();
      }
      String extraCommentColumnsList = " ";
      String commentsTables = " ";
      String commentsJoins = " ";
      // Same pattern for interfaceComments: alias ico supplies the ID of that table's Insert
      // operation.
      boolean interfaceCommentsTableExists = SqlUtil.tableExists( session,
          "interfaceComments" );
      if ( interfaceCommentsTableExists ) {
        extraCommentColumnsList = new StringBuffer()
            .append( ",  ico.ID AS \"interfaceCommentsOperationId\" " )
            .toString();
        commentsTables = new StringBuffer().append( ", operations ico " ).toString();
        commentsJoins = new StringBuffer()
            .append( "   AND ico.table_name = 'interfaceComments' AND ico.name IN ('Insert') " )
            .toString();
      }
      String initSql = new StringBuffer().append( "SELECT " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      q.ID AS \"fetchedQueryId\", " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      q.mergeToID AS \"mergeToID\", " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      q.query AS \"query\", " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      q.name AS \"viewName\", " ).toString();
      // Display name precedence: the localized title, then titleName, then the localized view
      // name, then the raw view name.
      initSql = new StringBuffer().append( initSql ).append(
          "      NVL( lmq_t.message, NVL( q.titleName, NVL( lmq.message, q.name ) ) ) AS \"viewDisplayName\", " )
          .toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      q.type AS \"viewType\", " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      q.isSecure AS \"isSecure\", " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      q.isSlow AS \"isSlow\", " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      q.isCacheable AS \"isCacheable\", " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      q.table_name AS \"tableName\", " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      q.messageWhenEmpty AS \"messageWhenEmpty\", " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      e.primaryKeyColumn AS \"primaryKeyColumn\", " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      NVL( lme.message, e.displayName ) AS \"entityName\", " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      e.type AS \"entityType\", " ).toString();
      // Each NVL takes the user's own querySettings row first (qs_u) and falls back to the
      // role-level row (qs_r). The same order applies to every setting below.
      initSql = new StringBuffer().append( initSql ).append(
          "      NVL( qs_u.maxRecordsPerPage, qs_r.maxRecordsPerPage ) AS \"maxRecordsPerPage\", " )
          .toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      NVL( qs_u.maxRecordsPerPrintPage, qs_r.maxRecordsPerPrintPage ) AS \"maxRecordsPerPrintPage\", " )
          .toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      NVL( qs_u.maxRecordsInDynamicDropDown, qs_r.maxRecordsInDynamicDropDown ) AS \"maxRecordsInDynamicDropDown\", " )
          .toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      NVL( qs_u.autoRefresh, qs_r.autoRefresh ) AS \"autoRefresh\", " )
          .toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      NVL( qs_u.colorSchemeID, qs_r.colorSchemeID ) AS \"colorSchemeId\", " )
          .toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      NVL( qs_u.beautifier, qs_r.beautifier ) AS \"beautifier\", " )
          .toString();
      // This is null when the user has no settings row of their own, and the qso condition further
      // down depends on that.
      initSql = new StringBuffer().append( initSql ).append(
          "      qs_u.ID AS \"querySettingsRecId\", " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "      qso.ID AS \"querySettingsOperationId\", " ).toString();
      // An outer join, so this column is null when the view has no quick filter options.
      initSql = new StringBuffer().append( initSql ).append(
          "      qfo.ID AS \"hasQuickFilter\", " ).toString();
      initSql = new StringBuffer().append( initSql ).append( "      c.ID AS "
          + "\"rootCategoryId\" " ).toString();
      initSql = new StringBuffer().append( initSql )
          .append( extraColumnsList ).toString();
      initSql = new StringBuffer().append( initSql )
          .append( extraCommentColumnsList ).toString();
      initSql = new StringBuffer().append( initSql ).append( "FROM queries q " )
          .toString();
      initSql = new StringBuffer().append( initSql ).append( "   , querySettings qs_u " )
          .toString();
      initSql = new StringBuffer().append( initSql ).append( "   , querySettings qs_r " )
          .toString();
      initSql = new StringBuffer().append( initSql )
          .append( "   , quickFilterOptions qfo " ).toString();
      initSql = new StringBuffer().append( initSql ).append( "   , entities e " )
          .toString();
      initSql = new StringBuffer().append( initSql ).append( "   , categories c " )
          .toString();
      initSql = new StringBuffer().append( initSql ).append( "   , operations qso " )
          .append( columnSettingsTables ).append( commentsTables ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "   , localizedMessages lmq " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "   , localizedMessages lmq_t " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          "   , localizedMessages lme " ).toString();

      // Oracle (+) marks the optional side of each join. The joins to querySettings,
      // quickFilterOptions, categories and localizedMessages never remove the view row when they
      // find no match.
      initSql = new StringBuffer().append( initSql ).append( "WHERE e.name = q.table_name AND " +
          " q.ID = qfo.queryID(+)  " ).toString();
      // Only a root category counts: its parentID is null or '0'. NVL(...(+)) keeps the outer join
      // intact.
      initSql = new StringBuffer().append( initSql ).append( " AND c.entity(+) = e.name " +
          "AND ( NVL( c.parentID(+), '0' ) = '0' ) " ).toString();
      // The user name is escaped before it is placed in the literal.
      initSql = new StringBuffer().append( initSql )
          .append( " AND qs_u.queryID(+) = q.ID AND qs_u.user_name(+) = '" ).append(
              SqlUtil.escapeString( session, user.getUserName() ) ).append( "' " )
          .toString();
      // Role settings use only the user's first role. A user with no roles is treated as
      // Administrator.
      String roleCode = "Administrator";
      List roles = user.getRoles();
      if ( !roles.isEmpty() )
        roleCode = (String) roles.get( 0 );
      // qs_r.user_name IS NULL limits the role join to rows that belong to a role rather than a
      // user.
      initSql = new StringBuffer().append( initSql )
          .append( " AND qs_r.queryID(+) = q.ID AND qs_r.role_name(+) = '" ).append(
              SqlUtil.escapeString( session, roleCode ) ).append( "' AND qs_r.user_name IS NULL " ).toString();
      // The three localizedMessages aliases use the user's language code and differ only by topic
      // (viewName, viewTitleName, displayName) and by the key column they match.
      initSql = new StringBuffer().append( initSql )
          .append( " AND lmq.langCode(+) = '" )
          .append( user.getLocale().getLanguage() )
          .append( "' AND q.table_name = lmq.entity(+) AND lmq.topic(+) "
              + "= '" )
          .append( "viewName" )
          .append( "' AND lmq.messageKey(+) = q.name " ).toString();
      initSql = new StringBuffer().append( initSql )
          .append( " AND lmq_t.langCode(+) = '" )
          .append( user.getLocale().getLanguage() )
          .append( "' AND q.table_name = lmq_t.entity(+) AND lmq_t.topic(+) "
              + "= '" )
          .append( "viewTitleName" )
          .append( "' AND lmq_t.messageKey(+) = q.name " )
          .toString();
      initSql = new StringBuffer().append( initSql )
          .append( " AND lme.langCode(+) = '" )
          .append( user.getLocale().getLanguage() )
          .append( "' AND e.name = lme.entity(+) AND lme.topic(+) "
              + "= '" )
          .append( "displayName" )
          .append( "' AND lme.messageKey(+) = e.displayName " )
          .toString();
      // With an explicit ID the view is matched by ID only, without the platform filter. Otherwise
      // it is matched by name, defaulting to "All records", and views marked as not supported on
      // this platform are excluded.
      if ( queryId != null ) {
        initSql = new StringBuffer().append( initSql ).append( " AND q.ID = '" )
            .append( SqlUtil.escapeString( session, queryId ) ).append( "'" ).toString();
      } else {
        if ( queryName == null )
          queryName = "All records";
        initSql = new StringBuffer().append( initSql ).append( " AND q.name = '" )
            .append( SqlUtil.escapeString( session, queryName ) ).append( "'" ).toString();
        initSql = new StringBuffer().append( initSql ).append( " AND " ).append(
            buildNotInListFilter( "q.notSupported", platform ) ).toString();
      }
      // An entity, when given, also limits the match to views of that table.
      if ( entity != null ) {
        initSql = new StringBuffer().append( initSql ).append( " AND e.name = '" )
            .append( SqlUtil.escapeString( session, entity ) ).append( "'" ).toString();
      }
      // Picks one querySettings operation per row: Insert when the user has no settings row yet
      // and Edit when one exists. This keeps the result to a single row.
      initSql = new StringBuffer().append( initSql )
          .append( "   AND qso.table_name = 'querySettings' " +
              "AND qso.name IN ( 'Insert', 'Edit' ) " ).toString();
      initSql = new StringBuffer().append( initSql )
          .append(
              "   AND ( qs_u.ID IS NULL AND qso.name = 'Insert' OR qs_u.ID IS NOT "
                  + "NULL AND qso.name = 'Edit' ) " )
          .toString();
      initSql = new StringBuffer().append( initSql ).append( columnSettingsJoins )
          .toString();
      initSql = new StringBuffer().append( initSql ).append( commentsJoins )
          .toString();

      // An SQL failure logs the full statement before rethrowing, so the generated text can be
      // seen.
      try {
        populateFromQuery( session, initSql, user, context, platform,
            params );
      } catch ( SQLException e ) {
        Logger.error( logger, "Bad sql:\n" + initSql + "\n\n" );
        throw e;
      } catch ( QueryRecordAdapter.NoRecordException e ) {
        // When a specific query ID has no record, the failure becomes an SQLException naming the
        // entity, ID and name. Without an ID, buildSelectSql is called with the entity and params
        // instead.
        if ( queryId != null )
          throw new SQLException( new StringBuffer(
              "Cannot fetch query data: tableId = " ).append( entity )
              .append( ", queryId = " ).append( queryId ).append( ", queryName = " )
              .append( queryName ).toString() );
        buildSelectSql( session, user, platform, entity, params );
      }
    }
  }

  /**
   * The <code>OracleAccessibleOperationsList</code> class retrieves operations
   * from database for given context and than builds list of operations.
   */
  public static class OracleAccessibleOperationsList extends OperationRecordReader
      implements ActionOutput {
    /**
     * Both queries in tryOperation share this ordering, so operations are listed by ID.
     */
    private static final String orderByClause = " ORDER BY o.ID ";

    public OracleAccessibleOperationsList( DatabaseSession session, UserContext user,
        String context, String platform, String table, String queryId ) {
      super( session, user, context, platform, table, queryId );
    }

    @Override
    public void tryOperation( String categoryId ) throws SQLException {
      String initSql;
      if ( SqlUtil.isEmpty( categoryId ) ) {
        // The outer join to contexts with ctx.name(+) keeps operations whose context is absent as
        // well as those in the named context.
        initSql = new StringBuffer()
            .append( " SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", o.code "
                + "AS \"code\", " +
                "NVL( lmo.message, o.name ) AS \"name\", " +
                "o.requiredRecordSetSize AS \"requiredRecordSetSize\", " +
                "o.isSecure AS \"isSecure\", " +
                "o.isConfirm AS \"isConfirm\" " )
            .append( " FROM operations o, localizedMessages lmo, contexts ctx " )
            .append( this.anyQuery ? ", operations_per_role opr"
                : ", operations_per_role opr, operations_per_query opq" )
            .append( " WHERE o.table_name = '" )
            .append( SqlUtil.escapeString( connection, this.table ) ).append( "' " )
            .append( "AND lmo.langCode(+) = '" )
            .append( user.getLocale().getLanguage() )
            .append( "' AND o.table_name = lmo.entity(+) "
                + "AND lmo.messageKey(+) = o.name " )
            .append( "AND o.categoryID IS NULL " )
            .append( "AND o.contextID = ctx.ID(+) AND ctx.name(+) = '" )
            .append( this.context ).append( "' " )
            .append( "AND " ).append(
                buildNotInListFilter( "o.notSupported", this.platform ) )
            .append( this.anyQuery ? " " : new StringBuffer()
                .append( " AND o.ID = opq.operID AND opq.queryID = " )
                .append( sqlLiteral( connection, this.queryId ) )
                .append( " " ).toString() )
            .append( "AND o.ID = opr.operID AND opr.role_name in " )
            .append( this.user.getRoleList() )
            .append( orderByClause )
            .toString();
        // The two branches differ only in the category condition. Any change to the shared column
        // list or joins must be made in both.
        this.resultSet = connection.executeQuery( initSql );
      } else {
        initSql = new StringBuffer()
            .append( " SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\","
                + " o.code AS \"code\", " +
                "NVL( lmo.message, o.name ) AS \"name\", " +
                "o.requiredRecordSetSize AS \"requiredRecordSetSize\", " +
                "o.isSecure AS \"isSecure\", " +
                "o.isConfirm AS \"isConfirm\" " )
            .append( " FROM operations o, localizedMessages lmo, contexts ctx " )
            .append( this.anyQuery ? ", operations_per_role opr"
                : ", operations_per_role opr, operations_per_query opq" )
            .append( " WHERE o.table_name = '" )
            .append( SqlUtil.escapeString( connection, this.table ) ).append( "' " )
            .append( "AND lmo.langCode(+) = '" )
            .append( this.user.getLocale().getLanguage() )
            .append( "' AND o.table_name = lmo.entity(+) "
                + "AND lmo.messageKey(+) = o.name " )
            .append( "AND ( o.categoryID IS NULL OR o.categoryID = "
                + "" ).append( sqlLiteral( connection, categoryId ) ).append( " ) " )
            .append( "AND o.contextID = ctx.ID(+) AND ctx.name"
                + "(+) = '" ).append( this.context )
            .append( "' " )
            .append( "AND " ).append(
                buildNotInListFilter( "o.notSupported", this.platform ) )
            .append( this.anyQuery ? " " : new StringBuffer()
                .append( " AND o.ID = opq.operID AND opq.queryID = " )
                .append( sqlLiteral( connection, this.queryId ) )
                .append( " " ).toString() )
            .append( "AND o.ID = opr.operID AND opr.role_name in " )
            .append( this.user.getRoleList() )
            .append( orderByClause )
            .toString();
        // The result set replaces resultSet and stays open for the base class to read.
        this.resultSet = connection.executeQuery( initSql );
      }
    }

    @Override
    public void reset( String tableName ) throws SQLException {
      String initSql = new StringBuffer().append( " SELECT DISTINCT tr.tableFrom " )
          .append( " FROM table_refs tr " ).toString();
      initSql = new StringBuffer().append( initSql )
          .append( " , entities e, generic_ref_entities gre " )
          .toString();
      initSql = new StringBuffer().append( initSql )
          .append( " WHERE e.name = tr.tableFrom AND e.type = 'genericCollection' AND " )
          .toString();
      initSql = new StringBuffer().append( initSql )
          .append( "      tr.tableTo IS NULL AND  " ).toString();
      initSql = new StringBuffer().append( initSql )
          .append( "    ( gre.tableTo = '" )
          .append( SqlUtil.escapeString( connection, this.table ) )
          .append( "' AND tr.tableFrom = gre.tableFrom AND tr.columnsFrom"
              + " = gre.columnsFrom  " )
          .toString();
      // The OR 0 = (SELECT COUNT(*)...) arm admits generic references with no mapping row, as well
      // as those mapped to this table.
      initSql = new StringBuffer().append( initSql )
          .append( "     OR 0 =  " ).toString();
      initSql = new StringBuffer().append( initSql ).append(
          " ( SELECT COUNT(*) FROM generic_ref_entities gre2 WHERE "
              + "tr.tableFrom "
              + "= gre2.tableFrom AND tr.columnsFrom"
              + " = gre2.columnsFrom ) " ).toString();
      initSql = new StringBuffer().append( initSql )
          .append( "  )  " ).toString();

      // The generic collection names collected here decide which collection types the second query
      // admits.
      String[] refFrom = (String[]) SqlUtil.queryStrings( connection, initSql,
          new String[0] );

      // The second query's name column joins the localized entity name and the localized operation
      // name, for example "Orders: Insert". With the outer join to newsletters, nl.ID IS NULL
      // keeps only operations that no newsletter points to.
      initSql = new StringBuffer()
          .append(
              " SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", o.code AS "
                  + "\"code\", \n        ( NVL( lme.message, NVL( ec.displayName, ec.name ) )"
                  + " || ': ' || NVL( lmo.message, o.name ) ) AS \"name\", \n        "
                  + "oicon.ID AS \"iconId\", o.requiredRecordSetSize AS "
                  + "\"requiredRecordSetSize\", o.isSecure AS \"isSecure\", o.isConfirm"
                  + " AS \"isConfirm\" \n FROM entities e, queries q, table_refs tr, "
                  + "entities ec, operations o, operations_per_role opr, \n newsletters nl,"
                  + " icons oicon, "
                  + "localizedMessages lmo, contexts ctx, localizedMessages lme \n WHERE "
                  + "e.name = '" )
          .append( SqlUtil.escapeString( connection, this.table ) ).append( "' AND nl.ID IS NULL " )
          .append( '\n' )
          .append( "   AND q.ID = " ).append( sqlLiteral( connection, this.queryId ) ).append( '\n' )
          .append( "   AND ( tr.tableTo = e.name AND ( tr.columnsTo = e.primaryKey"
              + "Column OR tr.columnsTo = UPPER( e.primaryKeyColumn ) ) OR tr.tableTo IS "
              + "NULL AND tr.columnsTo IS NULL ) " )
          .append( '\n' )
          .append(
              "          AND ( DBMS_LOB.INSTR( q.query, tr.tableFrom ) > 0 AND"
                  + " ( DBMS_LOB.INSTR( q.query, ( ';' || tr.tableFrom || ';' ) ) > 0"
                  + " OR DBMS_LOB.INSTR( q.query, ( '\"' || tr.tableFrom || '\"' ) )"
                  + " > 0 "
                  + "OR DBMS_LOB.INSTR( q.query, ( '''' || tr.tableFrom || '''' ) ) > 0 OR "
                  + "DBMS_LOB.INSTR( q.query, ( tr.tableFrom || '.redir' ) ) > 0 )" )
          .append( '\n' )
          .append( "             OR q.name = '" ).append( "All records" )
          .append( "' AND ( DBMS_LOB.COMPARE(q.query, TO_CLOB(' ') ) = 0 ) )" )
          .append( '\n' )
          .append( "   AND ec.name = tr.tableFrom " )
          .append( refFrom.length > 0 ? new StringBuffer()
              .append(
                  " AND ( ec.type = 'collection' OR ec.type = 'genericCollection'  AND ec.name IN " )
              .append( SqlUtil.toInList( refFrom, false ) )
              .append( " ) " )
              .append( '\n' )
              .toString()
              : new StringBuffer()
                  .append( "AND ec.type IN ( 'collection' ) " )
                  .append( '\n' ).toString() )
          .append( "   AND tr.tableFrom = o.table_name AND NOT( o.table_name = e.name ) " )
          .append( '\n' )
          .append(
              "       AND o.requiredRecordSetSize = 0 AND NOT( o.name = 'Explain Plan' ) " )
          .append( '\n' )
          .append( "   AND o.ID = opr.operID AND opr.role_name in " )
          .append( user.getRoleList() )
          .append( '\n' ).append( "   AND nl.operationID(+) = o.ID " )
          .append( '\n' )
          .append( "   AND oicon.ownerID(+) = ( 'operations.' || o.ID ) " )
          .append( '\n' )
          .append( "   AND lmo.langCode(+) = '" )
          .append( this.user.getLocale().getLanguage() )
          .append( "' AND o.table_name = lmo.entity(+) "
              + "AND lmo.messageKey(+) = o.name " )
          .append( '\n' )
          .append( "   AND o.contextID = ctx.ID(+) " ).append( '\n' )
          .append( "   AND lme.langCode(+) = '" )
          .append( this.user.getLocale().getLanguage() )
          .append( "' AND ec.name = lme.entity(+) AND lme.topic(+) "
              + "= '" )
          .append( "displayName" )
          .append( "' AND lme.messageKey(+) = ec.displayName " )
          .append( '\n' )
          .append( "AND ( ctx.ID IS NULL OR ctx.name = '" )
          .append( this.context ).append( "' ) " )
          .append( '\n' )
          .append( "AND " ).append(
              buildNotInListFilter( "o.notSupported", this.platform ) )
          .append( '\n' )
          .append( orderByClause )
          .toString();
      // For Oracle 8 the LOB comparison is replaced by a plain equality, and every DBMS_LOB.
      // prefix is stripped, so INSTR is called directly on the column.
      if ( connection.isOracle8() ) {
        initSql = SqlUtil.replace( SqlUtil.replace( initSql, "DBMS_LOB"
            + ".COMPARE(q.query, TO_CLOB(' ') ) = 0", "q.query = ' '", "" ), "DBMS_LOB.", "", "" );
      }
      // The finished SQL is built before logging, so the log shows exactly what is run, including
      // the Oracle 8 rewrite.
      if ( Logger.isDebugEnabled( logger ) )
        Logger.debug( logger, "openCollections sql =\n" + initSql );
      this.resultSet = connection.executeQuery( initSql );
    }
  }

  /**
   * Lists the views a user's roles may open. The kind of list depends on the option passed to
   * selectCategory, and the open result is stored in resultSet.
   */
  public static class OracleAccessibleViewsList extends BaseViewList implements ActionOutput {
    public OracleAccessibleViewsList( DatabaseSession session, UserContext user,
        String context, String platform ) {
      super( session, user, context, platform );
    }

    /* Loads the list for given option */
    @Override
    public void selectCategory( String viewOption ) throws SQLException {
      String locale = user.getLocale().getLanguage();
      String initSql = null;
      if ( "table".equals( viewOption ) ) {
        initSql = new StringBuffer()
            .append( "SELECT DISTINCT " )
            .append( "   q.ID AS \"Id\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   NVL( lme.message, NVL( e.displayName, e.name ) ) AS \"Entity\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   eicon.ID AS \"entityIconID\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   e.displayName AS \"dummy000\", " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( "   e.name AS "
            + "\"Table\", " ).toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   NVL( lmq_m.message, NVL( q.menuName, NVL( lmq.message, q.name ) ) )"
                +
                " AS \"viewName\", " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( "   q.name AS \"View\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   q.newDataCheckQuery AS \"newDataCheckQuery\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   vicon.ID AS \"viewIconID\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   q.isSecure AS \"isSecure\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   q.isSlow AS \"isSlow\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   q.isCacheable AS \"isCacheable\", " )
            .toString();
        // startCategory holds the root category's ID only when the role's row marks the view as
        // categorized-only. Otherwise it is null.
        initSql = new StringBuffer().append( initSql )
            .append( "   DECODE( qpr.isCategorizedOnly, 'yes', cat.ID, NULL ) AS "
                + "\"startCategory\", " )
            .toString();
        // On Oracle 8 the static link is decoded from the query column as it is. Later versions
        // convert the LOB with TO_CHAR first.
        if ( session.isOracle8() )
          initSql = new StringBuffer().append( initSql )
              .append( "   DECODE( q.type, 'static', q.query, NULL ) AS \"staticLink\", " )
              .toString();
        else
          initSql = new StringBuffer().append( initSql )
              .append( "   DECODE( q.type, 'static', TO_CHAR(q.query), NULL ) AS \"staticLink\", " )
              .toString();
        initSql = new StringBuffer().append( initSql )
            .append(
                "   NVL( lmsd.message, NVL( q.shortDescription, NVL( lmq.message, q"
                    + ".name ) ) ) AS \"shortDescription\", " )
            .toString();
        // Each count checks whether any of the user's roles may run the entity's Insert operation.
        // With a count of 0 both insertOpId and insertOpName are null.
        initSql = new StringBuffer().append( initSql )
            .append( "   DECODE( ( SELECT COUNT(*) AS CNT FROM operations_per_role"
                + " WHERE "
                + "o.ID = operID AND role_name IN " )
            .append( user.getRoleList() )
            .append( " ), 0, NULL, o.ID ) AS \"insertOpId\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   DECODE( ( SELECT COUNT(*) AS CNT FROM operations_per_role"
                + " WHERE "
                + "o.ID = operID AND role_name IN " )
            .append( user.getRoleList() )
            .append( " ), 0, NULL, NVL( lmo.message, o.name ) ) AS \"insertOpName\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   par.ID AS \"paramOpId\", " ).toString();
        initSql = new StringBuffer().append( initSql ).append( "   par.code AS "
            + "\"paramOpCode\" " ).toString();
        initSql = new StringBuffer().append( initSql )
            .append( " FROM entities e, localizedMessages lme " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( ", categories cat " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( ", operations o, localizedMessages lmo " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( ", queries q " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( ", localizedMessages lmq, localizedMessages lmq_m, localizedMessages lmsd " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( ", operations par " ).toString();
        initSql = new StringBuffer().append( initSql )
            .append( ", queries_per_role qpr " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( ", icons eicon, icons vicon " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( " WHERE e.name = q.table_name AND e.type IN ( 'table' ) " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( "    AND lme.langCode(+)"
            + " = '" )
            .append( locale ).append( "' AND e.name = lme.entity(+) AND lme"
                + ".topic(+) "
                + "= '" ).append( "displayName" ).append( "' AND lme"
                    + ".messageKey(+) = e.displayName " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( "    AND lmq"
            + ".langCode(+) = '" ).append( locale )
            .append( "' AND q.table_name = lmq.entity(+) AND lmq.topic(+) = '" )
            .append( "viewName" )
            .append( "' AND lmq.messageKey(+) = q.name " ).toString();
        initSql = new StringBuffer().append( initSql ).append( "    AND lmq_m"
            + ".langCode(+) = '" )
            .append( locale )
            .append( "' AND q.table_name = lmq_m.entity(+) AND lmq_m.topic(+) = '" )
            .append( "viewMenuName" )
            .append( "' AND lmq_m.messageKey(+) = q.name " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( "    AND lmsd.langCode(+) = '" )
            .append( locale ).append( "' AND q.table_name = lmsd.entity(+) AND lmsd"
                + ".topic(+) = '" )
            .append( "viewShortDescription" )
            .append( "' AND lmsd.messageKey(+) = q.shortDescription " )
            .toString();
        // Keeps only the entity's root category: parentID null or '0' through the outer join.
        initSql = new StringBuffer().append( initSql )
            .append( "    AND e.name = cat.entity(+) AND ( NVL( cat"
                + ".parentID(+), '0' ) = '0' ) " )
            .toString();
        // Categorized views are left out here. They are listed by the category-ID branch.
        initSql = new StringBuffer().append( initSql )
            .append( "    AND q.categoryID IS NULL " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND " ).append(
                buildNotInListFilter( "q.notSupported", this.platform ) )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND qpr.queryID = q.ID AND qpr.role_name IN " )
            .append( user.getRoleList() )
            .toString();
        // Outer joins to the parameter operation, so views without paramOperID still appear with
        // null paramOpId and paramOpCode.
        initSql = new StringBuffer().append( initSql )
            .append( "    AND q.table_name = par.table_name(+) AND q"
                + ".paramOperID = "
                + "par.ID(+) " )
            .toString();
        // Finds the entity's operation named Insert, if it has one, for the insertOp columns
        // above.
        initSql = new StringBuffer().append( initSql )
            .append( "    AND e.name = o.table_name(+) AND o"
                + ".name(+) = 'Insert' " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( "    AND lmo.langCode(+) = '" )
            .append( locale )
            .append( "' AND o.table_name = lmo.entity(+) AND lmo.topic(+) "
                + "= '" )
            .append( "operationName" )
            .append( "' AND lmo.messageKey(+) = o.name " )
            .toString();
        // Icons are found by owner key, "entities.<name>" for the entity and "queries.<ID>" for
        // the view. The outer join leaves a null ID when there is no icon.
        initSql = new StringBuffer().append( initSql )
            .append( "    AND eicon.ownerID(+) = ( 'entities.' || "
                + "e.name ) " ).toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND vicon.ownerID(+) = ( 'queries.' || "
                + "q.ID ) " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( " ORDER BY e.displayName, q.ID " )
            .toString();
        try {
          this.resultSet = session.executeQuery( initSql );
        } catch ( SQLException e ) {
          Logger.error( logger, "Bad sql:\n" + initSql + "\n\n" );
          throw e;
        }
      } else if ( "dictionary".equals( viewOption )
          || "metadata".equals( viewOption ) ) {
        // viewOption itself becomes the required entity type, so this branch serves only the two
        // values that reach it.
        initSql = new StringBuffer()
            .append( "SELECT DISTINCT q.ID AS \"Id\", NVL( lme.message, e.displayName ) AS \"" +
                "Entity\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   e.displayName AS \"dummy000\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   q.isSecure AS \"isSecure\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   q.isSlow AS \"isSlow\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   q.isCacheable AS \"isCacheable\" " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "FROM entities e, localizedMessages lme, queries q, queries_per_role qr " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( "WHERE e.type = '" )
            .append( viewOption ).append( "' AND q.table_name = e.name AND qr.queryID = q.ID " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND " ).append(
                buildNotInListFilter( "q.notSupported", this.platform ) ).toString();
        // Only each entity's "All records" view is listed, for the user's roles.
        initSql = new StringBuffer().append( initSql )
            .append( "    AND qr.role_name in " )
            .append( user.getRoleList() )
            .append( " AND q.name = '" )
            .append( "All records" )
            .append( "' " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( "    AND lme.langCode(+)"
            + " = '" )
            .append( locale ).append( "' AND e.name = lme.entity(+) AND lme"
                + ".topic(+) "
                + "= '" ).append( "displayName" )
            .append( "' AND lme"
                + ".messageKey(+) = e.displayName " )
            .toString();

        // Dictionary lists are sorted by column position: 2 is the localized Entity name and 1 is
        // the Id. Metadata lists are sorted by stored display name.
        if ( "dictionary".equals( viewOption ) ) {
          initSql = new StringBuffer().append( initSql )
              .append( " ORDER BY 2, 1 " )
              .toString();
        } else {
          initSql = new StringBuffer().append( initSql )
              .append( " ORDER BY e.displayName, q.ID " )
              .toString();
        }
        try {
          this.resultSet = session.executeQuery( initSql );
        } catch ( SQLException e ) {
          Logger.error( logger, "Bad sql:\n" + initSql + "\n\n" );
          throw e;
        }
      } else if ( "default".equals( viewOption ) ) {
        // Lists views that any of the user's roles marks with isDefault = 'yes'.
        initSql = new StringBuffer()
            .append( "SELECT DISTINCT " )
            .append( "   q.ID AS \"Id\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   q.table_name AS \"Table\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   q.isSecure AS \"isSecure\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   q.isSlow AS \"isSlow\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   q.isCacheable AS \"isCacheable\", " )
            .toString();
        if ( session.isOracle8() )
          initSql = new StringBuffer().append( initSql )
              .append( "   DECODE( q.type, 'static', q.query, NULL ) AS \"staticLink\", " )
              .toString();
        else
          initSql = new StringBuffer().append( initSql )
              .append( "   DECODE( q.type, 'static', TO_CHAR(q.query), NULL ) AS \"staticLink\", " )
              .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   par.ID AS \"paramOpId\", " ).toString();
        initSql = new StringBuffer().append( initSql ).append( "   par.code AS "
            + "\"paramOpCode\", " ).toString();
        // DECODE maps Administrator to '000' and Guest to 'zzz' for sorting. The ___dummy column
        // repeats it because with SELECT DISTINCT Oracle requires ORDER BY expressions to appear
        // in the select list.
        initSql = new StringBuffer().append( initSql )
            .append( "   DECODE( qpr.role_name, 'Administrator', '000', 'Guest', 'zzz', "
                + "qpr.role_name ) \"___dummy\" " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( " FROM queries_per_role qpr " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( ", queries q " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( ", operations par " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( " WHERE q.categoryID IS NULL AND qpr.isDefault = 'yes' " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND " ).append(
                buildNotInListFilter( "q.notSupported", this.platform ) ).toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND q.table_name = par.table_name(+) AND q.paramOperID = par.ID(+) " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND qpr.queryID = q.ID AND qpr.role_name in " )
            .append( user.getRoleList() )
            .toString();
        // Sorts by the mapped role key, so Administrator rows come first, Guest rows last and
        // other roles by their own names.
        initSql = new StringBuffer().append( initSql )
            .append( " ORDER BY DECODE( qpr.role_name, 'Administrator', '000', 'Guest', 'zzz', "
                + "qpr.role_name )" )
            .toString();
        this.resultSet = session.executeQuery( initSql );
      } else {
        // Any other option is a category ID, and the views in that category are listed for the
        // user's roles.
        initSql = new StringBuffer()
            .append( "SELECT DISTINCT " )
            .append( "   q.ID AS \"Id\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   NVL( e.displayName, e.name ) AS \"Entity\", " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( "   e.name AS "
            + "\"Table\", " ).toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   NVL( lmq_m.message, NVL( q.menuName, NVL( lmq.message, q.name ) ) )"
                +
                " AS \"viewName\", " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( "   q.name AS \"View\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   q.isSecure AS \"isSecure\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   q.isSlow AS \"isSlow\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   q.isCacheable AS \"isCacheable\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   NVL( q.shortDescription, q.name ) AS \"shortDescription\", " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "   par.ID AS \"paramOpId\", " ).toString();
        initSql = new StringBuffer().append( initSql ).append( "   par.code AS "
            + "\"paramOpCode\" " ).toString();
        initSql = new StringBuffer().append( initSql )
            .append( " FROM entities e, localizedMessages lme " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( ", queries q, localizedMessages lmq, localizedMessages lmq_m, " +
                "localizedMessages lmsd " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( ", operations par " ).toString();
        initSql = new StringBuffer().append( initSql )
            .append( ", queries_per_role qpr " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( " WHERE e.name = q.table_name AND e.type IN ( 'table' ) " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) " )
            .toString();
        initSql = new StringBuffer().append( initSql ).append( "    AND lme.langCode(+)"
            + " = '" )
            .append( locale ).append( "' AND e.name = lme.entity(+) AND lme"
                + ".topic(+) "
                + "= '" )
            .append( "displayName" )
            .append( "' AND lme.messageKey(+) = e.displayName " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND lmq.langCode(+) = '" )
            .append( locale )
            .append( "' AND q.table_name = lmq.entity(+) AND lmq.topic(+) = '" )
            .append( "viewName" )
            .append( "' AND lmq.messageKey(+) = q.name " ).toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND lmq_m.langCode(+) = '" )
            .append( locale )
            .append( "' AND q.table_name = lmq_m.entity(+) AND lmq_m.topic(+) = '" )
            .append( "viewMenuName" )
            .append( "' AND lmq_m.messageKey(+) = q.name " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND lmsd.langCode(+) = '" )
            .append( locale )
            .append( "' AND q.table_name = lmsd.entity(+) AND "
                + "lmsd.topic(+) = '" )
            .append( "viewShortDescription" )
            .append( "' AND lmsd.messageKey(+) = q.shortDescription " )
            .toString();
        // The option is passed through sqlLiteral, so it is escaped and quoted as a string
        // literal.
        initSql = new StringBuffer().append( initSql )
            .append( "    AND q.categoryID = " )
            .append( sqlLiteral( session, viewOption ) )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND " ).append(
                buildNotInListFilter( "q.notSupported", this.platform ) ).toString();
        initSql = new StringBuffer().append( initSql )
            .append( "    AND qpr.queryID = q.ID AND qpr.role_name in " )
            .append( user.getRoleList() )
            .toString();
        // Outer join on the parameter operation, so views without one keep null paramOpId and
        // paramOpCode.
        initSql = new StringBuffer().append( initSql )
            .append(
                "    AND e.name = par.table_name(+) AND q.paramOperID = par.ID(+) " )
            .toString();
        initSql = new StringBuffer().append( initSql )
            .append( " ORDER BY NVL( e.displayName, e.name ), q.ID" )
            .toString();
        this.resultSet = session.executeQuery( initSql );
      }
    }
  }

  /**
   * Loads one level of a category tree for an entity: the children of categoryId, or that category
   * itself when it has no children. The flag loaded records which of the two is in
   * currentResultSet.
   */
  public static class OracleCategoryNavigationList extends CategoryHierarchy {
    public OracleCategoryNavigationList( DatabaseSession session, UserContext user,
        String entity, String parent ) {
      super( session, user, entity, parent );
    }

    @Override
    public void load() throws SQLException {
      StringBuffer numericSql = buildSelectQuery();
      for ( int i = 1; i <= 7; i++ ) {
        numericSql.append( " ,categories c" ).append( i + 1 ).append( ' ' );
      }
      numericSql.append(
          new StringBuffer().append( "WHERE c1.entity = '" ).append(
              SqlUtil.escapeString( session, entity ) ).append( "' " ).toString() );
      for ( int i = 1; i <= 7; i++ ) {
        numericSql.append( " AND c" ).append( i ).append( ".parentID = c" )
            .append( i + 1 ).append( ".ID(+) " );
      }
      // Starts as false, which means currentResultSet holds the children of categoryId.
      loaded = false;
      this.currentResultSet = session.executeQuery( new StringBuffer()
          .append( numericSql ).append( "AND c1.parentID = " )
          .append( sqlLiteral( session, categoryId ) ).toString() );
      // Probes for children. The probe moves the cursor onto the first row, so it is closed and
      // the same query is run again to give the caller a cursor positioned before the first row.
      if ( this.currentResultSet.next() ) {
        session
            .closeResultSet( currentResultSet );
        this.currentResultSet = session.executeQuery( new StringBuffer()
            .append( numericSql ).append( "AND c1.parentID = " )
            .append( sqlLiteral( session, categoryId ) ).toString() );
      } else {
        // No children, so the category's own row is loaded instead and loaded is set to true to
        // say so.
        session
            .closeResultSet( currentResultSet );
        loaded = true;
        this.currentResultSet = session.executeQuery( new StringBuffer()
            .append( numericSql ).append( "AND c1.ID = " )
            .append( sqlLiteral( session, categoryId ) ).toString() );
      }
    }
  }


}
