/*
 * Renders an int attribute mask as a short flag string and caches each rendering per mask value.
 * On Windows it yields four letters for read-only, hidden, system and archive. Elsewhere it yields
 * a link or directory type letter followed by three rwx triples, each letter appearing when its
 * FileInfo check passes.
 */
package com.norvabex.eclipse.util;

import com.norvabex.io.FileInfo;
import com.norvabex.util.OS;

import java.util.HashMap;
import java.util.Map;

public final class AttributesFormatter {

    /**
     * Keyed by the raw mask and holding the text without the "@" suffix, so one entry serves both
     * hasResFork values; it gains one entry per distinct mask.
     */
    private static Map<Integer, String> int2String = new HashMap<Integer, String>();

    /**
     * Synchronized because the shared HashMap is both read and written here.
     */
    public static synchronized String format(int attrs, boolean hasResFork)
    {
        String string = int2String.get(attrs);

        if (string != null) {
            return hasResFork ? string + "@" : string;
        }

        StringBuilder sb = new StringBuilder();


        if (OS.WIN)
        {
            sb.append(FileInfo.hasPermission(attrs, 131072) ? '-' : 'R');

            sb.append(FileInfo.isSet(attrs, 32) ? 'H' : '-');
            sb.append(FileInfo.isSet(attrs, 128) ? 'S' : '-');
            sb.append(FileInfo.isSet(attrs, 256) ? 'A' : '-');
        }
        else
        {
            // The link check comes first, so a mask flagged as both link and directory shows 'l'.
            if (FileInfo.isSet(attrs, 64)) {
                sb.append('l');
            }
            else {
                sb.append(FileInfo.isSet(attrs, 1) ? 'd' : '-');
            }
            sb.append(FileInfo.hasPermission(attrs, 65536) ? 'r' : '-');
            sb.append(FileInfo.hasPermission(attrs, 131072) ? 'w' : '-');
            sb.append(FileInfo.hasPermission(attrs, 262144) ? 'x' : '-');
            sb.append(FileInfo.hasPermission(attrs, 524288) ? 'r' : '-');
            sb.append(FileInfo.hasPermission(attrs, 1048576) ? 'w' : '-');
            sb.append(FileInfo.hasPermission(attrs, 2097152) ? 'x' : '-');
            sb.append(FileInfo.hasPermission(attrs, 4194304) ? 'r' : '-');
            sb.append(FileInfo.hasPermission(attrs, 8388608) ? 'w' : '-');
            sb.append(FileInfo.hasPermission(attrs, 16777216) ? 'x' : '-');
        }

        string = sb.toString();

        int2String.put(attrs, string);

        return hasResFork ? string + "@" : string;
    }

    private AttributesFormatter() {/* noop */}
}
