/*
 * Adds up h:m:s durations across calls and writes the running total into the hh, mm and ss fields
 * of the format pattern.
 */
package com.solravio.query;

import com.solravio.core.SqlUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

public class TimeSumAggregate extends AggregateFunction {
  private int hours = 0;
  private int minutes = 0;
  private int seconds = 0;

  /**
   * Fields may be split by ':' or '.', and only the first three are read. A parse failure skips
   * the fields after it, but those already added stay. Example: 1:50:40 then 0:20:30 gives 1, 70
   * and 70, which normalize to 2:11:10.
   */
  public void setTotal(Object o) {
    try {
      StringTokenizer stok = new StringTokenizer(o.toString(), ":.");
      hours += Integer.parseInt(stok.nextToken());
      minutes += Integer.parseInt(stok.nextToken());
      seconds += Integer.parseInt(stok.nextToken());
    } catch (Exception e) {
    }
    if (seconds > 59) {
      minutes += (seconds / 60);
      seconds %= 60;
    }
    if (minutes > 59) {
      hours += (minutes / 60);
      minutes %= 60;
    }
  }

  public String getLabel() {
    // The format must be a SimpleDateFormat. "####00" pads hours to two digits, but longer values
    // such as 125 are not cut.
    String pattern = ((SimpleDateFormat) getFormat()).toPattern();
    pattern =
      SqlUtil.substitute(
        pattern,
        "hh",
        new DecimalFormat("####00").format(hours),
        "");
    pattern =
      SqlUtil.substitute(
        pattern,
        "mm",
        new DecimalFormat("00").format(minutes),
        "");
    pattern =
      SqlUtil.substitute(
        pattern,
        "ss",
        new DecimalFormat("00").format(seconds),
        "");
    return pattern;
  }
}
