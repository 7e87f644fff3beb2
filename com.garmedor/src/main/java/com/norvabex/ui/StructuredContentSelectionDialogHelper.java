package com.norvabex.ui;

import com.garmedor.ui.HelpContextIds;
import com.garmedor.ui.UiUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Static helpers only. The dialogs built here relabel OK as two choices: the first keeps the
 * checked items, and the second clears every check. Both then close as OK.
 */
public final class StructuredContentSelectionDialogHelper {

	/**
	 * Lets shared code reach the protected createButton of each anonymous dialog subclass through
	 * a public callback.
	 */
	interface IButtonsForButtonBarCreator {

		public Button createButton(Composite button_bar,int id,String label,boolean defaultButton);

	}	

	/**
	 * Creates the button bar for both ListSelectionDialogs and CheckedTreeSelectionDialogs. 
	 */
	static void createButtons(IButtonsForButtonBarCreator creator,Composite parent,String first_button_label,String second_button_label,boolean cancel_button) {
		// The first button is the default one. Its id is later mapped to OK by mapButtonId.
		creator.createButton(parent,IDialogConstants.YES_ID,first_button_label,true);
		creator.createButton(parent,IDialogConstants.NO_ID,second_button_label,false);
		if (cancel_button)
			creator.createButton(parent,IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL,false);
	}

	/**
	 * Chooses a flat checkbox list when no root element has children, and a checked tree
	 * otherwise. Both variants keep the same button bar, button mapping and sizing.
	 */
	public static SelectionDialog createSelectionDialog(Shell shell,Object input,ITreeContentProvider contentProvider,ILabelProvider labelProvider,String message,final String first_button_label,final String second_button_label,final boolean cancel_button) {
		final SelectionDialog dialog;
		if (StructuredContentSelectionDialogHelper.isFlat(input,contentProvider)) {
			dialog= new ListSelectionDialog(shell,input,contentProvider,labelProvider,message) {

				private final String firstButtonLabel= first_button_label;

				private final String secondButtonLabel= second_button_label;

				private final boolean showCancel= cancel_button;

				/*
				 * @see SelectionDialog#buttonPressed
				 */
				protected void buttonPressed(int button_id) {
					// Both YES and NO arrive here as OK, so the superclass stores the current
					// checked result; after NO that result holds nothing checked.
					super.buttonPressed(StructuredContentSelectionDialogHelper.mapButtonId(getViewer(),button_id));
				}

				/*
				 * @see Dialog#createButtonsForButtonBar
				 */
				protected void createButtonsForButtonBar(Composite parent) {
					StructuredContentSelectionDialogHelper.createButtons(new IButtonsForButtonBarCreator() {
						public Button createButton(Composite button_bar,int id,String label,boolean default_button) {
							// Calls through the final accessor because createButton is protected
							// and the callback object is outside the dialog class.
							return createButtonForCreator(button_bar,id,label,default_button);
						}
					},parent,firstButtonLabel,secondButtonLabel,showCancel);
				}

				/*
				 * @see Window#getInitialSize()
				 */
				protected Point getInitialSize() {
					// The viewer is packed and given width and height hints before the superclass
					// computes the shell size, so the hints take effect.
					StructuredContentSelectionDialogHelper.sizeViewer(getViewer());
					return super.getInitialSize();
				}

				final Button createButtonForCreator(Composite parent,int id,String label,boolean default_button) {
					return super.createButton(parent,id,label,default_button);
				}

				/*
				 * @see Dialog#open
				 */
				public int open() {
					// ORs the flag into the existing style so the style bits already set are kept.
					setShellStyle(getShellStyle() | SWT.SHEET);
					return super.open();
				}
			};
		} else {
			dialog= new CheckedTreeSelectionDialog(shell,labelProvider,contentProvider) {

				private final String firstButtonLabel= first_button_label;

				private final String secondButtonLabel= second_button_label;

				private final boolean showCancel= cancel_button;

				/*
				 * @see SelectionDialog#buttonPressed
				 */
				protected void buttonPressed(int button_id) {
					super.buttonPressed(StructuredContentSelectionDialogHelper.mapButtonId(getTreeViewer(),button_id));
				}

				/*
				 * @see org.eclipse.jface.window.Window#configureShell
				 */
				protected void configureShell(Shell shell) {
					super.configureShell(shell);
					UiUtil.setHelpContextId(shell,HelpContextIds.LIST_SELECTION_DIALOG);
				}

				/*
				 * @see Dialog#createButtonsForButtonBar
				 */
				protected void createButtonsForButtonBar(Composite parent) {
					StructuredContentSelectionDialogHelper.createButtons(new IButtonsForButtonBarCreator() {
						public Button createButton(Composite button_bar,int id,String label,boolean default_button) {
							return createButtonForCreator(button_bar,id,label,default_button);
						}
					},parent,firstButtonLabel,secondButtonLabel,showCancel);
				}

				/*
				 * @see CheckedTreeSelectionDialog#createSelectionButtons
				 */
				protected Composite createSelectionButtons(Composite parent) {
					// Keeps the superclass selection buttons, then right-aligns their composite
					// without margins. Layout data is created when it is missing.
					Composite composite= super.createSelectionButtons(parent);
					Object layout_data= composite.getLayoutData();
					GridData grid_data;
					if (layout_data instanceof GridData)
						grid_data= (GridData)layout_data;
					else {
						grid_data= new GridData();
						composite.setLayoutData(grid_data);
					}
					grid_data.grabExcessHorizontalSpace= false;
					grid_data.horizontalAlignment= SWT.END;
					Layout layout= composite.getLayout();
					if (layout instanceof GridLayout) {
						GridLayout grid_layout= (GridLayout)layout;
						grid_layout.marginWidth= 0;
						// Forces two columns so the two selection buttons sit on one row.
						if (grid_layout.numColumns != 2)
							grid_layout.numColumns= 2;
					}
					return composite;
				}

				/*
				 * @see CheckedTreeSelectionDialog#createTreeViewer
				 */
				protected CheckboxTreeViewer createTreeViewer(Composite parent) {
					CheckboxTreeViewer viewer= super.createTreeViewer(parent);
					// Expands all root elements once the viewer has its input. This relies on the
					// content provider being an ITreeContentProvider.
					setExpandedElements(((ITreeContentProvider)viewer.getContentProvider()).getElements(viewer.getInput()));
					return viewer;
				}

				/*
				 * @see Window#getInitialSize()
				 */
				protected Point getInitialSize() {
					StructuredContentSelectionDialogHelper.sizeViewer(getTreeViewer());
					return super.getInitialSize();
				}

				final Button createButtonForCreator(Composite parent,int id,String label,boolean default_button) {
					return super.createButton(parent,id,label,default_button);
				}

				/*
				 * @see Dialog#open
				 */
				public int open() {
					setShellStyle(getShellStyle() | SWT.SHEET);
					return super.open();
				}
			};
			((CheckedTreeSelectionDialog)dialog).setContainerMode(true);
			((CheckedTreeSelectionDialog)dialog).setInput(input);
			dialog.setMessage(message);
		}
		return dialog;
	}

	/**
	 * Sets data on the viewer's control to ensure it's visible within the hosting dialog.
	 */
	static void sizeViewer(Viewer viewer) {
		Control control= viewer.getControl();
		control.pack();
		// Assumes the control's parent uses GridLayout. Any other layout data type fails the cast.
		GridData grid_data= (GridData)control.getLayoutData();
		final Rectangle bounds= control.getBounds();
		// The width is clamped to 300..600 pixels, so a packed width of 120 becomes 300 and one of
		// 900 becomes 600. The height is always 165.
		grid_data.widthHint= Math.min(Math.max(bounds.width,300),600);
		grid_data.heightHint= 165;
	}

	/**
	 * Maps the buttons from the button bar of the SelectionDialog to
	 * the OK button; the second button also unchecks all elements of the viewer.
	 */
	static int mapButtonId(Viewer viewer,int buttonId) {
		// Any other id, such as CANCEL, is returned unchanged.
		if (IDialogConstants.YES_ID == buttonId) buttonId= IDialogConstants.OK_ID;
		else if (IDialogConstants.NO_ID == buttonId) {

			// Unmark all checked elements.
			if (viewer instanceof CheckboxTableViewer)
				((CheckboxTableViewer)viewer).setAllChecked(false);
			else if (viewer instanceof CheckboxTreeViewer)
				((CheckboxTreeViewer)viewer).setAllChecked(false);
			else
				throw new IllegalArgumentException("viewer");
			// Only checkbox table or tree viewers are accepted for NO. Any other viewer throws
			// before the id is mapped.
			buttonId= IDialogConstants.OK_ID;
		}
		return buttonId;
	}

	/**
	 * There are several forms of content providers.  Some are lists, or flat
	 * structures, where the elements of the list are returned as the values of
	 * the content provider.  Other providers are tree structured providers
	 * where the values of the content provider are the roots of subtrees that
	 * can be navigated. This predicate tries to determine if a structured
	 * content provider is to be treated as a flat (list) provider or a tree
	 * structured one.
	 * 
	 * @param input the input (or elements) in the content provider
	 * @param provider the provider
	 * @return true if the content is a list, or flat structure
	*/
	private static boolean isFlat(Object input,IStructuredContentProvider provider) {

		// If it's a list provider, then it must be flat.
		if (!(provider instanceof ITreeContentProvider)) return true;

		// Otherwise it is flat, only if it has no children.
		Object elements[]= provider.getElements(input);
		// A null element array counts as flat, so the list dialog is chosen.
		if (elements == null) return true;
		ITreeContentProvider tree_content= (ITreeContentProvider)provider;
		for (int i= 0; i < elements.length; i++) {
			Object children[]= tree_content.getChildren(elements[i]);
			// One root with a non-empty child array is enough to make the content a tree.
			if (children != null && children.length > 0) return false;
		}
		return true;
	}

	/*
	 * Resists an instance creation.
	 */
	private StructuredContentSelectionDialogHelper() {

		// Do nothing
	}
}
