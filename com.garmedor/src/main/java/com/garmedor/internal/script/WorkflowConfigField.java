package com.garmedor.internal.script;

/**
 * One configurable value of a workflow script, as declared in the "configure" array of
 * scripts-metadata.json. The type is one of "text", "folder", "file", "checkbox" or "choice".
 */
public final class WorkflowConfigField {

	public String id;
	public String type;
	public String label;
	public String defaultValue;
	/** The values offered by a choice field. */
	public String[] options;

	/** The label, or the id with underscores as spaces when there is none. */
	public String displayLabel() {
		if (label != null && !label.isEmpty()) {
			return label;
		}
		return id != null ? id.replace('_', ' ') : "";
	}

	public boolean isCheckbox() {
		return "checkbox".equals(type);
	}

	public boolean isChoice() {
		return "choice".equals(type);
	}

	public boolean isFolder() {
		return "folder".equals(type);
	}

	public boolean isFile() {
		return "file".equals(type);
	}
}
