/*
 * Runs one 2-way synchronization over the whole folder comparison, with the sync kind and the
 * order of the two roles chosen by the op. After the sync, the op is stored on the view's input
 * and the trees are filled again from the changed model. The op also gives the action its id.
 */
package com.garmedor.structure.ui;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.script.Role;
import com.garmedor.script.SyncOp;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.Sync2WayOp;
import com.garmedor.ui.actions.ResourceAction;
import com.norvabex.io.NullSyncProgressMonitor;

import java.util.Set;

/**
 * Mirrors or updates the whole 2-way folder comparison, as its {@link Sync2WayOp} says; the texts
 * come from the op's action name prefix.
 */
public class Sync2WayAction extends ResourceAction {

    private final StructDeltaView sdView;
    private final Sync2WayOp op;

    public Sync2WayAction(StructDeltaView sdView, Sync2WayOp op) {
        super(GarmeDorPlugin.getPluginId(), StructMsg.constructedKeyBundle(), op.actionPrefix());
        this.sdView = sdView;
        this.op = op;
        setId(op.actionId());
    }

    @Override
    public void run() {
        IStructDeltaModel sdModel = sdView.structModel();
        // Without a model or a root node there is nothing to synchronize, so no op is stored and
        // no refresh happens.
        if (sdModel == null || sdModel.getRoot() == null) {
            return;
        }
        // Passing just the root makes the sync cover every node below it.
        Set<IDiffNode> all = Set.of(sdModel.getRoot());
        switch (op) {
            case MIRROR_TO_ONE:
                sdModel.synchronize(SyncOp.MIRROR, all, Role.REF, Role.ONE, new NullSyncProgressMonitor());
                break;
            case MIRROR_TO_REF:
                sdModel.synchronize(SyncOp.MIRROR, all, Role.ONE, Role.REF, new NullSyncProgressMonitor());
                break;
            case UPDATE_ONE:
                sdModel.synchronize(SyncOp.UPDATE, all, Role.REF, Role.ONE, new NullSyncProgressMonitor());
                break;
            case UPDATE_REF:
                sdModel.synchronize(SyncOp.UPDATE, all, Role.ONE, Role.REF, new NullSyncProgressMonitor());
                break;
            // Any op other than the four listed runs UPDATE_BOTH, with REF given first.
            default:
                sdModel.synchronize(SyncOp.UPDATE_BOTH, all, Role.REF, Role.ONE, new NullSyncProgressMonitor());
                break;
        }
        // The op is stored only after the sync call returns.
        sdView.getInput().setSync2WayOp(op);
        sdView.refresh();
    }

    @Override
    public void dispose() {
    }
}
