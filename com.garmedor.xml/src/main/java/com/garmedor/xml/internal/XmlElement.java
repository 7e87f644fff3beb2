package com.garmedor.xml.internal;

import com.garmedor.IStruct;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.interfaces.IFolderFilter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML element: its attributes first, then its child elements and character data in document
 * order. Siblings that share a name are told apart by their position, "item", "item[2]"...,
 * because the comparison pairs the nodes of the sides by name.
 */
public class XmlElement extends XmlNode implements IStruct {

    private final List<XmlNode> children = new ArrayList<XmlNode>();
    private List<IFolderFilter> filters = Collections.emptyList();
    private boolean excluded;

    public XmlElement(XmlElement parent, String name) {
        super(parent, name, null);
    }

    /**
     * Parses an XML text into a tree whose nameless root holds the document element.
     *
     * @param text The XML text
     * @return The root of the tree
     * @throws IOException If the text is no well-formed XML
     */
    public static XmlElement parse(String text) throws IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setCoalescing(true);
            dbf.setIgnoringComments(true);
            // a DTD that the document names is not fetched
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // entities declared as external are not read either
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            // errors are thrown, not printed
            builder.setErrorHandler(new DefaultHandler());
            XmlElement root = new XmlElement(null, "");
            root.addChildren(builder.parse(new InputSource(new StringReader(text))));
            return root;
        } catch (ParserConfigurationException | SAXException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private void addChildren(Node node) {
        NamedNodeMap attributes = node.getAttributes();
        for (int ix = 0; attributes != null && ix < attributes.getLength(); ix++) {
            Node attribute = attributes.item(ix);
            children.add(new XmlAttribute(this, attribute.getNodeName(), attribute.getNodeValue()));
        }
        Map<String, Integer> seen = new HashMap<String, Integer>();
        NodeList nodes = node.getChildNodes();
        for (int ix = 0; ix < nodes.getLength(); ix++) {
            Node child = nodes.item(ix);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                XmlElement element = new XmlElement(this, uniqueName(seen, child.getNodeName()));
                children.add(element);
                element.addChildren(child);
            } else if (child.getNodeType() == Node.TEXT_NODE
                    || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                String text = child.getNodeValue().trim();
                if (!text.isEmpty()) {
                    children.add(new XmlCharData(this, uniqueName(seen, XmlCharData.NAME), text));
                }
            }
        }
    }

    private static String uniqueName(Map<String, Integer> seen, String name) {
        int count = seen.merge(name, 1, Integer::sum);
        return count == 1 ? name : name + "[" + count + "]";
    }

    @Override
    public XmlNode[] getChildren(IProgressMonitor pm) {
        return children.toArray(NO_CHILDREN);
    }

    @Override
    public List<IFolderFilter> getFilters() {
        return filters;
    }

    @Override
    public Image getImage() {
        return ImageCache.getImage(ImageConst.ELEMENT());
    }

    @Override
    public boolean isExcluded() {
        return excluded;
    }

    @Override
    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    @Override
    public void setFilters(List<IFolderFilter> filters) {
        this.filters = filters;
    }
}
