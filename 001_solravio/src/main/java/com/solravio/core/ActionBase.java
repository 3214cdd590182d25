package com.solravio.core;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;

import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Base of the operations: the context an operation runs in (entity, key column, selected keys,
 * output type, user) and the helpers that build and store a record's property set. Phase 1
 * returns no bean and phase 2 does nothing unless a subclass says otherwise.
 */
public abstract class ActionBase implements Operation {
    protected String name;
    protected String entityName;
    protected String keyName;
    protected String[] keys = new String[0];
    protected String queryName;
    protected String category;
    protected String outputType = "HTML";
    protected UserContext userContext = UserContext.DEFAULT;
    protected ValuePair labelPair = new ValuePair();
    protected ValuePair operationParams;
    protected DatabaseSession database;

    /**
     * Sets the context of one run, as SqlUtil.createOperation does for a row of table operations.
     */
    public void initialize(String outputType, UserContext user, String entity, String keyColumn, String[] keys,
            String queryName, String category) {
        this.outputType = outputType;
        this.userContext = user;
        this.entityName = entity;
        this.keyName = keyColumn;
        this.keys = keys == null ? new String[0] : keys;
        this.queryName = queryName;
        this.category = category;
    }

    public void setOperation(String name) {
        this.name = name;
    }

    public void setDatabase(DatabaseSession database) {
        this.database = database;
    }

    public String getName() {
        return name;
    }

    public String getTopContext() {
        return entityName;
    }

    public String getEntity() {
        return entityName;
    }

    public String getRequestEntity() {
        return entityName;
    }

    public Operation[] getPrimaryUses() {
        return null;
    }

    public Operation[] getSecondaryUses() {
        return null;
    }

    public Object getPropertySet() {
        return null;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public void setParams(ValuePair params) {
        this.operationParams = params;
    }

    public Object execute(Writer out, DatabaseSession session, Map params) throws Exception {
        return null;
    }

    public void execute(Writer out, DatabaseSession session) throws Exception {
    }

    /**
     * Mails body (of mimeType, in UTF-8) through javax.mail to the SMTP server of settings
     * Mail.SMTP_HOST and Mail.SMTP_PORT (default localhost, 25).
     */
    public void sendMail(DatabaseSession session, InternetAddress from, InternetAddress[] to, String subject,
            String body, String mimeType) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", SqlUtil.getSettingWithDefault(session, "Mail", "SMTP_HOST", "localhost"));
        props.setProperty("mail.smtp.port", SqlUtil.getSettingWithDefault(session, "Mail", "SMTP_PORT", "25"));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(from);
        message.setRecipients(Message.RecipientType.TO, to);
        message.setSubject(subject, "UTF-8");
        message.setContent(body, mimeType + "; charset=UTF-8");
        Transport.send(message);
    }

    public boolean usesSplitter() {
        return false;
    }

    /**
     * The message of table localizedMessages for key in the user's language, else key.
     */
    public String localize(String key) {
        try {
            return database == null ? key
                    : SqlUtil.translate(SqlUtil.loadLabels(database, userContext.getLocale(), entityName, "operation"), key);
        } catch (SQLException e) {
            return key;
        }
    }

    /**
     * The URL to go to after execution: fileName with the query string of url (or of params
     * when url has none).
     */
    public String renderView(String fileName, String url, Map params) {
        if (fileName == null) {
            return null;
        }
        int q = url == null ? -1 : url.indexOf('?');
        return fileName + "?" + (q >= 0 ? url.substring(q + 1) : SqlUtil.toQueryString(params));
    }

    /**
     * The values of params that name a property of properties.
     */
    protected Map collectRequestValues(DatabaseSession session, DynamicPropertySet properties, Map params) {
        Map values = new HashMap();
        for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (properties.getProperty((String) e.getKey()) != null) {
                values.put(e.getKey(), e.getValue());
            }
        }
        return values;
    }

    /**
     * Gives each property the column facts of entity: database-type-name, numeric-column,
     * auto-identity and whether it may be null.
     */
    protected void prepareProperties(DatabaseSession session, String entity, String key, DynamicPropertySet properties,
            Map values, boolean insert) throws SQLException {
        DynamicPropertySet columns = getTableProperties(session, entity);
        for (Iterator i = properties.propertyIterator(); i.hasNext();) {
            DynamicProperty p = (DynamicProperty) i.next();
            DynamicProperty c = columns.getProperty(p.getName());
            if (c != null) {
                p.setAttribute("database-type-name", c.getAttribute("database-type-name"));
                p.setAttribute("numeric-column", c.getAttribute("numeric-column"));
                p.setAttribute("auto-identity", c.getAttribute("auto-identity"));
                p.setCanBeNull(c.isCanBeNull());
            }
        }
    }

    /**
     * Fills the properties that have no value with the values given for them.
     */
    protected void setupProperties(DatabaseSession session, String outputType, UserContext user, String entity,
            String key, DynamicPropertySet properties, Map values) {
        for (Iterator i = properties.propertyIterator(); i.hasNext();) {
            DynamicProperty p = (DynamicProperty) i.next();
            Object v = values.get(p.getName());
            if (p.getValue() == null && v instanceof String) {
                p.setValue(SqlUtil.convertValue(v, p.getType(), user.getLocale()));
            }
        }
    }

    /**
     * Display names from localizedMessages (topic "field" of entity) in the locale's language.
     */
    protected void localizeProperties(DatabaseSession session, String entity, String key, DynamicPropertySet properties,
            Locale locale) throws SQLException {
        Map labels = SqlUtil.loadLabels(session, locale, entity, "field");
        for (Iterator i = properties.propertyIterator(); i.hasNext();) {
            DynamicProperty p = (DynamicProperty) i.next();
            p.setDisplayName(SqlUtil.translate(labels, p.getDisplayName()));
        }
    }

    /**
     * Hides the system columns (name ending in "___"), whose values the statements fill.
     */
    protected void completeProperties(DatabaseSession session, DynamicPropertySet properties) {
        for (Iterator i = properties.propertyIterator(); i.hasNext();) {
            DynamicProperty p = (DynamicProperty) i.next();
            if (p.getName().endsWith("___")) {
                p.setHidden(true);
            }
        }
    }

    /**
     * Makes the columns the database fills itself (auto-identity) read-only; all of them when
     * readOnly is set.
     */
    protected void adjustProperties(DatabaseSession session, DynamicPropertySet properties, boolean readOnly) {
        for (Iterator i = properties.propertyIterator(); i.hasNext();) {
            DynamicProperty p = (DynamicProperty) i.next();
            if (readOnly || Boolean.TRUE.equals(p.getAttribute("auto-identity"))) {
                p.setReadOnly(true);
            }
        }
    }

    /**
     * Stores the values that live outside the entity's table; the plain table has none.
     */
    protected void storeProperties(DatabaseSession session, DynamicPropertySet properties, String[] keys,
            boolean insert) {
    }

    /**
     * One property without value per column of table, with its column facts.
     */
    public static DynamicPropertySet getTableProperties(DatabaseSession session, String table) throws SQLException {
        DynamicPropertySet result = new DynamicPropertySetSupport();
        ResultSet rs = session.executeQuery("SELECT * FROM " + session.getDialect().quoteIdentifier(table) + " WHERE 1 = 0");
        try {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Class type;
                try {
                    type = Class.forName(meta.getColumnClassName(i));
                } catch (ClassNotFoundException e) {
                    type = String.class;
                }
                DynamicProperty p = new DynamicProperty(meta.getColumnLabel(i), type);
                int t = meta.getColumnType(i);
                p.setAttribute("database-type-name", meta.getColumnTypeName(i));
                p.setAttribute("column-size-attr", String.valueOf(meta.getColumnDisplaySize(i)));
                p.setAttribute("numeric-column", Boolean.valueOf(t == Types.INTEGER || t == Types.BIGINT || t == Types.SMALLINT
                        || t == Types.TINYINT || t == Types.DECIMAL || t == Types.NUMERIC || t == Types.DOUBLE
                        || t == Types.FLOAT || t == Types.REAL));
                p.setAttribute("auto-identity", Boolean.valueOf(meta.isAutoIncrement(i)));
                p.setCanBeNull(meta.isNullable(i) != ResultSetMetaData.columnNoNulls);
                result.add(p);
            }
        } finally {
            session.closeResultSet(rs);
        }
        return result;
    }

    /**
     * Gives each property whose column lists the values it takes (MySQL's ENUM('a','b')) those
     * values as its choices (tag-list-attr).
     */
    public static void addProperties(DatabaseSession session, String outputType, UserContext user, String table,
            String key, DynamicPropertySet properties, Map values, boolean insert) throws SQLException {
        for (Iterator i = SqlUtil.getColumnFacts(session, table, "TYPE_NAME").entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            DynamicProperty p = properties.getProperty((String) e.getKey());
            if (p != null && "ENUM".equalsIgnoreCase((String) e.getValue())) {
                String type = (String) SqlUtil.queryList(session, "SELECT COLUMN_TYPE FROM information_schema.COLUMNS"
                        + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND COLUMN_NAME = ?", table, e.getKey()).get(0);
                p.setAttribute("tag-list-attr", type.substring(type.indexOf('(') + 2, type.length() - 2).split("','"));
            }
        }
    }

    /**
     * Gives each property the default of its column (defaultValue).
     */
    public static void addProperties(DatabaseSession session, String table, String key, DynamicPropertySet properties,
            Map values, boolean insert) throws SQLException {
        for (Iterator i = SqlUtil.getColumnFacts(session, table, "COLUMN_DEF").entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            DynamicProperty p = properties.getProperty((String) e.getKey());
            if (p != null && e.getValue() != null) {
                p.setAttribute("defaultValue", e.getValue());
            }
        }
    }

    /**
     * The operation formName of table, set up for the records keys of user.
     */
    public static Operation create(DatabaseSession session, String formName, String table, String[] keys, UserContext user,
            Object unused) throws Exception {
        return SqlUtil.createOperation(session, SqlUtil.lookupOperation(session, table, formName), user, unused, "HTML", table,
                keys, null, null);
    }

    /**
     * The columns fields (Object[] each) of the records of view queryName of table.
     */
    public static Iterator iterate(DatabaseSession session, String fields, UserContext user, String table, String queryName,
            Object unused1, Object unused2, Object unused3, Object unused4, boolean unused5) throws SQLException {
        List query = SqlUtil.queryList(session, "SELECT query FROM queries WHERE table_name = ? AND name = ?", table, queryName);
        String sql = SqlUtil.resolveText(session, SqlUtil.prepareQuery(session, (String) query.get(0), null, null), user);
        return SqlUtil.queryRows(session, "SELECT " + fields + " FROM (" + sql + ") q").iterator();
    }

    /**
     * True when entity is a generic collection or a report (entities.type).
     */
    public static boolean isGenericOrReport(DatabaseSession session, String entity) throws SQLException {
        List types = SqlUtil.queryList(session, "SELECT type FROM entities WHERE name = ?", entity);
        return !types.isEmpty() && ("genericCollection".equals(types.get(0)) || "report".equals(types.get(0)));
    }
}
