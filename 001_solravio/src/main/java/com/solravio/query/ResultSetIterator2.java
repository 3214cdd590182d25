package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;

import java.beans.IntrospectionException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class delivers an adaptor layer over cursor returned by the query.
 * Rows are grouped by the first column; the second and third columns give
 * property name and value within the group.
 * 
 */

public class ResultSetIterator2 extends ResultSetIterator {

  private Iterator results = null;

  private long recordCount = 0;

  /**
   * Creates iterator over passed in result set.
   * 
   * @param rs
   *          ResultSet
   */

  public ResultSetIterator2(
    ResultSet rs,
    UserContext userContext,
    SettingsStore settings,
    DatabaseSession engine,
    long il,
    long lim
  ) {
    super(rs, userContext, settings, engine, il, lim);
  }

  /**
   * Pivots rows of (key, name, value) into one bean per key. For example, rows (1,a,x), (1,b,y),
   * (2,a,z) give {key 1, a=x, b=y} and {key 2, a=z}. Rows need not be sorted by key, and beans
   * keep their first-appearance order.
   */
  protected void buildRows() {
    try {
      RowIterator.RangeList lst =
        new RowIterator.RangeList(100);

      HashMap counters = new HashMap(100);

      String keyname = null;
      String value;
      String key;
      String cname;
      DynamicPropertySet bean;

      while (resultSet.next()) {
        // The key property is named after the first column's label, which is read only once.
        if (keyname == null) {
          keyname = resultSet.getMetaData().getColumnLabel(1);
        }
        key = resultSet.getString(1);
        cname = resultSet.getString(2);
        value = resultSet.getString(3);
        bean = (DynamicPropertySet) counters.get(key);
        if (bean == null) {
          bean = new DynamicPropertySetSupport();
          DynamicProperty pd =
            new DynamicProperty(keyname, String.class, key);
          // A label starting with three underscores makes the key property hidden.
          if (keyname.startsWith("___")) {
            pd.setHidden(true);
          }
          bean.add(pd);
          counters.put(key, bean);
          lst.add(bean);
        }

        DynamicProperty d = null;
        // A missing property may come back as null or as a NullPointerException. Both mean the
        // property is added.
        try {
          d = bean.getProperty(cname);
        }
        catch (NullPointerException nullPtrExc) {
          // ignore
        }
        if (d == null) {
          // Values come from getString, so the type is String. A null value also gets String.
          Class clazz;
          if (value == null) {
            clazz = String.class;
          } else {
            clazz = value.getClass();
          }
          d = new DynamicProperty(cname, clazz, value);
          bean.add(d);
        } else {
          // A repeated name within a key overwrites the earlier value.
          d.setValue(value);
        }
      }
      // Counts groups, not result-set rows.
      recordCount = lst.size();
      lst.trim();
      this.results = lst.iterator();
    }
    catch (SQLException e) {
      throw new RuntimeException(e.getMessage());
    }
    catch (Exception e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * @return boolean true if the iteration has more elements.
   */

  public boolean hasNext() {
    // Rows are built lazily on the first hasNext. next does not build them, so hasNext must be
    // called first.
    if (this.results == null) {
      buildRows();
    }
    return results.hasNext();
  }

  /**
   * @return Object the next element in the iteration.
   */

  public Object next() {
    return results.next();
  }

  /**
   * Returns the number of rows built from the result set.
   * 
   * @return long row count
   */

  public long getCount() {
    return (recordCount);
  }

  /**
   * setLimit and both aggregator accessors always throw.
   */
  public void setLimit(long maxRecord) {
    throw new RuntimeException("setMaxRecord() method is not implemented yet");
  }

  public Aggregates getAggregator() {
    throw new RuntimeException("getAggregator() method is not supported");
  }

  public void setAggregator(Aggregates aggregator) {
    throw new RuntimeException("setAggregator() method is not supported");
  }
}
