package com.garmedor.script;

/**
 * A filter of a comparison, as the Script API sees it.
 */
public interface Filter {

	public String getDescription();

	public String getDisplayExpression();

	public String getExpression();

	public boolean isEnabled();

	public boolean isRegexType();
}
