package com.garmedor;

/**
 * Explicit, user-facing choice for how a PDF-vs-PDF comparison runs.
 *
 * <p>It is a tri-state: an absent choice means "auto" (derive from whether the PDF has
 * extractable text — see {@link PdfRouting#shouldCompareAsImages}).</p>
 */
public enum PdfCompareMode
{
	/** Compare the extracted text. */
	TEXT( "text" ),
	/** Compare the rendered pages as images. */
	PAGES( "pages" );

	private final String jsonValue;

	/**
	 * The JSON value is the persisted form; renaming it stops stored settings from parsing.
	 */
	PdfCompareMode(
		final String jsonValue )
	{
		this.jsonValue = jsonValue;
	}

	/**
	 * Parse a persisted value.
	 *
	 * @param value the JSON value (null when the key is missing)
	 * @return the mode, or <code>null</code> for an absent or unrecognised value
	 */
	public static PdfCompareMode fromJson(
		final Object value )
	{
		// Non-strings, including null from a missing key, yield null rather than an error, which
		// callers read as "auto".
		if( !( value instanceof String string ) )
		{
			return null;
		}
		for( final PdfCompareMode mode : values() )
		{
			// Matching is exact and case-sensitive: "text" parses, "Text" does not.
			if( mode.jsonValue.equals( string ) )
			{
				return mode;
			}
		}
		return null;
	}

	/**
	 * @return the JSON string value of this mode
	 */
	public String toJson()
	{
		return jsonValue;
	}
}
