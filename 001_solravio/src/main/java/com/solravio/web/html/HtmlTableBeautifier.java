package com.solravio.web.html;

import com.solravio.core.AttributeEntry;
import com.solravio.core.QueryContext;

import java.beans.FeatureDescriptor;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;

/**
 * Produces formatted HTML code.
 * To force columns to expand to the actual width the value length,
 * create a property named "property-info-list" for the desired property
 * and add an entry "wrap"
 */
public class HtmlTableBeautifier extends FormatterBase {

    /**
     * Provides a header string which goes ahead of all tuples.
     *
     * @param descriptors The array of feature descriptors used as the table header.
     * @return The HTML header string.
     * @throws Exception if there happens an error.
     */
    public String generateForeword(FeatureDescriptor[] descriptors)
        throws Exception {
        StringWriter result = new StringWriter();
        outputQuickColumns(result, descriptors, this, true);
        result.write("<table id=\"tabularPropertyInspector\" cellpadding=\"3\" cellspacing=\"0\" border=\"1\" bordercolor=\"" + getTableBorderColor() + "\">" + "\n");
        return result.toString();
    }

    /**
     * Provides the closing string which goes after all tuples.
     *
     * @param descriptors The array of feature descriptors used as the table header.
     * @param metaData    The metaData associated with the resultset.
     * @return The HTML closing string.
     * @throws Exception if there happens an error.
     */
    public String generateAfterword(FeatureDescriptor[] descriptors, QueryContext metaData) throws Exception {
        StringWriter writer = new StringWriter();
        writer.write("</table>\n");
        outputQuickColumns(writer, descriptors, this, false);
        return writer.toString();
    }

    /**
     * Provides the table header.
     * Note that actually queries are handled as rows,
     * so this method should output the table header row.
     *
     * @param descriptors The array of feature descriptors used as the table header.
     * @return The HTML table header row string.
     * @throws Exception if there happens an error.
     */
    public String generateHeader(FeatureDescriptor[] descriptors) throws Exception {
        StringWriter result = new StringWriter();
        outputMergedHeader(result, descriptors, this);
        return result.toString();
    }

    /**
     * Set aside a table row for a header that describes the following fields.
     *
     * @param value       The string value of the current field.
     * @param descriptors The array of feature descriptors.
     * @return The HTML table header row string.
     * @throws Exception if there happens an error.
     */
    public String generateGroupHeader(String value, FeatureDescriptor[] descriptors) throws Exception {
        return "<tr><td class=\"group\" colspan=\"" + (1 + descriptors.length) + "\">" + value + "</td></tr>\n"; // +1 for row number
    }

    /**
     * Provides the string to be inserted before the value cells.
     *
     * @param rowIndex The index of the row, used to render the rows
     *                 in a "zebra striped" fashion.
     * @return The opening row tag followed by the start of the row number cell.
     * @throws Exception if there happens an error.
     */
    public String generateRowHeader(int rowIndex) throws Exception {
        StringBuffer result = new StringBuffer("<tr");
        String bg = getRowClass(rowIndex + 1);
        if (bg != null) {
            result.append(" bgcolor=\"");
            result.append(bg);
            result.append("\"");
            result.append(" onmouseover=\"if( this.cells.length > 5 && ( !this.clientHeight || this.clientHeight < 50 ) ) this.style.backgroundColor='").append(getTableBorderColor()).append("'\"");
            result.append(" onmouseout=\"if( this.cells.length > 5 && ( !this.clientHeight || this.clientHeight < 50 ) ) this.style.backgroundColor='").append(bg).append("'\"");
        }
        result.append(" class=\"");
        if ((rowIndex % 2) == 1) {
            result.append("oddRow");
        } else {
            result.append("evenRow");
        }
        result.append("\">");
        result.append("\n");
        result.append("<td class=\"");
        result.append("rowNumberCell");
        result.append("\" nowrap bgcolor=\"");
        result.append(getTableBorderColor());
        result.append("\">");
        return result.toString();
    }

    /**
     * Generates the string to be inserted after the value cells.
     *
     * @param rowIndex Ignored here.
     * @return The closing row tag.
     * @throws Exception if there happens an error.
     */
    public String generateRowFooter(int rowIndex) throws Exception {
        return "</tr>\n";
    }

    /**
     * Generates the string to be inserted before a value is inserted in the
     * table cell. In this method no row opening tag is added.
     *
     * @param label       Ignored here.
     * @param rowIndex    ignored here.
     * @param columnIndex The index of the column; only the first column
     *                    closes the row number cell.
     * @param descriptor  Ignored here.
     * @return The closing tag of the row number cell for the first column, otherwise null.
     * @throws Exception if there happens an error.
     */
    public String generateCellHeader(String label, int rowIndex, int columnIndex, FeatureDescriptor descriptor)
        throws Exception {
        if (columnIndex != 0) {
            return null;
        }
        return "</td>\n";
    }

    /**
     * Generates the cell value that is inserted in the
     * table cell. In this method no row opening tag is added.
     *
     * @param value       Value cell's string value.
     * @param rowIndex    ignored here.
     * @param columnIndex The index of the column, used for the cell's CSS class.
     * @param descriptor  The descriptor whose "property-info-list" controls wrapping and cell attributes.
     * @return The cell value.
     * @throws Exception if there happens an error.
     */
    public Object generateCellValue(Object value, int rowIndex, int columnIndex, FeatureDescriptor descriptor)
        throws Exception {
        Object result = value;
        if ("".equals(result)) {
            result = "&nbsp;";
        }

        String nowrap = " nowrap";
        Map wholeMap = (Map) descriptor.getValue("property-info-list");
        if (wholeMap != null && wholeMap.containsKey("wrap")) {
            nowrap = "";
        } else {
            if ((wholeMap == null || !wholeMap.containsKey("nowrap"))) {
                if (result instanceof String) {
                    String valueString = (String) result;
                    if (!valueString.startsWith("<a href=") && valueString.length() > 80) {
                        nowrap = "";
                    } else if (valueString.startsWith("<a href=") && valueString.indexOf(' ', 5) < 0 && valueString.indexOf('-', 5) < 0) {
                        nowrap = "";
                    } else if (valueString.indexOf(' ') < 0 && valueString.indexOf('-') < 0) {
                        nowrap = "";
                    } else if (valueString.indexOf("<br>") > 0 || valueString.indexOf("<br />") > 0) {
                        nowrap = "";
                    }
                }
            }
        }
        String widthEntry = "";
        String cellProps = "";
        if (wholeMap != null) {
            AttributeEntry widthAttr = (AttributeEntry) wholeMap.get("width");
            if (widthAttr != null && widthAttr.getAttribute("value") != null) {
                widthEntry = " width=\"" + widthAttr.getAttribute("value") + "\"";
            }
            AttributeEntry cellAttr = (AttributeEntry) wholeMap.get("cell");
            if (cellAttr != null && cellAttr.getAttribute("value") != null) {
                cellProps = " " + cellAttr.getAttribute("value");
            }
        }
        StringBuffer writer = new StringBuffer();

        writer.append("    <td class=\"column").append(columnIndex).append("\"").
            append(nowrap).append(widthEntry).append(cellProps).
            append(">").append(formatValue(result)).append("</td>").append("\n");
        return writer.toString();
    }

    /**
     * Formats a cell value before it is written; returns the value unchanged here.
     */
    protected Object formatValue(Object value) throws Exception {
        return value;
    }

    //----------------------------------------------------------------------
    //  Internal work
    //----------------------------------------------------------------------

    public static boolean isQuickColumnHidden(AttributeEntry quickAttr) {
        return quickAttr.getAttribute("visible") != null &&
            (quickAttr.getAttribute("visible").equals("no") ||
                quickAttr.getAttribute("visible").equals("false"));
    }

    public static void outputQuickColumns(Writer writer, FeatureDescriptor[] descriptors, TableRenderer renderer, boolean checkBoxes)
        throws Exception {
        // If there are no quick columns, skip this altogether
        boolean anyQuickColumns = false;
        boolean anyHiddenQuickColumns = false;
        for (int i = 0; i < descriptors.length; i++) {
            Map wholeMap = (Map) descriptors[i].getValue("property-info-list");
            if (wholeMap != null && wholeMap.get("quick") != null) {
                anyQuickColumns = true;
                AttributeEntry quickAttr = (AttributeEntry) wholeMap.get("quick");
                if (isQuickColumnHidden(quickAttr)) {
                    anyHiddenQuickColumns = true;
                    break;
                }
            }
        }
        if (!anyQuickColumns) {
            return;
        }

        if (checkBoxes) {
            Map labelsMap = renderer.getLabelsMap();
            String extraColumns = "Extra columns";
            if (labelsMap != null) {
                String property = (String) labelsMap.get(extraColumns);
                if (property != null) {
                    extraColumns = property;
                }
            }
            writer.write(extraColumns + ": ");

            for (int i = 0; i < descriptors.length; i++) {
                Map wholeMap = (Map) descriptors[i].getValue("property-info-list");
                if (wholeMap != null && wholeMap.get("quick") != null) {
                    AttributeEntry quickAttr = (AttributeEntry) wholeMap.get("quick");
                    String checked = "checked";
                    if (isQuickColumnHidden(quickAttr)) {
                        checked = "";
                    }
                    writer.write("<input id=\"qc" + i + "\" class=\"quickColumn\" type=\"checkbox\" ");
                    writer.write(checked);
                    writer.write(" onClick=\"hideColumn('" + i + "', this.checked);\"/>");
                    String quickLabel = descriptors[i].getDisplayName();
                    if (labelsMap != null) {
                        String property = (String) labelsMap.get(quickLabel);
                        if (property != null) {
                            quickLabel = property;
                        }
                    }
                    writer.write(quickLabel);
                }
            }
            writer.write("<br/>&nbsp;");
        }
    }

    public static String headerProperties(Map wholeMap) {
        String widthEntry = "";
        if (wholeMap != null) {
            AttributeEntry widthAttr = (AttributeEntry) wholeMap.get("width");
            if (widthAttr != null && widthAttr.getAttribute("value") != null) {
                widthEntry = " width=\"" + widthAttr.getAttribute("value") + "\"";
            }
            AttributeEntry headerAttr = (AttributeEntry) wholeMap.get("header");
            if (headerAttr != null && headerAttr.getAttribute("value") != null) {
                widthEntry = widthEntry + " " + headerAttr.getAttribute("value");
            }
        }
        return widthEntry;
    }

    public void outputMergedHeader(Writer writer, FeatureDescriptor[] descriptors, TableRenderer renderer)
        throws Exception {
        int columns = descriptors.length;
        ArrayList combinedLabels = new ArrayList();
        String[] headerLabels = new String[columns];
        for (int i = 0; i < columns; i++) {
            headerLabels[i] = descriptors[i].getDisplayName();
        }

        String[] pline;
        while (true) {
            pline = null;
            for (int i = 0; i < columns; i++) {
                int index = headerLabels[i].indexOf('|');
                if (index >= 0) {
                    if (pline == null) {
                        pline = new String[columns];
                    }
                    pline[i] = headerLabels[i].substring(0, index);
                    headerLabels[i] = headerLabels[i].substring(index + 1);
                }
            }
            if (pline == null) {
                break;
            }
            combinedLabels.add(pline);
        }
        combinedLabels.add(headerLabels);

        String[][] headerRows = (String[][]) combinedLabels.toArray(new String[0][0]);
        int rows = headerRows.length;

        for (int row = 0; row < rows; row++) {
            writer.write("<tr id=\"headerRow\" bgcolor=\"" + renderer.getTableBorderColor() + "\">" + "\n");

            if (row == 0) {
                writer.write("    <td nowrap class=\"rowNumberCell\" rowspan=\"" + rows + "\">" +
                    renderer.generateRowStart(0) + "</td>" + "\n");
            }

            String[] thisRow = headerRows[row];
            int cols = 1;
            for (int col = 0; col < thisRow.length; col += cols) {
                cols = 1;
                int rs = 1;

                while ((col + cols) < thisRow.length && thisRow[col] != null &&
                    thisRow[col].equals(thisRow[col + cols])) {
                    cols++;
                }
                String label = thisRow[col];
                if (label == null && (row == 0 || headerRows[row - 1][col] != null)) {
                    for (int r = row + 1; r < rows; r++) {
                        if (headerRows[r][col] != null) {
                            rs = r - row + 1;
                            label = renderer.generateAttributeCell(headerRows[r][col], col,
                                descriptors[col]);
                            break;
                        }
                    }
                } else if (label != null) {
                    if (row > 0 && headerRows[row - 1][col] == null) {
                        label = null;
                    } else {
                        label = renderer.generateAttributeCell(label, col, descriptors[col]);
                    }
                }

                if (label != null) {
                    String rowSpan = (rs > 1) ? (" rowspan=\"" + rs + "\"") : "";
                    if (cols == 1) {
                        String nowrap = " nowrap";
                        Map wholeMap = (Map) descriptors[col].getValue("property-info-list");
                        if (wholeMap != null && wholeMap.containsKey("wrap")) {
                            nowrap = "";
                        }

                        writer.write("    <td class=\"columnHeader" + col + "\"" + rowSpan + nowrap + headerProperties(wholeMap) + ">" + label + "</td>" + "\n");
                    } else {

                        writer.write("    <td class=\"columnHeader" + col + "\"" + rowSpan + " colspan=\"" + cols + "\" nowrap><center>" + label + "</center></td>" + "\n");
                    }
                }
            }
            writer.write("</tr>\n");
        }
    }
}
