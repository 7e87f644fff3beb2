package com.garmedor.text.source;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.IPresentationDamager;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.swt.custom.StyleRange;

/**
 * Damager and repairer for a partition that is drawn in one attribute as a whole (for instance
 * XML comments), without a token scanner.
 */
public class NonRuleBasedDamagerRepairer implements IPresentationDamager, IPresentationRepairer {

	private final TextAttribute attribute;
	private final String contentType;
	private IDocument document;

	public NonRuleBasedDamagerRepairer(TextAttribute attribute, String contentType) {
		this.attribute = attribute;
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public void setDocument(IDocument document) {
		this.document = document;
	}

	@Override
	public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent event,
			boolean documentPartitioningChanged) {
		if (documentPartitioningChanged)
			return partition;
		try {
			// the damage reaches from the start of the changed line to the end of the partition's
			// or of the changed text's last line, whichever is later
			int start = Math.max(partition.getOffset(),
					document.getLineInformationOfOffset(event.getOffset()).getOffset());
			int textLength = event.getText() == null ? 0 : event.getText().length();
			IRegion endLine = document.getLineInformationOfOffset(event.getOffset() + textLength);
			int end = Math.max(partition.getOffset() + partition.getLength(),
					endLine.getOffset() + endLine.getLength());
			end = Math.min(end, document.getLength());
			return new Region(start, end - start);
		} catch (BadLocationException ex) {
			return partition;
		}
	}

	@Override
	public void createPresentation(TextPresentation presentation, ITypedRegion region) {
		presentation.addStyleRange(new StyleRange(region.getOffset(), region.getLength(),
				attribute.getForeground(), attribute.getBackground(), attribute.getStyle()));
	}
}
