package com.garmedor.xml.internal;

import org.eclipse.swt.graphics.Image;

/**
 * The text (or CDATA section) inside an XML element, without its leading and trailing white space.
 */
public class XmlCharData extends XmlNode {

    /** The name of character data; no element or attribute name can start with '#'. */
    public static final String NAME = "#text";

    public XmlCharData(XmlElement parent, String name, String text) {
        super(parent, name, text);
    }

    @Override
    public Image getImage() {
        return null;
    }
}
