/*
 * Supplies DB2-dialect SQL to the shared DatabaseAnalyzer base. It returns SQL fragments (current
 * time, string concatenation, encryption calls, a LIKE match), runs small statements (identity
 * lookup, plan explanation) and rewrites caller SQL (category joins, FETCH FIRST row limits). The
 * constructor stores four nested classes in inherited fields. Each nested class builds one large
 * SELECT over metadata tables such as queries, entities, operations, localizedMessages and the
 * per-role grant tables, and leaves the open ResultSet in an inherited field for its base class to
 * read. The user's locale picks localized labels, and the user's role list limits which rows come
 * back.
 */
package com.solravio.database;

import com.solravio.core.BaseQueryView;
import com.solravio.core.BaseViewList;
import com.solravio.core.CategoryHierarchy;
import com.solravio.core.DatabaseAnalyzer;
import com.solravio.core.DatabaseSession;
import com.solravio.core.ActionOutput;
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
import java.util.Map;
import java.util.StringTokenizer;

// DB2 implementation of the database-specific SQL hooks implemented by DatabaseAnalyzer subclasses.
public class Db2DatabaseAnalyzer extends DatabaseAnalyzer {

    /**
     * Shared handle; the only use is in categoryLink, to log a failed check for the
     * classifications.entity column before falling back to the composite recordID form.
     */
    private static LoggingHandle log = Logger.getHandle( "com.solravio.enterprise.analyzers.Db2DatabaseAnalyzer" );

    /**
     * Stores the DB2 nested classes in the inherited class fields, so code in the base that reads
     * those fields gets these DB2 variants for view lists, operation lists, query info and
     * category navigation.
     */
    public Db2DatabaseAnalyzer( DatabaseSession session ) {
        super( session );
        this.viewsListClass = Db2AccessibleViewsList.class;
        this.operationsListClass = Db2AccessibleOperationsList.class;
        this.queryInfoClass = Db2QueryInfo.class;
        this.categoryListClass = Db2CategoryNavigationList.class;
    }

    /**
     * Returns DB2 special-register text to embed in SQL, not a Java value; the server evaluates it
     * each time the statement runs.
     */
    public String currentTimestamp()
    {
        return "CURRENT TIMESTAMP";
    }

    public String currentDate()
    {
        return "CURRENT DATE";
    }

    /**
     * IDENTITY_VAL_LOCAL() gives the identity value most recently assigned on the current
     * connection, so conn must be the connection that ran the insert. A VALUES statement yields
     * exactly one row, so the result of rs.next() is not checked. When no identity insert has
     * happened, the column is SQL NULL and getString returns null.
     */
    public String getLastInsertId( Connection conn ) throws SQLException {
        String query = "VALUES IDENTITY_VAL_LOCAL()";
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery( query );
            rs.next();
            return rs.getString( 1 );
        } catch ( SQLException ex ) {
            throw ex;
        } finally {
            // The result set is closed before the statement that produced it; either may be null
            // if createStatement or executeQuery threw first.
            if ( rs != null ) {
                rs.close();
            }
            if ( stmt != null ) {
                stmt.close();
            }
        }
    }

    /**
     * Same lookup through the session rather than a raw connection. The identity value is correct
     * only if the session runs this on the connection that did the insert. The result set is
     * released through session.closeResultSet rather than being closed directly.
     */
    public String getLastInsertId() throws SQLException {
        String query = "VALUES IDENTITY_VAL_LOCAL()";
        ResultSet rs = null;
        try {
            rs = session.executeQuery( query );
            rs.next();
            return rs.getString( 1 );
        } catch ( SQLException ex ) {
            throw ex;
        } finally {
            if ( rs != null ) {
                session.closeResultSet( rs );
            }
        }
    }

    /**
     * Joins the expressions with DB2's || string operator and wraps the whole in parentheses.
     * Example: {"a.first", "' '", "a.last"} gives "( a.first || ' ' || a.last )". A single element
     * gives "( x )", and an empty array gives the parentheses with nothing inside.
     */
    public String concatExpressions( String[] conditions )
    {
        StringBuffer buffer = new StringBuffer( "( " );
        for ( int conditionIndex =0; conditionIndex < conditions.length; conditionIndex ++ ) {
            if ( conditionIndex > 0 ) { buffer.append( " || " ); }
            buffer.append( conditions[conditionIndex] );
        }
        buffer.append( " )" );
        return buffer.toString();
    }

    /**
     * CHAR turns the value into fixed-length text, RTRIM drops the trailing blanks CHAR pads with,
     * and COALESCE maps NULL to an empty string. Example: "t.price" gives "COALESCE( RTRIM(
     * CHAR(t.price) ), '' )". The argument is pasted as an expression, so it may be a column name.
     */
    public String coalesceToText( String coalesceValue )
    {
        return new StringBuffer().append( "COALESCE( RTRIM( CHAR(" ).append( coalesceValue ).append( ") ), '' )" ).toString();
    }

    /**
     * Both arguments are escaped and wrapped in single quotes, so ENCRYPT always receives literal
     * text here; a column expression cannot be passed through this method.
     */
    public String encrypt( String stringValue, String passwordValue )
    {
        return new StringBuffer().append( "ENCRYPT( '" ).append( SqlUtil.escapeString( session, stringValue ) ).append( "', '" )
                .append( SqlUtil.escapeString( session, passwordValue ) ).append( "' )" ).toString();
    }

    /**
     * Like encrypt, both arguments become quoted literals. DECRYPT_CHAR returns the decrypted
     * value as character data.
     */
    public String decrypt( String encryptedValue, String passwordValue )
    {
        return new StringBuffer().append( "DECRYPT_CHAR( '" ).append( SqlUtil.escapeString( session, encryptedValue ) ).append( "', '" )
                .append( SqlUtil.escapeString( session, passwordValue ) ).append( "' )" ).toString();
    }

    /**
     * In DB2, ACTIVATE NOT LOGGED INITIALLY WITH EMPTY TABLE removes all rows without logging each
     * delete. The table name goes through quoteIdentifier, so a name that is not a simple
     * identifier is double-quoted and becomes case-sensitive.
     */
    public String activateTable( String tableName ) {
        return new StringBuffer()
                .append( "ALTER TABLE " ).append( quoteIdentifier( tableName ) )
                .append( " ACTIVATE NOT LOGGED INITIALLY WITH EMPTY TABLE" ).toString();
    }

    /**
     * Two steps on the same session. First, EXPLAIN PLAN is run with a QUERYTAG built from the
     * current time. Second, the rows from EXPLAIN_STATEMENT carrying that tag are selected. The
     * tag is what links the second query to the first, and the EXPLAIN tables must already exist
     * in the schema. The returned ResultSet is left open for the caller to read and release.
     */
    public ResultSet explain( String query ) throws SQLException {
        // A new SimpleDateFormat on each call avoids sharing that non-thread-safe class. The
        // pattern packs year, month, day and time down to milliseconds into one tag string.
        SimpleDateFormat format = new SimpleDateFormat( "yy-MM-ddHH:mm:ss.SSS" );
        String tagValue = format.format( new Date() );
        StringBuffer selectAllFromPlan = new StringBuffer();
        selectAllFromPlan.append( "EXPLAIN PLAN SET QUERYTAG = '" ).append( tagValue ).append( "' " );
        selectAllFromPlan.append( "FOR " ).append( query );
        session.executeUpdate( selectAllFromPlan.toString() );
        selectAllFromPlan = new StringBuffer();
        selectAllFromPlan.append( "SELECT * " );
        selectAllFromPlan.append( "   FROM EXPLAIN_STATEMENT " );
        selectAllFromPlan.append( "   WHERE QUERYTAG ='" ).append( tagValue ).append( "' " );
        return session.executeQuery( selectAllFromPlan.toString() );
    }

    /**
     * Finds references from tableFrom's columns to other tables, together with the selection view
     * linked to each reference. columnList is pasted after IN exactly as given. It is compared
     * with UCASE( t.columnsFrom ), so it must be a parenthesized list of upper-case quoted names,
     * for example ('CUSTOMERID','REGIONID'). The quoted aliases keep mixed-case labels, because
     * DB2 folds unquoted aliases to upper case. The finished SQL goes to the inherited
     * queryReferences along with the key and user context.
     */
    public Map lookupReferences( String referenceKey, UserContext userContext, String tableFrom, String columnList ) throws SQLException {
        StringBuffer query = new StringBuffer( "SELECT " );
        query.append( " UCASE( t.columnsFrom ) AS \"columnsFrom\", t.tableTo AS \"tableTo\", UCASE( t.columnsTo ) AS \"columnsTo\", q.query AS \"query\", q.ID AS \"ID\", q.name AS \"qname\" " );
        query.append( " FROM table_refs t " );
        query.append( " LEFT JOIN queries q ON t.selectionViewID = q.ID " );
        query.append( "WHERE t.tableFrom = '" ).append( SqlUtil.escapeString( session, tableFrom ) ).append( "' " );
        query.append( "     AND UCASE( t.columnsFrom ) IN " ).append( columnList ).append( " AND t.tableTo IS NOT NULL " );
        return queryReferences( referenceKey, userContext, query.toString() );
    }

    /**
     * Rewrites a SELECT so that it returns only the records filed under categoryId, or, when
     * isNotClassified is true, only the records with no classifications row. A null query returns
     * null, and text whose first word is not SELECT comes back unchanged. The table alias is read
     * from the first select item up to its dot, so that item must be written as alias.column.
     * Example: for "SELECT c.ID, c.name FROM customers c", the alias is "c".
     */
    public String categoryLink( String query, String entity, String primaryKey, String categoryId,
                                      boolean isNotClassified, String dummyParam ) {
        if ( query == null ) {
            return null;
        }
        String joinedEntity = entity;
        StringTokenizer tokenizer = new StringTokenizer( query.trim() );
        // Passing delimiters to nextToken also changes the tokenizer's delimiter set for every
        // later call, so each call here states its own delimiters.
        if ( ! tokenizer.hasMoreTokens() || ! tokenizer.nextToken( " \r\n\t\f" ).equalsIgnoreCase( "select" ) ) {
            return query;
        }
        // Adding '.' to the delimiters makes the token stop at the qualifier. With "c.ID", the
        // token is "c", and the next whitespace-delimited token starts at ".ID".
        String tableAlias = tokenizer.nextToken( " \r\n\t\f." );
        // Skips a leading ALL or DISTINCT so that the alias still comes from the first column, as
        // in "SELECT DISTINCT c.ID ...".
        if ( tableAlias.equalsIgnoreCase( "ALL" ) || tableAlias.equalsIgnoreCase( "DISTINCT" ) ) {
            tableAlias = tokenizer.nextToken( " \r\n\t\f." );
        }
        String token = null;
        boolean entityExists = false;
        // When classifications has an entity column, the entity and the record key are matched as
        // two columns. Without that column, recordID holds "entity.key" in one string. If the
        // check fails, the error is logged and the composite form is used.
        try {
            entityExists = SqlUtil.columnExists( session, "classifications", "entity" );
        } catch ( SQLException ex ) {
            Logger.error( log, "When checking for entity column in classifications", ex );
        }
        // CAST to CHAR( 30 ) pads with blanks and RTRIM removes them, so the key text matches
        // recordID exactly. Example without the entity column, with entity "customers", alias c
        // and key ID: "( 'customers.' || RTRIM( CAST( c.ID AS CHAR( 30 ) ) ) ) =
        // classifications.recordID ".
        String recordIdValue = entityExists ?
                new StringBuffer().append( "'" ).append( entity ).append( "' = classifications.entity AND RTRIM( CAST( " ).append( tableAlias )
                .append( "." ).append( primaryKey ).append( " AS CHAR( 30 ) ) ) = classifications.recordID " ).toString() :
                new StringBuffer().append( "( '" ).append( entity ).append( ".' || RTRIM( CAST( " ).append( tableAlias )
                .append( "." ).append( primaryKey ).append( " AS CHAR( 30 ) ) ) ) = classifications.recordID " ).toString();
        // The unclassified case is an anti-join: a LEFT JOIN followed by "WHERE classifications.ID
        // IS NULL". The classified case is an INNER JOIN on the category. In that case categoryId
        // must hold a decimal integer; Long.parseLong throws NumberFormatException otherwise, and
        // the parsed value is what enters the SQL.
        String joinAndWhereClause = isNotClassified ?
                new StringBuffer().append( " LEFT JOIN classifications ON " ).append( recordIdValue ).append( " WHERE classifications.ID IS NULL " ).toString() :
                new StringBuffer().append( " INNER JOIN classifications ON classifications.categoryID = " ).append( Long.parseLong( categoryId.trim() ) )
                        .append( " AND " ).append( recordIdValue ).append( " " ).toString();
        // The anti-join already adds a WHERE, so the query's own conditions have to follow it
        // after "AND ". The inner-join form has no WHERE, so it supplies "WHERE " instead. This
        // clause is used only when the original query has a WHERE of its own.
        String replaceClause = isNotClassified ?
                new StringBuffer().append( joinAndWhereClause ).append( "AND " ).toString() :
                new StringBuffer().append( joinAndWhereClause ).append( "WHERE " ).toString();
        // mode 0 means FROM has not been reached, and mode 1 means the scan is inside the FROM
        // clause. Every token is first offered to SqlUtil.skipParenthesized; when it returns true,
        // the token is not examined further.
        int mode = 0;
        while ( tokenizer.hasMoreTokens() ) {
            token = tokenizer.nextToken( " \r\n\t\f" );
            if ( SqlUtil.skipParenthesized( token, tokenizer ) ) {
                continue;
            }
            if ( mode == 0 ) { // Looking for beginning of FROM clause
                if ( token.equalsIgnoreCase( "FROM" ) ) {
                    mode = 1;
                }
                continue;
            }
            // When ORDER or GROUP comes before any WHERE, the join is inserted in front of the
            // last occurrence of that exact token text. Example: "SELECT c.ID FROM customers c
            // ORDER BY c.ID" becomes "SELECT c.ID FROM customers c " + join + "ORDER BY c.ID". The
            // join string starts and ends with a blank, so the words stay apart.
            if ( token.equalsIgnoreCase( "ORDER" ) || token.equalsIgnoreCase( "GROUP" ) ) {
                int index = query.lastIndexOf( token );
                return new StringBuffer().append( query.substring( 0, index ) ).append( joinAndWhereClause ).append( query.substring( index ) ).toString();
            }
            // An existing WHERE is left to SqlUtil.spliceWhere together with replaceClause, which
            // ends in "AND " or "WHERE " as chosen above.
            if ( token.equalsIgnoreCase( "WHERE" ) ) {
                return SqlUtil.spliceWhere( query, replaceClause );
            }
        }
        // If the scan reaches the end with no WHERE, ORDER or GROUP after FROM, the join is simply
        // appended to the end of the query.
        return new StringBuffer().append( query ).append( joinAndWhereClause ).toString();
    }

    /**
     * Identifiers that isSimpleIdentifier accepts are returned as they are. Any other identifier
     * is wrapped in double quotes, which makes DB2 treat it as a case-sensitive delimited name.
     */
    public String quoteIdentifier( String identifier )
    {
        if ( ! isSimpleIdentifier( identifier ) ) {
            return new StringBuffer().append( "\"" ).append( identifier ).append( "\"" ).toString();
        }
        return identifier;
    }

    /**
     * Returns 0 when sql is left unchanged and 2 when a FETCH FIRST clause was appended. The bound
     * is from + quantity, so the rows up to the end of the requested page are fetched; skipping
     * the first from rows is not done here. Example: from=40 and quantity=20 append " FETCH FIRST
     * 60 ROWS ONLY". from=0 and quantity=1 append the singular " FETCH FIRST 1 ROW ONLY".
     */
    public int applyLimit( StringBuffer sql, long from, long quantity ) {
        // The search for an existing "FETCH FIRST" is case-sensitive, so it only catches a clause
        // written in upper case.
        if ( sql == null || sql.indexOf( "FETCH FIRST" ) > -1 ) {
            return 0;
        }
        // A quantity of Integer.MAX_VALUE or more stands for "all rows", so nothing is added.
        if ( quantity >= Integer.MAX_VALUE ) {
            return 0; // No limit is needed, let's return all records.
        }
        String query = sql.toString().trim();
        String queryUC = query.toUpperCase();
        // In DB2, the isolation clause (WITH RR, RS-style clauses such as RC, CS, UR) must come
        // after FETCH FIRST. Appending to the end of such a query would put the clauses in the
        // wrong order, so these queries are left alone.
        if ( queryUC.endsWith( "WITH RR" ) || queryUC.endsWith( "WITH RC" ) || queryUC.endsWith( "WITH CS" ) || queryUC.endsWith( "WITH UR" ) ) {
            return 0;
        }
        // A union at the top level is not limited here; appending would bind the clause to the
        // whole statement.
        if ( SqlUtil.hasTopLevelUnion( query ) ) {
            return 0;
        }
        StringTokenizer tokenizer = new StringTokenizer( query );
        String token ;
        // Only statements whose first word is SELECT are limited. A query that starts with WITH or
        // with a parenthesis is returned unchanged.
        if ( ! tokenizer.hasMoreTokens() || ! ( ( token = tokenizer.nextToken( " \r\n\t\f" ) ).equalsIgnoreCase( "SELECT" ) )) { // Not A Select query
            return 0;
        }
        // A bare "SELECT" with nothing after it is not limited.
        if ( ! tokenizer.hasMoreTokens() ) { // No fields in the select statement
            return 0;
        }
        long rowCount = from + quantity ;
        if ( rowCount == 1 ) {
            sql.append( " FETCH FIRST 1 ROW ONLY" );
        } else {
            sql.append( " FETCH FIRST " ).append( from + quantity ).append( " ROWS ONLY" );
        }
        return 2;
    }
    
    /**
     * Builds a predicate that is true when term is not one whole element of the comma-separated
     * list stored in columnName. NULL counts as an empty list, which keeps the row. The four tests
     * cover: the value equals term, the value starts with "term,", ",term," appears past position
     * 1, and the value ends with ",term". Example with term "db2": "db2,oracle" and "oracle,db2"
     * are excluded, while "db2x" is kept. Elements must be separated by bare commas, so " db2"
     * with a leading space would not match.
     */
    private static String excludeFromCommaList( String columnName, String term ) {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append( " NOT ( " );
    	buffer.append( " COALESCE( " ).append( columnName ).append( ", '' ) = '" ).append( term ).append( "' OR " );
    	buffer.append( " POSSTR( COALESCE( " ).append( columnName ).append( ", '' ), '" ).append( term ).append( "," ).append( "' ) = 1 OR " );
		buffer.append( " POSSTR( COALESCE( " ).append( columnName ).append( ", '' ), ',").append( term ).append( ",'" ).append( " ) > 1 OR " );
		// RIGHT takes term.length() + 1 characters so that the leading comma is included. For
		// "db2" it compares the last 4 characters with ",db2".
		buffer.append( " RIGHT( COALESCE( " ).append( columnName ).append( ", '' ), " ).append( term.length() + 1 ).append( " ) = ',").append( term ).append( "' " );
		buffer.append( " ) " );
		return buffer.toString();
    }
    
    /**
     * Parsing to a long and printing it back means that only a plain integer reaches the SQL.
     * Surrounding blanks are trimmed, so " 42 " becomes "42". Text that is not an integer, or a
     * number beyond the long range, becomes an SQLException that names the value.
     */
    private static String numericSqlValue( String value ) throws SQLException {
        try {
            return String.valueOf( Long.parseLong( value.trim() ) );
        } catch ( NumberFormatException ex ) {
            throw new SQLException( "Invalid numeric value: " + value );
        }
    }
    
    /**
     * Produces a substring match such as "t.notes LIKE '%abc%'". content is pasted as a column
     * expression, while pattern is escaped and quoted.
     */
    public String fullTextMatch( String content, String pattern ) {
    	return new StringBuffer().append( content ).append( " LIKE '%" ).append( SqlUtil.escapeString( session, pattern ) ).append( "%'" ).toString();
    }

    /**
     * Reports false unconditionally for this analyzer; in this class, row bounds come from the
     * FETCH FIRST clause that applyLimit appends.
     */
    public boolean isLimitSupported()
    {
        return false;
    }



    /**
     * Loads a category together with up to seven ancestor levels in one row, using the base's
     * select text and the categories aliases c1 to c8.
     */
    public static class Db2CategoryNavigationList extends CategoryHierarchy
    {

        public Db2CategoryNavigationList( DatabaseSession session, UserContext userContext, String entity, String categoryId )
        {
            super( session, userContext, entity, categoryId );
        }

        /**
         * buildSelectQuery must alias the starting categories table as c1, because the joins and
         * conditions added here refer to c1.
         */
        public void load() throws SQLException {
            StringBuffer query = buildSelectQuery();
            int index = 1;
            // Seven iterations, with index running from 1 to 7, add the joins c2 to c8, and each
            // one links a level's parentID to the next alias's ID. Example: the first iteration
            // adds " LEFT JOIN categories c2 ON c1.parentID = c2.ID ".
            while ( index <= 7 ) {
                query.append( " LEFT JOIN categories c" ).append( index + 1 )
                        .append( " ON c" ).append( index ).append( ".parentID = c" ).append( index + 1 )
                        .append( ".ID " );
                index ++;
            }
            // Only categories of the requested entity are considered.
            query.append( new StringBuffer().append( "WHERE c1.entity = '" ).append( SqlUtil.escapeString( session, entity ) ).append( "' " ).toString() );
            // loaded stays false when categoryId has child categories and becomes true only in the
            // fallback that selects the category itself. categoryId is appended as written, so it
            // must already be a numeric literal.
            loaded = false;
            currentResultSet = session.executeQuery( new StringBuffer().append( query.toString() )
                    .append( "AND c1.parentID = " ).append( categoryId ).toString() );
            // Checking next() uses up the first row, so the same query is run again to give
            // readers a cursor that still starts at the first child.
            if ( currentResultSet.next() ) {
                session.closeResultSet( currentResultSet );
                currentResultSet = session.executeQuery( new StringBuffer().append( query.toString() )
                        .append( "AND c1.parentID = " ).append( categoryId ).toString() );
            } else {
                // With no children, the first result set is released and the row for categoryId
                // itself is selected instead, matched by c1.ID.
                session.closeResultSet( currentResultSet );
                loaded = true;
                currentResultSet = session.executeQuery( new StringBuffer().append( query.toString() )
                        .append( "AND c1.ID = " ).append( categoryId ).toString() );
            }
        }
    }

    /**
     * Reads one view's definition and settings from the metadata tables in one SELECT and hands it
     * to the inherited populateFromQuery. The view is found either by numeric queryId or by
     * queryName together with the platform.
     */
    public static class Db2QueryInfo extends BaseQueryView implements ActionOutput {

        /**
         * Retrieves the info about the query of interest from the DBMS queries table.
         *
         * @param queryId  query identifier in the DBMS
         * @param queryName  query name in the DBMS
         */
        public Db2QueryInfo( DatabaseSession session, UserContext userContext, String context,
                             String platform, String queryId, String entity, String queryName,
                             Map params )
                throws SQLException {
            // Each optional table contributes three parts that go together: a select column, a
            // comma-joined operations alias, and a WHERE filter on that alias. They stay blank
            // when the table is missing, so the SQL never names an absent alias.
            String columnSettingsSelectPart = " ";
            String columnSettingsFromPart = " ";
            String columnSettingsWherePart = " ";
            if ( SqlUtil.tableExists( session, "columnSettings" ) ) {
                columnSettingsSelectPart = ",  cso.ID AS \"columnSettingsOperationId\" ";
                columnSettingsFromPart = ", operations cso ";
                columnSettingsWherePart = "   AND cso.table_name = 'columnSettings' AND cso.name IN ('ColumnSettings') ";
            }
            String interfaceCommentsSelectPart = " ";
            String interfaceCommentsFromPart = " ";
            String interfaceCommentsWherePart = " ";
            if ( SqlUtil.tableExists( session, "interfaceComments" ) ) {
                interfaceCommentsSelectPart = ",  ico.ID AS \"interfaceCommentsOperationId\" ";
                interfaceCommentsFromPart = ", operations ico ";
                interfaceCommentsWherePart = "   AND ico.table_name = 'interfaceComments' AND ico.name IN ('Insert') ";
            }
            // The SQL is grown in a fixed order: select list, FROM with explicit joins,
            // comma-joined tables, then WHERE. Moving a piece across these sections would break
            // the statement.
            String queryStr = new StringBuffer()
                    .append( "SELECT " ).toString();
            queryStr = new StringBuffer()
                    .append( queryStr )
                    .append( "      q.ID AS \"fetchedQueryId\", " ).toString();
            queryStr = new StringBuffer()
                    .append( queryStr )
                    .append( "      q.mergeToID AS \"mergeToID\", " ).toString( );
            queryStr = new StringBuffer()
                    .append( queryStr )
                    .append( "      LTRIM( q.query ) AS \"query\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      q.name AS \"viewName\", " ).toString();
            // The display name falls back in this order: the localized title, the raw title, the
            // localized view name, and finally the stored name.
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      COALESCE( lmq_t.message, q.titleName, lmq.message, q.name ) AS \"viewDisplayName\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      q.type AS \"viewType\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      q.table_name AS \"tableName\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      q.isSecure AS \"isSecure\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      q.isSlow AS \"isSlow\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      q.isCacheable AS \"isCacheable\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      q.messageWhenEmpty AS \"messageWhenEmpty\", " ).toString( );
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      e.primaryKeyColumn AS \"primaryKeyColumn\", " ).toString( );
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      COALESCE( lme.message, e.displayName ) AS \"entityName\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      e.type AS \"entityType\", " ).toString();
            // For each setting, the user's own querySettings row takes priority. The role-level
            // row fills in only where the user's value is NULL.
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      COALESCE( qs_u.maxRecordsPerPage, qs_r.maxRecordsPerPage ) AS \"maxRecordsPerPage\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      COALESCE( qs_u.maxRecordsPerPrintPage, qs_r.maxRecordsPerPrintPage ) AS \"maxRecordsPerPrintPage\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      COALESCE( qs_u.maxRecordsInDynamicDropDown, qs_r.maxRecordsInDynamicDropDown ) AS \"maxRecordsInDynamicDropDown\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      COALESCE( qs_u.autoRefresh, qs_r.autoRefresh ) AS \"autoRefresh\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      COALESCE( qs_u.colorSchemeID, qs_r.colorSchemeID ) AS \"colorSchemeId\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      COALESCE( qs_u.beautifier, qs_r.beautifier ) AS \"beautifier\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      qs_u.ID AS \"querySettingsRecId\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      qso.ID AS \"querySettingsOperationId\", " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      qfo.ID AS \"hasQuickFilter\", " ).toString( );
            queryStr = new StringBuffer().append( queryStr )
                    .append( "      c.ID AS \"rootCategoryId\" " ).toString( );
            queryStr = new StringBuffer().append( queryStr )
                    .append( columnSettingsSelectPart ).toString( );
            queryStr = new StringBuffer().append( queryStr )
                    .append( interfaceCommentsSelectPart ).toString( );
            queryStr = new StringBuffer().append( queryStr )
                    .append( "FROM queries q " ).toString();
            // The language code from the user's locale, such as "en", picks the localized row.
            // When there is no match, the lmq columns are NULL and the COALESCE above falls
            // through.
            queryStr = new StringBuffer().append( queryStr )
                    .append( "   LEFT JOIN localizedMessages lmq ON lmq.langCode = '" ).append( userContext.getLocale().getLanguage() )
                    .append( "' AND q.table_name = lmq.entity AND lmq.topic = '" ).append( "viewName" )
                    .append( "' AND lmq.messageKey = q.name " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "   LEFT JOIN localizedMessages lmq_t ON lmq_t.langCode = '" ).append( userContext.getLocale().getLanguage() )
                    .append( "' AND q.table_name = lmq_t.entity AND lmq_t.topic = '" ).append( "viewTitleName" )
                    .append( "' AND lmq_t.messageKey = q.titleName " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "   LEFT JOIN querySettings qs_u ON qs_u.queryID = q.ID AND qs_u.user_name = '" ).append( SqlUtil.escapeString( session, userContext.getUserName() ) )
                    .append( "' " ).toString();
            // getRoleList is pasted after "in", so it must return a parenthesized SQL list. The
            // role-level settings row may be shared by the role or tied to this user.
            queryStr = new StringBuffer().append( queryStr )
                    .append( "   LEFT JOIN querySettings qs_r ON qs_r.queryID = q.ID AND qs_r.role_name in " ).append( userContext.getRoleList() )
                    .append( " AND ( qs_r.user_name IS NULL OR qs_r.user_name = '" ).append( SqlUtil.escapeString( session, userContext.getUserName() ) )
                    .append( "' ) " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "   LEFT JOIN quickFilterOptions qfo ON q.ID = qfo.queryID " ).toString();
            // Because entities joins by comma, the LEFT JOINs that follow attach to e alone. Their
            // ON conditions can therefore refer to e but not to q.
            queryStr = new StringBuffer().append( queryStr )
                    .append( "   , entities e " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "   LEFT JOIN localizedMessages lme ON lme.langCode = '" ).append( userContext.getLocale().getLanguage() )
                    .append( "' AND e.name = lme.entity AND lme.topic = '" ).append( "displayName" ).append( "' AND lme.messageKey = e.displayName " ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "   LEFT JOIN categories c ON c.entity = e.name AND ( c.parentID = 0 OR c.parentID IS NULL ) " ).toString();
            // qso and any optional operations aliases are cross joins whose real limits sit in the
            // WHERE clause.
            queryStr = new StringBuffer().append( queryStr )
                    .append( "   , operations qso " )
                    .append( columnSettingsFromPart )
                    .append( interfaceCommentsFromPart ).toString();
            queryStr = new StringBuffer().append( queryStr )
                    .append( "WHERE e.name = q.table_name " ).toString( );
            // An explicit queryId has to be an integer; numericSqlValue throws SQLException before
            // any SQL runs. A lookup by name defaults to "All records" and also drops views that
            // list the platform in notSupported. The platform filter is applied only on the name
            // path.
            if ( queryId != null ) {
                queryStr = new StringBuffer().append( queryStr )
                        .append( " AND q.ID = " ).append( numericSqlValue( queryId ) ).toString();
            } else {
                if ( queryName == null ) {
                    queryName = "All records";
                }
                queryStr = new StringBuffer().append( queryStr )
                        .append( " AND q.name = '" ).append( SqlUtil.escapeString( session, queryName ) ).append( "'" ).toString( );
                queryStr = new StringBuffer().append( queryStr )
                        .append( " AND " ).append( excludeFromCommaList( "q.notSupported", platform ) ).toString( );
            }
            if ( entity != null ) {
                queryStr = new StringBuffer().append( queryStr )
                        .append( " AND e.name = '" ).append( SqlUtil.escapeString( session, entity ) ).append( "'" ).toString( );
            }
            // qso supplies the id of the settings operation the user needs. The Insert operation
            // is chosen when the user has no personal settings row (qs_u.ID IS NULL), and the Edit
            // operation when the user has one.
            queryStr = new StringBuffer().append( queryStr )
                    .append( "   AND qso.table_name = 'querySettings' AND qso.name IN ( 'Insert', 'Edit' ) " ).toString( );
            queryStr = new StringBuffer().append( queryStr )
                    .append( "   AND ( qs_u.ID IS NULL AND qso.name = 'Insert' OR qs_u.ID IS NOT NULL AND qso.name = 'Edit' ) " ).toString( );
            queryStr = new StringBuffer().append( queryStr )
                    .append( columnSettingsWherePart ).toString( );
            queryStr = new StringBuffer().append( queryStr )
                    .append( interfaceCommentsWherePart ).toString( );
            // When populateFromQuery raises NoRecordException, a lookup by explicit id is an
            // error, while a lookup by name falls back to the inherited buildSelectSql. The error
            // message labels entity as tableId.
            try {
                populateFromQuery( session, queryStr, userContext, context, platform, params );
            } catch ( QueryRecordAdapter.NoRecordException ex ) {
                if ( queryId != null ) {
                    throw new SQLException( new StringBuffer().append( "Cannot fetch query data: tableId = " )
                            .append( entity ).append( ", queryId = " )
                            .append( queryId ).append( ", queryName = " )
                            .append( queryName ).toString() );
                } else {
                    buildSelectSql( session, userContext, platform, entity, params );
                }
            }
        }
    }

    /**
     * Lists operations that the user's roles may run on one entity. reset instead lists operations
     * of related collections that the current view's query refers to. Both leave an open cursor in
     * the inherited resultSet.
     */
    public static class Db2AccessibleOperationsList extends OperationRecordReader implements ActionOutput {

        private static final String ORDER_BY_ID = " ORDER BY o.ID ";

        // Lists the operations of an entity that are available to the current user.
        public Db2AccessibleOperationsList( DatabaseSession session, UserContext user, String context, String platform,
                                        String table, String queryId ) {
            super( session, user, context, platform, table, queryId );
        }

        /**
         * The two branches differ only in the category condition. An empty categoryId keeps only
         * operations with no category, and otherwise the operations of that category are added.
         * When the inherited anyQuery flag is false, operations_per_query is joined and the
         * operation must be attached to queryId. Only operations whose context is unset or equal
         * to context, that are not marked notSupported for the platform, and that are granted to
         * one of the user's roles are returned.
         */
        public void tryOperation( final String categoryId )
                throws SQLException {
            String query = null;
            if ( SqlUtil.isEmpty( categoryId ) ) {
                query = new StringBuffer()
                        .append( " SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", o.code AS \"code\", " )
                        .append( "COALESCE( lmo.message, o.name ) AS \"name\", " )
                        .append( "oicon.ID AS \"iconId\", o.requiredRecordSetSize AS \"requiredRecordSetSize\", " )
                        .append( "o.isSecure AS \"isSecure\", o.isConfirm AS \"isConfirm\" " )
                        .append( " FROM operations o " )
                        .append( "   LEFT JOIN icons oicon ON oicon.ownerID = ( 'operations.' || RTRIM( CAST( o.ID AS CHAR(20) ) ) ) " )
                        .append( "   LEFT JOIN localizedMessages lmo ON lmo.langCode = '" ).append( user.getLocale().getLanguage() )
                        .append( "' AND o.table_name = lmo.entity AND lmo.messageKey = o.name " )
                        .append( "   LEFT JOIN contexts ctx ON o.contextID = ctx.ID " )
                        .append( ( anyQuery ? ", operations_per_role opr" : ", operations_per_role opr, operations_per_query opq" ) )
                        .append( " WHERE o.table_name = '" ).append( table ).append( "' " )
                        .append( "AND o.categoryID IS NULL " )
                        .append( "AND ( ctx.ID IS NULL OR ctx.name = '" ).append( context ).append( "' ) " )
                        .append( "AND " ).append( excludeFromCommaList( "o.notSupported", platform ) )
                        .append( ( anyQuery ? "" : new StringBuffer().append( "AND o.ID = opq.operID AND opq.queryID = " )
                        .append( queryId ).append( " " ).toString() ) )
                        .append( "AND o.ID = opr.operID AND opr.role_name in " ).append( user.getRoleList() )
                        .append( " ORDER BY o.ID " ).toString();
            } else {
                query = new StringBuffer()
                        .append( " SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", o.code AS \"code\", " )
                        .append( "COALESCE( lmo.message, o.name ) AS \"name\", " )
                        .append( "oicon.ID AS \"iconId\", o.requiredRecordSetSize AS \"requiredRecordSetSize\", " )
                        .append( "o.isSecure AS \"isSecure\", o.isConfirm AS \"isConfirm\" " )
                        .append( " FROM operations o " )
                        .append( "   LEFT JOIN icons oicon ON oicon.ownerID = ( 'operations.' || RTRIM( CAST( o.ID AS CHAR(20) ) ) ) " )
                        .append( "   LEFT JOIN localizedMessages lmo ON lmo.langCode = '" ).append( user.getLocale().getLanguage() )
                        .append( "' AND o.table_name = lmo.entity AND lmo.messageKey = o.name " )
                        .append( "   LEFT JOIN contexts ctx ON o.contextID = ctx.ID " )
                        .append( ( anyQuery ? ", operations_per_role opr" : ", operations_per_role opr, operations_per_query opq" ) )
                        .append( " WHERE o.table_name = '" ).append( table ).append( "' " )
                        .append( "AND ( o.categoryID IS NULL OR o.categoryID = " ).append( numericSqlValue( categoryId ) ).append( " ) " )
                        .append( "AND ( ctx.ID IS NULL OR ctx.name = '" ).append( context ).append( "' ) " )
                        .append( "AND " ).append( excludeFromCommaList( "o.notSupported", platform ) )
                        .append( ( anyQuery ? "" : new StringBuffer().append( "AND o.ID = opq.operID AND opq.queryID = " )
                        .append( queryId ).append( " " ).toString() ) )
                        .append( "AND o.ID = opr.operID AND opr.role_name in " ).append( user.getRoleList() )
                        .append( " ORDER BY o.ID " ).toString();
            }
            resultSet = connection.executeQuery( query );
        }

        /**
         * Reads the inherited table and queryId fields. For each collection entity whose
         * table_refs row points at this entity's primary key, or whose row has no target at all,
         * it lists that collection's operations. A collection is included only if the current
         * view's query text names it in one of the recognised forms, or if the view is a blank
         * "All records" view. Operations that need selected records, operations named Explain
         * Plan, operations used by newsletters and operations of the entity itself are left out.
         */
        public void reset( String tableName )
                throws SQLException {
            String query = null;
            // A user with no login name gets the condition 1<>1, so the operations_per_user join
            // never matches and only role grants count.
            String usersWhereClause = ( user.getUserName() != null ? new StringBuffer().append( " opu.user_name = '" )
                    .append( SqlUtil.escapeString( connection, user.getUserName() ) )
                    .append( "' " ).toString()
                    : " 1<>1 " ); // Don't check users if the current one has no attached login.
            resultSet = connection.executeQuery( new StringBuffer()
                    .append( " SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", o.code AS \"code\", " )
                    .append( "        ( COALESCE( lme.message, ec.displayName, ec.name ) || ': ' || COALESCE( lmo.message, o.name ) ) AS \"name\", " )
                    .append( "        oicon.ID AS \"iconId\", o.requiredRecordSetSize AS \"requiredRecordSetSize\", " )
                    .append( "o.isSecure AS \"isSecure\", o.isConfirm AS \"isConfirm\" " )
                    .append( " ,CASE " )
                    .append( " WHEN LOCATE( ( ';' || tr.tableFrom || ';' ), SUBSTR( q.query, 1, 4000 ) ) > 0 THEN LOCATE( ( ';' || tr.tableFrom || ';' ), SUBSTR( q.query, 1, 4000 ) ) " )
                    .append( " WHEN LOCATE( ( '\"' || tr.tableFrom || '\"' ), SUBSTR( q.query, 1, 4000 ) ) > 0 THEN LOCATE( ( '\"' || tr.tableFrom || '\"' ), SUBSTR( q.query, 1, 4000 ) ) " )
                    .append( " WHEN LOCATE( ( '''' || tr.tableFrom || '''' ), SUBSTR( q.query, 1, 4000 ) ) > 0 THEN LOCATE( ( '''' || tr.tableFrom || '''' ), SUBSTR( q.query, 1, 4000 ) ) " )
                    .append( " WHEN LOCATE( ( tr.tableFrom || '.redir' ), SUBSTR( q.query, 1, 4000 ) ) > 0 THEN LOCATE( ( tr.tableFrom || '.redir' ), SUBSTR( q.query, 1, 4000 ) ) " )
                    .append( " ELSE NULL END AS \"dummy\" " )
                    .append( " FROM entities e " )
                    .append( "    INNER JOIN queries q ON q.ID = " ).append( queryId )
                    .append( "   INNER JOIN table_refs tr ON ( tr.tableTo = e.name AND tr.columnsTo = e.primaryKeyColumn OR tr.tableTo IS NULL AND tr.columnsTo IS NULL ) " )
                    .append( "          AND ( LOCATE( tr.tableFrom, SUBSTR( q.query, 1, 4000 ) ) > 0 AND ( LOCATE( ( ';' || tr.tableFrom || ';' ), SUBSTR( q.query, 1, 4000 ) ) > 0 OR LOCATE( ( '\"' || tr.tableFrom || '\"' ), SUBSTR( q.query, 1, 4000 ) ) > 0 OR LOCATE( ( '''' || tr.tableFrom || '''' ), SUBSTR( q.query, 1, 4000 ) ) > 0 OR LOCATE( ( tr.tableFrom || '.redir' ), SUBSTR( q.query, 1, 4000 ) ) > 0 )" )
                    .append( "             OR q.name = '" ).append( "All records" ).append( "' AND ( q.query = ' ' OR q.query = '' ) )" )
                    .append( '\n' )
                    .append( "   INNER JOIN entities ec ON ec.name = tr.tableFrom AND ec.type IN ( '" ).append( "collection" )
                    .append( "', '" ).append( "genericCollection" ).append( "' ) " )
                    .append( "   INNER JOIN operations o ON tr.tableFrom = o.table_name AND o.table_name != e.name " )
                    .append( "       AND o.requiredRecordSetSize = 0 AND o.name != 'Explain Plan' " )
                    .append( "   LEFT JOIN newsletters nl ON nl.operationID = o.ID " )
                    .append( "   LEFT JOIN icons oicon ON oicon.ownerID = ( 'operations.' || RTRIM( CAST( o.ID AS CHAR(20) ) ) ) " )
                    .append( "   LEFT JOIN localizedMessages lmo ON lmo.langCode = '" ).append( user.getLocale().getLanguage() )
                    .append( "' AND o.table_name = lmo.entity AND lmo.messageKey = o.name " )
                    .append( "   LEFT JOIN contexts ctx ON o.contextID = ctx.ID " )
                    .append( "   LEFT JOIN operations_per_role opr ON o.ID = opr.operID AND opr.role_name in " ).append( user.getRoleList() )
                    .append( "   LEFT JOIN operations_per_user opu ON o.ID = opu.operID AND " ).append( usersWhereClause )
                    .append( "   LEFT JOIN localizedMessages lme ON lme.langCode = '" ).append( user.getLocale().getLanguage() )
                    .append( "' AND ec.name = lme.entity AND lme.topic = '" ).append( "displayName" ).append( "' AND lme.messageKey = ec.displayName " )
                    .append( " WHERE e.name = '" ).append( table ).append( "' AND nl.ID IS NULL " )
                    .append( "AND ( ctx.ID IS NULL OR ctx.name = '" ).append( context ).append( "' ) " )
                    .append( "AND " ).append( excludeFromCommaList( "o.notSupported", platform ) )
                    .append( "AND ( opr.operID IS NOT NULL OR opu.operID IS NOT NULL) " )
                    .append( " ORDER BY CASE " )
                    .append( " WHEN LOCATE( ( ';' || tr.tableFrom || ';' ), SUBSTR( q.query, 1, 4000 ) ) > 0 THEN LOCATE( ( ';' || tr.tableFrom || ';' ), SUBSTR( q.query, 1, 4000 ) ) " )
                    .append( " WHEN LOCATE( ( '\"' || tr.tableFrom || '\"' ), SUBSTR( q.query, 1, 4000 ) ) > 0 THEN LOCATE( ( '\"' || tr.tableFrom || '\"' ), SUBSTR( q.query, 1, 4000 ) ) " )
                    .append( " WHEN LOCATE( ( '''' || tr.tableFrom || '''' ), SUBSTR( q.query, 1, 4000 ) ) > 0 THEN LOCATE( ( '''' || tr.tableFrom || '''' ), SUBSTR( q.query, 1, 4000 ) ) " )
                    .append( " WHEN LOCATE( ( tr.tableFrom || '.redir' ), SUBSTR( q.query, 1, 4000 ) ) > 0 THEN LOCATE( ( tr.tableFrom || '.redir' ), SUBSTR( q.query, 1, 4000 ) ) " )
                    .append( " ELSE NULL END, o.ID " ).toString() );
        }

    }

    /**
     * Lists the views the user's roles can open, grouped by what owner asks for. Each branch
     * stores an open cursor in the inherited resultSet.
     */
    public static class Db2AccessibleViewsList extends BaseViewList implements ActionOutput {

        public Db2AccessibleViewsList( DatabaseSession session, UserContext user, String context,
                                   String platform ) {
            super( session, user, context, platform );
        }

        /**
         * "table" lists the top-level views of table entities. "dictionary" or "metadata" lists
         * the "All records" view of each entity of that type. "default" lists the views marked as
         * default for the user's roles. Any other value is taken as a numeric category id; a
         * non-integer makes numericSqlValue throw SQLException.
         */
        public void selectCategory( final String owner )
                throws SQLException {
            String query = null;
            String language = user.getLocale().getLanguage();
            if ( "table".equals( owner ) ) {
                query = new StringBuffer().append( "SELECT DISTINCT " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.ID AS \"Id\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   COALESCE( lme.message, e.displayName, e.name ) AS \"Entity\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   eicon.ID AS \"entityIconID\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   e.name AS \"Table\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.name AS \"View\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.newDataCheckQuery AS \"newDataCheckQuery\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   COALESCE( lmq_m.message, q.menuName, lmq.message, q.name ) AS \"viewName\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   vicon.ID AS \"viewIconID\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.isSecure AS \"isSecure\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.isSlow AS \"isSlow\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.isCacheable AS \"isCacheable\", " ).toString();
                // startCategory is filled only when the role grant says the view is
                // categorized-only. It then carries the entity's root category id, meaning the
                // category whose parentID is 0 or NULL.
                query = new StringBuffer().append( query )
                        .append( "   CASE WHEN qpr.isCategorizedOnly = 'yes' THEN cat.ID ELSE NULL END AS \"startCategory\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   CASE WHEN q.type = 'static' THEN q.query ELSE NULL END AS \"staticLink\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   COALESCE( lmsd.message, q.shortDescription, lmq.message, q.name ) AS \"shortDescription\", " ).toString();
                // The Insert operation's id and name are exposed only when one of the user's roles
                // is granted that operation.
                query = new StringBuffer().append( query )
                        .append( "   CASE WHEN opr.operID IS NOT NULL THEN o.ID ELSE NULL END AS \"insertOpId\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   CASE WHEN opr.operID IS NOT NULL THEN COALESCE( lmo.message, o.name ) ELSE NULL END AS \"insertOpName\", " ).toString( );
                // The Filter operation becomes the search operation only when it is attached to
                // this view, is granted to a role, and the view has no parameter operation.
                query = new StringBuffer().append( query )
                        .append( "   CASE WHEN par.ID IS NULL AND fopq.operID IS NOT NULL AND ( fopr.operID IS NOT NULL ) THEN fo.ID ELSE NULL END AS \"searchOpId\", " ).toString( );
                query = new StringBuffer().append( query )
                        .append( "   par.ID AS \"paramOpId\", " ).toString( );
                // POSSTR searches the parameter operation's code for the marker text and reports
                // the marker when it is found.
                query = new StringBuffer().append( query )
                        .append( "   CASE WHEN POSSTR( par.code, 'isSplitParamOperation()' ) > 0 THEN 'isSplitParamOperation()' ELSE NULL END AS \"paramOpCode\", " ).toString( );
                // e.displayName is repeated as "ignore1" because DB2 requires ORDER BY columns of
                // a SELECT DISTINCT to appear in the select list.
                query = new StringBuffer().append( query )
                        .append( "   e.displayName AS \"ignore1\" " ).toString();
                query = new StringBuffer().append( query )
                        .append( " FROM entities e " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     INNER JOIN queries q ON e.name = q.table_name " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN icons eicon ON eicon.ownerID = ( 'entities.' || e.name ) " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN categories cat ON e.name = cat.entity AND ( cat.parentID = 0 OR cat.parentID IS NULL ) " )
                        .append( " " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN operations o ON e.name = o.table_name AND o.name = 'Insert' " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN localizedMessages lmo ON lmo.langCode = '" ).append( language )
                        .append( "' AND o.table_name = lmo.entity AND lmo.topic = '" ).append( "operationName" )
                        .append( "' AND lmo.messageKey = o.name " ).toString();
               query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN operations_per_role opr ON o.ID = opr.operID and opr.role_name in " ).append( user.getRoleList() ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN localizedMessages lme ON lme.langCode = '" ).append( language )
                        .append( "' AND e.name = lme.entity AND lme.topic = '" ).append( "displayName" )
                        .append( "' AND lme.messageKey = e.displayName " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN icons vicon ON vicon.ownerID = ( 'queries.' || RTRIM( CAST( q.ID AS CHAR( 20 ) ) ) ) " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN contexts ctx ON q.contextID = ctx.ID " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN operations par ON q.table_name = par.table_name AND q.paramOperID = par.ID " ).toString( );
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN localizedMessages lmq ON lmq.langCode = '" ).append( language )
                        .append( "' AND q.table_name = lmq.entity AND lmq.topic = '" ).append( "viewName" )
                        .append( "' AND lmq.messageKey = q.name " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN localizedMessages lmq_m ON lmq_m.langCode = '" ).append( language )
                        .append( "' AND q.table_name = lmq_m.entity AND lmq_m.topic = '" ).append( "viewMenuName" )
                        .append( "' AND lmq_m.messageKey = q.menuName " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN localizedMessages lmsd ON lmsd.langCode = '" ).append( language )
                        .append( "' AND q.table_name = lmsd.entity AND lmsd.topic = '" ).append( "viewShortDescription" )
                        .append( "' AND lmsd.messageKey = q.shortDescription " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN operations fo ON e.name = fo.table_name AND fo.name = 'Filter' " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN operations_per_query fopq ON fo.ID = fopq.operID AND q.ID = fopq.queryID " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN operations_per_role fopr ON fo.ID = fopr.operID AND fopr.role_name IN " ).append( user.getRoleList() ).toString();
                // queries_per_role joins by comma, and its rows are narrowed later by the WHERE
                // condition on qpr.queryID and qpr.role_name.
                query = new StringBuffer().append( query )
                        .append( ", queries_per_role qpr " ).toString();
                query = new StringBuffer().append( query )
                        .append( " WHERE e.type IN ( 'table' ) " ).toString();
                query = new StringBuffer().append( query )
                        .append( "    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) " ).toString();
                query = new StringBuffer().append( query )
                        .append( "    AND q.categoryID IS NULL " ).toString();
                query = new StringBuffer().append( query )
                        .append( "    AND ( ctx.ID IS NULL OR ctx.name = '" ).append( context ).append( "' ) " ).toString();
                query = new StringBuffer().append( query )
                        .append( "    AND " ).append( excludeFromCommaList( "q.notSupported", platform ) ).toString( );
                query = new StringBuffer().append( query )
                        .append( "    AND qpr.queryID = q.ID AND qpr.role_name in " ).append( user.getRoleList() ).toString( );
                query = new StringBuffer().append( query )
                        .append( " ORDER BY e.displayName, q.ID" ).toString( );
                resultSet = session.executeQuery( query );
            } else if ( "dictionary".equals( owner ) || "metadata".equals( owner ) ) {
                query = new StringBuffer().append( "SELECT DISTINCT q.ID AS \"Id\", " )
                        .append( "COALESCE( lme.message, e.displayName ) AS \"Entity\", " )
                        .append( "eicon.ID AS \"entityIconID\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   e.name AS \"Table\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   CASE WHEN fopq.operID IS NOT NULL AND ( fopr.operID IS NOT NULL ) THEN fo.ID ELSE NULL END AS \"searchOpId\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.isSecure AS \"isSecure\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.isSlow AS \"isSlow\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.isCacheable AS \"isCacheable\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( " e.displayName AS \"ignore1\" " ).toString();
                query = new StringBuffer().append( query )
                        .append( " FROM entities e " ).toString();
                query = new StringBuffer().append( query )
                        .append( "  INNER JOIN queries q ON q.table_name = e.name " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN icons eicon ON eicon.ownerID = ( 'entities.' || e.name ) " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN localizedMessages lme ON lme.langCode = '" ).append( language )
                        .append( "' AND e.name = lme.entity AND lme.topic = '" ).append( "displayName" )
                        .append( "' AND lme.messageKey = e.displayName " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN contexts ctx ON q.contextID = ctx.ID " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN operations fo ON e.name = fo.table_name AND fo.name = 'Filter' " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN operations_per_query fopq ON fo.ID = fopq.operID AND q.ID = fopq.queryID " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN operations_per_role fopr ON fo.ID = fopr.operID AND fopr.role_name IN " ).append( user.getRoleList() ).toString( );
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN operations_per_user fopu ON fo.ID = fopu.operID AND fopu.user_name = '" ).append( SqlUtil.escapeString( session, user.getUserName() ) ).append( "' " ).toString();
                query = new StringBuffer().append( query )
                        .append( " , queries_per_role qr " ).toString();
                // owner can only be "dictionary" or "metadata" here, because this branch is
                // entered only on those two values.
                query = new StringBuffer().append( query )
                        .append( " WHERE e.type = '" ).append( owner ).append( "' AND qr.queryID = q.ID " ).toString( );
                query = new StringBuffer().append( query )
                        .append( "     AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     AND ( ctx.ID IS NULL OR ctx.name = '" ).append( context ).append( "' ) " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     AND " ).append( excludeFromCommaList( "q.notSupported", platform ) ).toString();
                query = new StringBuffer().append( query )
                        .append( "     AND qr.role_name IN " ).append( user.getRoleList() ).toString();
                query = new StringBuffer().append( query )
                        .append( "     AND q.name = 'All records'" ).toString();
                // The dictionary list is sorted by the second column (the localized entity name)
                // and then by the first column (the view id). The metadata list is sorted by the
                // raw display name instead.
                if ( "dictionary".equals( owner ) ) {
                    query = new StringBuffer().append( query )
                            .append( " ORDER BY 2, 1 " ).toString( );
                } else {
                    query = new StringBuffer().append( query )
                            .append( " ORDER BY e.displayName, q.ID " ).toString( );
                }
                resultSet = session.executeQuery( query );
            } else if ( "default".equals( owner ) ) {
                // There is no DISTINCT in this branch, so a view marked as default for several of
                // the user's roles appears once for each such role.
                query = new StringBuffer().append( "SELECT " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.ID AS \"Id\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.table_name AS \"Table\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.isSecure AS \"isSecure\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.isSlow AS \"isSlow\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.isCacheable AS \"isCacheable\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   CASE WHEN q.type = 'static' THEN q.query ELSE NULL END AS \"staticLink\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   par.ID AS \"paramOpId\", " ).toString( );
                query = new StringBuffer().append( query )
                        .append( "   CASE WHEN LOCATE( par.code, 'isSplitParamOperation()' ) > 0 THEN 'isSplitParamOperation()' ELSE NULL END AS \"paramOpCode\" " ).toString( );
                query = new StringBuffer().append( query )
                        .append( " FROM queries_per_role qpr " ).toString();
                query = new StringBuffer().append( query )
                        .append( ", queries q " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN contexts ctx ON q.contextID = ctx.ID " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN operations par ON q.table_name = par.table_name AND q.paramOperID = par.ID " ).toString( );
                query = new StringBuffer().append( query )
                        .append( " WHERE q.categoryID IS NULL AND qpr.isDefault = 'yes' " ).toString( );
                query = new StringBuffer().append( query )
                        .append( "    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) " ).toString();
                query = new StringBuffer().append( query )
                        .append( "    AND ( ctx.ID IS NULL OR ctx.name = '" ).append( context ).append( "' ) " ).toString();
                query = new StringBuffer().append( query )
                        .append( "    AND " ).append( excludeFromCommaList( "q.notSupported", platform ) ).toString( );
                query = new StringBuffer().append( query )
                        .append( "    AND qpr.queryID = q.ID AND qpr.role_name in " ).append( user.getRoleList() ).toString( );
                // Administrator is mapped to '000' and Guest to 'zzz', so their defaults sort
                // before and after typical role names. Example: roles Sales, Guest and
                // Administrator come out as Administrator, Sales, Guest.
                query = new StringBuffer().append( query )
                        .append( " ORDER BY CASE qpr.role_name WHEN 'Administrator' THEN '000'" )
                        .append( " WHEN 'Guest' THEN 'zzz'" )
                        .append( " ELSE qpr.role_name END" ).toString( );
                resultSet = session.executeQuery( query );
            } else { // List views inside given category
                query = new StringBuffer().append( "SELECT DISTINCT " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.ID AS \"Id\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   COALESCE( lme.message, e.displayName, e.name ) AS \"Entity\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   eicon.ID AS \"entityIconID\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   e.name AS \"Table\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.name AS \"View\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   COALESCE( lmq_m.message, q.menuName, lmq.message, q.name ) AS \"viewName\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   vicon.ID AS \"viewIconID\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.isSecure AS \"isSecure\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.isSlow AS \"isSlow\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   q.isCacheable AS \"isCacheable\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   COALESCE( lmsd.message, q.shortDescription, lmq.message, q.name ) AS \"shortDescription\", " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   par.ID AS \"paramOpId\", " ).toString( );
                query = new StringBuffer().append( query )
                        .append( "   CASE WHEN LOCATE( par.code, 'isSplitParamOperation()' ) > 0 THEN 'isSplitParamOperation()' ELSE NULL END AS \"paramOpCode\", " ).toString( );
                query = new StringBuffer().append( query )
                        .append( "   e.displayName AS \"ignore1\" " ).toString();
                query = new StringBuffer().append( query )
                        .append( " FROM entities e " ).toString();
                query = new StringBuffer().append( query )
                        .append( "   INNER JOIN queries q ON q.table_name = e.name " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN icons eicon ON eicon.ownerID = ( 'entities.' || e.name ) " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN localizedMessages lme ON lme.langCode = '" ).append( language )
                        .append( "' AND e.name = lme.entity AND lme.topic = '" ).append( "displayName" )
                        .append( "' AND lme.messageKey = e.displayName " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN contexts ctx ON q.contextID = ctx.ID " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN icons vicon ON vicon.ownerID = ( 'queries.' || RTRIM( CAST( q.ID AS CHAR( 20 ) ) ) ) " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN operations par ON q.table_name = par.table_name AND q.paramOperID = par.ID " ).toString( );
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN localizedMessages lmq ON lmq.langCode = '" ).append( language )
                        .append( "' AND q.table_name = lmq.entity AND lmq.topic = '" ).append( "viewName" )
                        .append( "' AND lmq.messageKey = q.name " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN localizedMessages lmq_m ON lmq_m.langCode = '" ).append( language )
                        .append( "' AND q.table_name = lmq_m.entity AND lmq_m.topic = '" ).append( "viewMenuName" )
                        .append( "' AND lmq_m.messageKey = q.menuName " ).toString();
                query = new StringBuffer().append( query )
                        .append( "     LEFT JOIN localizedMessages lmsd ON lmsd.langCode = '" ).append( language )
                        .append( "' AND q.table_name = lmsd.entity AND lmsd.topic = '" ).append( "viewShortDescription" )
                        .append( "' AND lmsd.messageKey = q.shortDescription " ).toString();
                query = new StringBuffer().append( query )
                        .append( ", queries_per_role qpr " ).toString();
                query = new StringBuffer().append( query )
                        .append( " WHERE e.type IN ( 'table' ) " ).toString();
                query = new StringBuffer().append( query )
                        .append( "    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) " ).toString();
                // The owner text is used as the category id; numericSqlValue turns " 7 " into 7
                // and rejects anything that is not an integer.
                query = new StringBuffer().append( query )
                        .append( "    AND q.categoryID = " ).append( numericSqlValue( owner ) ).toString( );
                query = new StringBuffer().append( query )
                        .append( "    AND ( ctx.ID IS NULL OR ctx.name = '" ).append( context ).append( "' ) " ).toString();
                query = new StringBuffer().append( query )
                        .append( "    AND " ).append( excludeFromCommaList( "q.notSupported", platform ) ).toString( );
                query = new StringBuffer().append( query )
                        .append( "    AND qpr.queryID = q.ID AND qpr.role_name in " ).append( user.getRoleList() ).toString( );
                query = new StringBuffer().append( query )
                        .append( " ORDER BY e.displayName, q.ID" ).toString( );
                resultSet = session.executeQuery( query );
            }
        }

    }
}
