/*
 * Moves each selected row up the sort order by swapping its sort value with that of the row
 * directly above, once per requested step. The three-argument execute reads an optional step
 * count. The two-argument execute resolves the parent link and sort column from the first preset,
 * orders the selected rows and calls moveRow for each. moveRow finds the row and its upper
 * neighbour in the same parent with a two-row query and exchanges their values with two updates.
 */
package com.solravio.actions;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.beans.DynamicPropertySet;

import java.io.Writer;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Used to "move up" rows in the database table.
 * The distance (rows) is optionally specified in the 'move_steps' parameter.
 */

public class MoveUpAction extends RoleManager {
    private DynamicPropertySet resultSet;
    /**
     * Number of one-place swaps done per selected row; it stays 1 unless a move_steps parameter
     * sets it.
     */
    private int moveSteps = 1;

    public Object execute(Writer out,
                            DatabaseSession session,
                            Map actionParams) throws Exception {
        String moveStepsParam = (String) actionParams.get("move_steps");

        if (moveStepsParam != null) {
            // A non-integer value throws NumberFormatException. The key is removed so the parent's
            // execute does not see it among the action parameters. When the parameter is absent,
            // the field keeps its current value.
            moveSteps = Integer.parseInt(moveStepsParam);
            actionParams.remove("move_steps");
        }
        resultSet = (DynamicPropertySet) super.execute(out, session, actionParams);
        return resultSet;
    }

    /**
     * Executes update
     * @param out output writer
     * @param session database session
     * @throws Exception when query cannot be executed
     */
    public void execute(Writer out, DatabaseSession session) throws Exception {
        String mainTable = entityName;
        String parentValue = "";
        String parentColumn = "";
        String sortColumn = "___order"; // generated sort column, used unless the parent link has its own

        // An empty presets map makes next() throw, so the catch keeps parentColumn empty and the
        // generic ___order column in use.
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

        // Rows are moved in the order RowOrderComparator gives; each move changes only the moved
        // row and its neighbour.
        Arrays.sort(sortValues, new RowOrderComparator());

        Map selected = new HashMap();

        for (int i = 0; i < sortValues.length; i++) {

            // move the row one position up per step
            for (int j = 0; j < moveSteps; j++) {

                // Each call swaps the row one place up. Once nothing is above it, moveRow returns
                // unchanged. Example: with move_steps 3, a row in second place rises to first and
                // the last two calls do nothing.
                moveRow(
                        session,
                        keyName,
                        sortColumn,
                        parentColumn,
                        sortValues[i][0],
                        parentValue);
            }



            /* fake out sort selects to restore selection highlight */  selected.put(
                    "_rec_" + keys[i],
                    "1");
        }

        restoreSelection(selected);
    }

    public void moveRow(
            DatabaseSession session,
            String mainPkColumn,
            String sortColumn,
            String parentColumn,
            String tid,
            String parentValue)
            throws Exception {
        String mainTable = entityName;

        boolean numericPk = SqlUtil.isNumericColumn(
                session, mainTable, mainPkColumn);
        boolean numericSort = SqlUtil.isNumericColumn(
                session, mainTable, sortColumn);

        // Limits the candidate rows to the moved row's parent value; the limit is dropped for
        // ___order, which spans the whole table.
        String compareLine = new StringBuffer()
            .append(" AND tbl.")
            .append(parentColumn)
            .append(" = tbl2.")
            .append(parentColumn)
            .toString();

        // if orderColumn by a generated column (not a parentColumn), we do not need compareLine
        if ( sortColumn.equals("___order") ) {
            compareLine = "";
        }
        
        // The self-join keeps rows whose sort value is at most that of the moved row (tbl2) and
        // orders them descending, so row one is the moved row and row two is its nearest neighbour
        // above.
        StringBuffer query = new StringBuffer(
            new StringBuffer(" SELECT tbl.")
                .append(mainPkColumn)
                .append(", tbl.")
                .append(session.getDialect().quoteIdentifier(sortColumn))
                .append(" FROM ")
                .append(mainTable)
                .append("  tbl, ")
                .append(mainTable)
                .append(" tbl2 ")
                .append(" WHERE tbl2.")
                .append(mainPkColumn)
                .append(" = ")
                .append(keyLiteral(session, numericPk, tid))
                .append(compareLine)
                .append(" AND tbl.")
                .append(session.getDialect().quoteIdentifier(sortColumn))
                .append(" <= tbl2.")
                .append(session.getDialect().quoteIdentifier(sortColumn))
                .append(" ORDER BY tbl.")
                .append(session.getDialect().quoteIdentifier(sortColumn))
                .append(" DESC ")
                .toString());

        session.getDialect().applyLimit(query, 0L, 2L); // select only two rows

        ResultSet rs = null;

        try {
            rs = session.executeQuery(query.toString());

            String[] ids = new String[2];
            String[] sortValues = new String[2];

            for (int i = 0; i < 2; i++) {
                // An early return leaves closing the result set to the finally block.
                if (!rs.next()) {
                    return ;
                    // There is nothing above
                    // (no other rows are available or no other rows are available that are assigned to the same parent object)
                } else {
                    ids[i] = rs.getString(1);
                    sortValues[i] = rs.getString(2);
                }
            }

            session.closeResultSet(rs);

            // Clearing rs keeps the finally block from handing the already closed result set to
            // closeResultSet again.
            rs = null;
            // The dependent row is looked up only when a subclass enables isMoveAllowed, and the
            // swap is skipped if either row of the pair is that row. Prefixing "" turns the id
            // into a string, so it can be compared with the ids read by getString.
            if ( isMoveAllowed() ) {
                String dependentCurrentValue = "" + getDependentRowId(
                            session,
                            mainTable,
                            parentColumn,
                            parentValue,
                            sortColumn);

                if ( ids[0].equals(dependentCurrentValue) || ids[1].equals(dependentCurrentValue) ) {
                    return ;
                }
            }

            // Example: moved row B has 5 and row A above has 3. ids[0]=B and sortValues[1]=3, so B
            // is set to 3 and then A to 5, which swaps their places.
            String updateTopQuery = new StringBuffer().append(
                    "UPDATE ").append(mainTable).append(" SET ").append(session.getDialect().quoteIdentifier(sortColumn)).append(" = ").append(
                    keyLiteral(session, numericSort, sortValues[1])).append(" WHERE ").append(mainPkColumn).append(" = ").append(keyLiteral(session, numericPk, ids[0])).toString();

            String updateBottomQuery = new StringBuffer().append(
                    "UPDATE ").append(mainTable).append(" SET ").append(session.getDialect().quoteIdentifier(sortColumn)).append(" = ").append(
                    keyLiteral(session, numericSort, sortValues[0])).append(" WHERE ").append(mainPkColumn).append(" = ").append(keyLiteral(session, numericPk, ids[1])).toString();

            session.executeUpdate(updateTopQuery);
            session.executeUpdate(updateBottomQuery);
        } finally {
            session.closeResultSet(rs);
        }
    }
    private static String keyLiteral(DatabaseSession session, boolean numeric, String value) throws Exception {
        if (numeric) {
            return new BigDecimal(value.trim()).toPlainString();
        }
        return "'" + SqlUtil.escapeString(session, value) + "'";
    }

    /**
     * Hook, false by default, that switches on the dependent-row check in moveRow.
     */
    protected boolean isMoveAllowed() { return false; }
}
