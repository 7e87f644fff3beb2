/*
 * Streams XML or HTML markup straight to a Writer, with optional indentation. Each start tag
 * pushes a one-slot flag onto a stack, and any tag begun inside that element sets the flag.
 * endElement uses the flag to choose whether its end tag goes on its own indented line or right
 * after the text. Calls must nest: each startElement needs an endElement, which pops without
 * checking the name. I/O failures are rethrown as SAXException.
 */
package com.norvabex.io.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Writes XML (or HTML) elements to a writer, escaping text and attribute values.
 */
public class XmlWriter {

    private final int indent;

    /** Per open element: whether it has child elements, so its end tag goes on its own line. */
    private final Deque<boolean[]> open = new ArrayDeque<>();

    private final Writer writer;

    private final boolean xmlDeclaration;

    /**
     * @param writer where the markup goes
     * @param xmlDeclaration whether the document begins with an XML declaration
     * @param indent spaces per nesting level; 0 writes everything on one line
     */
    public XmlWriter(Writer writer, boolean xmlDeclaration, int indent) {
        this.writer = writer;
        this.xmlDeclaration = xmlDeclaration;
        this.indent = indent;
    }

    /**
     * Only <, > and & are escaped in text; a double quote is escaped only inside attribute values
     * and an apostrophe never is. Names are written as given.
     */
    private static String escape(String text, boolean attribute) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append(attribute ? "&quot;" : "\"");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    public void characters(String text) throws SAXException {
        write(escape(text, false));
    }

    public void emptyElement(String name, Attributes attributes) throws SAXException {
        beginTag(name);
        writeAttributes(attributes);
        // Empty elements push nothing, so they need no endElement and leave the stack unchanged.
        write("/>");
    }

    /**
     * @param nameValues attribute names, each followed by its value
     */
    public void emptyElementAttr(String name, String... nameValues) throws SAXException {
        beginTag(name);
        writePairs(nameValues);
        write("/>");
    }

    public void endDocument() throws SAXException {
        // With indenting on, the output ends in a newline. The writer is flushed but stays open.
        newLine(0);
        try {
            writer.flush();
        } catch (IOException ex) {
            throw new SAXException(ex);
        }
    }

    public void endElement(String name) throws SAXException {
        boolean[] hasChildren = open.pop();
        if (hasChildren[0]) {
            // With indent 2, startElement("a"), textElement("b", "x"), endElement("a") write
            // "\n<a>\n  <b>x</b>\n</a>": b ends after its text, while a ends on a new line because
            // b set its flag.
            newLine(open.size());
        }
        write("</" + name + ">");
    }

    public void startDocument() throws SAXException {
        if (xmlDeclaration) {
            write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }
    }

    public void startElement(String name) throws SAXException {
        startElement(name, (Attributes) null);
    }

    public void startElement(String name, Attributes attributes) throws SAXException {
        beginTag(name);
        writeAttributes(attributes);
        write(">");
        open.push(new boolean[1]);
    }

    public void startElement(String name, String attrName, String attrValue) throws SAXException {
        beginTag(name);
        writePairs(attrName, attrValue);
        write(">");
        open.push(new boolean[1]);
    }

    public void startElementAttr(String name, String attrName, String attrValue) throws SAXException {
        startElement(name, attrName, attrValue);
    }

    /**
     * Writes an element that holds only text.
     */
    public void textElement(String name, String text) throws SAXException {
        startElement(name);
        // A null text writes an empty pair such as <b></b>.
        characters(text != null ? text : "");
        endElement(name);
    }

    public void textElement(String name, String text, Attributes attributes) throws SAXException {
        startElement(name, attributes);
        characters(text != null ? text : "");
        endElement(name);
    }

    public void textElement(String name, String attrName, String attrValue, String text) throws SAXException {
        startElement(name, attrName, attrValue);
        characters(text != null ? text : "");
        endElement(name);
    }

    private void beginTag(String name) throws SAXException {
        if (!open.isEmpty()) {
            // Marking the parent here lets its end tag go on its own line later; at the top level
            // nothing is marked.
            open.peek()[0] = true;
        }
        newLine(open.size());
        write("<" + name);
    }

    private void newLine(int level) throws SAXException {
        if (indent > 0) {
            // Level 3 with indent 2 writes a newline and six spaces; a zero or negative indent
            // writes nothing.
            write("\n" + " ".repeat(indent * level));
        }
    }

    private void write(String text) throws SAXException {
        try {
            writer.write(text);
        } catch (IOException ex) {
            throw new SAXException(ex);
        }
    }

    private void writeAttributes(Attributes attributes) throws SAXException {
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String name = attributes.getQName(i);
                // Takes the qualified name, or the local name when that is empty or null.
                writePairs(name != null && !name.isEmpty() ? name : attributes.getLocalName(i), attributes.getValue(i));
            }
        }
    }

    private void writePairs(String... nameValues) throws SAXException {
        // Reads names and values in pairs; a trailing name without a value is skipped and a null
        // value is written as "null". ("id", "a<b") writes id="a&lt;b" after a space.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            write(" " + nameValues[i] + "=\"" + escape(String.valueOf(nameValues[i + 1]), true) + "\"");
        }
    }
}
