/*
 * Builds a checkbox selection dialog for a content provider's input. When no top-level element has
 * children it uses a flat list dialog, and otherwise a checked tree dialog. Both anonymous
 * subclasses share the static helpers: createButtonsForButtonBar lays out optional yes, no and
 * cancel buttons, and handleButtonPressed turns yes and the no button into OK. fixInitialSize
 * writes the viewer's size hints before the dialog computes its initial size, and each dialog adds
 * SWT.SHEET to its shell style when it is opened.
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

public final class SelectionDialogUtil {

  /**
   * Lets the static button helper reach Dialog.createButton, which is protected, through the
   * package-visible forwarder that each dialog subclass defines.
   */
  interface IButtonsForButtonBarCreator {
    Button createButton(Composite parent_, int id_, String label_,
        boolean defaultButton_);
  }

  /**
   * Pixel size hints that fixInitialSize writes into the viewer's GridData; the large pair is used
   * for the tree dialog and the small pair for the list dialog.
   */
  private static final int VIEWER_HEIGHT_HINT_LG = 200;
  private static final int VIEWER_HEIGHT_HINT = 150;
  private static final int VIEWER_WIDTH_HINT_LG = 500;
  private static final int VIEWER_WIDTH_HINT = 300;

  /**
   * A null label leaves that button out, so two null labels and false give an empty button bar.
   * The yes button is the default and gets YES_ID; the no button gets id 3, which
   * handleButtonPressed turns into an empty OK result; cancel keeps CANCEL_ID and the standard
   * label.
   */
  static void createButtonsForButtonBar(IButtonsForButtonBarCreator creator_,
      Composite parent_, String yesLabel_,
      String noLabel_, boolean cancelButton_) {
    if (yesLabel_ != null) {
      creator_.createButton(parent_, IDialogConstants.YES_ID, yesLabel_, true);
    }
    if (noLabel_ != null) {
      creator_.createButton(parent_, 3, noLabel_,
          false);
    }
    if (cancelButton_) {
      creator_.createButton(parent_, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
          false);
    }
  }

  @SuppressWarnings("unchecked")
  public static SelectionDialog createSelectionDialog(Shell shell,
      Object input_, ITreeContentProvider contentProvider_,
      ILabelProvider labelProvider_, String message_, String yesLabel_,
      String noLabel_, boolean cancelButton_) {
    SelectionDialog retValue;
    // The list dialog takes the input and message in its constructor, while the tree dialog has
    // them set after it is constructed.
    if (useListSelectionDialog(input_, contentProvider_)) {
      retValue = new ListSelectionDialog(shell, input_, contentProvider_,
          labelProvider_, message_) {
        @Override
        protected void buttonPressed(int buttonId) {
          // The id is translated before the base class sees it, so yes and id 3 close the dialog
          // as OK.
          super.buttonPressed(handleButtonPressed(getViewer(), buttonId));
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
          SelectionDialogUtil.createButtonsForButtonBar(
              new IButtonsForButtonBarCreator() {
                @Override
                public Button createButton(Composite parent_, int id_,
                    String label_,
                    boolean defaultButton_) {
                  return internalCreateButton(parent_, id_, label_,
                      defaultButton_);
                }
              }, parent, yesLabel_, noLabel_, cancelButton_);
        }

        @Override
        protected Point getInitialSize() {
          // The hints must be in place before super computes the size, since that size comes from
          // the shell's preferred size.
          fixInitialSize(getViewer(), false);
          return super.getInitialSize();
        }

        final Button internalCreateButton(Composite parent,
            int id, String label, boolean defaultButton) {
          return createButton(parent, id, label, defaultButton);
        }

        @Override
        public int open() {
          // The style has to be set before super.open creates the shell.
          setShellStyle(getShellStyle()
              | SWT.SHEET);
          return super.open();
        }
      };
    } else {
      CheckedTreeSelectionDialog dialog = new CheckedTreeSelectionDialog(shell,
          labelProvider_, contentProvider_) {
        @Override
        protected void buttonPressed(int buttonId) {
          super.buttonPressed(handleButtonPressed(getTreeViewer(), buttonId));
        }

        @Override
        protected void configureShell(Shell shell_) {
          super.configureShell(shell_);
          // Attaches a help context to the tree dialog's shell; the list dialog sets none.
          UiUtil.setHelpContextId(shell_,
              ContextId.CONFIRM_MULTIPLE_FILE_DELETE_DIALOG);
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
          SelectionDialogUtil.createButtonsForButtonBar(
              new IButtonsForButtonBarCreator() {

                @Override
                public Button createButton(Composite parent_, int id_,
                    String label_,
                    boolean defaultButton_) {
                  return internalCreateButton(parent_, id_, label_,
                      defaultButton_);
                }
              }, parent, yesLabel_, noLabel_, cancelButton_);
        }

        @Override
        protected Composite createSelectionButtons(Composite parent) {
          Composite result = super.createSelectionButtons(parent);
          GridData layoutData;
          Object o = result.getLayoutData();
          if (o instanceof GridData) {
            layoutData = (GridData) o;
          } else {
            result.setLayoutData(layoutData = new GridData());
          }
          layoutData.grabExcessHorizontalSpace = false;
          layoutData.horizontalAlignment = SWT.END;

          Layout l = result.getLayout();
          if (l instanceof GridLayout) {
            GridLayout gl = (GridLayout) l;
            gl.marginWidth = 0;
            if (gl.numColumns != 2) {
              gl.numColumns = 2;
            }
          }
          return result;
        }

        @Override
        protected CheckboxTreeViewer createTreeViewer(Composite parent) {
          CheckboxTreeViewer viewer = super.createTreeViewer(parent);
          // Expands every top-level element when the dialog opens; the elements come from the
          // viewer's own content provider and input.
          setExpandedElements(((ITreeContentProvider) viewer
              .getContentProvider()).getElements(viewer.getInput()));
          return viewer;
        }

        @Override
        protected Point getInitialSize() {
          fixInitialSize(getTreeViewer(), true);
          return super.getInitialSize();
        }

        final Button internalCreateButton(Composite parent,
            int id, String label, boolean defaultButton) {
          return createButton(parent, id, label, defaultButton);
        }

        @Override
        public int open() {
          setShellStyle(getShellStyle()
              | SWT.SHEET);
          return super.open();
        }
      };
      // In container mode, checking a parent in the tree also checks its children.
      dialog.setContainerMode(true);
      dialog.setInput(input_);
      dialog.setMessage(message_);
      retValue = dialog;
    }
    return retValue;
  }

  /**
   * Packs the viewer control to measure its preferred size, then overwrites its GridData hints, so
   * the control's layout data must be a GridData. In large mode the width is the packed width
   * clamped to 500..1000: a packed width of 320 gives 500, 700 stays 700 and 1200 becomes 1000,
   * and the height is 200. Otherwise the hints are a fixed 300 by 150, whatever the packed size.
   */
  static void fixInitialSize(Viewer viewer, boolean useLgSize) {
    Control control = viewer.getControl();
    control.pack();
    GridData layoutData = (GridData) control.getLayoutData();

    Rectangle preferredBounds = control.getBounds();
    if (useLgSize) {
      int preferredWidth = preferredBounds.width;
      preferredWidth = preferredWidth > VIEWER_WIDTH_HINT_LG
          ? preferredWidth : VIEWER_WIDTH_HINT_LG;
      int newWidthHint = preferredWidth < 1000 ? preferredWidth : 1000;
      layoutData.widthHint = newWidthHint;
      layoutData.heightHint = VIEWER_HEIGHT_HINT_LG;
    } else {
      layoutData.widthHint = VIEWER_WIDTH_HINT;
      layoutData.heightHint = VIEWER_HEIGHT_HINT;
    }
  }

  /**
   * Yes becomes OK. Id 3 clears every check mark and then also becomes OK, so the dialog closes
   * with nothing selected; this works only for checkbox table or tree viewers, and any other
   * viewer throws IllegalArgumentException. Every other id, such as cancel, is returned unchanged.
   */
  static int handleButtonPressed(Viewer viewer_, int buttonId_) {
    if (IDialogConstants.YES_ID == buttonId_) {
      buttonId_ = IDialogConstants.OK_ID;
    } else if (3 == buttonId_) {
      if (viewer_ instanceof CheckboxTableViewer) {
        ((CheckboxTableViewer) viewer_).setAllChecked(false);
      } else if (viewer_ instanceof CheckboxTreeViewer) {
        ((CheckboxTreeViewer) viewer_).setAllChecked(false);
      } else {
        throw new IllegalArgumentException("viewer");
      }
      buttonId_ = IDialogConstants.OK_ID;
    }
    return buttonId_;
  }

  /**
   * Returns false only when the provider is a tree provider and at least one top-level element has
   * a non-empty child array. Any other kind of provider, null elements or an empty array all pick
   * the list dialog. For elements a and b, where b has two children, the scan stops at b and the
   * tree dialog is used.
   */
  private static boolean useListSelectionDialog(Object input_,
      IStructuredContentProvider contentProvider_) {
    boolean retValue;
    if (contentProvider_ instanceof ITreeContentProvider) {
      Object[] elements = contentProvider_.getElements(input_);
      if (elements != null) {
        ITreeContentProvider treeContentProvider = (ITreeContentProvider) contentProvider_;
        retValue = true;
        int i = 0;
        L2: for (int nMax = elements.length; i < nMax; i++) {
          Object[] children = treeContentProvider.getChildren(elements[i]);
          if (children != null && children.length > 0) {
            retValue = false;
            break L2;
          }
        }
      } else {
        retValue = true;
      }
    } else {
      retValue = true;
    }
    return retValue;
  }

  private SelectionDialogUtil() {
    // Do not use me.
  }
}
