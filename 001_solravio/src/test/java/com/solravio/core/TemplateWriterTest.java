/*
 * Checks that TemplateWriter replaces keys written in triple braces with the values from its map.
 */
package com.solravio.core;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;

public class TemplateWriterTest {
    @Test
    public void replacesKeysWithValues() throws Exception {
        TemplateWriter w = new TemplateWriter(Locale.ENGLISH, new StringWriter(), Collections.singletonMap("user", "admin"));
        w.write("Hello {{{user}}}, {{{other}}}!");
        w.close();
        // A key missing from the map is written as its bare name.
        assertEquals("Hello admin, other!", w.toString());
    }

    @Test
    public void closingBracesBeforeAKeyAreKept() throws Exception {
        TemplateWriter w = new TemplateWriter(Locale.ENGLISH, new StringWriter(), Collections.singletonMap("user", "admin"));
        w.write("function f(){if(a){if(b){x();}}} Hello {{{user}}}");
        w.close();
        // Runs of closing braces in plain text pass through unchanged before a later key.
        assertEquals("function f(){if(a){if(b){x();}}} Hello admin", w.toString());
    }
}
