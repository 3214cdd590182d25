package com.solravio.actions;

import com.solravio.core.AbstractAction;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the actions that change the order of rows: the rows of the entity are sorted by the
 * column ___order, or ___orderFor_&lt;group&gt; within the rows of one parent (the first preset).
 */
public class RoleManager extends AbstractAction {
    /**
     * The parent column when the table has a sort column of its own for it, else null.
     */
    protected String getSortGroup(DatabaseSession session, String table, String parentColumn) throws Exception {
        return SqlUtil.columnExists(session, table, "___orderFor_" + parentColumn) ? parentColumn : null;
    }

    /**
     * Gives the rows that have no sort value yet their key as sort value.
     */
    protected void prepareSortColumn(DatabaseSession session, String table, String parentColumn, String sortColumn,
            String parentValue) throws Exception {
        String column = session.getDialect().quoteIdentifier(sortColumn);
        session.executeUpdate("UPDATE " + table + " SET " + column + " = " + keyName + " WHERE " + column + " IS NULL");
    }

    /**
     * The sort value of each of ids, in the order of ids.
     */
    protected String[] loadSortValues(DatabaseSession session, String table, String sortColumn, String[] ids)
            throws Exception {
        boolean numeric = SqlUtil.isNumericColumn(session, table, keyName);
        Map byId = new HashMap();
        ResultSet rs = session.executeQuery("SELECT " + keyName + ", " + session.getDialect().quoteIdentifier(sortColumn)
                + " FROM " + table + " WHERE " + keyName + " IN " + SqlUtil.toInList(ids, numeric));
        try {
            while (rs.next()) {
                byId.put(numeric ? new BigDecimal(rs.getString(1)).toPlainString() : rs.getString(1), rs.getString(2));
            }
        } finally {
            session.closeResultSet(rs);
        }
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = (String) byId.get(numeric ? new BigDecimal(ids[i].trim()).toPlainString() : ids[i]);
        }
        return values;
    }

    protected String[][] pairIdsWithSortValues(String[] ids, String[] values) {
        String[][] pairs = new String[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            pairs[i] = new String[] {ids[i], values[i]};
        }
        return pairs;
    }

    /**
     * Orders {id, sortValue} pairs by sort value, numerically.
     */
    public class RowOrderComparator implements Comparator {
        public int compare(Object a, Object b) {
            return new BigDecimal(((String[]) a)[1]).compareTo(new BigDecimal(((String[]) b)[1]));
        }
    }

    /**
     * Keeps the moved rows selected (_rec_&lt;id&gt; = "1") in the parameters passed on.
     */
    protected void restoreSelection(Map selected) {
        params.putAll(selected);
    }

    /**
     * The key of the first row of the parent's group, which stays in its place.
     */
    protected Object getDependentRowId(DatabaseSession session, String table, String parentColumn, String parentValue,
            String sortColumn) throws Exception {
        String column = session.getDialect().quoteIdentifier(sortColumn);
        StringBuffer sql = new StringBuffer("SELECT " + keyName + " FROM " + table + " WHERE " + parentColumn + " = '"
                + SqlUtil.escapeString(session, parentValue) + "' ORDER BY " + column);
        session.getDialect().applyLimit(sql, 0L, 1L);
        ResultSet rs = session.executeQuery(sql.toString());
        try {
            return rs.next() ? rs.getString(1) : null;
        } finally {
            session.closeResultSet(rs);
        }
    }

    protected boolean requiresSelection() {
        return false;
    }

    protected boolean isMoveAllowed() {
        return false;
    }
}
