/*
 * Reads, applies and writes per-column display settings kept in the columnSettings table, keyed by
 * table name, query name and either a user or a role. loadColumnSettings turns rows into one
 * PropertyDescriptor per column holding raw strings. applyColumnSettings copies those onto a
 * component model's descriptors as XML-like AttributeEntry modifiers and reorders the properties.
 * saveColumnSettings turns the model back into rows for one user, so the same property-info-list
 * key holds strings on loaded descriptors and AttributeEntry objects on model descriptors.
 */
package com.solravio.columnsettings;

import com.solravio.core.AttributeEntry;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;
import com.solravio.model.ComponentFactory;
import com.solravio.model.ComponentModel;
import com.solravio.model.Property;

import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColumnSettingsManager {
    /**
     * Descriptor value key holding a column's position as a decimal string, which
     * ModifierOrderComparator reads back.
     */
    public static final String modifierOrderKey = "modifier-order";
    /**
     * Descriptor value key holding the stored visible flag. Only the value no has an effect in
     * applyColumnSettings and saveColumnSettings.
     */
    public static final String modifierVisibleKey = "modifier-visible";
    private static final LoggingHandle logHandle = Logger.getHandle("com.solravio.enterprise.modifier.ModifierFactory");

    /**
     * The pattern has no grouping separator, so index 1234 becomes "1234" and parses back with
     * Integer.parseInt.
     */
    protected static DecimalFormat orderFormat = new DecimalFormat("###");
    protected static ModifierOrderComparator orderComparator = new ModifierOrderComparator();

    /**
     * Returns one descriptor per column from the settings of the user and of the listed roles for
     * a table and query. The roles string must already be a list that is valid after SQL IN. On a
     * query or read error the failure is logged and the descriptors read so far are returned, so
     * the result is never null but may be empty.
     */
    public static PropertyDescriptor[] loadColumnSettings(DatabaseSession session, String tableName, String queryName, String userName, String roles) {
        // The priority column is 2 for the user's own rows and 1 for all other rows. ORDER BY 2,
        // 1, 3 sorts by column name, then priority, then stored order. So when a column has both a
        // role row and a user row, the role row is read first and the user row overwrites it in
        // readColumnSettingRow.
        String query = new StringBuffer()
            .append("SELECT")
            .append("   CASE WHEN user_name = '").append(SqlUtil.escapeString(session, userName)).append("'")
            .append("                        THEN 2")
            .append("  ELSE 1")
            .append("   END AS \"priority\",")
            .append("   column_name  AS \"column_name\",")
            .append("   ").append(session.getDialect().quoteIdentifier("___order"))
            .append("   AS \"order\",")
            .append("   visible      AS \"visible\",")
            .append("   display_name AS \"display_name\",")
            .append("   wrap         AS \"wrap\",")
            .append("   width        AS \"width\",")
            .append("   quick        AS \"quick\",")
            .append("   header       AS \"header\",")
            .append("   cell         AS \"cell\", ")
            .append("   sort         AS \"sort\", ")
            .append("   filter       AS \"filter\", ")
            .append("   grouping     AS \"grouping\", ")
            .append("   aggregate    AS \"aggregate\" ")
            .append("FROM columnSettings ")
            .append("WHERE ")
            .append("   table_name = '").append(SqlUtil.escapeString(session, tableName)).append("' ").append("AND query_name = '").append(SqlUtil.escapeString(session, queryName)).append("' ")
            .append("   AND (user_name='").append(SqlUtil.escapeString(session, userName)).append("' ")
            .append("OR role_name IN ").append(roles).append(" ) ")
            .append("ORDER BY 2, 1, 3").toString();
        ResultSet rs = null;
        List properties = new ArrayList();
        try {
            rs = session.executeQuery(query);
            while (rs.next()) {
                readColumnSettingRow(rs, properties);
            }
        } catch (Throwable e) {
            Logger.error(logHandle, new StringBuffer()
                    .append("Error: get modifiers for table=").append(tableName)
                    .append(", view=").append(queryName)
                    .append(", user=").append(userName)
                    .append(", error: ").append(e).toString(), e);
        } finally {
            session.closeResultSet(rs);
        }

        return (PropertyDescriptor[]) properties.toArray(new PropertyDescriptor[0]);
    }

    /**
     * Merges one row into the descriptor for its column, creating the descriptor on first sight,
     * so several rows for one column collapse into one where later rows win. Visible and order
     * only overwrite when they are not null, but the display name is always overwritten. A later
     * row with no display name therefore clears an earlier one. The lookup is a linear scan of the
     * list built so far.
     */
    protected static void readColumnSettingRow(ResultSet rs, List properties) throws Exception {
        String propertyName = rs.getString("column_name");
        PropertyDescriptor descriptor = null;
        for (int i = 0; i < properties.size(); i++) {
            PropertyDescriptor desc = (PropertyDescriptor) properties.get(i);
            if (desc.getName().equals(propertyName)) {
                descriptor = desc;
                break;
            }
        }
        if (descriptor == null) {
            // With null read and write methods the descriptor has no accessors. Here it serves
            // only as a holder of a name, a display name and values.
            descriptor = new PropertyDescriptor(propertyName, null, null);
            properties.add(descriptor);
        }
        String visible = rs.getString("visible");
        String displayName = rs.getString("display_name");
        String order = rs.getString("order");

        String wrap = rs.getString("wrap");
        String width = rs.getString("width");
        String quick = rs.getString("quick");
        String header = rs.getString("header");
        String cell = rs.getString("cell");
        String sort = rs.getString("sort");
        String filter = rs.getString("filter");
        String grouping = rs.getString("grouping");
        String aggregate = rs.getString("aggregate");

        if (visible != null) {
            descriptor.setValue(modifierVisibleKey, visible);
        }
        descriptor.setDisplayName(displayName);
        if (order != null) {
            descriptor.setValue(modifierOrderKey, order);
        }
        // When every modifier column is null, no property-info-list map is created, so
        // applyColumnSettings later skips the modifier part for this column.
        if (wrap == null && width == null && quick == null && header == null && cell == null
            && grouping == null && aggregate == null && sort == null && filter == null) {
            return; // All enterprise modifiers are empty
        }
        // The map is kept across rows of the same column. A user row can add to or replace entries
        // from a role row, but it cannot remove them.
        Map propertyInfo = (Map) descriptor.getValue("property-info-list");
        if (propertyInfo == null) {
            propertyInfo = new HashMap();
            descriptor.setValue("property-info-list", propertyInfo);
        }
        if (wrap != null) {
            propertyInfo.put("wrap", wrap);
        }
        if (width != null) {
            propertyInfo.put("width", width);
        }
        if (quick != null) {
            propertyInfo.put("quick", quick);
        }
        // Header, cell and filter are dropped when SqlUtil.isEmpty reports them empty, while wrap,
        // width and quick are kept whenever they are not null.
        if (!SqlUtil.isEmpty(header)) {
            propertyInfo.put("header", header);
        }
        if (!SqlUtil.isEmpty(cell)) {
            propertyInfo.put("cell", cell);
        }
        if (!SqlUtil.isEmpty(filter)) {
            propertyInfo.put("filter", filter);
        }
        // DEFAULT is the placeholder saveColumnSettings writes when there is no aggregate or sort,
        // so it is skipped here and yields no modifier.
        if (aggregate != null && !"DEFAULT".equals(aggregate)) {
            propertyInfo.put("aggregate", aggregate);
        }
        if (grouping != null) {
            propertyInfo.put("grouping", grouping);
        }
        if (sort != null && !"DEFAULT".equals(sort)) {
            propertyInfo.put("sort", sort);
        }
    }

    /**
     * Builds a self-closing tag: ("wrap", null) gives <wrap/> and ("width", "value=\"120\"") gives
     * <width value="120"/>. The attributes are inserted exactly as given.
     */
    public static String buildXmlTag(String tagName, String attributes) {
        if (attributes == null) {
            return new StringBuffer().append("<").append(tagName).append("/>").toString();
        }
        return new StringBuffer().append("<").append(tagName).append(" ").append(attributes).append("/>").toString();
    }

    /**
     * For every property of the model, hidden ones included, sets its order to its index and then
     * overlays the matching loaded setting: display name, visibility, stored order and modifier
     * tags. The properties are then sorted by order, so a column without a stored order uses its
     * index as its sort key. A null or empty settings array only renumbers and sorts.
     */
    public static void applyColumnSettings(ComponentModel componentModel, PropertyDescriptor[] cs) {
        int propertyCount = componentModel.getPropertyCount(Property.SHOW_HIDDEN);
        for (int k = 0; k < propertyCount; k++) {
                    String cellValue = null;
                    String headerValue = null;
                    String sortValue = null;
                    String widthValue = null;
                    String filterValue = null;
                    String aggregateValue = null;
                    String groupingValue = null;

            Property property = componentModel.getPropertyAt(k, Property.SHOW_HIDDEN);
            PropertyDescriptor descriptor = (PropertyDescriptor) property.getDescriptor();
            PropertyDescriptor setting = null;
            Object visibleValue = null;
            // The quick tag stays plain unless a hidden column also has quick set to yes.
            String quickTag = buildXmlTag("quick", null);
            // The index-based order is set before the settings check, so every property carries an
            // order even when no setting matches.
            descriptor.setValue(modifierOrderKey, orderFormat.format(k));
            if (cs == null || cs.length == 0) {
                continue;
            }
            for (int i = 0; i < cs.length; i++) {
                if (cs[i].getName().equals(descriptor.getName())) {
                    setting = cs[i];
                    break;
                }
            }
            if (setting == null) {
                continue;
            }

            Map propertyInfo = (Map) setting.getValue("property-info-list");
            if (setting.getDisplayName() != null) {
                descriptor.setDisplayName(setting.getDisplayName());
            }
            visibleValue = setting.getValue(modifierVisibleKey);
            // Only the value no has an effect. A column hidden this way stays shown when its quick
            // modifier is yes, and instead its quick tag gets visible="false".
            if ("no".equals(visibleValue)) {
                descriptor.setValue(modifierVisibleKey, setting.getValue(modifierVisibleKey));
                if (propertyInfo == null || !"yes".equals(propertyInfo.get("quick"))) {
                    descriptor.setHidden("no".equals(setting.getValue(modifierVisibleKey)));
                } else {
                    quickTag = buildXmlTag("quick", "visible=\"false\"");
                }
            }
            // A stored order, when present, replaces the index, and the comparator later parses it
            // as an int.
            if (setting.getValue(modifierOrderKey) != null) {
                descriptor.setValue(modifierOrderKey, setting.getValue(modifierOrderKey));
            }
            if (propertyInfo == null) {
                continue;
            }
            // Modifiers go into the model descriptor's own property-info-list, which may already
            // hold entries. Only the keys named below are added, replaced or removed.
            Map modifiers = (Map) descriptor.getValue("property-info-list");
            if (modifiers == null) {
                modifiers = new HashMap();
                descriptor.setValue("property-info-list", modifiers);
            } 
            // A wrap value of no removes the modifier. Any other value adds <wrap/>, but an
            // existing entry is left as it is.
            if (propertyInfo.get("wrap") != null) { 
                if (((String)propertyInfo.get("wrap")).equals("no")) { 
                    modifiers.remove("wrap"); 
                } else { 
                    if (!modifiers.containsKey("wrap")) { 
                        String wrapXML = buildXmlTag("wrap", null); 
                        modifiers.put("wrap", new AttributeEntry(wrapXML)); 
                    } 
                } 
            } 
            if (propertyInfo.get("width") != null) {
                // Width, header, cell and filter values pass through SqlUtil.escape before going
                // into the value attribute.
                widthValue = buildXmlTag("width", new StringBuffer().append("value=\"").append(SqlUtil.escape(String.valueOf(propertyInfo.get("width")), null)).append("\"").toString());
                modifiers.put("width", new AttributeEntry(widthValue));
            }
            if ("yes".equals(propertyInfo.get("quick"))) {
                modifiers.put("quick", new AttributeEntry(quickTag));
            }
            if (propertyInfo.get("header") != null) {
                headerValue = buildXmlTag("header", new StringBuffer().append("value=\"").append(SqlUtil.escape(String.valueOf(propertyInfo.get("header")), null)).append("\"").toString());
                modifiers.put("header", new AttributeEntry(headerValue));
            }
            if (propertyInfo.get("cell") != null) {
                cellValue = buildXmlTag("cell", new StringBuffer().append("value=\"").append(SqlUtil.escape(String.valueOf(propertyInfo.get("cell")), null)).append("\"").toString());
                modifiers.put("cell", new AttributeEntry(cellValue));
            }
            if (propertyInfo.get("filter") != null) {
                filterValue = buildXmlTag("filter", new StringBuffer().append("value=\"").append(SqlUtil.escape(String.valueOf(propertyInfo.get("filter")), null)).append("\"").toString());
                modifiers.put("filter", new AttributeEntry(filterValue));
            }
            if (propertyInfo.get("sort") != null) {
                sortValue = buildXmlTag("sort", new StringBuffer().append("order=\"").append(propertyInfo.get("sort")).append("\"").toString());
                modifiers.put("sort", new AttributeEntry(sortValue));
            }
            if ("yes".equals(propertyInfo.get("grouping"))) {
                groupingValue = "<grouping />";
                modifiers.put("grouping", new AttributeEntry(groupingValue));
            }
            if (propertyInfo.get("aggregate") != null) {
                String function = (String) propertyInfo.get("aggregate");
                StringBuffer attr = new StringBuffer();
                attr.append("function=\"").append(function).append("\"");

                // The type attribute follows the property's Java type: Number subclasses get
                // Number, Date subclasses get Date, and other types get none. For example, an
                // Integer column with function SUM gives <aggregate function="SUM"
                // type="Number"/>.
                if (Number.class.isAssignableFrom(property.getPropertyType())) {
                    attr.append(" type=\"Number\"");
                }

                if (java.util.Date.class.isAssignableFrom(property.getPropertyType())) {
                    attr.append(" type=\"Date\"");
                }

                aggregateValue = buildXmlTag("aggregate", attr.toString());
                AttributeEntry aggregate = new AttributeEntry(aggregateValue);
                // The map key comes from the entry's own getName rather than from a literal.
                modifiers.put(aggregate.getName(), aggregate);
            }
        }

        // Reorders the model's properties by the order values set above.
        ComponentFactory.sortProperties(componentModel, orderComparator);

    }

    /**
     * Replaces the user's rows for a table and query with one row per property whose isVisible(0)
     * is true or whose visible value is no, in the model's current order. Modifiers are read back
     * from AttributeEntry attributes. Wrap, quick and grouping become yes or no by presence, and
     * sort and aggregate default to DEFAULT, which loadColumnSettings skips.
     */
    public static void saveColumnSettings(DatabaseSession session, UserContext userContext,
            ComponentModel componentModel, String queryID, String tableName,
            String queryName, String user) throws Exception {
        // Deleting first means that a property left out by the condition below leaves no older row
        // behind for this user.
        session.executeUpdate(new StringBuffer()
                .append("DELETE FROM columnSettings ")
                .append("WHERE table_name='").append(SqlUtil.escapeString(session, tableName))
                .append("' AND query_name='").append(SqlUtil.escapeString(session, queryName))
                .append("' AND user_name='").append(SqlUtil.escapeString(session, user))
                .append("'").toString());
        for (int i = 0; i < componentModel.getPropertyCount(Property.SHOW_HIDDEN); i++) {

            Property property = componentModel.getPropertyAt(i, Property.SHOW_HIDDEN);
            PropertyDescriptor descriptor = (PropertyDescriptor) property.getDescriptor();
            Map propertyInfo = (Map) descriptor.getValue("property-info-list");

            if (property.isVisible(0)
                || "no".equals(descriptor.getValue(modifierVisibleKey)))
            {
                // Without a property-info-list, wrap, quick and grouping stay null rather than no,
                // so only sort and aggregate carry values among the modifier columns.
                String wrap = null, width = null, quick = null,
                       header = null, cell = null, filter = null,
                       sort = "DEFAULT", aggregate = "DEFAULT",
                       grouping = null;
                if (propertyInfo != null) {
                    wrap = propertyInfo.get("wrap") != null ? "yes" : "no";
                    quick = propertyInfo.get("quick") != null ? "yes" : "no";
                    AttributeEntry widthAttr = (AttributeEntry) propertyInfo.get("width");
                    if (widthAttr != null) {
                        width = widthAttr.getAttribute("value");
                    }
                    AttributeEntry headerAttr = (AttributeEntry) propertyInfo.get("header");
                    if (headerAttr != null) {
                        header = headerAttr.getAttribute("value");
                    }
                    AttributeEntry cellAttr = (AttributeEntry) propertyInfo.get("cell");
                    if (cellAttr != null) {
                        cell = cellAttr.getAttribute("value");
                    }
                    AttributeEntry sortAttr = (AttributeEntry) propertyInfo.get("sort");
                    if (sortAttr != null) {
                        sort = sortAttr.getAttribute("order");
                    }
                    AttributeEntry filterAttr = (AttributeEntry) propertyInfo.get("filter");
                    if (filterAttr != null) {
                        filter = filterAttr.getAttribute("value");
                    }
                    AttributeEntry aggregateAttr = (AttributeEntry) propertyInfo.get("aggregate");
                    if (aggregateAttr != null) {
                        aggregate = aggregateAttr.getAttribute("function");
                    }
                    grouping = propertyInfo.get("grouping") != null ? "yes" : "no";
                }
                // The display name is stored only when it differs from the column name; an
                // unchanged name is written as null.
                SqlUtil.insertRow(session, userContext, "columnSettings", SqlUtil.toMap(new Object[][] {
                        {"queryID", queryID},
                        {"table_name", tableName},
                        {"table_name", tableName},
                        {"query_name", queryName},
                        {"column_name", property.getName()},
                        {"user_name", user},
                        {"display_name", (descriptor.getName().
                                    equals(descriptor.getDisplayName())) ?
                                    null : descriptor.getDisplayName()},
                        {"visible", descriptor.getValue(modifierVisibleKey)},
                        {"wrap", wrap},
                        {"width", width},
                        {"quick", quick},
                        {"header", header},
                        {"cell", cell},
                        {"sort", sort},
                        {"filter", filter},
                        {"aggregate", aggregate},
                        {"grouping", grouping}
                }));


                // Sets the order column to each row's ID for all of the user's rows on this table
                // and query, so later loads order the columns by the IDs the inserts received. It
                // runs after every insert, and each run covers the rows inserted so far.
                session.executeUpdate(new StringBuffer()
                        .append("UPDATE columnSettings ")
                        .append("SET ").append(session.getDialect().quoteIdentifier("___order"))
                        .append("=ID ")
                        .append("WHERE table_name='").append(SqlUtil.escapeString(session, tableName))
                        .append("' AND query_name='").append(SqlUtil.escapeString(session, queryName))
                        .append("' AND user_name='").append(SqlUtil.escapeString(session, user))
                        .append("'").toString());
            }
        }
    }

    /**
     * Orders properties by the integer in their modifier-order value, counting a missing value as
     * 1. A value that is not an integer makes parseInt throw NumberFormatException. For example,
     * orders "3" and "10" give 3 - 10 = -7, so "3" sorts first, which a string comparison would
     * reverse.
     */
    static class ModifierOrderComparator implements Comparator {
        public int compare(final Object o1, final Object o2) {

            Property p1 = (Property) o1;
            Property p2 = (Property) o2;

            FeatureDescriptor d1 = p1.getDescriptor();
            FeatureDescriptor d2 = p2.getDescriptor();

            String order1s = (String) d1.getValue(modifierOrderKey);
            String order2s = (String) d2.getValue(modifierOrderKey);

            final int order1v = (order1s != null) ? Integer.parseInt(order1s) : 1;
            final int order2v = (order2s != null) ? Integer.parseInt(order2s) : 1;

            return order1v - order2v;
        }

        /**
         * A comparator is equal only to itself.
         */
        public boolean equals(Object o) {
            return this == o;
        }
    }
}
