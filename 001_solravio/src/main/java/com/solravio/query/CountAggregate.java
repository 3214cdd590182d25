package com.solravio.query;

import java.text.Format;

/**
 * An aggregate function for columns that will count the number of items.
 */
public class CountAggregate implements Aggregate {

  private long count = 0;
  private int columnIndex = -1;
  private Format format;
  private String label;

  /** Get the name of this aggregate function */
  public String getFunction() {
    return "COUNT";
  }

  /** Count one more item */
  public void setTotal(Object value) {
    // Every call counts, including null values.
    ++count;
  }

  /** Get the formatted count */
  public String getLabel() {
    // Requires setFormat to have been called. Aggregates.addValue sets the format before the first
    // setTotal.
    return format.format(new Long(count));
  }

  /** Set the index of the column that this aggregates */
  public void setColumnIndex(int columnIndex) {
    // The aggregated column index, which is -1 until set.
    this.columnIndex = columnIndex;
  }

  /** Get the index of the column that this aggregates */
  public int getColumnIndex() {
    return columnIndex;
  }

  public void setFormat(Format format) {
    this.format = format;
  }

  public Format getFormat() {
    return this.format;
  }

  public String getName() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }
}
