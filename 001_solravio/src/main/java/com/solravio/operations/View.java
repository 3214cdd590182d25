/*
 * Bundles a view's name, optional key column, column spec and operations. The main constructor,
 * which all others reach, passes the spec's key names to every operation so their conditions and
 * columns can be labelled; the other constructors fill in defaults such as the name "view" and a
 * spec holding only a key definition. Key lookups read through spec.keyDef.
 */
package com.solravio.operations;

import com.solravio.testframework.browser.DatabaseTestCase;

import java.util.List;

/**
A view with its column specification and the list of operations available for it.
 */
public class View {
  public final OperationList operations;
  public final ViewSpec spec;
  public final String name;
  public final Column key;
  
  public static final String INSERT = "Insert";
  public static final String EDIT = "Edit";
  public static final String DELETE = "Delete";
  public static final String DOWNLOAD = "Download";
  public static final String PDF = "Get as PDF";
  public static final String VIEW = "view";
  public static final String OPERATION = "operation";
  public static final String SPLIT = "split operation";


  public View(String name, Column key, ViewSpec spec, OperationList operations) {
    this.name = name;
    this.spec = spec;
    this.operations = operations;
    this.key = key;
    
    if (operations == null) {
      return;
    }
    
    // Key names are only passed on when spec, its keyDef and the names are all present; otherwise
    // operations keep whatever names they had.
    if (spec != null) {
      if (spec.keyDef != null) {
        if (spec.keyDef.names != null) {
          operations.setNames(spec.keyDef.names);
        }
      }
    }
  }
  
  public View(String name, ViewSpec spec, OperationList operations) {
    this(name, null, spec, operations);
  }

  public View(String name, Column key, ViewSpec spec,
    List operationNames) throws Exception {
    this(name, key, spec, new OperationList(operationNames));
  }

  public View(String name, ViewSpec spec, List operationNames) throws Exception {
    this(name, spec, new OperationList(operationNames));
  }
  
  public View(String name, KeyDef keyDef, List operationNames) throws Exception {
    this(name, new ViewSpec(keyDef, null, (String[][]) null), operationNames);
  }  
  
  public View(ViewSpec spec, List operationNames) throws Exception {
    this(VIEW, spec, operationNames);
  }

  public View(KeyDef keyDef, List operationNames) throws Exception {
    this(VIEW, keyDef, operationNames);
  }
  
  public View(KeyDef keyDef, OperationList operations) throws Exception {
    this(VIEW, new ViewSpec(keyDef, null, (String[][]) null), operations);
  }  
  
  /**
   * Builds an OperationList from a null list, so getOperation on this view throws
   * NullPointerException.
   */
  public View(String name) throws Exception {
    this(name, (ViewSpec) null, (List) null);
  }
  
  public View() throws Exception {
    this(VIEW);
  }

  public static List operationTypes() {
    return DatabaseTestCase.asList(new String[] { INSERT, EDIT, DELETE });
  }

  /**
   * Throws NullPointerException when the view has no spec or key definition.
   */
  public List getKeyNames() throws Exception {
    return spec.keyDef.names;
  }

  /**
   * Works only for a single-column key; a two-column key such as [a, b] throws.
   */
  public String getKeyColumn() throws Exception {
    if (spec.keyDef.names.size() == 1) {
      return (String) spec.keyDef.names.get(0);
    }
    
    throw new Exception("cannot get key column: key is not one column");
  }

  public Operation getOperation(String name) {
    return operations.getOperation(name);
  }
}
