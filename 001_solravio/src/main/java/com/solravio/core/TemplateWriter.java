/*
 * Holds written characters in a buffer and, on each flush, replaces every complete {{{key}}}
 * placeholder before passing the text on to the wrapped writer. Each key is looked up with
 * SqlUtil.resolveValue in the values map, and if that returns the key unchanged,
 * SqlUtil.formatValue with the locale is tried. Text from an unmatched {{{ onward stays buffered
 * until its closing }}} arrives, or until close() releases it as it stands.
 */
package com.solravio.core;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;

public class TemplateWriter extends Writer {
  public static final int BUFFER_LIMIT = 128;
  private Locale locale;
  private Map values;
  private Writer out;
  private StringBuffer buffer;
  private boolean closed = false;
  public TemplateWriter(Locale locale, Writer out, Map values) {
    this.locale = locale;
    this.out = out;
    this.values = values;
    this.buffer = new StringBuffer();
  }
  public void write(char[] cbuf, int off, int len) throws IOException {
    buffer.append(cbuf, off, len);
    if (buffer.length() > BUFFER_LIMIT)
      flush();
  }
  public void flush() throws IOException {
    if (buffer.length() < 1)
      return;
    while (true) {
      final int p1;
      if ((p1 = buffer.indexOf("{{{")) < 0) {
        out.write(buffer.toString());
        out.flush();
        buffer = new StringBuffer();
        return;
      }
      final int p2;
      if ((p2 = buffer.indexOf("}}}", p1)) < 0) {
        if (closed) {
          out.write(buffer.toString());
          out.flush();
          buffer = new StringBuffer();
          return;
        }
        // Text before an unfinished placeholder is written out now, so only the partial
        // placeholder waits for later writes to complete it.
        if (p1 > 0) {
          out.write(buffer.substring(0, p1));
          buffer.delete(0, p1);
          out.flush();
        }
        return;
      }
      if (p1 >= p2) {
        return;
      }
      String key = buffer.substring(p1 + "{{{".length(), p2);
      String val = SqlUtil.resolveValue(values, key);
      if (key.equals(val)) {
        try {
          val = (String)SqlUtil.formatValue(key, locale);
        } catch (Exception ex) {
          // ignore
        }
      }
      buffer.replace(p1, p2 + "}}}".length(), val);
    }
  }
  public void close() throws IOException {
    closed = true;
    flush();
    out.close();
  }

  public String toString() {
    return out instanceof StringWriter ? out.toString() : "";
  }
}
