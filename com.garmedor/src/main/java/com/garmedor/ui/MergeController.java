/*
 * Serves as the abstract controller for a MergeViewer, built on ActionController, and casts
 * getViewer() to MergeViewer throughout, so the viewer passed in must be one. makeActions builds
 * the swap, save, print, report, copy, navigation and layout actions, passing each to addAction,
 * then wires the viewer's goto buttons. A single Alerts object is created on first use and
 * notified whenever the input really changes. Subclasses supply copyFrom, createMergeTree and
 * mergeNonConflicting, and may override mergeDiff.
 */
package com.garmedor.ui;

import com.garmedor.ICompositeInput;
import com.garmedor.IInput;
import com.garmedor.IMergeTree;
import com.garmedor.Messages;
import com.garmedor.Role;
import com.garmedor.SaveAs;
import com.garmedor.interfaces.IReplaceable;
import com.garmedor.ui.actions.Compare2WayHorizontalAction;
import com.garmedor.ui.actions.Compare2WayVerticalAction;
import com.garmedor.ui.actions.Compare3WayAncestorOnTopAction;
import com.garmedor.ui.actions.Compare3WayHorizontalAction;
import com.garmedor.ui.actions.Compare3WayVerticalAction;
import com.garmedor.ui.actions.ComparisonSummaryAction;
import com.garmedor.ui.actions.CopyFromAction;
import com.garmedor.ui.actions.CopyFromMenuLeftAction;
import com.garmedor.ui.actions.CopyFromMenuRightAction;
import com.garmedor.ui.actions.CreatePatchAction;
import com.garmedor.ui.actions.GotoDiffAction;
import com.garmedor.ui.actions.GotoEditAction;
import com.garmedor.ui.actions.MergeNonConflictingAction;
import com.garmedor.ui.actions.MergeOperation;
import com.garmedor.ui.actions.PageSetupAction;
import com.garmedor.ui.actions.PrintAction;
import com.garmedor.ui.actions.PrintPreviewAction;
import com.garmedor.ui.actions.ReportAction;
import com.garmedor.ui.actions.SaveAsAction;
import com.garmedor.ui.actions.SwapMenuAction;
import com.norvabex.ObjectHelper;
import com.norvabex.util.OSHelper;

import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.Viewer;

public abstract class MergeController extends ActionController {
	/**
	 * Created lazily by alerts(), so it stays null until that method is first called; subclasses
	 * reading the field directly should go through alerts() instead.
	 */
	protected Alerts alerts;
	
	public MergeController(Viewer viewer) {
		super(viewer);
	}
	
	/**
	 * Returns the same instance on every call after the first; there is no locking, so two threads
	 * calling it at once could each create one.
	 */
	public Alerts alerts() {
		if (alerts == null) {
			alerts = new Alerts(this);
		}
		return alerts;
	}
	
	/**
	 * True only when the viewer is three-way and hasDiffs(-1) reports differences; a two-way
	 * comparison always gives false.
	 */
	public boolean canMergeNonConflicting() {
		MergeViewer viewer = (MergeViewer) getViewer();
		if (viewer.isThreeWay() && viewer.hasDiffs(-1)) {			
			return true;
		}
		return false;
	}
	
	/** 
	 * Copies content from one side to another.
	 * @param from
	 * @param to
	 * @param extended
	 * @param adaptable
	 */
	public abstract void copyFrom(Role from, Role to, boolean extended, IReplaceable adaptable);
	
	/** 
	 * Creates the merge tree for this comparison.
	 */
	public abstract IMergeTree createMergeTree();
	
	@Override
    public ICompositeInput getInput() {
		return (ICompositeInput) super.getInput();
	}
	
	/**
	 * Reads only triad 0 of the composite input, so inputs in later triads are never returned
	 * here.
	 */
	public IInput getSubInput(Role role) {
		return getInput().input(0, role);
	}
	
	/**
	 * Initialize the goto diff buttons with the appropriate actions
	 */
	private void initGotoButtons() {
		GotoDiffButton button;
		// Either button may be absent; a null result for direction 1 or -1 just skips that button.
		button = ((MergeViewer)getViewer()).getGotoButton(1);
		if (button != null) {
			button.initialize(getAction("nextDiff")); //$NON-NLS-1$
		}
		button = ((MergeViewer)getViewer()).getGotoButton(-1);
		if (button != null) {
			button.initialize(getAction("previousDiff")); //$NON-NLS-1$
		}
	}
	
	
	@Override
    public void inputChanged(Object input, Object oldInput) {
		super.inputChanged(input, oldInput);
		// Alerts are told only when the new input differs from the old one, so setting the same
		// input again leaves them as they are.
		if (! ObjectHelper.equals(input, oldInput)) {
			alerts().inputChanged();
		}
	}
	
    public boolean isThreeWay() {
        return ((MergeViewer)getViewer()).isThreeWay();
    }
	
	
	@Override
	protected void makeActions() {
		MergeViewer viewer = (MergeViewer) getViewer();
		// This one bundle is shared by most actions; PrintAction, PrintPreviewAction and
		// GotoEditAction are built without it.
		ResourceBundle enBundle = Messages.getBundleForConstructedKeys();
		
		// Swap actions
		addAction(new SwapMenuAction(enBundle, 0, viewer));
		addAction(new SwapMenuAction(enBundle, 1, viewer));
		
		// File actions
		addAction(new SaveAsAction(enBundle, window, SaveAs.LOCAL));
		addAction(new SaveAsAction(enBundle, window, SaveAs.REMOTE));
		addAction(new PageSetupAction(enBundle, viewer));
		addAction(new PrintAction(viewer));
		addAction(new PrintPreviewAction(viewer));
		addAction(new ComparisonSummaryAction(enBundle, viewer));
		addAction(new CreatePatchAction(enBundle, viewer));
		addAction(new ReportAction(enBundle, 1, viewer));
		addAction(new ReportAction(enBundle, 2, viewer));
		
		// Merge Actions
		addAction(new MergeNonConflictingAction(enBundle, viewer));
        
        // Copy Actions
        addAction(new CopyFromAction(enBundle, window, true));
        addAction(new CopyFromAction(enBundle, window, false));        

        // Merge Actions
        boolean extended = false;
        // Eight copy menu actions result: left and right, for indexes 0 and 1, once with extended
        // false and once with extended true.
        addAction(new CopyFromMenuLeftAction(enBundle, 0, viewer,  extended));
        addAction(new CopyFromMenuLeftAction(enBundle, 1, viewer, extended));
        
        addAction(new CopyFromMenuRightAction(enBundle, 0, viewer,  extended));
        addAction(new CopyFromMenuRightAction(enBundle, 1, viewer, extended));
        
        // and again in extended mode
        extended = true;
        addAction(new CopyFromMenuLeftAction(enBundle, 0, viewer,    extended));
        addAction(new CopyFromMenuLeftAction(enBundle, 1, viewer,    extended));
        
        addAction(new CopyFromMenuRightAction(enBundle, 0, viewer, extended));
        addAction(new CopyFromMenuRightAction(enBundle, 1, viewer,  extended));
        
        // Reset so the first pair of goto diff actions is created in non-extended mode.
        extended = false;
        
		// Next and previous difference and edit actions
            addAction(new GotoDiffAction(enBundle, 1, viewer, extended));
			addAction(new GotoDiffAction(enBundle, -1, viewer, extended));
			// On Cocoa a second, extended pair is added, giving four GotoDiffActions there and two
			// elsewhere.
			if (OSHelper.IS_COCOA) {
				extended = true;
				addAction(new GotoDiffAction(enBundle, 1, viewer, extended));
				addAction(new GotoDiffAction(enBundle, -1, viewer, extended));
			}

		// Runs after the GotoDiffActions are added, looking up the actions named nextDiff and
		// previousDiff for the buttons.
		initGotoButtons();
		addAction(new GotoEditAction(1, viewer));
		addAction(new GotoEditAction(-1, viewer));
		
		// Show all panes at once actions
		addAction(new Compare2WayVerticalAction(enBundle, viewer));
		addAction(new Compare3WayVerticalAction(enBundle, viewer));
		addAction(new Compare2WayHorizontalAction(enBundle, viewer));
		addAction(new Compare3WayHorizontalAction(enBundle, viewer));
		addAction(new Compare3WayAncestorOnTopAction(enBundle, viewer));
	}

	/**
	 * A no-op here; subclasses that support merging a single difference override it.
	 */
	public void mergeDiff(Role from, Role to, MergeOperation operation) {
		// base class does nothing
	}
	
	public abstract void mergeNonConflicting(IProgressMonitor monitor);
}
