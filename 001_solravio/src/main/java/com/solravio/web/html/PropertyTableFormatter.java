/*
 * The methods must run in order: generateForeword opens the outer table, then per object
 * generateRowHeader opens a row with a row-number cell, one generateCellHeader and
 * generateCellValue pair follows per attribute, then generateRowFooter, and generateAfterword
 * closes the outer table. generateCellHeader keeps its label markup in the cellHeader field and
 * returns nothing, so each value call must follow its own header call. The column 0 header also
 * closes the row-number cell and opens the nested table that the footer closes.
 */
package com.solravio.web.html;

import com.solravio.core.QueryContext;

import java.beans.FeatureDescriptor;

/** Lays out each object as a table row holding a nested table
 * of its attribute names and values.
 */

public class PropertyTableFormatter extends FormatterBase  {

	public PropertyTableFormatter() {}

    //opens the table
	public String generateForeword(FeatureDescriptor attribs[]) {
		StringBuffer sb = new StringBuffer();
		
        sb.append("<table id=\"tabularPropertyInspector\" cellpadding=3 cellspacing=0 border=0\">\n");
		return sb.toString();
	}

    //closes the table
	public String generateAfterword(FeatureDescriptor attribs[], QueryContext queryContext) {
		StringBuffer sb = new StringBuffer();
		sb.append("</table>\n");
		return sb.toString();
	}


	//once per object, at the start
	public String generateRowHeader(int row)  throws Exception {
		StringBuffer sb = new StringBuffer();
        
        sb.append("<tr");
		// Row 1 gets a rule row before it; later rows rely on the rule each footer writes.
		if (row == 1) sb.append("><td colspan=3><hr></td></tr><tr");

		sb.append( " class=\"");
        if( row%2 == 1 ) {
			sb.append("oddRow");
		} else {
            sb.append("evenRow");
        }
        sb.append("\">");
		sb.append("\n");
        sb.append("<td class=\"");
		sb.append("rowNumberCell");
		sb.append( "\" nowrap bgcolor=\"");
		// A border color never set is appended as the text "null".
		sb.append(getTableBorderColor());
		sb.append("\" valign=\"top\">");

		return sb.toString();
	}

	//once per object, at the end
	public String generateRowFooter(int row)  throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("</table></td></tr>\n");
		sb.append("<tr><td colspan=3><hr></td></tr>\n");
		return sb.toString();
	}

	//keeps the label cell for generateCellValue; the first column also opens the nested table
	public String generateCellHeader(String attrib, int row, int col,  FeatureDescriptor pd)  throws Exception {
		StringBuffer sb = new StringBuffer();
		if (col == 0) {
            sb.append("</td>\n");
            sb.append("<td>\n");
            sb.append("<table cellpadding=2 cellspacing=0 border=0\">\n");
        }
		sb.append("  <tr><td");
		sb.append(" class=\"");
		sb.append("column");
		sb.append(col);
		sb.append("\" valign=\"top\">");
		sb.append(attrib);
		sb.append("</td>");
		sb.append("<td width=2>&nbsp;</td>");
		cellHeader = sb.toString();
		return null;
	}

    /**
     * Set by generateCellHeader and consumed by generateCellValue; before any header call it is
     * null and is written out as "null".
     */
    protected String cellHeader;

    public Object generateCellValue(Object value, int row, int col, FeatureDescriptor pd ) throws Exception {
        if ("".equals(value)) value = "&nbsp;";

        // Non-String values keep nowrap. Strings may wrap when longer than 80 characters and not a
        // link, when a link has no space or dash from index 5 on (skipping the space in "<a
        // href="), or when they hold no space or dash; a break tag after the first character
        // always allows wrapping. E.g. "" becomes "&nbsp;", which has neither, so it may wrap.
        String wrap = " nowrap";
		if (value instanceof String) {
			String theValue = (String) value;
			if ( 
                (!theValue.startsWith("<a href=")) &&
                (theValue.length() > 80) ) {
				wrap = "";
			} else if (
                (theValue.startsWith("<a href=")) &&
                (theValue.indexOf(' ', 5) < 0) && 
                (theValue.indexOf('-', 5) < 0) 
                ) {
				wrap = "";
			} else if (
                (theValue.indexOf(' ') < 0) && 
                (theValue.indexOf('-') < 0) 
                ) {
				wrap = "";
			} else { 
                wrap = " nowrap";
            }
			if ( (theValue.indexOf("<br>" ) > 0 ) || ( theValue.indexOf("<br />" ) > 0 ) ) {
				wrap = "";
            }
		}
        StringBuffer sb = new StringBuffer();
		sb.append(cellHeader);
		sb.append("<td class=\"");
		sb.append("column");
		sb.append(col);
		sb.append("\"");
		sb.append(wrap);
		sb.append(">");
		sb.append(value);
		sb.append("</td></tr>");
		sb.append("\n");
		return sb.toString();
	}

}
