/*
 * Extends the generic filter with visibility, a regex pattern and a text-filter target.
 */
package com.garmedor.interfaces;

import com.garmedor.script.TextFilter;

import java.util.regex.Pattern;

public interface ITextFilter extends IFilter, TextFilter {
	
	boolean isVisible();
	Pattern pattern();
	com.garmedor.text.TextFilter.Target target();
	
}
