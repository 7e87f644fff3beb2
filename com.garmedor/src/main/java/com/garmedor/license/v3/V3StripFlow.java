package com.garmedor.license.v3;

import com.garmedor.Addon;
import com.garmedor.AddonInfo;
import com.garmedor.UpdateLicence;
import com.garmedor.internal.registration.LicenseSoftRecall;
import com.garmedor.internal.registration.LicenseStatusHttp;
import com.norvabex.Distribution;

import java.util.Locale;
import java.util.function.LongSupplier;

/**
 * Assembles the v3 strip line and, separately, refreshes the underlying v3 state (grace owed
 * flag + pending notice) from a status source. Pure flow logic (no SWT), so every mode decision
 * is testable here.
 */
public final class V3StripFlow {

	private V3StripFlow() { }

	/**
	 * The strip variant for {@code info} right now, or {@code null} for nothing — exactly
	 * {@link #build}'s branch decision without the text.
	 */
	public static V3Strip.Kind kind(AddonInfo info) {
		// kind() and build() share this order of checks; a gated distribution shows strips only in
		// grace, while an ungated one shows them only for a KEY licence.
		if (!Distribution.isLicensingEnabled()) return null;
		if (Distribution.isV3Gated()) {
			if (!info.isInGrace()) return null;
			return V3Grace.status().owed ? V3Strip.Kind.GRACE_OWED : V3Strip.Kind.GRACE;
		}
		return info.updateLicence() == UpdateLicence.KEY ? V3Strip.Kind.BRIDGE_NOTICE : null;
	}

	/**
	 * @return the strip line for {@code info}'s display state, or {@code null} when no strip
	 *         applies (licensing off, not in grace/KEY, or nothing to say yet)
	 */
	public static V3Strip build(AddonInfo info, long now, Locale locale) {
		V3Strip.Kind mode = kind(info);
		if (mode == null) {
			return null;
		}
		Addon.Edition edition = info.v2KeyEditionHeld();
		V3Notice notice = V3Grace.store().notice();
		if (mode == V3Strip.Kind.BRIDGE_NOTICE) {
			return V3Strip.bridge(edition, notice, now, locale);
		}
		return V3Strip.grace(edition, V3Grace.status(), notice, now, locale);
	}

	/** Status probe boundary — injectable so tests drive {@link #refresh} without HTTP. */
	public interface StatusSource {
		/** The status answer, or {@code null} when none is available. */
		LicenseStatusHttp.Answer fetch(String key, String installId);
	}

	/**
	 * Fetches the license status and folds the result into the persisted v3 state: records the
	 * grace owed flag (when gated) and a present notice, then returns a freshly built strip.
	 * Returns {@code null} without a held v2 key edition or with licensing off; skips the fetch
	 * for an empty or recalled key. An install id is sent only when a notice could be shown.
	 */
	public static V3Strip refresh(AddonInfo info, StatusSource source, long now, Locale locale) {
		return refresh(info, source, now, locale, V3Licensing::generation);
	}

	/** Visible for tests: {@link #refresh} with injectable generation reads. */
	static V3Strip refresh(AddonInfo info, StatusSource source, long now, Locale locale,
			java.util.function.LongSupplier generation) {
		Addon.Edition heldKeyEdition = info.v2KeyEditionHeld();
		if (heldKeyEdition == null || !Distribution.isLicensingEnabled()) {
			return null;
		}
		String keyHash = info.paramValueAsString(AddonInfo.Param.KEY);
		// With no key or a recalled key there is nothing to ask about, so the strip is built from
		// the stored state alone.
		if (keyHash.isEmpty() || LicenseSoftRecall.isKeyRecalled()) {
			return build(info, now, locale);
		}
		// The mode before the fetch decides whether an install id is worth sending; it is read
		// before the answer changes owed state.
		V3Strip.Kind before = kind(info);
		boolean gated = Distribution.isV3Gated();
		// The install id goes along only for the bridge notice, or for grace when started in this
		// process or while no notice is stored yet.
		boolean wantNotice = before == V3Strip.Kind.BRIDGE_NOTICE
				|| (gated && before == V3Strip.Kind.GRACE
						&& (V3Grace.startedThisProcess() || !V3Grace.store().notice().present()));
		String installId = wantNotice ? V3InstallId.getOrCreate() : null;
		// Comparing the generation before and after the fetch catches a licensing change during
		// the network call, so an answer for a stale state is never stored.
		long generationBefore = generation.getAsLong();
		LicenseStatusHttp.Answer answer =
				source.fetch(keyHash, installId);
		if (answer != null && generation.getAsLong() != generationBefore) {
			answer = null; // the licensing state changed mid-fetch: drop the stale answer
		}
		if (answer != null) {
			if (gated) {
				// A missing v3Owed counts as not owed, so an answer without it clears the flag.
				V3Grace.setOwed(Boolean.TRUE.equals(answer.v3Owed));
			}
			// An absent notice never erases a stored one; only a present notice overwrites it.
			if (answer.notice.present()) {
				V3Grace.store().setNotice(answer.notice);
			}
		}
		// The strip is rebuilt after the state writes, so an owed flag set above can switch GRACE
		// to GRACE_OWED right away.
		return build(info, now, locale);
	}
}
