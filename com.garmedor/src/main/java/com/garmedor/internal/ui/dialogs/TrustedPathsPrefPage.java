/*
 * Preference page that lists trusted directory paths in a one-column table and lets the user add,
 * remove or clear them. The table viewer takes the trusted-paths boss itself as its input, so each
 * refresh reads its paths() set again, and the content provider sets Remove All's enabled state on
 * each of those reads. Add, Remove and Remove All change the boss at once and then refresh the
 * table. OK and Restore Defaults save state through the state boss, and Cancel asks it to load
 * state. createContents must build the table before the button bar, and both before setting the
 * input, because the listeners and the content provider use those widgets.
 */
package com.garmedor.internal.ui.dialogs;

import com.garmedor.App;
import com.garmedor.Msg;
import com.garmedor.interfaces.ITrustedPathsBoss;
import com.garmedor.ui.UiUtil;
import com.norvabex.jface.util.DialogUtil;
import com.norvabex.ui.OSDirectoryDialog;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TrustedPathsPrefPage extends PreferencePage implements IWorkbenchPreferencePage
{
   private static final Logger LOG = LoggerFactory.getLogger(TrustedPathsPrefPage.class);

   private static final int COL_IX_EXTENSION = 0;

   /**
    * Index of the button that means yes in the Remove All prompt; it matches the position of the
    * Remove All label, which comes first in the labels passed to the prompt.
    */
   private static final int CONFIRM_BUTTON_INDEX = 0;

   /**
    * Maps the prompt's return value to a decision: 0 gives true, while 1 (Cancel) or any other
    * value gives false.
    */
   static boolean isConfirmed(int retVal) {
      if (retVal == CONFIRM_BUTTON_INDEX)
         return true;
      return false;
   }

   /**
    * Opens a directory chooser and, if the user picks a folder, stores its canonical form in the
    * trusted-paths boss. It returns the path as the dialog gave it, or null when the chooser was
    * cancelled; an IOException from canonicalizing is logged and the path is still returned.
    */
   public static String addPath() {
      DirectoryDialog dlg = new OSDirectoryDialog(UiUtil.getActiveWindowShell(), SWT.OPEN);
      dlg.setText(Msg.TrustedPathsDirDialog_select);
      String path = dlg.open();
      if (null != path) {
         try {
            // Canonicalizing resolves relative parts and links so that one directory is stored in
            // one form, for example /a/./b is stored as /a/b.
            App.instance().trustedPathsBoss().addPath(new File(path).getCanonicalPath());
         } catch (IOException ex) {
            LOG.error("Couldn't canonicalize path", ex);
         }
      }
      return path;
   }

   /**
    * Kept as a field, not a local, because the content provider enables or disables it whenever
    * the viewer fetches elements.
    */
   private Button btnRemoveAll;
   private final TableColumnLayout tcLayout = new TableColumnLayout();
   private TableViewer tableViewer;

   /**
    * Adds a path and updates the UI in response.
    */
   private void addPathUpdateUi() {
      // Refreshing only on a non-null result skips the redraw when the chooser was cancelled.
      if (null != addPath()) {
         tableViewer.refresh();
      }
   }

   private Control createButtonBar(Composite parent) {
      GridLayout layout = new GridLayout();
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      Composite buttonBar = new Composite(parent, SWT.NONE);
      buttonBar.setLayout(layout);

      final Button btnAdd = new Button(buttonBar, SWT.PUSH);
      btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
      btnAdd.setText(Msg.TrustedPathsPrefPage_add);

      final Button btnRemove = new Button(buttonBar, SWT.PUSH);
      btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
      btnRemove.setText(Msg.TrustedPathsPrefPage_remove);

      btnRemoveAll = new Button(buttonBar, SWT.PUSH);
      btnRemoveAll.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, false));
      btnRemoveAll.setText(Msg.TrustedPathsPrefPage_removeAll);

      // One listener serves all three buttons and picks the action by comparing the event widget;
      // an IOException from removing or clearing paths is logged, and the refresh after it is
      // skipped.
      Listener onButton = new Listener() {
         @Override
         public void handleEvent(Event event) {
            try {
               Widget widget = event.widget;
               if (widget == btnAdd) {
                  addPathUpdateUi();
               } else if (widget == btnRemove) {
                  // Remove acts only on the one selected row, since the table is SWT.SINGLE; with
                  // nothing selected it does nothing.
                  String selection = getSelection();
                  if (null != selection) {
                     App.instance().trustedPathsBoss().removePath(selection);
                     tableViewer.refresh();
                  }
               } else if (widget == btnRemoveAll) {
                  // The label order fixes the meaning of the index that isConfirmed checks: Remove
                  // All first, Cancel second.
                  String[] BUTTON_LABELS = { Msg.TrustedPathsPrefPage_removeAll, IDialogConstants.CANCEL_LABEL };
                  int retVal = UiUtil.showConfirmActionPrompt(getShell(), Msg.TrustedPathsPrefPage_prompt, BUTTON_LABELS);
                  if (isConfirmed(retVal)) {
                     App.instance().trustedPathsBoss().clearPaths();
                     tableViewer.refresh();
                  }
               }
            } catch (IOException ex) {
               LOG.error("Couldn't remove a trusted path: ", ex);
            }
         }
      };
      btnAdd.addListener(SWT.Selection, onButton);
      btnRemove.addListener(SWT.Selection, onButton);
      btnRemoveAll.addListener(SWT.Selection, onButton);

      ISelectionChangedListener onSelection = new ISelectionChangedListener() {
         @Override
         public void selectionChanged(SelectionChangedEvent event) {
            // The event is never read, so the listener can also be called directly with null.
            boolean enabled = (null != getSelection());
            btnRemove.setEnabled(enabled);
         }
      };
      tableViewer.addSelectionChangedListener(onSelection);
      // Runs the listener once now so that Remove starts disabled before anything is selected.
      onSelection.selectionChanged(null);

      // Double-clicking the table opens the add-path chooser rather than acting on the clicked
      // row.
      tableViewer.addDoubleClickListener(new IDoubleClickListener() {
         @Override
         public void doubleClick(DoubleClickEvent event) {
            addPathUpdateUi();
         }
      });

      return buttonBar;
   }

   @Override
   protected Control createContents(Composite parent) {
      Composite contents = DialogUtil.createPageComposite(parent);
      GridLayout layout = (GridLayout)contents.getLayout();
      layout.numColumns = 2;

      GridData data = new GridData(SWT.FILL, SWT.LEFT, true, false);
      data.horizontalSpan = layout.numColumns;
      Label label = new Label(contents, SWT.WRAP);
      label.setLayoutData(data);
      label.setText(Msg.TrustedPathsPrefPage_label);

      // The table must exist before the button bar, whose listeners are attached to tableViewer.
      createTable(contents);

      Control buttonBar = createButtonBar(contents);
      buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));

      ITrustedPathsBoss ctBoss = App.instance().trustedPathsBoss();
      // Setting the input triggers the first getElements call, which reads the paths and sets
      // Remove All's enabled state, so btnRemoveAll must already exist here.
      tableViewer.setInput(ctBoss);

      applyDialogFont(contents);
      return contents;
   }

   private void createTable(Composite parent) {
      Composite tblParent = new Composite(parent, SWT.NONE);
      tblParent.setLayout(tcLayout);
      tblParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      // Anonymous subclass of Table so that computeSize can be overridden; SWT rejects widget
      // subclasses unless checkSubclass is overridden as below.
      Table table = new Table(tblParent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION) {
         @Override
         protected void checkSubclass() {
            /* Allows subclassing */
         }
         @Override
         public Point computeSize(int wHint, int hHint, boolean changed) {
            // -1 is SWT.DEFAULT, meaning the layout asked for the preferred height. The hint is
            // replaced with room for the header and one row: with border 1, header 20 and item 18
            // it becomes 2 + 20 + 18 = 40 pixels, and the grid data still lets the table grow to
            // fill the page.
            if (-1 == hHint) {
               // Default preferred height: header plus a single row.
               hHint = (2 * getBorderWidth()) + getHeaderHeight() + getItemHeight();
            }
            return super.computeSize(wHint, hHint, changed);
         }
      };
      TableColumn column = new TableColumn(table, SWT.LEFT, COL_IX_EXTENSION);
      // A weight of 100 on the only column makes it take the whole table width as the page
      // resizes.
      tcLayout.setColumnData(column, new ColumnWeightData(100));

      tableViewer = new TableViewer(table);
      tableViewer.setContentProvider(new PathContentProvider());
      tableViewer.setLabelProvider(new PathLabelProvider());
   }

   @Override
   public void dispose() {
      super.dispose();
   }

   /**
    * Returns the selected path string, or null when the selection is empty, since getFirstElement
    * then returns null.
    */
   private String getSelection() {
      ISelection selection = tableViewer.getSelection();
      if (selection instanceof IStructuredSelection) {
         Object element = ((IStructuredSelection)selection).getFirstElement();
         return (String)element;
      }
      return null;
   }

   @Override
   public void init(IWorkbench workbench) {
   }

   @Override
   public boolean performCancel() {
      // Cancel does not undo changes itself; it asks the state boss to load state for the active
      // window.
      App.instance().stateBoss().loadState(UiUtil.getActiveWindow());
      return true;
   }

   /**
    * Restore Defaults empties the path list and saves at once rather than waiting for OK. A failed
    * clear is only logged, and super.performDefaults runs in finally even if saving or refreshing
    * throws.
    */
   @Override
   protected void performDefaults() {
      try {
         try {
            App.instance().trustedPathsBoss().clearPaths();
         } catch (IOException ex) {
            LOG.error("Couldn't remove a trusted path: ", ex);
         }
         App.instance().stateBoss().saveState();
         tableViewer.refresh();
      } finally {
         super.performDefaults();
      }
   }

   @Override
   public void performHelp()
   {
      UiUtil.showHelp("general-trusted-paths", UiUtil.HelpContext.PREF_PAGE);
   }

   @Override
   public boolean performOk() {
      // Adds and removals already went to the trusted-paths boss, so OK only persists the state.
      App.instance().stateBoss().saveState();
      return true;
   }

   /*
    * INNER TYPES
    */

   private static class PathLabelProvider extends LabelProvider
   implements ITableLabelProvider
   {
      @Override
      public Image getColumnImage(Object element, int colIx) {
         return null;
      }

      @Override
      public String getColumnText(Object element, int columnIndex) {
         // Elements are the path strings from the boss, shown unchanged in the single column.
         return (String)element;
      }
   }

   /**
    * Non-static because getElements updates the page's btnRemoveAll.
    */
   private class PathContentProvider implements IStructuredContentProvider
   {
      @Override
      public void dispose() {
      }

      @Override
      public Object[] getElements(Object inputElement) {
         // Called on setInput and on every refresh; Remove All is enabled only while at least one
         // path exists.
         Set<String> paths = ((ITrustedPathsBoss)inputElement).paths();
         btnRemoveAll.setEnabled(!paths.isEmpty());
         return paths.toArray();
      }

      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }
   }
}
