/*
 * Builds the value list for an edit operation. Each constructor passes its arguments on to
 * InsertOperation and uses "Edit" as the operation name when none is given. buildValues then
 * merges the inherited column values with the pairs entries. The result keeps the column names in
 * their stored order and, for each name, takes either the matching pairs value or the column's own
 * value.
 */
package com.solravio.operations;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Bundle of values for edit it in table in database.</p>
 */
public class EditBundle extends InsertOperation {
    public EditBundle(String[] columnNames,
                      Object[][] values,
                      String[][] setFields) {
        super(columnNames, values, setFields, "Edit");
    }

    public EditBundle(ColumnList columnNames,
                      Object[][] values,
                      String[][] setFields) {
        super(columnNames, values, setFields, "Edit");
    }

    public EditBundle(String columnNames,
                      Object[][] values,
                      String[][] setFields) {
        super(columnNames, values, setFields, "Edit");
    }

    public EditBundle(String[] columnNames,
                      Object[][] values,
                      String[][] setFields,
                      String operationName) {
        super(columnNames, values, setFields, operationName);
    }

    public EditBundle(String columnNames,
                      Object[][] values,
                      String[][] setFields,
                      String operationName) {
        super(columnNames, values, setFields, operationName);
    }

    public EditBundle(ColumnList columnNames,
                      Object[][] values,
                      String[][] setFields,
                      String operationName) {
        super(columnNames, values, setFields, operationName);
    }

    /**
     * Walks the column names by index i, so columns.values must hold one value per name in the
     * same order. For names a, b with values 1, 2 and a pair {"b", "x"}, the result has names a, b
     * with values 1, "x".
     */
    public ColumnList buildValues() {
        List values = new ArrayList();
        List theValues = this.columns.getNames();
        String field;
        int j;
        boolean found;
        for (int i = 0; i < theValues.size(); i++) {
            field = (String)theValues.get(i);
            found = false;
            // a set field with this column name replaces the column's value
            for (j = 0; j < pairs.length; j++) {
                if (pairs[j][0].equals(field)) {
                    values.add(pairs[j][1]);
                    found = true;
                }
            }
            // A name that no pair matches keeps the value at the same index, which keeps the name
            // and value lists aligned.
            if (!found) {
                values.add(columns.values.get(i));
            }
        }
        return new ColumnList(theValues, values);
    }
}
