package com.garmedor.xml.internal.ui;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.structure.ui.StructDeltaSummary;
import com.garmedor.xml.XMLMessages;
import com.garmedor.xml.internal.XmlAttribute;
import com.garmedor.xml.internal.XmlCharData;
import com.garmedor.xml.internal.XmlElement;

import java.util.Set;

/**
 * Summarize delta items for XML comparison
 *
 */
public class XmlDeltaSummary extends StructDeltaSummary {

    /**
     * Create the diff summary object. When constructing the summary object,
     * the summary items get also
     * created.
     *
     * @param dModel The tree comparison model that the summary is created from
     */
    public XmlDeltaSummary(StructDeltaModel dModel) {
        super(dModel);
        setTitle(XMLMessages.XmlDiffSummary_title);
    }

    @Override
    protected void createItems(StructDeltaModel sdModel) {

        // A node matches a category when the element of any role has that type.
        final Set<Role> roles = sdModel.deltaDoc().roles();

        // The items are created in the order elements, attributes, character data.
        // XmlSummaryStatusLineGroup reads them by index 0, 1 and 2, so this order must be kept.
        createDeltaSubItems(XMLMessages.XmlDiffSummary_elements, sdModel, new IDeltaItemFilter() {

            @Override
            public boolean matches(IDiffNode dNode) {

                for (Role role : roles) {

                    // The element may be null for a role where the node is missing; instanceof is
                    // then false and the next role is tried.
                    Object element = dNode.getElement(role);

                    if (element instanceof XmlElement) {
                        // found an element diff for the role
                        return true;
                    }
                }

                return false;
            }
        });

        createDeltaSubItems(XMLMessages.XmlDiffSummary_attributes, sdModel, new IDeltaItemFilter() {

            @Override
            public boolean matches(IDiffNode dNode) {

                for (Role role : roles) {

                    Object element = dNode.getElement(role);

                    if (element instanceof XmlAttribute) {
                        // found an attribute diff for the role
                        return true;
                    }
                }

                return false;
            }
        });

        createDeltaSubItems(XMLMessages.XmlDiffSummary_charData, sdModel, new IDeltaItemFilter() {

            @Override
            public boolean matches(IDiffNode dNode) {

                for (Role role : roles) {

                    Object element = dNode.getElement(role);

                    if (element instanceof XmlCharData) {
                        // found an char data diff for the role
                        return true;
                    }
                }

                return false;
            }
        });
    }
}
