/*
 * Workbench window action delegate that remembers the window given to init and, when run, hands it
 * to CompareFilesAction.compareFiles.
 */
package com.garmedor.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class CompareFilesActionProxy implements IWorkbenchWindowActionDelegate
{
    private IWorkbenchWindow window;
    
    public void init(IWorkbenchWindow window) {
        this.window = window;
    }

    public void dispose() {
        this.window = null;
    }

    public void run(IAction action) {
        // window is null here if run comes before init or after dispose.
        CompareFilesAction.compareFiles(window);
    }

    public void selectionChanged(IAction action, ISelection selection) {
        // Empty.
    }

}
