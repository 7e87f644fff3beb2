/*
 * Describes one content type by its file extensions, byte signatures (MagicNumber) and text
 * signatures (MagicString), and tests raw bytes or decoded chars against them. Both matches
 * methods can first skip a run of leading whitespace, then accept on the first signature that
 * fits. When confirm is set, a signature hit counts only if the given extension is in
 * confirmExtensions, which defaults to the extension list. Other infos registered through
 * addUsingType are kept only for reporting in toString.
 */
package com.garmedor.internal.content;

import com.norvabex.io.ContentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentInfo {

	private ContentType cType;
	private final List<String> extensions;
	private final boolean leadingWS;
	private final List<MagicNumber> mgNumbers;
	private final List<MagicString> mgStrings;
	private final ContentType parentType;
	private final List<ContentInfo> usingTypes;
	private final boolean confirm;
	/**
	 * Not final because confirmExtensions(List) can replace it after construction.
	 */
	private List<String> confirmExtensions;
	
	public ContentInfo(ContentType type, List<String> extensions) {
		this(type, extensions, Collections.<MagicNumber>emptyList(), Collections.<MagicString>emptyList(), null, false, false);
	}
	
	public ContentInfo(ContentType cType, List<String> extensions, ContentType parentType) {
		this(cType, extensions, Collections.<MagicNumber>emptyList(), Collections.<MagicString>emptyList(), parentType, false, false);
	}
	
	public ContentInfo(ContentType cType, List<String> extensions, List<MagicNumber> mgNumbers) {
		this(cType, extensions, mgNumbers, Collections.<MagicString>emptyList(), null, false, false);
	}
	
	public ContentInfo(ContentType type, List<String> extensions, List<MagicNumber> mgNumbers, boolean leadingWS) {
		this(type, extensions, mgNumbers, Collections.<MagicString>emptyList(), null, leadingWS, false);
	}
	
	public ContentInfo(ContentType type, List<String> extensions, List<MagicNumber> mgNumbers, boolean leadingWS, boolean confirm) {
		this(type, extensions, mgNumbers, Collections.<MagicString>emptyList(), null, leadingWS, confirm);
	}
	
	public ContentInfo(ContentType cType, List<String> extensions, List<MagicNumber> mgNumbers, ContentType parentType, boolean leadingWS) {
		this(cType, extensions, mgNumbers, Collections.<MagicString>emptyList(), parentType, leadingWS, false);
	}
	
	public ContentInfo(ContentType cType, List<String> extensions, List<MagicNumber> mgNumbers, List<MagicString> mgStrings) {
		this(cType, extensions, mgNumbers, mgStrings, null, false, false);
	}
	
	/**
	 * Every other constructor delegates here. Lists are stored by reference, and extensions,
	 * mgNumbers and mgStrings must be non-null for toString and containsExtension to work.
	 */
	public ContentInfo(ContentType cType, List<String> extensions, List<MagicNumber> mgNumbers, List<MagicString> mgStrings, ContentType parentType, boolean leadingWS, boolean confirm) {
		this.cType = cType;
		this.parentType = parentType;
		this.extensions = extensions;
		this.mgStrings = mgStrings;
		this.mgNumbers = mgNumbers;
		this.leadingWS = leadingWS;
		this.confirm = confirm;
		// Until confirmExtensions(List) is called, confirmation accepts exactly the declared
		// extensions.
		confirmExtensions = extensions;
		usingTypes = new ArrayList<ContentInfo>(0);
	}
	
	/**
	 * Returns this, so it can be chained straight onto a constructor call.
	 */
	public ContentInfo confirmExtensions(List<String> confirmExtensions) {
		this.confirmExtensions = confirmExtensions;
		return this;
	}
	
	private boolean confirmsExtension(String extension) {
		return confirmExtensions.contains(extension);
	}
	
	public void addUsingType(ContentInfo cInfo) {
		usingTypes.add(cInfo);
	}
	
	public boolean containsExtension(String extension) {
		return extensions.contains(extension);
	}

	public List<String> extensions() {
		return extensions;
	}
	
	public List<MagicNumber> magicNumbers() {
		return mgNumbers;
	}
	
	public List<MagicString> magicStrings() {
		return mgStrings;
	}
	
	/**
	 * Returns false when there are no byte signatures. With leadingWS, bytes {0x20, 0x0A, 0x41}
	 * give skipBytes 2, so each MagicNumber is compared starting at its offset plus 2.
	 */
	public boolean matches(byte[] bytes, String extension) {
		if(bytes == null || mgNumbers == null || mgNumbers.isEmpty()) {
			return false;
		} else {
			int skipBytes = 0;
			if(leadingWS)
				for(int i = 0; i < bytes.length; i++) {	
					// Masking with 0xFF maps each byte to 0 to 255 so it can be compared with the
					// Latin-1 BOM chars below.
					char c = (char) (bytes[i] & 0xFF);
					if(Character.isWhitespace(c) 
							|| c == '\0'
							|| c == '\u00FF'
							|| c == '\u00FE'
							|| c == '\u00EF'
							|| c == '\u00BB'
							|| c == '\u00BF') // BOM chars
						skipBytes++;
					else 
						break;
				}
			
			// The first matching signature decides the result, so with confirm a failed extension
			// check returns false without trying the remaining signatures.
			for (MagicNumber mgNumber : mgNumbers)
				if(mgNumber.matches(bytes, skipBytes)) {
					if(confirm)
						return confirmsExtension(extension);
					else
						return true;
				} 
			
			return false;
		}
	}
	
	/**
	 * Mirrors the byte version but skips only Character.isWhitespace chars, not NUL or BOM chars.
	 */
	public boolean matches(char[] chars, String extension) {
		if(chars == null || mgStrings == null || mgStrings.isEmpty()) {
			return false;
		} else {
			int skippedChars = 0;
			if(leadingWS)
				for(int i = 0; i < chars.length; i++) {	
					final char c = chars[i];
					if(Character.isWhitespace(c)) 
						skippedChars++;
					else 
						break;
				}
			
			// Indexed loop over mgStrings, with the same first-match and confirm rule as the byte
			// version.
			for(int i = 0, nrStrings = mgStrings.size(); i < nrStrings; i++) {
				final MagicString magicString = mgStrings.get(i);
				if(magicString.matches(chars, skippedChars)) {
					if(confirm)
						return confirmsExtension(extension);
					else
						return true;
				}
			}
			
			return false;
		}
	}
	
	public ContentType parentType() {
		return parentType;
	}
	
    /**
     * Each using type is appended through its own toString, so nested using types are printed
     * recursively.
     */
    public String toString() {
    	final StringBuilder sb = new StringBuilder();
    	sb.append("type: ").append(cType);
    	if(parentType != null)
    		sb.append(" | parentType: ").append(parentType);
    	if(!extensions.isEmpty()) {
    		sb.append(" | extensions:");
	    	for(String ext : extensions)
	    		sb.append(' ').append(ext);
    	}
	    if(!mgStrings.isEmpty()) {
	    	sb.append(" | magic strings:");
	    	for(MagicString string : mgStrings)
	    		sb.append(' ').append(string);
	    }
	    if(!mgNumbers.isEmpty()) {
			sb.append(" | magic numbers:");
			for(MagicNumber number : mgNumbers)
				sb.append(' ').append(number.toString());
	    }
	    if(!usingTypes.isEmpty()) {
	    	sb.append(" | used by:");
	    	for(ContentInfo cInfo : usingTypes)
				sb.append(' ').append(cInfo);
	    }
		return sb.toString();
	}
    
	public ContentType type() {
		return cType;
	}

	public List<ContentInfo> usingTypes() {
		return usingTypes;
	}
	
}
