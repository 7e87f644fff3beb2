/*
 * Structure delta model for XML comparisons in which copying and sorting do nothing; its summary
 * is an XmlDeltaSummary built from this model.
 */
package com.garmedor.xml.internal.ui;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IReplaceable;
import com.garmedor.script.Role;
import com.garmedor.script.SortBy;
import com.garmedor.script.SortDirection;
import com.garmedor.structure.StructDeltaModel;
import com.garmedor.ui.IDeltaSummary;

import java.util.Comparator;

/**
 * Delta model of an XML comparison. Copying and sorting are not supported.
 */
public class XmlDeltaModel extends StructDeltaModel {

    public XmlDeltaModel(IDeltaDoc dDoc) {
        super(dDoc);
    }

    /**
     * Does nothing for any pair of roles; XmlDeltaView.canCopyFrom always returns false.
     */
    @Override
    public void copy(Role srcRole, Role dstRole, boolean move, IReplaceable repl) {
    }

    @Override
    public IDeltaSummary createSummary() {
        return new XmlDeltaSummary(this);
    }

    @Override
    public Comparator<IDiffNode> getSorter() {
        // Callers get no comparator and must handle null.
        return null;
    }

    /**
     * Ignores the argument, so getSorter keeps returning null.
     */
    @Override
    public void setSorter(Comparator<IDiffNode> sorter) {
    }

    @Override
    public void sort(Role role, SortBy sortBy, SortDirection sortOrder) {
    }
}
