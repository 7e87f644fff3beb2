package com.garmedor.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * An action offered in an alert's footer row.
 *
 * <p>Wraps a standard {@link IAction} and adds its role: primary or secondary. Label sigils are
 * dropped at paint time: the {@code &&} escape becomes a literal ampersand, a single {@code &}
 * mnemonic marker is removed, and anything from the tab on is cut off.
 */
public final class AlertAction {
	private final IAction action;
	private final boolean primary;

	private AlertAction(IAction action, boolean primary) {
		this.action = action;
		this.primary = primary;
	}

	/** A primary footer action. */
	public static AlertAction primary(IAction action) {
		return new AlertAction(action, true);
	}

	/** A secondary footer action. */
	public static AlertAction secondary(IAction action) {
		return new AlertAction(action, false);
	}

	/** Convenience: a primary action from a label and a click callback. */
	public static AlertAction primary(String label, Runnable onPressed) {
		return new AlertAction(runnable(label, onPressed), true);
	}

	/** Convenience: a secondary action from a label and a click callback. */
	public static AlertAction secondary(String label, Runnable onPressed) {
		return new AlertAction(runnable(label, onPressed), false);
	}

	private static IAction runnable(String label, Runnable onPressed) {
		return new Action(label) {
			@Override
			public void run() {
				onPressed.run();
			}
		};
	}

	/** The wrapped action. */
	public IAction action() {
		return action;
	}

	public boolean isPrimary() {
		return primary;
	}

	/** The painted label: the action text cut at the tab, sigils dropped. */
	public String label() {
		// A null action text gives an empty label.
		return plainLabel(action.getText());
	}

	/** The painted form of any label text: cut at the tab, sigils dropped. */
	public static String plainLabel(String text) {
		if (text == null) {
			return "";
		}
		int tab = text.indexOf('\t');
		if (tab >= 0) {
			text = text.substring(0, tab);
		}
		// Fast path for text with no ampersand, returned without copying.
		if (text.indexOf('&') < 0) {
			return text;
		}
		StringBuilder plain = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '&') {
				plain.append(c);
			} else if (i + 1 < text.length() && text.charAt(i + 1) == '&') {
				plain.append('&');
				i++;
			}
			/* Else: a lone mnemonic marker, dropped. */
		}
		return plain.toString();
	}
}
