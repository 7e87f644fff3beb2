/*
 * Declares loading and saving of application state for a workbench window, optionally from an
 * explicit File, plus access to the window layout.
 */
package com.garmedor.interfaces;

import com.garmedor.ui.AppWindowLayout;

import java.io.File;

import org.eclipse.ui.IWorkbenchWindow;

public interface IStateBoss
{
	public void loadState(IWorkbenchWindow workbenchWindow);
	public void loadState(IWorkbenchWindow workbenchWindow, Runnable callAfter);
	public void loadState(File stateFile, IWorkbenchWindow workbenchWindow);
	public void saveState();
	public void saveState(File stateFile, boolean saveMerged);
	public File stateFile();

	/** Typed toolbar / drawer layout. */
	public AppWindowLayout appWindowLayout();
}
