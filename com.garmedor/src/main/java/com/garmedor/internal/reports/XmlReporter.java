/*
 * Writes a delta report as an XML document by filling in the output hooks of HierarchyReporter
 * with calls on a single XmlWriter. reportStart must run first: it creates the writer and opens
 * the root report element, which reportEnd later closes before ending the document. For each
 * model, the config hook writes preference flags and enabled filters, and the model hook wraps the
 * inherited output in a snapshot element. The summary hook writes a tree of items. Element rows
 * add nothing to the XML.
 */
package com.garmedor.internal.reports;

import com.garmedor.PrefKey;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.internal.TagReportConfig;
import com.garmedor.script.Role;
import com.garmedor.structure.AlignFilter;
import com.garmedor.structure.FolderFilter;
import com.garmedor.structure.PathFilter;
import com.garmedor.ui.IDeltaSummary;
import com.garmedor.ui.IDeltaSummaryItem;
import com.norvabex.StringUtil;
import com.norvabex.io.xml.XmlWriter;

import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public final class XmlReporter extends HierarchyReporter {

    /**
     * Null until reportStart assigns it, so any hook that writes before reportStart fails with a
     * NullPointerException.
     */
    private XmlWriter writer;

    public XmlReporter(TagReportConfig config, List<IDeltaModel> dModels, String fileName) throws NullPointerException {
        super(config, dModels, fileName);
    }

    /**
     * Each PREF_MAP entry becomes an empty prefs element named by the map's value, not the key.
     * The key's setting is read as a boolean and written as "true" or "false". The model's filters
     * follow inside the same config element.
     */
    @Override
    protected void reportConfig(IDeltaModel dModel) throws Exception {
        writer.startElement("config");
        IPreferenceStore prefs = dModel.deltaDoc().preferences();
        for (Map.Entry<PrefKey, String> entry : PREF_MAP.entrySet()) {
            String value = Boolean.toString(prefs.getBoolean(entry.getKey().toString()));
            writer.emptyElementAttr("prefs", "name", entry.getValue(), "value", value);
        }
        reportFilters(dModel.filters());
        writer.endElement("config");
    }

    /**
     * The inherited model output is nested inside a snapshot element, so the start and end calls
     * must stay on either side of the super call.
     */
    @Override
    protected void reportModel(IDeltaModel model) throws Exception {
        writer.startElement("snapshot");
        super.reportModel(model);
        writer.endElement("snapshot");
    }

    @Override
    protected void reportElement(Role role, IDiffNode dNode, String name, String diffsInfo, int level) {
        // intentionally left blank
    }

    /**
     * The root element opened in reportStart is closed before the document is ended.
     */
    @Override
    protected void reportEnd() throws SAXException {
        writer.endElement("report");
        writer.endDocument();
    }

    /**
     * When the list holds no filters, nothing is written. A list that holds only disabled filters
     * still yields an empty filters element.
     */
    protected void reportFilters(IFilters filtersList) throws SAXException {
        if (filtersList.getCount() > 0) {
            List<IFilter> filters = filtersList.getAllAsList();
            // One attribute set is reused for every filter and is cleared at the start of each
            // pass.
            AttributesImpl atCache = new AttributesImpl();
            writer.startElement("filters");
            for (IFilter filter : filters) {
                if (filter.isEnabled()) {
                    atCache.clear();
                    // Always "true" here, because disabled filters are skipped above.
                    atCache.addAttribute(null, null, "enabled", "CDATA", Boolean.toString(filter.isEnabled()));
                    if (filter instanceof FolderFilter ff) {
                        atCache.addAttribute(null, null, "action", "CDATA", ff.action().toString());
                        atCache.addAttribute(null, null, "target", "CDATA", ff.target().toString());
                    }
                    if (filter instanceof AlignFilter af) {
                        atCache.addAttribute(null, null, "regex", "CDATA", Boolean.toString(af.isRegexType()));
                    }
                    if (filter instanceof PathFilter pf) {
                        atCache.addAttribute(null, null, "regex", "CDATA", Boolean.toString(pf.isRegexType()));
                    }
                    writer.startElement("filter", atCache);
                    // The filter's display expression becomes the text of a nested expression
                    // element.
                    writer.startElement("expression");
                    writer.characters(filter.getDisplayExpression());
                    writer.endElement("expression");
                    writer.endElement("filter");
                }
            }
            writer.endElement("filters");
        }
    }

    @Override
    protected void reportStart(Writer w) throws SAXException {
        // Each call builds a fresh writer, so each report run starts a new document on w.
        writer = new XmlWriter(w, true, 3);
        writer.startDocument();
        // Stamps the root element with the current time, formatted by the inherited formatDate.
        writer.startElementAttr("report", "dt", formatDate(new Date()));
    }

    @Override
    protected void reportSummary(IDeltaSummary summary) throws Exception {
        writer.startElement("summary");
        String description = summary.description();
        // The description element is left out when StringUtil.isEmpty reports the description
        // empty.
        if (!StringUtil.isEmpty(description)) {
            writer.textElement("description", description);
        }
        // Property names are declared once here as cc elements that carry only a name. Leaf items
        // repeat them later with values.
        String[] props = summary.properties();
        for (String prop : props) {
            writer.emptyElementAttr("cc", "name", prop);
        }
        for (IDeltaSummaryItem item : summary.getItems()) {
            reportSummaryItem(item, props);
        }
        writer.endElement("summary");
    }

    /**
     * Recurses through the item tree. An item with children writes only its nested items, while a
     * leaf writes one cc per property whose value is non-null. For example, with props {"a","b"}
     * and a leaf whose a is 3 and b is null, the result is an item element holding just cc
     * name="a" value="3". A null item name gives an item element with no name attribute.
     */
    private void reportSummaryItem(IDeltaSummaryItem item, String[] props) throws SAXException {
        String name = item.getName();
        if (name != null) {
            writer.startElement("item", "name", name);
        } else {
            writer.startElement("item");
        }
        if (item.itemCount() > 0) {
            for (IDeltaSummaryItem itemCur : item.items()) {
                reportSummaryItem(itemCur, props);
            }
        } else {
            for (String prop : props) {
                Object value = item.getValue(prop);
                if (value != null) {
                    writer.emptyElementAttr("cc", "name", prop, "value", value.toString());
                }
            }
        }
        writer.endElement("item");
    }
}
