/*
 * A preview dialog with a single Close button shows one of three things: text, an image, or a file
 * in the native PreviewView. Callers set the title and content through the setters before open,
 * because createDialogArea reads the fields when it builds the area. Non-empty text takes
 * precedence, then the image, and otherwise the file.
 */
package com.garmedor.ui.dialogs;

import com.norvabex.StringUtil;
import com.norvabex.ui.swtex.PreviewView;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.nio.file.NoSuchFileException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TextPreviewDialog extends Dialog {
	private static final Logger LOG = LoggerFactory.getLogger(TextPreviewDialog.class);
	
	public TextPreviewDialog(Shell shell) {
		super(shell);
	}

	@Override
	protected void cancelPressed() {
		super.cancelPressed();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite)super.createDialogArea(parent);

		Shell shell = getShell();
		shell.setText(title);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The 800 by 600 pixel hint applies to all three kinds of content.
		gridData.widthHint = 800;
		gridData.heightHint = 600;

		if (!StringUtil.isEmpty(text)) {
			Text txtPreview = new Text(dialogArea, SWT.H_SCROLL | SWT.V_SCROLL | SWT.WRAP |
				SWT.BORDER | SWT.MULTI);
			txtPreview.setLayoutData(gridData);
			txtPreview.setText(text);

		} else if (image != null) {
			Label label = new Label(dialogArea, SWT.CENTER | SWT.BORDER);
			label.setLayoutData(gridData);
			label.setImage(image);

		} else {
			PreviewView preview = new PreviewView(dialogArea);
			shell.setSize(gridData.widthHint, gridData.heightHint);
			preview.setLayoutData(gridData);

			// Any failure to show the file becomes a label instead. A missing file is logged at
			// info level, and other errors are logged with their stack trace.
			try {
				preview.setPreviewItem(file);

			} catch (Exception e) {
				String text;
				if (e instanceof NoSuchFileException) {
					text = "Cannot preview: " + file;
					LOG.info(text + ": " + e.getMessage());
				} else {
					text = "Failed to preview: " + file + ". Error: " + e.getMessage();
					LOG.error("Failed to preview " + file, e);
				}

				Label label = new Label(dialogArea, SWT.NONE);
				label.setText(text);
				// The shell shrinks to fit the error label instead of keeping the 800 by 600 size.
				shell.pack();
			}
		}

		applyDialogFont(dialogArea);
		return dialogArea;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button has the Close label but the OK id, so closing the dialog returns OK.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	private String title = "Preview";
	private String text;
	private File file;
	private Image image;

	@Override
	public int open() {
		// The style is added just before the superclass creates the shell, making the preview
		// resizable and sheet-style.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.SHEET);
		return super.open();
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTitle(String title) {
		// Null or empty titles are rejected, so the shell always has a title; it defaults to
		// "Preview".
		if (StringUtil.isEmpty(title)) {
			throw new IllegalArgumentException("title");
		}

		this.title = title;
	}

	public void setImage(Image image) {
		if (image == null) {
			throw new NullPointerException("image");
		}

		this.image = image;
	}

	public void setFile(File file) {
		if (file == null) {
			throw new NullPointerException("file");
		}

		this.file = file;
	}
}
