package com.solravio.core;

/**
 * An operation that decides for a view's parameters whether it is shown and enabled.
 */
public interface ConditionalOperation extends Operation {
    boolean isEnabled(DatabaseSession session, java.util.Map params);

    boolean isVisible(DatabaseSession session, java.util.Map params);

    String getDisabledReason();
}
