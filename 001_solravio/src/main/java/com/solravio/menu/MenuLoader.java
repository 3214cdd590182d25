package com.solravio.menu;

import com.solravio.core.DatabaseSession;
import com.solravio.core.UserContext;

/**
 * The MenuLoader is responsible for loading the whole menu instance into
 * MenuNodes.
 */
public interface MenuLoader {

    /**
     * Loads the whole menu including all MenuNodes.
     */
    MenuNode loadMenu(DatabaseSession model, UserContext user) throws Exception;

}
