/*
 * Configures a JFace source viewer for one file extension. Content types, double-click handling
 * and presentation damagers are looked up from SourceConfig by that extension on each request,
 * while tab width, indent prefixes and a shared line-ending auto-edit strategy are fixed.
 * getPresentationReconciler builds a new reconciler and keeps it, so reapplyPresentation can later
 * uninstall and reinstall that same reconciler on a viewer.
 */
package com.garmedor.text.source;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.List;

import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationDamager;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * Provides Eclipse source viewers with necessary components for showing and editing text
 * sources.
 */
public class SourceViewerConfig extends SourceViewerConfiguration {

	/**
	 * No rules are set, so scanning yields only the default token built from the given attribute.
	 */
	static class SingleTokenScanner extends BufferedRuleBasedScanner {
		public SingleTokenScanner(TextAttribute attribute) {
			setDefaultReturnToken(new Token(attribute));
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger(SourceViewerConfig.class);
	private LineEndingStrategy endingStrategy;
	private String fileExt;

	public SourceViewerConfig(String extension) {
		fileExt = extension;
	}

	@Override
	public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
		// Created on the first request and then reused for every content type, so all partitions
		// share one strategy instance.
		if (endingStrategy == null) {
			endingStrategy = new LineEndingStrategy();
		}
		return new IAutoEditStrategy[] { endingStrategy };
	}

	@Override
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		return SourceConfig.blockIds(fileExt);
	}

	@Override
	public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
		return SourceConfig.doubleClickStrategy(fileExt);
	}

	public String getFileExtension() {
		return fileExt;
	}

	@Override
	public String[] getIndentPrefixes(ISourceViewer sourceViewer, String contentType) {
		// Tab comes first, then four spaces, the same width that getTabWidth returns.
		return new String[] { "\t", "    " };
	}

	/**
	 * Last reconciler built by getPresentationReconciler; while it is still null,
	 * reapplyPresentation does nothing.
	 */
	private PresentationReconciler reconciler;

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		// This local shadows the field, which is assigned only after every damager has been
		// registered.
		PresentationReconciler reconciler = new PresentationReconciler();
		reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		List<IPresentationDamager> damagers = SourceConfig.getDamagers(fileExt);
		for (IPresentationDamager damager : damagers) {
			// Each recognized damager also serves as the repairer for its own content type; an
			// object of any other class is logged and skipped, leaving its content type without
			// damage or repair.
			if (damager instanceof ContentTypeDamagerRepairer) {
				ContentTypeDamagerRepairer dr = ((ContentTypeDamagerRepairer) damager);
				reconciler.setDamager(dr, dr.getContentType());
				reconciler.setRepairer(dr, dr.getContentType());
			} else if (damager instanceof NonRuleBasedDamagerRepairer) {
				NonRuleBasedDamagerRepairer nrbdr = ((NonRuleBasedDamagerRepairer) damager);
				reconciler.setDamager(nrbdr, nrbdr.getContentType());
				reconciler.setRepairer(nrbdr, nrbdr.getContentType());
			} else
				LOG.warn("Unknown damager: " + damager);
		}

		this.reconciler = reconciler;
		return reconciler;
	}

	public void reapplyPresentation(ISourceViewer sourceViewer) {
		PresentationReconciler current = reconciler;
		if (current != null && sourceViewer != null) {
			// Uninstalling first keeps the reconciler from being installed on a viewer twice.
			current.uninstall();
			current.install(sourceViewer);
		}
	}

	@Override
	public int getTabWidth(ISourceViewer sourceViewer) {
		return 4;
	}

	/**
	 * Later getter calls use the new extension, but a reconciler that was already built keeps its
	 * old damagers.
	 */
	public void setFileExtension(String fileExt) {
		this.fileExt = fileExt;
	}
}
