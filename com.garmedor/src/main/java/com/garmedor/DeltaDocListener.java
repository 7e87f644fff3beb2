/*
 * Keeps a listener attached to whichever IDeltaDoc is the current input of a DeltaView. That
 * document's comparing, done and threeWayChanged events are forwarded to hooks that subclasses
 * override. On each INPUT property change the listener moves from the old document to the new one,
 * and diffDocChanged is called. dispose detaches it from both the view and the document.
 */
package com.garmedor;

import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaDocListener;
import com.garmedor.ui.DeltaView;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * {@link IDeltaDoc} listener wrapper for a {@link DeltaView}
 */
public class DeltaDocListener {

	private IDeltaDoc dDoc;
	private final DeltaView dView;

	private final IDeltaDocListener onDiffDoc = new IDeltaDocListener() {

		@Override
		public void comparing() {
			DeltaDocListener.this.comparing();
		}

		@Override
		public void done() {
			DeltaDocListener.this.done();
		}

		@Override
		public void threeWayChanged(boolean threeWay) {
			DeltaDocListener.this.threeWayChanged(threeWay);
		}
	};

	private final IPropertyChangeListener onProp = new IPropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if ("INPUT".equals(event.getProperty())) {
				// modelChanged ignores these values and reads the view's input itself.
				modelChanged((DeltaDoc) event.getOldValue(), (DeltaDoc) event.getNewValue());
			}
		}
	};

	public DeltaDocListener(DeltaView dView) {
		this.dView = dView;
		// The current input is hooked before the view is watched. diffDocChanged therefore runs
		// during construction, before a subclass's field initializers have run.
		modelChanged(null, dView.getInput());
		dView.addPropertyListener(onProp);
	}

	protected void comparing() {
		// Intended to be overriden
	}

	protected void diffDocChanged(IDeltaDoc oldValue, IDeltaDoc newValue) {
		// Intended to be overridden
	}

	public void dispose() {
		// Keep order
		dView.removePropertyListener(onProp);
		setDiffDoc(null);
	}

	protected void done() {
		// Intended to be overriden
	}

	private void modelChanged(IDeltaDoc oldValue, IDeltaDoc newValue) {
		setDiffDoc(dView.getInput());
	}

	private void setDiffDoc(IDeltaDoc dDoc) {
		// Setting the same document again does nothing and does not call diffDocChanged.
		if (this.dDoc != dDoc) {
			if (this.dDoc != null)
				this.dDoc.removeDiffDocListener(onDiffDoc); // Dispose listener

			IDeltaDoc oldValue = this.dDoc;
			this.dDoc = dDoc;
			if (this.dDoc != null)
				this.dDoc.addDiffDocListener(onDiffDoc); // Register listener

			diffDocChanged(oldValue, this.dDoc);
		}
	}

	protected void threeWayChanged(boolean threeWay) {
		// Intended to be overriden
	}

}
