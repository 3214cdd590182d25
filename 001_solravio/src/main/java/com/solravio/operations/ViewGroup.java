/*
 * Groups views under keys, and records the group's key only when it holds exactly one view; with
 * several views key is null.
 */
package com.solravio.operations;

import java.util.HashMap;
import java.util.Map;

public class ViewGroup {
  public final Map views;
  public final String name;
  public final String key;
  
  public ViewGroup(String name, Map views) throws Exception {
    this.name = name;
    // A null or empty map is rejected before anything else is set.
    if (views == null) {
      throw new Exception("unexpected views");
    }
    
    if (views.size() == 0) {
      throw new Exception("unexpected views");
    }
    
    this.views = views;

    if (views.size() == 1) {
      this.key = (String) views.keySet().toArray()[0];
    } else {
      this.key = null;
    }
  }

  public ViewGroup(String name, String key, View view) {
    this.name = name;
    views = new HashMap();
    views.put(key, view);
    this.key = key;
  }

  public ViewGroup(String name, String keyColumn) throws Exception {
    // The single view is a default View named "view" with no spec or operations.
    this(name, keyColumn, new View());
  }

  public ViewGroup(String keyColumn, View view) {
    this(null, keyColumn, view);
  }
}
