package com.garmedor.ui;

import com.norvabex.ObjectUtil;
import com.norvabex.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

/**
 * Lightweight model implementation of the {@link IAlert} contract that notifies its change
 * listeners.
 */
public class Alert extends EventManager implements IAlert {
	/** The caller-supplied alert key; the hash code stands in when it is empty. */
	private String key;
	/** The headline text. */
	protected String text;
	/** The SWT style bits. */
	private int style;
	/** The decoration style. */
	private int decoration;
	/** The alert foreground colour, or null for the theme default. */
	private RGB foregroundRgb;
	/** The alert background colour, or null for the theme default. */
	private RGB backgroundRgb;
	/** The footer actions, an immutable snapshot. */
	private List<AlertAction> actions = Collections.emptyList();
	/** The result code - -1 until set. */
	private int returnCode = -1;

	protected Alert() {
	}

	public Alert(String key, String message, int style) {
		this(key, message, style, 0);
	}

	public Alert(String key, String text, int style, int decorationStyle) {
		this.key = key;
		setText(text);
		setStyle(style);
		setDecorationStyle(decorationStyle);
	}

	@Override
	public void addAlertChangeListener(IAlertChangeListener listener) {
		addListenerObject(listener);
	}

	/** Keeps the button bits only when they form one of the supported combinations. */
	private int checkStyle(int style) {
		int mask = SWT.OK | SWT.CANCEL | SWT.YES | SWT.NO | SWT.ABORT | SWT.RETRY | SWT.IGNORE;
		// Only the button bits are checked. All other style bits, such as icons, always pass
		// through unchanged.
		int bits = style & mask;
		if (bits == SWT.OK || bits == SWT.CANCEL || bits == (SWT.OK | SWT.CANCEL) || bits == SWT.YES ||
				bits == SWT.NO || bits == (SWT.YES | SWT.NO) ||
				bits == (SWT.YES | SWT.NO | SWT.CANCEL) ||
				bits == (SWT.RETRY | SWT.CANCEL) || bits == (SWT.ABORT | SWT.RETRY | SWT.IGNORE)) {
			return style;
		}
		// An unsupported button combination, such as OK|YES, loses all its button bits; the rest
		// of the style is kept.
		return style & ~mask;
	}

	@Override
	public void dispose() {
	}

	protected void fireActionsChanged() {
		for (Object l : getListeners()) {
			if (l instanceof IAlertChangeListener) {
				((IAlertChangeListener) l).actionsChanged(this);
			}
		}
	}

	protected void fireStyleChanged(int oldValue, int newValue) {
		if (newValue == oldValue) {
			return;
		}
		for (Object l : getListeners()) {
			if (l instanceof IAlertChangeListener) {
				((IAlertChangeListener) l).styleChanged(this, oldValue, newValue);
			}
		}
	}

	protected void fireTextChanged(String oldValue, String newValue) {
		// Compares with ObjectUtil.areEqual, so both text values may be null.
		if (ObjectUtil.areEqual(newValue, oldValue)) {
			return;
		}
		for (Object l : getListeners()) {
			if (l instanceof IAlertChangeListener) {
				((IAlertChangeListener) l).textChanged(this, oldValue, newValue);
			}
		}
	}

	@Override
	public List<AlertAction> getActions() {
		return actions;
	}

	@Override
	public RGB getBackgroundRgb() {
		return backgroundRgb;
	}

	@Override
	public int getDecorationStyle() {
		return decoration;
	}

	@Override
	public RGB getForegroundRgb() {
		return foregroundRgb;
	}

	@Override
	public String getKey() {
		// An empty key falls back to the identity hash code in decimal, which is not stable
		// between runs.
		return StringUtil.isEmpty(key) ? Integer.toString(hashCode()) : key;
	}

	@Override
	public int getReturnCode() {
		return returnCode;
	}

	@Override
	public String getReturnCodeString(int returnCode) {
		return null;
	}

	@Override
	public int getStyle() {
		return this.style;
	}

	@Override
	public String getText() {
		return this.text;
	}

	@Override
	public void onClose() {
	}

	@Override
	public void removeAlertChangeListener(IAlertChangeListener listener) {
		removeListenerObject(listener);
	}

	/** Replaces the footer actions (snapshotted, immutable). */
	public void setActions(List<AlertAction> newActions) {
		// Takes a copy so later changes to the caller's list cannot reach the alert. Listeners are
		// told only when the contents actually differ.
		List<AlertAction> copy = Collections.unmodifiableList(new ArrayList<>(newActions));
		if (!copy.equals(actions)) {
			actions = copy;
			fireActionsChanged();
		}
	}

	@Override
	public void setBackgroundRgb(RGB rgbBg) {
		this.backgroundRgb = rgbBg;
	}

	@Override
	public void setDecorationStyle(int decorationStyle) {
		this.decoration = decorationStyle;
	}

	@Override
	public void setForegroundRgb(RGB rgbFg) {
		this.foregroundRgb = rgbFg;
	}

	@Override
	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	@Override
	public void setStyle(int style) {
		int oldStyle = this.style;
		// The style is filtered before it is stored and before listeners see it.
		this.style = checkStyle(style);
		fireStyleChanged(oldStyle, this.style);
	}

	@Override
	public void setText(String text) {
		String oldText = this.text;
		this.text = text;
		fireTextChanged(oldText, this.text);
	}
}
