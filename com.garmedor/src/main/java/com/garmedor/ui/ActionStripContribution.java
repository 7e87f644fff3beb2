package com.garmedor.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Tool bar contribution hosting an {@link ActionStripCanvas} for the given actions.
 */
public class ActionStripContribution extends ControlContribution {

    /**
     * Contribution id under which the tool bar manager finds this item.
     */
    public static final String ID = "com.garmedor.ui.actionStrip";

    private final List<IAction> actions;

    public ActionStripContribution(List<IAction> actions) {
        super(ID);
        // Copied so later changes to the caller's list do not change the actions handed to the
        // canvas.
        this.actions = new ArrayList<>(actions);
    }

    @Override
    protected Control createControl(Composite parent) {
        return new ActionStripCanvas(parent, actions);
    }

    /** Sizes the tool item to the strip's usable width ({@link ActionStripCanvas#widthToUse()}). */
    @Override
    protected int computeWidth(Control control) {
        // The tool item starts at the clamped width, so the strip fits the folder from the first
        // layout and does not crowd it.
        return control instanceof ActionStripCanvas
                ? ((ActionStripCanvas) control).widthToUse()
                : super.computeWidth(control);
    }
}
