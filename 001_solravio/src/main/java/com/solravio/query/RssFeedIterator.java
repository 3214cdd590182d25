/*
 * Loads the RSS document named by the "url" setting only when the lazy iterator asks for rows. It
 * turns each item element into one DynamicPropertySet row and records the row count. It then hands
 * an iterator over the rows to LazyRowIterator. Fetching and the current time sit in protected
 * methods, so a subclass can supply them in place of the network and the clock.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Iterates over the items of the RSS 2.0 feed at the URL of setting "url": columns title, link,
 * pubDate, author, description and enclosure.
 */
public class RssFeedIterator extends LazyRowIterator {

  public RssFeedIterator(UserContext userContext, SettingsStore settings, DatabaseSession session,
      long startIndex, long listLimit) {
    super(userContext, settings, session, startIndex, listLimit);
  }

  protected Document fetchDocument() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // External entities, external DTDs and XInclude are all switched off, so the feed cannot make
    // the parser read other files or URLs.
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setXIncludeAware(false);
    return factory.newDocumentBuilder().parse(properties.get("url"));
  }

  /**
   * The publication date given to items whose pubDate is missing or unreadable; it is taken once
   * per load, so all such items share it.
   */
  protected Timestamp currentTime() {
    return new Timestamp(System.currentTimeMillis());
  }

  protected void load() {
    try {
      iterator = parseEntries(fetchDocument());
    } catch (Exception e) {
      // Parse and I/O failures become unchecked and keep the message and cause, since load cannot
      // throw checked exceptions.
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  protected Iterator parseEntries(Document doc) {
    Timestamp now = currentTime();
    // Searches all descendants in document order, so item elements at any depth become rows.
    NodeList items = doc.getDocumentElement().getElementsByTagName("item");
    RowIterator.RangeList list = new RowIterator.RangeList(items.getLength());
    for (int i = 0; i < items.getLength(); i++) {
      Element item = (Element) items.item(i);
      Timestamp pubDate = now;
      try {
        // Expects the RFC 822 form with English day and month names, hence Locale.US. A missing
        // pubDate gives "", which fails to parse and keeps now.
        pubDate = new Timestamp(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)
            .parse(text(item, "pubDate")).getTime());
      } catch (Exception e) {
        // no or unreadable date: the load time
      }
      NodeList enclosures = item.getElementsByTagName("enclosure");
      // Only the first enclosure of an item is used.
      Element enclosure = enclosures.getLength() > 0 ? (Element) enclosures.item(0) : null;
      DynamicPropertySet bean = new DynamicPropertySetSupport();
      bean.add(new DynamicProperty("title", String.class, text(item, "title")));
      bean.add(new DynamicProperty("link", String.class, text(item, "link")));
      bean.add(new DynamicProperty("pubDate", Timestamp.class, pubDate));
      bean.add(new DynamicProperty("author", String.class, text(item, "author")));
      bean.add(new DynamicProperty("description", String.class, text(item, "description")));
      // DOM getAttribute returns "" for an absent url attribute, so the column is "" in that case
      // too.
      DynamicProperty enclosureProp = new DynamicProperty("enclosure", String.class,
          enclosure == null ? "" : enclosure.getAttribute("url"));
      if (enclosure != null && enclosure.hasAttribute("type")) {
        enclosureProp.setAttribute("enclosure-mime-type", enclosure.getAttribute("type"));
      }
      bean.add(enclosureProp);
      list.add(bean);
    }
    // The count is taken before trim, from the items just added.
    count = list.size();
    list.trim();
    return list.iterator();
  }

  private static String text(Element item, String name) {
    NodeList nodes = item.getElementsByTagName(name);
    // Takes the first matching descendant in document order, with the text of all its nested
    // nodes, trimmed.
    return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
  }
}
