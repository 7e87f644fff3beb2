package com.garmedor.xml.internal.ui;

import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.structure.ui.StructContentArea;
import com.garmedor.ui.DeltaView;
import com.garmedor.xml.internal.XmlContextId;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Content area of the XML structure view.
 *
 */
public class XmlContentArea extends StructContentArea {

    /**
     * Construct an XML content area
     *
     * @param parent       The parent composite
     * @param style        The SWT style
     * @param diffView     The master diff view
     * @param role          The role that the content area shows
     */
    public XmlContentArea(Composite parent, int style, DeltaView diffView, Role role) {
        super(parent, style, diffView, role);
        tree().addListener(SWT.Resize, e -> resizeColumns());
    }

    @Override
    public void populate(IStructDeltaModel sdModel) {
        super.populate(sdModel);
        resizeColumns();
    }

    /** The columns share the width of the tree. */
    private void resizeColumns() {
        List<TreeColumnEx> columns = new ArrayList<TreeColumnEx>();
        for (TreeColumn column : tree().getColumns()) {
            columns.add((TreeColumnEx) column);
        }
        if (!columns.isEmpty()) {
            ((XmlDeltaView) deltaView()).columnBoss(role()).resizeColumns(columns, tree().getClientArea().width);
        }
    }

    /**
     * Returns the help context that the content area reports, so help for this area opens the XML
     * comparison topic.
     */
    @Override
    protected String getHelpContextId() {
        return XmlContextId.XML_COMPARISON_WINDOW;
    }
}
