/*
 * Turns a table's rows into a downloadable SQL script of INSERT statements. The action builds a
 * ".sql" URL that carries the table name in "_t_". On SQL Server it also returns a parameters bean
 * whose included flag adds the collections flag to that URL. The nested servlet then loads the
 * collection tables linked to the table and streams one INSERT per row. When the flag is present,
 * each row is followed by INSERTs for its matching collection rows. In those, the link column
 * becomes an IDENT_CURRENT expression and binary columns become hex literals.
 */
package com.solravio.actions;

import com.solravio.core.AbstractAction;
import com.solravio.core.BaseServlet;
import com.solravio.core.DatabaseSession;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.query.PagedQueryIterator;
import com.solravio.beans.BeanInfoEx;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.JDBCRecordAdapter;
import com.solravio.beans.PropertyDescriptorEx;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExportTablePage extends AbstractAction {

    private static LoggingHandle log = Logger.getHandle("com.solravio.actions.ExportTablePage");
    /**
     * Shared between the two action methods: execute sets included on SQL Server and
     * getRedirectUrl reads it, so execute has to run first on the same instance for the flag to
     * reach the URL.
     */
    private ExportTableParametersInfo exportParams = new ExportTableParametersInfo();

    /**
     * Serves both as the URL parameter name and as the bean property name; the servlet only checks
     * that the parameter is present.
     */
    public static final String WITH_COLL_PARAM = "withColl";

    /**
     * Builds the export URL, adding the collections flag when requested
     * @return export URL
     */
    
    public String getRedirectUrl() {
        // keys[0] is used both as the path base and as the table name; e.g. keys[0] "orders" gives
        // "orders.sql?_t_=orders", and the servlet later takes "orders.sql" as the download file
        // name.
        String url = keys[0] + ".sql?" + "_t_" + "=" + keys[0];
        // Continuing the example, an included flag yields "orders.sql?_t_=orders&withColl=true".
        if (exportParams.getIncluded()) {
            url += "&" + WITH_COLL_PARAM + "=true";
        }
        return url;
    }

    public Object execute(Writer out, DatabaseSession session, Map params)
            throws Exception {
        
        super.execute(out, session, params);
        // Only SQL Server gets the bean and the collections flag; the collection rows the servlet
        // writes use IDENT_CURRENT, a SQL Server function. Other databases get null, and included
        // stays at its initial false.
        if (session.isSQLServer()) {
            exportParams.setIncluded(true);
            return exportParams;
        } else {
            return null;
        }
    }
    
    /**
     * The bean of the export's parameters: whether the rows of the table's collections go too.
     */
    public static class Parameters {
        /**
         * Matches the property name that initProperties registers through WITH_COLL_PARAM.
         */
        private boolean withColl;

        public boolean isWithColl() {
            return withColl;
        }

        public void setWithColl(boolean withColl) {
            this.withColl = withColl;
        }
    }

    /**
     * Describes the Parameters bean for the form, and separately carries the included flag, which
     * is not a bean property.
     */
    public static class ExportTableParametersInfo extends BeanInfoEx {

        /**
         * Cached Class shared by every instance; the constructor fills it on first construction
         * and reuses it afterwards.
         */
        private static Class parametersClass;

        private boolean included;

        public ExportTableParametersInfo() {
            // Bean class is resolved by name on first use
            super(parametersClass == null
                    ? (parametersClass = findClass("com.solravio.actions.ExportTablePage$Parameters"))
                    : parametersClass, null);
        }

        /**
         * Only a static helper can run inside the super(...) argument, and a try block is not
         * allowed there, so the checked exception is rethrown as an Error carrying the cause.
         */
        private static Class findClass(String name) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
            }
        }

        public void initProperties() throws Exception {
            // Registers withColl as the single property of the described bean.
            PropertyDescriptorEx descr = new PropertyDescriptorEx(WITH_COLL_PARAM, beanClass);
            // Lets the form submit the property without a value.
            descr.setCanBeNull(true);
            add(descr, "Include collections", "Include collections into exported data");
        }

        public boolean getIncluded() {
            return this.included;
        }

        public void setIncluded(boolean included) {
            this.included = included;
        }
    }

    /**
     * Retrieves data to export
     */
    public static class ExportTableServlet extends BaseServlet {

        /**
         * Returns information about servlet
         */
        public String getServletInfo() {
            return "Export Servlet";
        }

        /**
         * Streams INSERT statements for the table named by the "_t_" parameter,
         * optionally followed by the rows of its collections.
         * The request path is used as the name of the downloaded file.
         */
        protected void doGet(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
            try {
                // Session, user context and parsed parameters all come from the request through
                // BaseServlet helpers.
                DatabaseSession session = getDatabaseSession(request);
                UserContext userContext = getUserContext(request);        
                RequestParams params = getRequestParams(request);
                
                // Content type and the Content-Disposition header are set before getWriter, while
                // the response can still take headers.
                prepareResponse(request, response, "text/sql");
                // Strips the leading slash of the servlet path, e.g. "/orders.sql" becomes
                // "orders.sql".
                String fileName = params.getServletPath().substring(1);
                response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
                Writer out = response.getWriter();
                
                try {
                    // Table name as placed in "_t_" by the action's redirect URL.
                    String tableName = params.get("_t_");
                    // Primary key column used both for each row's INSERT and as the value that
                    // collection rows are matched against.
                    String primaryKeyColumn = SqlUtil.getPrimaryKey(session, tableName);

                    // Only presence is tested, so any value of the parameter turns on the
                    // collection export.
                    boolean withColl = params.get(WITH_COLL_PARAM) != null;
                    Logger.warn(log, "ExportTable called for " + tableName + " !!!");

                    /*
                    Creating string buffer containing all collections attached to
                    the table for export.
                     */

                    StringBuffer buf = new StringBuffer();

                    // First lookup: entities whose reference points at this table's primary key
                    // column; "me" is the exported table's own entity row.
                    buf.append("SELECT ");
                    buf.append("   e.primaryKeyColumn AS \"epk\", ");
                    buf.append("   e.name AS \"ename\", ");
                    buf.append("   e.type AS \"etype\", ");
                    buf.append("   tr.columnsTo AS \"columnsTo\", ");
                    buf.append("   tr.columnsFrom AS \"columnsFrom\" ");

                    buf.append("FROM table_refs tr, entities e, entities me ");
                    buf.append("WHERE tr.tableTo = '").append(SqlUtil.escapeString(session, tableName)).append("' AND me.name = tr.tableTo ");
                    buf.append("    AND e.name = tr.tableFrom AND me.primaryKeyColumn = tr.columnsTo ");

                    ResultSet rs = session.executeQuery(buf.toString());
                    ArrayList collections = new ArrayList();

                    // Only references from entities of type "collection" are kept here.
                    while (rs.next()) {

                        String type = rs.getString("etype");
                        if (!"collection".equals(type))
                            continue;

                        // Layout shared by both lookups: [0] collection table, [1] its primary
                        // key, [2] its type, [3] its link column (columnsFrom), [4] columnsTo.
                        String[] collection = new String[5];
                        collection[0] = rs.getString("ename");
                        collection[1] = rs.getString("epk");
                        collection[2] = type;
                        collection[3] = rs.getString("columnsFrom");
                        collection[4] = rs.getString("columnsTo");

                        collections.add(collection);
                    }

                    // Closed before rs is reused for the second lookup.
                    session.closeResultSet(rs);

                    buf = new StringBuffer();
                    buf.append("SELECT ");
                    buf.append("   e.primaryKeyColumn AS \"epk\", ");
                    buf.append("   e.name AS \"ename\", ");
                    buf.append("   e.type AS \"etype\", ");
                    buf.append("   tr.columnsTo AS \"columnsTo\", ");
                    buf.append("   tr.columnsFrom AS \"columnsFrom\" ");

                    // Second lookup: references with no target table or column, not tied to this
                    // table, of which only "genericCollection" entities are kept.
                    buf.append("FROM table_refs tr, entities e ");
                    buf.append("WHERE e.name = tr.tableFrom ");
                    buf.append("AND tr.tableTo IS NULL AND tr.columnsTo IS NULL ");

                    rs = session.executeQuery(buf.toString());

                    while (rs.next()) {

                        String type = rs.getString("etype");
                        if (!"genericCollection".equals(type))
                            continue;

                        String[] collection = new String[5];
                        collection[0] = rs.getString("ename");
                        collection[1] = rs.getString("epk");
                        collection[2] = type;
                        collection[3] = rs.getString("columnsFrom");
                        collection[4] = rs.getString("columnsTo");

                        collections.add(collection);
                    }

                    session.closeResultSet(rs);
                    
                    // Reads the whole table, with the table name quoted through the session's
                    // dialect.
                    ResultSet dataRs = session.executeQuery("SELECT * FROM " + session.getDialect().quoteIdentifier(tableName));
                    try {
                    // Items are read as DynamicPropertySet values, one per table row.
                    Iterator iter = new PagedQueryIterator(dataRs, userContext, null, session, 0L, Long.MAX_VALUE, 0, Long.MAX_VALUE);

                    /*
                    Iterating through resultset and building new resultsets
                    filtered by parents' primary key.
                     */

                    while (iter.hasNext()) {

                        DynamicPropertySet object = (DynamicPropertySet) iter.next();
                        // A new BeanCreator per row turns that row's property set into INSERT text
                        // for the exported table.
                        BeanCreator creator = new BeanCreator();
                        creator.setOperation("Insert");

                        creator.initialize("HTML", userContext, tableName, primaryKeyColumn,
                                new String[0], null, null);

                        creator.setIncludeNulls(true);

                        creator.propertySet = object;

                        // Each statement ends with ";\n", so the script runs statement by
                        // statement.
                        out.write(creator.toSql(session, true));
                        out.write(";\n");

                        if (withColl) {

                            for (int x = 0; x < collections.size(); x++) {

                                String[] collection = (String[])collections.get(x);
                                // The collection type decides how the link value is written, both
                                // in the lookup below and in the identity expression later.
                                boolean isGenericCollection = "genericCollection".equals(collection[2]);

                                if (isGenericCollection) {

                                    buf = new StringBuffer();
                                    buf.append("SELECT * FROM ").append(session.getDialect().quoteIdentifier(collection[0]));
                                    // Generic collections store "table.key" in their link column,
                                    // e.g. "orders.42" for the row with key 42.
                                    buf.append(" WHERE ").append(session.getDialect().quoteIdentifier(collection[3])).append(" = '").append(SqlUtil.escapeString(session, tableName + "." + object.getValue(primaryKeyColumn))).append("'");

                                } else {

                                    buf = new StringBuffer();
                                    buf.append("SELECT * FROM ").append(session.getDialect().quoteIdentifier(collection[0]));
                                    // Plain collections store the parent's key itself, e.g. "42".
                                    buf.append(" WHERE ").append(session.getDialect().quoteIdentifier(collection[3])).append(" = '").append(SqlUtil.escapeString(session, String.valueOf(object.getValue(primaryKeyColumn)))).append("'");

                                }

                                // rs is reused for every collection and closed after its rows are
                                // written.
                                rs = session.executeQuery(buf.toString());

                                Iterator collIter = new PagedQueryIterator(rs, userContext, null, session, 0L, Long.MAX_VALUE, 0, Long.MAX_VALUE);

                                while (collIter.hasNext()) {

                                    JDBCRecordAdapter obj = (JDBCRecordAdapter)collIter.next();

                                    String identityExpr = null;
                                    String quotedIdentityExpr = null;

                                    if (isGenericCollection) {

                                        // On replay, this SQL expression yields "orders." plus the
                                        // last identity value of "orders". That ties the
                                        // collection row to the parent row inserted just before
                                        // it.
                                        identityExpr = "( '" + SqlUtil.escapeString(session, tableName) + ".' + CAST( IDENT_CURRENT( '" + SqlUtil.escapeString(session, tableName) + "' ) AS VARCHAR( 20 ) ) )";
                                        // Matches the text of the expression when it is written as
                                        // an escaped, quoted string literal; it is swapped back
                                        // for the bare expression after the INSERT is generated.
                                        quotedIdentityExpr = "'" + SqlUtil.escapeString(session, identityExpr) + "'";

                                    } else {

                                        // Plain collections link to the parent's new identity
                                        // value directly.
                                        identityExpr = "IDENT_CURRENT( '" + SqlUtil.escapeString(session, tableName) + "' )";
                                        quotedIdentityExpr = "'" + SqlUtil.escapeString(session, identityExpr) + "'";

                                    }

                                    // Overwrites the link column, so the exported key value is
                                    // replaced by the expression.
                                    obj.setValue(collection[3], identityExpr);

                                    // buf1 starts as "0x"; a length of 2 later means no bytes were
                                    // read.
                                    StringBuffer buf1 = new StringBuffer("0x");
                                    ArrayList hexValues = new ArrayList();

                                    for (Iterator iter1 = obj.propertyIterator(); iter1.hasNext();) {

                                        DynamicProperty property = (DynamicProperty)iter1.next();

                                        String name = property.getName();
                                        // The column type comes from the collection query's
                                        // metadata, looked up through the column index of the
                                        // property name.
                                        int type = rs.getMetaData().getColumnType(obj.getColumnIndex(name));

                                        // Only properties without a value are examined; of those,
                                        // non-binary ones are skipped and binary ones are read as
                                        // a stream.
                                        if (property.getValue() == null) {

                                            if (type != Types.BLOB && type != Types.BINARY && type != Types.VARBINARY && type != Types.LONGVARBINARY) {
                                                continue;
                                            }

                                            InputStream stream = rs.getBinaryStream(name);

                                            if (stream == null) {
                                                continue;
                                            }

                                            // Resets to "0x" for each binary column, so bytes from
                                            // an earlier column don't carry over.
                                            buf1.setLength(2);
                                            byte[] buffer = new byte[4096];

                                            int len;

                                            while ((len = stream.read(buffer)) != -1) {

                                                for (int p = 0; p < len; p++) {

                                                    // Each byte becomes two uppercase hex digits: byte
                                                    // -1 gives 0xff & -1 = 255, which is "FF"; byte 10
                                                    // gives "a", then "A", then "0A".
                                                    String s = Integer.toHexString(0xff & buffer[p]).toUpperCase();

                                                    if (s.length() < 2) {
                                                        s = "0" + s;
                                                    }

                                                    buf1.append(s);
                                                }
                                            }

                                            // The hex text goes into the property and into
                                            // hexValues, so the quotes can be removed after the
                                            // INSERT is built.
                                            property.setValue(buf1.toString());
                                            hexValues.add(buf1.toString());
                                        }
                                    }

                                    creator = new BeanCreator();
                                    creator.setOperation("Insert");

                                    creator.initialize("HTML", userContext, collection[0], collection[1],
                                            new String[0], null, null);

                                    creator.setIncludeNulls(true);

                                    creator.propertySet = obj;
                                    String insertSql = creator.toSql(session, true);
                                    // Turns the quoted literal back into the bare expression, so
                                    // the database evaluates it instead of storing its text.
                                    insertSql = SqlUtil.replace(insertSql, quotedIdentityExpr, identityExpr, "");

                                    for (int h = 0; h < hexValues.size(); h++) {

                                        String hexLiteral = (String) hexValues.get(h);
                                        // A stream with no bytes yields just "0x", and that value
                                        // is left quoted.
                                        if (hexLiteral.length() == 2) {
                                            continue;
                                        }
                                        String quotedHexLiteral = "'" + hexLiteral + "'";

                                        // Removes the quotes around each hex value, e.g.
                                        // "'0x0AFF'" becomes 0x0AFF, a binary literal.
                                        insertSql = SqlUtil.replace(insertSql, quotedHexLiteral, hexLiteral, "");
                                    }

                                    out.write(insertSql);
                                    out.write(";\n");
                                }
                                session.closeResultSet(rs);
                            }
                        }
                        // A blank line follows each parent row together with its collection rows.
                        out.write("\n");
                    }
                    } finally {
                        // The table's result set is closed whether the row loop finishes or
                        // throws.
                        session.closeResultSet(dataRs);
                    }
                } catch (Throwable t) {
                    // Exceptions reach the outer handler to be logged and wrapped, while Errors
                    // pass through unchanged.
                    throw t;
                }
            } catch(Exception e){
                log("Unable to export data", e);
                // Any export failure reaches the container as a ServletException that keeps the
                // original as its cause.
                throw new ServletException("Unable to export data", e);
            }

        }

        protected long getLastModified(HttpServletRequest req) {
            // -1 tells the servlet container the modification time is unknown, so every GET is
            // served fresh.
            return -1;
        }
    }
}
