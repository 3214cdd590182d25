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

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers over a DatabaseSession: SQL literals, metadata, settings, messages and rows.
 */
public final class SqlUtil {
    private SqlUtil() {
    }

    /**
     * Escapes a value for use inside a quoted SQL string literal: ' becomes ''. The caller writes
     * the quotes.
     */
    public static String escapeString(DatabaseSession session, String value) {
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
        if (text == null || isEmpty(from)) {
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
     * True when sql has a UNION outside parentheses and quotes, so no limit can be appended.
     */
    public static boolean hasTopLevelUnion(String sql) {
        int depth = 0;
        boolean quoted = false;
        String upper = sql.toUpperCase();
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            if (c == '\'') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')') depth--;
            else if (!quoted && depth == 0 && upper.startsWith("UNION", i)
                    && (i == 0 || !Character.isLetterOrDigit(upper.charAt(i - 1)))) {
                return true;
            }
        }
        return false;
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
     * The table's name as the database stores it, or null.
     */
    private static String findTable(DatabaseMetaData meta, String table) throws SQLException {
        ResultSet rs = meta.getTables(null, null, null, new String[] {"TABLE", "VIEW"});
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

    public static boolean columnExists(DatabaseSession session, String table, String column) throws SQLException {
        DatabaseMetaData meta = session.getConnection().getMetaData();
        String name = findTable(meta, table);
        if (name == null) {
            return false;
        }
        ResultSet rs = meta.getColumns(null, null, name, null);
        try {
            while (rs.next()) {
                if (rs.getString("COLUMN_NAME").equalsIgnoreCase(column)) {
                    return true;
                }
            }
            return false;
        } finally {
            rs.close();
        }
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
                ResultSet rs = meta.getPrimaryKeys(null, null, name);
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
     * The directory of the full-text index (system setting SearchEngine/INDEX_DIRECTORY), or null.
     */
    public static String getIndexDirectory(DatabaseSession session) {
        return getSystemSetting(session, "SearchEngine", "INDEX_DIRECTORY");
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
        return new MessageFormat(key, locale).format(new Object[] {new Date()});
    }

    public static String toStringValue(Object value) {
        return value == null ? null : value.toString();
    }

    public static String getClientAddress(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        return isEmpty(forwarded) ? request.getRemoteAddr() : forwarded.split(",")[0].trim();
    }
}
