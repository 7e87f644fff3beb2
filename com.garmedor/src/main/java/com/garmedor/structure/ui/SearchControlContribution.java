/*
 * Puts a single-line search text with search and cancel icons into a tool bar and connects it,
 * together with that tool bar, to a TreeFilter. The text returned is the control that the tool bar
 * shows.
 */
package com.garmedor.structure.ui;

import com.garmedor.structure.TreeFilter;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * The search field of a structure view's tool bar, connected to the view's tree filter.
 */
public class SearchControlContribution extends ControlContribution {

    private final TreeFilter filter;
    private final IToolBarManager toolBar;

    public SearchControlContribution(TreeFilter filter, IToolBarManager toolBar) {
        super("searchControlContribution");
        this.filter = filter;
        this.toolBar = toolBar;
    }

    @Override
    protected Control createControl(Composite parent) {
        Text text = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        // The filter is connected again each time the control is created, so a rebuilt tool bar
        // gets a newly connected field.
        filter.connectSearchControl(toolBar, text, true);
        return text;
    }

    @Override
    protected int computeWidth(Control control) {
        // The field is at least 160 pixels wide, and a larger computed width is kept; for example,
        // a computed 120 gives 160 and a computed 200 stays 200.
        return Math.max(160, super.computeWidth(control));
    }
}
