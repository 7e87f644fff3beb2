/*
 * Builds a yes/no selection dialog. It uses a flat checkbox list when no top-level element of the
 * input has children, and a checked tree otherwise. Both anonymous dialog subclasses do the same
 * four things. They build their button bar through createButtonsForButtonBar with a small creator
 * callback, and route presses through handleButtonPressed so that Yes and No both close the dialog
 * as OK. They size the viewer with fixInitialSize before the inherited initial size is computed,
 * and they open as a sheet. A No answer is told apart from Yes only by every item being unchecked
 * when the dialog closes.
 */
package com.norvabex.ui;

import com.garmedor.internal.ContextId;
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
 * Factored out shared stuff from {@link ListSelectionDialog}
 * and {@link CheckedTreeSelectionDialog}.
 */
public final class StructSelectionDialogUtil
{
    /**
     * Fixed viewer height. The width below is only a lower bound; fixInitialSize caps the width at
     * 600.
     */
    private static final int VIEWER_CONTROL_HEIGHT_HINT = 165;
    private static final int VIEWER_CONTROL_WIDTH_HINT = 300;
    
    /**
     * Lets the shared static button-bar code call a dialog's protected createButton. Each
     * anonymous dialog implements it by forwarding to its own internalCreateButton.
     */
    interface IButtonsForButtonBarCreator
    {
        /**
         * Same as {@link org.eclipse.jface.dialogs.Dialog#createButton(Composite, int, String, boolean)}
         */
        Button createButton(Composite parent, int id, String label, boolean defaultButton);
    }

    /**
     * Yes is created first and is the default button, so pressing Enter answers yes. Cancel is
     * added only when allowCancel is true.
     */
    static void createButtonsForButtonBar(final IButtonsForButtonBarCreator creator, Composite parent, String forReferencesYesLabel,
            String forReferencesNoLabel, boolean allowCancel)
    {
        // YES_ID and NO_ID are used instead of OK_ID so that buttonPressed can tell the two
        // answers apart before handleButtonPressed maps both to OK.
        creator.createButton(parent, IDialogConstants.YES_ID, forReferencesYesLabel, true);
        creator.createButton(parent, IDialogConstants.NO_ID, forReferencesNoLabel, false);
        if (allowCancel)
            creator.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }
    
    /**
     * Creates a {@link ListSelectionDialog} when no element of the input has children, otherwise
     * <code>
     * new CheckedTreeSelectionDialog(parentShell, labelProvider, contentProvider)
     * .setContainerMode(true)
     * .setInput(input)
     * .setMessage(message)
     * </code>; both with yes/no (and optionally cancel) buttons.
     */
    public static SelectionDialog createSelectionDialog(Shell parentShell, Object input, ITreeContentProvider contentProvider,
        ILabelProvider labelProvider, String message, final String forReferencesYesLabel, final String forReferencesNoLabel, final boolean allowCancel)
    {
        SelectionDialog selectionDialog;
        // A non-tree provider, a null element array, or top-level elements without children all
        // select the flat list.
        if (useListSelectionDialog(input, contentProvider))
        {
            selectionDialog = new ListSelectionDialog(parentShell, input, contentProvider, labelProvider, message)
            {
                // Yes and No reach super as OK_ID, so the dialog closes through its OK path. Other
                // ids, such as cancel, pass through unchanged.
                protected void buttonPressed(int buttonId)
                {
                    super.buttonPressed(handleButtonPressed(getViewer(), buttonId));
                }
                
                @Override
                protected void createButtonsForButtonBar(Composite parent)
                {
                    StructSelectionDialogUtil.createButtonsForButtonBar(
                        new IButtonsForButtonBarCreator()
                        {
                            public Button createButton(Composite parent, int id, String label, boolean defaultButton)
                            {
                                // Inside the creator, an unqualified createButton would resolve to
                                // this same method and recurse. The differently named
                                // internalCreateButton reaches the dialog's own protected
                                // createButton instead.
                                return internalCreateButton(parent, id, label, defaultButton);
                            }
                        },
                        parent,
                        forReferencesYesLabel,
                        forReferencesNoLabel,
                        allowCancel
                    );
                }
                
                // The viewer's GridData hints must be set before super computes the shell size,
                // because that computation reads them.
                protected Point getInitialSize()
                {
                    fixInitialSize(getViewer());
                    return super.getInitialSize();
                }

                final Button internalCreateButton(Composite parent, int id, String label, boolean defaultButton)
                {
                    return createButton(parent, id, label, defaultButton);
                }
                
                public int open()
                {
                    // SWT.SHEET is OR-ed into the shell style before the shell is created;
                    // setting it after open would have no effect.
                    setShellStyle(getShellStyle() | SWT.SHEET);
                    return super.open();
                }
            };
        }
        else
        {
            // Unlike the list variant, the tree dialog takes its input and message through setters
            // after construction, and it also gets a help context id.
            CheckedTreeSelectionDialog checkedTreeSelectionDialog = new CheckedTreeSelectionDialog(parentShell, labelProvider, contentProvider)
            {
                @Override
                protected void buttonPressed(int buttonId)
                {
                    super.buttonPressed(handleButtonPressed(getTreeViewer(), buttonId));
                }
                
                @Override
                protected void configureShell(Shell newShell)
                {
                    super.configureShell(newShell);
                    // Attaches the help context once the inherited shell configuration has run.
                    UiUtil.setHelpContextId(newShell, ContextId.CONFIRM_MULTIPLE_FILE_DELETE_DIALOG);
                }
                
                @Override
                protected void createButtonsForButtonBar(Composite parent)
                {
                    StructSelectionDialogUtil.createButtonsForButtonBar(
                        new IButtonsForButtonBarCreator()
                        {
                            public Button createButton(Composite parent, int id, String label, boolean defaultButton)
                            {
                                return internalCreateButton(parent, id, label, defaultButton);
                            }
                        },
                        parent,
                        forReferencesYesLabel,
                        forReferencesNoLabel,
                        allowCancel
                    );
                }
                
                @Override
                protected Composite createSelectionButtons(Composite parent)
                {
                    // The inherited select-all/deselect-all composite is re-laid out here rather
                    // than rebuilt.
                    Composite buttonComposite = super.createSelectionButtons(parent);
                    
                    // The composite may carry no GridData. In that case a fresh GridData is
                    // installed so that the end alignment below still applies.
                    Object layoutData = buttonComposite.getLayoutData();
                    GridData gridData;
                    if (layoutData instanceof GridData)
                        gridData = (GridData) layoutData;
                    else
                    {
                        gridData = new GridData();
                        buttonComposite.setLayoutData(gridData);
                    }
                    
                    // align the selection buttons to the end, in two columns
                    gridData.grabExcessHorizontalSpace = false;
                    gridData.horizontalAlignment = SWT.END;
                    Layout layout = buttonComposite.getLayout();
                    // Margin and column changes apply only to a GridLayout; any other layout is
                    // left untouched.
                    if (layout instanceof GridLayout)
                    {
                        GridLayout gridLayout = (GridLayout) layout;
                        gridLayout.marginWidth = 0;
                        if (gridLayout.numColumns != 2)
                            gridLayout.numColumns = 2;
                    }
                    
                    return buttonComposite;
                }

                @Override
                protected CheckboxTreeViewer createTreeViewer(Composite parent)
                {
                    CheckboxTreeViewer checkboxTreeViewer = super.createTreeViewer(parent);
                    // Reads the top-level elements back from the viewer's own provider and input,
                    // so they match what the tree displays.
                    ITreeContentProvider contentProvider = (ITreeContentProvider) checkboxTreeViewer.getContentProvider();
                    Object[] elements = contentProvider.getElements(checkboxTreeViewer.getInput());
                    // Records the top-level elements on the dialog so that they start expanded and
                    // their children are visible at once.
                    setExpandedElements(elements);
                    return checkboxTreeViewer;
                }

                protected Point getInitialSize()
                {
                    fixInitialSize(getTreeViewer());
                    return super.getInitialSize();
                }

                final Button internalCreateButton(Composite parent, int id, String label, boolean defaultButton)
                {
                    return createButton(parent, id, label, defaultButton);
                }
                
                public int open()
                {
                    // Same sheet style as the list variant, added before super creates the shell.
                    setShellStyle(getShellStyle() | SWT.SHEET);
                    return super.open();
                }
            };
            // Container mode propagates checks between a parent and its children in the tree.
            checkedTreeSelectionDialog.setContainerMode(true);
            checkedTreeSelectionDialog.setInput(input);
            checkedTreeSelectionDialog.setMessage(message);
            selectionDialog = checkedTreeSelectionDialog;
        }
        
        return selectionDialog;
    }
    
    /**
     * Packs the control to its preferred size, then clamps that width into the range 300 to 600.
     * For example, a preferred width of 250 gives 300, 450 stays 450, and 800 gives 600. The
     * height is always 165. The control's layout data must be a GridData, or the cast fails.
     */
    static void fixInitialSize(Viewer viewer)
    {
        Control viewerControl = viewer.getControl();
        // Packing first makes getBounds report the preferred size rather than the current size.
        viewerControl.pack();
        GridData layoutData = (GridData) viewerControl.getLayoutData();
        Rectangle bounds = viewerControl.getBounds();
        int widthHint = (bounds.width > VIEWER_CONTROL_WIDTH_HINT) ? bounds.width : VIEWER_CONTROL_WIDTH_HINT;
        widthHint = (widthHint < 600) ? widthHint : 600;
        layoutData.widthHint = widthHint;
        layoutData.heightHint = VIEWER_CONTROL_HEIGHT_HINT;
    }
    
    /**
     * Maps YES_ID to OK_ID. Maps NO_ID to OK_ID only after unchecking every item. Returns any
     * other id unchanged. For example, NO_ID with a CheckboxTreeViewer clears all checks and
     * yields OK_ID.
     */
    static int handleButtonPressed(Viewer viewer, int buttonId)
    {
        // Yes keeps the user's checks as they stand.
        if (IDialogConstants.YES_ID == buttonId)
            buttonId = IDialogConstants.OK_ID;
        else if (IDialogConstants.NO_ID == buttonId)
        {
            /*
             * uncheck all nodes
             */
            if (viewer instanceof CheckboxTableViewer)
            {
                // The table and tree viewers are handled separately because each declares its own
                // setAllChecked.
                CheckboxTableViewer checkboxTableViewer = (CheckboxTableViewer) viewer;
                checkboxTableViewer.setAllChecked(false);
            }
            else if (viewer instanceof CheckboxTreeViewer)
            {
                CheckboxTreeViewer checkboxTreeViewer = (CheckboxTreeViewer) viewer;
                checkboxTreeViewer.setAllChecked(false);
            }
            else
                throw new IllegalArgumentException("viewer");
            // Closing as OK with nothing checked is how the No answer reaches the caller.
            buttonId = IDialogConstants.OK_ID;
        }
        return buttonId;
    }

    /**
     * Inspects only the top-level elements and stops at the first one with at least one child,
     * returning false. It returns true for a non-tree provider, a null or empty element array, or
     * top-level elements that are all leaves. Deeper levels are never examined.
     */
    private static boolean useListSelectionDialog(Object input, IStructuredContentProvider contentProvider)
    {
        if (contentProvider instanceof ITreeContentProvider)
        {
            Object[] elements = contentProvider.getElements(input);
            if (null != elements)
            {
                ITreeContentProvider treeContentProvider = (ITreeContentProvider) contentProvider;
                for (int elementIx = 0; elementIx < elements.length; elementIx++)
                {
                    Object element = elements[elementIx];
                    Object[] children = treeContentProvider.getChildren(element);
                    // A null children array counts the same as an empty one.
                    if (null != children && 0 < children.length)
                        return false;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Private so that the class, whose members are all static, is never instantiated.
     */
    private StructSelectionDialogUtil()
    {
    }
}
