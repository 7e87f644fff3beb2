/*
 * An Eclipse action whose run() passes a fixed web address to the desktop's registered program,
 * usually a browser.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.UIMsg;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.program.Program;

public class DWOnlineAction extends Action
{
	public DWOnlineAction()
	{
		// The id lets menu and toolbar managers look up this action.
		setId("dwOnline");
		setText(UIMsg.DWHomeAction_text);
	}

	@Override
	public void run()
	{
		Program.launch("http://www.diffviewer.example/");
	}
}
