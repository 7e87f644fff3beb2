package com.garmedor.license.v3;

/**
 * An immutable reading of the licence store: the primary credential and the Free fallback, each with its
 * account and whether it has been revoked. Every question about what is currently allowed is answered
 * from the same instance, so the answers cannot disagree.
 */
public final class V3Standing {

    /** The standing with nothing behind it: no licence, no edition. */
    public static final V3Standing NONE =
            new V3Standing(null, null, false, null, null, false);

    /** The verified primary credential, or null. */
    public final V3Credential.Claims primary;

    /** The primary's account, or null. Kept across revocation. */
    public final String primaryEmail;

    /** Whether the primary's licence has been deactivated. */
    public final boolean primaryRevoked;

    /** The verified fallback credential, or null. */
    public final V3Credential.Claims fallback;

    /** The fallback's account. See {@link #inEffectEmail()}. */
    public final String fallbackEmail;

    /** Whether the fallback's licence has been deactivated. */
    public final boolean fallbackRevoked;

    public V3Standing(V3Credential.Claims primary, String primaryEmail, boolean primaryRevoked,
            V3Credential.Claims fallback, String fallbackEmail, boolean fallbackRevoked) {
        this.primary = primary;
        this.primaryEmail = primaryEmail;
        // A revocation with nothing to revoke is recorded as none.
        this.primaryRevoked = primary != null && primaryRevoked;
        this.fallback = fallback;
        this.fallbackEmail = fallbackEmail;
        this.fallbackRevoked = fallback != null && fallbackRevoked;
    }

    /** A primary with no fallback. */
    public static V3Standing of(V3Credential.Claims primary, String primaryEmail) {
        return new V3Standing(primary, primaryEmail, false, null, null, false);
    }

    /** The credential whose edition is actually delivered, or null when none is. */
    public V3Credential.Claims inEffect() {
        // A live primary always wins, whatever the fallback is.
        if (primary != null && !primaryRevoked) {
            return primary;
        }
        // A fallback of any edition but Free is held yet never delivered, so it cannot raise the
        // edition.
        if (fallback != null && !fallbackRevoked && "Free".equals(fallback.edition)) {
            // Only a Free edition is accepted as fallback.
            return fallback;
        }
        return null;
    }

    /**
     * The account whose licence is being delivered, or null when none is: the primary's account when the
     * primary is in effect, otherwise the fallback's.
     */
    public String inEffectEmail() {
        V3Credential.Claims effective = inEffect();
        if (effective == null) return null;
        // Identity comparison: inEffect() returns the primary reference itself, so == tells which
        // account applies even when both claims are equal.
        return effective == primary ? primaryEmail : fallbackEmail;
    }

    /** The primary claims when the primary has been revoked, otherwise null. */
    public V3Credential.Claims revoked() {
        return primaryRevoked ? primary : null;
    }

    /** The account behind {@link #revoked()}, or null. */
    public String revokedEmail() {
        return primaryRevoked ? primaryEmail : null;
    }

    /** Whether any credential, live or revoked, primary or fallback, is behind this standing. */
    public boolean holdsCredential() {
        // Unlike inEffect(), revoked credentials and a non-Free fallback count here, so they are
        // still checked.
        return primary != null || fallback != null;
    }
}
