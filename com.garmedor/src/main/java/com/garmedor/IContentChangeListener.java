package com.garmedor;

/**
 * Receives content changes of a resource. It is registered with an {@link IContentChangeNotifier},
 * whose notification is handed on to {@link #contentChanged(IContentChangeNotifier, IStructureElement[])}.
 */
public interface IContentChangeListener extends IFileContentListener {

	public void contentChanged(IContentChangeNotifier source, IStructureElement[] elements);

	@Override
	public default void contentChanged(final IStructElement element, final boolean metadataChanged) {
		contentChanged(null, new IStructureElement[0]);
	}
}
