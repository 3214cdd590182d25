package com.solravio.editors;

import java.beans.PropertyEditorSupport;

/**
 * Editor of a String property chosen from a fixed list of tags.
 */
public class StringTagEditorSupport extends PropertyEditorSupport {

    private final String[] tags;

    public StringTagEditorSupport(String[] tags) {
        this.tags = tags;
    }

    public String[] getTags() {
        return tags;
    }

    public void setAsText(String text) {
        setValue(text);
    }
}
