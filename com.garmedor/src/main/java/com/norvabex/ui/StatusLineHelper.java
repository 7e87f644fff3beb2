/*
 * Posts messages to a JFace status line manager, pumping the SWT event queue so a repaint can be
 * processed, or clears the message after a delay.
 */
package com.norvabex.ui;

import com.garmedor.ui.UiUtil;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public final class StatusLineHelper
{
	private StatusLineHelper() { }
	
	/**
	 * Milliseconds for timerExec, i.e. 30 s.
	 */
	public static final int DEFAULT_TIMED_INTERVAL = 30000;

	public static void clear(IStatusLineManager manager)
	{
		manager.setMessage("");
	}
	
	public static void setMessage(IStatusLineManager manager, String message)
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		Shell shell = window.getShell();
		shell.redraw();
		// Processes at most one pending event; the shell is redrawn before the message is set.
		shell.getDisplay().readAndDispatch();
		manager.setMessage(message);
	}
	
	public static void setMessage(IStatusLineManager manager, String message, Control control)
	{
		manager.setMessage(message);
		control.redraw();
		Display display = control.getDisplay();
		display.readAndDispatch();
		display.readAndDispatch();
	}
	
	public static void setTimedMessage(final IStatusLineManager manager, String message)
	{
		setTimedMessage(manager, message, DEFAULT_TIMED_INTERVAL);
	}
	
	public static void setTimedMessage(final IStatusLineManager manager, String message, int interval)
	{
		manager.setMessage(message);
		UiUtil.display().timerExec(interval, new Runnable() {
			public void run()
			{
				// Clears unconditionally. A message set 10 s after a timed one is erased when the
				// first timer fires 20 s later.
				manager.setMessage("");
			}
		});
	}
}
