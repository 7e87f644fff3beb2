/*
 * Turns an int attribute bit set into a flag string, four letters on Windows and ten elsewhere,
 * and appends "@" for symbolic links. Each result is cached per attributes value in a static map,
 * and the method is synchronized so lookups and inserts on that shared HashMap don't overlap.
 */
package com.norvabex.util;

import com.norvabex.io.FileInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Formats file attributes for humans.
 *
 */
public final class AttributesFormatter {
	
	/**
	 * Keyed by the raw attributes value only; the symlink suffix is added after lookup, so one
	 * entry serves both cases. Entries are never removed.
	 */
	private static Map<Integer, String> int2String = new HashMap<>();

	private AttributesFormatter() {}

	public synchronized static String format(int attributes, boolean symlink) {
		
		String attr = int2String.get(attributes);
		if (attr != null) {
			return symlink ? attr + "@" : attr;
		}
		
		StringBuilder sb = new StringBuilder();
		
		if (OS.WIN) {
			sb.append(FileInfo.hasPermission(attributes, 131072) ? '-' : 'R');
			sb.append(FileInfo.isSet(attributes, 32) ? 'H' : '-');
			sb.append(FileInfo.isSet(attributes, 128) ? 'S' : '-');
			sb.append(FileInfo.isSet(attributes, 256) ? 'A' : '-');
		} else {
			// The first letter is 'l', else 'd', else '-', checked in that order, and three rwx
			// triplets follow.
			if (FileInfo.isSet(attributes, 64)) {
				sb.append('l');
			} else {
				sb.append(FileInfo.isSet(attributes, 1) ? 'd' : '-');
			}
			sb.append(FileInfo.hasPermission(attributes, 65536) ? 'r' : '-');
			sb.append(FileInfo.hasPermission(attributes, 131072) ? 'w' : '-');
			sb.append(FileInfo.hasPermission(attributes, 262144) ? 'x' : '-');
			sb.append(FileInfo.hasPermission(attributes, 524288) ? 'r' : '-');
			sb.append(FileInfo.hasPermission(attributes, 1048576) ? 'w' : '-');
			sb.append(FileInfo.hasPermission(attributes, 2097152) ? 'x' : '-');
			sb.append(FileInfo.hasPermission(attributes, 4194304) ? 'r' : '-');
			sb.append(FileInfo.hasPermission(attributes, 8388608) ? 'w' : '-');
			sb.append(FileInfo.hasPermission(attributes, 16777216) ? 'x' : '-');
		}
		
		attr = sb.toString();
		int2String.put(attributes, attr);
		
		return symlink ? attr + "@" : attr;
	}
}
