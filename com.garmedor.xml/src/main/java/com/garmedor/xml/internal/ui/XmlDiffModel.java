package com.garmedor.xml.internal.ui;

import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IReplaceable;
import com.garmedor.script.Role;
import com.garmedor.script.SortBy;
import com.garmedor.script.SortDirection;
import com.garmedor.structure.StructDiffModel;
import com.garmedor.ui.IDiffSummary;

import java.util.Comparator;

/**
 * Structure model for XML deltas; copying and sorting are turned off, so the node order stays as
 * built.
 */
public class XmlDiffModel extends StructDiffModel {

    public XmlDiffModel(IDiffDoc dDoc) {
        super(dDoc);
    }

    /*
     * Copying is not supported for an XML diff doc; does nothing.
     */
    @Override
    public void copy(Role srcRole, Role dstRole, boolean move,
            IReplaceable replaceable) {
    }

    /* (non-Javadoc)
     * @see com.garmedor.structure.StructDiffModel#createSummary()
     */
    @Override
    public IDiffSummary createSummary() {
        // Gives the summary XML-specific counts of elements, attributes and character data.
        return new XmlDiffSummary(this);
    }

    /* (non-Javadoc)
     * @see com.garmedor.structure.StructDiffModel#getSorter()
     */
    @Override
    public Comparator<IDiffNode> getSorter() {
        // Null means no sorter; callers must cope with an unordered model.
        return null;
    }

    /* (non-Javadoc)
     * @see com.garmedor.structure.StructDiffModel#setSorter(java.util.Comparator)
     */
    @Override
    public void setSorter(Comparator<IDiffNode> sorter) {
        // Sorting not supported.
    }

    /* (non-Javadoc)
     * @see com.garmedor.structure.StructDiffModel#sort(com.garmedor.script.Role, com.garmedor.script.SortBy, com.garmedor.script.SortDirection)
     */
    @Override
    public void sort(Role role, SortBy by, SortDirection direction) {
        // Sorting of XML delta not supported.
    }
}
