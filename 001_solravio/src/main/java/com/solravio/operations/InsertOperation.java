/*
 * Insert operation carrying key columns, a table of values and a two-column name mapping.
 * pairIterator walks the mapping's first entries and, as it goes, fills nameMap from first to
 * second entry, so getMappedValue returns null for every name until pairIterator has been called.
 * setNames passes key names on to the column list.
 */
package com.solravio.operations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
Information about insert capabilities for a particular record: key columns, values and column name pairs.
 */
public class InsertOperation extends Operation {

  public final ColumnList columns;
  public final String[][] pairs;
  public final Object[][] values;

  /**
   * Filled only by pairIterator; a repeated first entry keeps the last second entry.
   */
  private Map nameMap = new HashMap();

  public InsertOperation(String[] pairs, Object[][] values, String[][] types,
      String name) {
    super(name);
    this.columns = new ColumnList(pairs);
    this.pairs = types;
    this.values = values;
  }

  public InsertOperation(ColumnList columns, Object[][] types,
      String[][] mappings, String name) {
    super(name);
    this.columns = columns;
    this.pairs = mappings;
    this.values = types;
  }

  public InsertOperation(String column, Object[][] values, String[][] pairs,
      String name) {
    super(name);

    this.columns = new ColumnList(column);
    this.pairs = pairs;
    this.values = values;
  }

  public InsertOperation(String[] columns, Object[][] types,
      String[][] mappings) {
    this(columns, types, mappings, "Insert");
  }

  public InsertOperation(String column, Object[][] columns,
      String[][] mappings) {
    this(column, columns, mappings, "Insert");
  }

  public InsertOperation(ColumnList columns, Object[][] options,
      String[][] values) {
    this(columns, options, values, "Insert");
  }

  /**
   * Each call rebuilds the list from pairs, whose rows need at least two entries; mapping
   * {{"title","T"}} yields an iterator over "title" and maps it to "T".
   */
  public Iterator pairIterator() {
    List list = new ArrayList();
    for (int i = 0; i < pairs.length; ++i) {
      list.add(pairs[i][0]);

      nameMap.put(pairs[i][0], pairs[i][1]);
    }
    return list.iterator();
  }

  public String getMappedValue(String attName) {
    return (String) nameMap.get(attName);
  }

  public void setNames(List names) {
    this.columns.setNames(names);
  }
}
