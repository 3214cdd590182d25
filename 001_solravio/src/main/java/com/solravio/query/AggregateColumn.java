/*
 * Holds one aggregate column's settings: a column index that is -1 until set, an optional Format
 * and a display label read back through getName, while getFunction always reports AVG.
 */
package com.solravio.query;

import java.text.Format;

public abstract class AggregateColumn implements Aggregate {
  public String getFunction() {
    return "AVG";
  }
  
  /**
   * Backs the column index, which is -1 until setColumnIndex is called.
   */
  private int index = -1;
  public int getColumnIndex() {
    return index;
  }
  public void setColumnIndex(int i) {
    index = i;
  }
  
  private Format format;
  public Format getFormat() {
    return format;
  }
  public void setFormat(Format f) {
    format = f;
  }
  
  private String alias;
  
  /**
   * Returns the label stored by setLabel, which is null until that method runs.
   */
  public String getName() {
    return alias;
  }
  public void setLabel(String s) {
    alias = s;
  }
}
