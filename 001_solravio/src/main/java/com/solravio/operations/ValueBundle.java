/*
 * Builds the values for an insert operation. Its six constructors pass the column names (as an
 * array, a single string or a ColumnList), the values and the set fields straight on to
 * InsertOperation. The three forms without an operation name call InsertOperation's three-argument
 * constructors, so InsertOperation sets the name. EditBundle instead fills in "Edit" itself.
 */
package com.solravio.operations;

/**
 * <p>Bundle of values for insert it into table in database.</p>
 */
public class ValueBundle extends InsertOperation {
    public ValueBundle(String[] columnNames,
                       Object[][] values,
                       String[][] setFields,
                       String operationName) {
        super(columnNames, values, setFields, operationName);
    }

    public ValueBundle(String columnName,
                       Object[][] values,
                       String[][] setFields,
                       String operationName) {
        super(columnName, values, setFields, operationName);
    }

    public ValueBundle(ColumnList columnList,
                       Object[][] values,
                       String[][] setFields,
                       String operationName) {
        super(columnList, values, setFields, operationName);
    }

    public ValueBundle(String[] columnNames,
                       Object[][] values,
                       String[][] setFields) {
        super(columnNames, values, setFields);
    }

    public ValueBundle(String columnNames,
                       Object[][] values,
                       String[][] setFields) {
        super(columnNames, values, setFields);
    }

    public ValueBundle(ColumnList columnList,
                       Object[][] values,
                       String[][] setFields) {
        super(columnList, values, setFields);
    }
}
