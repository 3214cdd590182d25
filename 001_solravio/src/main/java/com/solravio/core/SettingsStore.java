/*
 * Named string settings, single or multi-valued; the put methods may throw, and getAll and
 * getAllRaw return whole Hashtable views.
 */
package com.solravio.core;

import java.util.Hashtable;

public interface SettingsStore {
	public void remove(String aName);
  public String get(String aName);
  public String getSetting(String aName);
  public String[] getValues(String aName);
  public void put(String aName, String aValue) throws Exception;
  public void putValues(String aName, String[] aValues) throws Exception;
  public Hashtable getAll();
  public Hashtable getAllRaw();
	}
