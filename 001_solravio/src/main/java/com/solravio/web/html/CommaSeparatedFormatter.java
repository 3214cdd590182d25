/*
 * Joins everything on one line: rows numbered above 1 start with ", " and columns from 1 on get ",
 * " before their value, so row and cell boundaries look alike.
 */
package com.solravio.web.html;

import java.beans.FeatureDescriptor;

public class CommaSeparatedFormatter extends FormatterBase {

    protected String cellSeparator = ", ";
    protected String rowSeparator = ", ";

	public String generateRowStart(int row)  throws Exception { return null; };
	public String generateRowHeader(int row)  throws Exception { return row > 1 ? rowSeparator : null;  };

	public Object generateCellValue(Object value, int row, int col, FeatureDescriptor pd ) throws Exception {
        // A null cellSeparator leaves every value unprefixed.
        return (col >= 1) && (cellSeparator != null) ? cellSeparator+value : value;
    }

}
