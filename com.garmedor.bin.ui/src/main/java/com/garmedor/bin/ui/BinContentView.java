package com.garmedor.bin.ui;

import com.garmedor.UriInfo;
import com.garmedor.bin.data.ResourceBinaryDataSource;
import com.garmedor.bin.viewer.BinCanvas;
import com.garmedor.resources.IResource;
import com.garmedor.resources.ResourceFactory;
import com.norvabex.io.FileType;

import java.nio.file.Path;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * "Bin" view that hosts {@link BinCanvas}.
 *
 * Multiple instances of this view can exist at the same time using secondary ids.
 */
public class BinContentView extends ViewPart {

    /**
     * View id used by {@link org.eclipse.ui.IWorkbenchPage#showView(String)} and {@link org.eclipse.ui.IWorkbenchPage#showView(String, String, int)}.
     */
    public static final String ID = "com.garmedor.bin.ui.BinContentView";

    /**
     * Created in createPartControl, so it stays null until the workbench builds the part's
     * controls.
     */
    private BinCanvas canvas;
    /**
     * Owned by this view; only one source is open at a time and it is closed before being replaced
     * or on dispose.
     */
    private ResourceBinaryDataSource dataSource;

    @Override
    public void createPartControl(Composite parent) {
        canvas = new BinCanvas(parent);
    }

    @Override
    public void setFocus() {
        if ((canvas != null) && !canvas.getControl().isDisposed()) {
            canvas.getControl().setFocus();
        }
    }

    @Override
    public void dispose() {
        // Releases the open data source before the part itself is torn down.
        closeDataSource();
        super.dispose();
    }

    /**
     * Display a selected file (filesystem resource).
     *
     * NOTE: The view title is set to the selected file name and also call setContentDescription() with the absolute path
     */
    public void openFile(Path path) {
        // Detaches the canvas before the source closes, so it never renders from a closed source.
        clearCanvas();
        closeDataSource();

        try {
            IResource resource = ResourceFactory.staticCreateResource(new UriInfo(path.toString(), FileType.FILE), false, true);

            dataSource = ResourceBinaryDataSource.open(resource);
            canvas.setInput(dataSource);
            setPartName(path.getFileName().toString());
            setContentDescription(path.toAbsolutePath().toString());
        } catch (Exception ex) {
            // Any failure, including one from setInput, leaves no source open and shows the
            // message in the description instead of the old file's path.
            closeDataSource();
            setPartName("Binary");
            setContentDescription("Error: " + ex.getMessage());
        }
    }

    private void clearCanvas() {
        // The canvas may be unset before createPartControl or already disposed with the part.
        if ((canvas != null) && !canvas.getControl().isDisposed()) {
            canvas.setInput(null);
        }
    }

    /**
     * Close failures are swallowed so that clearing the field and the caller's next step still
     * happen.
     */
    private void closeDataSource() {
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (Exception ignored) {
            }
            dataSource = null;
        }
    }
}
