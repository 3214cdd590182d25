package com.solravio.license;

import java.util.Iterator;
import java.util.List;

/**
 * String helpers.
 */
public class Strings {

    private Strings() {
    }

    /**
     * Joins the items of the list, each as its string form, with the separator between them.
     */
    public static String joinItemsWith(List items, String separator) {
        StringBuffer result = new StringBuffer();
        for (Iterator it = items.iterator(); it.hasNext();) {
            result.append(it.next());
            if (it.hasNext()) {
                result.append(separator);
            }
        }
        return result.toString();
    }

    /**
     * Writes every character outside 7-bit ASCII as a numeric character reference.
     */
    public static String escapeNonAscii(String text) {
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            int c = text.codePointAt(i);
            if (c < 128) {
                result.append((char) c);
            } else {
                result.append("&#").append(c).append(';');
                i += Character.charCount(c) - 1;
            }
        }
        return result.toString();
    }

}
