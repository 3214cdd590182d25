/*
 * Table formatter that lays each row out as its own small two-column table. The row header opens
 * an inner table and the row footer closes it, while no foreword, afterword or row start is
 * produced. generateCellHeader builds the label cell and a spacer cell and stores them in the
 * inherited cellHeader field.
 */
package com.solravio.web.html;

import com.solravio.core.QueryContext;

import java.beans.FeatureDescriptor;

public class NestedTableBeautifier extends PropertyTableFormatter {
    public String generateForeword(FeatureDescriptor[] bean) {
        return null;
    }

    public String generateAfterword(FeatureDescriptor[] bean, QueryContext qctx) {
        return null;
    }

    public String generateRowStart(int index) throws Exception {
        return null;
    }

    public String generateRowHeader(final int index) throws Exception {
        return "<table cellpadding=\"2\" cellspacing=\"0\" border=\"0\">\n";
    }

    public String generateRowFooter(final int index) throws Exception {
        return "</table>\n";
    }

    public String generateCellHeader(final String leftCell,
                                     final int index,
                                     final int col,
                                     final FeatureDescriptor explorable) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("  <tr><td class=\"column" + col + "\"" +
            " valign=\"top\">" + leftCell + "</td>");
        sb.append("<td width=2>&nbsp;</td>");
        cellHeader = sb.toString();
        // The returned value is null, so the label and spacer markup built above is available only
        // through cellHeader.
        return null;
    }
}
