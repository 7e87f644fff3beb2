package com.garmedor;

import com.norvabex.io.FileType;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

/**
 * Input types
 * <p>
 * Input types are used to
 * <ol>
 * <li>generate title for inputs</li>
 * <li>save/restore inputs</li>
 * <li>show proper images for inputs</li>
 * </ol>
 * </p>
 * 
 */
public enum InputType {
	/**
	 * Folder input
	 */
	FOLDER(Messages.InputType_folder, ImageConstants.FOLDER, "d"), //$NON-NLS-1$
	/**
	 * HTML input
	 */
	HTML(Messages.InputType_html, ImageConstants.HTML, "h"), //$NON-NLS-1$
	/**
	 * Preview input
	 */
	PREVIEW(Messages.InputType_preview, null, "p"), //$NON-NLS-1$
	/**
	 * Text input
	 */
	TEXT(Messages.InputType_text, ImageConstants.PLAIN_TEXT, "t"), //$NON-NLS-1$
	/**
	 * XML input
	 */
	XML(Messages.InputType_xml, ImageConstants.XML_STRUCTURE, "x"); //$NON-NLS-1$

	private static final Map lookup = new HashMap(10);
	static {
		for (final InputType type : values()) {
			lookup.put(type.text, type);
			lookup.put(type.jsonText, type);
		}
	}

	public static InputType fromJson(final String jsonValue) {
		assert lookup.containsKey(jsonValue);
		return (InputType) lookup.get(jsonValue);
	}

	public static InputType fromString(final String stringValue) {
		assert lookup.containsKey(stringValue);
		return (InputType) lookup.get(stringValue);
	}

	public static FileType toFileType(final InputType inputType) {
		switch (inputType) {
		case FOLDER:
			return FileType.FOLDER;
		case HTML:
		case TEXT:
		case XML:
			return FileType.FILE;
		}
		return null;
	}

	private final String text;
	private final String imageId;
	private final String jsonText;

	private InputType(final String text, final String imageId,
			final String jsonText) {
		this.text = text;
		this.imageId = imageId;
		this.jsonText = jsonText;
	}

	public Image image() {
		return ImageCache.getImage(imageId);
	}

	public String toJson() {
		return jsonText;
	}

	@Override
	public String toString() {
		return text;
	}

}
