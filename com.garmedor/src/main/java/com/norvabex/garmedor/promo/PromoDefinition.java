/*
 * Holds one promotion's texts, CTA, optional time window, priority and target surfaces. The
 * constructor requires id, type, title, CTA label, CTA URL and dismiss key, defaults message to
 * empty, and accepts null for destination and times. It also derives revision, a hash string that
 * changes with displayed text, CTA URL, priority, type or surfaces, but not with id, destination,
 * dismiss key or times, so id plus revision tells edits of the same promo apart.
 */
package com.norvabex.garmedor.promo;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable model of a first-party promotion.
 */
public final class PromoDefinition {

	private final String id;
	private final String type;
	private final String title;
	private final String message;
	private final String ctaLabel;
	private final String ctaUrl;
	private final String ctaDestination;
	private final String dismissKey;
	private final int priority;
	private final Long startAtMillis;
	private final Long endAtMillis;
	private final Set<PromoSurface> surfaces;
	/** Hash of the displayed fields, priority, type and surfaces. */
	private final String revision;

	public PromoDefinition(
			final String id,
			final String type,
			final String title,
			final String message,
			final String ctaLabel,
			final String ctaUrl,
			final String ctaDestination,
			final String dismissKey,
			final Long startAtMillis,
			final Long endAtMillis,
			final int priority,
			final Set<PromoSurface> surfaces
	) {
		this.id = Objects.requireNonNull(id);
		this.type = Objects.requireNonNull(type);
		this.title = Objects.requireNonNull(title);
		this.message = message != null ? message : "";
		this.ctaLabel = Objects.requireNonNull(ctaLabel);
		this.ctaUrl = Objects.requireNonNull(ctaUrl);
		this.ctaDestination = ctaDestination;
		this.dismissKey = Objects.requireNonNull(dismissKey);
		this.startAtMillis = startAtMillis;
		this.endAtMillis = endAtMillis;
		this.priority = priority;
		// Copies into an insertion-ordered set and drops nulls, so later changes to the caller's
		// set do not affect this object and the fingerprint sees a fixed order.
		final LinkedHashSet<PromoSurface> copy = new LinkedHashSet<>();
		if (surfaces != null) {
			for (final PromoSurface s : surfaces) {
				if (s != null) {
					copy.add(s);
				}
			}
		}
		// A null, empty or all-null surfaces argument targets WELCOME only.
		if (copy.isEmpty()) {
			copy.add(PromoSurface.WELCOME);
		}
		this.surfaces = Collections.unmodifiableSet(copy);
		// Hashes the defaulted message, so null and "" give the same revision; Objects.hash
		// returns an int, so distinct contents can still collide.
		this.revision = Integer.toString(Objects.hash(
				title,
				this.message,
				ctaLabel,
				ctaUrl,
				priority,
				this.type,
				surfacesOrdinalFingerprint(this.surfaces)
		));
	}

	/**
	 * Polynomial hash in iteration order: ordinals 0 then 2 give 31*(31*1+0)+2 = 963. Insertion
	 * order matters, and reordering the enum constants changes every revision.
	 */
	private static int surfacesOrdinalFingerprint(final Set<PromoSurface> s) {
		int h = 1;
		for (final PromoSurface x : s) {
			h = 31 * h + x.ordinal();
		}
		return h;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Body shown in the SWT ticker: {@code message} when not blank, otherwise {@link #title}.
	 */
	public String getBodyForTicker() {
		// isBlank treats a whitespace-only message as absent and falls back to the title.
		if (!message.isBlank()) {
			return message;
		}
		return title;
	}

	public String getCtaLabel() {
		return ctaLabel;
	}

	public String getCtaUrl() {
		return ctaUrl;
	}

	public String getCtaDestination() {
		return ctaDestination;
	}

	public String getDismissKey() {
		return dismissKey;
	}

	public Long getStartAtMillis() {
		return startAtMillis;
	}

	public Long getEndAtMillis() {
		return endAtMillis;
	}

	public int getPriority() {
		return priority;
	}

	public Set<PromoSurface> getSurfaces() {
		return surfaces;
	}

	/**
	 * A null surface yields false rather than an exception.
	 */
	public boolean supportsSurface(final PromoSurface s) {
		return s != null && surfaces.contains(s);
	}

	public String getRevision() {
		return revision;
	}
}
