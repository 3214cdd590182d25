/*
 * Renders a list of records as an iText PDF table with one row per record, a row-number column
 * first and a multi-level header built from property display names. setDataSource turns the
 * query's string rows into property sets, taking the names from the first row. generate then walks
 * the records and adds each row; when the table no longer fits the page, that row moves into a
 * fresh table, with the header rebuilt, on a new page. Each cell's longest word goes to the width
 * tracker, whose percentages set the column widths before each table is written. openDocument must
 * run before generate and closeDocument after it, and PdfServlet calls them in that order for an
 * HTTP request.
 */
package com.solravio.web.pdf;

import com.solravio.core.BaseServlet;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.query.PagedQuery;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;
import com.solravio.model.ComponentFactory;
import com.solravio.model.ComponentModel;
import com.solravio.model.Property;
import com.solravio.web.WebTabularPropertyInspector;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PdfTableExporter extends WebTabularPropertyInspector {

  /**
   * Every cell-adding method shares table, htmlParser and widthCalculator; initTable replaces
   * table on each page, and so does createTable.
   */
  protected Table table;
  protected HtmlTextParser htmlParser;
  protected ColumnWidthTracker widthCalculator;
  protected Document document;
  protected PdfWriter writer;
  /**
   * Background for cells from addHeaderCell: light gray while buildHeader runs and white
   * afterwards, so data rows added through the same method come out white.
   */
  protected Color backgroundColor;
  /**
   * Number of model properties other than class. It sizes the header arrays and, plus one for the
   * row-number column, the table and the width tracker.
   */
  protected int propertyCount = 0;
  protected int recordCount = 0;
  protected boolean pageBroken = false;
  protected PagedQuery dataSource;

  public PdfTableExporter(HtmlTextParser htmlParser) {
    widthCalculator = new ColumnWidthCalculator();
    this.htmlParser = htmlParser;
  }

  /**
   * Returns null for any name other than the five listed.
   */
  protected Rectangle lookupPageSize(String binding) {
    HashMap dict = new HashMap();
    dict.put("A1", PageSize.A1);
    dict.put("A2", PageSize.A2);
    dict.put("A3", PageSize.A3);
    dict.put("A4", PageSize.A4);
    dict.put("LETTER", PageSize.LETTER);
    return (Rectangle)dict.get(binding);
  }

  protected String stripTags(String text) {
    return SqlUtil.replaceBetween(text + "", "<", ">", null);
  }

  /**
   * The class property is skipped here, in buildHeader and in addRow alike, so the counts and
   * column positions of all three agree.
   */
  protected void countVisibleProperties(ComponentModel model) throws Exception {
    // Loop through first row properties...
    int total = model.getPropertyCount(getPropertyShowMode());
    propertyCount = 0;
    for(int i = 0; i < total; i++) {
      Property p = model.getPropertyAt(i, getPropertyShowMode());
      if(!p.getName().equals("class")) {
        propertyCount++;
      }
    }
  }

  /**
   * Used for both header and data cells. After the text is parsed, the parser's longest word
   * becomes one width sample for tracker column col, which ColumnWidthCalculator clamps to between
   * 3 and 40.
   */
  protected void addHeaderCell(String text, int col, int span, int rowSpan) throws Exception {
    Cell cell = new Cell(htmlParser.parse(text));
    cell.setColspan(span);
    cell.setRowspan(rowSpan);
    cell.setBackgroundColor(backgroundColor);
    if(span > 1) {
      cell.setHorizontalAlignment("center");
    }
    if(rowSpan > 1) {
      cell.setVerticalAlignment("middle");
    }

    table.addCell(cell);
    widthCalculator.addSample(col, htmlParser.getMaxWordLength());
  }

  protected Vector splitPipes(String text) {
    Vector res = new Vector();
    StringTokenizer tokens = new StringTokenizer(text, "|");
    while(tokens.hasMoreTokens()) {
      String s = tokens.nextToken();
      res.add(s);
    }
    return res;
  }

  /**
   *  Builds a table header by reading data from current
   *  record property set...
   */
  protected void buildHeader(ComponentModel model) throws Exception {
    backgroundColor = Color.lightGray;

    // Find out what's the highest number of pipes, take properties accordingly....
    // First crunch labels and split at pipes...
    ArrayList data = new ArrayList();
    // A display name with pipes gives one label per header level. Each pass takes the text before
    // the first pipe from every name that has one and puts it in a new row, leaving null where a
    // name has no pipe left, until no pipes remain; the remainders form the last row. For
    // "Name|First", "Name|Last" and "Age" the rows are [Name, Name, null] and [First, Last, Age].
    String[] line = new String[propertyCount];
    int total = model.getPropertyCount(getPropertyShowMode());
    for(int i = 0, j = 0; i < total; i++) {
      Property p = model.getPropertyAt(i, getPropertyShowMode());
      if(!p.getName().equals("class")) {
        line[j++] = p.getDisplayName();
      }
    }
    while(true) {
      String[] next = null;
      for(int i = 0; i < propertyCount; i++) {
        int ix = line[i].indexOf('|');
        if(ix >= 0) {
          if(next == null) {
            next = new String[propertyCount];
          }
          next[i] = line[i].substring(0, ix);
          line[i] = line[i].substring(ix + 1);
        }
      }
      if(next == null) break;
      data.add(next);
    }
    data.add(line);

    // One row of labels per header level....
    String[][] headerRows = (String[][])data.toArray(new String[0][0]);

    // And now let's try generating good labels at each level.
    // Equal neighbouring labels are merged into one spanning cell...
    for(int row = 0; row < headerRows.length; row++) {
      // The row-number column gets one cell spanning all header levels.
      if(row == 0) {
        addHeaderCell("#", 0, 1, headerRows.length);
      }
      line = headerRows[row];
      // Within a row, runs of equal non-null labels merge into one cell that spans count columns.
      // A run stops where the level above switches between null and non-null, so a label never
      // extends over a column whose cell comes down from above.
      for(int i = 0; i < line.length; ) {
        int count = 1;
        int rSpan = 1;
        while(i + count < line.length) {
          if(line[i] == null) break;
          // Nor with a neighbour whose label is drawn from the level above.
          if(row > 0 && (headerRows[row - 1][i] == null) != (headerRows[row - 1][i + count] == null)) break;
          if(!line[i].equals(line[i + count])) {
            break;
          }
          count++;
        }

        // Normalize spans
        String label = line[i];
        // A null label in the top row, or below a drawn label, is filled from the next non-null
        // label further down that column, spanning rows down to it. A non-null label under a null
        // one was already drawn by that row-spanning cell, so it is skipped. In the example, row 0
        // draws Name across two columns and Age spanning both rows, and row 1 draws First and Last
        // and skips Age.
        if(label == null && (row == 0 || headerRows[row - 1][i] != null)) {
          for(int k = row + 1; k < headerRows.length; k++) {
            if(headerRows[k][i] != null) {
              rSpan = k - row + 1;
              label = headerRows[k][i];
              break;
            }
          }
        } else if(label != null && row > 0 && headerRows[row - 1][i] == null) {
          label = null;
        }

        if(label != null) {
          addHeaderCell(label, i, count, rSpan);
        }
        i += count;
      }
    }
    table.setLastHeaderRow(headerRows.length);

    backgroundColor = Color.white;
  }

  protected void addRow(ComponentModel model) throws Exception {
    // Print row number by default
    addHeaderCell(String.valueOf(recordCount), 0, 1, 1);

    int total = model.getPropertyCount(getPropertyShowMode());
    for(int i = 0, j = 0; i < total; i++) {
      Property p = model.getPropertyAt(i, getPropertyShowMode());
      if(!p.getName().equals("class")) {
        Object value = p.getValue();
        addHeaderCell(value == null ? "" : value.toString(), ++j, 1, 1);
      }
    }
  }

  private void initTable(ComponentModel model) throws Exception {
    // One extra column holds the row numbers. The width tracker is reallocated here, so the widths
    // for each page come only from samples taken since that page's table was started.
    table = new Table(propertyCount + 1);
    table.setWidth(100);
    widthCalculator.allocate(propertyCount + 1);
    table.setPadding(1);
    table.setSpacing(1);
    table.setBorderWidth(1);
    buildHeader(model);
  }

  public void openDocument(OutputStream out, String pageSize, boolean landscape, float margin) throws Exception {
    Rectangle pgSize = lookupPageSize(pageSize);
    if(landscape) {
      pgSize = pgSize.rotate();
    }
    document = new Document(pgSize, margin, margin, margin, margin);
    // The writer is kept because generate asks it whether the table still fits on the page.
    writer = PdfWriter.getInstance(document, out);
    document.open();
  }

  public void closeDocument() {
    document.close();
  }

  /**
   * createTable, addCell and flushTable build a borderless table with no header and no width
   * tracking; openDocument must have run before them.
   */
  public void createTable(int cols) throws Exception {
    table = new Table(cols);
    table.setWidth(100);
    table.setPadding(1);
    table.setSpacing(1);
    table.setBorder(Rectangle.NO_BORDER);
  }

  public void addCell(String text) throws Exception {
    table.addCell(new Cell(htmlParser.parse(text)));
  }

  public void flushTable() throws Exception {
    document.add(table);
  }

  public void generate() throws Exception {
    // With no records set, nothing is written; otherwise generate relies on openDocument having
    // set writer and document.
    if(beanIterator == null) return;
    recordCount = 0;
    table = null;
    pageBroken = false;
    while(beanIterator.hasNext()) {
      // Consume a record...
      recordCount++;

      ComponentModel model = ComponentFactory.getModel(beanIterator.next(), true);
      // The column count and header come from the first record only, so every record is expected
      // to have the same properties as the first.
      if(recordCount == 1) {
        countVisibleProperties(model);
        initTable(model);
      }

      // Add the row, then check whether it still fits the page...
      addRow(model);
      // Overflow is detected after the row is added. The last row is removed, the table is sized
      // from the tracker and written, and the same model is then added again to a fresh table with
      // its own header on the next page.
      if(!writer.fitsPage(table)) {
        // Hitting a page break...
        table.deleteLastRow();
        table.setWidths(widthCalculator.computePercentages());
        document.add(table);
        document.newPage();

        // We still have the last row unprinted. Let's process it immediately
        // with the new table we're starting NOW!
        initTable(model);
        addRow(model);
        pageBroken = false;
      }
    }

    // Last table not printed yet?
    if(table != null) {
      table.setWidths(widthCalculator.computePercentages());
      document.add(table);
    }
    System.out.println("[Pdf Generator] Records :" + recordCount);
  }

  public void setDataSource(PagedQuery data) throws Exception {
    dataSource = data;
    // The first row from toStringRows gives the column names. Every later row becomes one record
    // whose String properties are named after them.
    String[][] rows = dataSource.toStringRows(null, true);
    List records = new ArrayList();
    boolean first = true;
    String[] header = null;
    for(int i = 0; i < rows.length; i++) {
      if(first) {
        header = rows[i];
        first = false;
        continue;
      }
      records.add(createRecord(header, rows[i]));
    }
    beanIterator = records.iterator();
  }

  private DynamicPropertySet createRecord(String[] headers, String[] values) throws Exception {
    DynamicPropertySet res = new DynamicPropertySetSupport();
    // A row whose length differs from the header row makes setDataSource fail with an exception.
    if(headers.length != values.length) {
      throw new Exception("Columns count does not match values count");
    }

    for(int i = 0; i < headers.length; i++) {
      res.add(new DynamicProperty(headers[i], headers[i], String.class, values[i]));
    }
    return res;
  }

  /**
   * "Get as PDF": streams the records of the view the request names (_q_, or _t_ and _qn_) as a
   * PDF table. The request path (e.g. "users.pdf") is the name of the downloaded file.
   */
  public static class PdfServlet extends BaseServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
      // Any failure, including a mismatched row in setDataSource, surfaces as a ServletException,
      // and the query's rows are closed in either case.
      try {
        RequestParams params = getRequestParams(request);
        PagedQuery query = new PagedQuery(getDatabaseSession(request), getUserContext(request), params);
        try {
          query.execute();
          PdfTableExporter exporter = new PdfTableExporter(new HtmlTextParser(getBasePath(request)));
          exporter.setDataSource(query);
          response.setContentType("application/pdf");
          // The file name is the servlet path without its first character, so a request for
          // /users.pdf downloads as users.pdf.
          response.setHeader("Content-Disposition", "attachment; filename=" + params.getServletPath().substring(1));
          // Pages are A4 landscape with 20-point margins on every side.
          exporter.openDocument(response.getOutputStream(), "A4", true, 20);
          exporter.generate();
          exporter.closeDocument();
        } finally {
          query.closeRows();
        }
      } catch(Exception e) {
        throw new ServletException(e);
      }
    }
  }
}
