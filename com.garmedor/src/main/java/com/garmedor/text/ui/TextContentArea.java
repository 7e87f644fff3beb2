package com.garmedor.text.ui;

import com.garmedor.Relation;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.script.Role;
import com.garmedor.text.source.SourceViewerConfig;
import com.garmedor.ui.ContentArea;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaPart;

import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Scrollable;

/**
 * One pane of a text comparison: a source viewer on the role's document whose lines are
 * coloured by the difference they belong to, with inline differences marked inside them.
 */
public class TextContentArea extends ContentArea {

  private final SourceViewer viewer;

  public TextContentArea(Composite parent, TextDeltaView view, Role role) {
    super(parent, SWT.NONE, view, role);
    viewer = new SourceViewer(this, null, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.FULL_SELECTION);
    final StyledText text = viewer.getTextWidget();
    text.addLineBackgroundListener(event -> {
      DiffRange delta = deltaAt(event.lineOffset);
      if (delta != null) {
        boolean selected = delta == view.selectedDelta();
        event.lineBackground = view.deltaColor().colorFromRgb(
            DeltaColor.getColor(delta, DeltaPart.BG, selected));
      }
    });
    // inline differences are merged into the presentation of the changed lines; their background
    // takes the border tone, which stays apart from the line's own background in light and dark themes
    viewer.addTextPresentationListener(presentation -> {
      ITextDeltaModel model = view.textModel();
      if (model == null) return;
      for (DiffRange delta : model.getDeltas()) {
        if (delta.isSame() || !delta.hasChildren() || !hasRole(delta)) continue;
        for (DiffRange inline : delta.children()) {
          Position pos = inline.position(role);
          if (pos == null || pos.length == 0 || inline.isSame()) continue;
          StyleRange range = new StyleRange(pos.offset, pos.length, null,
              view.deltaColor().colorFromRgb(DeltaColor.getColor(inline, DeltaPart.BORDER, false)));
          if (presentation.getExtent() != null
              && pos.offset + pos.length <= presentation.getExtent().getOffset() + presentation.getExtent().getLength()
              && pos.offset >= presentation.getExtent().getOffset()) {
            presentation.mergeStyleRange(range);
          }
        }
      }
    });
    text.addListener(SWT.MouseDown, e -> {
      DiffRange delta = deltaAt(text.getOffsetAtLine(text.getLineAtOffset(text.getCaretOffset())));
      ITextDeltaModel model = view.textModel();
      if (model != null && delta != null && !delta.isSame()) {
        model.selectDelta(delta, false, true);
      }
    });
    updateColors();
    postPopulate();
  }

  /** The pane takes the theme's colours; the difference bars are drawn over its background. */
  void updateColors() {
    viewer.getTextWidget().setBackground(DeltaColor.getListBackgroundSystemColor());
    viewer.getTextWidget().setForeground(DeltaColor.getListForegroundSystemColor());
  }

  /** The difference whose range in this role covers the given offset, or null. */
  DiffRange deltaAt(int offset) {
    ITextDeltaModel model = ((TextDeltaView) deltaView()).textModel();
    if (model == null) return null;
    List<DiffRange> deltas = model.getDeltas();
    for (DiffRange delta : deltas) {
      Position pos = hasRole(delta) ? delta.position(role) : null;
      if (pos != null && !delta.isSame() && offset >= pos.offset && offset < pos.offset + pos.length) {
        return delta;
      }
    }
    return null;
  }

  /** A two-way difference has no range for the third role. */
  private boolean hasRole(DiffRange delta) {
    return Relation.roles(delta.isThreeWay()).contains(role);
  }

  void setDocument(IDocument document, String extension, boolean editable) {
    if (viewer.getDocument() != document) {
      viewer.unconfigure();
      viewer.configure(new SourceViewerConfig(extension == null ? "" : extension));
      viewer.setDocument(document);
    }
    viewer.setEditable(editable);
  }

  public SourceViewer viewer() {
    return viewer;
  }

  @Override
  protected String getHelpContextId() {
    return "com.garmedor.text.TextComparisonWindow";
  }

  @Override
  public Scrollable scrollable() {
    return viewer == null ? this : viewer.getTextWidget();
  }

  /** Focus listeners go to the text widget, where keyboard input arrives. */
  @Override
  public void addFocusListener(FocusListener listener) {
    viewer.getTextWidget().addFocusListener(listener);
  }

  @Override
  public void removeFocusListener(FocusListener listener) {
    viewer.getTextWidget().removeFocusListener(listener);
  }

  @Override
  public boolean isFocusControl() {
    return viewer.getTextWidget().isFocusControl();
  }

  @Override
  public boolean setFocus() {
    return viewer.getTextWidget().setFocus();
  }
}
