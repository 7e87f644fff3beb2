package com.garmedor.internal.reports;

/** Collects XML tag and attribute names. */
final class Tag {

	/**
	 * These names form the XML report format, so renaming one changes the output that readers of
	 * the report depend on.
	 */
	static final String DIFF_DIRECTION = "direction"; //$NON-NLS-1$

	static final String DIFF_TYPE = "type"; //$NON-NLS-1$

	static final String PSEUDO_CONFLICT = "isPseudoConflict"; //$NON-NLS-1$

	static final String PREF_IGNORE_CASE = "ignoreCharacterCase"; //$NON-NLS-1$
	static final String PREF_IGNORE_DELIMITERS = "ignoreLineDelimiters"; //$NON-NLS-1$
	static final String PREF_IGNORE_WHITESPACE = "ignoreWhitespace"; //$NON-NLS-1$

	static final String SUMMARY = "summary"; //$NON-NLS-1$
	static final String SUMMARY_CHARACTERISTIC = "cc"; //$NON-NLS-1$
	static final String SUMMARY_DESCRIPTION = "description"; //$NON-NLS-1$
	static final String SUMMARY_ITEM = "item"; //$NON-NLS-1$
	/**
	 * Both item constants share the attribute "name", so they are the same attribute in the
	 * output.
	 */
	static final String SUMMARY_ITEM_CHARACTERISTIC = "name"; //$NON-NLS-1$
	static final String SUMMARY_ITEM_NAME = "name"; //$NON-NLS-1$
	static final String SUMMARY_ITEM_VALUE = "value"; //$NON-NLS-1$
}
