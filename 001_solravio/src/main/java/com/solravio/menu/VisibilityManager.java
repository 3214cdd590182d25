package com.solravio.menu;

import com.solravio.core.DatabaseSession;
import com.solravio.core.UserContext;

/**
 * The VisibilityManager is responsible for deciding if node is visible on the
 * menu or not.
 */
public interface VisibilityManager {

    /**
     * Decide if the given node is visible to given user under given conditions.
     */
    boolean isVisible(DatabaseSession model, MenuNode node, UserContext user);

}
