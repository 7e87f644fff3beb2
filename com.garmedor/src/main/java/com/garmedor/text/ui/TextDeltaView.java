/*
 * Shows a text comparison with one TextContentArea per role and keeps those panes in step with the
 * current delta model. On each content update the view moves its delta listener to the input's
 * model, gives each role's text document to its pane, and starts recording that document's edits.
 * Model events and delta callbacks lead to redraws, which rebuild each pane's presentation so line
 * and inline colours are recomputed. Recorded edit positions drive next and previous edit
 * navigation from the focused pane's caret. Scrolling through the common scrollbar moves every
 * pane to the same top pixel, and dispose detaches every listener that was added.
 */
package com.garmedor.text.ui;

import com.garmedor.Delta;
import com.garmedor.DeltaModelEvent;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.text.ITextDoc;
import com.garmedor.ui.ContentArea;
import com.garmedor.ui.DeltaActionController;
import com.garmedor.ui.DeltaModelListener;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.IEditIterator;
import com.garmedor.ui.printing.IPrintable;
import com.garmedor.ui.printing.IPrinter;
import com.garmedor.ui.printing.TextDeltaViewPrintOp;
import com.norvabex.eclipse.util.Goto;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * The view of a 2- or 3-way text comparison, created by the text view factory: one
 * {@link TextContentArea} per role, differences coloured and navigable, edits navigable.
 */
public class TextDeltaView extends DeltaView implements IEditIterator, IPrintable {

  /** Offsets of the user's edits per role, kept current by the documents' position updaters. */
  private final Map<Role, List<Position>> edits = new EnumMap<>(Role.class);
  /**
   * The document each role's edit listener is attached to, kept so the listener can be removed
   * when the pane gets another document or the view is disposed.
   */
  private final Map<Role, IDocument> documents = new EnumMap<>(Role.class);
  /**
   * The listener registered on the document of the same role in documents.
   */
  private final Map<Role, IDocumentListener> docListeners = new EnumMap<>(Role.class);

  /**
   * The model onDeltas is registered with; updateContent compares it with the input's current
   * model so the listener is registered only once per model.
   */
  private IDeltaModel listenedModel;

  /**
   * Both callbacks only schedule a redraw; a selection change also passes its reveal flag on to
   * the view's own selection listeners.
   */
  private final IDeltaListener onDeltas = new IDeltaListener() {
    @Override
    public void deltasChanged() {
      redrawLater();
    }

    @Override
    public void selectionChanged(boolean reveal) {
      redrawLater();
      fireDeltaSelectionChanged(reveal);
    }
  };

  public TextDeltaView(Composite parent, int viewIx) {
    super(parent, SWT.NONE, viewIx);
  }

  @Override
  public TextContentArea contentArea(Role role) {
    return (TextContentArea) super.contentArea(role);
  }

  @Override
  protected void createBirdsEye(Composite parent) {
    // no bird's eye for text
  }

  @Override
  protected ContentArea createContentArea(Composite parent, Role role) {
    return new TextContentArea(parent, this, role);
  }

  @Override
  protected DeltaActionController createController() {
    return new TextDeltaController();
  }

  @Override
  protected DeltaModelListener createDeltaModelListener() {
    return new DeltaModelListener(this) {
      @Override
      protected boolean uiHandleEvent(DeltaModelEvent event) {
        boolean handled = super.uiHandleEvent(event);
        // When a comparison ends, inline differences are requested for each changed difference,
        // and listeners are then told the deltas changed.
        if (event.getType() == DeltaModelEvent.Type.END_COMPARE) {
          ITextDeltaModel model = textModel();
          if (model != null) {
            for (DiffRange delta : model.getDeltas()) {
              if (!delta.isSame()) model.beginGetInlineDeltas(delta);
            }
          }
          fireDeltasChanged();
        }
        // Every model event repaints the panes, not just the end of a comparison.
        redraw();
        return handled;
      }
    };
  }

  /**
   * Null when there is no input or the model is not a text model, so every caller checks for null.
   */
  public ITextDeltaModel textModel() {
    IDeltaModel model = getInput() != null ? deltaModel() : null;
    return model instanceof ITextDeltaModel ? (ITextDeltaModel) model : null;
  }

  DiffRange selectedDelta() {
    ITextDeltaModel model = textModel();
    return model != null ? model.getSelected() : null;
  }

  @Override
  public ISourceViewer viewer(Role role) {
    TextContentArea area = contentArea(role);
    return area != null ? area.viewer() : null;
  }

  @Override
  protected void updateContent() {
    IDeltaModel model = getInput() != null ? deltaModel() : null;
    // Moves onDeltas from the previous model to the new one only when the model object itself
    // changes.
    if (listenedModel != model) {
      if (listenedModel instanceof ITextDeltaModel) {
        ((com.garmedor.ui.IDeltaNotifier) listenedModel).removeDeltaListener(onDeltas);
      }
      listenedModel = model;
      if (model instanceof com.garmedor.ui.IDeltaNotifier) {
        ((com.garmedor.ui.IDeltaNotifier) model).addDeltaListener(onDeltas);
      }
    }
    super.updateContent();
    for (Role role : Role.values()) {
      IDoc doc = getInput() != null ? getInput().doc(triadIndex(), role) : null;
      // Roles whose document is not text, or that have no pane, are skipped.
      if (!(doc instanceof ITextDoc) || contentArea(role) == null) continue;
      IDocument document = ((ITextDoc) doc).document();
      // The file extension picks the source viewer configuration; it is empty when the document
      // has no URI information.
      String ext = doc.uriInfo() != null ? com.norvabex.io.FileUtil.getExtension(doc.uriInfo().uri()) : "";
      contentArea(role).setDocument(document, ext, doc.isModifiable());
      trackEdits(role, document);
    }
    if (model instanceof ITextDeltaModel) {
      ((ITextDeltaModel) model).getDeltas();
    }
    redraw();
  }

  private void trackEdits(final Role role, final IDocument document) {
    // Returns early for a document that is already tracked, so the edit list survives repeated
    // updates; a new document detaches the old listener and starts an empty list.
    if (documents.get(role) == document) return;
    IDocument old = documents.put(role, document);
    if (old != null) old.removeDocumentListener(docListeners.get(role));
    final List<Position> list = new ArrayList<>();
    edits.put(role, list);
    IDocumentListener listener = new IDocumentListener() {
      @Override
      public void documentAboutToBeChanged(DocumentEvent event) {
      }

      @Override
      public void documentChanged(DocumentEvent event) {
        // The position covers the inserted text at the change offset, so a pure deletion records
        // length 0; typing "ab" at offset 10 records offset 10, length 2.
        Position pos = new Position(event.getOffset(), event.getText() == null ? 0 : event.getText().length());
        try {
          // Registering the position with the document lets later edits shift it; an offset the
          // document rejects leaves the edit unrecorded.
          document.addPosition(pos);
        } catch (org.eclipse.jface.text.BadLocationException ex) {
          return;
        }
        // Deleted positions and any older edit at the same offset are dropped, and the list is
        // re-sorted by offset because edit() depends on that order.
        list.removeIf(p -> p.isDeleted() || p.offset == pos.offset);
        list.add(pos);
        list.sort((a, b) -> Integer.compare(a.offset, b.offset));
      }
    };
    docListeners.put(role, listener);
    document.addDocumentListener(listener);
  }

  @Override
  protected void updateColors() {
    // Panes take the theme colours first, then the base view updates its own.
    for (ContentArea area : contentAreas().values()) {
      if (!area.isDisposed()) {
        ((TextContentArea) area).updateColors();
      }
    }
    super.updateColors();
    // the inline differences take their colours when the presentation is made again
    redraw();
  }

  private void redrawLater() {
    // Defers the redraw to a later pass of the display's event loop, and does nothing once the
    // control is gone.
    if (getControl() != null && !getControl().isDisposed()) {
      getControl().getDisplay().asyncExec(this::redraw);
    }
  }

  private void redraw() {
    if (isDisposed() || getInput() == null) return;
    for (Role role : roles()) {
      TextContentArea area = contentArea(role);
      if (area != null && !area.isDisposed()) {
        // Invalidating the presentation makes the panes' presentation listeners run again for
        // inline colours; the widget redraw repaints the line backgrounds.
        area.viewer().invalidateTextPresentation();
        area.viewer().getTextWidget().redraw();
      }
    }
  }

  @Override
  public boolean hasDeltas(Set<Delta> deltas) {
    ITextDeltaModel model = textModel();
    if (model == null) return false;
    for (DiffRange delta : model.getDeltas()) {
      if (delta.isSame()) continue;
      if (deltas.isEmpty()) return true;
      for (Delta kind : deltas) {
        if (delta.isOverallKind(kind)) return true;
      }
    }
    return false;
  }

  @Override
  protected boolean nextDelta(Goto goTo, boolean checkOnly, Set<Delta> deltas) {
    ITextDeltaModel model = textModel();
    if (model == null) return false;
    // The model moves the selection; the panes are scrolled only on a real move, not when
    // checkOnly just asks whether one exists.
    boolean found = model.gotoDelta(goTo, checkOnly, deltas, null);
    if (found && !checkOnly) reveal(model.getSelected());
    return found;
  }

  /** Scrolls every pane to the difference. */
  void reveal(DiffRange delta) {
    if (delta == null) return;
    // Roles with no range in the difference are skipped; each other pane reveals it and puts the
    // caret at its start with nothing selected.
    for (Role role : roles()) {
      Position pos = delta.position(role);
      TextContentArea area = contentArea(role);
      if (pos != null && area != null) {
        area.viewer().revealRange(pos.offset, pos.length);
        area.viewer().setSelectedRange(pos.offset, 0);
      }
    }
    redraw();
  }

  // ===== edits =====

  private Position edit(Goto go) {
    // NEXT takes the first live edit after the caret, PREVIOUS the last one before the selection
    // start; with edits at 5, 20 and 40 and the caret at 20 with no selection, next gives 40 and
    // previous gives 5.
    Role role = getFocusRole();
    List<Position> list = edits.get(role);
    TextContentArea area = contentArea(role);
    if (list == null || area == null) return null;
    int caret = area.viewer().getTextWidget().getCaretOffset();
    int start = area.viewer().getSelectedRange().x;
    Position found = null;
    for (Position pos : list) {
      if (pos.isDeleted()) continue;
      if (go == Goto.NEXT && pos.offset > caret) return pos;
      if (go == Goto.PREVIOUS && pos.offset < start) found = pos;
    }
    return found;
  }

  private void gotoEdit(Goto go) {
    // The whole edited range is selected, not just the caret placed.
    Position pos = edit(go);
    if (pos != null) {
      ISourceViewer viewer = viewer(getFocusRole());
      viewer.revealRange(pos.offset, pos.length);
      viewer.setSelectedRange(pos.offset, pos.length);
    }
  }

  @Override
  public boolean hasPreviousEdit() {
    // Uses the same search as the move, so the check and the action agree.
    return edit(Goto.PREVIOUS) != null;
  }

  @Override
  public void previousEdit() {
    gotoEdit(Goto.PREVIOUS);
  }

  @Override
  public boolean hasNextEdit() {
    return edit(Goto.NEXT) != null;
  }

  @Override
  public void nextEdit() {
    gotoEdit(Goto.NEXT);
  }

  @Override
  public void updateCommonScrollBar() {
    ScrollBar common = commonScrollBar();
    ScrollBar ref = getReferenceScrollBar();
    if (common == null || common.isDisposed()) return;
    // With no reference bar the common bar gets a minimal range of 0 to 1 with full thumb.
    if (ref == null) {
      common.setValues(0, 0, 1, 1, 1, 1);
      return;
    }
    common.setValues(ref.getSelection(), ref.getMinimum(), ref.getMaximum(), ref.getThumb(),
        ref.getIncrement(), ref.getPageIncrement());
  }

  @Override
  protected void doVerticalScroll(int aPos, int fPos, int sPos, org.eclipse.swt.widgets.Control ctlExclude) {
    // With the common scrollbar shown, every pane but the one that started the scroll is set to
    // the same top pixel before the base class handles the scroll.
    if (isCommonScrollBarVisible() && getInput() != null) {
      for (Role role : roles()) {
        TextContentArea area = contentArea(role);
        if (area != null) {
          StyledText text = area.viewer().getTextWidget();
          if (text != ctlExclude) text.setTopPixel(aPos);
        }
      }
    }
    super.doVerticalScroll(aPos, fPos, sPos, ctlExclude);
  }

  @Override
  public void print(IPrinter printer, IProgressMonitor pm) {
    // Printing is handed to an operation built on this view.
    print(new TextDeltaViewPrintOp(this, printer, pm));
  }

  @Override
  public void dispose() {
    // Detaches the delta listener and each document listener before the base class disposes the
    // controls.
    if (listenedModel instanceof com.garmedor.ui.IDeltaNotifier) {
      ((com.garmedor.ui.IDeltaNotifier) listenedModel).removeDeltaListener(onDeltas);
    }
    for (Map.Entry<Role, IDocument> entry : documents.entrySet()) {
      entry.getValue().removeDocumentListener(docListeners.get(entry.getKey()));
    }
    super.dispose();
  }
}
