/*
 * Immutable holder for a column's name, integer type code and alias.
 */
package com.solravio.operations;

public class Column {
  public final String name;
  public final int type;
  public final String alias;
  
  public Column(String name, int type, String alias) {
    super();
    this.name = name;
    this.type = type;
    this.alias = alias;
  }
}
