/*
 * Delete operation holding a list of conditions, one ColumnList per row to delete. Each condition
 * starts as values only, and setNames later gives every condition the same key names.
 */
package com.solravio.operations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
Information about delete capabilities for a particular record.
 */
public class DeleteOperation extends Operation {

  public final List conditions;

  /**
   * Each inner array of maps is a String[], so it goes to ColumnList(String[]) and becomes one
   * condition holding those values, without names.
   */
  public DeleteOperation(String[][] maps, String name) {
    super(name);

    this.conditions = toConditions(maps);
  }
  
  public DeleteOperation(ColumnList columns, String name) {
    super(name);

    this.conditions = new ArrayList();
    
    this.conditions.add(columns);
  }  

  public DeleteOperation(String[][] maps) {
    super("Delete");
    this.conditions = toConditions(maps);
  }

  public DeleteOperation(String[] names) {
    super("Delete");
    this.conditions = toConditions(names);
  }

  public DeleteOperation(String[] names, String name) {
    super(name);
    this.conditions = toConditions(names);
  }

  private List toConditions(String[] names) {
    List cond = new ArrayList();
    for (int i = 0; i < names.length; ++i) {
      cond.add(new ColumnList(names[i]));
    }

    return cond;
  }

  private List toConditions(String[][] maps) {
    List cond = new ArrayList();
    for (int i = 0; i < maps.length; ++i) {
      cond.add(new ColumnList(maps[i]));
    }

    return cond;
  }

  /**
   * Shares the one names list among all conditions, so each condition's values must line up with
   * it by position.
   */
  public void setNames(List names) {
    for (Iterator i = conditions.iterator(); i.hasNext(); ) {
      ColumnList cl = (ColumnList) i.next();

      cl.setNames(names);
    }
  }
}
