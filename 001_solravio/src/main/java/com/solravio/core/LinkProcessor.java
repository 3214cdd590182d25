package com.solravio.core;

import com.solravio.beans.DynamicPropertySet;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.beans.FeatureDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * LinkProcessor inspects BeanInfo column descriptor's data and
 * converts field contents to html links if necessary.
 */
public class LinkProcessor {
  private static LoggingHandle log =
      Logger.getHandle("com.solravio.enterprise.LinkProcessor");
  private DatabaseSession connection;
  private String pageUrl;
  private String actionPath;
  private String format;
  private String encryptionKey; // Passed as the _enc_ link parameter, or null

  /**
   * Creates LinkProcessor instance.
   * @param session database session to use for value lookups
   * @param pageUrl page url
   * @param actionPath path the generated links point to
   * @param format output format, links get titles for "HTML"
   * @param encryptionKey value of the _enc_ link parameter. May be null.
   */
  public LinkProcessor(
      DatabaseSession session, String pageUrl, String actionPath,
      String format, String encryptionKey) {
    this.connection = session;
    this.pageUrl = pageUrl;
    this.actionPath = actionPath;
    this.format = format;
    this.encryptionKey = encryptionKey;
  }

  /**
   * Creates LinkProcessor instance without an encryption key.
   * @param session database session to use for value lookups
   * @param pageUrl page url
   * @param actionPath path the generated links point to
   * @param format output format, links get titles for "HTML"
   */
  public LinkProcessor(
      DatabaseSession session, String pageUrl, String actionPath,
      String format) {
    this(session, pageUrl, actionPath, format, null);
  }

  /**
   * Hook for resolving link URLs; returns the path unchanged.
   */
  public String resolveUrl(String path) {
    return path;
  }

  /**
   * Hook for resolving URLs embedded in text; returns the text unchanged.
   */
  public String resolveText(String text) {
    return text;
  }
  /**
   * Determines if input URL is a view URL
   */
  public static boolean isViewUrl(String url) {
    return url.startsWith("viewBlob?") ||
        url.startsWith("viewText?") ||
        url.startsWith("viewFile?");
  }

  /**
   * Determines if input URL is an action URL.
   */
  public static boolean isLinkUrl(String url) {
    return url.startsWith("q?") ||
        url.startsWith("o?") ||
        url.startsWith("s?") ||
        url.startsWith("splitter?") ||
        url.startsWith("viewBlob?") ||
        url.startsWith("viewText?") ||
        url.startsWith("viewFile?") ||
        url.startsWith("frameWithColSettings?") ||
        url.startsWith("rss?") ||
        url.indexOf(".redir?") > 0 ||
        url.endsWith(".redir");
  }


  /**
   * Determines if needed: transform column value into hyperlink.
   * This method delegates to renderValue().
   */
  public Object formatProperty(DynamicPropertySet bean, Object value,
      FeatureDescriptor desc, Map tableRefs
      ) {
    return renderValue(bean, value, desc, tableRefs);
  }

  /**
   * Builds an html anchor.
   *
   * @param cssClass class attribute value to use around anchor tags,
   *      or null
   * @param attrs additional attributes, or empty string.
   *   Example: " title=\"Hello\""
   * @param href link URL
   * @param contents link contents
   * @param suffix text appended after the anchor, or null
   * @return String similar to
   * <pre>
   *  &lt;a class="someClass" title="Hello" href="q?ID=23"&gt;text&lt;/a&gt;
   * </pre>
   */
  public String buildAnchor(String cssClass, String attrs,
      String href, Object contents, String suffix) {
    return
        "<a "
        + (cssClass != null ? "class=\"" + cssClass + "\"" : "")
        + attrs +
        " href=\"" + quoteAttr(resolveUrl(href)) + "\">"
        + contents.toString()
        + "</a>"
        + (suffix != null ? suffix : "");
  }

  /**
   * Escapes characters that would end a double-quoted attribute value.
   */
  private static String quoteAttr(String s) {
    if (s == null) return null;
    return s.replace("\"", "&quot;")
        .replace("<", "&lt;")
        .replace(">", "&gt;");
  }

  /**
   * Rewrites action links contained in the value, or, if the value has
   * no links, turns it into a hyperlink described either by the
   * <VAR>ref</VAR> or <VAR>link</VAR> entries of the property info list
   * or by the descriptor attributes <VAR>ref-table-attribute</VAR>,
   * <VAR>ref-column-attribute</VAR> and <VAR>ref-value-attribute</VAR>.
   *
   * @param bean Data object supplying the referenced values
   * @param value Data Value associated with this bean
   * @param desc Attribute descriptor
   * @param tableRefs table references, or null
   */
  public Object renderValue(
      DynamicPropertySet bean, Object value, FeatureDescriptor desc,
      Map tableRefs
      ) {
    if (value == null || "".equals(value) || "&nbsp;".equals(value))
      return value;

    final Map propertyInfoList =
        (Map)desc.getValue("property-info-list");
    final boolean mangle = (propertyInfoList != null)
        ? (propertyInfoList.get("mangle") != null)
        : false;

    String str = value.toString();
    int i = 0;
    int j = 0;
    boolean hasLinks = false;
    String out = str;
    int strLen = str.length();
    List alreadyMangledUrls = new ArrayList();
    while (((j = str.indexOf('=', i)) > 0) && (j < strLen - 2)) {
      char ch = str.charAt(j + 1);
      if ((ch == '"') || (ch == '\'')) {
        int end = str.indexOf((ch == '\'') ? '\'' : '"', j + 2);
        if (end < 0)
          break;
        String urlOriginal = str.substring(j + 2, end);

        if (urlOriginal.length() <= 0) {}
        else {
          // "href" or "src" preceding
          boolean isHyperLink =
                (((j > 4)
                && (" src".equalsIgnoreCase(str.substring(j - 4, j))))
              || ((j > 5)
                && (" href".equalsIgnoreCase(str.substring(j - 5, j)))));
          if (!hasLinks) hasLinks = isHyperLink;

          boolean doMangleURL = false;

          // Mangling forced in attribute data applies to http:// links too
          if (mangle && isHyperLink && urlOriginal.startsWith("http://")) {
            if (Logger.isDebugEnabled(log)) {
              Logger.debug(log, "Forced mangle for " + urlOriginal);
            }
            doMangleURL = true;
          }
          boolean isLinkURL = isLinkUrl(urlOriginal);
          if (isLinkURL) {
            doMangleURL = true;
          }

          if (doMangleURL && (!alreadyMangledUrls.contains(urlOriginal))) {
            String finalUrl = null;

            if (isLinkURL && (encryptionKey != null)
                 && (urlOriginal.indexOf("_enc_=") < 0)) {
              finalUrl = urlOriginal + "&_enc_=" + encryptionKey;
            } else {
              finalUrl = urlOriginal;
            }

            // View URLs point to the static content path when there is one
            if (isLinkURL && isViewUrl(urlOriginal)) {
              finalUrl = lookupStaticPath(finalUrl);
            }

            out = SqlUtil.replace(out, urlOriginal,
                resolveUrl(finalUrl), "");
            alreadyMangledUrls.add(urlOriginal);
          } // end if do mangle

        } // end else more than zero-length

        i = end + 1;
      } else {
        i = j + 1;
      }
    } // end of while

    if (hasLinks) {
      return out;
    }

    String ref_table = null;
    String ref_column = null;
    String ref_value = null;
    String commentAttr = null;
    String menu = null;

    AttributeEntry linkEntry = null;
    AttributeEntry refEntry = null;

    if (propertyInfoList != null) {
      linkEntry = (AttributeEntry)propertyInfoList.get("link");
      refEntry = (AttributeEntry)propertyInfoList.get("ref");
    }

    String titleStr = null;
    // Value of a single link column; read from the bean unless preset
    Object linkValue = null;

    if ((refEntry != null) && (tableRefs != null)) {
      ref_table = refEntry.getAttribute("table");

      menu = refEntry.getAttribute("menu");

      if (Logger.isDebugEnabled(log)) {
        Logger.debug(log, "Got <ref table=" + ref_table);
      }
      if (ref_table == null) {
        return value;
      }
      if (Logger.isDebugEnabled(log)) {
        Logger.debug(log, "Got tableRefs=" + tableRefs);
      }
      Object[] aliasAndPrimaryKey = (Object[])tableRefs.get(ref_table);
      if (aliasAndPrimaryKey == null) {
        return value;
      }

      ref_column = "" + aliasAndPrimaryKey[0];
      ref_value = "___ID";
      if ("-".equals(aliasAndPrimaryKey[1])) {
        linkValue = pageUrl + "." + bean.getValue(ref_value);
      }

      commentAttr = refEntry.getAttribute("comment");

    } else if (linkEntry != null) {
      ref_table = linkEntry.getAttribute("table");
      menu = linkEntry.getAttribute("menu");
      if (ref_table == null) return value;

      ref_column = linkEntry.getAttribute("columns");
      if (ref_column == null) return value;

      ref_value = linkEntry.getAttribute("using");
      if (ref_value == null) return value;

      commentAttr = linkEntry.getAttribute("comment");
    } else {
      ref_table = (String)desc.getValue("ref-table-attribute");
      if (ref_table == null) return value;

      ref_column = (String)desc.getValue("ref-column-attribute");
      if (ref_column == null) return value;

      ref_value = (String)desc.getValue("ref-value-attribute");
      if (ref_value == null) return value;

      commentAttr = (String)desc.getValue("ref-comment-attribute");
    }

    if ("HTML".equals(format) && !SqlUtil.isEmpty(commentAttr)) {
      Object comment = bean.getValue(commentAttr);
      if (comment != null)
        titleStr = comment.toString();
    }

    String href = actionPath + "?";

    StringTokenizer column = new StringTokenizer(ref_column, ",");
    if (column.countTokens() == 1) {
      if (linkValue == null) {
        linkValue = bean.getValue(ref_value);
        if (linkValue == null) return value;
      }

      String linkValueText = linkValue.toString();
      int startCutIndex =
        (((linkValueText != null) && linkValueText.startsWith("bugs."))
          ? 5 : 0);
      // For "*" the value itself names the table, e.g. Companies.12345
      if ("*".equals(ref_table)
          && (linkValueText != null)
          && (linkValueText.indexOf(".", startCutIndex) > 0)
          ) {
        int dotIndex = linkValueText.indexOf(".", startCutIndex);
        ref_table = linkValueText.substring(0, dotIndex);
        linkValueText = linkValueText.substring(dotIndex + 1);
        if ((linkValueText == null) || "".equals(linkValueText))
          return value;

        try {
          ref_column = SqlUtil.getPrimaryKey(connection, ref_table);
        } catch (Exception ex) { // Any exception is ignored
        }
      }

      href += ref_column + "=" + linkValueText + "&";
    } else {
      StringTokenizer value_column = new StringTokenizer(ref_value, ",");
      while (column.hasMoreTokens()) {
        final String col = column.nextToken();
        final String valCol = value_column.nextToken();
        final Object val = bean.getValue(valCol);
        if (val != null) {
          href += col + "=" + val + "&";
        } else {
          return value;
        }
      }
    }

    href += "_t_=" + ref_table;

    if ("no".equals(menu))
      href += "&_u_nomenu=yes";

    href = appendParams(href, refEntry, linkEntry, titleStr, value);

    String titleAttribute = "";
    if ("HTML".equals(format) && !SqlUtil.isEmpty(titleStr)) {
      titleAttribute =
        " title=\"" + SqlUtil.replace(titleStr, "\"", "''", "")
        + "\"";

    }

    return buildAnchor(null, titleAttribute, href, value, null);
  }



/**
 * Appends additional link properties to url built.
 * @param href url to be appended
 * @param refEntry table reference attribute entry, or null
 * @param linkEntry link attribute entry, or null
 */
  private String appendParams(String href,
      AttributeEntry refEntry, AttributeEntry linkEntry, String title,
      Object value) {

    if ((encryptionKey != null)
          && (href.indexOf("_enc_=") < 0)) {
      href += "&_enc_=" + encryptionKey;
    }


    if (refEntry != null) {
      if (refEntry.getAttribute("queryName") != null) {
        href += "&_qn_=" + java.net.URLEncoder.encode(refEntry.getAttribute("queryName"), java.nio.charset.StandardCharsets.UTF_8);
      }
      if (refEntry.getAttribute("beautifier") != null) {
        href += "&_b_=" + refEntry.getAttribute("beautifier");
      }
      if (refEntry.getAttribute("beautifierName") != null) {
        href += "&_bn_=" + refEntry.getAttribute("beautifierName");
      }
    } else if (linkEntry != null) {
      if (linkEntry.getAttribute("queryName") != null) {
        href += "&_qn_=" + java.net.URLEncoder.encode(linkEntry.getAttribute("queryName"), java.nio.charset.StandardCharsets.UTF_8);
      }
      if (linkEntry.getAttribute("beautifier") != null) {
        href += "&_b_=" + linkEntry.getAttribute("beautifier");
      }
      if (linkEntry.getAttribute("beautifierName") != null) {
        href += "&_bn_="
            + linkEntry.getAttribute("beautifierName");
      }
    }
    return href;
  }

  /**
   * Returns static_content path of the viewed record, or the url itself.
   * @param viewUrl viewText|Blob|File url, including
   *    ID and _t_ parameters.
   */
  private String lookupStaticPath(String viewUrl) {
    try {
      String table = extractParam(viewUrl, "_t_");
      String id = extractParam(viewUrl, "ID");
      // Only plain names and values go into the query text
      if (table == null || id == null
          || !table.matches("[A-Za-z0-9_.]+")
          || !id.matches("[A-Za-z0-9_]+")) {
        return viewUrl;
      }
      QueryRecordAdapter query = new QueryRecordAdapter(connection,
          "SELECT staticPath AS \"staticPath\" FROM "
            + table + " WHERE ID=" + id);

      String s = query.getString("staticPath");
      if (SqlUtil.isEmpty(s)) {
        return viewUrl;
      }
      return "static_content/" + s;
    } catch (Exception ex) {
      return viewUrl;
    }
  }

  /**
   * Extracts some parameter from url without regex.
   */
  private String extractParam(String url, String paramName) {
    String keyStr = paramName + "=";
    int begin = url.indexOf(keyStr);
    if (begin < 0) return null;
    int end = url.indexOf("&", begin);
    if (end > 0) {
      return url.substring(begin + keyStr.length(), end);
    } else {
      return url.substring(begin + keyStr.length());
    }
  }

}
