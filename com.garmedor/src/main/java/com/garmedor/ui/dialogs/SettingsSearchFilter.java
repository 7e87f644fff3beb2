package com.garmedor.ui.dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.internal.preferences.WorkbenchPreferenceExtensionNode;

/**
 * Decides which pages of the settings tree the search shows.
 * <p>
 * A page matches when its title, the keywords the page declared, and the terms taken from its
 * control labels together contain every typed word, so a word the title does not name still finds
 * its page.
 */
final class SettingsSearchFilter extends PatternFilter {

	private final Function<String, List<String>> settingsOf;
	private SettingsSearchQuery query = SettingsSearchQuery.EMPTY;

	/**
	 * settingsOf maps a base page id to the label terms read for that page, and must return an
	 * empty list rather than null for a page not yet read.
	 */
	SettingsSearchFilter(Function<String, List<String>> settingsOf) {
		this.settingsOf = settingsOf;
	}

	@Override
	public void setPattern(String patternString) {
		super.setPattern(patternString);
		// The superclass pattern is set for its own matching, but pages are judged only by the
		// parsed word query.
		query = SettingsSearchQuery.parse(patternString);
	}

	SettingsSearchQuery query() {
		return query;
	}

	boolean matches(IPreferenceNode page) {
		return query.matchesAll(textsOf(page));
	}

	List<String> textsOf(IPreferenceNode page) {
		List<String> texts = new ArrayList<>();
		texts.add(page.getLabelText());
		if (page instanceof WorkbenchPreferenceExtensionNode) {
			texts.addAll(((WorkbenchPreferenceExtensionNode) page).getKeywordLabels());
		}
		// Pages are looked up by base id, so every variant of one page shares the terms read once.
		texts.addAll(settingsOf.apply(SettingsPageSets.baseId(page.getId())));
		return texts;
	}

	@Override
	protected boolean isLeafMatch(Viewer viewer, Object element) {
		// An empty query shows every leaf without building its texts.
		return query.isEmpty() || matches((IPreferenceNode) element);
	}

	/** Only pages can be selected. */
	@Override
	public boolean isElementSelectable(Object element) {
		return element instanceof IPreferenceNode;
	}
}
