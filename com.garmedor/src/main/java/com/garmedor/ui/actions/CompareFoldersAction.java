/*
 * Provides the workbench action that opens the folder compare view from a tool bar button or a
 * menu entry, with a dropdown of previously compared folders. It shares the history menu builder
 * of the file compare action, passing the folder document type. It disposes the disposable menu
 * items when the menu hides, and it is always enabled.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.ui.HistoryList;
import com.norvabex.io.FileType;
import com.norvabex.util.IDisposable;
import com.norvabex.util.OS;

import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action that opens a folder comparator.
 */

public class CompareFoldersAction extends DropdownMenuAction implements ActionFactory.IWorkbenchAction, IMenuListener2 {


  public static void compareFolders(IWorkbenchWindow window) {
    // Opens the compare view through the application's view manager with both arguments null.
    App.instance().viewBoss().showCompareView(null, null);
  }

  /**
   * Creates a new folder comparator action.
   * 
   * @param window the window on which this action will operate.
   */

  public CompareFoldersAction(ResourceBundle bundle, IWorkbenchWindow window, boolean toolBar) {
    // As in the file action, tool bar and menu variants differ in id, text and image but share the
    // command definition id.
    super(GarmeDorPlugin.getPluginId(), bundle, "CompareFoldersAction.", window, true);
    if (toolBar) {
      setId("compareFoldersTB");
      setText(Msg.CompareFoldersAction_textToolBar);
      setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COMPARE_FOLDERS_32()));
      if (!OS.OSX) {
        setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COMPARE_FOLDERS_32_DL()));
      }
    } else {
      setId("compareFolders");
      // Unlike the file action's menu variant, this menu entry has no icon at all on macOS.
      setImageDescriptor(OS.OSX ? null : ImageCache.getImageDescriptor(ImageConst.COMPARE_FOLDERS()));
    }
    setActionDefinitionId("com.garmedor.ui.file.compareFolders");
  }

  @Override
  protected Control createControl(Composite parent) {
    // Shows folder-type history entries.
    return new HistoryList(parent, FileType.FOLDER, historyHost());
  }

  @Override
  protected List<IAction> getMenuActions() {
    return Collections.emptyList();
  }

  @Override
  public void menuAboutToHide(IMenuManager menu) {
    IContributionItem[] items = menu.getItems();
    // Disposes every IDisposable item, such as the entries that menuAboutToShow added.
    for (int itemIx = 0; itemIx < items.length; itemIx++) {
      IContributionItem item = items[itemIx];
      if (item instanceof IDisposable) {
        ((IDisposable) item).dispose();
      }
    }
  }

  @Override
  public void menuAboutToShow(IMenuManager menu) {
    // Reuses the file action's builder with FOLDER, so the listed history holds folder documents.
    CompareFilesAction.addHistoryMenuItems(menu, this, DocType.FOLDER);
  }

  @Override
  public void run() {
    compareFolders(getWorkbenchWindow());
  }

  @Override
  protected void updateState() {
    setEnabled(true);
  }

}
