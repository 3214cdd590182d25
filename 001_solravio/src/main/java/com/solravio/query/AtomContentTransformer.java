package com.solravio.query;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

/**
 *  Atom utilities
 */
public class AtomContentTransformer {

    // constants
    //--------------------------------------------------------------------------------------------------------------------
    /**
     *  Path to source Stylesheet
     */
    public static final String ATOM_XSL_PATH = "/com/solravio/query/xsl/atomContent.xsl";

    /**
     *  Mark where to insert recalculated xpath for inline tags copy templates
     *  within source Stylesheet
     */
    public static final String COPY_AS_IS_MARKER = "COPY_AS_IS";

    /**
     *  Mark where to insert recalculated xpath for block tags copy templates
     *  within source Stylesheet
     */
    public static final String COPY_WITHOUT_ATTRIBUTES_MARKER = "COPY_WITHOUT_ATTRIBUTES";


    /**
     * Inline tag copied as is
     */
    public static final String[] INLINE_TAGS = {
            "a", "b", "i", "u", "br", "ul", "li", "ol", "img"
    };

    /**
     * Block tag copied without attributes
     */
    public static final String[] BLOCK_TAGS = {
            "div"
    };
    
    /**
     *  Finds resource with given name within chain of classloaders.
     *
     *  @param name resource name
     *  @return valid URL to resource or null
     */
    public static URL findResource(String name) {

      //
      //  paranoja
      //
      if (name == null) {
        throw new NullPointerException("Resource name must be not null");
      }

      // ClassLoader.getResource expects names without a leading '/', so ATOM_XSL_PATH becomes
      // "com/solravio/enterprise/query/xsl/atomContent.xsl".
      if (name.startsWith("/")) {
        name = name.substring(1);
      }

      //
      //  ask thread context classloader
      //
      if (Thread.currentThread().getContextClassLoader() != null) {
        URL url = Thread.currentThread().getContextClassLoader().getResource(name);
        if (url != null) {
          return url;
        }
        else { //  compatibility: user can normize path with leading '/'

          // If the plain name is not found, the name is tried once more with a leading '/'.
          url = Thread.currentThread().getContextClassLoader().getResource("/" + name);
          if (url != null) {
            return url;
          }
        }
      }

      // Null means there is no context classloader or neither name was found. transformElement
      // then fails on openStream and falls through to its catch block.
      return null;
    }
    
    /**
     *  Transforms Atom or Atom/text element to String
     *
     *  @param element Atom or Atom/text DOM element
     *  @return Atom/text content as text
     */
    public static String transformElement(Element element) {
        String result = null;
        try {
            StringBuffer source = new StringBuffer();

            //
            //  load source stylesheet
            //
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(findResource(ATOM_XSL_PATH).openStream()));
            try {
                // Lines are appended without separators, so the stylesheet becomes one line.
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    source.append(line);
                }
            } finally {
                reader.close();
            }


            //
            //  replace marker for inline tags
            //
            String xsl = source.toString();

            
            StringBuffer inlineXPath = new StringBuffer();
            for (int i = 0; i < INLINE_TAGS.length; i++) {
                if (inlineXPath.length() != 0) {
                    inlineXPath.append('|');
                }
                
                // For "a" this adds "a|xhtml:a|a/@*|xhtml:a/@*": the element and its attributes,
                // with and without the xhtml prefix. Tags are joined by '|'.
                inlineXPath
                    .append(INLINE_TAGS[i])
                    .append("|xhtml:")
                    .append(INLINE_TAGS[i])
                    .append("|")
                    .append(INLINE_TAGS[i])
                    .append("/@*|xhtml:")
                    .append(INLINE_TAGS[i])
                    .append("/@*");
            }
            
            // replaceAll reads the marker as a regex and the xpath as a replacement. Neither
            // contains regex or '$' characters, so both match literally.
            xsl = xsl.replaceAll(COPY_AS_IS_MARKER, inlineXPath.toString());


            //
            //  replace marker for block tags
            //
            StringBuffer blockXPath = new StringBuffer();
            for (int i = 0; i < BLOCK_TAGS.length; i++) {
                if (blockXPath.length() != 0) {
                    blockXPath.append('|');
                }
                
                // Only element names are added, with no "/@*" part, so attributes of block tags
                // are not matched. Here this gives "div|xhtml:div".
                blockXPath
                    .append(BLOCK_TAGS[i])
                    .append("|xhtml:")
                    .append(BLOCK_TAGS[i]);
            }
            
            xsl = xsl.replaceAll(COPY_WITHOUT_ATTRIBUTES_MARKER, blockXPath.toString());


            //
            //  transform element with prepared stylesheet
            //
            Transformer transformer = TransformerFactory
                    .newInstance()
                    .newTransformer(new StreamSource(new StringReader(xsl)));

            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));

            result = writer.toString();
        } catch (Exception e) {
            // On any failure the raw text of the first child is used instead. The element must
            // have a child here.
            result = element.getFirstChild().getNodeValue();
        }
        
        //
        //  unencode plain tags
        //
        String type = element.getAttribute("type");
        if (type != null) {
            // Only for types not ending in "xhtml", such as "html" or "text", are &lt; and &gt;
            // turned back into tags.
            if (type.endsWith("xhtml")) {
                // inline
            } else {
                result = result
                        .replaceAll("&lt;", "<")
                        .replaceAll("&gt;", ">");
            }
        }
        
        return result;
    }
}
