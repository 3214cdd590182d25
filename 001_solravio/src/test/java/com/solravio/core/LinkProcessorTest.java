/*
 * Checks that LinkProcessor formats a property carrying a link entry as an HTML anchor. The entry
 * names table users, column user_name and the bean's owner property, so the value Administrator
 * links to the record whose user_name is admin.
 */
package com.solravio.core;

import static org.junit.Assert.*;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySetSupport;

import java.beans.FeatureDescriptor;
import java.util.Collections;

import org.junit.Test;

public class LinkProcessorTest {
    @Test
    public void linkEntryMakesAnAnchorToTheReferencedRecord() {
        DynamicPropertySetSupport bean = new DynamicPropertySetSupport();
        bean.add(new DynamicProperty("owner", String.class, "admin"));
        FeatureDescriptor desc = new FeatureDescriptor();
        desc.setValue("property-info-list", Collections.singletonMap("link",
                new AttributeEntry("<link table=\"users\" columns=\"user_name\" using=\"owner\"/>")));
        Object html = new LinkProcessor(null, "q", "q", "HTML").formatProperty(bean, "Administrator", desc, null);
        // The pattern accepts either a plain or an HTML-escaped ampersand before _t_.
        assertTrue(html.toString(), html.toString().matches("<a .*href=\"q\\?user_name=admin&(amp;)?_t_=users.*\">Administrator</a>"));
    }
}
