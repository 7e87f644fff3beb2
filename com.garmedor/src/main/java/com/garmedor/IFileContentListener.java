/*
 * Callback told when an element's content changes, flagging metadata changes too.
 */
package com.garmedor;

public interface IFileContentListener
{
	public void contentChanged(final IStructElement element, final boolean metadataChanged);
}
