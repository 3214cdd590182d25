/*
 * Named operation offered for a view, with a level from NONE to EXTENDED and an optional form
 * validator. Subclasses override setNames to receive key column names.
 */
package com.solravio.operations;

import java.util.List;

/**
An operation available for a view.
 */
public class Operation {
  public final int type;
  public final String name;
  /**
   * True only when a constructor was given an explicit type; otherwise type defaults to BASIC.
   */
  private final boolean typed;
  public final FormValidator filter;

  public final static int NONE = -1;
  public final static int BASIC = 0;
  public final static int ADVANCED = 1;
  public final static int EXTENDED = 2;

  public Operation(String name) {
    super();
    this.name = name;
    this.type = BASIC;
    this.typed = false;
    this.filter = null;
  }

  public Operation(String name, int type) {
    super();
    this.name = name;
    this.type = type;
    this.typed = true;
    this.filter = null;    
  }

  public Operation(String name, FormValidator filter) {
    super();
    this.name = name;
    this.type = BASIC;
    this.typed = false;
    this.filter = filter;
  }

  public Operation(String name, int type, FormValidator filter) {
    super();
    this.name = name;
    this.type = type;
    this.typed = true;
    this.filter = filter;
  }

  public boolean isTyped() {
    return typed;
  }

  public String getName() {
    return name;
  }
  
  public String toString() {
    return name;
  }

  /**
   * Does nothing here, so plain operations ignore key names.
   */
  public void setNames(List names) {
  }
}
