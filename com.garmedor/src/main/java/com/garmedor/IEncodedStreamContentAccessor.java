/*
 * Stream content accessor that also reports its content's charset name.
 */
package com.garmedor;

import org.eclipse.core.runtime.CoreException;

public interface IEncodedStreamContentAccessor extends IStreamContentAccessor
{
	public String getCharset() throws CoreException;
}
