/*
 * Renders table cell values, turning a non-empty Blob into text. A zero-length Blob becomes a
 * non-breaking space, and one longer than maxInlineBytes becomes its own string form plus its byte
 * count. Any other Blob is read whole, decoded with the platform charset and HTML-escaped, and
 * values that are not Blobs pass through unchanged.
 */
package com.solravio.web.html;

import com.solravio.core.SqlUtil;

import java.sql.Blob;

/**
 * Таблица, в которой небольшие BLOB-значения выводятся как строки.
 */
public class BlobValueFormatter extends HtmlTableBeautifier {
    /**
     * Byte limit for inline display, compared with the Blob length, so a limit of 0 sends every
     * non-empty Blob to the size summary.
     */
    private int maxInlineBytes;

    public BlobValueFormatter(int maxInlineBytes) {
        this.maxInlineBytes = maxInlineBytes;
    }

    public void setMaxInlineBytes(int maxInlineBytes) {
        this.maxInlineBytes = maxInlineBytes;
    }

    public int getMaxInlineBytes() {
        return maxInlineBytes;
    }

    protected Object formatValue(Object value) throws Exception {
        String repr = null;
        if (!SqlUtil.isEmpty(value) && value instanceof Blob) {
            Blob bblob = (Blob)value;
            long mbblob = bblob.length();
            if (mbblob == 0) {
                repr = "&nbsp;";
            } else if (mbblob > maxInlineBytes) {
                repr = value + " (" + mbblob + " bytes)";
            } else {
                // Blob positions start at 1, and this cast is reached only when the length is at
                // most maxInlineBytes, an int, so it cannot truncate.
                repr = escapeText(new String(bblob.getBytes(1, (int)mbblob)));
            }
        }
        return repr == null ? value : repr;
    }

    private static String escapeText(String text) {
        // The ampersand is replaced first so the entities added by the later steps are not escaped
        // a second time.
        text = SqlUtil.replace(text, "&", "&amp;", "");
        text = SqlUtil.replace(text, "<", "&lt;", "");
        text = SqlUtil.replace(text, ">", "&gt;", "");
        text = SqlUtil.replace(text, "\"", "&quot;", "");
        return text;
    }

}
