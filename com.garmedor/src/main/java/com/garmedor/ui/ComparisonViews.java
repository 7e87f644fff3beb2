package com.garmedor.ui;

import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IDeltaDoc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Locates already-open comparison views that are showing a given document.
 * <p>
 * A view <em>shows</em> a document when it holds the same document object, or one with the
 * same three-way setting and equal resources.
 */
final class ComparisonViews {

	private ComparisonViews() {}

	/**
	 * The views among {@code candidates} showing {@code doc} — by the same document object,
	 * or comparing the same thing (same three-way setting and equal resources).
	 *
	 * @param candidates views to filter
	 * @param inputOf the view's current document (may be {@code null})
	 */
	static <V> List<V> showing(IDeltaDoc doc, List<V> candidates, Function<V, IDeltaDoc> inputOf) {
		// Matches by identity first, else by equal three-way flag and equal resources. doc is
		// dereferenced for any non-null input other than itself, so it must not be null.
		List<V> shown = new ArrayList<>();
		for (V view : candidates) {
			IDeltaDoc input = inputOf.apply(view);
			if (input == doc || (input != null && input.isThreeWay() == doc.isThreeWay()
					&& UriInfoUtil.uriInfosEqual(input.uriInfos(), doc.uriInfos(), doc.isThreeWay()))) {
				shown.add(view);
			}
		}
		return shown;
	}
}
