package com.garmedor.ui.dialogs;

import com.garmedor.AddonInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Base of the dialogs that ask for the user's personal details (name, email, company): a two-column
 * area of labelled text fields, required fields marked by {@link #clrRequired}.
 */
public abstract class UserInfoDialog extends TitleAreaDialogEx {

	/** The add-on (licence) information the fields edit; null where the dialog keeps no licence. */
	protected AddonInfo info;
	protected Text txtName;
	protected Text txtEmail;
	protected Text txtCompany;
	/** Background of a field that still needs valid input. */
	protected Color clrRequired;
	/** Background of a field that is valid or may stay empty. */
	protected Color clrOptional;
	/** Height in lines of the next multi-line field that {@link #createTextControl} makes. */
	protected int textHeight = 1;

	protected UserInfoDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		clrRequired = new Color(area.getDisplay(), 255, 250, 205);
		clrOptional = area.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		Composite cmp = new Composite(area, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 10;
		cmp.setLayout(layout);
		cmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return cmp;
	}

	@Override
	public boolean close() {
		if (clrRequired != null) {
			clrRequired.dispose();
			clrRequired = null;
		}
		return super.close();
	}

	protected Text createTextControl(Composite parent, AddonInfo.Param param, int style) {
		return createTextControl(parent, param, style, null);
	}

	/** A field for {@code param}, filled from {@link #info} but for the key, which its dialog fills; ctlLabel[0] receives its label. */
	protected Text createTextControl(Composite parent, AddonInfo.Param param, int style, Control[] ctlLabel) {
		String value = info != null && param != AddonInfo.Param.KEY ? info.paramValueAsString(param) : ""; //$NON-NLS-1$
		Text text = createTextControl(parent, param.displayName(), value, param, style, ctlLabel);
		text.setBackground(isDisplayRequired(param) && value.isEmpty() ? clrRequired : clrOptional);
		return text;
	}

	/**
	 * A label and a text field of {@code style} in the next row; {@code data} is kept as the field's
	 * data. Multi-line fields are {@link #textHeight} lines high.
	 */
	protected Text createTextControl(Composite parent, String label, String value, Object data, int style,
			Control[] ctlLabel) {
		Label lbl = new Label(parent, SWT.NONE);
		lbl.setText(label + ':');
		lbl.setLayoutData(new GridData(SWT.LEFT, (style & SWT.MULTI) != 0 ? SWT.TOP : SWT.CENTER, false, false));
		if (ctlLabel != null && ctlLabel.length > 0) {
			ctlLabel[0] = lbl;
		}
		Text text = new Text(parent, SWT.BORDER | style);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		if ((style & SWT.MULTI) != 0) {
			gridData.verticalAlignment = SWT.FILL;
			gridData.grabExcessVerticalSpace = true;
			gridData.heightHint = text.getLineHeight() * Math.max(1, textHeight);
		}
		text.setLayoutData(gridData);
		text.setText(value == null ? "" : value); //$NON-NLS-1$
		text.setData(data);
		return text;
	}

	/** A check box or push button in the next cell, aligned by {@code align}. */
	protected Button createCheckbox(Composite parent, String text, int style, int align) {
		Button button = new Button(parent, style);
		button.setText(text);
		int hAlign = (align & SWT.RIGHT) != 0 ? SWT.RIGHT : (align & SWT.FILL) != 0 ? SWT.FILL : SWT.LEFT;
		button.setLayoutData(new GridData(hAlign, SWT.CENTER, hAlign != SWT.LEFT, false));
		return button;
	}

	/** Enables or disables the personal fields. */
	protected void enableInfoControls(boolean enable) {
		for (Text text : new Text[] { txtName, txtEmail, txtCompany }) {
			if (text != null && !text.isDisposed()) {
				text.setEnabled(enable);
			}
		}
	}

	/** The text shown for {@code exception}: its localized message, or an empty text. */
	protected String getErrorMessage(Exception exception) {
		String msg = exception.getLocalizedMessage();
		return msg == null ? "" : msg; //$NON-NLS-1$
	}

	protected boolean isDisplayRequired(AddonInfo.Param param) {
		return param.isRequired();
	}
}
