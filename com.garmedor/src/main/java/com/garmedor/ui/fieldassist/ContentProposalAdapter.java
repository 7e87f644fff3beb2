package com.garmedor.ui.fieldassist;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.jface.fieldassist.IControlCreator;
import org.eclipse.swt.widgets.Control;

/**
 * The platform's content proposal adapter, opened by callers through
 * {@link #openProposalPopup(boolean)}.
 */
public class ContentProposalAdapter extends org.eclipse.jface.fieldassist.ContentProposalAdapter {

  /**
   * Creator of a custom proposal table that callers hand in; the platform popup draws its own
   * list, so it is kept for them but not asked.
   */
  public IControlCreator proposalTableCreator;

  public ContentProposalAdapter(Control control, IControlContentAdapter controlContentAdapter,
      IContentProposalProvider proposalProvider, KeyStroke keyStroke, char[] autoActivationCharacters) {
    super(control, controlContentAdapter, proposalProvider, keyStroke, autoActivationCharacters);
  }

  /**
   * Opens the proposal popup; with delay it opens once the pending UI events are handled, so the
   * text that triggered it is already in the field.
   */
  public void openProposalPopup(boolean delay) {
    Control control = getControl();
    if (control == null || control.isDisposed()) {
      return;
    }
    if (delay) {
      control.getDisplay().asyncExec(() -> {
        if (!control.isDisposed()) {
          openProposalPopup();
        }
      });
    } else {
      openProposalPopup();
    }
  }
}
