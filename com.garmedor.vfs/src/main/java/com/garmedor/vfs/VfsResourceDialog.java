package com.garmedor.vfs;

import com.garmedor.UriInfo;
import com.garmedor.ui.dialogs.IResourceDialog;
import com.norvabex.io.FileType;
import com.norvabex.io.FileUtil;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * Asks for the URI of a remote file or folder, or of an archive entry.
 */
class VfsResourceDialog implements IResourceDialog {

    private final String caption;

    private final boolean fileDialog;

    private final UriInfo uriInfo;

    VfsResourceDialog(boolean fileDialog, String caption, UriInfo uriInfo) {
        this.fileDialog = fileDialog;
        this.caption = caption;
        this.uriInfo = uriInfo;
    }

    /**
     * @return the entered URI, or <code>null</code> when cancelled
     */
    @Override
    public UriInfo show() {
        String initial = uriInfo != null ? uriInfo.uri() : "";
        InputDialog dlg = new InputDialog(Display.getCurrent().getActiveShell(), Msg.VfsResourceDialog_title,
                NLS.bind(Msg.VfsResourceDialog_message, caption == null || caption.isEmpty() ? "" : caption + ": "), initial,
                value -> value.isBlank() ? Msg.VfsResourceDialog_empty : null);
        if (dlg.open() != Window.OK) {
            return null;
        }
        // a file: URI is a local path, which the local factory reads as a plain path
        return new UriInfo(FileUtil.resolvePath(dlg.getValue().trim(), null), fileDialog ? FileType.FILE : FileType.FOLDER);
    }
}
