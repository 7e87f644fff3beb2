package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.internal.ui.WorkbenchPartAdapter;
import com.norvabex.io.ContentType;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * Complete View to compare and edit documents.
 * Basically an {@link IEditorPart} adapter with an {@link IDeltaDoc}
 * {@link IEditorInput}.
 */
public class CompareView extends ViewPart {

	/** Standard ID */
	public static final String ID = CompareView.class.getName();

	private static final Logger LOG = LoggerFactory.getLogger(CompareView.class);

	/**
	 * Every title, image and property change the adapter raises is routed to this view, so the
	 * editor-style adapter drives the view's own tab.
	 */
	private WorkbenchPartAdapter	partAdapter	= new WorkbenchPartAdapter(this) {
													@Override
													protected void firePropertyChange(int propId) {
														CompareView.this.firePropertyChange(propId);
													}
													@Override
													public void setTitle(String title) {
														CompareView.this.setPartName(title);
													}
													@Override
													protected void setTitleImageImpl(Image titleImg) {
														CompareView.this.setTitleImage(titleImg);
													}
													@Override
													public void setTitleToolTip(String toolTip) {
														CompareView.this.setTitleToolTip(toolTip);
													}
												};

	/**
	 * Create a new Instance.<br/>
	 * Use {@link IWorkbenchPage#showView(String, String, int)}
	 * for opening / initializing.
	 */
	public CompareView() {
		super();
		if (LOG.isDebugEnabled()) {
			LOG.debug("Create @" + System.identityHashCode(this));
		}
	}

// partAdapter
	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.ViewPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Stores this view on the parent composite so code holding only the control can get back
		// to the part.
		parent.setData(this);
		partAdapter.createPartControl(parent);
	}

	/** Current document being edited. */
	public IDeltaDoc deltaDoc() { return partAdapter == null ? null : partAdapter.deltaDoc(); }

	/** {@link DeltaView} at the given index. */
	public DeltaView diffView(int viewIx) {
		return (DeltaView)partAdapter.viewHolder().view(viewIx, false);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.ViewPart#dispose()
	 */
	@Override
	public void dispose() {
		// The adapter is nulled after disposal; deltaDoc() and getAdapter() check for null, but
		// the other delegating methods throw if called afterwards.
		if (partAdapter != null) {
			partAdapter.dispose();
			partAdapter = null;
		}
		super.dispose();
	}

	/**
	 * Allows public access to protected method.
	 * @see org.eclipse.ui.part.WorkbenchPart#firePropertyChange(int)
	 */
	@Override
	public void firePropertyChange(int propId) {
		// Widened to public so the adapter and other callers can raise property changes on this
		// part.
		super.firePropertyChange(propId);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.ViewPart#getAdapter(java.lang.Class)
	 */
	@Override
	public Object getAdapter(Class adapterClass) {
		// After dispose there is no adapter, so no adapters are handed out.
		if (partAdapter == null) { return null; }
	    // DeltaView and IEditorPart are answered directly; any other type goes to the adapter
	    // first, then to the workbench default.
	    if (DeltaView.class.equals(adapterClass)) { return partAdapter.viewHolder().activeView(); }
	    if (IEditorPart.class.equals(adapterClass)) { return partAdapter; }
		{
			Object adapter = partAdapter.getAdapter(adapterClass);
			if (adapter != null) { return adapter; }
		}
		return super.getAdapter(adapterClass);
	}

	/** Current editor {@link Control}. */
	public Control getControl() { return partAdapter.viewParent(); }

	/** Full title of the current document. */
	public String getFullTitle() { return partAdapter.getFullTitle(); }

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#init(org.eclipse.ui.IViewSite)
	 */
	@Override
	public void init(IViewSite site) throws PartInitException {
		// super.init must run first so the site is set before the adapter is initialised against
		// this part.
		super.init(site);

		IDeltaDoc dDoc = partAdapter.deltaDoc();
		// A document already held by the adapter is kept; only otherwise is a new folder document
		// created, and if creation yields null the adapter stays uninitialised.
		if (dDoc == null) {
			dDoc = App.instance().docBoss().create(ContentType.FOLDER);
			if (dDoc != null) {
				partAdapter.init(null, (IEditorInput)dDoc);
			}
		}
	}

	/**
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus() { partAdapter.setFocus(); }


// Object
	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#toString()
	 */
	@Override
	public String toString() { return getFullTitle() + " " + hashCode(); }
}
