package com.garmedor.license.v3;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * V3 license operations: activating pasted codes, verifying the stored
 * credentials against the trust set, and recording manifest verdicts.
 */
public final class V3Activation {

    /**
     * Result of {@link V3Activation#activate}. {@link #claims} is set only for
     * {@link V3ActivationClient.Kind#ACTIVATED}. {@link #unverifiable} is true
     * when the delivered credential failed verification. {@link #otherPlatform}
     * names the OS the credential was issued for when it does not cover this
     * platform.
     */
    public static final class ActivationResult {
        public final V3ActivationClient.Kind kind;
        public final V3Credential.Claims claims;
        public final boolean unverifiable;
        public final String otherPlatform;
        /** True when a Free credential was redeemed while an unrevoked paid license was held; the paid license was kept and nothing was stored. */
        public final boolean keptPaid;

        ActivationResult(V3ActivationClient.Kind kind, V3Credential.Claims claims, boolean unverifiable) {
            this(kind, claims, unverifiable, null, false);
        }

        ActivationResult(V3ActivationClient.Kind kind, V3Credential.Claims claims,
                         boolean unverifiable, String otherPlatform) {
            this(kind, claims, unverifiable, otherPlatform, false);
        }

        ActivationResult(V3ActivationClient.Kind kind, V3Credential.Claims claims,
                         boolean unverifiable, String otherPlatform, boolean keptPaid) {
            this.kind = kind;
            this.claims = claims;
            this.unverifiable = unverifiable;
            this.otherPlatform = otherPlatform;
            this.keptPaid = keptPaid;
        }
    }

    /** Inputs longer than this are not treated as activation codes. */
    static final int MAX_CODE_LENGTH = 64;

    /** Characters a classic key may consist of. */
    private static final Pattern CLASSIC_KEY = Pattern.compile("[A-Za-z0-9+/=-]*");
    private static final int CLASSIC_KEY_MIN_CHARS = 40;

    private final V3LicenseStore store;
    private final Map<Integer, PublicKey> trustSet;
    private final V3ActivationClient client;
    private final String runningPlatform;

    /** Serializes store reads and writes that depend on the generation. */
    private final Object lock = new Object();

    public V3Activation(V3LicenseStore store, Map<Integer, PublicKey> trustSet, V3ActivationClient client, String runningPlatform) {
        this.store = store;
        this.trustSet = trustSet;
        this.client = client;
        this.runningPlatform = runningPlatform;
    }

    /** Whether any V3 trust keys are configured. */
    public boolean available() {
        return !trustSet.isEmpty();
    }

    /**
     * The claims of the stored primary credential if it verifies and covers
     * this platform, otherwise {@code null}.
     */
    public V3Credential.Claims current() {
        return verified(store.load().credential);
    }

    private V3Credential.Claims verified(String base64) {
        if (base64 == null) {
            return null;
        }
        V3Credential.Result result = V3Credential.verify(base64, trustSet);
        // A credential that verifies but names another OS is treated like no credential at all, so
        // callers never see claims for a foreign platform.
        return result.isValid() && result.claims.coversPlatform(runningPlatform) ? result.claims : null;
    }

    public V3Standing standing() {
        V3LicenseStore.Stored s = store.load();
        V3Credential.Claims primary = verified(s.credential);
        // The fallback is only reported when it is a Free credential.
        V3Credential.Claims fallback = verified(s.fallbackCredential);
        // A primary credential of any edition is reported, but a fallback that somehow holds a
        // paid edition is hidden rather than shown as a second license.
        if (fallback != null && !"Free".equals(fallback.edition)) {
            fallback = null;
        }
        return new V3Standing(
                primary, primary != null ? s.email : null, revoked(s, primary),
                fallback, fallback != null ? s.fallbackEmail : null, revoked(s, fallback));
    }

    private static boolean revoked(V3LicenseStore.Stored store, V3Credential.Claims claims) {
        if (claims == null) {
            return false;
        }
        // Verdicts are keyed by license id, so a primary and a fallback with the same id would
        // share one revocation state.
        V3LicenseStore.Verdict verdict = store.verdicts.get(claims.licenseId);
        return verdict != null && verdict.revoked;
    }

    /** The email stored with the primary credential, or null. */
    public String email() {
        return store.load().email;
    }

    /**
     * Classifies input that is not an activation code, before any network
     * call: a classic key, an email address, or an over-long token. Returns
     * {@code null} when the input may be a code.
     */
    public static V3ActivationClient.Kind notACode(String code) {
        // Classification ignores all whitespace; the code as sent is only trimmed.
        String token = code.replaceAll("\\s", "");
        // Dashes are allowed anywhere but not counted toward the minimum, so a 40-character key
        // written in dashed groups still qualifies, while a short dash-only token does not.
        if (CLASSIC_KEY.matcher(token).matches() && token.replace("-", "").length() >= CLASSIC_KEY_MIN_CHARS) {
            return V3ActivationClient.Kind.CLASSIC_KEY;
        }
        // Checked after the classic-key test, which cannot match an "@", so the order only matters
        // if the key alphabet changes.
        if (token.contains("@")) {
            return V3ActivationClient.Kind.EMAIL_AS_CODE;
        }
        // An over-long token is treated as a classic key.
        return sent(code).length() > MAX_CODE_LENGTH ? V3ActivationClient.Kind.CLASSIC_KEY : null;
    }

    /** The code as sent: trimmed at both ends. */
    private static String sent(String code) {
        return code.trim();
    }

    /**
     * A held credential to check, with the store generation it was read under
     * and whether it is the primary rather than the fallback credential.
     */
    public static final class Target {
        public final V3Credential.Claims claims;
        public final String credential;
        public final boolean primary;
        public final long generation;

        Target(V3Credential.Claims claims, String credential, boolean primary, long generation) {
            this.claims = claims;
            this.credential = credential;
            this.primary = primary;
            this.generation = generation;
        }
    }

    /**
     * The primary credential, then a Free fallback, each included only if it
     * verifies and covers this platform, stamped with the store generation.
     */
    public List<Target> credentialsToCheck() {
        V3LicenseStore.Stored s = store.load();
        // At most two entries: one primary and one Free fallback.
        List<Target> targets = new ArrayList<>(2);
        V3Credential.Claims primary = verified(s.credential);
        if (primary != null) {
            // The generation is captured here so a later recordVerdict can detect that an
            // activation replaced these credentials in between.
            targets.add(new Target(primary, s.credential, true, s.generation));
        }
        V3Credential.Claims fallback = verified(s.fallbackCredential);
        if (fallback != null && "Free".equals(fallback.edition)) {
            targets.add(new Target(fallback, s.fallbackCredential, false, s.generation));
        }
        return targets;
    }

    /** The store's current generation, read under the lock. */
    public long generation() throws IOException {
        synchronized (lock) {
            return store.load().generation;
        }
    }

    /** The store's existing device id, read under the lock. */
    public String existingDeviceId() throws IOException {
        synchronized (lock) {
            return store.existingDeviceId();
        }
    }

    /** The store's device id, read under the lock. */
    public String deviceId() throws IOException {
        synchronized (lock) {
            return store.deviceId();
        }
    }

    /** How the stored verdict stood before a recorded verdict, or why nothing was recorded. */
    public enum Prior { NOT_HELD, WAS_IN_FORCE, WAS_REVOKED, STALE }

    /** Records a manifest verdict against the store's current generation. */
    public Prior recordVerdict(long licenseId, boolean manifestRevoked, long checkedAt) throws IOException {
        // This overload reads the generation at call time, so it never reports STALE unless an
        // activation lands between this read and the locked reload.
        return recordVerdict(licenseId, manifestRevoked, checkedAt, store.load().generation);
    }

    /**
     * Records a manifest verdict if {@code generation} still matches the
     * store's; otherwise nothing is written and {@link Prior#STALE} is returned.
     * A license neither credential holds is not recorded. An existing
     * revocation time is kept while the license stays revoked.
     */
    public Prior recordVerdict(long licenseId, boolean manifestRevoked, long checkedAt, long generation) throws IOException {
        synchronized (lock) {
            V3LicenseStore.Stored s = store.load();
            // A mismatch means the credentials changed after the caller read them, so a verdict
            // fetched for the old set must not be written into the new one.
            if (s.generation != generation) {
                return Prior.STALE;
            }
            V3Credential.Claims primary = verified(s.credential);
            V3Credential.Claims fallback = verified(s.fallbackCredential);
            // Both slots are re-verified under the lock, so a license held only in a slot that no
            // longer verifies is treated as not held.
            boolean held = (primary != null && primary.licenseId == licenseId)
                || (fallback != null && fallback.licenseId == licenseId);
            if (!held) {
                return Prior.NOT_HELD;
            }
            V3LicenseStore.Verdict prior = s.verdicts.get(licenseId);
            // The stored map is copied rather than edited, leaving the loaded snapshot unchanged
            // if save throws.
            Map<Long, V3LicenseStore.Verdict> verdicts = new LinkedHashMap<>(s.verdicts);
            // Three cases: not revoked gives 0; already revoked keeps the first revocation time;
            // newly revoked uses checkedAt. For example, revoked at 100 and rechecked at 200 keeps
            // 100.
            long stamp = !manifestRevoked ? 0L : prior != null && prior.revoked ? prior.revokedAt : checkedAt;
            verdicts.put(licenseId, new V3LicenseStore.Verdict(manifestRevoked, stamp, checkedAt));
            store.save(s.withVerdicts(verdicts));
            // Reports the state before this write, so a caller can tell a new revocation or
            // reinstatement from a repeat.
            return prior != null && prior.revoked ? Prior.WAS_REVOKED : Prior.WAS_IN_FORCE;
        }
    }

    /**
     * Activates a pasted code. Only a successful activation changes the stored
     * credentials.
     */
    public ActivationResult activate(String code, String email, String appVersion) throws IOException {
        // Non-codes are rejected before any network call.
        V3ActivationClient.Kind early = notACode(code);
        if (early != null) {
            return new ActivationResult(early, null, false);
        }
        String deviceId = deviceId();
        V3ActivationClient.Outcome outcome = client.redeem(
            sent(code), email.trim(), deviceId, System.getProperty("os.name", "") + "/" + System.getProperty("os.arch", ""), appVersion);
        if (outcome.kind != V3ActivationClient.Kind.ACTIVATED) {
            return new ActivationResult(outcome.kind, null, false);
        }

        V3Credential.Result verdict = V3Credential.verify(outcome.credential, trustSet);
        if (!verdict.isValid()) {
            // The delivered credential did not verify; it is not stored.
            return new ActivationResult(V3ActivationClient.Kind.UNAVAILABLE, null, verdict.status != V3Credential.Status.VALID);
        }
        if (!verdict.claims.coversPlatform(runningPlatform)) {
            // Not stored; report the OS the credential was issued for.
            return new ActivationResult(V3ActivationClient.Kind.UNAVAILABLE, null, false, verdict.claims.licenseOS);
        }
        // Load, decide and save under the lock.
        synchronized (lock) {
            V3LicenseStore.Stored s = store.load();
            // The held credential is re-read under the lock, because another activation may have
            // replaced it since the network call began.
            V3Credential.Claims held = verified(s.credential);
            boolean heldRevoked = revoked(s, held);
            boolean accepted = "Free".equals(verdict.claims.edition);
            // A Free credential never replaces an unrevoked paid one.
            if (accepted && held != null && !heldRevoked && !"Free".equals(held.edition)) {
                // Reports ACTIVATED with the kept paid claims and keptPaid set; the store, the
                // generation and the verdicts are left untouched.
                return new ActivationResult(V3ActivationClient.Kind.ACTIVATED, held, false, null, true);
            }
            String fallbackCredential = s.fallbackCredential;
            String fallbackEmail = s.fallbackEmail;
            if (accepted) {
                // A Free activation clears the fallback slot.
                fallbackCredential = null;
                fallbackEmail = null;
            } else if (held != null && "Free".equals(held.edition) && held.licenseId != verdict.claims.licenseId) {
                // A held Free credential moves to the fallback slot, with its email.
                fallbackCredential = s.credential;
                fallbackEmail = s.email;
            }
            V3Credential.Claims fallback = verified(fallbackCredential);
            // Also catches a stored fallback that no longer verifies or now names another
            // platform.
            if (fallback == null || fallback.licenseId == verdict.claims.licenseId) {
                // Drop a fallback that does not verify or is the newly activated license.
                fallbackCredential = null;
                fallbackEmail = null;
                fallback = null;
            }
            // Only the fallback's verdict is carried over.
            Map<Long, V3LicenseStore.Verdict> verdicts = new LinkedHashMap<>();
            if (fallback != null && s.verdicts.containsKey(fallback.licenseId)) {
                verdicts.put(fallback.licenseId, s.verdicts.get(fallback.licenseId));
            }
            // Credentials, verdicts and the generation go out in one save, so a reader under the
            // lock never sees half of the change.
            store.save(s.withVerdicts(verdicts).withCredentials(
                outcome.credential, email.trim(), fallbackCredential, fallbackEmail)
                // Advancing the generation makes verdicts read before this write stale.
                .withGeneration(s.generation + 1));
            return new ActivationResult(V3ActivationClient.Kind.ACTIVATED, verdict.claims, false);
        }
    }
}
