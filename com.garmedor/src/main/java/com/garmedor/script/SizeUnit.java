package com.garmedor.script;

/**
 * Units of a {@link SizeFilter} size.
 */
public enum SizeUnit {
	BYTES,
	KBYTES,
	MBYTES,
	GBYTES
}
