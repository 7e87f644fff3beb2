/*
 * Holds a byte sequence expected at a fixed offset and checks whether a buffer contains it there.
 * The offset is shifted further by the caller's skipBytes.
 */
package com.garmedor.internal.content;

public class MagicNumber {
	private byte[] mgBytes;
	private int minLength;
	private int offset = 0;
	
	public MagicNumber(byte...mgBytes) {
		this(mgBytes, 0);
	}
	
	public MagicNumber(byte[] mgBytes, int offset) {
		if(mgBytes == null) 
			throw new IllegalArgumentException("magicBytes");
		if(offset < 0)
			throw new IllegalArgumentException("offset < 0");
		
		this.mgBytes = mgBytes;
		this.offset = offset;
		// Bytes needed to hold the whole signature. For example, 4 magic bytes at offset 2 give
		// minLength 6.
		this.minLength = mgBytes.length + offset;
	}
	
	public MagicNumber(int...mInts) {
		this(mInts, 0);
	}
	
	public MagicNumber(int[] mgInts, int offset) {
		if(mgInts == null) 
			throw new IllegalArgumentException("magicBytes");
		if(offset < 0)
			throw new IllegalArgumentException("offset < 0");
		
		mgBytes = new byte[mgInts.length];
		int mByteIx = 0;
		// Each int keeps only its low 8 bits, so unsigned values such as 0xFF can be written
		// directly and become byte -1.
		for(int mInt : mgInts){
			mgBytes[mByteIx++] = (byte) mInt;
		}
		
		this.offset = offset;
		this.minLength = mgBytes.length + offset;
	}
	
	public byte[] magicBytes() {
		return mgBytes;
	}
	
	public boolean matches(byte[] bytes, int skipBytes) {
		// Bounds check before comparing. With minLength 6 and skipBytes 3, the buffer needs at
		// least 9 bytes.
		if(bytes.length < minLength + skipBytes) 
		{ return false; }
		
		final int realOffset = offset + skipBytes;
		for(int mByteIx = 0; mByteIx < mgBytes.length; mByteIx++) {
			if(mgBytes[mByteIx] != bytes[mByteIx + realOffset])
				return false;
		}
		
		return true;
	}
	
	public int minLength() {
		return minLength;
	}
	
	public int offset() {
		return offset;
	}
	
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		
		for(byte mByte : mgBytes)
			sb.append(Integer.toHexString(mByte));
		
		return sb.toString();
	}
	
}
