package com.garmedor.ui.actions;

import com.garmedor.ui.DiffView;
import com.norvabex.ui.swt.IFocusNotifier;

import java.util.ResourceBundle;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Base for dropdown-menu actions that depend on focus within the diff view, tracked through {@link IFocusNotifier}.
 */
public abstract class FocusDropdownMenuAction extends DropdownMenuAction {

    private IFocusNotifier focusNotifier;

    /**
     * One listener instance is kept so it can be removed from the same notifier it was added to.
     */
    private final FocusListener onFocus = new FocusListener() {
        public void focusGained(FocusEvent e) {
            FocusDropdownMenuAction.this.focusGained();
        }
        public void focusLost(FocusEvent e) {
            FocusDropdownMenuAction.this.focusLost();
        }
    };

    public FocusDropdownMenuAction(
            ResourceBundle resourceBundle, String key, IWorkbenchWindow window) {
        super(resourceBundle, key, window);
    }
    
    @Override
    public void dispose() {
        try {
            // The focus listener is detached before the base class is disposed. The finally block
            // makes sure the base dispose still runs if detaching throws.
            setFocusNotifier(null); 
        } finally {
            super.dispose();
        }
    }
    
    /**
     * Subclasses can override to get notified when the linked focus notifier gains focus.
     * But careful: remember that this action is enabled and disabled to correspond with focus.
     */
    protected void focusGained() {
        updateState();
    }
    
    /**
     * Subclasses can override to get notified when the linked focus notifier loses focus.
     * But careful: remember that this action is enabled and disabled to correspond with focus.
     */
    protected void focusLost() {
        setEnabled(false);
    }

    /**
     * @return the {@link IFocusNotifier} from the {@link IWorkbenchPart}. Subclasses can override; default
     * returns the part's {@link DiffView} if it is a focus notifier, otherwise null.
     */
    public IFocusNotifier getFocusNotifier(final IWorkbenchPart part) {
        DiffView adapt = getDiffView(part);
        return adapt instanceof IFocusNotifier ? (IFocusNotifier) adapt: null;
    }
    
    /**
     * If the notifier is the same, nothing happens. This keeps the listener from being added
     * twice. A change first removes the listener from the old notifier and then adds it to the new
     * one, and null in either place is allowed.
     */
    private void setFocusNotifier(final IFocusNotifier source) {
        if(focusNotifier != source) {
            if(focusNotifier != null) {
                focusNotifier.removeFocusListener(onFocus);
            }
            focusNotifier = source;
            if(focusNotifier != null) {
                focusNotifier.addFocusListener(onFocus);
            }
        }
    }

    @Override
    protected void updateState() {
        DiffView dView = deltaView();
        // Enabled only while a diff view exists and has a focus role.
        setEnabled(dView != null && dView.getFocusRole() != null);
    }

    @Override
    protected void workbenchPartChanged(IWorkbenchPart activePart, IWorkbenchPart targetPart) {
        // Enable/disable as it is activated/deactivated and track focus events.
        setFocusNotifier(activePart == null ? null : getFocusNotifier(activePart));
        updateState();
    }
    
}
