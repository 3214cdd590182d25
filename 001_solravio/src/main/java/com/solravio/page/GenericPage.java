/*
 * Wraps any response in the base Page without page-specific parsing.
 */
package com.solravio.page;

import com.meterware.httpunit.WebResponse;

public class GenericPage extends Page {

  
	public GenericPage(WebResponse pageResponse, BrowserSession session) {
		super(pageResponse, session);
	}    
    
}
