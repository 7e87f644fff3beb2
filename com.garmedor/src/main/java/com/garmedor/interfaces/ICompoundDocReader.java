package com.garmedor.interfaces;

import com.norvabex.io.ContentType;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads compound documents. Only text extraction is required; PDF support is optional.
 */
public interface ICompoundDocReader
{
	/**
	 * May throw any Throwable, so callers must catch broadly.
	 */
	public String extractText(InputStream in, ContentType contentType) throws Throwable;

	/** Optionally open a PDF for page rendering. Throws if unsupported. */
	default IPdfDocument openPdf(InputStream in) throws IOException
	{
		// Default for readers without PDF rendering. Callers must be ready for this unchecked
		// exception as well as IOException.
		throw new UnsupportedOperationException("PDF rendering is not supported");
	}
	
	/** Inspect whether the PDF contains any extractable text. Throws if unsupported. */
	default boolean isPdfWithoutText(InputStream in) throws IOException
	{
		// Same default as openPdf: unsupported unless a reader overrides it.
		throw new UnsupportedOperationException("PDF inspection is not supported");
	}
}
