/*
 * Licensed push-button action that merges all non-conflicting changes in a DeltaView's model. It
 * is available only in editions that have the three-way capability. update() enables it only when
 * the license holds and the model reports that such a merge is possible. The constructor's toolBar
 * flag selects between a toolbar look and a menu look.
 */
package com.garmedor.ui.actions;

import com.garmedor.Capability;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.DeltaView;
import com.norvabex.util.IDisposable;
import com.norvabex.util.OS;

import java.util.ResourceBundle;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.texteditor.IUpdate;

public class MergeNonConflictsAction extends LicensedAction implements IUpdate, IDisposable {
    private DeltaView view;
    
    /**
     * Yields the controller's viewer control only when a viewer exists and its control is present
     * and not disposed; otherwise it yields null.
     */
    public static Control getControl(DeltaActionController ctrl) {
        final Viewer viewer = ctrl.view();
        if (viewer != null) {
            final Control control = viewer.getControl();
            if (control != null && !control.isDisposed())
                return control;
        }
        return null;
    }
    
    
    public MergeNonConflictsAction(ResourceBundle bundle, DeltaView view, boolean toolBar) {
        super(GarmeDorPlugin.getPluginId(), bundle, "MergeNonConflictsAction.", AS_PUSH_BUTTON,
                Capability.THREE_WAY.editions());
        
        // Toolbar form: its own id and label and a 32-pixel image. The disabled image is skipped
        // on OSX.
        if (toolBar) {
            setId("mergeNonConflictsTB");
            setText(Msg.MergeNonConflictsAction_textToolBar);
            setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.MERGE_NON_CONFLICTS_32()));
            if (!OS.OSX) {
                setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.MERGE_NON_CONFLICTS_32_DL()));
            }
        } else {
            setId("mergeNonConflicts");
            // In menus, OSX gets no image, and other platforms get the small icon.
            setImageDescriptor(OS.OSX ? null : ImageCache.getImageDescriptor(ImageConst.MERGE_NON_CONFLICTS()));
        }
        
        setActionDefinitionId("com.garmedor.ui.edit.mergeNonConflicts");
        
        if (OS.OSX) {
            setToolTipText(Msg.MergeNonConflictsAction_toolTipOSX);
        }
        
        this.view = view;
    }
    
    
    @Override
    public void dispose() {
        // After this call, run and update must not be invoked, because both read the view.
        view = null;
    }
    
    @Override
    public void run() {
        view.deltaModel().mergeNonConflicts();
    }
    
    @Override
    public void update() {
        setEnabled(isLicensed() && view.deltaModel().canMergeNonConflicts());
    }    
    
}
