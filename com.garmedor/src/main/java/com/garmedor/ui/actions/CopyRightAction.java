/*
 * Builds the copy-to-right action for the toolbar or the menu, and builds and caches its dropdown
 * entries once a delta view is active.
 */
package com.garmedor.ui.actions;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.ui.DeltaView;
import com.norvabex.util.OS;

import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchWindow;

public class CopyRightAction extends CopyAction
{
	public CopyRightAction(ResourceBundle bundle, IWorkbenchWindow window, boolean toolBar)
	{
		super(bundle, window, toolBar, "CopyRightAction."); //$NON-NLS-1$

		// The 32-pixel image is set only when OS.COCOA is true.
		if (OS.COCOA)
		{
			setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COPY_RIGHT_32()));
		}
		setId(toolBar ? "copyRightTB" : "copyRight"); //$NON-NLS-1$ //$NON-NLS-2$
		setActionDefinitionId("com.garmedor.ui.edit.copyRight"); //$NON-NLS-1$
	}

	@Override
	protected IAction[] getMenuActions()
	{
		DeltaView dView = deltaView();
		// With no active delta view nothing is built, so the cached array, null before the first
		// build, is returned and building is tried again on a later call.
		if (dView == null)
		{
			return menuActions;
		}
		if (menuActions == null)
		{
			// Five slots: copy entries for index 0 and 1, a null slot, then move entries for index
			// 0 and 1.
			CopyMenuAction[]	actions = new CopyMenuAction[5];
			ResourceBundle		bundle = Msg.constructedKeyBundle();
			actions[0] = new CopyRightMenuAction(bundle, 0, dView, false);
			actions[1] = new CopyRightMenuAction(bundle, 1, dView, false);
			actions[2] = null;
			actions[3] = new CopyRightMenuAction(bundle, 0, dView, true);
			actions[4] = new CopyRightMenuAction(bundle, 1, dView, true);
			// The entries keep the view captured at the first build, because later calls reuse the
			// cached array.
			menuActions = actions;
		}
		return menuActions;
	}
}
