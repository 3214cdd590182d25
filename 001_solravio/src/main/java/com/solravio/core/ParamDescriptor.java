/*
 * Mutable description of one named parameter: its type, its value as a string and whether it is
 * required.
 */
package com.solravio.core;

public class ParamDescriptor {
  
  private String name;
  private String value;
  private String type;
  private boolean required;

  /**
   * Leaves every field null and required false until the setters run.
   */
  public ParamDescriptor() {}
  
  /**
   * Arguments come as name, type, value, an order unlike the fields' declaration; required stays
   * false.
   */
  public ParamDescriptor(String aName, String aType, String aValue) {
    name = aName;
    type = aType;
    value = aValue;
    }

  public ParamDescriptor(String aName, String aType, String aValue, boolean isRequired) {
    name = aName;
    type = aType;
    value = aValue;
    required = isRequired;
    }

  public String getValue() {
    return value;
    }

  public void setValue(String value) {
    this.value = value;
    }

  public String getType() {
    return type;
    }

  public void setType(String type) {
    this.type = type;
    }

  public String getName() {
    return name;
    }

  public void setName(String name) {
    this.name = name;
    }

  public boolean isRequired() {
    return required;
    }

  public void setRequired(boolean required) {
    this.required = required;
    }
  }
