/*
 * Creates push buttons in a grid button bar and optionally links each one to a JFace action
 * supplied by a subclass hook. Each button carries its numeric id under ID_KEY and its action
 * under ACTION_KEY; the action is created lazily on first lookup. A property listener keeps the
 * button's enabled state, text and tooltip in step with the action, and is removed again when the
 * button is disposed.
 */
package com.garmedor.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ButtonFactory {

	/**
	 * The class name in the keys keeps them apart from other setData keys on the same button.
	 */
	private static final String _PREFIX = ButtonFactory.class.getName();
	public static final String ACTION_KEY = "action/" + _PREFIX;
	public static final String ID_KEY = "id/" + _PREFIX;

    /**
     * The parent must use a GridLayout, and each call adds one column so the buttons stay in a
     * single row.
     */
    public Button createButton(final Composite parent, final int id, final String label, final boolean defaultButton) {
		//increment the number of columns in the button bar
		((GridLayout) parent.getLayout()).numColumns++;

        final Button button = new Button(parent, SWT.PUSH);
        button.setData(ID_KEY, new Integer(id));
		// Buttons start disabled, so without an action a button stays disabled.
		button.setEnabled(false);
		if (label != null) {
			button.setText(label);
		}

        IAction action = getButtonAction(button);
            if (action!= null) {
			button.setEnabled(action.isEnabled());
                String text = action.getText();
			if (text != null) {
				button.setText(text);
			}
                String toolTipText = action.getToolTipText();
			if (toolTipText != null) {
				button.setToolTipText(toolTipText);
			}

            final IPropertyChangeListener propertyChangeListener = new IPropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent event) {

                    final String property = event.getProperty();
					if (property.equals(IAction.ENABLED)) {
						button.setEnabled(action.isEnabled());
					} else if (property.equals(IAction.TEXT)) {
                        final String text = action.getText();
						if (text != null) {
							button.setText(text);
						}
					} else if (property.equals(IAction.TOOL_TIP_TEXT)) {
                        final String toolTipText = action.getToolTipText();
						if (toolTipText != null) {
							button.setToolTipText(toolTipText);
						}
					}
				}
			};

			action.addPropertyChangeListener(propertyChangeListener);
			// Detaches the listener so the action doesn't keep updating a disposed button.
			button.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					action.removePropertyChangeListener(propertyChangeListener);
				}
			});
		}

		// Make the button the shell's default button, if requested
		if (defaultButton) {
            final Shell shell = parent.getShell();
			if (shell != null) {
				shell.setDefaultButton(button);
			}
		}
		return button;
	}

	protected IAction createButtonAction(int id) {
		return null;
	}

    /**
     * Caches the action produced by createButtonAction on the button; a null result is not cached,
     * so the hook runs again on the next lookup.
     */
    public IAction getButtonAction(final Button button) {
        Object actionData = button.getData(ACTION_KEY);
        if (actionData == null) {
            actionData = createButtonAction(getButtonId(button));
            if (actionData != null) {
                button.setData(ACTION_KEY, actionData);
            }
		}
		return actionData instanceof IAction ? (IAction) actionData : null;
	}

    public int getButtonId(final Button button) {
        final Object data = button.getData(ID_KEY);
		// Returns -1 when the button has no numeric id.
		return data instanceof Number ? ((Number) data).intValue() : -1;
	}
}
