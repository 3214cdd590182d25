package com.solravio.page;

import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebResponse;

/**
 * Sends one request through the conversation; HandlerRegistry keeps the implementation in use.
 */
public interface RequestHandler
{
  /**
   * sends a request through the given web conversation
   * @param webConversation web conversation
   * @param method request method
   * @param urlString target of the request
   * @param data   the data that is sent to server
   * @return method result
   * @throws Exception
   */
  WebResponse request(WebConversation webConversation,
                      String method,
                      String urlString,
                      String data)
      throws Exception;
}
