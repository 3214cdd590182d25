package com.solravio.core;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One XML element such as &lt;ref table="t" columns="c"/&gt;: its name and its attributes.
 */
public class AttributeEntry {
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    private final String name;
    private final Map attributes = new HashMap();

    public AttributeEntry(String xml) {
        String text = xml.trim();
        Matcher m = Pattern.compile("<\\s*([\\w:-]+)").matcher(text);
        boolean element = m.find();
        name = element ? m.group(1) : text;
        Matcher a = ATTRIBUTE.matcher(element ? text.substring(m.end()) : "");
        while (a.find()) {
            attributes.put(a.group(1), decode(a.group(3) != null ? a.group(3) : a.group(4)));
        }
    }

    /** An attribute's value with the XML entities that escape it read back. */
    private static String decode(String value) {
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    public String getName() {
        return name;
    }

    public String getAttribute(String attribute) {
        return (String) attributes.get(attribute);
    }
}
