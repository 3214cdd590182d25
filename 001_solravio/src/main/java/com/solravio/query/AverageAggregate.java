package com.solravio.query;

import java.util.StringTokenizer;

/**
 * An aggregate function for columns that will average the values for the column.
 */
public class AverageAggregate extends AggregateColumn {

  private double sum = 0;
  private long samples = 0;

  /** Add a value to this aggregate function */
  public void setTotal(Object value) {
    // The sample is counted first and uncounted on failure, so values that do not parse do not
    // affect the average.
    ++samples;
    try {
      sum += Double.parseDouble(new StringTokenizer(value.toString()).nextToken());
    } catch (Exception e) {
      // Skip the value
      --samples;
    }
  }

  /** Get the value of this aggregate function */
  public Object getAverage() {
    // With no samples, 0.0 / 0 yields NaN rather than throwing.
    return new Double(sum / samples);
  }

  /** Get the formatted value of this aggregate function */
  public String getLabel() {
    return getFormat().format(getAverage());
  }
}
