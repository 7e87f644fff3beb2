/*
 * Enumerates duplex modes; DEFAULT is a separate constant from NONE.
 */
package com.garmedor.script;

public enum DuplexMode {
	DEFAULT,
	NONE,
	LONG_EDGE,
	SHORT_EDGE
}
