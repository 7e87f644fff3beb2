package com.garmedor;

import com.garmedor.interfaces.IDocReaderFactory;
import com.norvabex.eclipse.util.FactoryFinder;

/**
 * Base implementation for {@link IDocReaderFactory}; finds the factories contributed to the
 * readerFactories extension point.
 */
public abstract class DocReaderFactory implements IDocReaderFactory {

	/**
	 * Returns the reader factory with the given id, or <code>null</code> if none is contributed.
	 */
	public static IDocReaderFactory getFactory(final String id) {
		return (IDocReaderFactory) FactoryFinder.getFactory(
				IDocReaderFactory.DOC_READER_FACTORY_EXTENSION_POINT_ID, id);
	}
}
