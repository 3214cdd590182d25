/*
 * Pairs a list of column values with an optional parallel list of column names, so key values can
 * be printed or turned into a name-to-value map. Names are given at construction or attached later
 * through setNames, which the operation classes call with a view's key names; toString and toMap
 * need them set first.
 */
package com.solravio.operations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColumnList {

  public final List values;
  private List names;

  public ColumnList(String[] values) {
    this.values = toList(values);
  }
  
  public ColumnList(String value) {
    this.values = toList(new String[] {value});
  }

  public ColumnList(List names, List values) {
    this.names = names;
    this.values = values;
  }

  public ColumnList(String[][] columns) {
    this.names = toList(columns[0]);
    this.values = toList(columns[1]);
  }

  /**
   * Walks the names, so values beyond the names' count are left out, and fewer values than names
   * throws IndexOutOfBoundsException; names ["id"] with values ["7"] gives "[ | id: 7 | ]".
   */
  public String toString() {
    if (names == null) {
      throw new RuntimeException("key columns have not been initialized, just use " +
          "BeanInfo constructor" +
          "with numberOfKeyColumnName parameter, " +
          "or use constructor of *OperationInfo with RecordKey parameter");
    }

    StringBuffer sb = new StringBuffer("[ |");
    for (int i = 0; i < names.size(); ++i) {
      String value = (String) values.get(i);
      String name = (String) names.get(i);

      sb.append(' ').append(name).append(": ").append(value).append(" |");
    }

    return sb.append(" ]").toString();
  }

  public void setNames(List names) {
    this.names = names;
  }

  public List getNames() {
    return names;
  }

  public Map toMap() {
    Map map = new HashMap();
    for (int i = 0; i < names.size(); ++i) {
      String value = (String) values.get(i);

      map.put((String) names.get(i), value);
    }

    return map;
  }

  public static List toList(String[] vals) {
    List list = new ArrayList();
    for (int i = 0; i < vals.length; ++i) {
      list.add(vals[i]);
    }
    return list;
  }
}
