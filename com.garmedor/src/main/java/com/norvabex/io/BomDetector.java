package com.norvabex.io;

import com.norvabex.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Utilities to detect a byte order marker at the beginning of data.
 */
public class BomDetector {
    
    /**
     * Implementation to do the byte-by-byte comparison.
     */
    private static class BomMatcher {
        
        private final byte[] bom;
        private final String charset;
        
        public BomMatcher(String charset, byte[] bom) {
            
            assert !StringUtil.isEmpty(charset);
            // A zero-length marker is allowed; it would match every input.
            assert bom != null && bom.length >= 0;
            
            this.charset = charset;
            this.bom = bom;
        }
        
        /**
         * Gets the charset.
         */
        public String charset() { return charset; }
        
        public int length() {
            
            return bom.length;
        }
        
        public boolean matches(byte[] bytes) {
            
            // Input shorter than the marker never matches; otherwise the marker's bytes are compared.
            if (bytes.length < bom.length) {
                return false;
            }
            int max = bom.length;
            for (int i = 0; i < max; i++) {
                if (bom[i] != bytes[i]) {
                    return false;
                }
            } // for
            return true;
        }
        
        public String toString() {
            
            StringBuilder bs = new StringBuilder();
            for (byte b : bom) {
                // Bytes are signed, so "%x" prints a negative byte such as 0xfe as fe, while the
                // parenthesised decimal shows -2.
                bs.append(String.format("%x", b));
                if (b != 0) {
                    bs.append("(" + b + ")");
                }
                bs.append(',');
            }
            
            // Drops the trailing comma; with an empty marker this would fail on an empty builder.
            bs.deleteCharAt(bs.length() - 1);
            
            return charset + ": " + bs.toString().trim();
        }
    }
    
    public static final byte[] UTF16BE_BOM = new byte[]{ (byte)0xfe, (byte)0xff };
    
    public static final byte[] UTF16LE_BOM = new byte[]{ (byte)0xff, (byte)0xfe };
    
    public static final byte[] UTF32BE_BOM = new byte[]{ 0, 0, (byte)0xfe, (byte)0xff };
    
    public static final byte[] UTF32LE_BOM = new byte[]{ (byte)0xff, (byte)0xfe, 0, 0 };
    
    public static final byte[] UTF8_BOM = new byte[]{ (byte)0xef, (byte)0xbb, (byte)0xbf };
    
    private static final List<BomMatcher> matchers = new LinkedList<BomMatcher>();
    
    private static int maxBomLength = 0;
    
    static {
        // Registration order is match order, and the first match wins. UTF-16LE's ff fe is also
        // the prefix of UTF-32LE's ff fe 00 00, so UTF-32LE is registered before UTF-16LE.
        addMatcher(new BomMatcher("UTF-8", UTF8_BOM));
        addMatcher(new BomMatcher("UTF-32LE", UTF32LE_BOM));
        addMatcher(new BomMatcher("UTF-16LE", UTF16LE_BOM));
        addMatcher(new BomMatcher("UTF-16BE", UTF16BE_BOM));
        addMatcher(new BomMatcher("UTF-32BE", UTF32BE_BOM));
    }
    
    private static void addMatcher(BomMatcher m) {
        
        assert m != null;
        
        // BomMatcher does not override equals, so only the same instance counts as a duplicate.
        if (matchers.contains(m)) {
            return;
        }
        if (matchers.add(m)) {
            // maxBomLength tracks the longest registered marker (4 with the UTF-32 ones) so stream
            // checks read enough bytes.
            int l = m.length();
            if (maxBomLength < l) {
                maxBomLength = l;
            }
        } // if
    }
    
    private BomDetector() {}
    
    /**
     * Iterates through all registered matchers, returning on the first one that matches.
     * @param bytes {@link Array} to search
     * @return Byte{@link Array} representing BOM or <code>null</code> if no matching
     *         byte order marker was registered
     */
    public static byte[] findMatchingBOM(byte[] bytes) {
        
        // Unlike the other lookups, null input is rejected explicitly here.
        if (bytes == null) {
            throw new NullPointerException("bytes");
        }
        
        for (BomMatcher m : matchers) {
            if (m.matches(bytes)) {
                // Returns the registered array itself, so a caller writing into it changes the
                // marker used by later matching.
                return m.bom;
            }
        } // for
        
        return null;
    }
    
    /**
     * Finds the charset for a matching byte order marker.
     * @param bytes Byte {@link Array} to search
     * @return {@link String} name of <code>bytes</code>'s charset or <code>null</code>
     */
    public static String getCharsetName(byte[] bytes) {
        
        // A null array fails when matches reads its length.
        for (BomMatcher m : matchers) {
            if (m.matches(bytes)) {
                return m.charset();
            }
        } // for
        
        return null;
    }
    
    /**
     * Finds the byte order mark at the beginning of the bytes.
     * @return the matching {@link BomHeader} or <code>null</code>
     */
    public static BomHeader getBomHeader(byte[] bytes) {
        
        return BomHeader.fromCharset(getCharsetName(bytes));
    }
    
    /**
     * @return <code>true</code> if a byte order mark is found, else <code>false</code>
     */
    public static boolean hasByteOrderMark(byte[] bytes) {
        
        for (BomMatcher m : matchers) {
            if (m.matches(bytes)) {
                return true;
            }
        } // for
        
        return false;
    }
    
    public static boolean hasByteOrderMark(InputStream in) throws IOException {
        
        if (maxBomLength > 0) {
            byte[] bytes = new byte[maxBomLength];
            // Reads until the buffer is full or the stream ends. The bytes read are consumed from
            // the stream and not pushed back.
            int read = in.readNBytes(bytes, 0, bytes.length);
            // Only the bytes actually read are checked, so a 3-byte UTF-8 file still matches.
            if (read <= 0) {
                return false;
            }
            return hasByteOrderMark(Arrays.copyOf(bytes, read));
        } // if
        
        return false;
    }
    
}
