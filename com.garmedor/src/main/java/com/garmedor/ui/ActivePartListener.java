/*
 * Keeps a status line manager in step with the workbench's active part: each part event makes the
 * manager re-read the active part from the part service, and a closed part also loses its entry in
 * the shared part-to-monitor map.
 */
package com.garmedor.ui;

import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;

class ActivePartListener implements IPartListener
{
	final StatusLineProgressMonitor.StatusLineManager manager;
	private final IPartService partService;

	ActivePartListener(StatusLineProgressMonitor.StatusLineManager manager, IPartService partService)
	{
		this.manager= manager;
		this.partService= partService;
	}

	@Override
	public void partActivated(IWorkbenchPart part)
	{
		manager.updateActivePart(partService);
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part)
	{
		manager.updateActivePart(partService);
	}

	@Override
	public void partClosed(IWorkbenchPart part)
	{
		manager.updateActivePart(partService);

		// The removal runs while holding the manager's lock.
		synchronized (manager)
		{
			StatusLineProgressMonitor.part2monitor.remove(part);
		}
	}

	@Override
	public void partDeactivated(IWorkbenchPart part)
	{
		manager.updateActivePart(partService);
	}

	@Override
	public void partOpened(IWorkbenchPart part)
	{
		manager.updateActivePart(partService);
	}
}
