package com.norvabex.ui.swt;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.StyledText;

/**
 * Undo and redo of the text changes of one {@link StyledText}.
 */
public class StyledTextUndo {
  /** One change: the text now at start, and the text it replaced. */
  private record Edit(int start, String inserted, String replaced) {
  }

  private final StyledText text;
  private final Deque<Edit> undo = new ArrayDeque<>();
  private final Deque<Edit> redo = new ArrayDeque<>();
  /** Set while undo/redo changes the text, so that change isn't recorded as a new edit. */
  private boolean replaying;

  public StyledTextUndo(StyledText text) {
    this.text = text;
    text.addExtendedModifyListener(this::modified);
  }

  private void modified(ExtendedModifyEvent e) {
    if (replaying)
      return;
    undo.push(new Edit(e.start, text.getTextRange(e.start, e.length), e.replacedText));
    redo.clear();
  }

  public boolean hasUndo() {
    return !undo.isEmpty();
  }

  public boolean hasRedo() {
    return !redo.isEmpty();
  }

  public void undo() {
    if (hasUndo())
      redo.push(apply(undo.pop(), true));
  }

  public void redo() {
    if (hasRedo())
      undo.push(apply(redo.pop(), false));
  }

  private Edit apply(Edit edit, boolean back) {
    String remove = back ? edit.inserted() : edit.replaced();
    String insert = back ? edit.replaced() : edit.inserted();
    replaying = true;
    try {
      text.replaceTextRange(edit.start(), remove.length(), insert);
      text.setCaretOffset(edit.start() + insert.length());
    }
    finally {
      replaying = false;
    }
    return edit;
  }
}
