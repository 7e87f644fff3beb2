package com.garmedor.bin.ui.internal;

import com.garmedor.bin.ui.BinContentView;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler that opens a binary file.
 *
 * Opens a file selection dialog and then opens (or reuses) a {@link BinContentView}.
 * Multiple viewers can be created by using a secondary id per selected file.
 */
public final class OpenBinFileHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        if (window == null) {
            return null;
        }

        FileDialog dialog = new FileDialog(window.getShell(), SWT.OPEN | SWT.SINGLE);
        dialog.setText("Open Binary File");

        String selected = dialog.open();
        if (selected == null) {
            return null; // canceled
        }

        Path path = Paths.get(selected);
        // The absolute path as a URI gives each file its own secondary id, so one view opens per
        // file and reopening the same file reuses that view. A secondary id may hold no colon, so
        // colons are escaped as in a URI.
        String secondaryId = path.toAbsolutePath().toUri().toASCIIString().replace(":", "%3A");

        try {
            IWorkbenchPage page = window.getActivePage();
            // showView creates the view or brings an existing one with this id to the front;
            // either way openFile reloads the file.
            BinContentView view = (BinContentView) page.showView(BinContentView.ID, secondaryId, IWorkbenchPage.VIEW_ACTIVATE);
            view.openFile(path);
        } catch (PartInitException e) {
            // Wraps the workbench failure so the command framework reports it.
            throw new ExecutionException("Cannot open binary viewer", e);
        }

        return null;
    }
}
