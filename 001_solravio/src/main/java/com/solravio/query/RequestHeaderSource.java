/*
 * Exposes the headers of the current HTTP request as rows with Name and Value properties. The
 * constructor requires the settings to be a RequestParams, or the cast fails, and keeps its
 * request; load then builds one row per header name and fills the inherited count and iterator.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.RequestParams;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;

import java.beans.IntrospectionException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class RequestHeaderSource extends LazyRowIterator {
  HttpServletRequest request;

  public RequestHeaderSource(UserContext userContext, SettingsStore params, DatabaseSession database, long firstRow, long maxRows) {
    super(userContext, params, database, firstRow, maxRows);
    this.request = ((RequestParams) params).getRequest();
  }

  protected void load() {
    RowIterator.RangeList rows = new RowIterator.RangeList(50);

    Enumeration headerNames = request.getHeaderNames();
    while (headerNames.hasMoreElements()) {
      String header = (String) headerNames.nextElement();
      // getHeader yields only the first value, so a header sent several times shows one value.
      String value = request.getHeader(header);
      DynamicPropertySet propertySet;
      try {
        propertySet = new DynamicPropertySetSupport();
        propertySet.add(new DynamicProperty("Name", String.class, header));
        propertySet.add(new DynamicProperty("Value", Object.class, value));
        rows.add(propertySet);
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }
    }
    this.count = rows.size();
    rows.trim();
    this.iterator = rows.iterator();
  }
}
