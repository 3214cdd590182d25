/*
 * Turns a list of operation names or Operation objects into an ordered list plus a lookup by name,
 * and forwards key names to every operation. index is stored as given and defaults to -1.
 */
package com.solravio.operations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OperationList {
  
  public final List operations;
  public final int index;
  private Map byName;
  
  public OperationList(List names, int index) throws Exception {
    this.index = index;
    
    // A null list leaves both operations and byName null, so getOperation then throws
    // NullPointerException while setNames returns quietly.
    if (names == null) {
      operations = null;
      return;
    }
    
    operations = new ArrayList();
    byName = new HashMap();
    
    // A name seen twice stays twice in the list, but the map keeps the later operation.
    for (Iterator i = names.iterator(); i.hasNext();) {
      Object item = i.next();
      
      if (item instanceof String) {
        String name = (String) item;
        
        // Plain strings become BASIC operations with no validator.
        Operation operation = new Operation(name);
        operations.add(operation);
        byName.put(name, operation);
        
      } else if (item instanceof Operation) {
        Operation operation = (Operation) item;
        operations.add(operation);
        byName.put(operation.getName(), operation);
        
      } else {
        throw new Exception("unexpected class of operation in list");
      }
    }
  }
  
  public OperationList(List names) throws Exception {
    this(names, -1);
  }  
  
  public Operation getOperation(String name) {
    return (Operation) byName.get(name);
  }
 
  public void setNames(List names) {
    if (operations == null) {
      return;
    }
    
    for (Iterator i = operations.iterator(); i.hasNext();) {
      Operation operation = (Operation) i.next();
      
      operation.setNames(names);
    }
  }
}
