/*
 * Builds SWT dialog layouts from GridLayout composites, labels, separators and spinners, and
 * centers one shell over another. Indent sizes are dialog units converted to pixels with the
 * dialog font's metrics, which are measured once on first use and cached in a static field. Both
 * indent constants are computed while the class initializes. The first use of this class must
 * therefore happen where UiUtil.display() returns a usable display.
 */
package com.norvabex.ui;

import com.garmedor.PrefKey;
import com.garmedor.ui.UiUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * Utility class to build dialog layouts.
 */
public final class DialogUtil {

    /**
     * Cached metrics of the dialog font, null until the first DLU conversion fills them. The field
     * has no initializer, so the value set while HORIZONTAL_INDENT is computed is kept for later
     * calls.
     */
    private static FontMetrics fontMetrics;

    /**
     * Indent of 11 horizontal dialog units (7 plus 4). Each part is converted on its own, so
     * rounding applies to each part separately.
     */
    public static final int HORIZONTAL_INDENT = convertDLUsToPixels(7, true) +
                                                convertDLUsToPixels(4, true);

    /**
     * Vertical indent of 7 dialog units, also used as the height hint of the separators made by
     * insertSeparator.
     */
    public static final int VERTICAL_INDENT = convertDLUsToPixels(7, false);
    
    /**
     * Centers a {@link Shell} in its parent's bounds. 
     * 
     * @param parent Background {@link Shell}
     * @param center {@link Shell} to center 
     */
    public static void centerInParent(Shell parent, Shell center) {
        Rectangle parentB = parent.getBounds();
        Rectangle centerB = center.getBounds();
        // Offsets are added to the parent's origin. For example, a parent at x 100 with width 800
        // and a child of width 400 gives x = (800 - 400) / 2 + 100 = 300. A child wider than the
        // parent is placed left of the parent's edge.
        int x = ((parentB.width - centerB.width) / 2) + parentB.x;
        int y = ((parentB.height - centerB.height) / 2) + parentB.y;
        center.setLocation(new Point(x,y));
    }
    
    private static int convertDLUsToPixels(int dlus, boolean horizontal) {
        // A GC is needed to read font metrics, so the font is measured only once. The GC is
        // disposed right after to free its native resources, while the metrics object stays
        // cached.
        if (fontMetrics == null) {
            GC gc = new GC(UiUtil.display());
            gc.setFont(JFaceResources.getDialogFont());
            fontMetrics = gc.getFontMetrics();
            gc.dispose();
        }
        
        return horizontal
                   ? Dialog.convertHorizontalDLUsToPixels(fontMetrics, dlus)
                   : Dialog.convertVerticalDLUsToPixels(fontMetrics, dlus);
    }
    
    /**
     * Creates a <code>Composite</code> with layout <code>GridLayout</code> with <code>numColumns
     * </code> columns.
     */
    public static Composite createComposite(Composite parent, int numColumns, int style, boolean indented) {
        GridLayout layout = new GridLayout();
        layout.numColumns = numColumns;
        // Zero margins and zero vertical spacing let the children line up with the parent's other
        // controls.
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        // An indented composite shifts its first column and the gap between columns by the same
        // HORIZONTAL_INDENT.
        if (indented) {
            layout.marginLeft = HORIZONTAL_INDENT;
            layout.horizontalSpacing = HORIZONTAL_INDENT;
        } // if
        final Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(layout);
        // style is passed to GridData as its style bits.
        comp.setLayoutData(new GridData(style));
        return comp;
    }
    
    /**
     * Creates a <code>Composite</code> whose children are indented.
     */
    public static Composite createIndentComposite(Composite parent, int numColumns, int style) 
    {
        GridLayout layout = new GridLayout();
        layout.numColumns = numColumns;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        // Unlike createComposite with indented set, this keeps the GridLayout default vertical
        // spacing.
        layout.marginLeft = HORIZONTAL_INDENT;
        layout.horizontalSpacing = HORIZONTAL_INDENT;

        final Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(layout);
        comp.setLayoutData(new GridData(style));

        return comp;
    }

    /**
     * Creates a <code>Composite</code> that matches the characteristics of a composite from a
     * dialog page.
     */
    public static Composite createPageComposite(Composite parent) {
        // Keeps the GridLayout defaults: one column, with default margins and spacing.
        GridLayout layout = new GridLayout();
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(layout);
        comp.setLayoutData(new GridData());
        return comp;
    }
    
    public static Spinner createSpinner(Composite parent, PrefKey prefKey, int max, SelectionListener listener) {
        Spinner spn = new Spinner(parent, SWT.BORDER);
        // The preference key is stored as the widget's data, so a shared listener can tell which
        // preference this spinner edits.
        spn.setData(prefKey);
        spn.setMaximum(max);
        spn.addSelectionListener(listener);
        return spn;
    }
    
    public static void enableControls(Control[] controls, boolean enable) {
        // A null array or a null element throws a NullPointerException. An empty array does
        // nothing.
        for (Control c : controls) {
            c.setEnabled(enable);
        } // for
    }
    
    public static void insertLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.NONE);
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
        label.setText(text);
        label.setLayoutData(data);
    }
    
    public static Composite insertLabelSeparator(Composite parent, String separateLabelText) {
        return insertLabelSeparator(parent, separateLabelText, 1);
    }
    
    public static Composite insertLabelSeparator(Composite parent, String separateLabelText, int horizontalSpan) {
        // Create separator group:
        Composite labelTextSep = new Composite(parent, SWT.NONE);
        GridLayout glayout = new GridLayout();
        glayout.numColumns = 2;
        glayout.marginWidth = 0;
        glayout.marginHeight = 0;
        glayout.verticalSpacing = 0;
        labelTextSep.setLayout(glayout);
        // The group spans horizontalSpan columns of the parent's grid and fills its width, so the
        // separator line inside has room to stretch.
        GridData gData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gData.horizontalSpan = horizontalSpan;
        labelTextSep.setLayoutData(gData);

        // Create label:
        Label label = new Label(labelTextSep, SWT.NONE);
        // The label takes only its own width, and the second column, which holds the line, grabs
        // the rest.
        label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        label.setText(separateLabelText);

        // Create separator line:
        Label sep = new Label(labelTextSep, SWT.SEPARATOR | SWT.HORIZONTAL);
        sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        return labelTextSep;
    }
    
    public static Label insertSeparator(Composite parent) {
        return insertSeparator(parent, 1);
    }
    
    public static Label insertSeparator(Composite parent, int horizontalSpan) {
        Label spaceSeparator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
        // The height hint gives the separator VERTICAL_INDENT pixels of height in the grid.
        data.heightHint = VERTICAL_INDENT;
        data.horizontalSpan = horizontalSpan;
        spaceSeparator.setLayoutData(data);
        return spaceSeparator;
    }
    
    public static Label insertSpace(Composite parent) {
        return insertSpace(parent, false);
    }
    
    public static Label insertSpace(Composite parent, boolean empty) {
        return insertSpace(parent, empty, 1);
    }
    
    public static Label insertSpace(Composite parent, boolean empty, int horizontalSpan) {
        Label space = new Label(parent, SWT.NONE);
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
        data.horizontalSpan = horizontalSpan;
        // When empty is false, the label is collapsed to zero width and height hints. When empty
        // is true, it keeps the default size of a blank label and so takes up room.
        if (!empty) {
            data.heightHint = 0;
            data.widthHint = 0;
        } // if
        space.setLayoutData(data);
        return space;
    }
    
    public static void removeControlFromTabOrder(Control control, Composite parent) {
        // Controls are compared by identity, and every occurrence of control is dropped. If
        // control is not in the list, the same list is set again. The result is installed as an
        // explicit tab list on parent.
        Control[] tabControls = parent.getTabList();
        List<Control> tabControlList = new ArrayList<Control>();
        for (int i = 0; i < tabControls.length; i++) {
            if (tabControls[i] != control) {
                tabControlList.add(tabControls[i]);
            }
        }
        // The array is sized to the filtered list, so toArray fills it rather than allocating a
        // new one.
        tabControls = new Control[tabControlList.size()];
        parent.setTabList(tabControlList.toArray(tabControls));
    }
    
    // constructors ------------------------------------------------------------------------------

    private DialogUtil() {}

}
