package com.garmedor.ui.dialogs;

import java.util.Collection;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Collects the human-visible labels of a settings page's controls so they can be searched.
 */
final class SettingsPageText {

	/** A combo with more entries than this contributes none of its entries. */
	private static final int MAX_CHOICES = 12;

	private SettingsPageText() {
	}

	/**
	 * Returns the label with markup and mnemonics removed and trimmed, or null for a control kind
	 * that shows no label or a label that is blank once stripped.
	 */
	static String labelOf(Control control) {
		String raw;
		if (control instanceof Button) {
			raw = ((Button) control).getText();
		} else if (control instanceof Label) {
			raw = ((Label) control).getText();
		} else if (control instanceof Group) {
			raw = ((Group) control).getText();
		} else if (control instanceof Link) {
			raw = ((Link) control).getText();
		} else if (control instanceof CLabel) {
			raw = ((CLabel) control).getText();
		} else {
			return null;
		}
		String plain = SettingsSearchQuery.plain(raw).trim();
		return plain.isEmpty() ? null : plain;
	}

	/** Whether the control is a radio button, a check box or a label. */
	static boolean isHighlightable(Control control) {
		if (control instanceof Button) {
			// A push button's text is an action, not a setting, so only radio and check buttons
			// count.
			return (control.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0;
		}
		return control instanceof Label || control instanceof Link || control instanceof CLabel;
	}

	/**
	 * Adds the labels under {@code root}, skipping the {@code ignored} controls.
	 * <p>
	 * The entries of short combos and the titles of tabs are added too, and the children of every
	 * composite are visited.
	 */
	static void collect(Control root, Set<? extends Control> ignored, Collection<String> into) {
		// A hidden or disposed control adds nothing, and neither do its children, since the walk
		// stops here.
		if (root == null || root.isDisposed() || !root.getVisible()) {
			return;
		}
		// An ignored control drops its whole subtree, not just its own label.
		if (ignored.contains(root)) {
			return;
		}
		String label = labelOf(root);
		if (label != null) {
			into.add(label);
		}
		if (root instanceof Combo) {
			String[] items = ((Combo) root).getItems();
			// A long combo, such as a list of encodings, would flood the page with terms, so it
			// contributes none of its entries rather than the first dozen.
			if (items.length <= MAX_CHOICES) {
				for (String item : items) {
					into.add(SettingsSearchQuery.plain(item));
				}
			}
		}
		if (root instanceof TabFolder) {
			for (TabItem item : ((TabFolder) root).getItems()) {
				into.add(SettingsSearchQuery.plain(item.getText()));
			}
		}
		// Combos and tab folders are composites too, so their children are visited after their
		// entries or titles.
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				collect(child, ignored, into);
			}
		}
	}
}
