/*
 * Sends an HTTP GET to each host listed in the hostsInCluster setting, building each URL from a
 * host prefix plus the suffix and parameter map given at construction. notifyOtherHosts splits the
 * setting and calls notifyHost once per prefix. Each request runs on its own new thread, so
 * callers never wait on the hosts and failures are only logged.
 */
package com.solravio.core;

import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;
import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.WebConversation;

import java.util.Iterator;
import java.util.Map;

public class DistributedNotifier
{
  private static LoggingHandle log = Logger.getHandle(DistributedNotifier.class.getName());
  public final static String HOSTS_IN_CLUSTER_KEY = "hostsInCluster";
  String urlSuffix;
  Map urlParams;

  public DistributedNotifier(String urlSuffix, Map urlParams)
  {
    this.urlSuffix = urlSuffix;
    this.urlParams = urlParams;
  }

  // notifies every host whose url prefix is listed in the hostsInCluster setting
  public void notifyOtherHosts()
  {
    final String prefixUrls = ServletContextHolder.get(HOSTS_IN_CLUSTER_KEY);
    if (SqlUtil.isEmpty(prefixUrls))
    {
      Logger.debug(log, "notifyOtherHosts() : no urls configured");
      return;
    }

    // Any run of commas, semicolons or spaces separates prefixes, so "a, b;c" yields three
    // entries.
    final String[] prefixUrlArray = prefixUrls.split("[,; ]+");
    for (int i = 0; i < prefixUrlArray.length; i++)
    {
      notifyHost(prefixUrlArray[i]);
    }
  }

  void notifyHost(String prefix)
  {
    // The URL ends with ? and every parameter gets a leading &, so suffix s with {x=1} gives
    // prefix + "s?&x=1"; an empty map leaves it ending at ?.
    final StringBuffer httpUrl = new StringBuffer(prefix + urlSuffix + "?");
    for (Iterator it = urlParams.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry) it.next();
      httpUrl.append("&").append(entry.getKey()).append("=").append(entry.getValue());
    }
    // Copied into a final local so the anonymous thread can read it.
    final String notifyUrlFinal = httpUrl.toString();

    // notifyHost returns before the request is sent; exceptions stay inside run and are only
    // logged.
    new Thread()
    {
      public void run()
      {
        try
        {
          Logger.debug(log, "notifying:" + notifyUrlFinal);
          WebConversation wc = new WebConversation();
          wc.getResponse(new GetMethodWebRequest(notifyUrlFinal));
        }
        catch (Exception e)
        {
          Logger.error(log, "", e);
        }
      }
    }.start();
  }
}
