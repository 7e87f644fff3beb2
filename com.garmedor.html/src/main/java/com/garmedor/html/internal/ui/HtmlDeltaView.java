/*
 * Comparison view that shows each role's HTML document in a browser content area and reloads the
 * browsers when the compared documents change. A MODIFIED property event only sets a pending flag.
 * The actual refresh waits until the view holder, supplied through setData, reports this view as
 * its active view. The holder's listener is registered when the holder is set and removed on
 * dispose. The view opts out of deltas, the bird's eye panel and the common scroll bar.
 */
package com.garmedor.html.internal.ui;

import com.garmedor.Delta;
import com.garmedor.script.Role;
import com.garmedor.ui.ContentArea;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.DeltaView;
import com.norvabex.jface.util.IActiveViewListener;
import com.norvabex.jface.util.IViewHolder;

import java.util.Set;

import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * {@link HtmlDeltaView} is the view that displays the comparison between
 * HTML documents.
 */
public class HtmlDeltaView extends DeltaView {
    // Field Declarations //////////////////////////////////////////////////////

    private final IActiveViewListener onActiveView = new IActiveViewListener() {
                                                       // Forwards holder notifications to the private
                                                       // handler, so the same fixed listener object can be
                                                       // added and later removed.
                                                       public void activeViewerChanged(IViewHolder multiViewer,
                                                                                       int oldIndex,
                                                                                       int newIndex) {

                                                           HtmlDeltaView.this.activeViewerChanged(multiViewer,
                                                                                                  oldIndex,
                                                                                                  newIndex);
                                                       }
                                                   };

    /**
     * Set by a MODIFIED property change and cleared after the deferred update has run.
     */
    private boolean                          pendingUpdate;

    private IViewHolder                      viewHolder;

    // Constructor & de-constructors ///////////////////////////////////////////

    public HtmlDeltaView(Composite parent, int viewIx) {
        super(parent, SWT.NONE, viewIx);
    }

    // Operations & Implementations ////////////////////////////////////////////

    private void activeViewerChanged(IViewHolder multiViewer,
                                     int oldIndex,
                                     int newIndex) {

        // The indices are ignored. The flag is cleared only after updateContent returns, so an
        // exception leaves the update pending for the next activation.
        if (this == multiViewer.activeView() && pendingUpdate) {
            updateContent();
            pendingUpdate = false;
        }
    }

    @Override
    public HtmlContentArea contentArea(Role role) {
        // The cast relies on createContentArea producing an HtmlContentArea for every role.
        return (HtmlContentArea) super.contentArea(role);
    }

    protected void createBirdsEye(Composite parent) {
        // No bird's eye view.
    }

    protected ContentArea createContentArea(Composite parent, Role role) {
        return new HtmlContentArea(parent, SWT.NONE, this, role);
    }

    protected DeltaActionController createController() {
        return new HtmlDeltaController();
    }

    @Override
    public void dispose() {
        try {
            // Unregisters the active-view listener; the finally block makes super.dispose run even
            // if the removal throws.
            setViewHolder(null);
        } finally {
            super.dispose();
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * The {@link HtmlDeltaView} does not have a common scroll bar since it is
     * redundant with regards to the browser's scroll bars.
     */
    public boolean getUseCommonScrollBar() {
        return false;
    }

    public boolean hasDeltas(Set<Delta> deltas) {
        return false;
    }

    @Override
    protected boolean propertyChange(PropertyChangeEvent event) {
        boolean consumed = super.propertyChange(event);

        String prop = event.getProperty();
        if ("MODIFIED".equals(prop)) {
            pendingUpdate = true;
            // The event is reported as consumed even when the superclass did not consume it.
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void setData(String key, Object data) {
        super.setData(key, data);
        if ("VIEW_HOLDER_KEY".equals(key)) {
            setViewHolder((IViewHolder) data);
        }
    }

    private void setViewHolder(IViewHolder viewHolderArg) {
        // The identity check keeps the same listener from being added twice to one holder. The old
        // holder is released before the new one is attached, and passing null only detaches.
        if (viewHolder != viewHolderArg) {
            if (viewHolder != null) {
                viewHolder.removeActiveViewListener(onActiveView);
            }

            viewHolder = viewHolderArg;

            if (viewHolder != null) {
                viewHolder.addActiveViewListener(onActiveView);
            }
        }
    }

    public int triadIndex() {
        return 1;
    }

    private void updateBrowsers() {
        for (Role r : roles()) {
            // An area whose browser has not been created yet skips the update, because
            // updateBrowserContent checks for a null browser.
            contentArea(r).updateBrowserContent(doc(r));
        }
    }

    public void updateCommonScrollBar() {
    }

    @Override
    protected void updateContent() {
        super.updateContent();
        updateBrowsers();
    }
}
