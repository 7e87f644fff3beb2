/*
 * Declares an editable, cloneable, indexed list of comparison filters: one add method per filter
 * kind returns the new typed filter, and filters can be fetched, reordered or removed.
 */
package com.garmedor.script;

import java.util.regex.PatternSyntaxException;

/**
 * The filters of a comparison, as the Script API sees them.
 */
public interface Filters extends Cloneable {

	/**
	 * Declared to throw PatternSyntaxException, which can arise when a regular expression does not
	 * compile.
	 */
	public AlignFilter addAlignFilter(String expression1, String expression2, boolean regexType,
			boolean caseSensitive, String folders, String description) throws PatternSyntaxException;

	public AttributeFilter addAttributeFilter(boolean exclude, Resource.Attribute attrib,
			FolderFilter.Target target, String description);

	public PathFilter addPathFilter(boolean exclude, FolderFilter.Target target, String expression,
			boolean regexType, boolean caseSensitive, String description);

	public SizeFilter addSizeFilter(boolean exclude, boolean larger, long size, SizeUnit unit,
			String description);

	public TextFilter addTextFilter(String regex, boolean forLines, String description);

	public TimeFilter addTimeFilter(boolean exclude, FolderFilter.Target target, boolean older,
			long time, boolean absolute, String description);

	/**
	 * Narrows Object.clone() to return Filters, so callers need no cast.
	 */
	public Filters clone();

	public Filter get(int index);

	public Filter[] getAll();

	public int getCount();

	/**
	 * Moves the filter one place up or down and returns its new index.
	 */
	public int moveUpDown(Filter filter, boolean moveUp);

	/**
	 * Removal works either by filter object or by index.
	 */
	public void remove(Filter filter);

	public void remove(int index);
}
