/*
 * Keeps a listener attached to whichever CompareInput a MergeViewer currently shows and forwards
 * the input's comparing, done and three-way events to overridable hooks. It follows the viewer's
 * INPUT property, moving the listener from the old input to the new one and calling
 * compareInputChanged; dispose detaches from both the viewer and the input.
 */
package com.garmedor;

import com.garmedor.ui.MergeViewer;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class CompareInputChangeListenerSupport {
	private CompareInput compareInput;
	private final ICompareInputChangeListener inputListener = new ICompareInputChangeListener() {
		public void comparing() {
			CompareInputChangeListenerSupport.this.comparing();
		}

		public void done() {
			CompareInputChangeListenerSupport.this.done();
		}

		public void threeWayChanged(boolean threeWay) {
			CompareInputChangeListenerSupport.this.threeWayChanged(threeWay);
		}
	};
	private final MergeViewer viewer;
	private final IPropertyChangeListener viewerListener = new IPropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			if ("INPUT".equals(event.getProperty())) {
				inputChanged((CompareInput)event.getOldValue(), (CompareInput)event.getNewValue());
			}
		}
	};

	public CompareInputChangeListenerSupport(MergeViewer viewer) {
		this.viewer = viewer;
		// Runs during construction, so a subclass's compareInputChanged override is called before
		// that subclass's own fields are initialized.
		inputChanged(null, this.viewer.getCompareInput());
		this.viewer.addPropertyChangeListener(viewerListener);
	}

	protected void compareInputChanged(CompareInput oldCompareInput, CompareInput newCompareInput) {
	}

	protected void comparing() {
	}

	public void dispose() {
		viewer.removePropertyChangeListener(viewerListener);
		setCompareInput(null);
	}

	protected void done() {
	}

	final void inputChanged(CompareInput oldCompareInput, CompareInput newCompareInput) {
		// Both arguments are ignored; the viewer is asked for its current input.
		setCompareInput(viewer.getCompareInput());
	}

	private void setCompareInput(CompareInput newInput) {
		// Compared by identity; setting the same input again causes no hook call.
		if (compareInput != newInput) {
			if (compareInput != null) {
				compareInput.removeCompareInputChangeListener(inputListener);
			}
			CompareInput oldInput = compareInput;
			compareInput = newInput;
			if (compareInput != null) {
				compareInput.addCompareInputChangeListener(inputListener);
			}
			compareInputChanged(oldInput, compareInput);
		}
	}

	protected void threeWayChanged(boolean threeWay) {
	}
}
