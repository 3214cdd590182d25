/*
 * Reorders rows by rewriting a sort column so that the selected records take the lowest positions
 * in their group. The first preset gives the parent column and value, and a sort group, if any,
 * gives the sort column. prepareSortColumn sets that column up before the values are read. Every
 * row in the group is then read in sort order and pushed down by the number of selected keys. The
 * selected rows are written into the freed slots, and the selection map is rebuilt so they stay
 * highlighted.
 */
package com.solravio.actions;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.beans.DynamicPropertySet;

import java.io.Writer;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Moves the selected rows to the beginning of the sort order of the database table.
 *
 * If {@link #requiresSelection} returns true, the first row of the query result is not shifted.
 */
public class MoveDownAction extends RoleManager {
    private DynamicPropertySet resultSet;

    public Object execute(Writer out,
                            DatabaseSession session,
                            Map actionParams) throws Exception {
        // The three-argument call only delegates to the parent and keeps its result. The
        // reordering happens in the two-argument execute, which works on the inherited keys,
        // presets and entityName.
        resultSet = (DynamicPropertySet) super.execute(out, session, actionParams);
        return resultSet;
    }

    /**
     * Executes update
     * @param out output writer
     * @param session database session
     * @throws Exception when query cannot be executed
     */
        public void execute(Writer out,
                                 DatabaseSession session) throws Exception {
        String mainTable = entityName;
        String parentValue = "";
        String parentColumn = "";
        String sortColumn = "___order";

        // If presets is empty, next() throws and the catch keeps an empty parentColumn and the
        // generic ___order column. If getSortGroup fails, parentColumn is kept but the sort column
        // stays ___order.
        try {
            // only the first parent link is used to determine parentColumn
                    Iterator jpIt = presets.entrySet().iterator();
                    Map.Entry firstEntry = (Map.Entry) jpIt.next();
                    parentColumn = (String) firstEntry.getKey();
                    parentValue = (String) firstEntry.getValue();

                    String sortGroup = getSortGroup(
                            session, mainTable, parentColumn);
                    if (sortGroup != null) {
                        sortColumn = "___orderFor_" + sortGroup;}
        } catch (Exception e){
                // failed to resolve parent link
        }

        prepareSortColumn(
                session, mainTable, parentColumn, sortColumn, parentValue);

        String[][] sortValues = pairIdsWithSortValues(
                keys,
                loadSortValues(
                        session,
                        mainTable,
                        sortColumn,
                        keys));
        // Sorting fixes the sequence of the selected ids: sortValues[i][0] becomes the id of the
        // i-th freed slot below.
        Arrays.sort(sortValues, new RowOrderComparator());


        /* build where clause */
        boolean requiresSelection = requiresSelection();
        boolean numericParent = SqlUtil.isNumericColumn(
                session, mainTable, parentColumn);
        boolean numericPk = SqlUtil.isNumericColumn(
                session, mainTable, keyName);
        // The numeric literal branch only applies to a group sort column, because the filter is
        // thrown away for ___order, which orders the whole table.
        String whereClause = new StringBuffer()
                .append(
                        "WHERE tbl.")
                .append(
                        parentColumn)
                .append(
                        " = ")
                .append(
                        (numericParent && !sortColumn.equals("___order")) ? keyLiteral(session, true, parentValue)
                                : new StringBuffer().append(
                                "'").append(
                                SqlUtil.escapeString(
                                        session, parentValue)).append(
                                "'").toString()).toString();

        // if orderColumn by a generated column (not a parentColumn), we do not need whereClause
        if ( sortColumn.equals("___order") ) {
            whereClause = "";
        }

        // All rows of the group, or of the table for ___order, are read in ascending order, so the
        // first row read carries the lowest sort value.
        String resequenceSql = new StringBuffer().append(" SELECT tbl.").append(keyName).append(", tbl.").append(session.getDialect().quoteIdentifier(sortColumn)).append(" FROM ").
                append(mainTable).append(" tbl ").append(whereClause).append(" ORDER BY tbl.").
                append(session.getDialect().quoteIdentifier(sortColumn)).toString();

        ResultSet rs = null;

        try {
            rs = session.executeQuery(resequenceSql);

            // When requiresSelection is true, this next() consumes the lowest row, so
            // firstSortValue is taken from the second row instead.
            if (requiresSelection && !rs.next()) {
                return ;
                // no rows are available
            }

            ArrayList ids = new ArrayList();
            ArrayList sortValuesList = new ArrayList();
            String firstSortValue = null;

            while (rs.next()) {
                if (firstSortValue == null) { // remember the lowest sort value
                    firstSortValue = rs.getString(2);
                }

                ids.add(rs.getString(1));
                sortValuesList.add(rs.getString(2));
            }

            // Worked example: values 1,2,3,4 with two selected rows (3 and 4) become 3,4,5,6 here.
            // The next loop sets the selected rows to 1 and 2, leaving the others at 3 and 4.
            // Selected rows are shifted as well but are overwritten right after.
            for (int i = 0; i < ids.size(); i++) { // shift all rows past the range taken by the selected rows
                String tid = (String)ids.get(i);
                session.executeUpdate(new StringBuffer().append(
                        "UPDATE ").append(mainTable).
                                            append(" SET ").append(session.getDialect().quoteIdentifier(sortColumn)).
                                            append(" = (").append( (String) sortValuesList.
                        get(i)).append(" + ").append(keys.length).
                                            append(") WHERE ").append(keyName).append(" = ").append(keyLiteral(session, numericPk, tid)).toString());
            }

            // move selected rows at the beginning

            for (int i = 0; i < keys.length; i++) {
                String tid = sortValues[i][0];


                // The i-th selected row in sorted order gets firstSortValue + i, which fills
                // exactly the keys.length slots opened by the shift.
                session.executeUpdate(new StringBuffer().append(
                        "UPDATE ").append(mainTable).append(" SET ").
                                            append(session.getDialect().quoteIdentifier(sortColumn)).append(" = (").append(
                        firstSortValue).append(
                        " + ").append(i).append(") WHERE ").
                                            append(keyName).append(" = ").append(keyLiteral(session, numericPk, tid)).toString());
            }
        } finally {
            session.closeResultSet(rs);
        }

        Map selected = new HashMap();

        // Each key is stored as _rec_<key> with value 1, the form that restoreSelection receives
        // for highlighted records.
        for (int i = keys.length - 1; i >= 0; i--) {
            /* fake out sort selects to restore selection highlight */
            selected.put(
                    "_rec_" + keys[i], "1");
        }

        restoreSelection(selected);
    }

    /**
     * Numeric columns get the trimmed value parsed by BigDecimal and written without an exponent,
     * so " 1E+2 " becomes 100, and a non-number throws NumberFormatException. Other values are
     * escaped and wrapped in single quotes.
     */
    private static String keyLiteral(DatabaseSession session, boolean numeric, String value) throws Exception {
        if (numeric) {
            return new BigDecimal(value.trim()).toPlainString();
        }
        return "'" + SqlUtil.escapeString(session, value) + "'";
    }

    /**
     * Hook that subclasses may override; the default false lets the lowest row of the group take
     * part in the shift.
     */
    protected boolean requiresSelection() { return false; }
}
