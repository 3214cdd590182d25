package com.solravio.core;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers over a DatabaseSession: SQL literals, metadata, settings, messages and rows.
 */
public final class SqlUtil {
    private SqlUtil() {
    }

    /**
     * Escapes a value for use inside a quoted SQL string literal: ' becomes '', and on MySQL a
     * backslash becomes two. The caller writes the quotes.
     */
    public static String escapeString(DatabaseSession session, String value) {
        if (value != null && session != null && session.getDialect() instanceof com.solravio.database.MySQLDialect) {
            value = value.replace("\\", "\\\\");
        }
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * True for null and for a value whose text is blank.
     */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().length() == 0;
    }

    /**
     * Replaces every occurrence of from in text by to; an empty from leaves text unchanged.
     */
    public static String replace(String text, String from, String to, String unused) {
        if (text == null || from == null || from.length() == 0) {
            return text;
        }
        return text.replace(from, to);
    }

    /**
     * When token opens a parenthesised group or a quoted literal, consumes the tokens up to its
     * end and returns true; otherwise returns false and consumes nothing.
     */
    public static boolean skipParenthesized(String token, StringTokenizer tokens) {
        int depth = depth(token);
        boolean quoted = quotes(token) % 2 == 1;
        if (depth <= 0 && !quoted) {
            return false;
        }
        while ((depth > 0 || quoted) && tokens.hasMoreTokens()) {
            String next = tokens.nextToken();
            depth += depth(next);
            if (quotes(next) % 2 == 1) {
                quoted = !quoted;
            }
        }
        return true;
    }

    private static int depth(String token) {
        int d = 0;
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (c == '(') d++;
            else if (c == ')') d--;
        }
        return d;
    }

    private static int quotes(String token) {
        int n = 0;
        for (int i = 0; i < token.length(); i++) {
            if (token.charAt(i) == '\'') n++;
        }
        return n;
    }

    /**
     * sql with clause in place of its top-level WHERE, and the WHERE's own condition, up to a
     * top-level GROUP, HAVING, ORDER or LIMIT, in parentheses, so that a category filter ending in
     * AND keeps an OR of the view's condition inside it.
     */
    public static String spliceWhere(String sql, String clause) {
        int where = topLevelIndexOf(sql, "WHERE", 0);
        int end = sql.length();
        String[] ends = {"GROUP", "HAVING", "ORDER", "LIMIT"};
        for (int i = 0; i < ends.length; i++) {
            int at = topLevelIndexOf(sql, ends[i], where);
            if (at >= 0 && at < end) {
                end = at;
            }
        }
        return sql.substring(0, where) + clause + "( " + sql.substring(where + 5, end) + " ) " + sql.substring(end);
    }

    private static boolean isWordChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_';
    }

    private static int topLevelIndexOf(String sql, String word, int from) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0 && i >= from && sql.regionMatches(true, i, word, 0, word.length())
                    && (i == 0 || !isWordChar(sql.charAt(i - 1)))
                    && (i + word.length() == sql.length() || !isWordChar(sql.charAt(i + word.length())))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when sql has a UNION outside parentheses and quotes, so no limit can be appended.
     */
    public static boolean hasTopLevelUnion(String sql) {
        return topLevelIndexOf(sql, "UNION", 0) >= 0;
    }

    /**
     * "('a','b')", or "(1,2)" for numeric values.
     */
    public static String toInList(Collection values, boolean numeric) {
        StringBuffer sb = new StringBuffer("(");
        for (Iterator i = values.iterator(); i.hasNext();) {
            String v = String.valueOf(i.next());
            sb.append(numeric ? v : "'" + escapeString(null, v) + "'");
            if (i.hasNext()) sb.append(',');
        }
        return sb.append(')').toString();
    }

    public static String toInList(Object[] values, boolean numeric) {
        return toInList(Arrays.asList(values), numeric);
    }

    public static boolean tableExists(DatabaseSession session, String table) {
        try {
            return findTable(session.getConnection().getMetaData(), table) != null;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * The table's name as the database stores it, or null; only the tables of the session's own database count.
     */
    private static String findTable(DatabaseMetaData meta, String table) throws SQLException {
        ResultSet rs = meta.getTables(meta.getConnection().getCatalog(), null, null, new String[] {"TABLE", "VIEW"});
        try {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
                    return rs.getString("TABLE_NAME");
                }
            }
            return null;
        } finally {
            rs.close();
        }
    }

    /**
     * The columns of table (in any case, of the session's own database) by name in any case, each
     * with its field of DatabaseMetaData.getColumns (e.g. TYPE_NAME); none where there is no table.
     */
    public static Map getColumnFacts(DatabaseSession session, String table, String field) throws SQLException {
        Map result = new java.util.TreeMap(String.CASE_INSENSITIVE_ORDER);
        DatabaseMetaData meta = session.getConnection().getMetaData();
        String name = findTable(meta, table);
        if (name == null) {
            return result;
        }
        ResultSet rs = meta.getColumns(meta.getConnection().getCatalog(), null, name, null);
        try {
            while (rs.next()) {
                result.put(rs.getString("COLUMN_NAME"), rs.getObject(field));
            }
            return result;
        } finally {
            rs.close();
        }
    }

    public static boolean columnExists(DatabaseSession session, String table, String column) throws SQLException {
        return column != null && getColumnFacts(session, table, "COLUMN_NAME").containsKey(column);
    }

    /**
     * The primary key column of table: entities.primaryKeyColumn, else the database's key, else
     * "ID".
     */
    public static String getPrimaryKey(DatabaseSession session, String table) {
        try {
            List stored = queryList(session, "SELECT primaryKeyColumn FROM entities WHERE name = ?", table);
            if (!stored.isEmpty() && !isEmpty(stored.get(0))) {
                return (String) stored.get(0);
            }
            DatabaseMetaData meta = session.getConnection().getMetaData();
            String name = findTable(meta, table);
            if (name != null) {
                ResultSet rs = meta.getPrimaryKeys(meta.getConnection().getCatalog(), null, name);
                try {
                    if (rs.next()) {
                        return rs.getString("COLUMN_NAME");
                    }
                } finally {
                    rs.close();
                }
            }
        } catch (SQLException e) {
            // falls back to ID
        }
        return "ID";
    }

    /**
     * The table of an INSERT statement, or null for any other statement.
     */
    public static String extractTable(String insertSql) {
        StringTokenizer st = new StringTokenizer(insertSql, " \t\r\n(");
        if (st.countTokens() < 3 || !st.nextToken().equalsIgnoreCase("INSERT") || !st.nextToken().equalsIgnoreCase("INTO")) {
            return null;
        }
        return st.nextToken();
    }

    /**
     * Column 1 of each row of sql, as strings; args fill the ? parameters.
     */
    public static List queryList(DatabaseSession session, String sql, Object... args) throws SQLException {
        List result = new ArrayList();
        PreparedStatement ps = session.getConnection().prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        } finally {
            ps.close();
        }
        return result;
    }

    /**
     * Column 1 of each row as an array of the type of empty.
     */
    public static Object queryStrings(DatabaseSession session, String sql, String[] empty) throws SQLException {
        return queryList(session, sql).toArray(empty);
    }

    /**
     * Column 1 of each row mapped to the other columns of that row.
     */
    public static Map queryToMap(DatabaseSession session, String sql) throws SQLException {
        Map result = new LinkedHashMap();
        ResultSet rs = session.executeQuery(sql);
        try {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] rest = new Object[n - 1];
                for (int i = 2; i <= n; i++) {
                    rest[i - 2] = rs.getObject(i);
                }
                result.put(rs.getObject(1), rest);
            }
        } finally {
            session.closeResultSet(rs);
        }
        return result;
    }

    /**
     * systemSettings.setting_value of one section and name, or null.
     */
    public static String getSystemSetting(DatabaseSession session, String section, String name) {
        try {
            List values = queryList(session,
                    "SELECT setting_value FROM systemSettings WHERE section_name = ? AND setting_name = ?", section, name);
            return values.isEmpty() ? null : (String) values.get(0);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * The directory of the full-text index (system setting SearchEngine/INDEX_DIR), or null.
     */
    public static String getIndexDirectory(DatabaseSession session) {
        return getSystemSetting(session, "SearchEngine", com.solravio.search.Indexer.INDEX_DIR_PROPERTY);
    }

    /**
     * user_settings.pref_value of one user and key, or null.
     */
    public static String getUserSetting(DatabaseSession session, String user, String key) {
        try {
            List values = queryList(session, "SELECT pref_value FROM user_settings WHERE user_name = ? AND pref_name = ?", user, key);
            return values.isEmpty() ? null : (String) values.get(0);
        } catch (SQLException e) {
            return null;
        }
    }

    public static void setUserSetting(DatabaseSession session, String user, String key, String value) throws SQLException {
        PreparedStatement ps = session.getConnection().prepareStatement("DELETE FROM user_settings WHERE user_name = ? AND pref_name = ?");
        try {
            ps.setString(1, user);
            ps.setString(2, key);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        ps = session.getConnection().prepareStatement("INSERT INTO user_settings (user_name, pref_name, pref_value) VALUES (?, ?, ?)");
        try {
            ps.setString(1, user);
            ps.setString(2, key);
            ps.setString(3, value);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Replaces the placeholders &lt;var:userName /&gt;, &lt;var:roles /&gt; and
     * &lt;var:language /&gt; of text with the user's values.
     */
    public static String resolveText(DatabaseSession session, String text, UserContext user) {
        if (text == null) {
            return null;
        }
        return text.replace("<var:userName />", String.valueOf(user.getUserName()))
                .replace("<var:roles />", String.valueOf(user.getRoleList()))
                .replace("<var:language />", user.getLanguage());
    }

    /**
     * The value of key in values as text, or key itself when values has none.
     */
    public static String resolveValue(Map values, String key) {
        Object value = values == null ? null : values.get(key);
        return value == null ? key : toStringValue(value);
    }

    /**
     * key read as a java.text.MessageFormat pattern over the current date, e.g. "{0,date,long}";
     * text without a format element comes back unchanged.
     */
    public static Object formatValue(String key, Locale locale) {
        if (key.indexOf('{') < 0) {
            return key;
        }
        try {
            return new MessageFormat(key, locale).format(new Object[] {new Date()});
        } catch (IllegalArgumentException e) {
            return key;
        }
    }

    public static String toStringValue(Object value) {
        return value == null ? null : value.toString();
    }

    public static String getClientAddress(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        return isEmpty(forwarded) ? request.getRemoteAddr() : forwarded.split(",")[0].trim();
    }

    // members for menu, web rendering, page, erdiagram, testframework

    public static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Non-breaking spaces become spaces and runs of white space one space.
     */
    public static String normalizeText(String text) {
        return text == null ? null : text.replace('\u00a0', ' ').replaceAll("\\s+", " ");
    }

    /**
     * normalizeText, with a blank value read as null.
     */
    public static Object normalizeValue(String value) {
        String text = normalizeText(value);
        return isEmpty(text) ? null : text;
    }

    /**
     * The text of an HTML fragment: tags dropped and the basic entities decoded.
     */
    public static String formatText(String html) {
        if (html == null) {
            return null;
        }
        return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&");
    }

    /**
     * text escaped for HTML; kind names the place it goes to (UserContext.linkKind: a link text).
     */
    public static String escape(String text, Object kind) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Inserts one row of values (column to value) into table; keys name its key columns.
     */
    public static void insert(DatabaseSession session, UserContext user, String table, String[] keys, Map values) throws SQLException {
        StringBuffer cols = new StringBuffer();
        StringBuffer marks = new StringBuffer();
        List args = new ArrayList();
        for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            cols.append(cols.length() == 0 ? "" : ", ").append(e.getKey());
            marks.append(marks.length() == 0 ? "?" : ", ?");
            args.add(e.getValue());
        }
        PreparedStatement ps = session.getConnection().prepareStatement(
                "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")");
        try {
            for (int i = 0; i < args.size(); i++) {
                ps.setObject(i + 1, args.get(i));
            }
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * text with every part from open to the next close (both included) replaced by with.
     */
    public static String replaceBetween(String text, String open, String close, String with) {
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int start;
        while ((start = text.indexOf(open, from)) >= 0) {
            int end = text.indexOf(close, start + open.length());
            if (end < 0) {
                break;
            }
            sb.append(text, from, start).append(with == null ? "" : with);
            from = end + close.length();
        }
        return sb.append(text.substring(from)).toString();
    }

    // members for actions, columnsettings, operation, users and the servlets

    /**
     * The session of a request's user, kept in session attribute "connector"; the JDBC URL, user
     * and password come from context init-params (else system properties) jdbc.url, jdbc.user
     * and jdbc.password. A null request gives a new session.
     */
    public static DatabaseSession getDatabaseSession(javax.servlet.ServletContext context, HttpServletRequest request) {
        javax.servlet.http.HttpSession httpSession = request == null ? null : request.getSession(true);
        DatabaseSession session = httpSession == null ? null : (DatabaseSession) httpSession.getAttribute("connector");
        if (session == null) {
            JdbcConnector connector = new JdbcConnector();
            connector.setConnectString(setting(context, "jdbc.url") + "?user=" + setting(context, "jdbc.user")
                    + ";password=" + setting(context, "jdbc.password"));
            session = connector;
            if (httpSession != null) {
                httpSession.setAttribute("connector", session);
            }
        }
        return session;
    }

    private static String setting(javax.servlet.ServletContext context, String name) {
        String value = context == null ? null : context.getInitParameter(name);
        return value != null ? value : System.getProperty(name);
    }

    /**
     * The signed-in user of the request (a guest without sign-in), with the roles RoleManager
     * resolves and the request's locale.
     */
    public static UserContext getUserContext(DatabaseSession session, HttpServletRequest request) {
        return getUserContext(session, request, false);
    }

    /**
     * As above; with requestRoleOnly (the menu's role list posted) the roles are the user's roles
     * that the request names, stored as the user's current roles.
     */
    public static UserContext getUserContext(DatabaseSession session, HttpServletRequest request, boolean requestRoleOnly) {
        String user = request.getRemoteUser();
        String roles = "('Guest')";
        if (user != null) {
            try {
                roles = RoleManager.resolveRoles(requestRoleOnly, user, request, request.getSession(true), session);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot resolve the roles of " + user, e);
            }
        }
        return new UserContext(user, roles, request.getLocale());
    }

    /**
     * "http://host:port/context/" of the request.
     */
    public static String getBasePath(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                + request.getContextPath() + "/";
    }

    /**
     * The charset of pages: parameter _enc_, else context init-param encoding, else UTF-8.
     */
    public static String resolveEncoding(javax.servlet.ServletContext context, HttpServletRequest request,
            DatabaseSession session, UserContext user) {
        String enc = request == null ? null : request.getParameter("_enc_");
        if (isEmpty(enc) && context != null) {
            enc = context.getInitParameter("encoding");
        }
        return isEmpty(enc) ? "UTF-8" : enc;
    }

    public static boolean isNumericColumn(DatabaseSession session, String table, String column) throws SQLException {
        Object type = isEmpty(column) ? null : getColumnFacts(session, table, "DATA_TYPE").get(column);
        if (type == null) {
            return false;
        }
        int t = ((Number) type).intValue();
        return t == java.sql.Types.INTEGER || t == java.sql.Types.BIGINT || t == java.sql.Types.SMALLINT
                || t == java.sql.Types.TINYINT || t == java.sql.Types.DECIMAL || t == java.sql.Types.NUMERIC
                || t == java.sql.Types.DOUBLE || t == java.sql.Types.FLOAT || t == java.sql.Types.REAL;
    }

    /**
     * {{"a", "1"}, {"b", "2"}} as a map a=1, b=2 in that order.
     */
    public static Map toMap(Object[][] pairs) {
        Map result = new LinkedHashMap();
        for (int i = 0; i < pairs.length; i++) {
            result.put(pairs[i][0], pairs[i][1]);
        }
        return result;
    }

    /**
     * "a=1&b=x+y" of a map, URL-encoded in UTF-8; array values give one pair per element.
     */
    public static String toQueryString(Map params) {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Object[] values = e.getValue() instanceof Object[] ? (Object[]) e.getValue() : new Object[] {e.getValue()};
            for (int j = 0; j < values.length; j++) {
                if (sb.length() > 0) sb.append('&');
                try {
                    sb.append(java.net.URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                            .append(java.net.URLEncoder.encode(values[j] == null ? "" : values[j].toString(), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        return sb.toString();
    }

    /**
     * messageKey to message of table localizedMessages for the language of locale (a Locale or
     * a language code), entity and topic.
     */
    public static Map loadLabels(DatabaseSession session, Object locale, String entity, String topic) throws SQLException {
        Map result = new HashMap();
        if (!tableExists(session, "localizedMessages")) {
            return result;
        }
        String lang = locale instanceof Locale ? ((Locale) locale).getLanguage() : String.valueOf(locale);
        PreparedStatement ps = session.getConnection().prepareStatement(
                "SELECT messageKey, message FROM localizedMessages WHERE langCode = ? AND entity = ? AND topic = ?");
        try {
            ps.setString(1, lang);
            ps.setString(2, entity);
            ps.setString(3, topic);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.put(rs.getString(1), rs.getString(2));
            }
        } finally {
            ps.close();
        }
        return result;
    }

    /**
     * The message of key in labels, else key.
     */
    public static String translate(Map labels, String key) {
        Object value = labels == null ? null : labels.get(key);
        return value == null ? key : value.toString();
    }

    /**
     * A request value (text, or the first of an array) as an object of type; an empty text
     * gives null. Numbers and dates are read in the locale's format where the plain format fails.
     */
    public static Object convertValue(Object value, Class type, Locale locale) {
        if (value instanceof Object[]) {
            value = ((Object[]) value).length == 0 ? null : ((Object[]) value)[0];
        }
        if (!(value instanceof String) || type == null || type == String.class || type == Object.class) {
            return value;
        }
        String text = ((String) value).trim();
        if (text.length() == 0) {
            return null;
        }
        try {
            if (type == Boolean.class) return Boolean.valueOf(text.equals("on") || text.equals("1") || Boolean.parseBoolean(text));
            if (type == Integer.class) return Integer.valueOf(text);
            if (type == Long.class || type == java.math.BigInteger.class) return Long.valueOf(text);
            if (type == Double.class || type == Float.class) return Double.valueOf(text);
            if (type == java.math.BigDecimal.class) return new java.math.BigDecimal(text);
            if (type == java.sql.Date.class) return java.sql.Date.valueOf(text);
            if (type == java.sql.Timestamp.class) return java.sql.Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
        } catch (IllegalArgumentException e) {
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Object parsed = type == java.sql.Date.class || type == java.sql.Timestamp.class
                    ? (Object) java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, locale).parse(text, pos)
                    : java.text.NumberFormat.getInstance(locale).parse(text, pos);
            boolean integral = (type != Integer.class && type != Long.class) || (parsed instanceof Long
                    && (type == Long.class || ((Long) parsed).longValue() == ((Long) parsed).intValue()));
            if (parsed == null || pos.getIndex() != text.length() || !integral) {
                throw new IllegalArgumentException("\"" + text + "\" is not a valid " + type.getSimpleName().toLowerCase(), e);
            }
            if (parsed instanceof Date) {
                long time = ((Date) parsed).getTime();
                return type == java.sql.Date.class ? (Object) new java.sql.Date(time) : new java.sql.Timestamp(time);
            }
            Number n = (Number) parsed;
            return type == Integer.class ? (Object) Integer.valueOf(n.intValue())
                    : type == Long.class ? (Object) Long.valueOf(n.longValue()) : new java.math.BigDecimal(n.toString());
        }
        return value;
    }

    /**
     * The ID of operation name on table when the user's roles or the user may run it, else null.
     */
    public static String checkOperation(DatabaseSession session, UserContext user, String table, String queryId,
            String name, String platform) throws SQLException {
        List ids = queryList(session, "SELECT o.ID FROM operations o WHERE o.table_name = ? AND o.name = ? AND (o.ID IN "
                + "(SELECT operID FROM operations_per_role WHERE role_name IN " + toInList(user.getRoles(), false)
                + ") OR o.ID IN (SELECT operID FROM operations_per_user WHERE user_name = ?))", table, name,
                String.valueOf(user.getUserName()));
        return ids.isEmpty() ? null : (String) ids.get(0);
    }

    /**
     * The ID of operation name on table, or null.
     */
    public static String lookupOperation(DatabaseSession session, String table, String name) throws SQLException {
        List ids = queryList(session, "SELECT ID FROM operations WHERE table_name = ? AND name = ?", table, name);
        return ids.isEmpty() ? null : (String) ids.get(0);
    }

    /**
     * Sets a system setting, adding it when the section has none of that name.
     */
    public static void saveSetting(DatabaseSession session, String section, String name, String value) throws SQLException {
        PreparedStatement ps = session.getConnection().prepareStatement(
                "UPDATE systemSettings SET setting_value = ? WHERE section_name = ? AND setting_name = ?");
        try {
            ps.setString(1, value);
            ps.setString(2, section);
            ps.setString(3, name);
            if (ps.executeUpdate() > 0) {
                return;
            }
        } finally {
            ps.close();
        }
        update(session, "INSERT INTO systemSettings (section_name, setting_name, setting_value) VALUES (?, ?, ?)",
                new Object[] {section, name, value});
    }

    public static void deleteUserSetting(DatabaseSession session, String user, String key) throws SQLException {
        update(session, "DELETE FROM user_settings WHERE user_name = ? AND pref_name = ?", new Object[] {user, key});
    }

    /**
     * Runs a statement with ? parameters and returns the number of rows changed.
     */
    private static int update(DatabaseSession session, String sql, Object[] args) throws SQLException {
        PreparedStatement ps = session.getConnection().prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * The record IDs selected in a request (getSelectedRecordIds).
     */
    public static String[] getParameterNames(HttpServletRequest request, DatabaseSession session) {
        return getSelectedRecordIds(request, session);
    }

    /**
     * The columns of table among the keys of values (first element of array values).
     */
    public static Map columnValues(DatabaseSession session, String table, Map values, String skip) throws SQLException {
        Map result = new LinkedHashMap();
        for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String column = (String) e.getKey();
            if (!column.equalsIgnoreCase(skip) && columnExists(session, table, column)) {
                Object v = e.getValue() instanceof Object[] ? ((Object[]) e.getValue())[0] : e.getValue();
                result.put(column, v);
            }
        }
        return result;
    }

    /**
     * Inserts the values of values that name columns of table; returns the new key.
     */
    public static String insertRow(DatabaseSession session, UserContext user, String table, Map values) throws SQLException {
        Map columns = columnValues(session, table, values, null);
        StringBuffer names = new StringBuffer();
        StringBuffer marks = new StringBuffer();
        for (Iterator i = columns.keySet().iterator(); i.hasNext();) {
            names.append(session.getDialect().quoteIdentifier((String) i.next()));
            marks.append('?');
            if (i.hasNext()) {
                names.append(", ");
                marks.append(", ");
            }
        }
        PreparedStatement ps = session.getConnection().prepareStatement("INSERT INTO "
                + session.getDialect().quoteIdentifier(table) + " (" + names + ") VALUES (" + marks + ")",
                java.sql.Statement.RETURN_GENERATED_KEYS);
        try {
            int n = 1;
            for (Iterator i = columns.values().iterator(); i.hasNext();) {
                ps.setObject(n++, i.next());
            }
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            String pk = getPrimaryKey(session, table);
            return keys.next() ? keys.getString(1) : columns.containsKey(pk) ? String.valueOf(columns.get(pk)) : null;
        } finally {
            ps.close();
        }
    }

    /**
     * Sets the columns of table named in values on the rows whose key is one of ids; returns the
     * number of rows changed.
     */
    public static int updateRows(DatabaseSession session, UserContext user, String table, String[] ids, Map values)
            throws SQLException {
        String pk = getPrimaryKey(session, table);
        Map columns = columnValues(session, table, values, pk);
        if (columns.isEmpty() || ids.length == 0) {
            return 0;
        }
        StringBuffer sql = new StringBuffer("UPDATE " + session.getDialect().quoteIdentifier(table) + " SET ");
        List args = new ArrayList();
        for (Iterator i = columns.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            sql.append(session.getDialect().quoteIdentifier((String) e.getKey())).append(" = ?");
            args.add(e.getValue());
            if (i.hasNext()) sql.append(", ");
        }
        sql.append(" WHERE ").append(session.getDialect().quoteIdentifier(pk)).append(" IN (");
        for (int i = 0; i < ids.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            args.add(ids[i]);
        }
        return update(session, sql.append(')').toString(), args.toArray());
    }

    /**
     * Deletes the rows of table whose key is one of ids; returns their number.
     */
    public static int deleteRows(DatabaseSession session, UserContext user, String table, String[] ids) throws SQLException {
        if (ids.length == 0) {
            return 0;
        }
        StringBuffer sql = new StringBuffer("DELETE FROM " + session.getDialect().quoteIdentifier(table) + " WHERE "
                + session.getDialect().quoteIdentifier(getPrimaryKey(session, table)) + " IN (");
        for (int i = 0; i < ids.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        return update(session, sql.append(')').toString(), ids);
    }

    /**
     * url under the application's base path.
     */
    public static String buildUrl(String url, UserContext user, String basePath) {
        return basePath == null ? url : basePath + url;
    }

    /**
     * The stored query of a view, or all records of table when none is stored.
     */
    public static String expandQuery(DatabaseSession session, String sql, String table, String key) {
        return isEmpty(sql) ? "SELECT * FROM " + session.getDialect().quoteIdentifier(table) : sql;
    }

    /**
     * sql narrowed to the rows of table whose columns have the values of params (the first of an
     * array), put before a closing ORDER BY.
     */
    public static String substituteParams(DatabaseSession session, String sql, String table, String key, Map params,
            boolean numeric, UserContext user) {
        StringBuffer cond = new StringBuffer();
        for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Object v = e.getValue() instanceof Object[] ? ((Object[]) e.getValue())[0] : e.getValue();
            cond.append(cond.length() == 0 ? "" : " AND ").append(String.valueOf(e.getKey()).indexOf('.') < 0 ? table + "." : "").append(e.getKey())
                    .append(numeric ? " = " + (v == null ? v : new java.math.BigDecimal(String.valueOf(v).trim()).toPlainString())
                            : " = '" + escapeString(session, String.valueOf(v)) + "'");
        }
        if (cond.length() == 0) {
            return sql;
        }
        String upper = sql.toUpperCase();
        int order = upper.lastIndexOf(" ORDER BY ");
        String head = order >= 0 ? sql.substring(0, order) : sql;
        String tail = order >= 0 ? sql.substring(order) : "";
        return head + (upper.indexOf(" WHERE ") >= 0 ? " AND " : " WHERE ") + cond + tail;
    }

    /**
     * The operation of row operID of table operations (type Java: column code names its class),
     * set up to run on entity (else the row's table) for the records keys.
     */
    public static Operation createOperation(DatabaseSession session, String operID, UserContext user, Object unused,
            String outputType, String entity, String[] keys, String queryName, String category) throws Exception {
        QueryRecordAdapter row = new QueryRecordAdapter(session, "SELECT code AS \"code\", name AS \"name\", "
                + "table_name AS \"table_name\" FROM operations WHERE ID = " + Long.parseLong(operID.trim()));
        Operation op = (Operation) Class.forName(row.getString("code").trim()).getDeclaredConstructor().newInstance();
        if (op instanceof ActionBase) {
            ActionBase action = (ActionBase) op;
            String table = isEmpty(entity) ? row.getString("table_name") : entity;
            action.setOperation(row.getString("name"));
            action.setDatabase(session);
            action.initialize(outputType, user, table, getPrimaryKey(session, table), keys, queryName, category);
        }
        return op;
    }

    /**
     * The operation a request names: _op_&lt;ID&gt; on entity _t_ for the selected records
     * (_rec_&lt;key&gt;) of view _qn_ (an export action also gets view ID _q_), for the request's user.
     */
    public static Operation resolveOperation(RequestParams params, DatabaseSession session) throws Exception {
        HttpServletRequest request = params.getRequest();
        String operID = getOperationId(request, session);
        if (operID == null) {
            return null;
        }
        Operation op = createOperation(session, operID, getUserContext(session, request), null, "HTML", params.get("_t_"),
                getParameterNames(request, session), params.get("_qn_"), params.get("_cat_"));
        if (op instanceof AbstractAction && params.get("_q_") != null) ((AbstractAction) op).queryId = params.get("_q_");
        return op;
    }

    /**
     * ID of the parameter named _op_&lt;ID&gt; of the request, or null.
     */
    public static String getOperationId(HttpServletRequest request, DatabaseSession session) {
        for (java.util.Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name.startsWith("_op_") && name.length() > 4) {
                return name.substring(4);
            }
        }
        return null;
    }

    /**
     * Phase 2 of operation: does its work and writes its report to out, its {{{...}}} labels put
     * in as the operation page's labels (TemplateWriter) give them.
     */
    public static void executeOperation(RequestParams params, javax.servlet.http.HttpServletResponse response,
            javax.servlet.http.HttpSession httpSession, String operID, Operation operation, java.io.Writer out,
            DatabaseSession session, Map labels) throws Exception {
        TemplateWriter writer = new TemplateWriter(params.getRequest().getLocale(), out, labels);
        operation.execute(writer, session);
        writer.flush();
    }

    /**
     * The base path of the application (key) and the URL of the request (value) for an
     * operation; without a request only the context.
     */
    public static ValuePair createOperationParams(Object context, DatabaseSession session, HttpServletRequest request,
            UserContext user) {
        ValuePair pair = new ValuePair();
        pair.key = request == null ? null : getBasePath(request);
        pair.value = request == null ? null : getRequestUrl(request);
        return pair;
    }

    /**
     * The request's servlet path with its query string, without the leading slash.
     */
    public static String getRequestUrl(HttpServletRequest request) {
        String path = request.getServletPath() == null ? "" : request.getServletPath();
        String query = request.getQueryString();
        return (path.startsWith("/") ? path.substring(1) : path) + (isEmpty(query) ? "" : "?" + query);
    }

    // members for the query page, its fragments and tags


    private static String jdbcSetting(javax.servlet.ServletContext context, String name) {
        String value = context == null ? null : context.getInitParameter(name);
        return value != null ? value : System.getProperty(name);
    }

    public static DatabaseSession getDatabase(javax.servlet.ServletContext c, HttpServletRequest r) { return getDatabaseSession(c, r); }
    public static DatabaseSession openSession(javax.servlet.ServletContext c, HttpServletRequest r) { return getDatabaseSession(c, r); }
    public static DatabaseSession getConnector(javax.servlet.ServletContext c, HttpServletRequest r) { return getDatabaseSession(c, r); }


    /**
     * The context path, the key under which a page names its context (contexts.name).
     */
    public static String getContextPrefix(HttpServletRequest request) {
        return request.getContextPath();
    }

    public static String getBaseUrl(HttpServletRequest request) { return getContextPrefix(request); }
    public static String getQueryKey(HttpServletRequest request) { return getContextPrefix(request); }
    public static String getRequestKey(HttpServletRequest request) { return getContextPrefix(request); }

    public static String getCharset(javax.servlet.ServletContext c, HttpServletRequest r, DatabaseSession db, UserContext u) {
        return "UTF-8";
    }

    public static String getFormName(javax.servlet.ServletContext c, HttpServletRequest r, DatabaseSession db, UserContext u) {
        return getCharset(c, r, db, u);
    }

    /**
     * The application's base URL, e.g. "http://localhost:8080/app/", as the value.
     */
    public static ValuePair getServerInfo(javax.servlet.ServletContext c, DatabaseSession db, HttpServletRequest r, UserContext u) {
        ValuePair pair = new ValuePair();
        pair.key = r.getServerName();
        pair.value = r.getScheme() + "://" + r.getServerName() + ":" + r.getServerPort() + r.getContextPath() + "/";
        return pair;
    }

    public static ValuePair getValuePair(javax.servlet.ServletContext c, DatabaseSession db, HttpServletRequest r, UserContext u) {
        return getServerInfo(c, db, r, u);
    }

    public static String toSecureUrl(String url) {
        return url.startsWith("http://") ? "https://" + url.substring(7) : url;
    }

    public static String encodeUrl(String url, UserContext user) {
        return url;
    }

    /**
     * The ids of the records selected on a page: the request parameters _rec_&lt;id&gt;.
     */
    public static String[] getSelectedRecordIds(HttpServletRequest request, DatabaseSession session) {
        List ids = new ArrayList();
        for (java.util.Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name.startsWith("_rec_")) {
                ids.add(name.substring(5));
            }
        }
        return (String[]) ids.toArray(new String[ids.size()]);
    }

    /**
     * The color scheme record (tableBorders, headerText, evenRows, oddRows, headerLink,
     * queryBackground) of colorSchemes: the view's, else the one the user chose (setting
     * color-scheme, ColorSchemeAction), else the first one.
     */
    public static QueryRecordAdapter loadTheme(HttpServletRequest r, DatabaseSession db, UserContext u, String colorSchemeId)
            throws SQLException, QueryRecordAdapter.NoRecordException {
        if (isEmpty(colorSchemeId) && u != null) {
            colorSchemeId = getUserSetting(db, u.getUserName(), "color-scheme");
        }
        return new QueryRecordAdapter(db, "SELECT * FROM colorSchemes"
                + (isEmpty(colorSchemeId) ? "" : " WHERE ID = " + Long.parseLong(colorSchemeId)) + " ORDER BY ID");
    }

    public static QueryRecordAdapter getRecordAdapter(HttpServletRequest r, DatabaseSession db, UserContext u, String colorSchemeId)
            throws SQLException, QueryRecordAdapter.NoRecordException {
        return loadTheme(r, db, u, colorSchemeId);
    }

    /**
     * The ID of a view the user may open (by role or by name), given by id or by table and view
     * name, or null.
     */
    public static Object findAccessibleQuery(DatabaseSession session, UserContext user, String table, String view, String id)
            throws SQLException {
        List roles = user.getRoles();
        StringBuffer sql = new StringBuffer("SELECT q.ID FROM queries q WHERE ")
                .append(id != null ? "q.ID = ?" : "q.table_name = ? AND q.name = ?")
                .append(" AND (q.ID IN (SELECT queryID FROM queries_per_user WHERE user_name = ?)")
                .append(" OR q.ID IN (SELECT queryID FROM queries_per_role WHERE role_name IN (");
        List args = new ArrayList(id != null ? Arrays.asList(id) : Arrays.asList(table, view == null ? "All records" : view));
        args.add(user.getUserName());
        for (int i = 0; i < roles.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        args.addAll(roles);
        List found = queryList(session, sql.append(roles.isEmpty() ? "NULL))) " : ")))").toString(), args.toArray());
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The operation's ID when the user may run it (by role or by name), or null.
     */
    public static Object findOperation(DatabaseSession session, UserContext user, String table, String unused1,
            String unused2, String operationId) throws SQLException {
        if (isEmpty(operationId)) {
            return null;
        }
        List found = queryList(session, "SELECT o.ID FROM operations o WHERE o.ID = ? AND (o.ID IN (SELECT operID FROM"
                + " operations_per_user WHERE user_name = ?) OR o.ID IN (SELECT operID FROM operations_per_role WHERE role_name IN "
                + user.getRoleList() + "))", operationId, user.getUserName());
        return found.isEmpty() ? null : found.get(0);
    }

    public static boolean isFeatureEnabled(DatabaseSession session, String feature) {
        return FeatureChecker.getEnabledFeatures(session).contains(feature);
    }

    /**
     * The setting of that name in any section of systemSettings, or null.
     */
    public static String getSystemSetting(DatabaseSession session, String name) {
        try {
            List values = queryList(session, "SELECT setting_value FROM systemSettings WHERE setting_name = ?", name);
            return values.isEmpty() ? null : (String) values.get(0);
        } catch (SQLException e) {
            return null;
        }
    }

    public static String getSettingValue(DatabaseSession session, String name) { return getSystemSetting(session, name); }
    public static String getConfigValue(DatabaseSession session, String section, String name) { return getSystemSetting(session, section, name); }

    /**
     * setting_name to setting_value of one section.
     */
    public static Map getSettingsGroup(DatabaseSession session, String section) throws SQLException {
        Map result = new LinkedHashMap();
        Object[] rows = selectRows(session, "SELECT setting_name, setting_value FROM systemSettings WHERE section_name = ?",
                new Object[] {section});
        for (int i = 0; i < rows.length; i++) {
            result.put(((Object[]) rows[i])[0], ((Object[]) rows[i])[1]);
        }
        return result;
    }

    /**
     * messageKey to message of localizedMessages for one language, entity (page) and topic.
     */
    public static Map loadMessages(DatabaseSession session, String language, String entity, String topic) throws SQLException {
        Map result = new HashMap();
        Object[] rows = selectRows(session, "SELECT messageKey, message FROM localizedMessages WHERE langCode = ? AND entity = ? AND topic = ?",
                new Object[] {language, entity, topic});
        for (int i = 0; i < rows.length; i++) {
            result.put(((Object[]) rows[i])[0], ((Object[]) rows[i])[1]);
        }
        return result;
    }

    /**
     * Localized category names of the view's table (localizedMessages topic "categories").
     */
    public static Map loadCategoryNames(BaseQueryView view, DatabaseSession session, UserContext user) throws SQLException {
        return loadMessages(session, user.getLanguage(), view.getTableName(), "categories");
    }


    public static String getMessage(Map messages, String key) { return translate(messages, key); }
    public static String localize(Map messages, String key) { return translate(messages, key); }
    public static String getLabel(Map messages, String key) { return translate(messages, key); }
    public static String translateName(Map messages, String key) { return translate(messages, key); }

    /**
     * text with each {{{key}}} replaced by its message.
     */
    public static String renderMessage(Map messages, String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{\\{\\{(.*?)\\}\\}\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(translate(messages, m.group(1))));
        }
        return m.appendTail(sb).toString();
    }

    public static String replace(String text, String from, String to) { return replace(text, from, to, null); }
    public static String replaceAll(String text, String from, String to, String unused) { return replace(text, from, to, unused); }
    public static String replaceText(String text, String from, String to, String unused) { return replace(text, from, to, unused); }
    public static String replaceAllIn(String text, String from, String to, String unused) { return replace(text, from, to, unused); }
    public static String substitute(String text, String from, String to, String unused) { return replace(text, from, to, unused); }

    // Escapes a value for use inside a quoted JavaScript string literal.
    public static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '"' || c == '\'') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04X", Integer.valueOf(c)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String escapeHtml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * text fit for an HTML comment.
     */
    public static String safeName(String text) {
        return text == null ? null : text.replace("--", "- -");
    }

    public static boolean hasValue(Object value) { return !isEmpty(value); }
    public static String escapeValue(DatabaseSession session, String value) { return escapeString(session, value); }
    public static String escapeSql(DatabaseSession session, String value) { return escapeString(session, value); }
    public static String toSqlList(String[] values) { return toInList(values, false); }
    public static boolean hasTable(DatabaseSession session, String table) { return tableExists(session, table); }

    /**
     * value as an SQL literal: NULL, the value as it is, or quoted.
     */
    public static String toSqlValue(DatabaseSession session, String value, boolean quoted) {
        return value == null ? "NULL" : quoted ? "'" + escapeString(session, value) + "'" : value;
    }

    public static String quote(DatabaseSession session, String value, boolean quoted) { return toSqlValue(session, value, quoted); }
    public static String formatValue(DatabaseSession session, String value, boolean quoted) { return toSqlValue(session, value, quoted); }

    public static Map toMap(String[][] pairs) {
        Map result = new LinkedHashMap();
        for (int i = 0; i < pairs.length; i++) {
            result.put(pairs[i][0], pairs[i][1]);
        }
        return result;
    }

    /**
     * The rows of sql as Object[] each; args fill its ? parameters.
     */
    public static Object[] selectRows(DatabaseSession session, String sql, Object[] args) throws SQLException {
        List result = new ArrayList();
        PreparedStatement ps = session.getConnection().prepareStatement(sql);
        try {
            for (int i = 0; args != null && i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ResultSet rs = ps.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int c = 0; c < n; c++) {
                    row[c] = rs.getObject(c + 1);
                }
                result.add(row);
            }
        } finally {
            ps.close();
        }
        return result.toArray();
    }

    public static Object[] loadQueryRows(DatabaseSession session, String sql) throws SQLException { return selectRows(session, sql, null); }

    /**
     * Column 1 mapped to column 2 of each row of sql; arg, when given, fills its ? parameter.
     */
    public static Map selectMap(DatabaseSession session, String sql, Object arg) throws SQLException {
        Map result = new LinkedHashMap();
        Object[] rows = selectRows(session, sql, arg == null ? null : new Object[] {arg});
        for (int i = 0; i < rows.length; i++) {
            result.put(((Object[]) rows[i])[0], ((Object[]) rows[i])[1]);
        }
        return result;
    }

    private static final java.util.regex.Pattern VAR =
            java.util.regex.Pattern.compile("<var:(\\w+)(?:\\s+default=\"([^\"]*)\")?\\s*/>");

    /**
     * The parameters (&lt;var:name default="value" /&gt;) of a query text, with their defaults.
     */
    public static com.solravio.beans.DynamicPropertySet getQueryParameters(String sql) {
        com.solravio.beans.DynamicPropertySet result = new com.solravio.beans.DynamicPropertySetSupport();
        java.util.regex.Matcher m = VAR.matcher(sql == null ? "" : sql);
        while (m.find()) {
            if (result.getProperty(m.group(1)) == null) {
                result.add(new com.solravio.beans.DynamicProperty(m.group(1), String.class, m.group(2)));
            }
        }
        return result;
    }

    /**
     * sql with each &lt;var:name /&gt; replaced by the escaped value of name in params (a String
     * or the first of a String[]), else by its default, else by an empty text.
     */
    public static String prepareQuery(DatabaseSession session, String sql, Map params, String unused) {
        java.util.regex.Matcher m = VAR.matcher(sql);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = params == null ? null : params.get(m.group(1));
            if (value instanceof String[]) {
                value = ((String[]) value).length == 0 ? null : ((String[]) value)[0];
            }
            String text = value != null ? escapeString(session, value.toString()) : m.group(2) != null ? m.group(2) : "";
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(text));
        }
        return m.appendTail(sb).toString();
    }

    /**
     * True when a query text holds several statements, which must run on one connection.
     */
    public static boolean requiresConnection(Object query) {
        return query != null && query.toString().trim().replaceAll(";\\s*$", "").indexOf(';') >= 0;
    }

    /**
     * Runs the statements of text (separated by ';') on connection; the result of the last.
     */
    public static ResultSet executeOnConnection(DatabaseSession session, java.sql.Connection connection, String text)
            throws SQLException {
        String[] statements = text.trim().split(";");
        java.sql.Statement st = connection.createStatement();
        try {
            for (int i = 0; i < statements.length - 1; i++) {
                if (!isEmpty(statements[i])) {
                    st.execute(statements[i]);
                }
            }
            ResultSet rs = st.executeQuery(statements[statements.length - 1]);
            st.closeOnCompletion();
            return rs;
        } catch (SQLException | RuntimeException e) {
            st.close();
            throw e;
        }
    }

    // members for daemons, processes, replication, newsletter and search

    public static String getSetting(DatabaseSession session, String section, String name) {
        return getSystemSetting(session, section, name);
    }

    public static String getSetting(DatabaseSession session, String section, String name, String def) {
        return getSettingWithDefault(session, section, name, def);
    }

    public static String readParameter(DatabaseSession session, String section, String name) {
        return getSystemSetting(session, section, name);
    }

    public static String getSettingWithDefault(DatabaseSession session, String section, String name, String def) {
        String value = getSystemSetting(session, section, name);
        return value == null ? def : value;
    }

    public static String getIndexDir(DatabaseSession session) {
        return getIndexDirectory(session);
    }

    public static String getUserPreference(DatabaseSession session, String user, String key) {
        return getUserSetting(session, user, key);
    }

    public static String toInClause(String[] values) {
        return toInList(values, false);
    }

    public static String toInClause(Collection values, boolean numeric) {
        return toInList(values, numeric);
    }

    public static Object readColumnAsArray(DatabaseSession session, String sql, String[] empty) throws SQLException {
        return queryStrings(session, sql, empty);
    }

    /**
     * Column 1 of each row mapped to column 2, as strings.
     */
    public static Map readAsMap(DatabaseSession session, String sql) throws SQLException {
        Map result = new LinkedHashMap();
        for (Iterator i = queryToMap(session, sql).entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            result.put(toStringValue(e.getKey()), toStringValue(((Object[]) e.getValue())[0]));
        }
        return result;
    }

    /**
     * "(a, b, c)", or "a, b, c" without brackets.
     */
    public static String toColumnList(String[] columns, boolean brackets) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < columns.length; i++) {
            sb.append(i > 0 ? ", " : "").append(columns[i]);
        }
        return brackets ? "(" + sb + ")" : sb.toString();
    }

    public static java.sql.Timestamp now() {
        return new java.sql.Timestamp(System.currentTimeMillis());
    }

    public static int executeSql(DatabaseSession session, String sql) throws SQLException {
        return session.executeUpdate(sql);
    }

    /**
     * Sets the columns of values in the rows of table whose primary key is one of keys.
     */
    public static int updateRecord(DatabaseSession session, UserContext user, String table, String[] keys, Map values) throws SQLException {
        StringBuffer sql = new StringBuffer("UPDATE " + table + " SET ");
        List args = new ArrayList();
        for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            sql.append(e.getKey()).append(" = ?").append(i.hasNext() ? ", " : "");
            args.add(e.getValue());
        }
        sql.append(" WHERE ").append(getPrimaryKey(session, table)).append(" IN (");
        for (int i = 0; i < keys.length; i++) {
            sql.append(i > 0 ? ", ?" : "?");
            args.add(keys[i]);
        }
        PreparedStatement ps = session.getConnection().prepareStatement(sql.append(")").toString());
        try {
            for (int i = 0; i < args.size(); i++) {
                ps.setObject(i + 1, args.get(i));
            }
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * The declared size of a column (table and column in any case), or -1.
     */
    public static long getColumnSize(DatabaseSession session, String table, String column) throws SQLException {
        Map sizes = getColumnFacts(session, table, "COLUMN_SIZE");
        if (column == null || !sizes.containsKey(column)) {
            return -1;
        }
        return sizes.get(column) == null ? 0 : ((Number) sizes.get(column)).longValue();
    }

    /**
     * The base URL of the web app's pages: getServerInfo's for a request; without one (a daemon) the
     * context parameter baseUrl, else null.
     */
    public static ValuePair getBasePath(ServletContext context, DatabaseSession session, HttpServletRequest request, UserContext user) {
        if (request != null) {
            return getServerInfo(context, session, request, user);
        }
        ValuePair pair = new ValuePair();
        pair.value = context == null ? null : context.getInitParameter("baseUrl");
        return pair;
    }

    public static ValuePair loadValuePair(ServletContext context, DatabaseSession session, HttpServletRequest request, UserContext user) {
        return getBasePath(context, session, request, user);
    }

    // members for the query page, operation form, users and chart servlet (third wave, iA)

    /**
     * The key column value of the first row of table whose columns have the values of
     * conditions (a value or the first of an array), or null.
     */
    public static String findKeyValue(DatabaseSession session, String platform, UserContext user, String table,
            String keyColumn, Map conditions) throws SQLException {
        StringBuffer sql = new StringBuffer("SELECT " + keyColumn + " FROM " + table);
        List args = new ArrayList();
        for (Iterator i = conditions == null ? null : conditions.entrySet().iterator(); i != null && i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            sql.append(args.isEmpty() ? " WHERE " : " AND ").append(e.getKey()).append(" = ?");
            args.add(e.getValue() instanceof Object[] ? ((Object[]) e.getValue())[0] : e.getValue());
        }
        List found = queryList(session, sql.toString(), args.toArray());
        return found.isEmpty() || found.get(0) == null ? null : found.get(0).toString();
    }

    /**
     * A timestamp in the form convertValue reads back.
     */
    public static String formatTimestamp(java.sql.Timestamp value) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
    }

    private static final java.util.regex.Pattern PARAMETER_TAG =
            java.util.regex.Pattern.compile("<parameter:([\\w.]+)((?:\\s+[\\w-]+\\s*=\\s*\"[^\"]*\")*)\\s*/?>");
    private static final java.util.regex.Pattern TAG_ATTRIBUTE =
            java.util.regex.Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    /**
     * The tags &lt;parameter:name attribute="value" ... /&gt; of text as properties with those
     * attributes.
     */
    public static com.solravio.beans.DynamicPropertySet parseProperties(String text) {
        com.solravio.beans.DynamicPropertySet result = new com.solravio.beans.DynamicPropertySetSupport();
        java.util.regex.Matcher m = PARAMETER_TAG.matcher(text == null ? "" : text);
        while (m.find()) {
            com.solravio.beans.DynamicProperty property = new com.solravio.beans.DynamicProperty(m.group(1), String.class);
            for (java.util.regex.Matcher a = TAG_ATTRIBUTE.matcher(m.group(2)); a.find();) {
                property.setAttribute(a.group(1), a.group(2));
            }
            result.add(property);
        }
        return result;
    }

    /**
     * The attributes of the session of a request.
     */
    public static Operation.AttributeSource getAttributeSource(DatabaseSession session, RequestParams params) {
        final javax.servlet.http.HttpSession httpSession = params.getRequest().getSession(true);
        return new Operation.AttributeSource() {
            public java.util.Enumeration attributeNames() {
                return httpSession.getAttributeNames();
            }

            public Object getAttribute(String name) {
                return httpSession.getAttribute(name);
            }
        };
    }

    // members for menu, erdiagram and the in-app tests

    /**
     * The value of key in pageCustomisation for one of roles, or null.
     */
    public static String getRoleSetting(DatabaseSession session, List roles, String key) throws SQLException {
        if (roles == null || roles.isEmpty()) {
            return null;
        }
        List args = new ArrayList(roles);
        args.add(0, key);
        StringBuffer marks = new StringBuffer("?");
        for (int i = 1; i < roles.size(); i++) {
            marks.append(", ?");
        }
        List values = queryList(session, "SELECT value FROM pageCustomisation WHERE "
                + session.getDialect().quoteIdentifier("key") + " = ? AND role IN (" + marks + ")", args.toArray());
        return values.isEmpty() ? null : (String) values.get(0);
    }

    /**
     * True when the request asks for a menu without images (parameter skipImages=true).
     */
    public static boolean hasSkipImages(HttpServletRequest request) {
        return "true".equals(request.getParameter("skipImages"));
    }

    public static String translateLabel(String label) { return formatText(label); }

    /**
     * label with each &lt;var:name /&gt; that names an attribute of session replaced by its value.
     */
    public static String resolveLabel(Object unused, String label, javax.servlet.http.HttpSession session) {
        if (label == null || session == null) {
            return label;
        }
        java.util.regex.Matcher m = VAR.matcher(label);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = session.getAttribute(m.group(1));
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(value == null ? m.group() : value.toString()));
        }
        return m.appendTail(sb).toString();
    }

    /**
     * The rows of sql as Object[] each, in a list the caller may add to.
     */
    public static List queryRows(DatabaseSession session, String sql) throws SQLException {
        return new ArrayList(Arrays.asList(selectRows(session, sql, null)));
    }

    public static boolean isTableAllowed(DatabaseSession session, String table, String key) throws SQLException {
        return tableExists(session, table);
    }

    /**
     * A parameter value as an array: null, a String[] as it is, else its element(s) as text.
     */
    public static String[] toStringArray(Object value) {
        if (value == null || value instanceof String[]) {
            return (String[]) value;
        }
        Collection values = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection) value : Arrays.asList(value);
        List result = new ArrayList();
        for (Iterator i = values.iterator(); i.hasNext();) {
            result.add(toStringValue(i.next()));
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * The web application's name, the folder under webapps/ it is deployed to: the context's
     * name, else system setting system/APP_NAME.
     */
    public static AppInfo getAppInfo(javax.servlet.ServletContext context, DatabaseSession session, HttpServletRequest request) {
        String name = context == null ? null : context.getContextPath().replaceFirst("^/", "");
        return new AppInfo(!isEmpty(name) ? name : getSystemSetting(session, "system", "APP_NAME"));
    }

    public static class AppInfo {
        private final String appName;

        public AppInfo(String appName) {
            this.appName = appName;
        }

        public String getAppName() {
            return appName;
        }
    }
}
