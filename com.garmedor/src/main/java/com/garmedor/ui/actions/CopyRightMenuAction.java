/*
 * Configures one entry of the copy-right dropdown, picking its resource key prefix, id and command
 * id from the move flag and the index.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.DeltaView;

import java.util.ResourceBundle;

public class CopyRightMenuAction extends CopyMenuAction
{
	public CopyRightMenuAction(ResourceBundle bundle, int index, DeltaView dView, boolean move)
	{
		super(bundle, (move ? "Move" : "Copy") + "RightMenuAction.", index, dView, true, move); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		String	id;
		if (move)
		{
			// Any index other than 0 maps to the ...1 variant, so index 1 gives moveRightMenu1 and
			// index 0 gives moveRightMenu0.
			id = (index == 0 ? "moveRightMenu0" : "moveRightMenu1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			id = (index == 0 ? "copyRightMenu0" : "copyRightMenu1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		setId(id);

		String	definitionId;
		if (move)
		{
			definitionId = (index == 0 ? "com.garmedor.ui.edit.moveRightMenu0" : "com.garmedor.ui.edit.moveRightMenu1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			definitionId = (index == 0 ? "com.garmedor.ui.edit.copyRightMenu0" : "com.garmedor.ui.edit.copyRightMenu1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		setActionDefinitionId(definitionId);
	}

	@Override
	protected boolean isLeft()
	{
		return true;
	}
}
