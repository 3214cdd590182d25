package com.solravio.query;

import com.solravio.core.SqlUtil;

import java.beans.PropertyDescriptor;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * A set of aggregate functions grouped by function type and column.
 */
public class Aggregates {

  private HashMap aggregateMap;

  // The last time that an aggregation was updated
  private long lastTime = 0;

  // Data type constants
  public static final String TYPE_NUMBER = "Number";
  public static final String TYPE_CURRENCY = "Currency";
  public static final String TYPE_DATE = "Date";
  public static final String TYPE_TIME = "Time";

  /** Property descriptors by property name */
  HashMap propertiesByName;

  public Aggregates() {
    this(null);
  }

  /**
   * With null properties, propertiesByName stays null. The public constructor takes this path.
   */
  Aggregates(PropertyDescriptor[] properties) {
    if (properties == null)
      return;

    // Record the properties
    this.propertiesByName = new HashMap();
    for (int pos = 0; pos < properties.length; ++pos)
      propertiesByName.put(properties[pos].getName(), properties[pos]);
  }

  /**
   * Get the available aggregate functions
   */
  public Aggregate[] getAggregates() {
    // Returns null until the first addValue call. After calls that only used unknown functions, it
    // returns an empty array.
    if (aggregateMap != null)
      return (Aggregate[]) aggregateMap.values().toArray(new Aggregate[0]);
    return null;
  }

  /** 
   * Add a new value to aggregates.
   *
   * @param locale Locale to use for formatting number-type columns.
   * @param label Aggregate label.
   * @param function Aggregation function name (e.g. SUM, AVG, etc).
   * @param dataType Data type of the column, one of: Number, Currency, Date, Time.
   * @param format Format to use. If this is empty then the natural format will be used depending on the column data type.
   * @param value Aggregate value.
   * @param time Time that the aggregate was computed. This is used to update to Date the aggregations.
   * @param columnIndex Index of the aggregated column.
   */
  public void addValue(Locale locale, String label, String function, String dataType, String format, Object value, long time, int columnIndex) {
    // The key combines the function and the column, e.g. "sum" on column 3 gives "SUM_3". Later
    // values for the same key reuse the first aggregate, with its label and format.
    String aggregationId = function.toUpperCase() + '_' + columnIndex;

    // Update last computation time
    if (time > this.lastTime)
      this.lastTime = time;

    if (aggregateMap == null)
      aggregateMap = new HashMap();
    Aggregate aggregate = (Aggregate) aggregateMap.get(aggregationId);

    if (aggregate == null) {
      // Order matters. An empty dataType already matches the Number branch, so an untyped SUM
      // always gets NumberSumAggregate. SUM on Date, and AVG on anything but Number or empty, are
      // unknown and ignored. COUNT accepts any type.
      if ("SUM".equalsIgnoreCase(function) && (TYPE_NUMBER.equalsIgnoreCase(dataType) || SqlUtil.isEmpty(dataType)))
        aggregate = new NumberSumAggregate();
      else if ("SUM".equalsIgnoreCase(function) && (TYPE_CURRENCY.equalsIgnoreCase(dataType) || SqlUtil.isEmpty(dataType)))
        aggregate = new SumAggregate();
      else if ("SUM".equalsIgnoreCase(function) && TYPE_TIME.equalsIgnoreCase(dataType))
        aggregate = new TimeSumAggregate();
      else if ("COUNT".equalsIgnoreCase(function))
        aggregate = new CountAggregate();
      else if ("AVG".equalsIgnoreCase(function) && (TYPE_NUMBER.equalsIgnoreCase(dataType) || SqlUtil.isEmpty(dataType)))
        aggregate = new AverageAggregate();
      else
        // Unknown function
        return;

      aggregate.setLabel(label);
      aggregate.setColumnIndex(columnIndex);
      aggregate.setFormat(createFormat(locale, dataType, format));

      // Add the aggregate
      aggregateMap.put(aggregationId, aggregate);
    }

    // Every value, including the first one for a new aggregate, goes through setTotal.
    aggregate.setTotal(value);
  }

  /** Get the last time that aggregates were collected */
  public long getLastTime() {
    return lastTime;
  }

  /** Get a format object for turning a value into a string.
   * @param locale Locale for formatting numeric-type values.
   * @param dataType Data type of the value, one of: Number, Currency, Date, Time.
   * @param format Date format according to SimpleDateFormat, or numeric format according to DecimalFormat depending on the data type.
   */
  public static Format createFormat(Locale locale, String dataType, String format) {
    // Use natural format if no format was given
    if (SqlUtil.isEmpty(format)) {
      if (TYPE_NUMBER.equalsIgnoreCase(dataType)) {
        return NumberFormat.getInstance(locale);
      }
      else if (TYPE_CURRENCY.equalsIgnoreCase(dataType)) {
        // Currency without a pattern uses plain number formatting, with no currency symbol.
        return NumberFormat.getInstance(locale);
      }
      else if (TYPE_DATE.equalsIgnoreCase(dataType)) {
        return DateFormat.getDateInstance(DateFormat.DEFAULT, locale);
      }
      else if (TYPE_TIME.equalsIgnoreCase(dataType)) {
        return DateFormat.getTimeInstance(DateFormat.DEFAULT, locale);
      }
    }

    // Format date or number
    if (TYPE_NUMBER.equalsIgnoreCase(dataType)) {
      // The pattern is combined with locale symbols. For example, "#,##0.00" formats 1234.5 as
      // "1.234,50" with Locale.GERMANY. A malformed pattern throws IllegalArgumentException.
      return new DecimalFormat(format, new DecimalFormatSymbols(locale));
    }
    else if (TYPE_CURRENCY.equalsIgnoreCase(dataType)) {
      return new DecimalFormat(format, new DecimalFormatSymbols(locale));
    }
    else if (TYPE_DATE.equalsIgnoreCase(dataType)) {
      return new SimpleDateFormat(format, locale);
    }
    else if (TYPE_TIME.equalsIgnoreCase(dataType)) {
      return new SimpleDateFormat(format, locale);
    }
    else {
      // Return default format
      if (SqlUtil.isEmpty(format))
        return NumberFormat.getInstance(locale);
      return new DecimalFormat(format, new DecimalFormatSymbols(locale));
    }
  }
}
