package com.garmedor.text.ui;

import com.garmedor.Msg;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.actions.GotoConflictAction;
import com.garmedor.ui.actions.GotoDeltaAction;
import com.garmedor.ui.actions.GotoEditAction;
import com.garmedor.ui.actions.MergeNonConflictsAction;
import com.norvabex.eclipse.util.Goto;

import java.util.ResourceBundle;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.texteditor.FindReplaceAction;

/**
 * Controller of the text comparison view: difference, conflict and edit navigation, merging of
 * non-conflicting changes, and undo, redo and find on the focused pane.
 */
public class TextDeltaController extends DeltaActionController {

  /**
   * Runs a text operation on the source viewer of the focused pane. While the focus is in another
   * control, such as a search field, it is not handled, so the keys do that control's own editing.
   */
  private final class TextOperation extends Action {
    private final int operation;

    TextOperation(String id, String definitionId, int operation) {
      this.operation = operation;
      setId(id);
      setActionDefinitionId(definitionId);
    }

    private ITextOperationTarget target() {
      ISourceViewer viewer = view().viewer(focusRole());
      return viewer != null && viewer.getTextWidget().isFocusControl() ? viewer.getTextOperationTarget() : null;
    }

    @Override
    public boolean isHandled() {
      return target() != null;
    }

    @Override
    public boolean isEnabled() {
      ITextOperationTarget target = target();
      return target != null && target.canDoOperation(operation);
    }

    @Override
    public void run() {
      ITextOperationTarget target = target();
      if (target != null && target.canDoOperation(operation)) {
        target.doOperation(operation);
      }
    }
  }

  @Override
  public TextDeltaView view() {
    return (TextDeltaView) super.view();
  }

  private Role focusRole() {
    return view().getFocusRole();
  }

  @Override
  protected void makeActions() {
    super.makeActions();
    ResourceBundle bundle = Msg.constructedKeyBundle();
    TextDeltaView v = view();
    addAction(new GotoDeltaAction(bundle, Goto.NEXT, v, false));
    addAction(new GotoDeltaAction(bundle, Goto.PREVIOUS, v, false));
    addAction(new GotoDeltaAction(bundle, Goto.NEXT, v, true));
    addAction(new GotoDeltaAction(bundle, Goto.PREVIOUS, v, true));
    addAction(new GotoConflictAction(bundle, Goto.NEXT, v, false));
    addAction(new GotoConflictAction(bundle, Goto.PREVIOUS, v, false));
    addAction(new GotoEditAction(Goto.NEXT, v));
    addAction(new GotoEditAction(Goto.PREVIOUS, v));
    addAction(new MergeNonConflictsAction(bundle, v, false));
    addAction(new TextOperation("undo", "org.eclipse.ui.edit.undo", ITextOperationTarget.UNDO));
    addAction(new TextOperation("redo", "org.eclipse.ui.edit.redo", ITextOperationTarget.REDO));
    addAction(new TextOperation("cut", "org.eclipse.ui.edit.cut", ITextOperationTarget.CUT));
    addAction(new TextOperation("copy", "org.eclipse.ui.edit.copy", ITextOperationTarget.COPY));
    addAction(new TextOperation("paste", "org.eclipse.ui.edit.paste", ITextOperationTarget.PASTE));
    addAction(new TextOperation("selectAll", "org.eclipse.ui.edit.selectAll", ITextOperationTarget.SELECT_ALL));
    Action find = new Action() {
      @Override
      public void run() {
        // the dialog works on the pane that has the focus when it is opened
        ISourceViewer focused = view().viewer(focusRole());
        if (focused != null) {
          new FindReplaceAction(bundle, "FindReplaceAction.", focused.getTextWidget().getShell(),
              focused.getFindReplaceTarget()).run();
        }
      }
    };
    find.setId("find");
    find.setActionDefinitionId("org.eclipse.ui.edit.findReplace");
    addAction(find);
    initializeGotoDiffButtons();
  }
}
