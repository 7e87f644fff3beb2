/*
 * Holds the translatable texts of the XML comparison, which NLS loads from the message bundle
 * named after this class into the public static fields with matching keys.
 */
package com.garmedor.xml;

import org.eclipse.osgi.util.NLS;

/** This class holds the translatable messages for the com.garmedor.xml.* packages. */
public final class XMLMessages extends NLS {

    public static String XmlDiffSummary_title;
    public static String XmlDiffSummary_elements;
    public static String XmlDiffSummary_attributes;
    public static String XmlDiffSummary_charData;
    public static String SummaryPanel_text;
    public static String SummaryPanel_tooltip;
    public static String SummaryPanel_deletions;
    public static String SummaryPanel_additions;
    public static String SummaryPanel_diffs;
    public static String SummaryPanel_conflicts;

    static {
        // Runs once when the class loads, before any field is read.
        NLS.initializeMessages(XMLMessages.class.getName(), XMLMessages.class);
    }

    private XMLMessages() {
    }
}
