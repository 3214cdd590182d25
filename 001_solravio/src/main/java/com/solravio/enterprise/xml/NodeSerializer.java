/*
 * Prints a DOM tree to the writer by recursion. serialize writes an element's start tag with its
 * attributes, then each child through serializeChildren, then its end tag. Text, CDATA and comment
 * nodes are written directly, and any other node type only has its children written.
 */
package com.solravio.enterprise.xml;

import java.io.PrintWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM node and its subtree as HTML text.
 */
public class NodeSerializer {
    private final PrintWriter out;

    public NodeSerializer(PrintWriter out) {
        this.out = out;
    }

    public void serialize(Node node) {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                out.print("<" + node.getNodeName());
                NamedNodeMap attrs = node.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    Node a = attrs.item(i);
                    // Attribute values get &, < and > escaped, then double quotes, since each
                    // value is written inside double quotes.
                    out.print(" " + a.getNodeName() + "=\"" + escape(a.getNodeValue()).replace("\"", "&quot;") + "\"");
                }
                out.print(">");
                serializeChildren(node);
                // The end tag is always written, so an element without children comes out as, for
                // example, <br></br>.
                out.print("</" + node.getNodeName() + ">");
                break;
            case Node.TEXT_NODE:
                out.print(escape(node.getNodeValue()));
                break;
            // CDATA content is printed as it is, without escaping.
            case Node.CDATA_SECTION_NODE:
                out.print(node.getNodeValue());
                break;
            case Node.COMMENT_NODE:
                out.print("<!--" + node.getNodeValue() + "-->");
                break;
            // Other types, such as the Document, write only their children, so serializing a
            // Document prints its root element. Such nodes without children print nothing.
            default:
                serializeChildren(node);
        }
    }

    private void serializeChildren(Node node) {
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            serialize(c);
        }
    }

    private static String escape(String text) {
        // & is replaced first so that the & of the entities added later is not escaped again;
        // "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
