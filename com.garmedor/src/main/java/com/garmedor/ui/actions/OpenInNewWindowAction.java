package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.ui.UIMsg;
import com.norvabex.eclipse.util.Logger;
import com.norvabex.util.IDisposable;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.WorkbenchException;

/**
 * Workbench action for opening an additional workbench window.
 */
public class OpenInNewWindowAction extends Action implements IDisposable
{

    /**
     * The workbench window; or <code>null</code> if this action has been 
     * <code>dispose</code>d.
     */
    private IWorkbenchWindow window;

    /**
     * Adaptable used as the page input for the workbench page to 
     * open, or <code>null</code> if the default input is to be used.
     */
    private IAdaptable pageInput;

    /**
     * Creates and returns a new <code>OpenInNewWindowAction</code> for the 
     * given workbench window.
     * 
     * @param window the window
     */
    public OpenInNewWindowAction(IWorkbenchWindow window) {
        // Only this constructor sets the id and binds the action to the workbench new-window
        // command; the two-argument form leaves both unset.
        this(window, null);
        setId("openNewWindow");//$NON-NLS-1$
        setActionDefinitionId("org.eclipse.ui.window.newWindow");//$NON-NLS-1$
    }

    /**
     * Creates and returns a new <code>OpenInNewWindowAction</code> for the 
     * given workbench window.
     * 
     * @param window the window
     * @param input the default page input for this window, or 
     * <code>null</code> if none
     */
    public OpenInNewWindowAction(IWorkbenchWindow window, IAdaptable input) {
        super(UIMsg.OpenInNewWindowAction_text, AS_PUSH_BUTTON);
        // A window is required because run and the help setup use it; it becomes null only through
        // dispose.
        if (window == null) {
            throw new IllegalArgumentException();
        }
        this.window = window;
        setToolTipText(UIMsg.OpenInNewWindowAction_toolTip);
        this.pageInput = input;
         
        window.getWorkbench().getHelpSystem().setHelp(this, 
                "org.eclipse.ui.open_new_window_action_context");//$NON-NLS-1$
    }
    
    /* (non-Javadoc)
     * Method declared on IDisposable.
     */
    public void dispose() {
        // After disposal run returns early, so repeated or late invocations do nothing.
        window = null;        
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    public void run() {
        if (window == null) {
            // action has been disposed
            return;
        }
		try {
			String perspectiveId = null;
			IWorkbenchPage page = window.getActivePage();
			// With no active page, or a page without a perspective, the registry's default
			// perspective is used.
			if (page == null || page.getPerspective() == null) {
				IPerspectiveRegistry reg = window.getWorkbench().getPerspectiveRegistry();
				perspectiveId = reg.getDefaultPerspective();
			} else {
				perspectiveId = page.getPerspective().getId();
			}
			
			// State is saved first, so it is written even if opening the window then fails.
			App.instance().stateBoss().saveState();
			window.getWorkbench().openWorkbenchWindow(perspectiveId,
				pageInput);
		} catch (WorkbenchException e) {
			// Failures are logged here rather than rethrown, so run always returns normally.
			Logger.handleStatus(e.getStatus(),
				UIMsg.OpenInNewWindowAction_errTitle + ": " + e.getMessage(), 
				2);
		}
    }
    
    /** 
     * Sets the default page input for workbench pages opened by this action.
     * <p>
     * The default is <code>null</code> (no default page input).
     * </p>
     * 
     * @param input the default page input, or <code>null</code>
     */
    public void setPageInput(IAdaptable input) {
        this.pageInput = input;
    }
}
