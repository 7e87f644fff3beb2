package com.norvabex.util;

import org.eclipse.swt.graphics.Point;

/**
 * Constants used across the program.
 */
public class Const {

	/** The line separator of this system. */
	public static final String LINE_SEPARATOR = System.lineSeparator();
	public static final String LINE_ENDING = LINE_SEPARATOR;
	public static final String NEW_LINE = "\n";
	public static final String USER_HOME = System.getProperty("user.home");
	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	/** Corner arcs, width and height, of rounded rectangles: normal and medium. */
	public static final Point ARC = new Point(8, 8);
	public static final Point ARC_M = new Point(6, 6);

	protected Const() {
	}
}
