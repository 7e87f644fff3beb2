package com.garmedor.ui;

import com.garmedor.interfaces.IDeltaDoc;

/**
 * Keeps {@link IDeltaDoc#hasOpenView()} consistent when a shown comparison document is replaced by
 * another one.
 */
final class ReplacedComparison {
	private ReplacedComparison() {}

	/**
	 * Moves the {@link IDeltaDoc#hasOpenView()} claim from {@code replaced} to {@code replacement}.
	 * Nothing happens when both are the same document.
	 *
	 * @param replaced the document that was shown and is about to stop being shown, or {@code null}
	 * @param replacement the document now shown, or {@code null}
	 * @param replacedShownElsewhere {@code true} when {@code replaced} must keep its claim
	 */
	static void handOver(final IDeltaDoc replaced, final IDeltaDoc replacement, final boolean replacedShownElsewhere) {
		// Checked first so handing a document to itself never clears its own claim.
		if (replaced == replacement) {
			return;
		}
		// The new document is marked before the old one is cleared, so a flag check in between
		// never sees neither document as open.
		if (replacement != null) {
			replacement.setHasOpenView(true);
		}
		if (replaced != null && !replacedShownElsewhere) {
			replaced.setHasOpenView(false);
		}
	}
}
