/*
 * Static helpers for building SWT dialog layouts: grid composites with an indent, labels,
 * separators, spacers and spinners, plus shell centering, bulk enabling and tab-order pruning. The
 * two indent constants are converted once from 7 dialog units to pixels using the JFace dialog
 * font, and the layout factories use them so indents scale with that font. Each factory adds its
 * new widget to the given parent.
 */
package com.norvabex.ui;

import com.garmedor.ui.UiUtil;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public final class DialogHelper 
{
	private DialogHelper() { }
	
	/**
	 * Computed during class initialization. The first toPixels call fills fontMetrics, which has
	 * no initializer, so that value survives and VERTICAL_INDENT reuses it. 7 horizontal dialog
	 * units are about 7/4 of the font's average character width, e.g. 14 px at 8 px per character.
	 */
	public static final int HORIZONTAL_INDENT = toPixels(7, true);
	private static FontMetrics fontMetrics;
	/**
	 * 7 vertical dialog units are 7/8 of the font height, e.g. about 14 px for a 16 px font.
	 */
	public static final int VERTICAL_INDENT = toPixels(7, false);

	public static void centerInParent(Shell parent, Shell child)
	{
		Rectangle parentBounds = parent.getBounds();
		Rectangle childBounds = child.getBounds();
		// Example: a parent at x 100 with width 800 and a child of width 400 give x = 200 + 100 =
		// 300. A child wider than its parent gets an x left of the parent's edge.
		int x = (parentBounds.width - childBounds.width) / 2 + parentBounds.x;
		int y = (parentBounds.height - childBounds.height) / 2 + parentBounds.y;
		
		child.setLocation(new Point(x, y));
	}

	private static int toPixels(int dlus, boolean horizontal)
	{
		// TODO: Should this font metrics be updated when the font changes?
		if (fontMetrics == null)
		{
			// The GC only measures the dialog font. Disposing it frees the native handle, and the
			// metrics object stays usable afterwards.
			GC gc = new GC(UiUtil.display());
			gc.setFont(JFaceResources.getDialogFont());
			fontMetrics = gc.getFontMetrics(); 
			gc.dispose();
		}
		
		return horizontal 
			? Dialog.convertHorizontalDLUsToPixels(fontMetrics, dlus)
			: Dialog.convertVerticalDLUsToPixels(fontMetrics, dlus);
	}

	//---------------------------------------------------------------------------
	// Factory Method Helpers
	//---------------------------------------------------------------------------	

	public static Composite createIndentComposite(Composite parent, int numColumns, int horizontalAlignment)
	{
		GridLayout layout = new GridLayout();
		layout.numColumns = numColumns;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		// marginWidth 0 with marginLeft set shifts content right by one indent and keeps the other
		// edges flush. Columns are spaced by the same indent.
		layout.marginLeft = HORIZONTAL_INDENT;
		layout.horizontalSpacing = HORIZONTAL_INDENT;

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(layout);
		// horizontalAlignment is handed to GridData as its style bits, so it takes GridData style
		// constants such as FILL_HORIZONTAL.
		composite.setLayoutData(new GridData(horizontalAlignment));
		
		return composite;
	}

	public static Composite createPageComposite(Composite parent)
	{
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		// A fixed 8 px right margin, not converted from dialog units, so it does not scale with
		// the font.
		layout.marginRight = 8;
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData());
		
		return composite;
	}

	public static Spinner createSpinner(Composite parent, String data, int maximum, SelectionListener listener)
	{
		Spinner spinner = new Spinner(parent, SWT.BORDER);
		// The string becomes the spinner's widget data, readable through getData() in the listener
		// to tell spinners apart.
		spinner.setData(data);
		spinner.setMaximum(maximum);
		spinner.addSelectionListener(listener);
		return spinner;
	}
	
	public static void enableControls(Control[] controls, boolean enabled)
	{
		for (int i = 0; i < controls.length; i++)
			controls[i].setEnabled(enabled);
	}
	
	public static void insertLabel(Composite parent, String message)
	{
		Label label = new Label (parent, SWT.NONE);
		GridData gridData = new GridData (SWT.FILL, SWT.TOP, true, false);
		label.setText(message);
		label.setLayoutData(gridData);
	}

	public static void insertLabelSeparator(Composite parent, String message)
	{
		GridLayout compositeLayout = new GridLayout ();
		// Two columns: the label takes its preferred width and the separator fills the rest of the
		// row.
		compositeLayout.numColumns = 2;
		compositeLayout.marginWidth = 0;
		compositeLayout.marginHeight = 0;
		compositeLayout.verticalSpacing = 0;

		Composite composite = new Composite (parent, SWT.NONE);
		composite.setLayout(compositeLayout);
		composite.setLayoutData(new GridData (SWT.FILL, SWT.CENTER, true, false));
		
		Label label = new Label (composite, SWT.NONE);
		label.setLayoutData(new GridData (SWT.LEFT, SWT.TOP, false, false));
		label.setText(message);
	
		Label separator = new Label (composite, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData (SWT.FILL, SWT.CENTER, true, false));
	}
	
	public static void insertSeparator(Composite parent)
	{
		Label separator = new Label (parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData gridData = new GridData (SWT.FILL, SWT.TOP, true, false);
		// The height hint makes the separator's row as tall as one vertical indent, leaving space
		// around the line.
		gridData.heightHint = VERTICAL_INDENT;
		separator.setLayoutData(gridData);
	}

	public static void insertSpace(Composite parent)
	{
		Label spacer = new Label (parent, SWT.NONE);
		GridData gridData = new GridData (SWT.FILL, SWT.TOP, true, false);
		// Zero size hints make the label take a grid cell without visible size, e.g. to skip a
		// column.
		gridData.heightHint = 0;
		gridData.widthHint = 0;
		spacer.setLayoutData(gridData);
	}

	public static void removeControlFromTabOrder(Control control, Composite parent)
	{
		// Controls are matched by identity. If control is absent, the same list is set back.
		Control[] controls = parent.getTabList();
		ArrayList list = new ArrayList();
		for (int i = 0; i < controls.length; i++)
			if (controls[i] != control)
				list.add(controls[i]);
		
		parent.setTabList((Control[])list.toArray(new Control[list.size()]));
	}

}
