package com.garmedor.internal;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementations supply the stream used for generation and the cleanup that runs after
 * generation.
 */
public interface IOutputStreamFactory
{
	OutputStream createOutputStream() throws IOException;

	/**
	 * Cleans up after generation, for a caller-supplied stream, or a new stream,
	 * successfully created by {@link #createOutputStream()}.
	 * 
	 * @param outputStream output stream, possibly {@code null}
	 * @param ex possible exception from generation, or {@code null} 
	 * @throws IOException if cleaning up fails
	 */
	void disposeOutputStream(OutputStream outputStream, Throwable ex) throws IOException;
}
