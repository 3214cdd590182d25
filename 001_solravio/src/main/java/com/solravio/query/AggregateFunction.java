/*
 * Base for aggregates that stores a column index (starting at -1 until set), a Format and a label;
 * getName returns the label given to setLabel, and getFunction reports SUM unless a subclass
 * overrides it.
 */
package com.solravio.query;

import java.text.Format;

public abstract class AggregateFunction implements Aggregate {
  private int columnIndex = -1;
  private Format format;
  private String label;

  public String getFunction() {
    return "SUM";
  }

  public int getColumnIndex() {
    return columnIndex;
  }

  public void setColumnIndex(int columnIndex) {
    this.columnIndex = columnIndex;
  }

  public Format getFormat() {
    return format;
  }

  public void setFormat(Format newFormat) {
    format = newFormat;
  }

  public String getName() {
    return label;
  }

  public void setLabel(String l) {
    label = l;
  }
}
