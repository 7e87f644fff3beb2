/*
 * Adds to Reporter a set of shared string names for report, filter and preference entries, plus a
 * fixed table from comparison preference keys to their names, for subclasses to use. The
 * constructor only passes its arguments on to Reporter.
 */
package com.garmedor.internal.reports;

import com.garmedor.PrefKey;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.internal.TagReportConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hierarchy reporter
 *
 */
public abstract class HierarchyReporter extends Reporter {
	protected static final String CONFIG = "config";
	protected static final String FILTER_ACTION = "action";
	protected static final String FILTER_CLASS = "class";
	protected static final String FILTER_CLASS_FILES = "files";
	protected static final String FILTER_CLASS_FOLDERS = "folders";
	protected static final String FILTER_ENABLED = "enabled";
	protected static final String FILTER_EXPRESSION = "expression";
	protected static final String FILTER_LIST = "list";
	protected static final String FILTER_NODE = "filter";
	protected static final String FILTER_REGEX_TYPE = "regex";
	protected static final String FILTER_TARGET = "target";
	protected static final String FILTERS = "filters";
	/**
	 * Built once in the static block and wrapped as unmodifiable, so no subclass can change the
	 * shared table. The LinkedHashMap keeps iteration in insertion order: character case, line
	 * endings, whitespace.
	 */
	protected static final Map<PrefKey, String> PREF_MAP;
	protected static final String PREF_NAME = "name";
	protected static final String PREF_VALUE = "value";
	protected static final String PREFS = "prefs";
	protected static final String ROOT = "report";

	static {
		Map<PrefKey, String> map = new LinkedHashMap<>();
		map.put(PrefKey.C_IGNORE_CHAR_CASE, "ignoreCharacterCase");
		map.put(PrefKey.C_IGNORE_LINE_ENDINGS, "ignoreLineDelimiters");
		map.put(PrefKey.C_IGNORE_WHITESPACE, "ignoreWhitespace");
		PREF_MAP = Collections.unmodifiableMap(map);
	}

	protected HierarchyReporter(TagReportConfig config, List<IDeltaModel> dModels, String fileName) {
		super(config, dModels, fileName);
	}

}
