/*
 * Holds up to MAX_ENTRIES operation and payload pairs under unique time-based keys so they can be
 * fetched later by key. When the cache is full, each add first drops the entry with the smallest
 * key.
 */
package com.solravio.core;

import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class OperationCache implements Serializable {
  private static LoggingHandle LOG = Logger.getHandle("com.solravio.enterprise.OperationCache");
  public static final int MAX_ENTRIES = 20;

  public static class CacheEntry implements Serializable {
    public Operation source;
    public Object payload;
    }

  private TreeMap entries = new TreeMap();
  public synchronized Long add(Operation op, Object payload) {
    // Keys start at the current millisecond and step up until free, so two adds at time 1000 get
    // keys 1000 and 1001.
    Long retval = new Long(System.currentTimeMillis());
    while (entries.containsKey(retval)) {
      retval = new Long(retval.longValue() + 1);
      }
    if (entries.size() >= MAX_ENTRIES) {
      entries.remove(entries.firstKey());
      }
    CacheEntry item = new CacheEntry();
    item.source = op;
    item.payload = payload;
    entries.put(retval, item);
    return retval;
    }
  /**
   * Matches by identity, not equals, scanning every entry.
   */
  public synchronized boolean remove(CacheEntry cache) {
    Iterator i = entries.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry)i.next();
      if (cache == entry.getValue()) {
        i.remove();
        return true;
        }
      }
    return false;
    }
  public synchronized CacheEntry get(Long id) { return (CacheEntry)entries.get(id); }
  public CacheEntry get(long id) { return get(new Long(id)); }
  /**
   * Parses the text as a decimal long, so non-numeric text throws NumberFormatException.
   */
  public CacheEntry get(String id) { return get(new Long(id)); }
  }
