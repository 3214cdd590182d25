/*
 * Turns a string of simple HTML into an iText Phrase, one chunk per run of text, styled by
 * whichever tags are open at that point. parse walks the string character by character and
 * collects either text or tag content in one buffer. parseTag and handleEndTag pass tags to
 * handleTag, which flips the shared style fields, and addText builds a Font from those fields for
 * each text run. While parsing, the class records the longest space-separated word, which callers
 * read through getMaxWordLength after parse returns.
 */
package com.solravio.web.pdf;

import com.solravio.core.SqlUtil;
import com.lowagie.text.Anchor;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;

import java.awt.Color;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

public class HtmlTextParser {

  protected static final int STATE_TEXT = 0;
  protected static final int STATE_OPEN_TAG = 1;
  protected static final int STATE_CLOSE_TAG = 2;

  /**
   * Length of the longest space-separated word added since the last parse call; only parse resets
   * it to zero.
   */
  protected int maxWordLength;
  protected int state;
  protected Phrase phrase;
  protected String baseUrl;

  /**
   * Style state that handleTag sets and addText reads. parse does not reset these, so a tag left
   * open in one call still applies at the start of the next. A non-empty linkHref makes addText
   * emit Anchors instead of Chunks.
   */
  private String linkHref = "";
  private boolean bold = false;
  private boolean italic = false;
  private boolean underline = false;
  private Color fontColor = Color.black;
  private int fontSize = 10;

  public HtmlTextParser(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public void setFontSize(int size) {
    fontSize = size;
  }

  public int getFontSize() {
    return fontSize;
  }

  /**
   * Any exception in here is caught and logged, such as a missing src, href or color attribute, a
   * malformed URL or an unparseable color. That tag is then skipped and parsing goes on. End tags
   * arrive with null attributes, and the a and font branches read attributes only when open.
   */
  protected void handleTag(String tag, HashMap attributes, boolean open) {
    try {
      if(tag.equalsIgnoreCase("img")) {
        // The rewritten src is appended straight to baseUrl, so it has to be a path relative to
        // that base.
        URL url = new URL(baseUrl + SqlUtil.replace(attributes.get("src").toString(), ".gif", ".jpg", ""));
        phrase.add(new Chunk(Image.getInstance(url), 0, 0));
      }

      if(tag.equalsIgnoreCase("a")) {
        linkHref = open ? attributes.get("href").toString() : "";
        // Closing a link sets the color to black rather than to the color that was active before,
        // because no stack of styles is kept; closing a font does the same below.
        fontColor = open ? Color.blue : Color.black;
      }

      if(tag.equalsIgnoreCase("i")) {
        // The flags are plain booleans, so for nested identical tags such as <b><b>x</b>y</b>,
        // bold goes off at the first close.
        italic = open;
      }

      if(tag.equalsIgnoreCase("b")) {
        bold = open;
      }

      if(tag.equalsIgnoreCase("u")) {
        underline = open;
      }

      if(tag.equalsIgnoreCase("font")) {
        if(open) {
          String s = attributes.get("color").toString();
          // A value starting with # goes to Color.decode. Of the named colors only green and red
          // are recognised, and any other name leaves the current color unchanged.
          if(s.charAt(0) == '#') {
            fontColor = Color.decode(s);
          } else {
            if(s.compareToIgnoreCase("green") == 0) {
              fontColor = Color.green;
            }

            if(s.compareToIgnoreCase("red") == 0) {
              fontColor = Color.red;
            }
          }
        } else {
          fontColor = Color.black;
        }
      }

      if(tag.equalsIgnoreCase("td")) {
        if(!open) {
          // Closing a table cell adds a space so the text of adjacent cells does not run together;
          // closing a row adds an empty Paragraph after it.
          addText(" ");
        }
      }

      if(tag.equalsIgnoreCase("tr")) {
        if(!open) {
          phrase.add(new Paragraph(""));
        }
      }
    } catch(Exception e) {
      System.out.println("Can't handle html tag: " + tag);
    }
  }

  protected void parseTag(String data) {
    // Splitting on single spaces cuts a quoted attribute value that contains a space. Only tokens
    // with '=' after at least one character become attributes, with their keys lowercased and the
    // quotes stripped from their values.
    StringTokenizer dp = new StringTokenizer(data, " ");
    if(!dp.hasMoreTokens()) return;
    String tag = dp.nextToken();
    HashMap attrs = new HashMap();
    while(dp.hasMoreTokens()) {
      String token = dp.nextToken();
      int ix = token.indexOf("=");
      if(ix > 0) {
        attrs.put(token.substring(0, ix).toLowerCase(), SqlUtil.replace(SqlUtil.replace(token.substring(ix + 1), "\"", "", ""), "'", "", ""));
      }
    }
    handleTag(tag, attrs, true);
  }

  protected void handleEndTag(String tag) {
    handleTag(tag.toLowerCase(), null, false);
  }

  protected void addText(String text) {
    // The {{{ and }}} markers are removed after SqlUtil.formatText, and the word length is
    // measured on this processed string.
    String s = SqlUtil.replace(SqlUtil.replace(SqlUtil.formatText(text), "{{{", "", ""), "}}}", "", "");
    // A fresh Font per run captures the current style fields, so later tag changes do not alter
    // chunks that were already added.
    Font font = new Font(Font.HELVETICA, fontSize);
    if(bold) font.setStyle("bold");
    if(italic) font.setStyle("italic");
    if(underline) font.setStyle("underline");
    font.setColor(fontColor);

    // Add link or text?
    if(linkHref.length() > 0) {
      Anchor anchor = new Anchor(s, font);
      anchor.setReference(linkHref);
      phrase.add(anchor);
    } else {
      phrase.add(new Chunk(s, font));
    }

    // Compute min width
    updateMaxWordLength(s);
  }

  protected void updateMaxWordLength(String text) {
    // compute minimum column width for this chunk...
    StringTokenizer tk = new StringTokenizer(text, " ");
    while(tk.hasMoreTokens()) {
      String token = tk.nextToken();
      int len = token.length();
      if(maxWordLength < len) {
        maxWordLength = len;
      }
    }
  }

  /**
   *  Parses the given text (possibly containing HTML tags) and fills a phrase
   *  element with the right data. It also updates internal data about the
   *  max word length encountered.
   */
  public Element parse(String text) {
    phrase = new Phrase();
    state = STATE_TEXT;
    String tag = "";
    HashMap attributes = new HashMap();
    maxWordLength = 0;

    // tag holds plain text in STATE_TEXT and tag content otherwise. '<' flushes pending text, '/'
    // right after '<' marks a close tag, and '>' dispatches the buffer according to the state.
    for(int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);

      if(c == '<') {
        if(tag.length() > 0) {
          addText(tag);
        }
        tag = "";
        state = STATE_OPEN_TAG;
        attributes.clear();
        continue;
      }

      if(c == '/' && state == STATE_OPEN_TAG && tag.length() == 0) {
        // Start our new close tag...
        state = STATE_CLOSE_TAG;
        continue;
      }

      if(c == '>') {

        // Collect tag data....
        if(state == STATE_OPEN_TAG)
          parseTag(tag);

        if(state == STATE_CLOSE_TAG)
          handleEndTag(tag);

        tag = "";
        state = STATE_TEXT;
        continue;
      }

      tag += c;
    }

    // Out of data...
    if(state == STATE_TEXT) {
      addText(tag);
    }

    if(state == STATE_OPEN_TAG) {
      parseTag(tag);
    }

    if(state == STATE_CLOSE_TAG) {
      handleEndTag(tag);
    }

    return phrase;
  }

  public int getMaxWordLength() {
    return maxWordLength;
  }
}
