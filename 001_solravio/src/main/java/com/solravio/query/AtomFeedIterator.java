/*
 * Turns an Atom feed into rows for the inherited RssFeedIterator machinery. load fetches the
 * document and hands it to parseEntries, which builds one DynamicPropertySet per entry element
 * with title, link, pubDate, author, description and enclosure properties. parseEntries then
 * stores the row count and installs the iterator over those rows. parseTimestamp rewrites zone
 * offsets and drops fractional seconds before trying two UTC patterns. Geo coordinates and media
 * keywords are not separate properties; they travel as attributes on the title property.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.beans.IntrospectionException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class iterates over rows in Atom feed. It extends RssFeedIterator
 * class by overriding corresponding methods for entity parsing.
 * 
 */

public class AtomFeedIterator extends RssFeedIterator {

  private static LoggingHandle logger = Logger.getHandle(
    "com.solravio.enterprise.query.AtomFeedIterator"
  );

  /**
   * Carries the two coordinate strings exactly as split from the gml:pos text; both are null when
   * that text could not be parsed.
   */
  private class GeoPosition {
    public final String latitude;
    public final String longitude;

    public GeoPosition(String latitude, String longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
    }
  }

  public AtomFeedIterator(
    UserContext userContext,
    SettingsStore settings,
    DatabaseSession session,
    long startIndex,
    long listLimit
  ) {
    super(userContext, settings, session, startIndex, listLimit);
  }

  public AtomFeedIterator(
    UserContext userContext,
    SettingsStore settings,
    DatabaseSession session
  ) {
    // Defaults the row window to start 0 with a limit of 1000.
    this(userContext, settings, session, 0, 1000);
  }

  /**
   * Fetches the Atom feed document and fills in internal iterator with data.
   */

  protected void load() {
    Document doc;
    // Any fetch failure is rethrown unchecked, with its cause.
    try {
      doc = fetchDocument();
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }

    // parseEntries also sets count, so count reflects the feed only after load has run.
    iterator = parseEntries(doc);
  }

  /**
   * Attempts to parse Atom timestamp
   * 
   * @param s
   *          textual representation of the timestamp
   * @return parsed timestamp
   */

  public static Timestamp parseTimestamp(String s) {
    String[] tsPattern = {
      "yyyy-MM-dd'T'HH:mm:ss'Z'",
      "yyyy-MM-dd'T'HH:mm:ssZ"
    };

    // A numeric offset with a colon is rewritten for the Z pattern letter by dropping the last
    // colon, so a time of 10:15:30+02:00 becomes 10:15:30+0200.
    if (!s.endsWith("Z")) {
      int lastColIndex = s.lastIndexOf(':');
      s =
        s.substring(0, lastColIndex) + s.substring(lastColIndex + 1, s.length());
    }

    // Fractional seconds are cut out from the dot up to the zone marker, which is found as 'Z',
    // then '+', then a '-' after the dot; 10:15:30.123Z becomes 10:15:30Z. When no marker is found
    // the string is left as it is.
    if (s.indexOf(".") != -1) {
      int start = s.indexOf('.');
      int tzIndex = s.indexOf('Z');
      if (tzIndex == -1) {
        tzIndex = s.indexOf('+');
      }
      if (tzIndex == -1) {
        tzIndex = s.indexOf('-', start);
      }
      if (tzIndex != -1) {
        s = s.substring(0, start) + s.substring(tzIndex, s.length());
      }
    }

    // The literal-Z pattern is tried before the numeric-offset pattern, and each formatter is set
    // to UTC so that a trailing Z is read as UTC.
    for (int i = 0; i < tsPattern.length; i++) {
      try {
        SimpleDateFormat fmt = new SimpleDateFormat(tsPattern[i], Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        java.util.Date date = fmt.parse(s);
        return new Timestamp(date.getTime());
      } catch (ParseException e) {}
    }

    // Returned when neither pattern matches; parseEntries keeps that null as a missing date.
    return null;
  }

  /**
   * Parses XML document from Atom feed and produces an iterator over feed
   * entries.
   * 
   * @param doc
   *          XML document from feed
   * @return iterator over entries
   */

  protected Iterator parseEntries(Document doc) {
    // Read once per document and used as the pubDate of any entry that has neither a published nor
    // an updated date.
    Timestamp now = currentTime();
    Element domRoot = doc.getDocumentElement();
    // getElementsByTagName matches entry elements at any depth, in document order, and the range
    // list is sized to match.
    NodeList items = domRoot.getElementsByTagName("entry");
    RowIterator.RangeList list =
      new RowIterator.RangeList(items.getLength());
    for (int i = 0; i < items.getLength(); i++) {
      Element el = (Element) items.item(i);
      // Missing elements leave empty strings rather than nulls. A null enclosureType, geoPosition
      // or keywords means the matching attribute is left off.
      String title = "";
      String link = "";
      Timestamp publishedDate = null;
      Timestamp updatedDate = null;
      String enclosure = "";
      String enclosureType = null;
      String summary = "";
      String content = "";
      String author = "";
      GeoPosition geoPosition = null;
      List keywords = null;
      NodeList entryParts = el.getChildNodes();
      // Only direct child elements are examined, and tag names are compared literally with their
      // prefixes. A repeated element overwrites the earlier one, so the last title wins.
      for (int j = 0; j < entryParts.getLength(); j++) {
        if (entryParts.item(j) instanceof Element) {
          Element node = (Element) entryParts.item(j);
          if ("title".equals(node.getTagName())) {
            title = AtomContentTransformer.transformElement(node);
          } else if ("published".equals(node.getTagName())
            || "created".equals(node.getTagName())) {
            publishedDate =
              parseTimestamp(AtomContentTransformer.transformElement(node));
          } else if ("updated".equals(node.getTagName())
            || "modified".equals(node.getTagName())) {
            updatedDate =
              parseTimestamp(AtomContentTransformer.transformElement(node));
          } else if ("link".equals(node.getTagName())) {
            // Only links with rel="alternate" count; a link without a rel attribute reads as ""
            // from getAttribute and is ignored.
            if ("alternate".equals(node.getAttribute("rel"))) {
              link = node.getAttribute("href");
            }
          } else if ("summary".equals(node.getTagName())) {
            summary = AtomContentTransformer.transformElement(node);
          } else if ("content".equals(node.getTagName())) {
            // A content element with a src attribute supplies the enclosure URL, and its type,
            // when present, supplies the MIME type.
            if (node.hasAttribute("src")) {
              enclosure = node.getAttribute("src");
              if (node.hasAttribute("type")) {
                enclosureType = node.getAttribute("type");
              }
            }
            content = AtomContentTransformer.transformElement(node);
          } else if ("author".equals(node.getTagName())) {
            Element nameElement = findChild("name", node);
            if (nameElement != null) {
              author = AtomContentTransformer.transformElement(nameElement);
            }
          } else if ("georss:where".equals(node.getTagName())) {
            geoPosition = parseGeoPoint(node);
          } else if ("media:group".equals(node.getTagName())) {
            keywords = parseKeywords(node);
          }
        }
      }

      try {
        // The description is the longer of content and summary, and content wins when summary is
        // empty. A 40-character summary with 200 characters of content yields the content.
        if (
          !SqlUtil.isEmpty(content) &&
          (SqlUtil.isEmpty(summary) || content.length() > summary.length())
        ) {
          summary = content;
        }
        DynamicPropertySet bean = new DynamicPropertySetSupport();
        bean.add(this.createTitleProperty(title, geoPosition, keywords));
        bean.add(new DynamicProperty("link", String.class, link));
        // pubDate comes from published or created first, then from updated or modified, then from
        // the time taken at the start of parsing.
        if (publishedDate != null) {
          bean.add(
            new DynamicProperty("pubDate", Timestamp.class, publishedDate)
          );
        } else if (updatedDate != null) {
          bean.add(new DynamicProperty("pubDate", Timestamp.class, updatedDate));
        } else {
          bean.add(new DynamicProperty("pubDate", Timestamp.class, now));
        }
        bean.add(new DynamicProperty("author", String.class, author));
        bean.add(new DynamicProperty("description", String.class, summary));
        DynamicProperty enclosureBlob =
          new DynamicProperty("enclosure", String.class, enclosure);

        if (enclosureType != null) {
          enclosureBlob.setAttribute(
            "enclosure-mime-type",
            enclosureType
          );
        }
        bean.add(enclosureBlob);

        list.add(bean);
      } catch (IntrospectionException e) {
        throw new RuntimeException(e.getMessage());
      }
    }
    // Taken before trim, so count equals the number of entry elements found.
    count = list.size();
    list.trim();

    return list.iterator();
  }

  /**
   * Returns the first direct child element whose tag name equals name exactly, or null when there
   * is none.
   */
  private Element findChild(String name, Element el) {
    NodeList nodes = el.getChildNodes();
    for (int j = 0; j < nodes.getLength(); j++) {
      if (nodes.item(j) instanceof Element) {
        Element node = (Element) nodes.item(j);
        if (name.equals(node.getTagName())) {
          return node;
        }
      }
    }
    return null;
  }

  /**
   * Expects gml:Point then gml:pos, holding text such as "45.5 -122.6" that becomes latitude
   * "45.5" and longitude "-122.6". Any failure, such as a missing element or fewer than two
   * space-separated tokens, is logged and yields a position with both values null.
   */
  private GeoPosition parseGeoPoint(Element element) {
    try {
      Element pointElement = findChild("gml:Point", element);
      Element posElement = findChild("gml:pos", pointElement);
      String content = AtomContentTransformer.transformElement(posElement);
      String[] coordinates = content.split(" ");
      return new GeoPosition(coordinates[0], coordinates[1]);
    } catch (Throwable err) {
      Logger.error(logger, "unexpected error when parsing position: ", err);
    }

    return new GeoPosition(null, null);
  }

  /**
   * Splits the media:keywords text on commas and trims each tag, so " a, b " gives "a" and "b".
   * Any failure is logged and returns null, which leaves the item-tags attribute off.
   */
  private List parseKeywords(Element element) {
    try {
      Element keywordsElement = findChild("media:keywords", element);
      String content = AtomContentTransformer.transformElement(keywordsElement);
      String[] tags = content.split(",");
      List<String> result = new ArrayList<String>();
      for (int i = 0; i < tags.length; i++) {
        result.add(tags[i].trim());
      }

      return result;
    } catch (Throwable err) {
      Logger.error(logger, "unexpected error when parsing tags: ", err);
      return null;
    }
  }

  /**
   * Geo attributes are set whenever a position exists, even with null values, while item-tags is
   * set only for a non-null list.
   */
  private DynamicProperty createTitleProperty(
    String title,
    GeoPosition position,
    List keywords
  )
    throws IntrospectionException {
    DynamicProperty titleProp =
      new DynamicProperty("title", String.class, title);

    if (position != null) {
      titleProp.setAttribute(
        "geo-latitude",
        position.latitude
      );
      titleProp.setAttribute(
        "geo-longitude",
        position.longitude
      );
    }

    if (keywords != null) {
      titleProp.setAttribute(
        "item-tags",
        keywords
      );
    }

    return titleProp;
  }
}
