package com.garmedor.internal;

/**
 * Settings for a patch generation operation.
 * 
 * @see ReportConfig
 */
public class PatchConfig {
	
	/**
	 * Format codes. PatchReportConfig.Kind.fromPatchConfigFormat accepts only these four values.
	 */
	public static final int CONTEXT= 1;
	
	public static final int ED_SCRIPT= 2;
	
	public static final int NORMAL= 3;
	
	public static final int UNIFIED= 4;
	
	public static final int[] getAvailableFormats() {
		// Returns a new array on each call, so callers may change it.
		return new int[] { CONTEXT, ED_SCRIPT, NORMAL, UNIFIED };
	}
	
	private String charset;
	
	private int contextLineCount;
	
	private String fileName;
	
	private int format;
	
	private String lineDelimiter;
	
	public PatchConfig() {
		// Defaults to a unified patch with 3 context lines and no file name; charset and line
		// delimiter stay null.
		this(UNIFIED, 3, null);
	}
	
	public PatchConfig(int format, int contextLineCount, String fileName) {
		setFormat(format);
		setContextLineCount(contextLineCount);
		setFileName(fileName);
	}
	
	/**
	 * Returns the character encoding to use for the generated patch, or
	 * <code>null</code> if none was set.
	 */
	public String getCharset() {
		return charset;
	}
	
	/**
	 * Returns the number of unchanged context lines to emit during the
	 * generation of a {@link #CONTEXT} or {@link #UNIFIED} patch; value is zero
	 * if format does not support context lines.
	 */
	public int getContextLineCount() {
		int format= getFormat();
		// The stored count survives a format change and comes back if the format returns to
		// CONTEXT or UNIFIED.
		return (format == CONTEXT || format == UNIFIED) ? contextLineCount : 0;
	}
	
	/**
	 * Returns the name of the patch file, or <code>null</code> if none was set.
	 */
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * Returns the format of the patch report to generate relative to the left
	 * and right inputs. One of {@link #CONTEXT}, {@link #ED_SCRIPT},
	 * {@link #NORMAL}, {@link #UNIFIED}.
	 */
	public int getFormat() {
		return format;
	}
	
	public String getLineDelimiter() {
		return lineDelimiter;
	}
	
	public void setCharset(String charset) {
		this.charset= charset;
	}
	
	public void setContextLineCount(int contextLineCount) {
		this.contextLineCount= contextLineCount;
	}
	
	public void setFileName(String fileName) {
		this.fileName= fileName;
	}
	
	public void setFormat(int format) {
		// No check here. An unknown value fails only when
		// PatchReportConfig.Kind.fromPatchConfigFormat converts it.
		this.format= format;
	}
	
	public void setLineDelimiter(String lineDelimiter) {
		this.lineDelimiter= lineDelimiter;
	}
	
}
