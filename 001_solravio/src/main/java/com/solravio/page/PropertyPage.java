package com.solravio.page;

import com.solravio.beans.DynamicPropertySet;

/**
 * A page whose fields can be read as a property set and submitted.
 */
public interface PropertyPage
{
  /**
   * return property set of this page
   * @return property set
   */
  DynamicPropertySet getProperties() throws Exception;

  /**
   * submit page to server
   * @param isUseExecuteButton determine that if need execute button
   */
  Page submit(boolean isUseExecuteButton) throws Exception;
}
