/*
 * Supplies the MySQL flavour of the database analyzer's SQL: function fragments such as the
 * current time, concatenation, null-to-text, encryption and full-text search, plus rewrites of
 * existing query text that splice in a category join, append a LIMIT clause or quote identifiers.
 * The constructor stores four nested classes in inherited fields. Each of those classes builds one
 * large MySQL SELECT from the caller's user context (locale language, user name, role list) and
 * keeps the open result set in an inherited field. Access is modelled by LEFT JOINs to per-role
 * and per-user grant tables, followed by a WHERE test that at least one of the two joins matched.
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
import java.util.Map;
import java.util.StringTokenizer;

/**
 * MySQL-specific analyzer. Every generated statement relies on MySQL functions such as IFNULL, IF,
 * FIND_IN_SET, INSTR, CONCAT and LAST_INSERT_ID, so the SQL text cannot be reused for another
 * engine as it stands.
 */
public class MySQLDialect extends DatabaseAnalyzer {

    /**
     * Logger handle for this class; categoryLink is the only method here that writes to it.
     */
    private static LoggingHandle log = Logger.getHandle( "com.solravio.enterprise.analyzers.MySQLDatabaseAnalyzer" );

    public MySQLDialect(  DatabaseSession session ) {

        // The session goes to the base class; later methods reach it as this.session, and the
        // nested classes get it through their own constructors.
        super( session );
        // These four assignments run after super( session ) returns, so they hold the MySQL nested
        // classes whatever the base constructor put there.
        this.viewsListClass = AccessibleViewsList.class;
        this.operationsListClass = AccessibleOperationsList.class;
        this.queryInfoClass = QueryInfo.class;
        this.categoryListClass = CategoryNavigationList.class;

    }

    @Override
    public String currentTimestamp() 
    {
        // NOW() yields date and time, while currentDate below yields the date only; both are
        // returned as SQL text to embed in queries, not as evaluated values.
        return "NOW()";
    }

    @Override
    public String currentDate() 
    {
        return "CURDATE()";
    }

    /**
     * The <code>getLastInsertId</code> method reads the last inserted id.
     * This implementation is MySQL specific.
     * @param connection a <code>Connection</code> value
     * @return a <code>String</code> value
     * @exception SQLException if an error occurs
     */    
    public String getLastInsertId( Connection connection ) throws SQLException {
        
        // MySQL keeps LAST_INSERT_ID per connection, so this must run on the same connection that
        // did the INSERT; that is why the caller passes that connection in.
        String query = "SELECT LAST_INSERT_ID() AS \"lid\"";
        ResultSet resultSet = null;
        Statement statement = null;
        try
        {
            statement = connection.createStatement();
            resultSet = statement.executeQuery( query );                
            // The result of next() is not checked, because SELECT LAST_INSERT_ID() returns exactly
            // one row; the value is read by position, so the "lid" alias has no effect here.
            resultSet.next();
            return resultSet.getString( 1 );
        }
        catch( SQLException ex )
        {
            // The exception is rethrown unchanged; the catch only exists alongside the finally
            // block, which still closes both objects on failure.
            throw ex;
        }
        finally
        {
            // The result set is closed before the statement that produced it; each close is
            // guarded because createStatement or executeQuery may have failed and left the
            // variable null.
            if( (resultSet != null) )
            {
                resultSet.close();
            }
            if( (statement != null) )
            {
                statement.close();
            }
        }        
        
    } // end getLastInsertId
    
    
    /**
     * The <code>getLastInsertId</code> method reads the last inserted id.
     * This implementation is MySQL specific.
     * @return a <code>String</code> value
     * @exception SQLException if an error occurs
     */    
    public String getLastInsertId() throws SQLException {
        
        // Same query as the Connection overload, sent through the session instead; the id is
        // correct only when the session runs it on the connection that performed the insert.
        String query = "SELECT LAST_INSERT_ID() AS \"lid\"";
        ResultSet resultSet = null;
        
        try
        {
            // The result set comes from the session, so it is handed back to the session in the
            // finally block rather than closed directly.
            resultSet = this.session.executeQuery( query );                
            resultSet.next();
            return resultSet.getString( 1 );
        }
        catch( SQLException ex )
        {
            throw ex;
        }
        finally
        {
            if( (resultSet != null) )
            {
                this.session.closeResultSet( resultSet );
            }
            
        }        
        
    } // end getLastInsertId
    
    /**
     * Concatenation of parameters for MySQL db
     * @param params array of arbitrary number of parameters
     * @return string representing RDBMS specific function for concatenation
     */
    public String concatExpressions(String[] params) 
    {
        // Parameters are appended as SQL expressions without quoting or escaping, so literals must
        // arrive already quoted. Example: {"a", "'-'", "b"} gives "CONCAT( a, '-', b )"; an empty
        // array gives "CONCAT(  )". MySQL's CONCAT returns NULL if any argument is NULL.
        StringBuffer condition = new StringBuffer("CONCAT( ");
        for (int i = 0; i < params.length; i++) {
            if (i > 0) condition.append(", ");
            condition.append( params[i] );
        }
        condition.append(" )");
        return condition.toString();
    } // end concat
    
    public String coalesceToText(String param)
    {
        // Casting to CHAR and then coalescing turns a NULL into an empty string. Example: param
        // "t.qty" gives "COALESCE( CAST( t.qty AS CHAR ), '' )", which keeps a surrounding CONCAT
        // from collapsing to NULL.
        return "COALESCE( CAST( " + param + " AS CHAR ), '' )";
    } // end coalesceToText
    
    /**
     * Encryption function for MySQL db
     * @param password the value to encrypt
     * @param encryptor the salt passed to ENCRYPT
     * @return ENCRYPT( 'password', 'ENCRYPTOR_STRING' )
     */
    public String encrypt(String password, String encryptor) {
        // Both values are escaped for the session and wrapped in single quotes, so they enter the
        // SQL as string literals; the MySQL ENCRYPT function applies Unix crypt with the second
        // value as salt.
        return "ENCRYPT( \'" + SqlUtil.escapeString( this.session, password ) + "\', \'" + SqlUtil.escapeString( this.session, encryptor ) + "\' )";
    } // end encrypt
    
    
    /**
     * The <code>decrypt</code> is not supported by MySQL.
     *
     * @param first first string
     * @param second second string
     * @return <code>null</code>
     */
    public String decrypt(String first, String second) 
    {
        // No MySQL expression is produced for decryption; callers receive null and must check for
        // it before embedding the result in SQL.
        return null;
    } // end decrypt
    
    
    /**
     * 
     * @param query a <code>String</code> value
     * @return explain result set
     * @exception SQLException if an error occurs
     */
    public ResultSet explain( String query ) 
            throws SQLException 
    {
        // The statement is prefixed with "EXPLAIN " as given, so it must be a statement MySQL can
        // explain. The returned result set is left open for the caller.
        return this.session.executeQuery( "EXPLAIN " + query );
        
    } // end explain

    /**
     * Finds which foreign-key references leave tableName from any of the listed columns.
     * columnsInList is appended verbatim and must already be a parenthesized SQL list such as
     * ('a','b'); only tableName is escaped here.
     */
    public Map lookupReferences( String requestKey, UserContext user, String tableName, String columnsInList )
        throws SQLException 
    {

        StringBuffer query = new StringBuffer("SELECT ");
        query.append(" t.columnsFrom AS \"columnsFrom\", t.tableTo AS \"tableTo\", t.columnsTo AS \"columnsTo\", q.query AS \"query\", q.ID AS \"ID\", q.name AS \"qname\" ");
        query.append(" FROM table_refs t ");
        // LEFT JOIN keeps references that have no selection view; for those rows the query, ID and
        // qname columns come back NULL.
        query.append(" LEFT JOIN queries q ON t.selectionViewID = q.ID ");        
        query.append("WHERE t.tableFrom = '").append( SqlUtil.escapeString( this.session, tableName ) ).append("' ");
        // Rows with a NULL tableTo are generic references without a fixed target table, and they
        // are excluded from this lookup.
        query.append("     AND t.columnsFrom IN ").append(columnsInList).append(" AND t.tableTo IS NOT NULL ");
        
        // The finished SQL text goes to the inherited queryReferences together with requestKey and
        // user, and the Map is built there.
        return queryReferences( requestKey, user, query.toString() );
        
    } // end lookupReferences;
    
   
    /**
     * Rewrites a SELECT so that it returns only records filed under categoryId, or only records
     * with no classification when uncategorized is true, by joining classificationsTable into the
     * query text. Query text that is not a SELECT is returned unchanged.
     */
    @Override
    public String categoryLink( 
            String sql, 
            String entity, 
            String primaryKey, 
            String categoryId, 
            boolean uncategorized, 
            String classificationsTable ) 
    {
        
        // A null query gives null rather than an exception.
        if( sql == null )
        {
            return null;
        }                                   

        // Tokens are read with explicit delimiter sets on each call; the first call changes the
        // tokenizer's delimiters, and later calls pass the set they need.
        StringTokenizer st = new StringTokenizer( sql.trim() );
        String start = "select";
        // Only queries whose first word is SELECT, in any case, are rewritten; all others fall
        // through to the final return unchanged.
        if( st.hasMoreTokens()  && st.nextToken( " \r\n\t\f" ).equalsIgnoreCase( start ) )
        {   
            // First try: table or alias name
            String token = st.nextToken( " \r\n\t\f.");
                       
            // ALL and DISTINCT are modifiers, not qualifiers, so one more token is read. Example:
            // "SELECT DISTINCT t.ID FROM things t" first yields "DISTINCT" and then "t", because
            // '.' is a delimiter in these two calls.
            if( token.equalsIgnoreCase( "ALL" ) || token.equalsIgnoreCase( "DISTINCT" ) )
            {
                // Then token might be table name
                token = st.nextToken( " \r\n\t\f." );
            }
            // mask holds the ON condition that ties a classification row to a record of the query;
            // its form depends on whether the classifications table has an entity column.
            String mask = null;
            boolean entityCol = false;
            // If the column check fails, the error is logged and entityCol stays false, so the
            // CONCAT form below is used instead of aborting the rewrite.
            try {
                entityCol = SqlUtil.columnExists( this.session, classificationsTable, "entity" );
            }
            catch( SQLException ex )
            {
                Logger.error(log, "When checking for entity column in classifications", ex);
            }

            if( entityCol ) 
            {
                // Entity and record id are stored in separate columns. Example: entity "users",
                // token "t", primaryKey "ID", table "cls" gives "'users' = cls.entity AND t.ID =
                // cls.recordID ".
                mask = new StringBuffer("'").append( entity ).append("' = ").append(classificationsTable).append(".entity").append( " AND " ).append(token).append(".").append(primaryKey).append(" = ").append(classificationsTable).append(".recordID ").toString();
            }
            else
            {
                // Without an entity column, recordID carries "entity.key" as one string. Example:
                // same inputs give "CONCAT( 'users.', t.ID ) = cls.recordID ".
                mask = new StringBuffer("CONCAT( '").append( entity ).append(".', ").append(token).append(".").append(primaryKey).append(" ) = ").append(classificationsTable).append(".recordID ").toString();
            }
            String categoryCondition = mask;            
            if( uncategorized )
            {
                // The uncategorized case is an anti-join: the LEFT JOIN finds any classification,
                // and "WHERE cls.ID IS NULL" keeps only records with none, so this form already
                // opens a WHERE clause.
                categoryCondition = new StringBuffer(" LEFT JOIN ").append(classificationsTable).append(" ON ").append( mask ).append(" WHERE ").append(classificationsTable).append(".ID IS NULL ").toString();
            }
            else
            {
                // The category case is an INNER JOIN restricted to the escaped categoryId, so
                // records outside that category drop out and no WHERE is needed.
                categoryCondition = new StringBuffer(" INNER JOIN ").append(classificationsTable).append(" ON ").append(classificationsTable).append(".categoryID = \'").append( SqlUtil.escapeString( this.session, categoryId ) ).append("' AND ").append( mask ).append(" ").toString();
            }

            // Builds the version used when the query already has a WHERE: the uncategorized form
            // already ends in a WHERE condition, so "AND " chains the query's own conditions after
            // it; the category form needs "WHERE " to start the clause.
            String insertWhere = ( uncategorized ? new StringBuffer( categoryCondition ).append("AND ").toString() : new StringBuffer( categoryCondition ).append("WHERE ").toString() );

            // Keywords seen before FROM belong to the select list and are ignored; only keywords
            // after FROM decide where the join goes.
            boolean afterFrom = false;
            while( st.hasMoreTokens() )
            {
                token = st.nextToken( " \r\n\t\f" );
                
                // need to remove parenthesized stuff
                if (!SqlUtil.skipParenthesized(token, st))
                {
                    if( !afterFrom ) {
                        if( token.equalsIgnoreCase( "FROM" ) ) {
                            afterFrom = true;
                        }
                    }
                    else {
                        // A GROUP or ORDER after FROM with no WHERE before it means the join must
                        // come before that clause, not at the end of the text.
                        if( token.equalsIgnoreCase( "ORDER" ) || token.equalsIgnoreCase( "GROUP" ) ) {
                            // lastIndexOf searches the original text for the token exactly as
                            // written. Example: "SELECT t.* FROM things t ORDER BY t.name" becomes
                            // "SELECT t.* FROM things t " + join + "ORDER BY t.name".
                            int is = sql.lastIndexOf( token );
                            return new StringBuffer( sql.substring( 0, is ) ).append( categoryCondition ).append( sql.substring( is ) ).toString();
                        }
                        else {
                            if( token.equalsIgnoreCase( "WHERE" ) ) {
                                // When a WHERE is found first, insertWhere, which ends in AND or
                                // WHERE so the query's own conditions can follow it, is handed
                                // with the query to SqlUtil.spliceWhere.
                                return SqlUtil.spliceWhere( sql, insertWhere );
                            }
                        }
                    }
                }

            } // end while

            // Didn't find where clause => attach at the end.
            return new StringBuffer(sql).append( categoryCondition ).toString();

        } // end if start of query preserved

        // Reached only when the first word is not SELECT, or the query is empty after trimming.
        return sql;

    } // end categoryLink()    
    
    /**
     * The <code>quoteIdentifier</code> method quotes
     * column name according to database-specific rules.
     *
     * @param column a <code>String</code> value
     * @return a <code>String</code> value
     */
    public String quoteIdentifier( String column )
    {
        // Null passes through, so callers can quote optional column names without checking.
        if( column == null )
        {
            return null;
        }
        // Only the first dot counts, and only when it is not the first character and is not
        // followed by a space. Example: "t.name" gives "t.`name`", "name" gives "`name`", "a.b.c"
        // gives "a.`b.c`", and ".x" gives "`.x`".
        int dot = column.indexOf( '.' );
        if( dot > 0 && column.charAt( dot + 1 ) != ' ' )
        {
            return new StringBuffer( column.substring( 0, dot + 1 ) ).append("`").append( column.substring( dot + 1 ) ).append("`").toString();
        }
        else
        {
            return new StringBuffer("`").append( column ).append("`").toString();
        }
    } // end quoteIdentifier

    /**
     * Appends a MySQL LIMIT clause when the query can take one. It returns 3 when the clause was
     * appended and 0 when the buffer was left untouched.
     */
    public int applyLimit( StringBuffer query, long first, long count )
    {
        if( query == null )
        {
            return 0;
        }
        // A count of Integer.MAX_VALUE or more means no limit, so nothing is appended.
        if (count >= Integer.MAX_VALUE) return 0;
        String queryStr = query.toString().trim();
        if (SqlUtil.isEmpty(queryStr)) return 0;
        StringTokenizer st = new StringTokenizer(queryStr);
        String token = null;        
        // Only statements starting with SELECT are limited; the loop then checks every remaining
        // token.
        if( st.hasMoreTokens() && st.nextToken( " \r\n\t\f" ).equalsIgnoreCase(  "SELECT" ) )
        {
            boolean hasFrom = false;
            while( st.hasMoreTokens() )
            {
                token = st.nextToken( " \r\n\t\f" );
                if( token.equalsIgnoreCase( "FROM" ) ) 
                {
                    hasFrom = true;
                }
                else if( token.equalsIgnoreCase( "LIMIT" ) )
                {
                    // query already has limit clause
                    return 0;
                }
            } // end while
            // A SELECT without FROM, such as "SELECT 1", is left alone. Example: "SELECT * FROM t"
            // with first 20 and count 10 becomes "SELECT * FROM t LIMIT 20,10", which skips 20
            // rows and returns 10.
            if( hasFrom )
            {
                query.append(" LIMIT ").append( first ).append( ',' ).append( count );
                return 3;
            }
        }
        return 0;
    } // applyLimit

    public String fullTextMatch(String addText, String condition) {
        // addText is the column list and is inserted raw; only the search text is escaped. BOOLEAN
        // MODE makes MySQL interpret operators in condition. Example: ("title, body", "db*") gives
        // "MATCH (title, body) AGAINST ('db*' IN BOOLEAN MODE)".
        return new StringBuffer("MATCH (").append(addText).append(") AGAINST ('").append(SqlUtil.escapeString(session, condition)).append("' IN BOOLEAN MODE)").toString();
    }

    public boolean isSelectAliasSupported() {
        // This dialect returns true for every call.
        return true;
    }

    /**
     * Loads the metadata of one view (query text, names, flags, page sizes, related operation ids)
     * into the inherited view fields, either by id or by name. If no stored view matches a name
     * lookup, the view is generated through buildSelectSql instead.
     */
    public static class QueryInfo extends BaseQueryView implements ActionOutput 
    {

        public QueryInfo( DatabaseSession session, UserContext user, String context, String platform, String queryId, String entity, String queryName, Map params ) throws SQLException
        {

            // The no-argument base constructor is used; the fields are filled later by
            // populateFromQuery or buildSelectSql.
            super();

            // These two checks control three places that must stay in step: the extra select
            // columns, the extra operations aliases in FROM, and their WHERE filters. All three
            // test the same booleans.
            boolean hasColumnSettings = SqlUtil.tableExists( session, "columnSettings" );
            boolean hasInterfaceComments = SqlUtil.tableExists( session, "interfaceComments" );
            // Each COALESCE picks the first non-null value. The display name prefers the localized
            // title, then the raw titleName, then the localized name, then the raw name. Per-user
            // querySettings (qs_u) override role settings (qs_r) column by column. In MySQL a
            // comma binds more loosely than JOIN, so each LEFT JOIN here refers only to the table
            // just before the preceding comma, which is why the lme and c joins mention only e.
            String query = new StringBuffer("SELECT ")
            .append("      q.ID AS \"fetchedQueryId\", ")
            .append("      q.mergeToID AS \"mergeToID\", ")
            .append("      LTRIM( q.query ) AS \"query\", ")
            .append("      q.name AS \"viewName\", ")
            .append("      COALESCE( lmq_t.message, q.titleName, lmq.message, q.name ) AS \"viewDisplayName\", ")
            .append("      q.type AS \"viewType\", ")
            .append("      q.isSecure AS \"isSecure\", ")
            .append("      q.isSlow AS \"isSlow\", ")
            .append("      q.isCacheable AS \"isCacheable\", ")
            .append("      q.isReplicated AS \"isReplicated\", ")
            .append("      q.table_name AS \"tableName\", ")
            .append("      q.messageWhenEmpty AS \"messageWhenEmpty\", ")
            .append("      e.primaryKeyColumn AS \"primaryKeyColumn\", ")
            .append("      COALESCE( lme.message, e.displayName ) AS \"entityName\", ")
            .append("      e.type AS \"entityType\", ")
            .append("      COALESCE( qs_u.maxRecordsPerPage, qs_r.maxRecordsPerPage ) AS \"maxRecordsPerPage\", ")
            .append("      COALESCE( qs_u.maxRecordsPerPrintPage, qs_r.maxRecordsPerPrintPage ) AS \"maxRecordsPerPrintPage\", ")
            .append("      COALESCE( qs_u.maxRecordsInDynamicDropDown, qs_r.maxRecordsInDynamicDropDown ) AS \"maxRecordsInDynamicDropDown\", ")
            .append("      COALESCE( qs_u.autoRefresh, qs_r.autoRefresh ) AS \"autoRefresh\", ")
            .append("      COALESCE( qs_u.colorSchemeID, qs_r.colorSchemeID ) AS \"colorSchemeId\", ")
            .append("      COALESCE( qs_u.beautifier, qs_r.beautifier ) AS \"beautifier\", ")
            .append("      qs_u.ID AS \"querySettingsRecId\", ")
            .append("      qso.ID AS \"querySettingsOperationId\", ")
            .append("      qfo.ID AS \"hasQuickFilter\", ")
            .append("      c.ID AS \"rootCategoryId\" ")
            .append( ( hasColumnSettings ? ",  cso.ID AS \"columnSettingsOperationId\" " : " " ) )
            .append( ( hasInterfaceComments ? ",  ico.ID AS \"interfaceCommentsOperationId\" " : " " ) )
            .append("FROM queries q ")     
            .append("   LEFT JOIN localizedMessages lmq ON lmq.langCode = '").append(user.getLocale().getLanguage()).append("' AND q.table_name = lmq.entity AND lmq.topic = '").append( "viewName" ).append("' AND lmq.messageKey = q.name ")
            .append("   LEFT JOIN localizedMessages lmq_t ON lmq_t.langCode = '").append(user.getLocale().getLanguage()).append("' AND q.table_name = lmq_t.entity AND lmq_t.topic = '").append( "viewTitleName" ).append("' AND lmq_t.messageKey = q.titleName ")
            .append("   LEFT JOIN querySettings qs_u ON qs_u.queryID = q.ID AND qs_u.user_name = '").append( SqlUtil.escapeString( session, user.getUserName() ) ).append("' ")
            .append("   LEFT JOIN querySettings qs_r ON qs_r.queryID = q.ID AND qs_r.role_name in ").append(user.getRoleList()).append(" AND ( qs_r.user_name IS NULL OR qs_r.user_name = '").append( SqlUtil.escapeString( session, user.getUserName() ) ).append("' ) ")
            .append("   LEFT JOIN quickFilterOptions qfo ON q.ID = qfo.queryID ")
            .append("   , entities e " )
            .append("   LEFT JOIN localizedMessages lme ON lme.langCode = '").append(user.getLocale().getLanguage()).append("' AND e.name = lme.entity AND lme.topic = '").append( "displayName" ).append("' AND lme.messageKey = e.displayName ")
            .append("   LEFT JOIN categories c ON c.entity = e.name AND  ( c.parentID = 0 OR c.parentID IS NULL ) ")
            .append("   , operations qso" )
            .append( ( hasColumnSettings ? ", operations cso " : " " ) )
            .append( ( hasInterfaceComments ? ", operations ico " : " " ) )
            .append("WHERE e.name = q.table_name ")
            .toString();
            // By id there is no platform filter. By name, a missing name defaults to "All
            // records", and FIND_IN_SET excludes views listing this platform in notSupported.
            // Example: notSupported "mobile,tv" with platform "tv" gives 2, so the view is
            // skipped; a NULL list becomes '' and gives 0.
            if( queryId != null )
            {

                query = new StringBuffer(query).append(" AND q.ID = '").append( SqlUtil.escapeString( session, queryId ) ).append("'").toString();

            }
            else
            {
                if( queryName == null )
                {
                    queryName = "All records";
                }

                query = new StringBuffer(query).append(" AND q.name = \'").append( SqlUtil.escapeString( session, queryName ) ).append("\'").append(" AND FIND_IN_SET( \'").append( SqlUtil.escapeString( session, platform ) ).append("\', IFNULL(q.notSupported,\'\') ) = 0 ").toString();
            } // end else

            // add name space restriction is requested
            if( entity != null )
            {
                // An optional entity narrows the match to views of that table; this matters for
                // name lookups, where the same name such as "All records" can exist for many
                // tables.
                query = new StringBuffer( query ).append(" AND e.name = '").append( SqlUtil.escapeString( session, entity ) ).append("'").toString();
            }
            // qso is cross-joined and reduced to one row here: the querySettings 'Insert'
            // operation when the user has no own settings row, 'Edit' when qs_u found one. The
            // returned querySettingsOperationId therefore opens the right editor.
            query = new StringBuffer(query)
            .append( "   AND qso.table_name = 'querySettings' AND qso.name IN ( 'Insert', 'Edit' )    AND ( qs_u.ID IS NULL AND qso.name = 'Insert' OR qs_u.ID IS NOT NULL AND qso.name = 'Edit' ) " )
            .append( ( hasColumnSettings ? "   AND cso.table_name = 'columnSettings' AND cso.name IN ('ColumnSettings') " : " " ) )
            .append( ( hasInterfaceComments ? "   AND ico.table_name = 'interfaceComments' AND ico.name IN ('Insert') " : " " ) )
            .toString();
            // Only NoRecordException is handled here; any other SQLException from
            // populateFromQuery reaches the caller.
            try
            {
                this.populateFromQuery( session, query, user, context, platform, params ); 
            }
            catch( QueryRecordAdapter.NoRecordException ex )
            {
                // A lookup by id has no fallback and fails with all identifiers in the message.
                // queryName appears as passed in that branch, so it may be null.
                if( queryId != null )
                {
                    throw new SQLException( new StringBuffer("Cannot fetch query data: tableId = ").append( entity ).append(", queryId = ").append( queryId ).append(", queryName = ").append( queryName ).toString() );
                }
                else
                {
                    // generate something dynamically
                    this.buildSelectSql( session, user, platform, entity, params ); 
                }
            }        
        } // end QueryInfo    

    } // end QueryInfo

    /**
     * Reads the operations a user may run on one table. tryOperation lists the table's own
     * operations; reset lists operations on other tables that reference it. Both leave their rows
     * in the inherited resultSet.
     */
    public static class AccessibleOperationsList extends OperationRecordReader implements ActionOutput
    {

        /**
         * Ordering by operation id keeps the list in a fixed order between calls.
         */
        private final static String orderByClause = " ORDER BY o.ID ";

        public AccessibleOperationsList( DatabaseSession connection, UserContext user, String context, String platform, String table, String queryId )
        {
            super( connection, user, context, platform, table, queryId );
        }

        /**
         * Lists this.table's operations that are allowed in this context and platform and are
         * granted to one of the user's roles or to the user. When anyQuery is false, the list is
         * also limited to operations linked to this.queryId.
         */
        @Override
        public void tryOperation( String categoryId ) throws SQLException 
        {

            String userName = this.user.getUserName();
            String query = null;
            String opuCond = null;
            
            // Without a user name the per-user join gets the condition " 1<>1 ", which is never
            // true, so only role grants can make an operation visible.
            if( userName != null )
            {
                opuCond = new StringBuffer(" opu.user_name = \'").append( SqlUtil.escapeString( this.connection, this.user.getUserName() ) ).append("\' ").toString();
            }
            else
            {
                opuCond = " 1<>1 ";
            }
            // An empty categoryId selects only uncategorized operations; a non-empty one adds that
            // category's operations to the uncategorized ones. The two statements below differ
            // only in this condition.
            if( SqlUtil.isEmpty( categoryId ))
            {
                // DISTINCT collapses duplicates produced when several roles grant the same
                // operation. Icons are matched by an ownerID of the form 'operations.' followed by
                // the operation id. When anyQuery is false, operations_per_query is comma-joined
                // and filtered to this.queryId.
                query = new StringBuffer(" SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", o.code AS \"code\", IFNULL( lmo.message, o.name ) AS \"name\", oicon.ID AS \"iconId\", o.requiredRecordSetSize AS \"requiredRecordSetSize\", o.isSecure AS \"isSecure\", o.isConfirm AS \"isConfirm\" ")
                .append(" FROM operations o ")
                .append("   LEFT JOIN icons oicon ON oicon.ownerID = CONCAT( 'operations.', o.ID ) ")
                .append("   LEFT JOIN localizedMessages lmo ON lmo.langCode = '").append(this.user.getLocale().getLanguage()).append("' AND o.table_name = lmo.entity AND lmo.messageKey = o.name ")
                .append("   LEFT JOIN contexts ctx ON o.contextID = ctx.ID ")
                .append("   LEFT JOIN operations_per_role opr ON o.ID = opr.operID AND opr.role_name in ").append( user.getRoleList() ).append("   LEFT JOIN operations_per_user opu ON o.ID = opu.operID AND ").append(opuCond).append(( this.anyQuery ? "" : ", operations_per_query opq"  ))
                .append(" WHERE o.table_name = '").append( SqlUtil.escapeString( this.connection, this.table ) ).append("' ")
                .append("AND o.categoryID IS NULL ")
                .append("AND ( ctx.ID IS NULL OR ctx.name = '").append(this.context).append("' ) ")
                .append("AND FIND_IN_SET( '").append(this.platform ).append("', IFNULL(o.notSupported,'') ) = 0 ")
                .append(( this.anyQuery ? "" : new StringBuffer( "AND o.ID = opq.operID AND opq.queryID = " ).append(this.queryId).append(" ").toString() )).append("AND ( opr.operID IS NOT NULL OR opu.operID IS NOT NULL) ").append( AccessibleOperationsList.orderByClause).toString();            
            }
            else
            {
                query = new StringBuffer(" SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", o.code AS \"code\", IFNULL( lmo.message, o.name ) AS \"name\", oicon.ID AS \"iconId\", o.requiredRecordSetSize AS \"requiredRecordSetSize\", o.isSecure AS \"isSecure\", o.isConfirm AS \"isConfirm\" ")
                .append(" FROM operations o ")
                .append("   LEFT JOIN icons oicon ON oicon.ownerID = CONCAT( 'operations.', o.ID ) ")
                .append("   LEFT JOIN localizedMessages lmo ON lmo.langCode = '").append(this.user.getLocale().getLanguage()).append("' AND o.table_name = lmo.entity AND lmo.messageKey = o.name ")
                .append("   LEFT JOIN contexts ctx ON o.contextID = ctx.ID ")
                .append("   LEFT JOIN operations_per_role opr ON o.ID = opr.operID AND opr.role_name in ").append( user.getRoleList() ).append("   LEFT JOIN operations_per_user opu ON o.ID = opu.operID AND ").append(opuCond).append(( this.anyQuery ? "" : ", operations_per_query opq"  ))
                .append(" WHERE o.table_name = '").append( SqlUtil.escapeString( this.connection, this.table ) ).append("' ")
                .append("AND ( o.categoryID IS NULL OR o.categoryID = '").append(SqlUtil.escapeString(this.connection, categoryId)).append("' ) ")
                .append("AND ( ctx.ID IS NULL OR ctx.name = '").append(this.context).append("' ) ")
                .append("AND FIND_IN_SET( '").append(this.platform ).append("', IFNULL(o.notSupported,'') ) = 0 ")
                .append(( this.anyQuery ? "" : new StringBuffer( "AND o.ID = opq.operID AND opq.queryID = " ).append(this.queryId).append(" ").toString() )).append("AND ( opr.operID IS NOT NULL OR opu.operID IS NOT NULL ) ").append( AccessibleOperationsList.orderByClause).toString();
                             
            }
            // The statement runs right away and its rows replace this.resultSet for the inherited
            // reader to step through.
            this.resultSet = connection.executeQuery( query );

        } // end tryOperation

        /**
         * Lists operations that belong to other collection tables referencing this.table and that
         * are mentioned in the current view's query text. Row names are "table display name:
         * operation name", for example "Orders: Insert".
         */
        @Override
        public void reset( String tableName ) throws SQLException 
        {
            
            // Same per-user grant condition as in tryOperation; with no user name, only role
            // grants count.
            String userName = this.user.getUserName();
            String query = null;
            String opuCond = null;
            
            if( userName != null )
            {
                opuCond = new StringBuffer(" opu.user_name = \'").append( SqlUtil.escapeString( this.connection, this.user.getUserName() ) ).append("\' ").toString();
            }
            else
            {
                opuCond = " 1<>1 ";
            }
            
            // The generic-entity query is built in small steps, each string extending the previous
            // one.
            String newdrel = new StringBuffer(" SELECT DISTINCT tr.tableFrom ").append(" FROM table_refs tr ").toString();
            // gre2 is a LEFT JOIN, so a reference with no generic_ref_entities row gets NULLs
            // here, which the final OR accepts.
            String newdrel_gre2 = new StringBuffer(newdrel).append("    LEFT JOIN  generic_ref_entities gre2 ON ").toString();
            String newdrel_gre2_on = new StringBuffer(newdrel_gre2).append("       tr.tableFrom = gre2.tableFrom AND tr.columnsFrom = gre2.columnsFrom  ").toString();
            String newdrel_all = new StringBuffer(newdrel_gre2_on).append(" , entities e, generic_ref_entities gre ").toString();
            String newdrel_join = new StringBuffer(newdrel_all).append(" WHERE e.name = tr.tableFrom AND e.type = 'genericCollection' AND ").toString();            
            String newdrel_cond = new StringBuffer(newdrel_join).append("      tr.tableTo IS NULL AND  ").toString();
            // Keeps a generic collection when a gre mapping targets this.table for the same source
            // columns, or when gre2 has no mapping (or a null target) for the reference. Only
            // references with a NULL tableTo are considered.
            String newdrel_cond2 = new StringBuffer(newdrel_cond).append("    ( gre.tableTo = '").append( SqlUtil.escapeString( this.connection, this.table ) ).append("' AND tr.tableFrom = gre.tableFrom AND tr.columnsFrom = gre.columnsFrom  ").toString();
            newdrel_cond2 = new StringBuffer(newdrel_cond2).append("     OR gre2.tableTo IS NULL )  ").toString();
            // The names found here decide below whether generic collections may appear; an empty
            // array limits the main query to plain collections.
            String[] genericEntities = (String[]) SqlUtil.queryStrings( this.connection, newdrel_cond2, new String[0] );
            String roleList = this.user.getRoleList();

            // A null role list would leave "IN" without a list and break the SQL, so a one-element
            // list is used instead.
            if( roleList == null )
            {
                roleList = "('')";
            }
            // e is this.table, and q is the current view (this.queryId). A reference tr counts
            // when it points at e's primary key or is generic, and its source table appears in q's
            // text between ';' marks, in double or single quotes, or followed by ".redir", or when
            // q is an empty "All records" view. Operations must need no selected records, must not
            // be 'Explain Plan', and must have no newsletter, since nl.ID IS NULL keeps only
            // unmatched rows.
            query = new StringBuffer(" SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", o.code AS \"code\", ")
            .append("        CONCAT( COALESCE( lme.message, ec.displayName, ec.name ), ': ', IFNULL( lmo.message, o.name ) ) AS \"name\", ")
            .append("        oicon.ID AS \"iconId\", o.requiredRecordSetSize AS \"requiredRecordSetSize\", o.isSecure AS \"isSecure\" ")
            .append(" FROM entities e ")
            .append("    INNER JOIN queries q ON q.ID = ").append(this.queryId).append("   INNER JOIN table_refs tr ON ( tr.tableTo = e.name AND tr.columnsTo = e.primaryKeyColumn OR tr.tableTo IS NULL AND tr.columnsTo IS NULL ) ")
            .append("          AND ( INSTR( q.query, tr.tableFrom ) > 0 AND ( INSTR( q.query, CONCAT( ';', tr.tableFrom, ';' ) ) > 0 OR INSTR( q.query, CONCAT( '\"', tr.tableFrom, '\"' ) ) > 0 OR INSTR( q.query, CONCAT( '''', tr.tableFrom, '''' ) ) > 0" )
            .append(" OR INSTR( q.query, CONCAT( tr.tableFrom, '.redir' ) ) > 0 )")
            .append("             OR q.name = '")
            .append( "All records" )
            .append("' AND ( q.query = ' ' OR q.query = '' ) )").append('\n')
            .append("   INNER JOIN entities ec ON ec.name = tr.tableFrom  ")
            .append( genericEntities.length > 0 
                    ? new StringBuffer(" AND ( ec.type = 'collection' OR ec.type = 'genericCollection'  AND ec.name IN ").append( SqlUtil.toInList( genericEntities, false ) ).append(" )").toString() 
                    : "AND ec.type IN ( 'collection' )" )
            .append("   INNER JOIN operations o ON tr.tableFrom = o.table_name AND o.table_name != e.name ") 
            .append("       AND o.requiredRecordSetSize = 0 AND o.name != 'Explain Plan' ")
            .append("   LEFT JOIN newsletters nl ON nl.operationID = o.ID ")
            .append("   LEFT JOIN icons oicon ON oicon.ownerID = CONCAT( 'operations.', o.ID ) ")
            .append("   LEFT JOIN localizedMessages lmo ON lmo.langCode = '").append(this.user.getLocale().getLanguage()).append("' AND o.table_name = lmo.entity AND lmo.messageKey = o.name ")
            .append("   LEFT JOIN contexts ctx ON o.contextID = ctx.ID ")
            .append("   LEFT JOIN operations_per_role opr ON o.ID = opr.operID AND opr.role_name in ").append( roleList ).append("   LEFT JOIN operations_per_user opu ON o.ID = opu.operID AND ").append(opuCond)
            .append("   LEFT JOIN localizedMessages lme ON lme.langCode = '").append(this.user.getLocale().getLanguage()).append("' AND ec.name = lme.entity AND lme.topic = '").append( "displayName" ).append("' AND lme.messageKey = ec.displayName ")
            .append(" WHERE e.name = '").append( SqlUtil.escapeString( this.connection, this.table ) ).append("' AND nl.ID IS NULL ")
            .append("AND ( ctx.ID IS NULL OR ctx.name = '").append(this.context).append("' ) ")
            .append("AND FIND_IN_SET( '").append(this.platform ).append("', IFNULL(o.notSupported,'') ) = 0 ")
            .append("AND ( opr.operID IS NOT NULL OR opu.operID IS NOT NULL) ")
            .append(" ORDER BY CASE ")
            .append(" WHEN INSTR( q.query, CONCAT( ';', tr.tableFrom, ';' ) ) > 0 THEN INSTR( q.query, CONCAT( ';', tr.tableFrom, ';' ) ) " )
            .append(" WHEN INSTR( q.query, CONCAT( '\"', tr.tableFrom, '\"' ) ) > 0 THEN INSTR( q.query, CONCAT( '\"', tr.tableFrom, '\"' ) ) " )
            .append(" WHEN INSTR( q.query, CONCAT( '''', tr.tableFrom, '''' ) ) > 0 THEN INSTR( q.query, CONCAT( '''', tr.tableFrom, '''' ) ) " )
            .append(" WHEN INSTR( q.query, CONCAT( tr.tableFrom, '.redir' ) ) > 0 THEN INSTR( q.query, CONCAT( tr.tableFrom, '.redir' ) ) ")
            .append(" ELSE NULL END, o.ID ").toString();           

            // Replaces this.resultSet, as tryOperation does.
            this.resultSet = connection.executeQuery( query );

        } // end reset

    } // end AccessibleOperationsList

    /**
     * Lists the views a user may open, grouped by the meaning of the category id passed to
     * selectCategory. Each branch leaves its rows in the inherited resultSet.
     */
    public static class AccessibleViewsList extends BaseViewList implements ActionOutput 
    {

        public AccessibleViewsList( DatabaseSession session, UserContext user, String context, String platform )
        {

            super( session, user, context, platform );

        }

        /**
         * categoryID selects one of four statements: "table" for top-level table views,
         * "dictionary" or "metadata" for the "All records" view of each entity of that type,
         * "default" for views marked as a role's or user's default, and anything else as a real
         * category id.
         */
        @Override
        public void selectCategory( String categoryID ) throws SQLException {

            String userName = this.user.getUserName();
            String language = this.user.getLocale().getLanguage();
            String opuCond = null;
            
            // Without a user name, " 1<>1 " stops the per-user view grants from matching, so only
            // role grants make a view visible.
            if( userName != null )
            {
                opuCond = new StringBuffer(" qpu.user_name = \'").append( SqlUtil.escapeString( this.session, this.user.getUserName() ) ).append("\' ").toString();
            }
            else
            {
                opuCond = " 1<>1 ";
            }
            // The "table" branch adds menu helpers per view. startCategory is the entity's root
            // category when the user or role setting isCategorizedOnly is 'yes', and the user
            // value wins through COALESCE. insertOpId and insertOpName are set only when the
            // Insert operation is granted. searchOpId is the Filter operation when the view has no
            // parameter operation, the filter is linked to the view and it is granted.
            if( "table".equals( categoryID ) )
            {
                
                // As in QueryInfo, comma joins bind more loosely than LEFT JOIN, so the joins
                // after "queries q" refer only to q and the operations joined after it; e and q
                // are tied together in the WHERE clause.
                StringBuffer query = new StringBuffer("SELECT DISTINCT ")
                .append("   q.ID AS \"Id\", ")
                .append("   COALESCE( lme.message, e.displayName, e.name ) AS \"Entity\", ")
                .append("   eicon.ID AS \"entityIconID\", ")
                .append("   e.name AS \"Table\", ")
                .append("   q.name AS \"View\", ")
                .append("   q.newDataCheckQuery AS \"newDataCheckQuery\", ")
                .append("   COALESCE( lmq_m.message, q.menuName, lmq.message, q.name ) AS \"viewName\", ")
                .append("   vicon.ID AS \"viewIconID\", ")
                .append("   q.isSecure AS \"isSecure\", ")
                .append("   q.isSlow AS \"isSlow\", ")
                .append("   q.isCacheable AS \"isCacheable\", ")
                .append("   q.isReplicated AS \"isReplicated\", ")
                .append("   IF( COALESCE(qpu.isCategorizedOnly,qpr.isCategorizedOnly) = 'yes', cat.ID, NULL ) AS \"startCategory\", ")
                .append("   IF( q.type = 'static', q.query, NULL ) AS \"staticLink\", ")
                .append("   COALESCE( lmsd.message, q.shortDescription, lmq.message, q.name ) AS \"shortDescription\", ")
                .append("   IF( opr.operID IS NOT NULL OR opu.operID IS NOT NULL, o.ID, NULL ) AS \"insertOpId\", ")
                .append("   IF( opr.operID IS NOT NULL OR opu.operID IS NOT NULL, IFNULL( lmo.message, o.name ), NULL ) AS \"insertOpName\", ")
                .append("   IF( par.ID IS NULL AND fopq.operID IS NOT NULL AND ( fopr.operID IS NOT NULL OR fopu.operID IS NOT NULL ), fo.ID, NULL ) AS \"searchOpId\", ")
                .append("   par.ID AS \"paramOpId\", ")
                .append("   par.code AS \"paramOpCode\" ")
                .append(" FROM entities e ")
                .append("     LEFT JOIN icons eicon ON eicon.ownerID = CONCAT( 'entities.', e.name ) ")
                .append("     LEFT JOIN categories cat ON e.name = cat.entity AND ( cat.parentID = 0 OR cat.parentID IS NULL ) ")
                .append("     LEFT JOIN operations o ON e.name = o.table_name AND o.name = 'Insert' ")
                .append("     LEFT JOIN localizedMessages lmo ON lmo.langCode = '").append( language ).append("' AND o.table_name = lmo.entity AND lmo.topic = '").append( "operationName" ).append("' AND lmo.messageKey = o.name ")
                .append("     LEFT JOIN operations_per_role opr ON o.ID = opr.operID AND opr.role_name IN ").append( this.user.getRoleList() )
                .append("     LEFT JOIN operations_per_user opu ON o.ID = opu.operID AND opu.user_name = \'").append( SqlUtil.escapeString(session, this.user.getUserName() ) ).append("\' ")
                .append("     LEFT JOIN localizedMessages lme ON lme.langCode = '").append( language ).append("' AND e.name = lme.entity AND lme.topic = '").append( "displayName" ).append("' AND lme.messageKey = e.displayName ")
                .append(", queries q ")
                .append("     LEFT JOIN icons vicon ON vicon.ownerID = CONCAT( 'queries.', q.ID ) ")
                .append("     LEFT JOIN contexts ctx ON q.contextID = ctx.ID ")
                .append("     LEFT JOIN operations par ON q.table_name = par.table_name AND q.paramOperID = par.ID ")
                .append("     LEFT JOIN localizedMessages lmq ON lmq.langCode = '").append( language ).append("' AND q.table_name = lmq.entity AND lmq.topic = '").append( "viewName" ).append("' AND lmq.messageKey = q.name ")
                .append("     LEFT JOIN localizedMessages lmq_m ON lmq_m.langCode = '").append( language ).append("' AND q.table_name = lmq_m.entity AND lmq_m.topic = '").append( "viewMenuName" ).append("' AND lmq_m.messageKey = q.menuName ")
                .append("     LEFT JOIN localizedMessages lmsd ON lmsd.langCode = '").append( language ).append("' AND q.table_name = lmsd.entity AND lmsd.topic = '").append( "viewShortDescription" ).append("' AND lmsd.messageKey = q.shortDescription ")
                .append("     LEFT JOIN operations fo ON q.table_name = fo.table_name AND fo.name = 'Filter' ")
                .append("     LEFT JOIN operations_per_query fopq ON fo.ID = fopq.operID AND q.ID = fopq.queryID ")
                .append("     LEFT JOIN operations_per_role fopr ON fo.ID = fopr.operID AND fopr.role_name IN ").append( this.user.getRoleList() )
                .append("     LEFT JOIN operations_per_user fopu ON fo.ID = fopu.operID AND fopu.user_name = \'").append( SqlUtil.escapeString( this.session, this.user.getUserName() ) ).append("\' ")
                .append(" LEFT JOIN queries_per_role qpr ON qpr.queryID = q.ID AND qpr.role_name in ").append( this.user.getRoleList() ).append("  ")
                .append(" LEFT JOIN queries_per_user qpu ON qpu.queryID = q.ID AND " ).append( opuCond )
                .append(" WHERE e.name = q.table_name AND e.type IN ( 'table' ) ")
                .append("    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) ")
                .append("    AND q.categoryID IS NULL ")
                .append("    AND ( ctx.ID IS NULL OR ctx.name = '").append(this.context).append("' ) ")
                .append("    AND FIND_IN_SET( '").append(this.platform).append("', IFNULL(q.notSupported,'') ) = 0 ")                
                .append("    AND (  qpr.queryID IS NOT NULL OR qpu.queryID IS NOT NULL ) ")
                .append(" ORDER BY e.displayName, q.ID");
                
                // Rows are kept in this.resultSet, which the other branches also write.
                this.resultSet = this.session.executeScrollQuery( query.toString(), false );

            }
            else 
            {
                // In this branch the category id is itself the entity type in the WHERE clause,
                // and only each entity's "All records" view is listed.
                if( "dictionary".equals( categoryID ) || "metadata".equals( categoryID ) )
                {
                    
                    StringBuffer query = new StringBuffer("SELECT DISTINCT q.ID AS \"Id\", IFNULL( lme.message, e.displayName ) AS \"Entity\", eicon.ID AS \"entityIconID\", ")
                    .append("   e.name AS \"Table\", ")
                    .append("   IF( fopq.operID IS NOT NULL AND ( fopr.operID IS NOT NULL OR fopu.operID IS NOT NULL ), fo.ID, NULL ) AS \"searchOpId\", ")
                    .append(" q.isSecure AS \"isSecure\", ")
                    .append("   q.isSlow AS \"isSlow\", ")
                    .append("   q.isCacheable AS \"isCacheable\", ")
                    .append("   q.isReplicated AS \"isReplicated\" ")
                    .append("FROM entities e ")
                    .append("     LEFT JOIN icons eicon ON eicon.ownerID = CONCAT( 'entities.', e.name ) ")
                    .append("     LEFT JOIN localizedMessages lme ON lme.langCode = '").append(language).append("' AND e.name = lme.entity AND lme.topic = '").append( "displayName" ).append("' AND lme.messageKey = e.displayName ")
                    .append(", queries q ")
                    .append("     LEFT JOIN contexts ctx ON q.contextID = ctx.ID ")
                    .append("     LEFT JOIN queries_per_role qr ON qr.queryID = q.ID AND qr.role_name IN ").append(this.user.getRoleList()).append(" ")
                    .append("     LEFT JOIN queries_per_user qpu ON qpu.queryID = q.ID AND ").append( opuCond )
                    .append("     LEFT JOIN operations fo ON q.table_name = fo.table_name AND fo.name = 'Filter' ")
                    .append("     LEFT JOIN operations_per_query fopq ON fo.ID = fopq.operID AND q.ID = fopq.queryID ")
                    .append("     LEFT JOIN operations_per_role fopr ON fo.ID = fopr.operID AND fopr.role_name IN ").append(this.user.getRoleList())
                    .append("     LEFT JOIN operations_per_user fopu ON fo.ID = fopu.operID AND fopu.user_name = \'").append( SqlUtil.escapeString( this.session, this.user.getUserName() ) ).append("\' ")
                    .append("WHERE e.type = \'").append(categoryID).append("\' AND q.table_name = e.name ")
                    .append("    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) ")
                    .append("    AND ( ctx.ID IS NULL OR ctx.name = \'").append(this.context).append("\' ) ")
                    .append("    AND FIND_IN_SET( '").append(this.platform).append("', IFNULL(q.notSupported,'') ) = 0 ")             
                    .append("    AND q.name = \'All records\'")
                    .append("    AND ( qr.queryID IS NOT NULL OR qpu.queryID IS NOT NULL ) ");
                    // The dictionary list sorts by its second column, the localized entity name,
                    // and then by view id; metadata sorts by the raw displayName and then by id.
                    String query2 = ( 
                                      "dictionary".equals( categoryID )
                                      ? new StringBuffer(query).append(" ORDER BY 2, 1 ").toString()
                                      : new StringBuffer(query).append(" ORDER BY e.displayName, q.ID ").toString() );                   
                    
                    this.resultSet = this.session.executeScrollQuery( query2, false );
                }
                else {
                    // The "default" branch returns views flagged isDefault for one of the user's
                    // roles or for the user, with parameter operation details for views that need
                    // input.
                    if( "default".equals( categoryID ) )
                    {
                        
                        // The ORDER BY maps 'Administrator' to '000' and 'Guest' to 'zzz', so
                        // those grants come first and last. Example: grants from Sales, Guest and
                        // Administrator sort as Administrator, Sales, Guest.
                        StringBuffer query = new StringBuffer("SELECT DISTINCT ")
                        .append("   q.ID AS \"Id\", ")
                        .append("   q.table_name AS \"Table\", ")
                        .append("   q.isSecure AS \"isSecure\", ")
                        .append("   q.isSlow AS \"isSlow\", ")
                        .append("   q.isCacheable AS \"isCacheable\", ")
                        .append("   IF( q.type = 'static', q.query, NULL ) AS \"staticLink\", ")
                        .append("   par.ID AS \"paramOpId\", ")
                        .append("   par.code AS \"paramOpCode\" ")
                        .append(" FROM  queries q ")
                        .append("     LEFT JOIN contexts ctx ON q.contextID = ctx.ID ")                        
                        .append("     LEFT JOIN queries_per_role qpr ON qpr.isDefault = 'yes' AND qpr.queryID = q.ID AND qpr.role_name in ").append( this.user.getRoleList() ).append(" ")
                        .append("     LEFT JOIN queries_per_user qpu ON qpu.isDefault = 'yes' AND qpu.queryID = q.ID AND " ).append( opuCond )
                        .append("     LEFT JOIN operations par ON q.table_name = par.table_name AND q.paramOperID = par.ID ")                      
                        .append(" WHERE q.categoryID IS NULL  ")                        
                        .append("    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) ")
                        .append("    AND ( ctx.ID IS NULL OR ctx.name = '").append(this.context).append("' ) ")
                        .append("    AND FIND_IN_SET( '").append(this.platform).append("', IFNULL(q.notSupported,'') ) = 0 ")                        
                        .append("    AND ( qpr.queryID IS NOT NULL OR qpu.queryID IS NOT NULL ) ")
                        .append(" ORDER BY CASE COALESCE(qpu.user_name,qpr.role_name) WHEN 'Administrator' THEN '000' WHEN 'Guest' THEN 'zzz' ELSE COALESCE(qpu.user_name,qpr.role_name) END");                        

                        this.resultSet = this.session.executeScrollQuery( query.toString(), false );
                    }
                    else 
                    {
                        // A real category id is escaped and matched against q.categoryID; apart
                        // from that and the missing insert and filter columns, this statement
                        // mirrors the "table" branch.
                        StringBuffer query = new StringBuffer("SELECT DISTINCT ")
                        .append("   q.ID AS \"Id\", ")
                        .append("   COALESCE( lme.message, e.displayName, e.name ) AS \"Entity\", ")
                        .append("   eicon.ID AS \"entityIconID\", ")
                        .append("   e.name AS \"Table\", ")
                        .append("   q.name AS \"View\", ")
                        .append("   COALESCE( lmq_m.message, q.menuName, lmq.message, q.name ) AS \"viewName\", ")
                        .append("   vicon.ID AS \"viewIconID\", ")
                        .append("   q.isSecure AS \"isSecure\", ")
                        .append("   q.isSlow AS \"isSlow\", ")
                        .append("   q.isCacheable AS \"isCacheable\", ")
                        .append("   q.isReplicated AS \"isReplicated\", ")
                        .append("   COALESCE( lmsd.message, q.shortDescription, lmq.message, q.name ) AS \"shortDescription\", ")
                        .append("   par.ID AS \"paramOpId\", ")
                        .append("   par.code AS \"paramOpCode\" ")
                        .append(" FROM entities e ")
                        .append("     LEFT JOIN icons eicon ON eicon.ownerID = CONCAT( 'entities.', e.name ) ")
                        .append("     LEFT JOIN localizedMessages lme ON lme.langCode = '").append(language).append("' AND e.name = lme.entity AND lme.topic = '").append( "displayName" ).append("' AND lme.messageKey = e.displayName ")
                        .append(", queries q ")
                        .append("     LEFT JOIN contexts ctx ON q.contextID = ctx.ID ")
                        .append("     LEFT JOIN icons vicon ON vicon.ownerID = CONCAT( 'queries.', q.ID ) ")
                        .append("     LEFT JOIN operations par ON q.table_name = par.table_name AND q.paramOperID = par.ID ")
                        .append("     LEFT JOIN localizedMessages lmq ON lmq.langCode = '").append( language ).append("' AND q.table_name = lmq.entity AND lmq.topic = '").append( "viewName" ).append("' AND lmq.messageKey = q.name ")
                        .append("     LEFT JOIN localizedMessages lmq_m ON lmq_m.langCode = '").append( language ).append("' AND q.table_name = lmq_m.entity AND lmq_m.topic = '").append( "viewMenuName" ).append("' AND lmq_m.messageKey = q.menuName ")
                        .append("     LEFT JOIN localizedMessages lmsd ON lmsd.langCode = '").append( language ).append("' AND q.table_name = lmsd.entity AND lmsd.topic = '").append( "viewShortDescription" ).append("' AND lmsd.messageKey = q.shortDescription ")
                        .append(" LEFT JOIN queries_per_role qpr ON qpr.queryID = q.ID AND qpr.role_name in ").append( this.user.getRoleList() ).append(" ")
                        .append(" LEFT JOIN queries_per_user qpu ON qpu.queryID = q.ID AND " ).append( opuCond )
                        .append(" WHERE e.name = q.table_name AND e.type IN ( 'table' ) ")
                        .append("    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) ")
                        .append("    AND q.categoryID = '").append( SqlUtil.escapeString( this.session, categoryID ) ).append("' ")
                        .append("    AND ( ctx.ID IS NULL OR ctx.name = '").append(this.context).append("' ) ")
                        .append("    AND FIND_IN_SET( '").append(this.platform).append("', IFNULL(q.notSupported,'') ) = 0 ")             
                        .append("    AND ( qpr.queryID IS NOT NULL OR qpu.queryID IS NOT NULL ) ")
                        .append(" ORDER BY e.displayName, q.ID");
                        
                        this.resultSet = this.session.executeScrollQuery( query.toString(), false );
                    }
                }
            }
        }

    }  // end AccessibleViewsList

    /**
     * Loads one level of a category tree for an entity, with up to seven ancestor levels joined
     * beside each row so that full paths can be shown.
     */
    public static class CategoryNavigationList extends CategoryHierarchy {

        /**
        * Creates a new <code>CategoryNavigationList</code> instance.
        *
        * @param connection a <code>DatabaseSession</code> value
        * @param user an <code>UserContext</code> value
        * @param entityName a <code>String</code> value
        * @param category a <code>String</code> value
        */
        public CategoryNavigationList( DatabaseSession connection, UserContext user, String entityName, String category )
        {
            // The table name, entity and current category id used by load are read from fields
            // named categoryName, entity and categoryId, which this class does not assign.
            super( connection, user, entityName, category );
        }        

        @Override
        public void load() throws SQLException
        {

            // The statement from buildSelectQuery is extended here; the joins below refer to alias
            // c1, which it must define.
            StringBuffer query = buildSelectQuery();
            // Each pass joins the parent of the previous level. Example: i = 1 adds " LEFT JOIN
            // <table> c2 ON c1.parentID = c2.ID ", and the last pass adds c8 as the parent of c7,
            // so eight levels can be reached.
            for( int i = 1; i <= 7; ++i )
            {
                query.append(" LEFT JOIN ").append(this.categoryName).append(" c").append( i + 1 );
                query.append(" ON c").append(i).append(".parentID = c").append( i + 1 ).append(".ID ");
            }
            query.append(new StringBuffer("WHERE c1.entity = '").append( this.entity ).append("' ").toString());
            // The children query selects categories whose parent is the current category, sorted
            // by the names along their joined parents.
            String children = new StringBuffer( query.toString() ).append("AND c1.parentID = ").append(this.categoryId).append(" ORDER BY c1.name, c2.name, c3.name, c4.name, c5.name, c6.name, c7.name").toString();
            // The children query runs first to find out whether the current category has any
            // children.
            this.currentResultSet = this.session.executeQuery( children );
            this.loaded = false;
            // next() moves past the first row, so when children exist the query is closed and run
            // again to give the reader a result set positioned before its first row; loaded stays
            // false.
            if( this.currentResultSet.next() )
            {
                this.session.closeResultSet( this.currentResultSet );
                this.currentResultSet = this.session.executeQuery( children );
            }
            else
            {
                // With no children, the current category is a leaf: loaded becomes true and the
                // result set instead holds the category's own row, selected by its ID.
                this.session.closeResultSet( this.currentResultSet );
                this.loaded = true;
                this.currentResultSet = this.session.executeQuery( new StringBuffer(query.toString()).append("AND c1.ID = ").append(this.categoryId).append(" ORDER BY c1.name, c2.name, c3.name, c4.name, c5.name, c6.name, c7.name").toString() );
            }

        } // end load

    } // end CategoryNavigationList

}
