/*
 * Provides the workbench action that opens a text compare editor from either a tool bar button or
 * a menu entry, along with a dropdown listing previously compared documents. Each time the
 * dropdown opens, menuAboutToShow rebuilds it through the static addHistoryMenuItems, which the
 * folder action reuses with its own document type. When the menu hides, menuAboutToHide disposes
 * any disposable items again. The action is always enabled.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.ui.HistoryList;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.util.IDisposable;
import com.norvabex.util.OS;

import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action that opens a text comparator.
 */

public class CompareFilesAction extends DropdownMenuAction implements ActionFactory.IWorkbenchAction, IMenuListener2 {


  /**
   * Appends a proxy of srcNew, then a separator, then one HistoryAction per document that the
   * document manager returns for the type's file type. Entries are numbered from 0 in the set's
   * iteration order, so three documents get indices 0, 1 and 2.
   */
  public static void addHistoryMenuItems(IMenuManager menu, final IAction srcNew,
                                         final DocType docType) {
    // New File. We'll be more fancy and copy the icon from open to this.
    IAction action = new Action(srcNew.getText()) {

      // The proxy only forwards run to srcNew; the id, command id and icon are copied onto it
      // below.
      @Override
      public void run() {
        srcNew.run();
      }

    };
    action.setId(srcNew.getId());
    action.setActionDefinitionId(srcNew.getActionDefinitionId());
    // On macOS the proxy menu entry gets no icon.
    action.setImageDescriptor(OS.OSX ? null : srcNew.getImageDescriptor());
    menu.add(action);
    
    // Separate new file from history of compared files.
    menu.add(new Separator());
    
    // Add history entries.
    IDocBoss docBoss = App.instance().docBoss();
    Set<IDeltaDoc> entries = docBoss.getAll(docType.fileType(), false);
    int menuIx = 0;
    for (IDeltaDoc entry : entries) {
      menu.add(new HistoryAction(entry, menuIx++));
    }
  }

  public static void compareFiles(IWorkbenchWindow window) {
    App.instance().viewBoss().openCompareEditor(ContentType.TEXT);
  }

  /**
   * Creates a new file comparator action.
   * 
   * @param window the window on which this action will operate.
   */

  public CompareFilesAction(ResourceBundle bundle, IWorkbenchWindow window, boolean toolBar) {
    // Tool bar and menu variants differ in id, text and image size but share one command
    // definition id, so both are bound to the same command. On macOS the tool bar variant gets no
    // separate disabled image.
    super(GarmeDorPlugin.getPluginId(), bundle, "CompareFilesAction.", window, true);
    if (toolBar) {
      setId("compareFilesTB");
      setText(Msg.CompareFilesAction_textToolBar);
      setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COMPARE_FILES_32()));
      if (!OS.OSX) {
        setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COMPARE_FILES_32_DL()));
      }
    } else {
      setId("compareFiles");
      setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COMPARE_FILES()));
    }
    setActionDefinitionId("com.garmedor.ui.file.compareFiles");
  }

  @Override
  protected Control createControl(Composite parent) {
    // Shows the history of file-type documents, where the folder action shows FOLDER entries.
    return new HistoryList(parent, FileType.FILE, historyHost());
  }

  @Override
  protected List<IAction> getMenuActions() {
    return Collections.emptyList();
  }

  @Override
  public void menuAboutToHide(IMenuManager menu) {
    // Disposes every IDisposable item in the menu, which covers items added by menuAboutToShow.
    for (IContributionItem item : menu.getItems()) {
      if (item instanceof IDisposable) {
        ((IDisposable) item).dispose();
      }
    }
  }

  @Override
  public void menuAboutToShow(IMenuManager menu) {
    addHistoryMenuItems(menu, this, DocType.TEXT);
  }

  @Override
  public void run() {
    compareFiles(getWorkbenchWindow());
  }

  @Override
  protected void updateState() {
    // The enabled state never depends on selection or part state.
    setEnabled(true);
  }

}
