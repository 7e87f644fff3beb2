/*
 * Holds mutable patch settings: a format code, a context line count, a file name, a charset and a
 * line delimiter. The setters store values without validation. The no-argument constructor selects
 * UNIFIED with 3 context lines and no file name. Charset and delimiter stay null until they are
 * set.
 */
package com.garmedor.internal;

/** This class defines the configuration of a patch (diff). */

@SuppressWarnings("javadoc")
public class PatchConfiguration {

	private int format;
	private int contextLineCount;
	private String fileName;
	private String charset;
	private String lineDelimiter;

	// ===========================================================================

	public final static int ED_SCRIPT = 2;
	public final static int NORMAL = 3;
	public final static int CONTEXT = 1;
	public final static int UNIFIED = 4;

	/**
	 * Returns a new array on each call, with the formats in the order CONTEXT, ED_SCRIPT, NORMAL,
	 * UNIFIED.
	 */
	public static final int[] getAvailableFormats() {
		return new int[] { CONTEXT, ED_SCRIPT, NORMAL, UNIFIED };
	}

	// ===========================================================================

	public PatchConfiguration() {
		this(UNIFIED, 3, null);
	}

	public PatchConfiguration(int format, int contextLineCount, String fileName) {
		setFormat(format);
		setContextLineCount(contextLineCount);
		setFileName(fileName);
	}

	// ===========================================================================

	public String getCharset() {
		return charset;
	}

	/**
	 * Context lines count only for the CONTEXT and UNIFIED formats. A NORMAL format with a stored
	 * count of 3 reports 0, and the stored 3 returns once the format is switched back.
	 */
	public int getContextLineCount() {
		int format = getFormat();
		return format == CONTEXT || format == UNIFIED ? contextLineCount : 0;
	}

	public String getFileName() {
		return fileName;
	}

	public int getFormat() {
		return format;
	}

	public String getLineDelimiter() {
		return lineDelimiter;
	}

	// ===========================================================================

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setContextLineCount(int contextLineCount) {
		this.contextLineCount = contextLineCount;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public void setLineDelimiter(String lineDelimiter) {
		this.lineDelimiter = lineDelimiter;
	}

}
