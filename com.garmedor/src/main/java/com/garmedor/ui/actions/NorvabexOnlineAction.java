/*
 * Action that, when run, gives a fixed HTTPS address to Program.launch, which opens it with the
 * desktop's registered handler.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.UIMsg;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.program.Program;

public class NorvabexOnlineAction extends Action
{
	public NorvabexOnlineAction()
	{
		setId("norvabexOnline");
		setText(UIMsg.NorvabexHomeAction_text);
	}

	@Override
	public void run()
	{
		Program.launch("https://www.softwarevendor.example/");
	}
}
