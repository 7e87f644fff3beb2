/*
 * Summarizes an XML delta as three groups of differing nodes: elements, attributes and character
 * data. Each group is built by the base class from a filter that checks a diff node's element
 * under every role of the delta document. A node is counted in a group as soon as any role holds
 * that kind of element, so one node can appear in several groups when its roles hold different
 * kinds.
 */
package com.garmedor.xml.internal.ui;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;
import com.garmedor.structure.StructDiffModel;
import com.garmedor.structure.ui.StructDiffSummary;
import com.garmedor.xml.XMLMessages;
import com.garmedor.xml.internal.XmlAttribute;
import com.garmedor.xml.internal.XmlCharData;
import com.garmedor.xml.internal.XmlElement;

import java.util.Set;

/**
 * Summary of an XML delta document, counting differing elements,
 * attributes and character data.
 */
public class XmlDiffSummary extends StructDiffSummary {

    public XmlDiffSummary(StructDiffModel dModel) {
        super(dModel);
        setTitle(XMLMessages.XmlDiffSummary_title);
    }

    /* (non-Javadoc)
     * @see com.garmedor.structure.ui.StructDiffSummary#createItems(com.garmedor.structure.StructDiffModel)
     */
    @Override
    protected void createItems(StructDiffModel dModel) {
        // Roles are read once and shared by all three filters; the local must be final so the
        // anonymous classes can use it.
        final Set<Role> roles = dModel.deltaDoc().roles();
        
        createDeltaSubItems(XMLMessages.XmlDiffSummary_elements, dModel, 
            new IDeltaItemFilter() {
                @Override
                public boolean matches(IDiffNode dNode) {
                    // Stops at the first role that matches; a role with no element gives null,
                    // which fails the instanceof test. With no roles, no node matches.
                    for(Role role : roles) {
                        Object iElem = dNode.getElement(role);
                        if (iElem instanceof XmlElement) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        );

        createDeltaSubItems(XMLMessages.XmlDiffSummary_attributes, dModel, 
            new IDeltaItemFilter() {
                @Override
                public boolean matches(IDiffNode dNode) {
                    for(Role role : roles) {
                        Object iElem = dNode.getElement(role);
                        if (iElem instanceof XmlAttribute) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        );

        createDeltaSubItems(XMLMessages.XmlDiffSummary_charData, dModel, 
            new IDeltaItemFilter() {
                @Override
                public boolean matches(IDiffNode dNode) {
                    for(Role role : roles) {
                        Object iElem = dNode.getElement(role);
                        if (iElem instanceof XmlCharData) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        );
    }

}
