package com.garmedor.xml;

import com.garmedor.DeltaDoc;
import com.garmedor.Doc;
import com.garmedor.DocFactory;
import com.garmedor.IStructElement;
import com.garmedor.Relation;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.ITextDeltaDoc;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.xml.internal.XmlElement;
import com.garmedor.xml.internal.ui.XmlDeltaDoc;
import com.garmedor.xml.internal.ui.XmlDeltaModel;
import com.norvabex.io.ContentType;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.IDocument;

/**
 * Factory of XML structure comparisons, registered as com.garmedor.xml.xmlDocFactory beside the
 * text factory: the delta document is a text document whose second triad is the XML structure.
 */
public class XmlDocFactory extends DocFactory {

    private static final Logger LOG = LoggerFactory.getLogger(XmlDocFactory.class);

    @Override
    public XmlDeltaDoc createDiffDoc(DeltaDoc.Builder builder) {
        return new XmlDeltaDoc(builder);
    }

    /**
     * The XML side of one role; its doc type, XML, leads the view holder to the XML view.
     */
    @Override
    public IDoc createDoc(IDeltaDoc dDoc, Role role, IResource resource, ContentType cType) {
        return new Doc(dDoc, role, resource, ContentType.TEXT_XML);
    }

    /**
     * Parses the text that the text documents of the roles hold and compares the trees. A text
     * that isn't well-formed XML gives an empty tree.
     */
    @Override
    public IDeltaModel createDiffModel(IDeltaDoc dDoc) {
        Map<Role, IStructElement> roots = new EnumMap<Role, IStructElement>(Role.class);
        for (Role role : Relation.roles(dDoc.isThreeWay())) {
            IDocument document = ((ITextDeltaDoc) dDoc).document(role);
            if (document == null) {
                continue;
            }
            try {
                roots.put(role, XmlElement.parse(document.get()));
            } catch (IOException ex) {
                LOG.warn("No XML structure for " + role + ": " + ex.getMessage());
                roots.put(role, new XmlElement(null, ""));
            }
        }
        XmlDeltaModel model = new XmlDeltaModel(dDoc);
        model.compareRoots(roots, new NullProgressMonitor());
        return model;
    }

    @Override
    public String id() {
        return XML_DOC_FACTORY_ID;
    }
}
