/*
 * Holds fixed SWT RGB colors for highlighting source text; the private constructor blocks
 * instantiation, so the constants are only reached statically.
 */
package com.garmedor.text.source;

import org.eclipse.swt.graphics.RGB;

public final class SourceColor {

	public static final RGB BLOCK_COMMENT = new RGB(0x3F, 0x7F, 0x5F);

	public static final RGB BLOCK_TAG = new RGB(0, 0, 0x80);

	public static final RGB DEFAULT = new RGB(0, 0, 0);

	public static final RGB JAVADOC_DEFAULT = new RGB(0x42, 0x62, 0xBD);

	public static final RGB JAVADOC_KEYWORD = new RGB(0x3F, 0x3F, 0xBF);

	public static final RGB JAVADOC_LINK = new RGB(0x3F, 0x3F, 0xBF);

	public static final RGB JAVADOC_TAG = new RGB(0x7F, 0x7F, 0x9F);// {127, 127, 159}

	public static final RGB KEYWORD = new RGB(140, 29, 105);

	/**
	 * Refers to the very RGB object of BLOCK_COMMENT, so both names always give identical color
	 * values; XML_COMMENT below does the same.
	 */
	public static final RGB SINGLE_LINE_COMMENT = BLOCK_COMMENT;

	public static final RGB STRING = new RGB(0x2A, 0, 0xFF);

	public static final RGB XML_COMMENT = BLOCK_COMMENT;

	public static final RGB XML_PROC_INSTR = new RGB(0x80, 0x80, 0x80);

	private SourceColor() {}
}
