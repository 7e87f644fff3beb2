/*
 * Keeps the save action's enablement in step with the active part. workbenchPartChanged moves a
 * property listener from the old part to the new one and re-evaluates. Any later property change
 * on the active part re-evaluates again through getSaveablePart.
 */
package com.garmedor.ui.actions;

import com.garmedor.internal.GarmeDorPlugin;

import java.util.ResourceBundle;

import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Save action that is enabled exactly when the active part is, or adapts to, an
 * {@link ISaveablePart}.
 */
public class BaseSaveAction extends PartEventAction {

    /**
     * Passes the plugin id, bundle, window, prefix and 1 on to PartEventAction.
     */
    public BaseSaveAction(ResourceBundle resBundle, String prefix, IWorkbenchWindow window) {
        super(GarmeDorPlugin.getPluginId(), resBundle, window, prefix, 1);
    }

    /**
     * Returns the active part itself when it implements ISaveablePart, otherwise asks it for an
     * adapter. The result is null when there is no active part or when the adapter lookup yields
     * none.
     */
    public final ISaveablePart getSaveablePart() {
        IWorkbenchPart activePart = activePart();
        if (activePart instanceof ISaveablePart) {
            return (ISaveablePart) activePart;
        } else if (activePart != null) {
            return activePart.getAdapter(ISaveablePart.class);
        } else {
            return null;
        }
    }

    @Override
    protected void updateState() {
        setEnabled(getSaveablePart() != null);
    }

    /** Re-evaluates the enablement when a property of the active part changes. */
    private final IPropertyListener onProp = new IPropertyListener() {
        @Override
        public void propertyChanged(Object source, int propId) {
            // The source is compared by identity, so events from a part that is no longer active
            // do not change enablement.
            if (activePart() == source) updateState();
        }
    };

    @Override
    protected void workbenchPartChanged(IWorkbenchPart newPart, IWorkbenchPart oldPart) {
        // Removing the listener from the old part before adding it to the new one keeps only the
        // current part notifying this action.
        if (oldPart != null) oldPart.removePropertyListener(onProp);
        if (newPart != null) newPart.addPropertyListener(onProp);
        // This runs even when newPart is null, which disables the action when no part is active.
        updateState();
    }

}
