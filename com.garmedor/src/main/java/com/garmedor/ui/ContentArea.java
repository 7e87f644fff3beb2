package com.garmedor.ui;

import com.garmedor.script.Role;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.util.DelegatingDropAdapter;
import org.eclipse.jface.util.TransferDropTargetListener;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

/**
 * Commonalities between content panels:
 * <p>
 * A common helper for drag and drop (of files) onto these panels.
 * <p>
 * A few common helpers for handling scrolling, including the sharing of scrollbars.
 */
public abstract class ContentArea extends Composite {

	protected static final Logger LOG = LoggerFactory.getLogger(ContentArea.class);
	protected final Role role;
	/**
	 * Not final because dispose clears it; deltaView() returns null after disposal.
	 */
	private DeltaView view;

	public ContentArea(Composite parent, int style, DeltaView deltaView, Role role) {
		super(parent, style);
		this.view = deltaView;
		this.role = role;
		setLayout(new FillLayout());
		// getHelpContextId is abstract and runs inside this constructor, before subclass fields
		// are initialized, so overrides must not read them.
		UiUtil.setHelpContextId(this, getHelpContextId());
	}

	/**
	 * Hook for adjusting the drop target listener before it is added. The passed in
	 * DropTarget and Control are not null; a null return adds no listener. The default
	 * returns the passed in listener.
	 *
	 * @param listener the default DropTargetListener for this drop target
	 * @param role the role of this panel
	 * @param control the control the drop target belongs to, never null
	 * @param dropTarget the drop target of the control, never null
	 * @return the drop target listener to add, or null for none
	 */
	protected DropTargetListener configureDropTargetListener(DropTargetListener listener, Role role, Control control, DropTarget dropTarget) {
		return listener;
	}

	/**
	 * This method sets up drop targets for panel composites or its controls.
	 * <p>
	 * This method opts to use the created DropTarget on the control, if one already exists.
	 * But it will add the transfer data registered from here on.
	 *
	 * @param role the role whose URI chooser supplies the drop listener
	 * @param control the control to add the drop target to
	 * @return a newly created DropTarget or a previously created one from the control or
	 * null
	 */
	protected DropTarget createDropTarget(Role role, Control control) {
		// Returns null without touching the control when the role has no URI chooser or its
		// listener's type gives no transfers.
		UriChooser uriChooser = view.uriChooserBoss().uriChooser(role);
		if (uriChooser == null)
			return null;
		DropTargetListener onDropTarget = uriChooser.dropTargetListener();
		Transfer[] ourTransfers;
		// FileDropListener also implements TransferDropTargetListener, so it must be tested first
		// to get all its transfers rather than only FileTransfer.
		if (onDropTarget instanceof FileDnDProcessor.FileDropListener)
			ourTransfers = ((FileDnDProcessor.FileDropListener) onDropTarget).getTransfers();
		else if (onDropTarget instanceof DelegatingDropAdapter)
			ourTransfers = ((DelegatingDropAdapter) onDropTarget).getTransfers();
		else if (onDropTarget instanceof TransferDropTargetListener)
			ourTransfers = new Transfer[] { ((TransferDropTargetListener) onDropTarget).getTransfer() };
		else
			return null;
		// SWT allows one DropTarget per control, kept under DROP_TARGET_KEY, and refuses to create
		// a second, so an existing one is reused.
		Object data = control.getData(DND.DROP_TARGET_KEY);
		DropTarget dropTarget;
		if (data != null)
			dropTarget = (DropTarget) data;
		else
			dropTarget = new DropTarget(control, DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		// Merging through a set keeps transfers already registered, drops duplicates and does not
		// preserve order.
		Set<Transfer> all = new HashSet<>();
		all.addAll(Arrays.asList(dropTarget.getTransfer()));
		all.addAll(Arrays.asList(ourTransfers));
		dropTarget.setTransfer(all.toArray(new Transfer[all.size()]));
		// The hook receives the drop target after the merged transfers are set.
		onDropTarget = configureDropTargetListener(onDropTarget, role, control, dropTarget);
		if (onDropTarget != null)
			dropTarget.addDropListener(onDropTarget);
		return dropTarget;
	}

	protected DeltaView deltaView() {
		return view;
	}

	@Override
	public void dispose() {
		// Nulling the reference early so it can't be used in weird ways
		// while disposing. We can't access the view once this control is
		// disposed anyways
		view = null;
		super.dispose();
		if (LOG.isInfoEnabled())
			LOG.info(NLS.bind("Disposing: {0}", toString()));
	}

	protected abstract String getHelpContextId();

	public boolean isHScrollBarVisible() {
		// SWT returns no horizontal bar when the composite was created without H_SCROLL.
		ScrollBar hsb = getHorizontalBar();
		if (hsb != null && hsb.isVisible())
			return true;
		return false;
	}

	public int marginTop() {
		return 0;
	}

	/**
	 * Called after the panels have been populated with data. Sets up the vertical scrollbar
	 * visibility, the drop target and the synced scrolling.
	 */
	protected void postPopulate() {
		Scrollable scrollable = scrollable();
		ScrollBar vsb = scrollable.getVerticalBar();
		// Each panel hides its own vertical bar while the view shows a common one.
		if (vsb != null)
			vsb.setVisible(!view.isCommonScrollBarVisible());
		createDropTarget(role, scrollable);
		// Both bars are wired; setupSyncedScroll skips a bar the scrollable lacks.
		setupSyncedScroll(false);
		setupSyncedScroll(true);
	}

	public Role role() {
		return role;
	}

	public abstract Scrollable scrollable();

	/**
	 * Syncs a scrollbar with the scroll position of another panel. The default
	 * implementation simply sets the given selection on the scrollbar, which may not suit
	 * panels whose scroll counts don't correspond to each other.
	 * <p>
	 * The selection is a {@link ScrollBar#getSelection()} value, which may <b>not</b> be
	 * directly indicative of the start/end of the viewing area.
	 */
	protected void scrollOther(Scrollable scrollable, ScrollBar sb, int selection) {
		sb.setSelection(selection);
	}

	@Override
	public void setEnabled(boolean enabledState) {
		super.setEnabled(enabledState);
		// Avoid disabled controls with focus, set to parent. Note, in SWT,
		// saying 'isFocusControl' from a Composite also tests for it's
		// subcompositions, not just itself or direct txt children (A Good Thing(tm)).
		if (!enabledState && isFocusControl())
			getParent().setFocus();
	}

	/**
	 * Forwards selection changes of the vertical or horizontal scrollbar to the other panels.
	 * Called from {@link #postPopulate()}.
	 */
	protected void setupSyncedScroll(final boolean vertical) {
		Scrollable scrollable = scrollable();
		ScrollBar sb = vertical ? scrollable.getVerticalBar() : scrollable.getHorizontalBar();
		if (sb != null)
			sb.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// Passes this panel's role and the bar that moved, so the view knows where the
					// scroll came from.
					view.scrollOthers(role, (ScrollBar) event.widget, vertical);
				}
			});
	}

	@Override
	public void setVisible(boolean visibleState) {
		// Focus is read before hiding, because a hidden control no longer reports focus; the
		// parent then takes it.
		boolean isFocusControl = isFocusControl();
		super.setVisible(visibleState);
		if (!visibleState && isFocusControl)
			getParent().setFocus();
	}

	@Override
	public String toString() {
		return NLS.bind("{0}: {1}", getClass().getSimpleName(), role);
	}
}
