/*
 * Builds a CategoryNavigator for a table, a settings view and a user context. It picks the
 * concrete class from the "Category Navigator" settings group on first use and keeps it in a
 * static field for every later call. Lookup or instantiation failures are logged and replaced by
 * the base CategoryNavigator, so callers get an initialized instance unless init itself throws.
 */
package com.solravio.query;

import com.solravio.core.BaseQueryView;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.util.Map;

public class CategoryNavigatorFactory {
    
    static public String navigatorTitle       = "Category Navigator";

    static public String navigatorClassKey    = "CATEGORY_NAVIGATOR_CLASS";

    private static LoggingHandle LOG = Logger.getHandle( CategoryNavigatorFactory.class );

    /**
     * Navigator class, resolved once from the settings and then reused.
     */
    private static Class navigatorClass;


    public static CategoryNavigator createNavigator( DatabaseSession cn,
                                                     String tableName,
                                                     BaseQueryView settings,
                                                     UserContext queryView)
    throws Exception {

        // Once any class is stored, including the fallback, later calls skip the settings lookup,
        // so a bad configured class name is read and logged only once per class load.
        if( navigatorClass == null ) {
            String navigatorClassName = null;

            try {
                Map row = SqlUtil.getSettingsGroup( cn, navigatorTitle );

                if( row != null ) {
                    navigatorClassName = (String)row.get( navigatorClassKey );

                    if( navigatorClassName != null ) {
                        navigatorClass = Class.forName( navigatorClassName );
                    }
                }
            }
            catch( Exception e ) {
                Logger.error( LOG, "Can not load category navigator class, class=" + navigatorClassName + ", error=" + e, e );
            }

            if( navigatorClass == null ) {
                navigatorClass = CategoryNavigator.class;
            }

            if( Logger.isDebugEnabled( LOG ) ) {
                Logger.debug( LOG, "Category navigator=" + navigatorClassName + " - " + navigatorClass );
            }
        }

        CategoryNavigator instance = null;

        try {
            // Requires a public no-argument constructor; a configured class that is not a
            // CategoryNavigator fails the cast here, is caught like any other instantiation error,
            // and the base class is built instead.
            instance = (CategoryNavigator)navigatorClass.newInstance();
        } 
        catch( Exception e ) {
            Logger.error( LOG, "Can not instantiate category navigator class, class=" + navigatorClass + ", error=" + e, e );
        }

        if( instance == null ) {
            instance = new CategoryNavigator();
        }

        instance.init( cn, tableName, settings, queryView );

        return instance;
    }
}
