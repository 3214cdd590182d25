package com.solravio.tags.bean2;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;

/**
 * Base of the tags' extra info: the class of the scripting variable a tag declares.
 */
public abstract class TagInfoBase extends TagExtraInfo {
    protected String getVariableClassName(TagData data) {
        return "java.lang.Object";
    }
}
