package com.solravio.menu;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.Writer;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class MenuBuilder2 {

  private static LoggingHandle logger = Logger.getHandle("com.solravio.enterprise.menu.MenuBuilder");

  public final static String MENU_FORMATTER_KEY = "menu-formatter";

  /**
   * Parameter key for not building menu at all.
   */
  public final static String NO_MENU_PARAM = "_u_nomenu";

  public final static String FORMATTER_CLASS_PARAM = "_u_formatterclass";


  /**
   * Renders menu to writer, with given session.
   */
  public static void renderMenu(DatabaseSession model, HttpServletRequest request, ServletContext servletContext, Writer writer) throws Exception {
    if (request.getParameter(NO_MENU_PARAM) != null) return;

    MenuLoader loader = createLoader(model);
    UserContext user = SqlUtil.getUserContext(model, request, "POST".equals(request.getMethod())); // the role list posts back here
    MenuNode rootNode = loader.loadMenu(model, user);
    MenuFormatter formatter = createFormatter(model, user, request.getParameter(FORMATTER_CLASS_PARAM));
    VisibilityManager vManager = createVisibilityManager(model);
    formatter.setVisibilityManager(vManager);
    Map globalSettings = loadGlobalSettings(model);
    if (SqlUtil.hasSkipImages(request)){
      globalSettings.put("skipImages", "true");
    }
    formatter.setGlobalSettings(globalSettings);

    formatter.format(model, rootNode, request, servletContext, vManager, user, writer);
  }

  private static Map loadGlobalSettings(DatabaseSession model)
          throws SQLException {
    Map globalSettings = SqlUtil.getSettingsGroup(model, "BE Menu global settings");
    if (globalSettings == null) {
      // modifiable, so that renderMenu can still add entries
      globalSettings = new HashMap();
      Logger.error(logger, "Error loading global settings for menu, defaulting to empty map!");
    }
    return globalSettings;
  }

  /**
   * load from loader class name setting
   */
  private static MenuLoader createLoader(DatabaseSession model) throws Exception {
    return (MenuLoader) Class.forName(SqlUtil.getSetting(model, "BE Menu system", "LOADER_CLASS", "com.solravio.menu.MenuBuilder")).newInstance();
  }

  /**
   * load from formatter class name using roleforuser for current user
   */
  private static MenuFormatter createFormatter(DatabaseSession model, UserContext user, String requestedFormatter) throws Exception {
    String defaultFormatter = SqlUtil.getRoleSetting(model, user.getRoles() , MENU_FORMATTER_KEY);
    if (defaultFormatter == null) defaultFormatter = "com.solravio.menu.TreeMenuFormatter";
    // The class is loaded without running its initialisers and must be a MenuFormatter before it is created.
    return Class.forName(requestedFormatter == null ? SqlUtil.getSetting(model, "BE Menu system", "FORMATTER_CLASS", defaultFormatter) : requestedFormatter,
            false, MenuBuilder2.class.getClassLoader()).asSubclass(MenuFormatter.class).newInstance();
  }

  /**
   * Load from visibility manager class name
   */
  private static VisibilityManager createVisibilityManager(DatabaseSession model) throws Exception {
    return (VisibilityManager) Class.forName(SqlUtil.getSetting(model, "BE Menu system", "VISIBILITY_MANAGER_CLASS",
            "com.solravio.menu.AllowAllMenuFilter")).newInstance();
  }


}
