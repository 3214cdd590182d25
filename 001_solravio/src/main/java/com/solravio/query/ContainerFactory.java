/*
 * Chooses the page-building object for a JSP request. When the _u_out_ parameter equals "ajax",
 * ignoring case, an AjaxQueryPage is returned at once. Otherwise the class named under the "BE
 * Container" settings key "class" is built by reflection. A plain QueryPageBase is used when no
 * class is configured or when building it fails.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Factory that produces different implementations of query page building
 * class. Implementation depends on query string parameters and/or values
 * found in application settings.
 *
 */

public class ContainerFactory {

	private static LoggingHandle logger =
			Logger.getHandle(
					"com.solravio.enterprise.query.ContainerFactory");

	/** Settings section holding the container class */

	private static final String CONTAINER_KEY = "BE Container";
	/** Container class name config key */

	private static final String CLASS_KEY = "class";

	/**
	 * Instances are never created; only the static method is used.
	 */
	private ContainerFactory() {
	}

	public static QueryPageBase createContainer(PageContext pageContext) {
		QueryPageBase container = null;
		ServletContext servletContext = pageContext.getServletContext();
		HttpServletRequest request =
				(HttpServletRequest) pageContext.getRequest();
		// The session is used only for the settings lookup below.
		DatabaseSession session = SqlUtil.openSession(
				servletContext, request);

		if ("ajax".equalsIgnoreCase(request.getParameter("_u_out_"))) {
			return new AjaxQueryPage(pageContext);
		}
		String containerClass =
			SqlUtil.getConfigValue(
				session, CONTAINER_KEY, CLASS_KEY);
		if (containerClass != null) {
			try {
				// The configured class must extend QueryPageBase and have a public constructor
				// taking a PageContext. Any reflection or cast failure is logged, leaves container
				// null and falls through to the default.
				container = (QueryPageBase) Class.forName(containerClass).
						getConstructor(new Class[]{PageContext.class
						}).
						newInstance(
								new Object[]{
										pageContext
								});
			}
			catch (Exception ex) {
				Logger.error(logger, "", ex);
			}
		}
		if (container == null) {
			container = new QueryPageBase(pageContext);
		}
		return container;
	}

}
