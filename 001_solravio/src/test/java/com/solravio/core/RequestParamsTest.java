/*
 * Checks how RequestParams reads a request built by Web, and how it writes query strings from that
 * request.
 */
package com.solravio.core;

import static org.junit.Assert.*;

import org.junit.Test;

public class RequestParamsTest {
    @Test
    public void readsTheValuesOfARequestLeavingOutEmptyOnes() {
        Web web = new Web().param("name", "a b").param("empty", "").param("_q_", "1");
        web.params.put("multi", new String[] {"x", "", "y"});
        RequestParams params = new RequestParams(web.request());
        assertEquals("a b", params.get("name"));
        // An empty value reads as null, and empty entries are dropped from a multi-valued
        // parameter.
        assertNull(params.get("empty"));
        assertNull(params.getSetting("missing"));
        assertArrayEquals(new String[] {"x", "y"}, params.getValues("multi"));
        assertEquals("1", params.getSetting("_q_"));
    }

    @Test
    public void queryStringsLeaveOutInternalAndExcludedParameters() {
        Web web = new Web().param("name", "a b").param("_q_", "1").param("selector___1", "on");
        RequestParams params = new RequestParams(web.request());
        // _q_ and selector___1 are left out, the space becomes '+', and the pair is followed by
        // '&'.
        assertEquals("name=a+b&", params.toQueryString());
        params.remove("name");
        assertNull(params.get("name"));
        // name is still expected here, even after remove, and the result has no trailing '&'.
        assertEquals("name=a+b", params.buildQueryExcluding(new String[] {"_q_", "selector"}));
        // Only the whole parameter _q_ is dropped; a_q_, which merely contains it, stays.
        assertEquals("q?a_q_=5&x=1", RequestParams.removeParamFromQuery("q?a_q_=5&_q_=7&x=1", "_q_="));
    }
}
