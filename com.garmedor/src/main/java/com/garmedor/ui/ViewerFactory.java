package com.garmedor.ui;

import com.garmedor.IInput;
import com.norvabex.FactoryFinder;
import com.norvabex.util.Constants;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Base for viewer factories found through the com.garmedor.viewerFactories extension point. Two
 * instances are equal exactly when they share a runtime class, so a factory must carry no
 * per-instance state that matters for identity.
 */
public abstract class ViewerFactory implements IViewerFactory {
	
	/**
	 * Builds one viewer per matching factory, in the order getFactories returns them. If no
	 * factory matches, the result is an empty array.
	 */
	public static Viewer[] createViewers(IInput[] inputs, Composite parent) {
		IViewerFactory[] factories = getFactories(inputs);
		int factoryCount = factories.length;
		Viewer[] viewers = new Viewer[factoryCount];
		for (int i = 0; i < factoryCount; i++) {
			viewers[i] = factories[i].createViewer(parent);
		}
		return viewers;
	}

	public static IViewerFactory[] getFactories(IInput[] inputs) {
		// The untyped result is copied into a typed array because an Object[] cannot be cast to
		// IViewerFactory[]. arraycopy checks each element and throws ArrayStoreException if one
		// does not implement IViewerFactory.
		Object[] untypedFactories = FactoryFinder.getFactories("com.garmedor.viewerFactories", inputs, Constants.EMPTY_OBJECT_ARRAY, true);
		IViewerFactory[] factories = new IViewerFactory[untypedFactories.length];
		System.arraycopy(untypedFactories, 0, factories, 0, untypedFactories.length);
		return factories;
	}

	public static IViewerFactory getFactory(String factoryDescription) {
		// The cast throws ClassCastException if the registered object is not an IViewerFactory.
		return (IViewerFactory) FactoryFinder.getFactory("com.garmedor.viewerFactories", factoryDescription);
	}

	/**
	 * Equality is class-based so that duplicate registrations of the same factory class compare
	 * equal, for example in sets or maps.
	 */
	@Override
	public boolean equals(Object object) {
		if (object != null && this.getClass().equals(object.getClass())) {
			return true;
		}
		return false;
	}

	/**
	 * Kept consistent with equals: equal objects share a class, so they share its hash.
	 */
	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
