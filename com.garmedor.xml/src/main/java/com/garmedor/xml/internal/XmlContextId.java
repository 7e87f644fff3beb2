package com.garmedor.xml.internal;

/**
 * Help context ids of the XML comparison.
 */
public final class XmlContextId {

    public static final String XML_COMPARISON_WINDOW = "com.garmedor.xml_comparison_window";

    private XmlContextId() {
    }
}
