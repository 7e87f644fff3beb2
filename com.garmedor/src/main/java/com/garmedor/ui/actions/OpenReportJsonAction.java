package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.StateBoss;
import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.ui.dialogs.SnapshotFileDialog;
import com.garmedor.ui.UiUtil;
import com.norvabex.StringUtil;
import com.norvabex.io.StreamUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.IUpdate;

public class OpenReportJsonAction extends ResourceAction implements IUpdate {
    private static final Logger LOG = LoggerFactory.getLogger(OpenReportJsonAction.class);
    
    
    /**
     * Loads a snapshot from a JSON file, opens it in a view and returns the document registered
     * under its id, or null if reading failed; the reader is closed in every case.
     */
    public static IDeltaDoc open(String path) {
        final IApp app = App.instance();
        IDeltaDoc doc;
        JsonReader jr = null;
        try {
            jr = StateBoss.getJsonReader(new File(path));
            // A missing, empty or unreadable file gives no reader.
            if (jr == null)
                throw new FileNotFoundException(path);
            doc = app.docBoss().create(jr, path);
            final UUID docId = doc.getId();
            // Only a doc that the history took is shown; one that came out empty was not added.
            if (app.docBoss().get(docId) != doc)
                return null;

            // Showing the document is handed to the UI executor, since this method may be called
            // outside the UI thread; such a caller (a script) waits until the view holds the doc
            // read from the file, which replaces the view's empty placeholder under the same id.
            final CountDownLatch shown = new CountDownLatch(1);
            UiExecutor.instance().execute(new Runnable() {
                
                @Override
                public void run() {
                    app.viewBoss().viewDoc(doc, true, view -> shown.countDown());
                }
            });
            if (!UiExecutor.instance().isUiThread())
                shown.await(60, TimeUnit.SECONDS);
            
            return app.docBoss().get(docId);
        } catch (IOException | InterruptedException ex) {
            LOG.error("Couldn't open snapshot: " + path, ex);
            return null;
        } finally {
            StreamUtil.closeSilently(jr);
        }
    }
    
    public OpenReportJsonAction(ResourceBundle bundle, IWorkbenchWindow window) {
        super(GarmeDorPlugin.getPluginId(), bundle, "OpenReportJsonAction.", AS_PUSH_BUTTON);
        
        setId("openReportJson");
        setActionDefinitionId("com.garmedor.ui.file.openReportJson");
    }
    
    
    @Override
    public void run() {
        final Shell shell = UiUtil.getActiveWindowShell();
        final SnapshotFileDialog dialog = new SnapshotFileDialog(shell, SWT.OPEN, null, null);
        
        String path = dialog.open();
        // A cancelled dialog or empty path opens nothing.
        if (StringUtil.isEmpty(path))
            return;
        
        if (open(path) == null)
            UiUtil.showError(NLS.bind("Couldn't open snapshot: {0}", path));
    }
    
    @Override
    public void update() {
        // Always enabled; opening a snapshot needs no license or open document.
        setEnabled(true);
    }
    
}
