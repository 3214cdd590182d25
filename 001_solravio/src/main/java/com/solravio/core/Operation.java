package com.solravio.core;

import java.io.Writer;
import java.util.Enumeration;
import java.util.Map;

/**
 * An operation a user runs on an entity, in two phases: execute(out, session, params) builds the
 * parameter bean shown as a form (or returns null when there is nothing to ask), execute(out,
 * session) does the work.
 */
public interface Operation {
    /**
     * Named attributes, as of a session or a request.
     */
    interface AttributeSource {
        Enumeration attributeNames();

        Object getAttribute(String name);
    }

    String getName();

    /**
     * The entity (table) the operation is defined on.
     */
    String getTopContext();

    String getEntity();

    String getRequestEntity();

    Operation[] getPrimaryUses();

    Operation[] getSecondaryUses();

    Object getPropertySet();

    void setParams(ValuePair params);

    Object execute(Writer out, DatabaseSession session, Map params) throws Exception;

    void execute(Writer out, DatabaseSession session) throws Exception;
}
