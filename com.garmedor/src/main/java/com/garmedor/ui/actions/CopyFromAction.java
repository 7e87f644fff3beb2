/*
 * Drives a copy-from-side command whose work is done by up to four per-destination menu actions
 * (copy and move to each of two destinations) bound to the merge viewer of the current workbench
 * part. When the part changes, workbenchPartChanged rebinds the viewer through setViewer, which
 * moves the selection listener and drops the cached menu actions. getMenuActions then rebuilds
 * them lazily for the new viewer. The action is enabled when any menu action is enabled after its
 * update, and a run executes the first enabled one in array order.
 */
package com.garmedor.ui.actions;

import com.garmedor.ImageCache;
import com.garmedor.ImageConstants;
import com.garmedor.Messages;
import com.garmedor.Role;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.MergeViewer;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.OSHelper;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.IUpdate;

public class CopyFromAction extends PartEventAction implements IUpdate {

	/**
	 * Returns every role except source, in Role.values() order, or an empty array when source sits
	 * on the side opposite the one asked for. For example, with left=true, source SECOND gives
	 * NO_ROLES, while source FIRST gives all roles but FIRST. ANCESTOR never yields the empty
	 * array.
	 */
	public static Role[] getPossibleDestinations(Role source, boolean left) {
		assert source != null : "source";
		if (source != Role.ANCESTOR
				&& ((left && source == Role.SECOND) || (!left && source == Role.FIRST))) {
			return NO_ROLES;
		}

		Role[] roles = new Role[Role.count() - 1];
		int i = 0;
		for (Role role : Role.values()) {
			if (source != role) {
				roles[i++] = role;
			}
		}

		return roles;
	}

	/**
	 * Shared empty result, so the empty case allocates nothing.
	 */
	private static final Role[] NO_ROLES = new Role[0];

	private final boolean left;
	private CopyFromMenuAction[] menuActions;
	private MergeViewer viewer;
	private final ISelectionChangedListener selectionListener = new CopyFromSelectionListener(
			this);

	public CopyFromAction(ResourceBundle bundle, IWorkbenchWindow window,
			boolean left) {
		// The key prefix depends on the side, and the last argument is passed as 1 to the
		// superclass.
		super(GarmeDorPlugin.getPluginId(), bundle, window,
				left ? "CopyFromLeftAction." : "CopyFromRightAction.",
				1);

		this.left = left;

		// The 24-pixel image is set only on Cocoa; other platforms keep whatever the superclass
		// assigned.
		if (OSHelper.IS_COCOA) {
			setImageDescriptor(ImageCache.getImageDescriptor(left ? ImageConstants.COPY_FROM_LEFT_24
					: ImageConstants.COPY_FROM_RIGHT_24));
		}
		setId(left ? ActionIds.COPY_FROM_LEFT : ActionIds.COPY_FROM_RIGHT);
		setActionDefinitionId(left ? "com.garmedor.ui.edit.copyFromLeft"
				: "com.garmedor.ui.edit.copyFromRight");
	}

	@Override
	public void dispose() {
		// Detaching the viewer sits in try so super.dispose still runs if detaching throws.
		try {
			setViewer(null);
		} finally {
			super.dispose();
		}
	}

	/**
	 * Disposes each non-null cached menu action. The finally block clears the cache even if a
	 * dispose throws, so the next getMenuActions call rebuilds it.
	 */
	private void disposeMenuActions() {
		if (menuActions != null) {
			try {
				for (int i = 0; i < menuActions.length; i++) {
					CopyFromMenuAction menuAction = menuActions[i];
					if (menuAction != null) {
						menuAction.dispose();
					}
				}
			} finally {
				menuActions = null;
			}
		}
	}

	/**
	 * Always returns a fresh five-slot array. Slots 0 and 1 copy to destination index 0 and 1,
	 * slot 2 is left null, and slots 3 and 4 move. With no viewer, all slots are null. The actions
	 * are built once per viewer and cached as a clone, and later calls copy that cache, so callers
	 * cannot alter the cached array.
	 */
	protected IAction[] getMenuActions() {
		CopyFromMenuAction[] newMenuActions = new CopyFromMenuAction[5];
		MergeViewer mergeViewer = viewer;
		if (mergeViewer == null) {
			return newMenuActions;
		}

		if (menuActions == null) {
			ResourceBundle bundle = Messages.getBundleForConstructedKeys();
			if (left) {
				newMenuActions[0] = new CopyFromMenuLeftAction(bundle, 0,
						mergeViewer, false);
				newMenuActions[1] = new CopyFromMenuLeftAction(bundle, 1,
						mergeViewer, false);
				newMenuActions[2] = null;
				newMenuActions[3] = new CopyFromMenuLeftAction(bundle, 0,
						mergeViewer, true);
				newMenuActions[4] = new CopyFromMenuLeftAction(bundle, 1,
						mergeViewer, true);
			} else {
				newMenuActions[0] = new CopyFromMenuRightAction(bundle, 0,
						mergeViewer, false);
				newMenuActions[1] = new CopyFromMenuRightAction(bundle, 1,
						mergeViewer, false);
				newMenuActions[2] = null;
				newMenuActions[3] = new CopyFromMenuRightAction(bundle, 0,
						mergeViewer, true);
				newMenuActions[4] = new CopyFromMenuRightAction(bundle, 1,
						mergeViewer, true);
			}

			menuActions = newMenuActions.clone();
		} else {
			System.arraycopy(menuActions, 0, newMenuActions, 0,
					menuActions.length);
		}

		return newMenuActions;
	}

	/**
	 * Looks up the merge viewer through the part's adapter. It returns null when the part is null
	 * or offers no MergeViewer.
	 */
	protected MergeViewer getMergeViewer(IWorkbenchPart part) {
		if (part != null) {
			MergeViewer result = (MergeViewer) part
					.getAdapter(MergeViewer.class);
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	protected boolean isLeft() {
		return left;
	}

	@Override
	public void runWithEvent(Event event) {
		if (event.widget instanceof ToolItem) {
			// For toolbar clicks, stateMask is replaced with the modifier KeyUtil reports, so
			// that later confirm-override checks see the right keys.
			event.stateMask = KeyUtil.getModifier(event.widget, true);
		}

		// Each action is updated before its enabled check, so the first currently enabled action
		// runs and the loop stops there. Null slots are skipped.
		IAction[] actions = getMenuActions();

		if (actions != null) {
			for (int i = 0; i < actions.length; i++) {
				IAction action = actions[i];

				if (action instanceof IUpdate) {
					((IUpdate) action).update();
				}

				if (action != null && action.isEnabled()) {
					action.runWithEvent(event);
					return;
				}
			}
		} else {
			run();
		}
	}

	/**
	 * A no-op when the viewer is unchanged. Otherwise the listener moves from the old viewer to
	 * the new one, and the cached menu actions are disposed because each one was built against the
	 * old viewer.
	 */
	private void setViewer(MergeViewer newViewer) {
		if (viewer != newViewer) {
			if (viewer != null) {
				viewer.removeSelectionChangedListener(selectionListener);
			}

			disposeMenuActions();
			viewer = newViewer;

			if (viewer != null) {
				viewer.addSelectionChangedListener(selectionListener);
			}
		}
	}

	@Override
	public void update() {
		updateState();
	}

	@Override
	protected void updateState() {
		// Null slots fail the instanceof check, so with no viewer every slot is skipped and the
		// action ends disabled.
		boolean shouldBeEnabled = false;
		for (IAction action : getMenuActions()) {
			if (action instanceof IUpdate) {
				((IUpdate) action).update();
				if (action.isEnabled()) {
					shouldBeEnabled = true;
					break;
				}
			}
		}
		setEnabled(shouldBeEnabled);
	}

	@Override
	protected void workbenchPartChanged(IWorkbenchPart part) {
		// The viewer is rebound from getWorkbenchPart() before super runs, so anything super
		// triggers sees the new viewer.
		setViewer(getMergeViewer(getWorkbenchPart()));
		super.workbenchPartChanged(part);
	}

}
