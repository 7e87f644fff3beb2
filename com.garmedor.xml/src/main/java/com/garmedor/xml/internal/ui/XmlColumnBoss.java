package com.garmedor.xml.internal.ui;

import com.garmedor.script.Role;
import com.garmedor.structure.ui.ColumnBoss;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.xml.internal.XmlNode;

import java.util.List;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * The creator and bookkeeper of column headers and column contents of the
 * XML structure view.
 * 
 */
public class XmlColumnBoss extends ColumnBoss {

    /**
     * Create a column header maker for columns that display XML files
     * 
     * @param sdView The diff view where the columns are created
     */
    public XmlColumnBoss(StructDeltaView sdView) {
        // Columns are built from XmlNode.umPROPS.
        super(sdView, XmlNode.umPROPS);
    }

    @Override
    protected TreeColumnEx createColumn(Tree tree, int style) {
        return new TreeColumnEx(tree, style);
    }

    /**
     * Resize the columns so that they share the role area width equally
     * 
     * @param columns   The columns of a role
     * @param wRoleArea The pixel width of the role area
     */
    public void resizeColumns(List<TreeColumnEx> columns, int wRoleArea) {
        
        // Integer division drops the remainder, so 1000 pixels over 3 columns gives 333 each and
        // leaves 1 pixel unused. An empty list throws ArithmeticException.
        int wRole = wRoleArea/columns.size();               
        for (TreeColumn column : columns) {
            // Widths are only set when they differ, which avoids a resize when nothing changed.
            if (column.getWidth() != wRole) {
                column.setWidth(wRole);
            }
        }
    }

    /**
     * Does nothing; the column widths are set by
     * {@link #resizeColumns(List, int)}.
     * 
     * @param role Ignored
     */
    @Override
    protected void initializeColumnWidths(Role role) {
    }
}
