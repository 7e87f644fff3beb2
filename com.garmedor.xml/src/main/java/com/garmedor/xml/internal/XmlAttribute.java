package com.garmedor.xml.internal;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;

import org.eclipse.swt.graphics.Image;

/**
 * An attribute of an XML element: its name and value.
 */
public class XmlAttribute extends XmlNode {

    public XmlAttribute(XmlElement parent, String name, String value) {
        super(parent, name, value);
    }

    @Override
    public Image getImage() {
        return ImageCache.getImage(ImageConst.ATTRIBUTE());
    }
}
