package com.solravio.query;

import java.util.StringTokenizer;

/**
 * An aggregate function for Currency column types that can be totaled.
 */
public class SumAggregate extends AggregateFunction {

  private double total = 0;

  /** Add a value to the total of this aggregate function */
  public void setTotal(Object value) {
    try {
      // Only the first whitespace-separated token counts, with an optional "$" prefix. "$12.50"
      // and "$ 12.50" both add 12.5. Null, empty, or unparsable values such as "1,234" are skipped
      // without error.
      StringTokenizer tokenizer = new StringTokenizer(value.toString());
      String number = tokenizer.nextToken();

      // If the value is a currency then the next value should be the number
      if (number.length() > 1 && number.startsWith("$"))
        number = number.substring(1);
      else if (number.equals("$"))
        number = tokenizer.nextToken();

      total += Double.parseDouble(number);
    } catch (Exception e) {
      // Skip the value
    }
  }

  /** Get the value of this aggregate function */
  public Object getValue() {
    return new Double(total);
  }

  /** Get the formatted value of this aggregate function */
  public String getLabel() {
    return getFormat().format(getValue());
  }
}
