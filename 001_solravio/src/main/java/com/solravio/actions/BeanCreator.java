/*
 * Inserts one record of the entity in two phases that share the propertySet field. The map-taking
 * execute builds the set through five steps in a fixed order and returns it. The writer-only
 * execute then needs that set. It turns the set into an INSERT with toSql, runs it, and passes the
 * returned key to storeProperties. toSql asks toSqlValue for the text of each value and then
 * decides the column list, quoting and the special audit columns.
 */
package com.solravio.actions;

import com.solravio.core.ActionBase;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;

import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Inserts a record: phase 1 gives the empty record of the entity (filled with the values
 * given for it), phase 2 runs its INSERT statement (toSql).
 */
public class BeanCreator extends ActionBase {
    /**
     * Filled by the first-phase execute; toSql and the second phase read it, so they must run
     * after that phase.
     */
    public DynamicPropertySet propertySet;
    /**
     * False by default, which leaves null-valued columns out of the INSERT so the database can
     * apply its own defaults.
     */
    protected boolean includeNulls;

    public void setIncludeNulls(boolean includeNulls) {
        this.includeNulls = includeNulls;
    }

    public Object getPropertySet() {
        return propertySet;
    }

    /**
     * Each step gets the same propertySet in this order, and that same object is returned, not a
     * copy.
     */
    public Object execute(Writer out, DatabaseSession session, Map params) throws Exception {
        propertySet = getTableProperties(session, entityName);
        setupProperties(session, outputType, userContext, entityName, keyName, propertySet, params);
        localizeProperties(session, entityName, keyName, propertySet, userContext.getLocale());
        completeProperties(session, propertySet);
        adjustProperties(session, propertySet, false);
        return propertySet;
    }

    public void execute(Writer out, DatabaseSession session) throws Exception {
        // withKeys is false, so auto-identity columns are left for the database to number; the
        // string executeInsert returns becomes the only key passed to storeProperties.
        String id = session.executeInsert(toSql(session, false));
        storeProperties(session, propertySet, new String[] {id}, true);
        out.write(localize("Record was inserted into") + " <i>" + entityName + "</i><br />");
    }

    /**
     * The INSERT statement of propertySet into the entity; columns the database numbers itself
     * (auto-identity) only withKeys, null values only when includeNulls is set.
     */
    public String toSql(DatabaseSession session, boolean withKeys) throws Exception {
        StringBuffer columns = new StringBuffer();
        StringBuffer values = new StringBuffer();
        for (Iterator i = propertySet.propertyIterator(); i.hasNext();) {
            DynamicProperty p = (DynamicProperty) i.next();
            String value = toSqlValue(session, p);
            String name = p.getName();
            // Columns ending in "___" stay even when null, because the four audit names below
            // replace their value. Auto-identity columns are dropped without withKeys even when
            // they hold a value.
            if ((value == null && !includeNulls && !name.endsWith("___"))
                    || (!withKeys && Boolean.TRUE.equals(p.getAttribute("auto-identity")))) {
                continue;
            }
            // The separator goes only before the second and later entries, so the columns and
            // values lists stay aligned.
            if (columns.length() > 0) {
                columns.append(", ");
                values.append(", ");
            }
            columns.append(session.getDialect().quoteIdentifier(name));
            // The current user name is written whatever value the property holds.
            if (name.equalsIgnoreCase("whoModified___") || name.equalsIgnoreCase("whoInserted___")) {
                values.append("'").append(SqlUtil.escapeString(session, userContext.getUserName())).append("'");
            } else if (name.equalsIgnoreCase("creationDate___") || name.equalsIgnoreCase("modificationDate___")) {
                values.append(session.getDialect().currentTimestamp());
            } else if (value == null) {
                values.append("NULL");
            } else if (p.getValue() instanceof Number || Boolean.TRUE.equals(p.getAttribute("numeric-column"))) {
                values.append(value);
            } else {
                values.append("'").append(SqlUtil.escapeString(session, value)).append("'");
            }
        }
        // For name="Ann" and age=30 this yields INSERT INTO <entity> (<name>, <age>) VALUES
        // ('Ann', 30), with the identifiers quoted by the dialect.
        return "INSERT INTO " + session.getDialect().quoteIdentifier(entityName) + " (" + columns + ") VALUES (" + values + ")";
    }

    /**
     * The SQL text of the property's value without quotes (dates as yyyy-MM-dd HH:mm:ss,
     * booleans as 1/0), or null when it has none.
     */
    public static String toSqlValue(DatabaseSession session, DynamicProperty property) {
        Object value = property.getValue();
        // An empty string counts as null only when the property can be null; otherwise it stays ""
        // and toSql writes ''.
        if (value == null || (value instanceof String && ((String) value).length() == 0 && property.isCanBeNull())) {
            return null;
        }
        if (value instanceof Date) {
            // A java.sql.Date keeps only the date; a Timestamp, being a Date subclass, gets the
            // full pattern without fractions, in the default time zone.
            return new SimpleDateFormat(value instanceof java.sql.Date ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? "1" : "0";
        }
        return value.toString();
    }
}
