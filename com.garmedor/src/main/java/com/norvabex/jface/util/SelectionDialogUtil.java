/*
 * Builds a check-box selection dialog with optional yes, no and cancel buttons. It uses a flat
 * list dialog when no top-level element has children, and a checked tree dialog otherwise. Both
 * anonymous subclasses build their button bar through the shared static helper, passing a creator
 * callback that forwards to the dialog's own createButton. Both translate yes and no to OK through
 * handleButtonPressed, size their viewer in getInitialSize, and open as a sheet.
 */
package com.norvabex.jface.util;

import com.garmedor.internal.ContextId;
import com.garmedor.ui.HelpUtil;
import com.garmedor.ui.MacDialogKeyboardSemantics;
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

public final class SelectionDialogUtil {

  /**
   * The two larger hints are used by the tree dialog and the two smaller ones by the list dialog,
   * all through fixInitialSize.
   */
  private static final int VIEWER_HEIGHT_HINT_LG = 200;

  private static final int VIEWER_HEIGHT_HINT = 150;

  private static final int VIEWER_WIDTH_HINT_LG = 500;

  private static final int VIEWER_WIDTH_HINT = 300;

  /**
   * A null label leaves that button out. Buttons are added in the order yes, no, cancel, only yes
   * is the default button, and each one is registered with its keyboard role after it is created.
   */
  static void createButtonsForButtonBar( IButtonsForButtonBarCreator creator,
                                         Composite parent,
                                         String yesLabel,
                                         String noLabel,
                                         boolean showCancel )
  {
    if( yesLabel != null ) {
      Button yesButton = creator.createButton( parent, IDialogConstants.YES_ID, yesLabel, true);
      MacDialogKeyboardSemantics.registerRole(
        yesButton,
        MacDialogKeyboardSemantics.DialogActionRole.SAVE);
    }
    if( noLabel != null ) {
      Button noButton = creator.createButton( parent, IDialogConstants.NO_ID, noLabel, false);
      MacDialogKeyboardSemantics.registerRole(
        noButton,
        MacDialogKeyboardSemantics.DialogActionRole.DONT_SAVE);
    }
    if( showCancel ) {
      Button cancelButton
        = creator.createButton( parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
      MacDialogKeyboardSemantics.registerRole(
        cancelButton,
        MacDialogKeyboardSemantics.DialogActionRole.CANCEL);
    }
  }

  /**
   * The dialog type depends on the content at creation time (see useListSelectionDialog).
   * Whichever dialog is returned reports the yes and no buttons as OK, and no clears every check
   * mark first.
   */
  public static SelectionDialog createSelectionDialog( Shell parent,
                                                       Object input,
                                                       ITreeContentProvider tcProvider,
                                                       ILabelProvider labelProvider,
                                                       String msg,
                                                       final String yesLabel,
                                                       final String noLabel,
                                                       final boolean cancelButton )
  {
    SelectionDialog retval;
    boolean useListDlg = useListSelectionDialog( input, tcProvider );
    if( useListDlg ) {
      retval = new ListSelectionDialog( parent, input, tcProvider, labelProvider, msg ) {

        @Override
        protected void buttonPressed( int buttonId ) {
          // The id is translated before the default handling runs, so yes and no close the dialog
          // as OK rather than being ignored as unknown ids.
          super.buttonPressed( handleButtonPressed( getViewer(), buttonId ) );
        }

        @Override
        protected void createButtonsForButtonBar( Composite parent ) {
          // The callback is a thin bridge: the static helper decides which buttons exist, and
          // internalCreateButton below creates each one inside this dialog.
          SelectionDialogUtil.createButtonsForButtonBar( new IButtonsForButtonBarCreator() {

            @Override
            public Button createButton( Composite parent, int id, String label, boolean defaultB) {
              return internalCreateButton( parent, id, label, defaultB);
            }
          }, parent, yesLabel, noLabel, cancelButton );
        }

        @Override
        protected Point getInitialSize() {
          // The hints must be on the viewer's layout data before super.getInitialSize computes the
          // shell's preferred size, or they would not affect the first size.
          fixInitialSize( getViewer(), false );
          return super.getInitialSize();
        }

        final Button internalCreateButton( Composite parent,
                                           int id,
                                           String label,
                                           boolean defaultButton )
        {
          return createButton( parent, id, label, defaultButton );
        }

        @Override
        public int open() {
          // The sheet bit is added only at open, after the style was set up in the constructor.
          setShellStyle( getShellStyle() | SWT.SHEET );
          return super.open();
        }
      };
    } else {
      CheckedTreeSelectionDialog dlgTreeSelect
        = new CheckedTreeSelectionDialog( parent, labelProvider, tcProvider ) {

        @Override
        protected void buttonPressed( int buttonId ) {
          super.buttonPressed( handleButtonPressed( getTreeViewer(), buttonId ) );
        }

        @Override
        protected void configureShell( Shell shell ) {
          super.configureShell( shell );
          // The help context is attached to the shell once super has configured it.
          UiUtil.setHelpContextId( shell, ContextId.CONFIRM_MULTIPLE_FILE_DELETE_DIALOG );
        }

        @Override
        protected Control createDialogArea( Composite parent ) {
          Control dialogArea = super.createDialogArea( parent );
          HelpUtil.attachWebHelp( this,
                                  dialogArea,
                                  UiUtil.HelpContext.DIALOG,
                                  "confirm-multiple-file-delete" );
          return dialogArea;
        }

        @Override
        protected void createButtonsForButtonBar( Composite parent ) {
          SelectionDialogUtil.createButtonsForButtonBar( new IButtonsForButtonBarCreator() {

            @Override
            public Button createButton( Composite parent, int id, String label, boolean defaultB) {
              return internalCreateButton( parent, id, label, defaultB);
            }
          }, parent, yesLabel, noLabel, cancelButton );
        }

        @Override
        protected Composite createSelectionButtons( Composite composite ) {
          // Aligns the select-all and deselect-all row to the end of the dialog without grabbing
          // extra width. It forces two columns with no side margin, and any layout that is not a
          // GridLayout is left untouched.
          Composite buttonComposite = super.createSelectionButtons( composite );
          Object layoutData = buttonComposite.getLayoutData();
          GridData gridData;
          if( layoutData instanceof GridData ) {
            gridData = ( GridData )layoutData;
          } else {
            // Layout data that is missing or is not GridData is replaced by a fresh GridData so
            // that the alignment below can be applied.
            buttonComposite.setLayoutData( gridData = new GridData() );
          }
          gridData.grabExcessHorizontalSpace = false;
          gridData.horizontalAlignment = SWT.END;

          Layout layout = buttonComposite.getLayout();
          if( layout instanceof GridLayout ) {
            GridLayout gridLayout = ( GridLayout )layout;
            gridLayout.marginWidth = 0;
            if( gridLayout.numColumns != 2 ) {
              gridLayout.numColumns = 2;
            }
          }

          return buttonComposite;
        }

        @Override
        protected CheckboxTreeViewer createTreeViewer( Composite parent ) {
          CheckboxTreeViewer treeViewer = super.createTreeViewer( parent );
          // The cast assumes the viewer's provider is the tree provider passed in. Only the
          // top-level elements are expanded, so deeper levels start collapsed.
          ITreeContentProvider cp = ( ITreeContentProvider )treeViewer.getContentProvider();
          Object[] elements = cp.getElements( treeViewer.getInput() );
          setExpandedElements( elements );
          return treeViewer;
        }

        @Override
        protected Point getInitialSize() {
          fixInitialSize( getTreeViewer(), true );
          return super.getInitialSize();
        }

        final Button internalCreateButton( Composite parent,
                                           int id,
                                           String label,
                                           boolean defaultB )
        {

          return createButton( parent, id, label, defaultB);
        }

        @Override
        public int open() {
          setShellStyle( getShellStyle() | SWT.SHEET );
          return super.open();
        }
      };
      // With container mode on, checking a parent checks its children. The input and message are
      // set here, after construction, before the dialog opens.
      dlgTreeSelect.setContainerMode( true );
      dlgTreeSelect.setInput( input );
      dlgTreeSelect.setMessage( msg );
      retval = dlgTreeSelect;
    }
    return retval;
  }

  /**
   * The control is packed first so that its natural width can be read. The layout data must be
   * GridData. For the large case the width is clamped to the range 500 to 1000: a packed width of
   * 300 becomes 500, 700 stays 700 and 1200 becomes 1000, and the height is 200. The small case
   * always uses 300 by 150.
   */
  static void fixInitialSize( Viewer viewer, boolean large ) {
    Control control = viewer.getControl();
    control.pack();
    GridData data = ( GridData )control.getLayoutData();
    Rectangle rcBounds = control.getBounds();
    if( large ) {
      int wHint = rcBounds.width > VIEWER_WIDTH_HINT_LG ? rcBounds.width : VIEWER_WIDTH_HINT_LG;
      data.widthHint = wHint < 1000 ? wHint : 1000;
      data.heightHint = VIEWER_HEIGHT_HINT_LG;
    } else {
      data.widthHint = VIEWER_WIDTH_HINT;
      data.heightHint = VIEWER_HEIGHT_HINT;
    }
  }

  /**
   * Yes becomes OK. No first clears every check, so the caller sees OK with nothing selected. Any
   * other id, such as cancel, is returned unchanged. Only the no path requires a checkbox table or
   * tree viewer and throws IllegalArgumentException for any other viewer.
   */
  static int handleButtonPressed( Viewer viewer, int buttonId ) {
    int retval = buttonId;
    if( IDialogConstants.YES_ID == buttonId ) {
      retval = IDialogConstants.OK_ID;
    } else if( IDialogConstants.NO_ID == buttonId ) {
      if( viewer instanceof CheckboxTableViewer ) {
        CheckboxTableViewer checkboxViewer = ( CheckboxTableViewer )viewer;
        checkboxViewer.setAllChecked( false );
      } else if( viewer instanceof CheckboxTreeViewer ) {
        CheckboxTreeViewer checkTreeViewer = ( CheckboxTreeViewer )viewer;
        checkTreeViewer.setAllChecked( false );
      } else {
        throw new IllegalArgumentException( "viewer" );
      }
      retval = IDialogConstants.OK_ID;
    }
    return retval;
  }

  /**
   * The answer is true, meaning a list, unless the provider is a tree provider and at least one
   * top-level element has a non-empty child array. A null provider or null elements also give a
   * list, and the loop stops at the first element that has children.
   */
  private static boolean useListSelectionDialog( Object input, IStructuredContentProvider scProvider )
  {
    boolean retval = true;
    if( scProvider instanceof ITreeContentProvider ) {
      Object[] elements = scProvider.getElements( input );
      if( elements != null ) {
        ITreeContentProvider tcProvider = ( ITreeContentProvider )scProvider;
        for( Object element : elements ) {
          Object[] children = tcProvider.getChildren( element );
          if( children != null && children.length > 0 ) {
            retval = false;
            break;
          }
        }
      }
    }
    return retval;
  }

  //////////////////
  // Helping Types

  interface IButtonsForButtonBarCreator {

    /**
     * Lets the static helper create buttons without access to the dialog's createButton, by
     * calling back into the dialog.
     */
    Button createButton( Composite parent, int id, String label, boolean defaultButton );
  }

  //////////////////
  // Construction

  private SelectionDialogUtil() {
  }

}
