/*
 * Provides the base for the copy and move tool bar actions of the delta view. When the active part
 * changes, it rebinds to that part's DeltaView, listens to its selection, discards the per-view
 * menu actions that subclasses build in getMenuActions, and recomputes its enabled state. It is
 * enabled when any of those menu actions is enabled, and running it runs the first enabled one.
 * The static helpers work out which roles a source may copy to and whether a struct selection
 * allows the write.
 */
package com.garmedor.ui.actions;

import com.garmedor.DeltaModel;
import com.garmedor.IStructElement;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IEditableStruct;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.IDisposable;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Action that copies or moves diff nodes or the complete document from the first source entry to
 * the second source entry.
 */

public abstract class CopyAction extends PartEventAction implements IUpdate {

  /** All roles. */
  private final static Role[] ALL_ROLES = new Role[] { Role.REF, Role.ONE, Role.TWO };
  /** Logger for this class. */
  private final static Logger LOG = LoggerFactory.getLogger(CopyAction.class);
  /**
   * Returned when a source has no destination on the requested side.
   */
  private final static Role[] NO_ROLES = new Role[0];

  /**
   * Lists the roles other than src in REF, ONE, TWO order, except when src is ONE going right or
   * TWO going left, which yields an empty array. For example, src ONE with left true gives REF and
   * TWO, src ONE with left false gives none, and src REF gives ONE and TWO on either side.
   */
  public static Role[] getPossibleDestinations(Role src, boolean left) {
    if (src == null) {
      throw new NullPointerException("src");
    }
    if (src != Role.REF && (left && src == Role.TWO || !left && src == Role.ONE)) {
      return NO_ROLES;
    }
    Role[] dsts = new Role[Role.count() - 1];
    int dstCount = 0;
    for (Role dst : ALL_ROLES) {
      if (src == dst) {
        continue;
      }
      dsts[dstCount++] = dst;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("src="+src+" possible destinations="+Arrays.asList(dsts));
    }
    return dsts;
  }
  
  /**
   * Returns true as soon as one selected node qualifies. Nodes whose source element is not a
   * resource are skipped. For a move, nodes whose parent's source element is not a writable
   * editable resource are also skipped, as are nodes where that check throws. With no destination
   * role the first remaining node yields true; otherwise the nearest ancestor with a non-null
   * destination element decides, and the result is true only if that element is a writable
   * editable resource.
   */
  public static boolean shouldEnable(IStructDeltaModel sdModel, boolean move, Role srcRole, Role dstRole) {
    if (srcRole == null || sdModel == null) {
      return false;
    }
    // Role TWO is a valid destination only in a three-way model.
    if (dstRole != null && dstRole == Role.TWO && !sdModel.isThreeWay()) {
      return false;
    }

    List<IDiffNode> selNodes = sdModel.getSelected();
    for (IDiffNode selNode : selNodes) {
      if (!(selNode.getElement(srcRole) instanceof IResource)) {
        continue;
      }
      IDiffNode parent = selNode.getParent();
      // Allowed to write to parent?
      if (move) {
        IStructElement srcElement = parent.getElement(srcRole);
        try {
          if (!(srcElement instanceof IEditableStruct && srcElement instanceof IResource)
              || (((IResource) srcElement).canEverWrite() == false)) {
            continue;
          }
        } catch (IOException e) {
          continue;
        }
      }
      // Find first non-null destination.
      if (dstRole != null) {
        // Walks upwards past null elements; if no ancestor has a destination element, the next
        // selected node is tried.
        while (parent != null) {
          IStructElement dstElement = parent.getElement(dstRole);
          if (!DeltaModel.isNullElement(dstElement)) {
            // Allowed to write to destination?
            try {
              if (!(dstElement instanceof IEditableStruct && dstElement instanceof IResource)
                  || (((IResource) dstElement).canEverWrite() == false)) {
                return false;
              }
            } catch (IOException e) {
              return false;
            }
            return true;
          }
          parent = parent.getParent();
        }
      } else {
        return true;
      }
    }

    return false;
  }

  /*---------------------------------------------------------------------------*/

  /** Listener handles selection changes. */
  private final ISelectionChangedListener onSelect = new ISelectionChangedListener() {

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
      updateState();
    }

  };

  /** View from which this action was set to the active part */
  private DeltaView dView;
  /**
   * Built lazily by subclasses for the current view and cleared when the part changes or on
   * dispose. It may hold null entries, which every loop here skips.
   */
  protected IAction[] menuActions;

  /**
   * Creates a new copy action.
   * 
   * @param bundle the resource bundle that is used to localize the texts, images, ...
   * @param window the window this action belongs to.
   * @param toolBar whether the action is placed in the tool bar.
   * @param prefix the key prefix which addresses the texts, images, ... inside the bundle.
   */
  public CopyAction(ResourceBundle bundle, IWorkbenchWindow window, boolean toolBar, String prefix) {
    super(GarmeDorPlugin.getPluginId(), bundle, window, prefix, 1);
  }

  @Override
  protected DeltaView deltaView(IWorkbenchPart part) {
    // Any part adaptable to DeltaView counts, not only DeltaView instances.
    return part != null ? part.getAdapter(DeltaView.class) : null;
  }

  @Override
  public void dispose() {
    // The superclass cleanup runs in finally, so it happens even if detaching or disposing throws.
    try {
      DeltaView dView = deltaView();
      if (dView != null) {
        dView.removeSelectionChangedListener(onSelect);
      }
      disposeMenuActions();
    } finally {
      super.dispose();
    }
  }

  private void disposeMenuActions() {
    if (menuActions != null) {
      try {

        for (IAction action : menuActions) {
          if (action instanceof IDisposable) {
            ((IDisposable) action).dispose();
          }
        }

      } finally {
        // Cleared in finally so that the next getMenuActions call builds fresh actions for the
        // current view.
        menuActions = null;
      }
    }
  }

  protected abstract IAction[] getMenuActions();

  @Override
  public void runWithEvent(Event event) {

    // Recomputes the enabled state from the menu actions before deciding whether to run.
    update();
    if (LOG.isDebugEnabled()) {
      LOG.debug("[copyTB] runWithEvent id="+getId()+
          " enabled="+isEnabled()+
          " dViewField="+(dView!=null)+
          " activePartView="+(deltaView()!=null)+
          " activePart="+activePart());
    }
    if (!isEnabled()) {
      return;
    }

    /*
     * For tool items we need the current modifier.
     */
    if (event.widget instanceof ToolItem) {
      // Replaces the state mask with the current keyboard modifier so the menu action can see keys
      // such as Shift, which shouldConfirmReplace checks.
      event.stateMask = KeyUtil.getModifier(event.widget, true);
    }

    IAction[] actions = getMenuActions();
    if (actions != null) {
      // Runs only the first enabled action in array order, updating each one before testing it;
      // null entries never run.
      for (IAction action : menuActions) {
        if (action instanceof IUpdate) {
          ((IUpdate) action).update();
        }
        if (action != null && action.isEnabled()) {
          action.runWithEvent(event);
          break;
        }
      }
    } else {
      // Without menu actions, the action's own run is used instead.
      run();
    }

  }

  @Override
  public void setText(String text) {
    super.setText(text);
  }

  @Override
  public void setToolTipText(String text) {
    super.setToolTipText(text);
  }

  @Override
  public void update() {
    updateState();
  }

  @Override
  protected void updateState() {
    // Enabled as soon as any of the menu actions is enabled.
    boolean enabled = false;
    // Stays disabled while no DeltaView is bound.
    if (dView != null) {
      for (IAction action: getMenuActions()) {
        if (action instanceof IUpdate) {
          ((IUpdate) action).update();
          if (action.isEnabled()) {
            enabled = true;
          }
        }
      }
    }

    if (LOG.isDebugEnabled()) {
      StringBuilder menu = new StringBuilder();
      if (dView != null) {
        for (IAction a : getMenuActions()) {
          if (a != null) {
            menu.append(' ').append(a).append('=').append(a.isEnabled());
          }
        }
      }
      LOG.debug("[copyTB] updateState id="+getId()+
          " dViewField="+(dView!=null)+
          " activePartView="+(deltaView()!=null)+
          " => enabled "+isEnabled()+"->"+enabled+" menu["+menu+" ]");
    }
    setEnabled(enabled);
  }

  @Override
  protected void workbenchPartChanged(IWorkbenchPart newWidget, IWorkbenchPart oldWidget) {

    // Disconnect old widget.
    DeltaView oldView = deltaView(oldWidget);
    // Detaches from the previous view before its menu actions are disposed, so that view no longer
    // triggers updates here.
    if (oldView != null) {
      oldView.removeSelectionChangedListener(onSelect);
    }

    // Destroy old action listeners of the toolbar button.
    disposeMenuActions();

    // Get new view
    dView = deltaView(newWidget);
    if (LOG.isDebugEnabled()) {
      LOG.debug("[copyTB] workbenchPartChanged id="+getId()+
          " newPart="+newWidget+
          " resolvedView="+(dView!=null));
    }

    if (dView != null) {
      dView.addSelectionChangedListener(onSelect);
    }

    // Recomputes the state after rebinding; with no DeltaView the action becomes disabled.
    updateState();
  }

}
