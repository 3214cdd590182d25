/*
 * Keeps a view's column names with the positions of its key columns, and derives the key column
 * names from those positions. Constructors taking a boolean always use position 0 as the key;
 * position defaults to -1 when no index is given.
 */
package com.solravio.operations;

import java.util.ArrayList;
import java.util.List;

/**
Columns of a view together with the indexes of its key columns.
 */
public class KeyDef {
  public final String[] columns;
  public final List names;
  public final boolean enabled;
  public final int position;
  public final int[] indexes;
  
  public static final boolean ENABLED = true;
  public static final boolean DISABLED = false;
  
  /**
  @param keyIndexes indexes of the columns that form the key
  */
  public KeyDef(String[] columns, int[] keyIndexes, int index) {
    // Must be assigned before toNames, which reads columns.
    this.columns = columns;
    this.names = toNames(keyIndexes);
    this.enabled = ENABLED;
    this.position = index;
    this.indexes = keyIndexes;

  }  
  
  public KeyDef(String[] columns, int keyIndex, int index) {
    this.columns = columns;
    this.names = toNames(new int[] {keyIndex});
    this.enabled = ENABLED;
    this.position = index;
    this.indexes = new int[] {keyIndex};
  }  
  
  public KeyDef(String[] columns, int keyIndex) {
    this(columns, keyIndex, -1);
  }
  
  public KeyDef(String[] columns, boolean enabled, int index) {
    this.columns = columns;
    // An empty column array gives null names, though indexes still holds 0.
    this.names = (columns.length == 0)? null : toNames(new int[] {0});
    this.enabled = enabled;
    this.position = index;
    this.indexes = new int[] {0};
  }
  
  public KeyDef(String[] columns, boolean enabled) {
    this(columns, enabled, -1);
  }  
  
  public KeyDef(String[] columns) {
    this(columns, ENABLED);
  }
  
  /**
   * Maps each key index to its column name; columns ["id","name"] with indexes [1] gives ["name"],
   * and an index out of range throws ArrayIndexOutOfBoundsException.
   */
  private List toNames(int[] keyIndexes) {
    List names = new ArrayList();
    for (int i = 0; i < keyIndexes.length; ++i) {
      names.add(columns[keyIndexes[i]]);
    }
    return names;
  }
}
