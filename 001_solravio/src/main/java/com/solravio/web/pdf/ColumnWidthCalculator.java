package com.solravio.web.pdf;

/**
 * Turns per-cell word lengths into relative column widths, clamping each sample to the range
 * minValue to maxValue.
 */
public class ColumnWidthCalculator implements ColumnWidthTracker {

  public static float minValue = 3;
  public static float maxValue = 40;

  protected float[] sums;
  protected int[] counts;
  protected int size;

  /**
   *  Call this method at startup to allocate and initialize
   *  internal data to deal with given number of columns.
   */
  public void allocate(int columnCount) throws Exception {
    size = columnCount;
    sums = new float[columnCount];
    counts = new int[columnCount];
    for (int i = 0; i < columnCount; i++) {
      // Each sum starts at minValue as if a sample were already present, so an average is never
      // below minValue.
      sums[i] = minValue;
      counts[i] = 0;
    }
  }

  /**
   *  Use this method to pass samples to the calculator.
   */
  public void addSample(int index, float sample) throws Exception {
    if(sample > maxValue) {
      sample = maxValue;
    }
    if(sample < minValue) {
      sample = minValue;
    }
    sums[index] += sample;
    counts[index]++;
  }

  /**
   *  After having fed in all samples, this method is used to retrieve
   *  percentage values for each column.
   */
  public float[] computePercentages() throws Exception {
    float total = 0;
    for(int i = 0; i < size; i++) {
      // Example: samples 10 and 50 (clamped to 40) give (3 + 10 + 40) / 2 = 26.5.
      sums[i] /= Math.max(counts[i], 1);
      total += sums[i];
    }
    // Example: averages 26.5 and 13.5 total 40, so mul is 2.5 and the widths become 66.25 and
    // 33.75.
    float mul = 100 / total;
    float[] m = new float[size];
    for(int i = 0; i < size; i++) {
      m[i] = mul * sums[i];
    }
    return m;
  }

}
