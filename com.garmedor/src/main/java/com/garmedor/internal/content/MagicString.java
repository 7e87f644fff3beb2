/*
 * Case-insensitive char signature that must appear right after a number of skipped leading chars.
 */
package com.garmedor.internal.content;

public class MagicString {
	private char[] mgChars;
	
	public MagicString(char[] mgChars) {
		if(mgChars == null)
			throw new IllegalArgumentException("mgChars cannot be 'null'");
		
		this.mgChars = mgChars;
		for(int charIx = 0; charIx < mgChars.length; charIx++) {
			// Lowercases the given array in place, which also changes the caller's array, so
			// matches only needs to lowercase the tested chars.
			mgChars[charIx] = Character.toLowerCase(mgChars[charIx]);
		}
	}
	
	public char[] magicChars() {
		return mgChars;
	}

	public boolean matches(char[] chars, int skipLeadChars) { 
		// Too short to hold the signature after the skipped chars, so there is no match.
		if(chars.length < mgChars.length + skipLeadChars)
			return false;
		
		for(int charIx = 0; charIx < mgChars.length; charIx++) {
			char mChar = mgChars[charIx];
			char testedChar = chars[charIx + skipLeadChars];
			if(mChar != Character.toLowerCase(testedChar)) {
				return false;
			}
		}
		
		return true;
	}
	
	public int minLength() {
		return mgChars.length;
	}
	
}
