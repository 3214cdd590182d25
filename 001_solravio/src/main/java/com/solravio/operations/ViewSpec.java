/*
 * Describes a view's columns and rows, turning each row into a Row whose mapping pairs the key
 * column names with that row's key values. The key definition must be set before rows are built
 * because Row reads it from the enclosing instance.
 */
package com.solravio.operations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
Columns and rows of a view.
 */
public class ViewSpec {
  public final KeyDef keyDef;
  public final String[] columns;
  private List rows;
  
  public ViewSpec(KeyDef keyDef, String[] columns, String[][] rows) {
    this.keyDef = keyDef;
    this.columns = columns;
    
    // Without rows the rows field stays null, and size and rowIterator then throw
    // NullPointerException.
    if (rows == null) {
      return;
    }
    
    this.rows = new ArrayList();
    for (int i = 0; i < rows.length; ++i) {
      this.rows.add(new Row(rows[i]));
    }
  }
  
  public ViewSpec(String[] columns, String[][] rows) {
    // Defaults to an enabled key on the first column.
    this(new KeyDef(columns), columns, rows);
  }  

  public int size() {
    return rows.size();
  }

  public Iterator rowIterator() {
    return rows.iterator();
  }

  public class Row {
    public final String[] values;
    public final ColumnList mapping;
    
    public Row(String[] values) {
      this.values = values;
      
      List keyColumns = keyDef.names;
      
      // populate key values
      List keyValues = new ArrayList();
      // With key indexes [0, 2] and values ["7","x","y"] the key values are ["7","y"]; a row
      // shorter than a key index throws ArrayIndexOutOfBoundsException.
      for (int i = 0; i < keyDef.indexes.length; ++i) {
        keyValues.add(this.values[keyDef.indexes[i]]);
      }
      
      mapping = new ColumnList(keyColumns, keyValues);
    }
    
    public ColumnList getMapping() {
      return mapping;      
    }
    
    /**
     * Pads the shorter side: columns [a,b,c] with values [1,2] prints "[ | a: 1 | b: 2 | c:
     * unexist value | ]".
     */
    public String toString() {
      StringBuffer sb = new StringBuffer("[ |");
      
      int i = 0;
      for (; i < columns.length && i < values.length; ++i) {
        String col = columns[i];
        String val = values[i];
        
        sb.append(' ').append(col).append(": ").append(val).append(" |");      
      }
      
      if (columns.length > values.length) {
        for (; i < columns.length; ++i) {
          String col = columns[i];
          
          sb.append(' ').append(col).append(": ").append("unexist value").append(" |");            
        }        
        
      } else if (values.length > columns.length) {
        for (; i < values.length; ++i) {
          String val = values[i];
          
          sb.append(' ').append("unexist column").append(": ").append(val).append(" |");            
        }         
      }
      
      return sb.append(" ]").toString();
    }
  }  
}
