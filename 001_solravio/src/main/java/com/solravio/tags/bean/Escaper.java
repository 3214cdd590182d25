package com.solravio.tags.bean;

import com.solravio.core.SqlUtil;

/**
 * HTML escaping of the values tags write into a page.
 */
public class Escaper {
    public static String escape(String value) {
        return SqlUtil.escapeHtml(value);
    }
}
