/*
 * Toggles the Eclipse console view and lazily creates one shared message console that mirrors
 * standard output and error. createMessageConsole registers that console with the console manager.
 * It wraps System.out and System.err in DualPrintStream together with console streams, with the
 * error stream colored red. The action's label flips between show and hide as the console view
 * opens and closes. On part changes the console's toolbar is given an outputGroup marker if it
 * lacks one.
 */
package com.garmedor.ui.actions;

import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.script.DualPrintStream;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;

import java.util.ResourceBundle;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.internal.console.ConsoleView;

public class ShowConsoleAction extends PartEventAction {

	/**
	 * Static, so every instance and caller shares one console; it is null until
	 * createMessageConsole first runs.
	 */
	private static MessageConsole msgConsole;

	/**
	 * Returns null if createMessageConsole has not run yet.
	 */
	public static MessageConsole console() {
		return msgConsole;
	}

	private static IConsoleView consoleView(IWorkbenchPage page) {
		// findView gives null when the console view is not open in this page.
		return (IConsoleView) page.findView("org.eclipse.ui.console.ConsoleView");
	}

	public static MessageConsole createMessageConsole() {
		// The null check limits creation, registration and the System stream swap to one time, so
		// repeated calls do not stack wrappers.
		if (msgConsole == null) {
			msgConsole = new MessageConsole("", null);
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { msgConsole });
			MessageConsoleStream outStream = msgConsole.newMessageStream();
			MessageConsoleStream errStream = msgConsole.newMessageStream();
			errStream.setColor(UiUtil.display().getSystemColor(SWT.COLOR_RED));
			// The current System.out is passed along with the console stream, so output keeps its
			// old destination as well.
			System.setOut(new DualPrintStream(System.out, outStream));
			System.setErr(new DualPrintStream(System.err, errStream));
		}

		return msgConsole;
	}

	public static void showConsole(IWorkbenchPage page, boolean toggle) {

		// With toggle set, a visible console is hidden and the method returns. Otherwise the view
		// is shown, whether toggle is false or the console is hidden.
		if (toggle) {
			IConsoleView console = consoleView(page);
			if (page.isPartVisible(console)) {
				page.hideView(console);
				return;
			}
		}
		try {
			page.showView("org.eclipse.ui.console.ConsoleView");
			// The console is created only after showView succeeds. A PartInitException is printed
			// and leaves no console.
			createMessageConsole();
		} catch (PartInitException e) {
			e.printStackTrace();
		}
	}

	public ShowConsoleAction(ResourceBundle bundle, IWorkbenchWindow window) {
		super(GarmeDorPlugin.getPluginId(), bundle, window, "ShowConsoleAction.", 1);
		setId("showConsole");
	}

	@Override
	public void partClosed(IWorkbenchPart part) {
		super.partClosed(part);
		// The test uses Eclipse's internal ConsoleView class, so only that implementation flips
		// the label.
		if (part instanceof ConsoleView)
			setText(UIMsg.ShowConsoleAction_show);
	}

	@Override
	public void partOpened(IWorkbenchPart part) {
		super.partOpened(part);
		if (part instanceof ConsoleView)
			setText(UIMsg.ShowConsoleAction_hide);
	}

	@Override
	public void run() {
		IWorkbenchPage page = getWorkbenchWindow().getActivePage();
		showConsole(page, true);
	}

	@Override
	protected void workbenchPartChanged(IWorkbenchPart newPart, IWorkbenchPart oldPart) {

		IWorkbenchPage page = getWorkbenchWindow().getActivePage();
		IConsoleView console = consoleView(page);

		// Nothing is done when the console view is not open in the active page, or when there is
		// no new part.
		if (newPart == null || console == null)
			return;

		IActionBars actBars = console.getViewSite().getActionBars();
		IToolBarManager tbBoss = actBars.getToolBarManager();
		tbBoss.add(new Separator());
		IContributionItem ci = tbBoss.find("outputGroup");
		// The outputGroup marker is added only when missing, so it exists once on the toolbar for
		// others to contribute into.
		if (ci == null) {
			ci = new GroupMarker("outputGroup");
			tbBoss.add(ci);
		}
	}

	@Override
	public void update() {
		// Overrides the inherited update so the action is always enabled, whatever part is active.
		setEnabled(true);
	}
}
