package com.solravio.core.jsp;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.core.TemplateWriter;
import com.solravio.core.UserContext;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;

/**
 * Class handling DB customisation.
 */
public class PageCustomizer {

  private static LoggingHandle log = Logger.getHandle("com.solravio.enterprise.page.PageCustomizer");
  protected PageContext pageContext;
  protected UserContext user;
  protected Map resources = new HashMap();
  protected Map substitutions;
  protected String variant;
  protected String qualifier;
  protected String baseName;

  /**
   * Creates new PageCustomizer
   *
   * @param pageContext The page context used to include the resources
   * @param con JDBC connection used to load the resources
   * @param ctx Security context
   * @param substitutions the set of substitutions used for text replacing
   * @param variant batch of resources to be injected
   * @param qualifier further rule for resource injection (usually resource language)
   * @param baseName basic name of the resources
   */
  public PageCustomizer(PageContext pageContext, DatabaseSession con, UserContext ctx, Map substitutions, String variant, String qualifier,
                        String baseName) {
    this.pageContext = pageContext;
    this.user        = ctx;
    this.substitutions = substitutions;
    this.baseName = baseName;
    this.variant = variant;
    this.qualifier = qualifier;
    // Resources are read once here, so later table changes are not seen by this instance.
    resources = loadResources(con, ctx);
  }

  /**
   * Writes JavaScript to output.
   *
   * @param out output
   * @throws IOException if writing to <code>out</code> fails
   */
  public void writeScript(Writer out)
    throws IOException {
    // The marker and closing lines wrap the script so that nothing is shown if it is not run.
    includeResource(out, baseName, ".js", "<script language=\"Javascript1.1\">\n<!--\n", "\n//-->\n</script>\n");
  }

  /**
   * Writes style to output.
   *
   * @param out output
   * @throws IOException if writing to <code>out</code> fails
   */
  public void writeStyle(Writer out)
    throws IOException {
    writeStylesheet(out, baseName);
  }

  /**
   * Writes stylesheet to output.
   *
   * @param out output
   * @throws IOException if writing to <code>out</code> fails
   */
  public void writeStylesheet(Writer out, String stylesheet)
    throws IOException {
    includeResource(out, stylesheet, ".css", "<style>\n", "\n</style>\n");
  }

  /**
   * Writes header to output.
   *
   * @param out output
   * @throws IOException if writing to <code>out</code> fails
   */
  public void writeHeader(Writer out)
    throws IOException {
    writeHtmlResource(out, ".header");
    writeJsp(out, ".header");
  }

  /**
   * Writes footer to output.
   *
   * @param out output
   * @throws IOException if writing to <code>out</code> fails
   */
  public void writeFooter(Writer out)
    throws IOException {
    writeHtmlResource(out, ".footer");
    writeJsp(out, ".footer");
  }

  public void writeHtmlResource(Writer out, String name)
    throws IOException {
    includeResource(out, new StringBuffer().append(baseName).append(name).toString(), ".html", null, null);
  }

  public void writeJsp(Writer out, String name)
    throws IOException {
    includeResource(out, new StringBuffer().append(baseName).append(name).toString(), ".jsp", null, null);
  }

  /**
   * Includes the variants of baseName with the given format in the output: baseName.variant.qualifier,
   * baseName..qualifier, baseName.variant and baseName. For formats other than HTML and JSP every available
   * variant is included, otherwise only the most specific one. A resource found in the pageCustomisation
   * table is used before the file of the same name.
   **/
  public void includeResource(Writer out, String baseName, String format, String before, String after) throws IOException {
    // If the servlet context cannot be obtained, the error goes into the output as an HTML comment
    // and nothing is included.
    ServletContext ctx = null;
    
    try {
      ctx = pageContext.getServletContext();
    } catch (Exception e) {
      StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        Logger.error(log, "", e);
    	out.write(new StringBuffer("<!-- Error in  PageCustomizer.includeResource(): ").append(stringWriter.toString()).append("-->").toString());
      return;
    }
    Set fileNames = null;

    try {
      // Looked up by reflection, so containers without getResourcePaths still work. A missing
      // method leaves fileNames null.
      Method getResourcePaths = ctx.getClass().getMethod("getResourcePaths", new Class[] { String.class });

      if (getResourcePaths != null) {
        // Only the paths directly under "/" are listed.
        fileNames = (Set)getResourcePaths.invoke(ctx, new Object[] { "/" });
      }
    } catch (NoSuchMethodException ignore) {
    } catch (IllegalAccessException ignore) {
    } catch (InvocationTargetException ignore) {}

    // Without a listing, every candidate name counts as available.
    if (fileNames == null) {
      ctx.log("getResourcePaths not supported. Will load every resource");
    }

    // HTML and JSP resources are written once, using the most specific variant. Every other format
    // gets all of its variants.
    boolean isJSP = (".html".equalsIgnoreCase(format)) || (".htm".equalsIgnoreCase(format)) || (".jsp".equalsIgnoreCase(format));
    boolean isTag = (qualifier != null) && (qualifier.indexOf('<') >= 0);
    String nonTagVersion;
    // For base "page", variant "admin", qualifier "en" and ".css" the names are "page.css",
    // "page.admin.css", "page..en.css" and "page.admin.en.css".
    String baseVersion = new StringBuffer().append(baseName).append(format).toString();
    String roleVersion = (variant != null) ? new StringBuffer().append(baseName).append(".").append(variant).append(format).toString() : null;
    String langVersion = (qualifier != null) ? new StringBuffer().append(baseName).append("..").append(qualifier).append(format).toString() : null;
    String roleLangVersion = ((variant == null) || (qualifier == null)) ? null : new StringBuffer().append(baseName).append(".")
                .append(variant).append(".")
                .append(qualifier).append(format)
                .toString();

    // When the qualifier contains '<', the '<' and '>' in its names are also tried as "&lt;" and
    // "&gt;".
    String escapedLangSpecificVersion = isTag ? SqlUtil.replace(SqlUtil.replace(langVersion, "<", "&lt;", ""), ">", "&gt;", "") : null;
    String escapedRoleLangVersion = isTag ? SqlUtil.replace(SqlUtil.replace(roleLangVersion, "<", "&lt;", ""), ">", "&gt;", "") : null;
    // A name is available if there is no listing, or if it is a key in resources or in the
    // listing. A null name is never available.
    boolean baseAvailable = ((fileNames != null) && (!this.resources.containsKey(baseVersion)) && (!fileNames.contains(baseVersion))) ? false : true;

    boolean roleAvailable = ((roleVersion == null) || ((fileNames != null) && (!this.resources.containsKey(roleVersion)) && (!fileNames
                                                                                                                                                                 .contains(roleVersion)))) ? false : true;

    boolean langAvailable = ((langVersion == null) || ((fileNames != null) && (!this.resources.containsKey(langVersion)) && (!fileNames
                                                                                                                                                  .contains(langVersion)))) ? false : true;

    boolean roleLangAvailable = ((roleLangVersion == null) || ((fileNames != null) && (!this.resources.containsKey(roleLangVersion)) && (!fileNames
                                                                                                                                                                               .contains(roleLangVersion)))) ? false : true;

    boolean escapedLangAvailable = ((escapedLangSpecificVersion == null) || ((fileNames != null) && (!this.resources.containsKey(escapedLangSpecificVersion)) && (!fileNames
                                                                                                                                                               .contains(escapedLangSpecificVersion)))) ? false : true;

    boolean escapedRoleLangAvailable = ((escapedRoleLangVersion == null) || ((fileNames != null) && (!this.resources.containsKey(escapedRoleLangVersion)) && (!fileNames
                                                                                                                                                                                            .contains(escapedRoleLangVersion)))) ? false : true;

    // With substitutions, output goes through a TemplateWriter that uses the user's locale.
    Writer realOut = this.substitutions == null ? out : new TemplateWriter(this.user.getLocale(), out, this.substitutions);

    try {
      // Variants go out from least to most specific, so later text such as CSS rules can override
      // earlier text.
      if (!isJSP) {
        if (baseAvailable) {
          includeWithFallback(this.pageContext, this.resources, realOut, baseVersion, before, after);
        }

        if (roleAvailable) {
          includeWithFallback(this.pageContext, this.resources, realOut, roleVersion, before, after);
        }

        if (langAvailable) {
          includeWithFallback(this.pageContext, this.resources, realOut, langVersion, before, after);
        }

        if (escapedLangAvailable) {
          includeWithFallback(this.pageContext, this.resources, realOut, escapedLangSpecificVersion, before, after);
        }

        if (roleLangAvailable) {
          includeWithFallback(this.pageContext, this.resources, realOut, roleLangVersion, before,
                              after);
        }

        if (escapedRoleLangAvailable)
          includeWithFallback(this.pageContext, this.resources, realOut, escapedRoleLangVersion, before,
                              after);
      }
      else if (fileNames == null) {
        // Without a listing, candidates are tried from most specific to least, and the first one
        // written wins.
        boolean done = false;

        if (!done) {
          if (roleLangVersion != null) {
            done = includeWithFallback(this.pageContext, this.resources, realOut, roleLangVersion,
                                       before,
                                       after);
          }
          if (!done && escapedRoleLangVersion != null) {
            done = includeWithFallback(this.pageContext, this.resources, realOut, escapedRoleLangVersion,
                                       before,
                                       after);
          }

        }

        if (!done) {
          if (langVersion != null) {
            done = includeWithFallback(this.pageContext, this.resources, realOut, langVersion, before, after);
          }
          if (!done && escapedLangSpecificVersion != null) {
            done = includeWithFallback(this.pageContext, this.resources, realOut, escapedLangSpecificVersion, before,
                                       after);
          }

        }

        if (!done && roleVersion != null) {
          done = includeWithFallback(this.pageContext, this.resources, realOut, roleVersion, before,
                                     after);
        }

        if (!done) {
          includeWithFallback(this.pageContext, this.resources, realOut, baseVersion, before, after);
        }
      }
      else {
        // With a listing, only the most specific available name is written. If writing it fails,
        // nothing else is tried.
        nonTagVersion = null;

        if (roleLangAvailable)
          nonTagVersion = roleLangVersion;
        else if (escapedRoleLangAvailable)
          nonTagVersion = escapedRoleLangVersion;
        else if (langAvailable)
          nonTagVersion = langVersion;
        else if (escapedLangAvailable)
          nonTagVersion = escapedLangSpecificVersion;
        else if (roleAvailable)
          nonTagVersion = roleVersion;
        else if (baseAvailable) {
          nonTagVersion = baseVersion;
        }

        if (nonTagVersion != null)
          includeWithFallback(this.pageContext, this.resources, realOut, nonTagVersion, before, after);
      }
    }
    finally {
      // The TemplateWriter is flushed so that substituted text reaches out. When no substitutions
      // are set, out is not flushed here.
      if (this.substitutions != null)
        realOut.flush();
    }
  }

  /**
   * Loads resources for the user.
   * @param con JDBC connection to be used for loading the resources
   * @param ctx UserContext
   * @return map which can be used to get resources
   */
  public static Map loadResources(DatabaseSession con, UserContext ctx) {
    // The key column name is quoted through the row factory.
    String sql = new StringBuffer().append("SELECT ")
                                   .append(con.getDialect().quoteIdentifier("key"))
                                   .append(", value, role FROM pageCustomisation WHERE role IS NULL ")
                                   .toString();

    List roles = ctx.getRoles();

    // Rows without a role always load. Rows for the user's roles are added only when the user has
    // roles.
    if ((roles != null) && (roles.size() > 0)) {
      sql = new StringBuffer().append(sql)
                              .append("OR role IN ")
                              .append(SqlUtil.toInList(roles, false))
                              .toString();
    }

    try {
      Map resources = SqlUtil.queryToMap(con, sql);
      Set keys = resources.entrySet();

      for (Iterator iter = keys.iterator(); iter.hasNext();) {
        Object[] details = (Object[])((Map.Entry)iter.next()).getValue();

        // The first value element is the resource text; it is resolved for the user and replaced
        // in place.
        details[0] = SqlUtil.resolveText(con, (String)details[0], ctx);
      }

      return resources;
    } catch (SQLException e) {
      Logger.error(log, new StringBuffer().append("Can't get SQL resources, \n   SQL: ").append(sql).toString(),
                              e);
    }

    // On a database error an empty, immutable map is returned, so every resource falls back to
    // files.
    return Collections.EMPTY_MAP;
  }

  /**
   * Write a resource to the output. The resource is written either from DB map, local files or JSP.
   This method is used internally in <code>includeResource</code> and will fall back to loading the resource from
   servlet context in case the resource is not found in the DB map.
   * @param pageContext The JSP page context - used to load local files and JSP.
   * @param map map with resources
   * @param out The output to which the resource will be written
   * @param version    The resource code
   * @param before The text that will be placed in front of the resource (likely opening HTML tag)
   * @param after  The text that will be placed behind the resource (likely closing HTML tag)
   * @throws IOException If writing to <code>out</code> fails
   * @return true if <code>version</code> was found in the resources and loaded
   */
  public static boolean includeWithFallback(PageContext pageContext, Map map, Writer out,
                                            String version, String before,
                                            String after)
                                            throws IOException
  {
    // The database map comes first, and the servlet context is used only when the map yields
    // nothing.
    boolean ok = writeFromMap(map, out, version, before);

    if (!ok) {
      ok = writeFromContext(pageContext, out, version, before);
    }

    // after is written only if something was written.
    if ((ok) && (after != null)) {
      out.write(after);
    }

    return ok;
  }

  /**
   * 
   * @param map Map to load the resources from. Map key is the resource version (style code) and resource code is the first value [0] of Object[] stored in the map
   * @param out The output to which the resource will be written
   * @param version The resource code (usually includes part of filename followed by resource type)
   * @param before The text that will be placed in front of the resource (likely opening HTML tag)
   * @return true if <code>version</code> was found in the resources and loaded
   * @throws IOException on any streaming issue.
   */
  public static boolean writeFromMap(Map map, Writer out, String version, String before) throws IOException {
    Object[] resource = (Object[])map.get(version);

    if (resource == null) {
      return false;
    }

    String code = (String)resource[0];

    // An entry with null text counts as not found, so the caller then tries the file.
    if (code != null) {
      if (before != null)
        out.write(before);
      out.write(code);
    }

    return code != null;
  }

  /**
   * Writes file from context to output. Inserts <code>before</code> before the code.
   * @param pageContext used for loading from the context
   * @param out The output to which the resource will be written
   * @param version The resource code (usually includes part of filename followed by resource type)
   * @param before The text that will be placed in front of the resource (likely opening HTML tag)
   * @return true if <code>version</code> was found in the resources and loaded
   * @throws IOException on any streaming issue.
   */
  public static boolean writeFromContext(PageContext pageContext, Writer out, String version, String before) throws IOException {

    // before is written ahead of the include, even when the include then fails and false is
    // returned.
    if (version.endsWith(".jsp")) {
      if (before != null) {
        out.write(before);
      }
      try {
        pageContext.include(version);
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    // A null stream means no such resource, and nothing is written.
    InputStream is = pageContext.getServletContext()
                                .getResourceAsStream(version);

    if (is == null) {
      return false;
    }

    if (before != null) {
      out.write(before);
    }

    // Bytes are decoded with the platform default charset.
    InputStreamReader isr = new InputStreamReader(is);
    try {
      char buf[] = new char[1024];

      int charsRead = 0;
      while ((charsRead = isr.read(buf, 0, buf.length)) != -1) {
        out.write(buf, 0, charsRead);
      }
    } finally {
      isr.close();
    }

    return true;
  }

}
