package com.garmedor.ui.actions;

import com.garmedor.Addon;
import com.garmedor.Capability;
import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IReplaceable;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UIMsg;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.IDisposable;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.EnumSet;
import java.util.ResourceBundle;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * Action class that is used in the context menu for copy or move actions.
 */

public abstract class CopyMenuAction extends MenuAction implements IUpdate, IDisposable {

  /**
   * Disposes this action when the view's control is disposed, and refreshes it on every selection
   * change.
   */
  private class InternalListener implements ISelectionChangedListener, Listener {
    @Override
    public void handleEvent(Event event) {
      assert event.type == SWT.Dispose;
      dispose();
    }
    @Override
    public void selectionChanged(SelectionChangedEvent event) {
      update();
    }
  }

  /** Logger for this class. */
  private final static Logger LOG = LoggerFactory.getLogger(CopyMenuAction.class);
  
  /**
   * Asks before a replace when the confirm preference is off, or when Shift (MOD2) is held. A null
   * event never asks.
   */
  public static boolean shouldConfirmReplace(Event event) {
    if (event == null) {
      return false;
    }
    boolean shiftConfirmPref = PrefUtil.getGlobalPrefs().getBoolean(PrefKey.D_CONFIRM_REPLACE.toString());
    boolean shiftDown = KeyUtil.hasMask(event, SWT.MOD2);
    return !shiftConfirmPref || shiftDown;
  }

  private final InternalListener listener = new InternalListener();
  /** <code>true</code> if the node is moved; otherwise it is copied. */
  protected final boolean move;

  /**
   * Creates a new copy action. The source of the action is always the current Diff View.
   * 
   * @param bundle the resource bundle that is used to localize the texts, images, ...
   * @param keyPrefix the key prefix which addresses the texts, images, ... inside the bundle.
   * @param index the index which addresses the texts, images, ... inside the bundle.
   * @param dView the view of the copy source.
   * @param left if <code>true</code> the node is copied to the left, otherwise to the right side.
   * @param move if <code>true</code> the node is moved to the specified direction; otherwise it is
   *        copied.
   */
  public CopyMenuAction(ResourceBundle bundle, String keyPrefix, int index, DeltaView dView,
      boolean left, boolean move) {
    super(bundle, keyPrefix, index, EnumSet.allOf(Addon.Edition.class), dView);
    this.move = move;
    // The view must be non-null and already have a control. Both listeners are removed again in
    // dispose.
    dView.getControl().addListener(SWT.Dispose, listener);
    dView.addSelectionChangedListener(listener);
  }

  /**
   * Returns the destination role of a copy operation. Copy or move operations require two roles:
   * the source and the destination. Usually only the source is shown to the user, which is the
   * focused role. The destination is the neighbor or ancestor of the focused role - at least if
   * only two elements are displayed. Otherwise all three possible roles are shown and the user has
   * to select the destination explicitly.
   * 
   * @return the destination role of a copy operation.
   */
  private Role destination() {
    // The index picks one of the possible destinations. When the current side has too few, the
    // opposite side's list is used.
    Role src = source();
    boolean left = isLeft();
    Role[] dsts = CopyAction.getPossibleDestinations(src, left);
    if (dsts.length > 0 && index < dsts.length) {
      return dsts[index];
    }
    dsts = CopyAction.getPossibleDestinations(src, !left);
    // This can throw an out-of-bounds error if the index is past the opposite list as well.
    return dsts[index];
  }

  @Override
  public void dispose() {
    Viewer dView = deltaView();
    if (dView != null) {
      dView.removeSelectionChangedListener(listener);
      Control control = dView.getControl();
      if (control != null && !control.isDisposed()) {
        control.removeListener(SWT.Dispose, listener);
      }
    } else {
      LOG.warn("Copy action already disposed");
    }
    super.dispose();
  }

  @Override
  public String getText() {
    DeltaView dView = deltaView();
    Role src = source();
    Role dst = destination();
    // Falls back to the bundle text until a document is open and both roles are known.
    if (dView.getInput() == null || src == null || dst == null) {
      return super.getText();
    }
    boolean textContent = dView.getInput().docType(0) == DocType.TEXT;
    boolean threeWay = dView.isThreeWay();
    String text;
    if (move) {
      text = textContent ? UIMsg.MoveAction_contents_label : UIMsg.MoveAction_selected_label;
    } else {
      text = textContent ? UIMsg.CopyAction_contents_label : UIMsg.CopyAction_selected_label;
    }
    text = NLS.bind(text, src.getDisplayName(threeWay), dst.getDisplayName(threeWay));
    if (LOG.isDebugEnabled()) {
      LOG.debug(text);
    }
    return text;
  }

  @Override
  public boolean isEnabled() {
    DocType docType = deltaView().docType();
    // Images can never be copied or merged, whatever the selection.
    if (docType == DocType.IMAGE) {
      return false;
    }

    return super.isEnabled();
  }

  /**
   * Returns <code>true</code> if the node is moved to the left side or <code>false</code> if the
   * move to the right side.
   * 
   * @return <code>true</code> if the node is moved to the left side.
   */
  protected abstract boolean isLeft();

  @Override
  public void runWithEvent(Event event) {
    // Execute the copy or move on the delta model.
    IDeltaModel dModel = deltaView().deltaModel();
    // The confirm callback reads the event only when the model asks, so the modifier state is the
    // one captured at run time.
    dModel.copy(source(), destination(), move, new IReplaceable() {

      @Override
      public boolean shouldConfirm() {
        return shouldConfirmReplace(event);
      }
    });
  }

  @Override
  public Role source() {
    DeltaView dView = deltaView();
    if (dView != null) {
      boolean threeWay = dView.isThreeWay();
      // In three-way the focused pane is the source; in two-way the side fixes it, REF for left
      // and ONE otherwise.
      return threeWay ? dView.getFocusRole() : isLeft() ? Role.REF : Role.ONE;
    }
    assert false;
    return Role.REF;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(move ? "Move" : "Copy");
    sb.append(isLeft() ? "RightMenuAction" : "LeftMenuAction");
    sb.append(index);
    return sb.toString();
  }

  @Override
  public void update() {

    Role src = source();
    if (src == null) {
      setEnabled(false);
      return;
    }

    Role dst = destination();
    DeltaView dView = deltaView();
    boolean threeWay = dView.isThreeWay();
    boolean enabled = false;

    if (src != null) {
      // Structure views decide from the selected nodes, always as a copy, and also need the
      // folder/file capability on offer.
      if (dView.isStructView()) {
        enabled = CopyAction.shouldEnable(
            (IStructDeltaModel) dView.deltaModel(), false /*move*/, src, dst) &&
            Capability.FOLDER_FILE_OPS.isOffered();
      } else {
        boolean left = isLeft();
        if (threeWay) {
          if (src == Role.REF) {
            // Middle to left or middle to right.
            enabled = (dst == (left ? Role.TWO : Role.ONE));
          } else {
            // Right to middle or left to middle
            enabled = (src == (left ? Role.ONE : Role.TWO));
          }
        } else {
          // In two-way only REF to ONE, when left, or ONE to REF, when not left, is possible.
          if (src == Role.TWO || dst == Role.TWO) {
            // Right-hand side is static. No merge in 2-way view.
            enabled = false;
          } else if (src == Role.REF && dst == Role.ONE) {
            enabled = left;
          } else if (src == Role.ONE && dst == Role.REF) {
            enabled = !left;
          }
        }
        // The view gets the last word in three-way only.
        if (threeWay) {
          enabled = enabled && dView.canCopyFrom(move, src, dst);
        }
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("src="+src+" dst="+dst+" left="+isLeft()+" threeWay="+threeWay+" ENABLED="+enabled);
    }
    setEnabled(enabled);
  }

}
