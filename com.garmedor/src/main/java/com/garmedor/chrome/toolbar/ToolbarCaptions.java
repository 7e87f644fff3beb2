package com.garmedor.chrome.toolbar;

import org.eclipse.jface.action.Action;

/**
 * Caption string prep for toolbar labels.
 */
public final class ToolbarCaptions {
	private ToolbarCaptions() {
	}

	/**
	 * Single-word labels stay on one line; multi-word labels are broken at spaces without a 2-line cap.
	 */
	public static String prepare(String raw) {
		if (raw == null || raw.isBlank()) {
			return "";
		}
		String cleaned = Action.removeMnemonics(raw.trim());
		if (cleaned.indexOf('\n') >= 0) {
			// Text with its own line breaks is kept as is, so callers can set the wrapping
			// themselves.
			return cleaned;
		}
		return stackWords(cleaned);
	}

	/** Replaces spaces with newlines for multi-word captions. */
	static String stackWords(String text) {
		if (text == null || text.isBlank()) {
			return "";
		}
		if (text.indexOf(' ') < 0) {
			return text;
		}
		// Every space becomes a line break: "Save All Files" turns into three lines.
		return text.replace(' ', '\n');
	}
}
