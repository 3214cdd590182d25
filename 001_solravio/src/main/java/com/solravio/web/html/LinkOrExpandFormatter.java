/*
 * Picks "link" when the descriptor has a "link-attr" value and "expand" otherwise; attr and value
 * are not consulted.
 */
package com.solravio.web.html;

import java.beans.FeatureDescriptor;

public class LinkOrExpandFormatter extends DefaultFormSettings {
    public LinkOrExpandFormatter() {}

    public String chooseRenderMode(String attr, Object value, FeatureDescriptor pd) throws Exception {
        String linkAttr = (String) pd.getValue("link-attr");

        if (linkAttr != null) return "link";

        return "expand";
    }
}
