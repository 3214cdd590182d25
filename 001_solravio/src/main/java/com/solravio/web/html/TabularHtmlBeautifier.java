/*
 * Renders property rows as a bordered HTML table whose first column numbers the rows. Header names
 * may contain '|' separators, which outputMergedHeader splits into stacked header rows. Equal
 * neighbouring labels are merged with colspan, and labels are stretched down with rowspan where
 * upper levels are absent. Each data row starts with a row-number cell and row classes alternate,
 * while cells wrap or not depending on descriptor hints and the cell text.
 */
package com.solravio.web.html;

import com.solravio.core.QueryContext;

import java.beans.FeatureDescriptor;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;

/**
 * Вывод данных в виде HTML-таблицы с объединёнными заголовками колонок.
 */
public class TabularHtmlBeautifier extends FormatterBase {

    public String generateForeword(FeatureDescriptor[] descriptors) {
        return new StringBuffer()
            .append("<table id=\"tabularPropertyInspector\" cellpadding=\"3\" cellspacing=\"0\"")
            .append(" border=\"1\" ")
            .append("bordercolor=\"").append(getTableBorderColor()).append("\">")
            .append("\n").toString();
    }

    public String generateAfterword(FeatureDescriptor[] descriptors, QueryContext qctx) {
        return "</table>\n";
    }

    public String generateHeader(FeatureDescriptor[] descriptors) throws Exception {
        final StringWriter recipient = new StringWriter();
        outputMergedHeader(recipient, descriptors, this);
        return recipient.toString();
    }

    public String generateGroupHeader(final String group,
                                      final FeatureDescriptor[] descriptors) throws Exception {
        // The group row spans every property column plus the row-number column.
        return new StringBuffer()
            .append("<tr>")
            .append("<td class=\"group\" colspan=\"").append(descriptors.length+1).append("\">")
            .append(group).append("</td>")
            .append("</tr>\n")
            .toString();
    }

    public String generateRowHeader(final int index) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("<tr");
        // getRowClass receives a 1-based index, and its result, when not null, becomes the row
        // background colour.
        String rowText = getRowClass(index + 1);
        if (rowText != null) {
            sb.append(" bgcolor=\"");
            sb.append(rowText);
            sb.append("\"");
        }

        sb.append(" class=\"");
        // Row 0 is evenRow, row 1 is oddRow, and so on. A negative odd index gives evenRow because
        // % keeps the sign of its left operand.
        if (index%2 == 1) {
            sb.append("oddRow");
        } else {
            sb.append("evenRow");
        }
        sb.append("\">");

        sb.append("\n");
        // The row-number cell is left open here, and generateCellHeader closes it for column 0.
        sb.append("<td class=\"");
        sb.append("rowNumberCell");
        sb.append("\" nowrap bgcolor=\"");
        sb.append(getTableBorderColor());
        sb.append("\">");
        return sb.toString();
    }

    public String generateRowFooter(final int index) throws Exception {
        return "</tr>\n";
    }

    public String generateCellHeader(final String leftCell,
                                     final int index,
                                     final int col,
                                     final FeatureDescriptor explorable) throws Exception {
        // Only column 0 closes the row-number cell, and every other column returns null.
        if (col != 0) {
            return null;
        }
        return "</td>\n";
    }

    public Object generateCellValue(Object cell, final int row,
                                    final int col, final FeatureDescriptor explorable) throws Exception {

        // Empty strings become &nbsp; so the cell is never empty.
        if ("".equals(cell)) {
            cell = "&nbsp;";
        }
        // Cells are nowrap by default. A wrap entry in property-info-list allows wrapping, a
        // nowrap entry keeps the default, and otherwise the string decides: wrapping is allowed
        // for non-link text over 80 characters, a link with no space or hyphen from position 5 on,
        // text with no space or hyphen at all, or a <br> tag after the first character. So "abc
        // def" stays nowrap, and non-string cells keep nowrap too.
        String style = " nowrap";
        Map plist = (Map)explorable.getValue("property-info-list");
        if (plist != null && plist.containsKey("wrap")) {
            style = "";
        } else if (plist != null && plist.containsKey("nowrap")) {
            // style set
        } else if (cell instanceof String) {
            String cellText = (String)cell;
            if (!cellText.startsWith("<a href=") && cellText.length() > 80) {
                style = "";
            } else if (cellText.startsWith("<a href=")
                && cellText.indexOf(' ', 5) < 0
                && cellText.indexOf('-', 5) < 0) {
                style = "";
            } else if (cellText.indexOf(' ') < 0
                    && cellText.indexOf('-') < 0) {
                style = "";
            } else if (cellText.indexOf("<br>") > 0
                    || cellText.indexOf("<br />") > 0) {
                style = "";
            }
        }
        StringBuffer sb = new StringBuffer();
        sb
            .append("    <td class=\"column").append(col).append("\"")
            .append(style)
            .append(">")
            .append(cell).append("</td>").append("\n");

        return sb.toString();
    }

    /**
     * Метод генерации заголовка таблицы, с учетом объединения заголовков.
     */
    public void outputMergedHeader(final Writer recipient,
                                   final FeatureDescriptor[] descriptors,
                                   final TableRenderer beaut)
                  throws Exception {
        int columnCount = descriptors.length;

        ArrayList rows = new ArrayList();
        String[] rowHeader = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            rowHeader[i] = descriptors[i].getDisplayName();
        }
        // Each pass cuts one '|' level from every name that still has one. Names without a
        // separator leave null in that pass's row. The loop stops at the first pass that finds no
        // separator, and the remainders become the last row. For example, "Address|City" and
        // "Address|Street" give a row Address, Address above a row City, Street.
        for (;;) {
            int nAst;
            String[] rarr = null;
            for (int i = 0; i < columnCount; i++) {
                nAst = rowHeader[i].indexOf('|');
                if (nAst >= 0) {
                    if (rarr == null) {
                        rarr = new String[columnCount];
                    }
                    rarr[i] = rowHeader[i].substring(0, nAst);
                    rowHeader[i] = rowHeader[i].substring(nAst+1);
                }
            }
            if (rarr == null) {
                break;
            } else {
                rows.add(rarr);
            }
        }
        rows.add(rowHeader);
        String[][] outRows = (String[][])
                     rows.toArray(new String[0][0]);
        for (int i = 0; i < outRows.length; i++) {
            recipient.write("<tr id=\"headerRow\" " +
                            "bgcolor=\"" + beaut.getTableBorderColor() + "\">"
                            + "\n");
            // Only the first header row opens the corner cell, which spans all header rows and is
            // filled by generateRowStart(0).
            if (i == 0) {
                recipient.write("    <td nowrap class=\"rowNumberCell\" " +
                                "rowspan=\"" + outRows.length + "\">" +
                            beaut.generateRowStart(0) +
                                "</td>"
                            + "\n");
            }
            String[] outRow = outRows[i];
            int nCols = outRow.length;
            int nCell;
            // nCell advances by colSpan so a merged label is written once.
            for (nCell = 0; nCell < nCols;) {
                int rowSpan = 1;
                int colSpan = 1;
                // colSpan grows while the following cells hold the same label, and a null label
                // never merges.
                while (nCell + colSpan < nCols) {
                    if (outRow[nCell] == null) {
                        break;
                    }
                    if (!(outRow[nCell].equals(outRow[nCell+colSpan]))) {
                        break;
                    }
                    colSpan++;
                }
                String cell = outRow[nCell];
                // A null label that is on the first row, or that sits under a non-null label,
                // starts a downward span. It takes the first non-null label below and a rowspan
                // reaching it, so "Name" beside "Address|City" is written in row 0 with rowspan 2.
                if (cell == null &&
                    (i == 0 || outRows[i-1][nCell] != null)) {
                    for (int j = i + 1; j < outRows.length; j++) {
                        if (outRows[j][nCell] != null) {
                            rowSpan = j - i + 1;
                            cell = beaut.
                                generateAttributeCell(outRows[j][nCell],
                                        nCell, descriptors[nCell]);
                            break;
                        }
                    }
                } else if (cell != null) {
                    // A label below a null was already written by the span from above, so it is
                    // skipped here.
                    if (i > 0 && outRows[i-1][nCell] == null) {
                        cell = null;
                    } else {
                        cell = beaut.
                            generateAttributeCell(cell, nCell, descriptors[nCell]);
                    }
                }

                if (cell != null) {
                    String rowspan = "";
                    if (rowSpan > 1) {
                        rowspan = " rowspan=\"" + rowSpan + "\"";
                    }
                    // Single-column headers honour the wrap hint from property-info-list. Merged
                    // headers are always centred and nowrap, and they take the class of their
                    // first column.
                    if (colSpan == 1) {
                        String wrapTag = " nowrap";
                        Map plist = (Map)descriptors[nCell].getValue("property-info-list");
                        if (plist != null && plist.containsKey("wrap")) {
                            wrapTag = "";
                        }
                        recipient.write("    <td class=\"columnHeader" +
                                        nCell + "\"" +
                                        rowspan +
                                        wrapTag +
                                        ">" +
                                        cell +
                                        "</td>"
                                        + "\n");
                    } else {
                        recipient.write("    <td " +
                                        "class=\"columnHeader" + nCell +
                                        "\"" +
                                        rowspan +
                                        " colspan=\"" + colSpan + "\"" +
                                        " nowrap><center>" +
                                        cell +
                                        "</center></td>"
                                        + "\n");
                    }
                }
                nCell += colSpan;
            }
            recipient.write("</tr>\n");
        }
    }

}
