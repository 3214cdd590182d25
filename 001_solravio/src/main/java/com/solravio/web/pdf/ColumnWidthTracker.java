package com.solravio.web.pdf;

/**
 * Used in a fixed order: allocate once per table, addSample for every cell, then
 * computePercentages once that table is complete.
 */
public interface ColumnWidthTracker {

  /**
   *  Call this method at startup to allocate and initialize
   *  internal data to deal with given number of columns.
   */
  public void allocate(int columnCount) throws Exception;

  /**
   *  Use this method to pass samples to the calculator.
   */
  public void addSample(int columnIndex, float sample) throws Exception;

  /**
   *  After having fed in all samples, this method is used to retrieve
   *  percentage values for each column.
   */
  public float[] computePercentages() throws Exception;

}
