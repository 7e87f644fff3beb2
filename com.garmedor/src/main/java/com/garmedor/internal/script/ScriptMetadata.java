/*
 * Holds one workflow's descriptive fields as read from the metadata JSON, and turns either of two
 * configuration forms into one array of field descriptors. The safety predicates and safetyLabel
 * compare the raw safety string with three fixed values, and absolutePath stays null unless the
 * loader finds a "file" entry.
 */
package com.garmedor.internal.script;

public final class ScriptMetadata {

	public String title;
	public String description;
	public String category;
	public String difficulty;
	public String safety;
	public String safetyNote;
	public String[] tags;

	/** Legacy: plain string IDs (underscores replaced by spaces as labels). */
	public String[] configure;

	/** Richer configuration schema; populated when {@code configure} contains objects. */
	public WorkflowConfigField[] configureFields;

	public String file;

	/** Absolute path to the script file, resolved at load time. */
	public transient String absolutePath;

	/**
	 * Structured fields take precedence, but legacy IDs still count when the structured array is
	 * null or empty.
	 */
	public boolean hasConfiguration() {
		if (configureFields != null && configureFields.length > 0) {
			return true;
		}
		return configure != null && configure.length > 0;
	}

	/**
	 * When only legacy IDs exist, new stubs are built on every call, so edits to a returned stub
	 * are not kept. For example, "BACKUP_DIR" yields label "BACKUP DIR" and type "folder"; an
	 * empty or null legacy array yields an empty array, never null.
	 */
	public WorkflowConfigField[] configureFields() {
		if (configureFields != null && configureFields.length > 0) {
			return configureFields;
		}
		if (configure == null || configure.length == 0) {
			return new WorkflowConfigField[0];
		}
		WorkflowConfigField[] stubs = new WorkflowConfigField[configure.length];
		for (int i = 0; i < configure.length; i++) {
			WorkflowConfigField f = new WorkflowConfigField();
			f.id = configure[i];
			f.label = humanize(configure[i]);
			f.type = inferLegacyType(configure[i]);
			stubs[i] = f;
		}
		return stubs;
	}

	private static String humanize(String id) {
		if (id == null) {
			return "";
		}
		return id.replace('_', ' ');
	}

	/**
	 * Folder rules are checked before file rules, so "REPORT_FOLDER" becomes "folder" even though
	 * it contains REPORT. "LOG_PATH" matches no folder rule and ends with "_PATH", so it becomes
	 * "file"; anything unmatched falls back to "text".
	 */
	private static String inferLegacyType(String id) {
		if (id == null) {
			return "text";
		}
		String u = id.toUpperCase();
		if (u.contains("FOLDER") || u.equals("SOURCE") || u.equals("TARGET")
				|| u.equals("PHOTOS") || u.equals("BACKUP") || u.equals("DOWNLOADS")
				|| u.equals("DOCUMENTS") || u.equals("PICTURES") || u.equals("DESKTOP")
				|| u.equals("ARCHIVE") || u.contains("DIR")) {
			return "folder";
		}
		if (u.contains("REPORT") || u.contains("FILE") || u.endsWith("_PATH")) {
			return "file";
		}
		return "text";
	}

	public boolean isReadOnly() {
		return "read-only".equals(safety);
	}

	public boolean isReporting() {
		return "reporting".equals(safety);
	}

	public boolean canModify() {
		return "can-modify".equals(safety);
	}

	/**
	 * Unrecognised safety values are returned unchanged, and a null value gives an empty string.
	 */
	public String safetyLabel() {
		if ("read-only".equals(safety)) {
			return "Read-only";
		}
		if ("reporting".equals(safety)) {
			return "Reporting";
		}
		if ("can-modify".equals(safety)) {
			return "Can modify";
		}
		return safety != null ? safety : "";
	}

	@Override
	public String toString() {
		return title + " [" + category + "]";
	}
}
