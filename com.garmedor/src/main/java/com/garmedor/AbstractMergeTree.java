/*
 * Base merge tree that holds the comparison input and its three-way flag, and keeps two separate
 * listener sets: merge-tree listeners served through a lazily created notifier, and
 * property-change listeners told when the comparison summary object changes. The summary is built
 * on first request through the createSummary hook and published through setSummary.
 */
package com.garmedor;

import com.garmedor.interfaces.IFilters;
import com.garmedor.ui.IComparisonSummary;
import com.garmedor.ui.IComparisonSummaryProvider;
import com.norvabex.ObjectHelper;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public abstract class AbstractMergeTree implements IMergeTree {
	/**
	 * Treats both null and a MissingElement placeholder as an absent element.
	 */
	public static boolean isMissing(Object obj) {
		return obj == null || obj instanceof MissingElement;
	}

	protected final CompareInput compareInput;
	protected IFilters filters;
	private IPropertyChangeListener[] propertyListeners;
	private MergeTreeNotifier notifier;
	private IComparisonSummary summary;
	/**
	 * Copied from the input once in the constructor, so a later change to the input's three-way
	 * setting is not seen here.
	 */
	protected final boolean threeWay;

	protected AbstractMergeTree(CompareInput input) {
		compareInput = input;
		threeWay = input.isThreeWay();
	}

	/**
	 * Null listeners are ignored, and the notifier exists only once a real listener arrives, so
	 * events fired before that go nowhere.
	 */
	public void addListener(IMergeTreeListener listener) {
		if (listener != null) {
			if (notifier == null) {
				notifier = new MergeTreeNotifier();
			}
			notifier.addListener(listener);
		}
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener");
		}
		// The array is replaced rather than edited in place, and a listener already present by
		// equals is not added twice.
		if (propertyListeners != null) {
			int length = propertyListeners.length;
			for (int i = 0; i < length; ++i) {
				if (propertyListeners[i].equals(listener)) {
					return;
				}
			}
			IPropertyChangeListener[] larger = new IPropertyChangeListener[length + 1];
			System.arraycopy(propertyListeners, 0, larger, 0, length);
			larger[length] = listener;
			propertyListeners = larger;
		} else {
			propertyListeners = new IPropertyChangeListener[] {listener};
		}
	}

	public CompareInput compareInput() {
		return compareInput;
	}

	protected IComparisonSummary createSummary() {
		return null;
	}

	public IFilters filters() {
		return filters;
	}

	protected void fireMergeTreeEvent(MergeTreeEvent event) {
		if (notifier != null) {
			notifier.notifyListeners(event);
		}
	}

	public void fireMergeTreeEvent(MergeTreeEvent.Type type, Object object) {
		fireMergeTreeEvent(new MergeTreeEvent(this, type, object));
	}

	public IComparisonSummary getSummary() {
		// While createSummary returns null, as the base version does, the field stays null and the
		// hook runs again on every call.
		if (summary == null) {
			setSummary(createSummary());
		}
		return summary;
	}

	public void removeListener(IMergeTreeListener listener) {
		if (notifier != null) {
			notifier.removeListener(listener);
		}
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener");
		}
		if (propertyListeners != null) {
			int length = propertyListeners.length;
			for (int i = 0; i < length; ++i) {
				if (propertyListeners[i].equals(listener)) {
					// Removing the last listener resets the array to null. Example: length 3 with
					// a match at i = 1 copies element 0, then element 2 into slot 1 of a new
					// two-element array.
					if (length == 1) {
						propertyListeners = null;
					} else {
						IPropertyChangeListener[] smaller = new IPropertyChangeListener[length - 1];
						System.arraycopy(propertyListeners, 0, smaller, 0, i);
						System.arraycopy(propertyListeners, i + 1, smaller, i, length - i - 1);
						propertyListeners = smaller;
					}
					return;
				}
			}
		}
	}

	protected void setSummary(IComparisonSummary summary) {
		// An event goes out only when the summary differs by ObjectHelper.equals and at least one
		// property listener exists.
		if (!ObjectHelper.equals(this.summary, summary)) {
			IComparisonSummary oldSummary = this.summary;
			this.summary = summary;
			if (propertyListeners != null) {
				NotifyHelper.firePropertyChange(propertyListeners, new PropertyChangeEvent(this, IComparisonSummaryProvider.COMPARISON_SUMMARY, oldSummary, this.summary));
			}
		}
	}

	public final boolean threeWay() {
		return threeWay;
	}
}
