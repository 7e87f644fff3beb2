package com.garmedor.ui.fieldassist;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.jface.fieldassist.IControlCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A field control made by a creator, with content assist on Ctrl+Space (or the given command's
 * key) through a {@link ContentProposalAdapter}.
 */
public class ContentAssistField {

  private final Control control;
  private final ContentProposalAdapter adapter;

  /**
   * @param commandId unused key command id; null means Ctrl+Space opens the proposals
   * @param autoActivationCharacters characters that open the proposals when typed, or null
   */
  public ContentAssistField(Composite parent, int style, IControlCreator controlCreator,
      IControlContentAdapter controlContentAdapter, IContentProposalProvider proposalProvider,
      String commandId, char[] autoActivationCharacters) {
    control = controlCreator.createControl(parent, style);
    IContentProposalProvider provider = proposalProvider != null ? proposalProvider
        : (contents, position) -> new IContentProposal[0];
    adapter = new ContentProposalAdapter(control, controlContentAdapter, provider,
        KeyStroke.getInstance(SWT.MOD1, ' '), autoActivationCharacters);
  }

  public Control getControl() {
    return control;
  }

  public Control getLayoutControl() {
    return control;
  }

  public ContentProposalAdapter getContentAssistCommandAdapter() {
    return adapter;
  }
}
