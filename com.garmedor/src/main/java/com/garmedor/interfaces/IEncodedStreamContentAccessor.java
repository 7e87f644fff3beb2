package com.garmedor.interfaces;

import com.garmedor.IStreamContentAccessor;
import com.norvabex.io.TextEncoding;

import org.eclipse.core.runtime.CoreException;

/**
 * Extension of {@link IStreamContentAccessor} for encoded objects.
 */
public interface IEncodedStreamContentAccessor extends IStreamContentAccessor {
	
	/**
	 * Returns the {@link TextEncoding} for the object.
	 * 
	 * @return the encoding
	 * @exception org.eclipse.core.runtime.CoreException on failure.   
	 *   	Reasons include:
	 *   	<ul>
	 *		<li>The object could not be accessed</li>
	 *		<li>An I/O error occurred.</li>
	 *	</ul>
	 */
	TextEncoding getEncoding() throws CoreException;

}
