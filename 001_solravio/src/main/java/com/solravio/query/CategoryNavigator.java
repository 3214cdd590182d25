/*
 * Renders an HTML trail and list of categories for a table view. init must run first: it records
 * the root category and table name from the view, the selected category id, and the translated
 * names that every label passes through. writeNavigation then loads a CategoryHierarchy from the
 * database dialect, writes a trail of ancestor links on the first row and one line per row, and
 * closes the hierarchy when done. The id "0" stands for uncategorized records throughout, and
 * hrefs are built by appending ids to the category prefix and passing them through the optional
 * UrlRewriter.
 */
package com.solravio.query;

import com.solravio.core.BaseQueryView;
import com.solravio.core.CategoryHierarchy;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Map;

public class CategoryNavigator {

  /**
   * Optional hook applied to every generated href; when null, rewriteUrl returns URLs unchanged.
   */
  private UrlRewriter urlRewriter;
  /**
   * Text that category ids are appended to; it stays empty until setCategoryPrefix is called.
   */
  private String categoryPrefix = "";
  protected String categoriesKey = "categories";
  protected String classificationsKey = "classifications";
  protected String rootCategory;
  protected String rootName;
  protected String currentCategory;
  protected java.util.Map categoryNames;

  public interface UrlRewriter {
    public String rewrite(String input);
  }

  public UrlRewriter getUrlRewriter() {
    return urlRewriter;
  }

  public void setUrlRewriter(UrlRewriter urlRewriter) {
    this.urlRewriter = urlRewriter;
  }

  public String rewriteUrl(String input) {
    if (urlRewriter == null)
      return input;
    return urlRewriter.rewrite(input);
  }

  /**
   * The separator is chosen from the given URL: empty gives "_cat_=", "list" gives "list?_cat_=",
   * and "list?x=1" gives "list?x=1&_cat_=".
   */
  public void setCategoryPrefix(String categoryPrefix) {
    if (SqlUtil.isEmpty(categoryPrefix))
      this.categoryPrefix = "_cat_" + '=';
    else if (categoryPrefix.indexOf('?') >= 0)
      this.categoryPrefix = categoryPrefix + '&' + "_cat_" + '=';
    else
      this.categoryPrefix = categoryPrefix + '?' + "_cat_" + '=';
  }

  /**
   * The label is looked up in categoryNames before it becomes the anchor text.
   */
  private String buildLink(String link, String label) {
    label = SqlUtil.getLabel(categoryNames, label);
    return "<a class=\"catLink\" href=\"" + rewriteUrl(link) + "\">" + label + "</a>";
  }

  public void init(DatabaseSession database, String categoryId, BaseQueryView rowView, UserContext userContext) throws Exception {
    this.rootCategory = rowView.getRootCategoryId();
    this.currentCategory = categoryId;
    this.rootName = rowView.getTableName();
    categoryNames = SqlUtil.loadCategoryNames(rowView, database, userContext);
  }

  public String getRootCategory() {
    return rootCategory;
  }

  public boolean hasRoot() {
    return !SqlUtil.isEmpty(rootCategory);
  }

  public boolean hasCurrentCategory() {
    return hasRoot() && !SqlUtil.isEmpty(currentCategory);
  }

  public String buildCategoryLink(DatabaseSession database, String link, String name) {
    return linkFor(database, link, name, currentCategory);
  }

  /**
   * Returns the link unchanged when there is no root, no id, or the id is the root while
   * classificationsKey still has its default; otherwise the dialect builds the link and is told
   * whether the id is the uncategorized "0".
   */
  public String linkFor(DatabaseSession database, String link, String name, String id) {
    // Ignore null categories
    if (!hasRoot() || SqlUtil.isEmpty(id) || (id.equals(getRootCategory()) && "classifications".equals(classificationsKey)))
      return link;

    boolean uncategorizedCategory = id.equals("0");
    return database.getDialect().categoryLink(link, rootName, name, id, uncategorizedCategory, classificationsKey);
  }

  public void writeNavigation(DatabaseSession database, Writer writer, UserContext userContext, boolean navigateRecords) throws SQLException, IOException {
    writer.write("<!-- Listing categories for \"" + rootName + "\", root = " + rootCategory + " -->\n");
    String uncategorized = SqlUtil.getLabel(categoryNames, "Uncategorized");
    String firstCategory = null;

    // Navigate to the previously viewed category, or the root category
    CategoryHierarchy hierarchyNavigator;
    if ("0".equals(currentCategory))
      hierarchyNavigator = database.getDialect().loadHierarchy(userContext, rootCategory, rootName);
    else
      hierarchyNavigator = database.getDialect().loadHierarchy(userContext, currentCategory, rootName);
    hierarchyNavigator.setCategoryName(categoriesKey);
    hierarchyNavigator.setParentId(classificationsKey);

    boolean hasCategory = false;

    // Only show the last category by default
    boolean firstRow = true;
    hierarchyNavigator.load();
    try {
      while (hierarchyNavigator.next()) {
        hasCategory = true;
        // The table and its first cell are opened only on the first row, so the closing tags
        // written after the loop match whenever any row was read.
        if (firstRow) {
          // Show complete category navigation only on first link
          String trail = "";
          boolean reachedRoot = false;
          boolean reachedSelectedCategory = false;

          // Load previous category
          for (int pos = 1; pos <= 7; ++pos) {
            if (reachedRoot)
              break;
            String categoryName = hierarchyNavigator.getCategoryLabel(pos);
            if (SqlUtil.isEmpty(categoryName))
              break;
            String categoryId = hierarchyNavigator.getCategoryId(pos);
            if (categoryId.equals(rootCategory))
              reachedRoot = true;

            String link;
            if (categoryId.equals(currentCategory))
              // No link on the current category
              link = "<b>" + SqlUtil.getLabel(categoryNames, categoryName) + "</b>";
            else
              link = buildLink(categoryPrefix + categoryId, categoryName);

            trail = link + (reachedSelectedCategory ? "&lt;-" : "-&gt;") + trail;
            if (categoryId.equals(currentCategory))
              reachedSelectedCategory = true;

            // Show root category only if uncategorized
            if ("0".equals(currentCategory))
              break;
          }
          writer.write("<p id=\"" + "categoryNavigator" + "\"><table" + (navigateRecords ? " columns=\"2\"" : "") + "><tr><td>" + trail + "</td><td>");
        }

        // Show root category only if uncategorized
        if ("0".equals(currentCategory)) {
          writer.write("<b>" + uncategorized + "</b>");
          break;
        }

        // Each row adds the label at position 0, bold instead of linked when isLoaded reports
        // true.
        String link = hierarchyNavigator.getCategoryLabel(0);
        if (hierarchyNavigator.isLoaded())
          // No link on the root category
          link = "<b>" + SqlUtil.getLabel(categoryNames, link) + "</b>";
        else
          link = buildLink(categoryPrefix + hierarchyNavigator.getCategoryId(0), link);
        writer.write(link + "<br />");
        firstRow = false;
      }
    } finally {
      hierarchyNavigator.close();
    }

    // Rows read means the table was opened; at the root an extra link to the uncategorized id "0"
    // is added before it is closed.
    if (hasCategory) {
      // Show uncategorized record link if we are at the root
      if (currentCategory.equals(rootCategory)) {
        String link = buildLink(categoryPrefix + "0", uncategorized);
        writer.write(link + "<br />");
      }
      writer.write("</td></tr></table></p>");
    }
  }
}
