/*
 * Generates SQL Server (T-SQL) text for a DatabaseAnalyzer: small dialect methods return
 * expressions for dates, concatenation, identifier quoting, full-text search and TOP row caps, and
 * categoryLink rewrites a SELECT so it is filtered by category. Four nested classes build long
 * joins over the metadata tables (queries, operations, entities, categories, localizedMessages and
 * the per-role and per-user grant tables). Three of them leave an open result set in an inherited
 * field for the caller to read, while QueryInfo hands its one-view statement to populateFromQuery.
 * Private static helpers escapeQuotes, toSqlLiteral and excludeValueFilter are shared by the outer
 * methods and the nested classes to turn names, IDs and platform values into T-SQL literals and
 * conditions.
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
 * SQL Server dialect of DatabaseAnalyzer: text is joined with +, identifiers are bracket-quoted,
 * and row caps are written as TOP because isLimitSupported reports false.
 */
public class SQLServerDatabaseAnalyzer extends DatabaseAnalyzer {

    /**
     * Shared by categoryLink, QueryInfo and AccessibleOperationsList.reset to report failures and
     * the generated SQL.
     */
    private final static LoggingHandle log = Logger.getHandle( "com.solravio.enterprise.analyzers.SQLServerDatabaseAnalyzer" );

    /**
     * Creates a DatabaseAnalyzer with the given database connection.
     *
     * @param session the database connection
     */
    public SQLServerDatabaseAnalyzer( DatabaseSession session ) {
        super( session );
        // super must run first; these four assignments then point the inherited class fields at
        // the nested SQL Server classes defined below.
        this.viewsListClass = AccessibleViewsList.class;
        this.operationsListClass = AccessibleOperationsList.class;
        this.queryInfoClass = QueryInfo.class;
        this.categoryListClass = CategoryNavigationList.class;
    }

    /**
     * Returns T-SQL text, not a value, so the server's clock is read when the enclosing statement
     * runs.
     */
    public String currentTimestamp() {
        return "GETDATE()";
    }

    /**
     * Casting GETDATE() to DATE drops the time of day, giving today's date alone.
     */
    public String currentDate() {
        return "CAST( GETDATE() AS DATE )";
    }

    public String getLastInsertId(Connection connection)
            throws SQLException
 {
        final String query = "SELECT @@IDENTITY AS \"lid\"";

        ResultSet rs = null;
        Statement stmt = null;

        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery( query );
            rs.next();
            return rs.getString( 1 );
        } catch( SQLException sqlEx ) {
            throw sqlEx;
        } finally {
            // The result set is closed before its statement, each only if it was opened, so a
            // failure in createStatement or executeQuery still leaves nothing open.
            if( rs != null ) {
                rs.close();
            }
            if( stmt != null ) {
                stmt.close();
            }
        }
    }

    /**
     * Same lookup through the shared session, which must be the one that ran the INSERT; the
     * result set is handed back to session.closeResultSet rather than closed directly.
     */
    public String getLastInsertId()
            throws SQLException {
        final String query = "SELECT @@IDENTITY AS \"lid\"";

        ResultSet rs = null;

        try {
            rs = session.executeQuery( query );
            rs.next();
            return rs.getString( 1 );
        } catch( SQLException sqlEx ) {
            throw sqlEx;
        } finally {
            if( rs != null ) {
                session.closeResultSet( rs );
            }
        }
    }

    /**
     * Joins the expressions with T-SQL's + operator inside one pair of parentheses: {"a.first", "'
     * '", "a.last"} gives "( a.first + ' ' + a.last )", and an empty array gives "(  )".
     */
    public String concatExpressions( String[] strings ) {
        final StringBuffer bufferToReturn = new StringBuffer( "( " );
        for( int i = 0; i < strings.length; i++ ) {
            if( i > 0 ) {
                bufferToReturn.append( " + " );
            }
            bufferToReturn.append( strings[ i ] );
        }
        bufferToReturn.append( " )" );
        return bufferToReturn.toString();
    }

    /**
     * Casting before COALESCE makes numbers and text alike come out as text, and NULL becomes the
     * empty string: "o.ID" gives "COALESCE( CAST( o.ID AS VARCHAR(20) ), '' )".
     */
    public String coalesceToText( String string ) {
        return "COALESCE( CAST( " + string + " AS VARCHAR(20) ), '' )";
    }

    /**
     * DATALENGTH counts bytes, not characters; the expression goes through quoteIdentifier, so it
     * must be a bare column name: "photo" gives "DATALENGTH([photo])".
     */
    public String blobLength( String expression ) {
        return "DATALENGTH(" + quoteIdentifier( expression ) + ")";
    }

    /**
     * Returns null for any arguments; no SQL Server expression is produced.
     */
    public String encrypt( String instance,
                                            String xmlAlias ) {
        return null;
    }

    /**
     * Returns null for any arguments; no SQL Server expression is produced.
     */
    public String decrypt( String tableName, String xmlAlias ) {
        return null;
    }

    /**
     * Returns null for any table; no result set is produced.
     */
    public ResultSet explain( String objTable )
            throws java.sql.SQLException {
        return null;
    }

    /**
     * Lists the references in table_refs whose source is fullTableName and whose source columns
     * are among columnsInList; the LEFT JOIN keeps references with no selection view, their q
     * columns being NULL. columnsInList is appended verbatim after IN, so the caller must pass a
     * complete parenthesized SQL list such as ('customerID','ownerID'). The built text is run by
     * the inherited queryReferences.
     */
    public Map lookupReferences( String requestKey,
                                        UserContext user,
                                        String fullTableName,
                                        String columnsInList )
            throws SQLException {
        StringBuffer fetchSql = new StringBuffer( "SELECT " );
        fetchSql.append( " t.columnsFrom AS \"columnsFrom\", t.tableTo AS \"tableTo\", t.columnsTo AS \"columnsTo\", q.query AS \"query\", q.ID AS \"ID\", q.name AS \"qname\" " );
        fetchSql.append( " FROM table_refs t " );
        fetchSql.append( " LEFT JOIN queries q ON t.selectionViewID = q.ID " );
        fetchSql.append( "WHERE t.tableFrom = '" ).append( escapeQuotes( fullTableName ) ).append( "' " );
        fetchSql.append( "     AND t.columnsFrom IN " ).append( columnsInList ).append( " AND t.tableTo IS NOT NULL " );
        return queryReferences( requestKey, user, fetchSql.toString() );
    }

    /**
     * Rewrites a SELECT so it returns only rows of entity filed under categoryId in the
     * classifications table, or, when uncategorized is true, only rows with no classification at
     * all. Text that does not start with SELECT is returned unchanged and null gives null.
     * keyColumns is appended after the table qualifier inside one CAST, so it must name a single
     * column.
     */
    public String categoryLink( String sql, String entity, String keyColumns, String categoryId,
                                                  boolean uncategorized, String classificationsTable ) {
        if( null == sql ) {
            return null;
        }
        final String entityName = entity;
        final StringTokenizer tokenizer = new StringTokenizer( sql.trim() );
        // nextToken with an explicit delimiter set also makes that set the tokenizer's default,
        // which is why every later call passes its delimiters again.
        if( !tokenizer.hasMoreTokens() || !tokenizer.nextToken( " \r\n\t\f" ).equalsIgnoreCase( "select" ) ) {
            return sql;
        }
        // Adding '.' to the delimiters stops the token at the qualifier of the first selected
        // column: in "SELECT c.ID, c.name FROM customers c" the token is "c", and the key join
        // below is built on that qualifier.
        String token = tokenizer.nextToken( " \r\n\t\f." );
        // A leading ALL, DISTINCT or DISTINCTROW is skipped. After TOP the row count is read
        // without '.' as a delimiter and then the qualifier is read, so "SELECT TOP 10 o.ID ..."
        // yields "10" and then "o".
        if( token.equalsIgnoreCase( "ALL" ) || token.equalsIgnoreCase( "DISTINCT" ) ||
                token.equalsIgnoreCase( "DISTINCTROW" ) ) {
            token = tokenizer.nextToken( " \r\n\t\f." );
        } else if( token.equalsIgnoreCase( "TOP" ) ) {
            token = tokenizer.nextToken( " \r\n\t\f" );
            token = tokenizer.nextToken( " \r\n\t\f." );
        }
        final String classTableName = token;

        boolean hasEntityColumn = false;
        // If the column check fails the error is logged and hasEntityColumn stays false, so the
        // combined recordID form below is used.
        try {
            hasEntityColumn = SqlUtil.columnExists( session, "classifications", "entity" );
        } catch( SQLException sqlEx ) {
            Logger.error( log, "When checking for entity column in classifications", sqlEx );
        }
        final String dbKey;
        // With an entity column the entity and the key are matched separately. Without it recordID
        // holds both as one text, the entity name, a dot and the key: entity "customers" with key
        // 42 matches recordID "customers.42".
        if( hasEntityColumn ) {
            dbKey = new StringBuffer().append( "'" ).append( escapeQuotes( entity ) ).append( "' = classifications.entity AND " )
                    .append( "CAST( " ).append( classTableName ).
                    append( "." ).append( keyColumns ).append( " AS VARCHAR( 30 ) ) = classifications.recordID " ).toString();
        } else {
            dbKey = new StringBuffer().append( "( '" ).append( escapeQuotes( entity ) ).append( ".' + CAST( " ).append( classTableName ).
                    append( "." ).append( keyColumns ).append( " AS VARCHAR( 30 ) ) ) = classifications.recordID " ).toString();
        }

        final String filter;
        // Uncategorized: the LEFT JOIN keeps every row and the IS NULL test keeps only those with
        // no classification match. Otherwise the INNER JOIN keeps only rows classified under
        // categoryId and adds no WHERE of its own.
        if( uncategorized ) {
            filter = new StringBuffer().append( " LEFT JOIN classifications ON " ).append( dbKey ).
                    append( " WHERE classifications.ID IS NULL " ).toString();
        } else {
            filter = new StringBuffer().append( " INNER JOIN classifications ON classifications.categoryID = '" ).
                    append( escapeQuotes( categoryId ) ).append( "' AND " ).append( dbKey ).append( " " ).toString();
        }

        // Used only when the statement already has a WHERE: the uncategorized filter already ends
        // in its own WHERE condition, so the existing conditions are joined to it with AND, while
        // the categorized filter has none and must supply WHERE itself.
        final String conditionToUse = uncategorized ? new StringBuffer().append( filter ).append( "AND " ).toString()
                : new StringBuffer().append( filter ).append( "WHERE " ).toString();
        // state 0 means the outer FROM has not been reached yet, so tokens of the select list are
        // ignored.
        int state = 0;
        while( tokenizer.hasMoreTokens() ) {
            token = tokenizer.nextToken( " \r\n\t\f" );
            // When SqlUtil.skipParenthesized returns true the token is passed over without any
            // keyword check.
            if( SqlUtil.skipParenthesized( token, tokenizer ) ) {
                continue;
            }
            if( state == 0 ) {
                if( token.equalsIgnoreCase( "FROM" ) ) {
                    state = 1;
                }
                continue;
            }
            // The filter goes just before the last occurrence of the keyword's text in sql.
            // Example: "SELECT c.ID FROM customers c ORDER BY c.name" with categoryId 5 and no
            // entity column becomes "SELECT c.ID FROM customers c  INNER JOIN classifications ON
            // classifications.categoryID = '5' AND ( 'customers.' + CAST( c.ID AS VARCHAR( 30 ) )
            // ) = classifications.recordID  ORDER BY c.name". lastIndexOf is case-sensitive and
            // looks for the token exactly as written.
            if( token.equalsIgnoreCase( "ORDER" ) || token.equalsIgnoreCase( "GROUP" ) ) {
                final int index = sql.lastIndexOf( token );
                return new StringBuffer().append( sql.substring( 0, index ) ).append( filter ).
                        append( sql.substring( index ) ).toString();
            }
            // A WHERE met before GROUP or ORDER is handed to SqlUtil.spliceWhere with
            // conditionToUse, because a JOIN cannot be placed after an existing WHERE.
            if( token.equalsIgnoreCase( "WHERE" ) ) {
                return SqlUtil.spliceWhere( sql, conditionToUse );
            }
        }

        // With no WHERE, GROUP or ORDER after FROM, the filter is appended at the end; this also
        // happens when no outer FROM was found.
        return new StringBuffer().append( sql ).append( filter ).toString();
    }

    /**
     * Brackets are SQL Server's identifier quotes, so reserved words and names with spaces can be
     * used: "order" gives "[order]".
     */
    public String quoteIdentifier( String identifier ) {
        return new StringBuffer().append( "[" ).append( identifier ).append( "]" ).toString();
    }

    /**
     * Caps the statement in place with TOP, returning 0 when nothing was changed and 2 when TOP
     * was inserted. TOP has no skip, so the cap is offset + maxRows and the first offset rows are
     * still in the result: offset 20 and maxRows 10 turn "SELECT name FROM t" into "SELECT  TOP 30
     * name FROM t".
     */
    public int applyLimit( StringBuffer sqlStatement, long offset, long maxRows ) {
        if( null == sqlStatement ) {
            return 0;    // no modifications
        }

        // maxRows at or above Integer.MAX_VALUE means no cap, so the statement is left as it is.
        if( maxRows >= Integer.MAX_VALUE ) {
            return 0;    // all records are requested
        }

        final String sql = sqlStatement.toString().trim();
        if( SqlUtil.isEmpty( sql ) ) {
            return 0;
        }

        final StringTokenizer tokenizer = new StringTokenizer( sql );
        if( !tokenizer.hasMoreTokens() || !tokenizer.nextToken( " \r\n\t\f" ).equalsIgnoreCase( "SELECT" ) ) {
            return 0;    // not an SQL statement
        }
        if( !tokenizer.hasMoreTokens() ) {
            return 0;    // incomplete SQL statement
        }
        final String token = tokenizer.nextToken( " \r\n\t\f" );
        if( token.equalsIgnoreCase( "ALL" ) || token.equalsIgnoreCase( "DISTINCT" ) ||
                token.equalsIgnoreCase( "DISTINCTROW" ) || token.equalsIgnoreCase( "TOP" ) ) {
            return 0;    // can't use TOP with these keywords
        }
        // The insertion point is the first occurrence of the token's text in the buffer, meant to
        // be the first word after SELECT; the spaces around TOP keep it apart from both
        // neighbours.
        sqlStatement.insert( sqlStatement.toString().indexOf( token ),
                new StringBuffer().append( " TOP " ).append( offset + maxRows ).append( ' ' ).toString() );
        return 2;
    }

    /**
     * Builds a condition that is true when value is not one item of the comma-separated list in
     * columnName, a NULL column counting as an empty list. The four tests cover the whole text,
     * the first item, a middle item and the last item: for "web" the texts "web", "web,mobile",
     * "a,web,b" and "mobile,web" are excluded while "webapp" is kept. A null value throws
     * NullPointerException at value.length().
     */
    private static String excludeValueFilter( String columnName, String value ) {
        final String literal = escapeQuotes( value );
        final StringBuffer bufferToReturn = new StringBuffer();
        bufferToReturn.append( " NOT ( " );
        bufferToReturn.append( " ISNULL( " ).append( columnName ).append( ", '' ) = '" ).append( literal ).append( "' OR " );
        bufferToReturn.append( " CHARINDEX( '" ).append( literal ).append( ",', ISNULL( " ).append( columnName ).
                append( ", '' ) ) = 1 OR " );
        bufferToReturn.append( " CHARINDEX( '," ).append( literal ).append( ",', ISNULL( " ).append( columnName ).
                append( ", '' ) ) > 1 OR " );
        // The RIGHT length is the value's length plus one for the leading comma: "web" takes the
        // last 4 characters and compares them with ',web'.
        bufferToReturn.append( " RIGHT( ISNULL( " ).append( columnName ).append( ", '' ), " ).append( value.length() + 1 ).
                append( " ) = '," ).append( literal ).append( "' " );
        bufferToReturn.append( " ) " );
        return bufferToReturn.toString();
    }

    /**
     * Doubles each single quote, the T-SQL escape inside a '...' literal: O'Brien becomes
     * O''Brien, and null passes through as null.
     */
    private static String escapeQuotes( String value ) {
        return value == null ? null : value.replace( "'", "''" );
    }

    /**
     * Every non-null value, numbers included, becomes a quoted string, so 42 gives '42' and SQL
     * Server converts it when it is compared with a numeric column; null gives the bare keyword
     * NULL.
     */
    private static String toSqlLiteral( Object value ) {
        if( value == null ) {
            return "NULL";
        }
        return new StringBuffer().append( "'" ).append( escapeQuotes( String.valueOf( value ) ) ).append( "'" ).toString();
    }

    /**
     * The search word is wrapped as a double-quoted prefix term, so "data" gives CONTAINS ( col,
     * '"data*"') and matches words that start with data. CONTAINS needs a full-text index on the
     * column.
     */
    public String fullTextMatch( String columnName, String searchWord ) {
        return new StringBuffer().append( "CONTAINS ( " ).append( columnName ).
                append( ", '\"" ).append( escapeQuotes( searchWord ) ).append( "*\"')" ).toString();
    }

    /**
     * No LIMIT/OFFSET syntax is offered for this dialect; row caps come from applyLimit's TOP
     * instead.
     */
    public boolean isLimitSupported() {
        return false;
    }


    /**
     * Obtains category navigation data for an entity, joining up to seven parent levels.
     */
    public static class CategoryNavigationList extends CategoryHierarchy {

        /**
         * Creates a list instance.
         *
         * @param session   database connection
         * @param user      information about the user
         */

        public CategoryNavigationList( DatabaseSession session, UserContext user, String entity, String categoryId ) {
            super( session, user, entity, categoryId );
        }

        /**
         * Opens the inherited currentResultSet on either the children of categoryId or, when it
         * has none, the category itself, and sets loaded to tell them apart: false for children,
         * true for the single category.
         */
        public void load()
                throws SQLException {
            // The base query must use c1 as the category alias, since every join and filter added
            // here refers to c1.
            StringBuffer query = buildSelectQuery();
            // Each pass joins one more ancestor: level 1 adds c2 as the parent of c1 and level 7
            // adds c8 as the parent of c7, so a row carries c1 plus up to seven ancestors, with
            // unmatched levels NULL.
            for( int level = 1; level <= 7; level++ ) {
                query.append( " LEFT JOIN categories c" ).append( level + 1 );
                query.append( " ON c" ).append( level ).append( ".parentID = c" ).append( level + 1 ).append( ".ID " );
            }
            query.append( new StringBuffer().append( "WHERE c1.entity = '" ).append( escapeQuotes( entity ) ).append( "' " ).toString() );

            // loaded is cleared before any query runs, so it stays false if the first execution
            // fails.
            loaded = false;
            currentResultSet = session.executeQuery( new StringBuffer().append( query.toString() ).
                    append( "AND c1.parentID = " ).append( toSqlLiteral( categoryId ) ).toString() );
            // next() only probes for children; since it has moved the cursor past the first row,
            // that result is closed and the same query is run again so the caller reads from the
            // start.
            if( currentResultSet.next() ) {
                session.closeResultSet( currentResultSet );
                currentResultSet = session.executeQuery( new StringBuffer().append( query.toString() ).
                        append( "AND c1.parentID = " ).append( toSqlLiteral( categoryId ) ).toString() );
            } else {
                // No children: the result is switched to the row of categoryId itself and loaded
                // is set to true.
                session.closeResultSet( currentResultSet );
                loaded = true;
                currentResultSet = session.executeQuery( new StringBuffer().append( query.toString() ).
                        append( "AND c1.ID = " ).append( toSqlLiteral( categoryId ) ).toString() );
            }
        }
    }

    /**
     * Class for reading information about a view.
     */
    public static class QueryInfo extends BaseQueryView implements ActionOutput {
        /**
         * Creates a QueryInfo object.
         *
         * @param session  database connection
         * @param user     information about the user
         * @param queryId   view ID to fetch, can be null
         * @param entity can be null
         * @param queryName view name to fetch when no view ID is given
         * @param params   output map
         * @throws SQLException if a database access error occurs.
         */
        public QueryInfo( DatabaseSession session, UserContext user, String context, String platform, String queryId,
                          String entity, String queryName, Map params )
                throws SQLException {
            // The columnSettings and interfaceComments parts stay single spaces unless their
            // tables exist, so the same statement works on databases without them. When present,
            // each adds an operations row (cso or ico) cross-joined in FROM and narrowed in WHERE
            // to one named operation, whose ID becomes an extra column.
            String columnSettingsSelect = " ";
            String columnSettingsFrom = " ";
            String columnSettingsWhere = " ";

            if( SqlUtil.tableExists( session, "columnSettings" ) ) {
                columnSettingsSelect = ",  cso.ID AS \"columnSettingsOperationId\" ";
                columnSettingsFrom = ", operations cso ";
                columnSettingsWhere = "   AND cso.table_name = 'columnSettings' AND cso.name IN ('ColumnSettings') ";
            }

            String interfaceCommentsSelect = " ";
            String interfaceCommentsFrom = " ";
            String interfaceCommentsWhere = " ";

            if( SqlUtil.tableExists( session, "interfaceComments" ) ) {
                interfaceCommentsSelect = ",  ico.ID AS \"interfaceCommentsOperationId\" ";
                interfaceCommentsFrom = ", operations ico ";
                interfaceCommentsWhere = "   AND ico.table_name = 'interfaceComments' AND ico.name IN ('Insert') ";
            }

            // One row describes the view: COALESCE picks the localized title, then titleName, then
            // the localized name, then the plain name. Page sizes and other settings take the
            // user's own querySettings row over the role row, hasQuickFilter is the ID of a
            // quickFilterOptions row or NULL, and rootCategoryId is a top-level category of the
            // entity.
            final StringBuffer query = new StringBuffer().
                    append( "SELECT " ).
                    append( "      q.ID AS \"fetchedQueryId\", " ).
                    append( "      q.mergeToID AS \"mergeToID\", " ).
                    append( "      LTRIM( q.query ) AS \"query\", " ).
                    append( "      q.name AS \"viewName\", " ).
                    append( "      COALESCE( lmq_t.message, q.titleName, lmq.message, q.name ) AS \"viewDisplayName\", " ).
                    append( "      q.type AS \"viewType\", " ).
                    append( "      q.table_name AS \"tableName\", " ).
                    append( "      q.isSecure AS \"isSecure\", " ).
                    append( "      q.isSlow AS \"isSlow\", " ).
                    append( "      q.isCacheable AS \"isCacheable\", " ).
                    append( "      q.messageWhenEmpty AS \"messageWhenEmpty\", " ).
                    append( "      e.primaryKeyColumn AS \"primaryKeyColumn\", " ).
                    append( "      COALESCE( lme.message, e.displayName ) AS \"entityName\", " ).
                    append( "      e.type AS \"entityType\", " ).
                    append( "      COALESCE( qs_u.maxRecordsPerPage, qs_r.maxRecordsPerPage ) AS \"maxRecordsPerPage\", " ).
                    append( "      COALESCE( qs_u.maxRecordsPerPrintPage, qs_r.maxRecordsPerPrintPage ) AS \"maxRecordsPerPrintPage\", " ).
                    append( "      COALESCE( qs_u.maxRecordsInDynamicDropDown, qs_r.maxRecordsInDynamicDropDown ) AS \"maxRecordsInDynamicDropDown\", " ).
                    append( "      COALESCE( qs_u.autoRefresh, qs_r.autoRefresh ) AS \"autoRefresh\", " ).
                    append( "      COALESCE( qs_u.colorSchemeID, qs_r.colorSchemeID ) AS \"colorSchemeId\", " ).
                    append( "      qs_u.ID AS \"querySettingsRecId\", " ).
                    append( "      qso.ID AS \"querySettingsOperationId\", " ).
                    append( "      qfo.ID AS \"hasQuickFilter\", " ).
                    append( "      c.ID AS \"rootCategoryId\" " ).
                    append( columnSettingsSelect ).
                    append( interfaceCommentsSelect );
            // The FROM mixes commas with LEFT JOINs. A LEFT JOIN after a comma can only refer to
            // tables of its own comma-separated group, so the lme and c joins use only e, and q is
            // linked to e by the WHERE condition. getRoleList is placed after IN, so it must
            // return a parenthesized list.
            query.append( "FROM queries q " ).
                    append( "   LEFT JOIN localizedMessages lmq ON lmq.langCode = '" ).append( user.getLocale().getLanguage() ).
                    append( "' AND q.table_name = lmq.entity AND lmq.topic = '" ).append( "viewName" ).
                    append( "' AND lmq.messageKey = q.name " ).
                    append( "   LEFT JOIN localizedMessages lmq_t ON lmq_t.langCode = '" ).append( user.getLocale().getLanguage() ).
                    append( "' AND q.table_name = lmq_t.entity AND lmq_t.topic = '" ).append( "viewTitleName" ).
                    append( "' AND lmq_t.messageKey = q.titleName " ).
                    append( "   LEFT JOIN querySettings qs_u ON qs_u.queryID = q.ID AND qs_u.user_name = '" ).append( SqlUtil.escapeString( session, user.getUserName() ) ).append( "' " ).
                    append( "   LEFT JOIN querySettings qs_r ON qs_r.queryID = q.ID AND qs_r.role_name in " ).append( user.getRoleList() ).
                    append( " AND ( qs_r.user_name IS NULL OR qs_r.user_name = '" ).append( SqlUtil.escapeString( session, user.getUserName() ) ).append( "' ) " ).
                    append( "   LEFT JOIN quickFilterOptions qfo ON q.ID = qfo.queryID " ).
                    append( "   , entities e " ).
                    append( "   LEFT JOIN localizedMessages lme ON lme.langCode = '" ).append( user.getLocale().getLanguage() ).
                    append( "' AND e.name = lme.entity AND lme.topic = '" ).append( "displayName" ).
                    append( "' AND lme.messageKey = e.displayName " ).
                    append( "   LEFT JOIN categories c ON c.entity = e.name AND ( c.parentID = 0 OR c.parentID IS NULL ) " ).
                    append( "   , operations qso " ).
                    append( columnSettingsFrom ).
                    append( interfaceCommentsFrom ).
                    append( "WHERE e.name = q.table_name " );

            // A given queryId selects the view by ID alone; otherwise the view is found by name,
            // "All records" being the default name, and views whose notSupported list holds
            // platform are dropped.
            String query2;
            if( queryId != null ) {
                query2 = new StringBuffer().append( query.toString() ).append( " AND q.ID = " ).append( toSqlLiteral( queryId ) ).toString();
            } else {
                final String viewNameToUse = null != queryName ? queryName : "All records";
                final StringBuffer sBuffer = new StringBuffer().append( query.toString() ).append( " AND q.name = '" ).
                        append( escapeQuotes( viewNameToUse ) ).append( "'" );
                query2 = new StringBuffer().append( sBuffer.toString() ).append( " AND " ).
                        append( excludeValueFilter( "q.notSupported", platform ) ).toString();
            }
            // A given entity narrows the match to views of that entity.
            if( entity != null ) {
                query2 = new StringBuffer().append( query2 ).append( " AND e.name = '" ).append( escapeQuotes( entity ) ).append( "'" ).toString();
            }
            // qso must be exactly one querySettings operation: Insert when the user has no own
            // settings row (qs_u.ID is NULL) and Edit when one exists. AND binds tighter than OR,
            // which gives these two alternatives, so querySettingsOperationId always names the
            // fitting one.
            query2 = new StringBuffer().append( query2 ).append( "   AND qso.table_name = 'querySettings' AND qso.name IN ( 'Insert', 'Edit' ) " ).toString();
            query2 = new StringBuffer().append( query2 ).append( "   AND ( qs_u.ID IS NULL AND qso.name = 'Insert' OR qs_u.ID IS NOT NULL AND qso.name = 'Edit' ) " ).toString();
            query2 = new StringBuffer().append( query2 ).append( columnSettingsWhere ).toString();
            query2 = new StringBuffer().append( query2 ).append( interfaceCommentsWhere ).toString();
            // populateFromQuery runs query2 with params as the output map; a NoRecordException
            // means no row matched.
            try {
                populateFromQuery( session, query2, user, context, platform, params );
            } catch( QueryRecordAdapter.NoRecordException nre ) {
                // A view requested by ID that is not found is an error: the SQL is logged and the
                // SQLException names the entity, ID and name. For a lookup by name, buildSelectSql
                // is called with the same session, user, platform, entity and params instead.
                if( queryId != null ) {
                    Logger.error( log, new StringBuffer().append( "QueryInfo produced no result. Query = " ).append( query2 ).toString() );
                    throw new SQLException( new StringBuffer().append( "Cannot fetch query data: tableId = " ).
                            append( entity ).append( ", queryId = " ).append( queryId ).append( ", queryName = " ).append( queryName ).toString() );
                } else {
                    buildSelectSql( session, user, platform, entity, params );
                }
            }
        }
    }

    /**
     * A class that obtains the list of operations available to a user.
     */
    public static class AccessibleOperationsList extends OperationRecordReader implements ActionOutput {
        /**
         * Shared by both tryOperation branches so operations come back in ID order.
         */
        private final static String ORDER_BY_CLAUSE = " ORDER BY o.ID ";

        /**
         * Creates an AccessibleOperationsList instance.
         *
         * @param session  database connection
         * @param user     information about the user
         * @param table table name
         * @param queryId   view ID
         */

        public AccessibleOperationsList( DatabaseSession session, UserContext user, String context, String platform,
                                         String table, String queryId ) {
            super( session, user, context, platform, table, queryId );
        }

        /**
         * Opens resultSet on the operations of table that the user's roles may run, limited to
         * operations with no context or the current one, and to those whose notSupported list does
         * not hold platform.
         */
        public void tryOperation( String categoryId )
                throws SQLException {
            // With no categoryId only operations without a category qualify; the other branch also
            // admits those of the given category.
            if( SqlUtil.isEmpty( categoryId ) ) {
                // When the inherited anyQuery is false, operations_per_query is added and the
                // operation must be linked to queryId. DISTINCT folds the duplicates produced when
                // several of the user's roles grant the same operation. Icons are found by the
                // owner key 'operations.' plus the ID, e.g. 'operations.17'.
                resultSet = connection.executeQuery( new StringBuffer().
                        append( " SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", " ).
                        append( "o.code AS \"code\", ISNULL( lmo.message, o.name ) AS \"name\", oicon.ID AS \"iconId\", " ).
                        append( "o.requiredRecordSetSize AS \"requiredRecordSetSize\", o.isSecure " +
                                "AS \"isSecure\", o.isConfirm AS \"isConfirm\" " ).
                        append( " FROM operations o " ).
                        append( "   LEFT JOIN icons oicon ON oicon.ownerID = ( 'operations.' + CAST( o.ID AS VARCHAR(20) ) ) " ).
                        append( "   LEFT JOIN localizedMessages lmo ON lmo.langCode = '" ).append( user.getLocale().getLanguage() ).
                        append( "' AND o.table_name = lmo.entity AND lmo.messageKey = o.name " ).
                        append( "   LEFT JOIN contexts ctx ON o.contextID = ctx.ID " ).
                        append( anyQuery ? ", operations_per_role opr" : ", operations_per_role opr, operations_per_query opq" ).
                        append( " WHERE o.table_name = '" ).append( escapeQuotes( table ) ).append( "' " ).
                        append( "AND o.categoryID IS NULL " ).
                        append( "AND ( ctx.ID IS NULL OR ctx.name = '" ).append( escapeQuotes( context ) ).append( "' ) " ).
                        append( "AND " ).append( excludeValueFilter( "o.notSupported", platform ) ).
                        append( anyQuery ? "" : new StringBuffer().
                                append( "AND o.ID = opq.operID AND opq.queryID = " ).append( toSqlLiteral( queryId ) ).append( " " ).
                                toString() ).
                        append( "AND o.ID = opr.operID AND opr.role_name in " )
                        .append( user.getRoleList() ).
                        append( ORDER_BY_CLAUSE ).toString() );
            } else {
                // Same statement as above except that o.categoryID may be NULL or equal to
                // categoryId.
                resultSet = connection.executeQuery( new StringBuffer().
                        append( " SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", " ).
                        append( "o.code AS \"code\", ISNULL( lmo.message, o.name ) AS \"name\", oicon.ID AS \"iconId\", " ).
                        append( "o.requiredRecordSetSize AS \"requiredRecordSetSize\", o.isSecure " +
                                "AS \"isSecure\", o.isConfirm AS \"isConfirm\" " ).
                        append( " FROM operations o " ).
                        append( "   LEFT JOIN icons oicon ON oicon.ownerID = ( 'operations.' + CAST( o.ID AS VARCHAR(20) ) ) " ).
                        append( "   LEFT JOIN localizedMessages lmo ON lmo.langCode = '" ).append( user.getLocale().getLanguage() ).
                        append( "' AND o.table_name = lmo.entity AND lmo.messageKey = o.name " ).
                        append( "   LEFT JOIN contexts ctx ON o.contextID = ctx.ID " ).
                        append( anyQuery ? ", operations_per_role opr" : ", operations_per_role opr, operations_per_query opq" ).
                        append( " WHERE o.table_name = '" ).append( escapeQuotes( table ) ).append( "' " ).
                        append( "AND ( o.categoryID IS NULL OR o.categoryID = " ).append( toSqlLiteral( categoryId ) )
                        .append( " ) " ).
                        append( "AND ( ctx.ID IS NULL OR ctx.name = '" ).append( escapeQuotes( context ) ).append( "' ) " ).
                        append( "AND " ).append( excludeValueFilter( "o.notSupported", platform ) ).
                        append( anyQuery ? "" : new StringBuffer().
                                append( "AND o.ID = opq.operID AND opq.queryID = " ).append( toSqlLiteral( queryId ) ).append( " " ).
                                toString() ).
                        append( "AND o.ID = opr.operID AND opr.role_name in " ).append( user.getRoleList() ).
                        append( ORDER_BY_CLAUSE ).toString() );
            }
        }

        /**
         * Opens resultSet on operations of collection or genericCollection entities whose
         * table_refs rows point at the primary key of table, or have no target at all. Operations
         * of table itself, those needing selected records, Explain Plan and newsletter operations
         * are left out. Each is labelled with the collection's display name, ': ' and the
         * operation name, and must be granted by one of the user's roles or to the user by name;
         * table and queryId come from inherited fields.
         */
        public void reset( String tableName )
                throws SQLException {
            String userName = user.getUserName();
            final String userPart;
            // With no user name the condition 1<>1 is never true, so the per-user join matches
            // nothing and only role grants remain.
            if( userName != null ) {
                userPart = new StringBuffer().append( " opu.user_name = '" ).
                        append( SqlUtil.escapeString( connection, user.getUserName() ) ).append( "' " ).toString();
            } else {
                userPart = " 1<>1 ";
            }

            // Operations of collections whose table is referenced by the current view's query
            final String sql = new StringBuffer().
                    append( " SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", " ).
                    append( "o.code AS \"code\", \n" ).
                    append( "        ( COALESCE( lme.message, ec.displayName, ec.name ) + ': ' + COALESCE( lmo.message, o.name ) ) AS \"name\", \n" ).
                    append( "        oicon.ID AS \"iconId\", o.requiredRecordSetSize AS \"requiredRecordSetSize\", o.isSecure " +
                            "AS \"isSecure\", o.isConfirm AS \"isConfirm\" \n " ).
                    append( ",CASE " ).
                    append( " WHEN CHARINDEX( ( ';' + tr.tableFrom + ';' ), q.query ) > 0 THEN CHARINDEX( ( ';' + tr.tableFrom + ';' ), q.query ) " ).
                    append( " WHEN CHARINDEX( ( '\"' + tr.tableFrom + '\"' ), q.query ) > 0 THEN CHARINDEX( ( '\"' + tr.tableFrom + '\"' ), q.query ) " ).
                    append( " WHEN CHARINDEX( ( '''' + tr.tableFrom + '''' ), q.query ) > 0 THEN CHARINDEX( ( '''' + tr.tableFrom + '''' ), q.query ) " ).
                    append( " WHEN CHARINDEX( ( tr.tableFrom + '.redir' ), q.query ) > 0 THEN CHARINDEX( ( tr.tableFrom + '.redir' ), q.query ) " ).
                    append( " ELSE NULL END AS \"dummy\" " ).
                    append( " FROM entities e " ).
                    append( " \n  " ).
                    append( " INNER JOIN queries q ON q.ID = " ).append( toSqlLiteral( queryId ) ).append( '\n' ).
                    append( "   INNER JOIN table_refs tr ON ( tr.tableTo = e.name AND tr.columnsTo = e." +
                            "primaryKeyColumn OR tr.tableTo IS NULL AND tr.columnsTo IS NULL ) " ).append( '\n' ).
                    append( "          AND ( CHARINDEX( tr.tableFrom, q.query ) > 0" ).
                    append( " AND ( " ).
                    append( "CHARINDEX( ( ';' + tr.tableFrom + ';' ), q.query ) > 0" ).
                    append( " OR " ).
                    append( "CHARINDEX( ( '\"' + tr.tableFrom + '\"' ), q.query ) > 0" ).
                    append( " OR " ).
                    append( "CHARINDEX( ( '''' + tr.tableFrom + '''' ), q.query ) > 0" ).
                    append( " OR " ).
                    append( "CHARINDEX( ( tr.tableFrom + '.redir' ), q.query ) > 0" ).
                    append( " )" ).
                    append( '\n' ).append( "             OR q.name = '" ).append( "All records" ).
                    append( "' AND ( q.query = ' ' OR q.query = '' ) )" ).append( '\n' ).
                    append( "   INNER JOIN entities ec ON ec.name = tr.tableFrom AND ec.type IN ( '" ).append( "collection" ).
                    append( "', '" ).append( "genericCollection" ).append( "' ) " ).append( '\n' ).
                    append( "   INNER JOIN operations o ON tr.tableFrom = o.table_name AND o.table_name != e.name \n" ).
                    append( "       AND o.requiredRecordSetSize = 0 AND o.name != 'Explain Plan' " ).append( '\n' ).
                    append( "   LEFT JOIN newsletters nl ON nl.operationID = o.ID " ).append( '\n' ).
                    append( "   LEFT JOIN icons oicon ON oicon.ownerID = ( 'operations.' + CAST( o.ID AS VARCHAR(20) ) ) " ).append( '\n' ).
                    append( "   LEFT JOIN localizedMessages lmo ON lmo.langCode = '" ).append( user.getLocale().getLanguage() ).
                    append( "' AND o.table_name = lmo.entity AND lmo.messageKey = o.name " ).append( '\n' ).
                    append( "   LEFT JOIN contexts ctx ON o.contextID = ctx.ID " ).append( '\n' ).
                    append( "   LEFT JOIN operations_per_role opr ON o.ID = opr.operID AND opr.role_name in " ).
                    append( user.getRoleList() ).append( '\n' ).
                    append( "   LEFT JOIN operations_per_user opu ON o.ID = opu.operID AND " ).
                    append( userPart ).append( '\n' ).
                    append( "   LEFT JOIN localizedMessages lme ON lme.langCode = '" ).append( user.getLocale().getLanguage() ).
                    append( "' AND ec.name = lme.entity AND lme.topic = '" ).append( "displayName" ).
                    append( "' AND lme.messageKey = ec.displayName " ).append( '\n' ).
                    append( " WHERE e.name = '" ).append( escapeQuotes( table ) ).append( "' AND nl.ID IS NULL " ).append( '\n' ).
                    append( "AND ( ctx.ID IS NULL OR ctx.name = '" ).append( escapeQuotes( context ) )
                    .append( "' ) " ).append( '\n' ).
                    append( "AND " ).append( excludeValueFilter( "o.notSupported", platform ) ).append( '\n' ).
                    append( "AND ( opr.operID IS NOT NULL OR opu.operID IS NOT NULL) " ).
                    append( " ORDER BY CASE " ).
                    append( " WHEN CHARINDEX( ( ';' + tr.tableFrom + ';' ), q.query ) > 0 THEN CHARINDEX( ( ';' + tr.tableFrom + ';' ), q.query ) " ).
                    append( " WHEN CHARINDEX( ( '\"' + tr.tableFrom + '\"' ), q.query ) > 0 THEN CHARINDEX( ( '\"' + tr.tableFrom + '\"' ), q.query ) " ).
                    append( " WHEN CHARINDEX( ( '''' + tr.tableFrom + '''' ), q.query ) > 0 THEN CHARINDEX( ( '''' + tr.tableFrom + '''' ), q.query ) " ).
                    append( " WHEN CHARINDEX( ( tr.tableFrom + '.redir' ), q.query ) > 0 THEN CHARINDEX( ( tr.tableFrom + '.redir' ), q.query ) " ).
                    append( " ELSE NULL END, o.ID " ).
                    toString();

            // The debug check avoids building the log text when debug output is off.
            if( Logger.isDebugEnabled( log ) ) {
                Logger.debug( log, new StringBuffer().append( "openCollections sql =\n" ).append( sql ).toString() );
            }
            // A collection counts as referenced when its table name occurs in the view's query as
            // ;name;, "name", 'name' or name.redir, or always for an "All records" view with a
            // blank query. Rows sort by the 1-based CHARINDEX of the first such form found, so a
            // query holding ';orders;' at position 12 sorts orders at 12, then by o.ID. The same
            // CASE is selected as "dummy" because SELECT DISTINCT requires ORDER BY expressions in
            // the select list.
            resultSet = connection.executeQuery( sql );
        }
    }

    /**
     * Reads the list of views accessible to the user's roles.
     */
    public static class AccessibleViewsList extends BaseViewList implements ActionOutput {

        /**
         * Creates an AccessibleViewsList instance.
         *
         * @param session database connection
         * @param user    information about the user
         */

        public AccessibleViewsList( DatabaseSession session, UserContext user, String context, String platform ) {
            super( session, user, context, platform );
        }

        /**
         * Opens resultSet on the views the user's roles may see, choosing one of four statements
         * by objTable: "table" for uncategorized views of table entities, "dictionary" or
         * "metadata" for the "All records" view of each entity of that type, "default" for views
         * marked default for a role, and any other value as a category ID. Every branch keeps only
         * visible views with no context or the current one, not excluded for platform.
         */
        public void selectCategory( String objTable )
                throws java.sql.SQLException {
            // The language code picks the localizedMessages rows for every label; a missing
            // translation falls back to the stored name through COALESCE or ISNULL.
            final String language = user.getLocale().getLanguage();

            if( "table".equals( objTable ) ) {
                // insertOpId and insertOpName are filled only when a role grants the Insert
                // operation; searchOpId needs a Filter operation linked to the view and granted by
                // role, and is NULL when the view has a parameter operation. startCategory is the
                // entity's root category only when the role row marks the view categorized-only.
                // e.displayName is repeated as dummy000 because SELECT DISTINCT requires ORDER BY
                // columns in the select list.
                final String strQuery = new StringBuffer().
                        // views from entities of type table
                                append( "SELECT DISTINCT " ).
                        append( "   q.ID AS \"Id\", " ).
                        append( "   COALESCE( lme.message, e.displayName, e.name ) AS \"Entity\", " ).
                        append( "   e.displayName AS \"dummy000\", " ).
                        append( "   eicon.ID AS \"entityIconID\", " ).
                        append( "   e.name AS \"Table\", " ).
                        append( "   q.name AS \"View\", " ).
                        append( "   q.newDataCheckQuery AS \"newDataCheckQuery\", " ).
                        append( "   COALESCE( lmq_m.message, q.menuName, lmq.message, q.name ) AS \"viewName\", " ).
                        append( "   vicon.ID AS \"viewIconID\", " ).
                        append( "   q.isSecure AS \"isSecure\", " ).
                        append( "   q.isSlow AS \"isSlow\", " ).
                        append( "   q.isCacheable AS \"isCacheable\", " ).
                        append( "   CASE WHEN qpr.isCategorizedOnly = 'yes' THEN cat.ID ELSE NULL END AS \"startCategory\", " ).
                        append( "   CASE WHEN q.type = 'static' THEN q.query ELSE NULL END AS \"staticLink\", " ).
                        append( "   COALESCE( lmsd.message, q.shortDescription, lmq.message, q.name ) AS \"shortDescription\", " ).
                        append( "   CASE WHEN opr.operID IS NOT NULL THEN o.ID ELSE NULL END AS \"insertOpId\", " ).
                        append( "   CASE WHEN opr.operID IS NOT NULL THEN ISNULL( lmo.message, o.name ) ELSE NULL END AS \"insertOpName\", " ).
                        append( "   CASE WHEN par.ID IS NULL AND fopq.operID IS NOT NULL AND ( fopr.operID IS NOT NULL ) THEN fo.ID ELSE NULL END AS \"searchOpId\", " ).
                        append( "   par.ID AS \"paramOpId\", " ).
                        append( "   par.code AS \"paramOpCode\" " ).
                        append( " FROM entities e " ).
                        append( "     INNER JOIN queries q ON e.name = q.table_name " ).
                        append( "     LEFT JOIN icons eicon ON eicon.ownerID = ( 'entities.' + e.name ) " ).
                        append( "     LEFT JOIN categories cat ON e.name = cat.entity AND ( cat.parentID = 0 OR cat.parentID IS NULL )  " ).
                        append( "     LEFT JOIN operations o ON e.name = o.table_name AND o.name = 'Insert' " ).
                        append( "     LEFT JOIN localizedMessages lmo ON lmo.langCode = '" ).append( language ).
                        append( "' AND o.table_name = lmo.entity AND lmo.topic = '" ).
                        append( "operationName" ).
                        append( "' AND lmo.messageKey = o.name " ).
                        append( "     LEFT JOIN operations_per_role opr ON o.ID = opr.operID and opr.role_name in " ).
                        append( user.getRoleList() ).
                        append( "     LEFT JOIN localizedMessages lme ON lme.langCode = '" ).append( language ).
                        append( "' AND e.name = lme.entity AND lme.topic = '" ).append( "displayName" ).
                        append( "' AND lme.messageKey = e.displayName " ).
                        append( "     LEFT JOIN icons vicon ON vicon.ownerID = ( 'queries.' + CAST( q.ID AS VARCHAR( 20 ) ) ) " ).
                        append( "     LEFT JOIN contexts ctx ON q.contextID = ctx.ID " ).
                        append( "     LEFT JOIN operations par ON q.table_name = par.table_name AND q.paramOperID = par.ID " ).
                        append( "     LEFT JOIN localizedMessages lmq ON lmq.langCode = '" ).append( language ).
                        append( "' AND q.table_name = lmq.entity AND lmq.topic = '" ).append( "viewName" ).
                        append( "' AND lmq.messageKey = q.name " ).
                        append( "     LEFT JOIN localizedMessages lmq_m ON lmq_m.langCode = '" ).append( language ).
                        append( "' AND q.table_name = lmq_m.entity AND lmq_m.topic = '" ).append( "viewMenuName" ).
                        append( "' AND lmq_m.messageKey = q.menuName " ).
                        append( "     LEFT JOIN localizedMessages lmsd ON lmsd.langCode = '" ).append( language ).
                        append( "' AND q.table_name = lmsd.entity AND lmsd.topic = '" ).append( "viewShortDescription" ).
                        append( "' AND lmsd.messageKey = q.shortDescription " ).
                        append( "     LEFT JOIN operations fo ON e.name = fo.table_name AND fo.name = 'Filter' " ).
                        append( "     LEFT JOIN operations_per_query fopq ON fo.ID = fopq.operID AND q.ID = fopq.queryID " ).
                        append( "     LEFT JOIN operations_per_role fopr ON fo.ID = fopr.operID " +
                                "AND fopr.role_name IN " ).append( user.getRoleList() ).
                        append( ", queries_per_role qpr " ).
                        append( " WHERE e.type IN ( 'table' ) " ).
                        append( "    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) " ).
                        append( "    AND q.categoryID IS NULL " ).
                        append( "    AND ( ctx.ID IS NULL OR ctx.name = '" ).append( escapeQuotes( context ) ).append( "' ) " ).
                        append( "    AND " ).append( excludeValueFilter( "q.notSupported", platform ) ).
                        append( "    AND qpr.queryID = q.ID AND qpr.role_name in " ).append( user.getRoleList() ).
                        append( " ORDER BY e.displayName, q.ID" ).
                        toString();

                // DISTINCT folds the duplicates from several matching roles or root categories.
                resultSet = session.executeQuery( strQuery );

            } else if( "dictionary".equals( objTable ) ||
                    "metadata".equals( objTable ) ) {
                // "All records" views of dictionary or metadata entities
                final String strQuery = new StringBuffer().
                                append( "SELECT DISTINCT q.ID AS \"Id\", ISNULL( lme.message, e.displayName ) AS \"Entity\", " ).
                        append( "   e.displayName AS \"dummy000\", " ).
                        append( " eicon.ID AS \"entityIconID\", " ).
                        append( "   e.name AS \"Table\", " ).
                        append( "   CASE WHEN fopq.operID IS NOT NULL AND ( fopr.operID IS NOT NULL ) THEN fo.ID ELSE NULL END AS \"searchOpId\", " ).
                        append( " q.isSecure AS \"isSecure\", " ).
                        append( "   q.isSlow AS \"isSlow\", " ).
                        append( "   q.isCacheable AS \"isCacheable\" " ).
                        append( "FROM entities e " ).
                        append( "  INNER JOIN queries q ON q.table_name = e.name " ).
                        append( "     LEFT JOIN icons eicon ON eicon.ownerID = ( 'entities.' + e.name ) " ).
                        append( "     LEFT JOIN localizedMessages lme ON lme.langCode = '" ).append( language ).
                        append( "' AND e.name = lme.entity AND lme.topic = '" ).append( "displayName" ).
                        append( "' AND lme.messageKey = e.displayName " ).
                        append( "     LEFT JOIN contexts ctx ON q.contextID = ctx.ID " ).
                        append( "     LEFT JOIN operations fo ON e.name = fo.table_name AND fo.name = 'Filter' " ).
                        append( "     LEFT JOIN operations_per_query fopq ON fo.ID = fopq.operID AND q.ID = fopq.queryID " ).
                        append( "     LEFT JOIN operations_per_role fopr ON fo.ID = fopr.operID " +
                                "AND fopr.role_name IN " ).append( user.getRoleList() ).
                        append( "     LEFT JOIN operations_per_user fopu ON fo.ID = fopu.operID " +
                                "AND fopu.user_name = '" ).append( SqlUtil.escapeString( session,
                                user.getUserName() ) ).append( "' " ).
                        append( ", queries_per_role qr " ).
                        append( "WHERE e.type = '" ).append( objTable ).
                        append( "' AND qr.queryID = q.ID " ).
                        append( "    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) " ).
                        append( "    AND ( ctx.ID IS NULL OR ctx.name = '" ).append( escapeQuotes( context ) ).append( "' ) " ).
                        append( "    AND " ).append( excludeValueFilter( "q.notSupported", platform ) ).
                        append( "    AND qr.role_name IN " ).append( user.getRoleList() ).
                        append( "    AND q.name = 'All records'" ).
                        toString();

                // In this branch e.type is compared with objTable directly, which here is always
                // "dictionary" or "metadata"; searchOpId ignores parameter operations. Dictionary
                // views sort by column 2, the localized entity name, then by ID, while metadata
                // views sort by the stored display name, present in the select list as dummy000
                // for DISTINCT.
                final String strQueryOrder;
                if( "dictionary".equals( objTable ) ) {
                    strQueryOrder = new StringBuffer().append( strQuery ).append( " ORDER BY 2, 1 " ).toString();
                } else {
                    strQueryOrder = new StringBuffer().append( strQuery ).
                            append( " ORDER BY e.displayName, q.ID " ).toString();
                }

                resultSet = session.executeQuery( strQueryOrder );

            } else if( "default".equals( objTable ) ) {
                // No DISTINCT here, so a view marked default for two of the user's roles comes
                // back once per role. The CASE orders rows by role: Administrator maps to '000'
                // and comes first, Guest maps to 'zzz' and comes last, and other roles sort by
                // their own names.
                final String strQuery = new StringBuffer().
                        // views from default categories
                                append( "SELECT " ).
                        append( "   q.ID AS \"Id\", " ).
                        append( "   q.table_name AS \"Table\", " ).
                        append( "   q.isSecure AS \"isSecure\", " ).
                        append( "   q.isSlow AS \"isSlow\", " ).
                        append( "   q.isCacheable AS \"isCacheable\", " ).
                        append( "   CASE WHEN q.type = 'static' THEN q.query ELSE NULL END AS \"staticLink\", " ).
                        append( "   par.ID AS \"paramOpId\", " ).
                        append( "   par.code AS \"paramOpCode\" " ).
                        append( " FROM queries_per_role qpr " ).
                        append( ", queries q " ).
                        append( "     LEFT JOIN contexts ctx ON q.contextID = ctx.ID " ).
                        append( "     LEFT JOIN operations par ON q.table_name = par.table_name AND q.paramOperID = par.ID " ).
                        append( " WHERE q.categoryID IS NULL AND qpr.isDefault = 'yes' " ).
                        append( "    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) " ).
                        append( "    AND ( ctx.ID IS NULL OR ctx.name = '" ).append( escapeQuotes( context ) ).append( "' ) " ).
                        append( "    AND " ).append( excludeValueFilter( "q.notSupported", platform ) ).
                        append( "    AND qpr.queryID = q.ID AND qpr.role_name in " ).append( user.getRoleList() ).
                        append( " ORDER BY CASE qpr.role_name WHEN 'Administrator' THEN '000' WHEN 'Guest' THEN " +
                                "'zzz' ELSE qpr.role_name END" ).
                        toString();

                resultSet = session.executeQuery( strQuery );

            } else {
                // views of table entities in the given category
                final String strQuery = new StringBuffer().
                                append( "SELECT DISTINCT " ).
                        append( "   q.ID AS \"Id\", " ).
                        append( "   COALESCE( lme.message, e.displayName, e.name ) AS \"Entity\", " ).
                        append( "   e.displayName AS \"dummy000\", " ).
                        append( "   eicon.ID AS \"entityIconID\", " ).
                        append( "   e.name AS \"Table\", " ).
                        append( "   q.name AS \"View\", " ).
                        append( "   COALESCE( lmq_m.message, q.menuName, lmq.message, q.name ) AS \"viewName\", " ).
                        append( "   vicon.ID AS \"viewIconID\", " ).
                        append( "   q.isSecure AS \"isSecure\", " ).
                        append( "   q.isSlow AS \"isSlow\", " ).
                        append( "   q.isCacheable AS \"isCacheable\", " ).
                        append( "   COALESCE( lmsd.message, q.shortDescription, lmq.message, q.name ) AS \"shortDescription\", " ).
                        append( "   par.ID AS \"paramOpId\", " ).
                        append( "   par.code AS \"paramOpCode\" " ).
                        append( " FROM entities e " ).
                        append( "   INNER JOIN queries q ON q.table_name = e.name " ).
                        append( "     LEFT JOIN icons eicon ON eicon.ownerID = ( 'entities.' + e.name ) " ).
                        append( "     LEFT JOIN localizedMessages lme ON lme.langCode = '" ).append( language ).
                        append( "' AND e.name = lme.entity AND lme.topic = '" ).append( "displayName" ).
                        append( "' AND lme.messageKey = e.displayName " ).
                        append( "     LEFT JOIN contexts ctx ON q.contextID = ctx.ID " ).
                        append( "     LEFT JOIN icons vicon ON vicon.ownerID = ( 'queries.' + CAST( q.ID AS VARCHAR( 20 ) ) ) " ).
                        append( "     LEFT JOIN operations par ON q.table_name = par.table_name AND q.paramOperID = par.ID " ).
                        append( "     LEFT JOIN localizedMessages lmq ON lmq.langCode = '" ).append( language ).
                        append( "' AND q.table_name = lmq.entity AND lmq.topic = '" ).append( "viewName" ).
                        append( "' AND lmq.messageKey = q.name " ).
                        append( "     LEFT JOIN localizedMessages lmq_m ON lmq_m.langCode = '" ).append( language ).
                        append( "' AND q.table_name = lmq_m.entity AND lmq_m.topic = '" ).append( "viewMenuName" ).
                        append( "' AND lmq_m.messageKey = q.menuName " ).
                        append( "     LEFT JOIN localizedMessages lmsd ON lmsd.langCode = '" ).append( language ).
                        append( "' AND q.table_name = lmsd.entity AND lmsd.topic = '" ).append( "viewShortDescription" ).
                        append( "' AND lmsd.messageKey = q.shortDescription " ).
                        append( ", queries_per_role qpr " ).
                        append( " WHERE e.type IN ( 'table' ) " ).
                        append( "    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) " ).
                        append( "    AND q.categoryID = " ).append( toSqlLiteral( objTable ) ).
                        append( "    AND ( ctx.ID IS NULL OR ctx.name = '" ).append( escapeQuotes( context ) ).append( "' ) " ).
                        append( "    AND " ).append( excludeValueFilter( "q.notSupported", platform ) ).
                        append( "    AND qpr.queryID = q.ID AND qpr.role_name in " ).append( user.getRoleList() ).
                        append( " ORDER BY e.displayName, q.ID" ).
                        toString();

                // Any other objTable is taken as a category ID through toSqlLiteral, so 12 gives
                // q.categoryID = '12'; this list carries the parameter operation but no insert or
                // search operation.
                resultSet = session.executeQuery( strQuery );
            }
        }
    }





}
