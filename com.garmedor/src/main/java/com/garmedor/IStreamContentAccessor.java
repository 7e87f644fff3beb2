/*
 * Declares access to contents as an input stream that may fail with an IOException.
 */
package com.garmedor;

import java.io.IOException;
import java.io.InputStream;

public interface IStreamContentAccessor {
	InputStream getContents() throws IOException;
}
