/*
 * Abstract base for licensed push-button actions bound to one DeltaView and a non-negative index
 * that subclasses read. It holds the view until dispose clears it, and after that source() yields
 * null.
 */
package com.garmedor.ui.actions;

import com.garmedor.Addon;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;

import java.util.EnumSet;
import java.util.ResourceBundle;

/**
 * Base class for licensed menu actions bound to a delta view.
 */
public abstract class MenuAction extends LicensedAction {
    private DeltaView dView;
    protected final int index;
    
    /**
     * Rejects a null view and a negative index before storing either, so a subclass never sees an
     * unset view while the action is live.
     */
    public MenuAction(ResourceBundle bundle, String keyPrefix, int index, DeltaView dView) {
        super(GarmeDorPlugin.getPluginId(), bundle, keyPrefix, AS_PUSH_BUTTON);
        if (dView == null)
            throw new NullPointerException("dView");
        if (index < 0)
            throw new IllegalArgumentException("index");
        
        this.index = index;
        this.dView = dView;
    }
    
    /**
     * Also limits the action to the given editions, and here the index must be 0 or 1.
     */
    public MenuAction(ResourceBundle bundle, String keyPrefix, int index, EnumSet<Addon.Edition> availableIn, DeltaView dView) {
        super(GarmeDorPlugin.getPluginId(), bundle, keyPrefix, AS_PUSH_BUTTON, availableIn);
        if (dView == null)
            throw new NullPointerException("dView");
        if (index < 0 || index > 1)
            throw new NullPointerException("index");
        
        this.index = index;
        this.dView = dView;
    }
    
    protected final DeltaView deltaView() {
        return dView;
    }
    
    @Override
    public void dispose() {
        dView = null;
    }
    
    /** Convenience method. */
    protected Role source() {
        // Null once dispose has run, so callers must handle a missing role.
        return (dView != null) ? dView.getFocusRole() : null;
    }
    
}
