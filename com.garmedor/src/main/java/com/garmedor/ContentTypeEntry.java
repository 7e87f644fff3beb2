/*
 * Describes a file extension with its document type, its description and a Change marker. Entries
 * are ordered by extension, ignoring case. The icon and the associated program name are looked up
 * together from the extension on first request and cached in the entry. A copy made with the copy
 * constructor starts with whatever the source had already cached.
 */
package com.garmedor;

import com.garmedor.resources.FileResource;
import com.norvabex.StringUtil;
import com.norvabex.io.FileUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

public final class ContentTypeEntry implements Comparable<ContentTypeEntry> {

	public enum Change {
		ADDED("a"),
		CHANGED("c"),
		DELETED("d"),
		SAME("s");

		private final String text;

		public String toString() {
			return text;
		}

		Change(String text) {
			this.text = text;
		}

		/**
		 * Maps each one-letter code back to its constant; fromString returns null for any text
		 * outside these four codes.
		 */
		private static final Map<String, ContentTypeEntry.Change> str2enum = new HashMap<String, ContentTypeEntry.Change>(
				4);
		static {
			for (ContentTypeEntry.Change change : Change.values()) {
				str2enum.put(change.text, change);
			}
		}

		public static ContentTypeEntry.Change fromString(String s) {
			return str2enum.get(s);
		}

	};

	private final String extension;
	private final DocType docType;
	private final String description;
	private final ContentTypeEntry.Change change;
	private Image image;
	private String programName;

	/**
	 * Copies the fields directly, without the null checks or makeSafe of the main constructor;
	 * only the change marker is replaced.
	 */
	public ContentTypeEntry(ContentTypeEntry other, Change change) {
		this.extension = other.extension;
		this.docType = other.docType;
		this.description = other.description;
		this.image = other.image;
		this.programName = other.programName;
		this.change = change;
	}

	public ContentTypeEntry(String extension, DocType docType, String description) {
		this(extension, docType, description, Change.SAME);
	}

	public ContentTypeEntry(String extension, DocType docType, String description, Change changed) {
		if (extension == null) {
			throw new NullPointerException("extension");
		}
		if (docType == null) {
			throw new NullPointerException("docType");
		}
		if (description == null) {
			throw new NullPointerException("description");
		}
		if (changed == null) {
			throw new NullPointerException("change");
		}

		this.extension = StringUtil.makeSafe(extension);
		this.docType = docType;
		this.description = StringUtil.makeSafe(description);
		this.change = changed;
	}

	public ContentTypeEntry.Change changed() {
		return change;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Only the document type and a non-SAME change are shown; the extension and the
		// description are left out.
		sb.append("docType=" + docType);
		if (change != Change.SAME) {
			sb.append(" " + change.name());
		}
		return sb.toString();
	}

	@Override
	public int compareTo(ContentTypeEntry other) {
		// Extensions equal apart from case, such as "TXT" and "txt", compare as 0 even when their
		// document types differ.
		return extension().compareToIgnoreCase(other.extension());
	}

	public String description() {
		return this.description;
	}

	public DocType docType() {
		return this.docType;
	}

	public String extension() {
		return this.extension;
	}

	public Image image() {
		// If the lookup returns null, image stays null and the lookup runs again on every later
		// call.
		if (this.image == null) {
			FileUtil.ProgramInfo program = FileUtil.getImageFromExtension(extension(), FileResource.getImageSize());

			if (program != null) {
				this.image = program.image;
				this.programName = program.name;
			}
		}
		return this.image;
	}

	public String programName() {
		// The program name is filled by the same lookup as the image; it stays null if that lookup
		// finds nothing.
		if (this.programName == null) {
			image();
		}

		return this.programName;
	}
}
