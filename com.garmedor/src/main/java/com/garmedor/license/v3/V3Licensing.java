package com.garmedor.license.v3;

import com.garmedor.Addon;
import com.norvabex.Distribution;
import com.norvabex.util.Const;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.function.LongSupplier;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Entry point to the v3 licence: loads the standing from the store once, exposes the claims and edition
 * in effect, redeems codes and runs status checks against the licensing endpoints.
 */
public final class V3Licensing {

    /** System property that overrides the activation (redeem) endpoint. */
    public static final String ENDPOINT_PROPERTY = "garmedor.licensing.redeemUrl";

    /** The status endpoint, overridable in the same way the redeem endpoint is. */
    public static final String STATUS_ENDPOINT_PROPERTY = "garmedor.licensing.statusUrl";

    private static final Logger LOG = LoggerFactory.getLogger(V3Licensing.class);

    private static volatile V3Activation activation;
    private static volatile V3Standing standing = V3Standing.NONE;
    private static volatile boolean loaded;

    private V3Licensing() {}

    private static V3Activation activation() {
        // Read the volatile field once into a local so the fast path does one volatile read and
        // returns a value that cannot be nulled by a concurrent reset between the check and the
        // return.
        V3Activation a = activation;
        if (a == null) {
            synchronized (V3Licensing.class) {
                // Re-checked under the lock: another thread may have built the activation while
                // this one waited, and building it twice would give two stores for one install.
                if (activation == null) {
                    activation = new V3Activation(
                            V3LicenseStore.inHome(new File(Const.USER_HOME),
                                    DigestUtils.md5Hex("dwk3").substring(0, 8)), //$NON-NLS-1$
                            V3TrustSet.bundled(),
                            new V3ActivationClient(
                                    URI.create(System.getProperty(ENDPOINT_PROPERTY,
                                            "https://www.vendor.example/api/licensing/v1/redeem"))), //$NON-NLS-1$
                            V3Credential.runningPlatform());
                }
                // Re-read inside the lock so the caller gets whatever instance is current,
                // including one a test seam installed.
                a = activation;
            }
        }
        return a;
    }

    /** Whether licensing is enabled and this install can accept a code at all. */
    public static boolean available() {
        return Distribution.isLicensingEnabled() && activation().available();
    }

    /** The full standing, loaded on first use. */
    public static V3Standing standing() {
        // When licensing is off, nothing is loaded and the cached standing is never consulted, so
        // a later switch-on still triggers a first load.
        if (!Distribution.isLicensingEnabled()) {
            return V3Standing.NONE;
        }
        // Double-checked load: the standing is published before the volatile flag is set, so a
        // reader that sees loaded == true also sees the standing it guards.
        if (!loaded) {
            synchronized (V3Licensing.class) {
                if (!loaded) {
                    standing = activation().standing();
                    loaded = true;
                    // Logs edition and OS only, never the account or the credential; the guard
                    // skips the string building when info logging is off.
                    if (standing.primary != null && LOG.isInfoEnabled()) {
                        LOG.info("[license] v3 licence verified: " + standing.primary.edition
                                + " / " + standing.primary.licenseOS
                                + (standing.primaryRevoked ? " (deactivated)" : ""));
                    }
                }
            }
        }
        return standing;
    }

    /** The verified primary claims, revoked or not; otherwise null. */
    public static V3Credential.Claims current() {
        return standing().primary;
    }

    /** The claims behind whatever is actually in effect -- the primary, or the Free fallback -- or null. */
    public static V3Credential.Claims inEffect() {
        return standing().inEffect();
    }

    /** The claims of a primary licence a revocation check has deactivated, or null if none has been. */
    public static V3Credential.Claims revoked() {
        return standing().revoked();
    }

    /** The account of the primary v3 licence, or null when there is none. */
    public static String email() {
        return standing().primaryEmail;
    }

    /** The licence store generation, or 0 when licensing is off or it cannot be read. */
    public static long generation() {
        if (!Distribution.isLicensingEnabled()) {
            return 0;
        }
        // Store read failures of any kind are reported as generation 0, the same value as
        // licensing off, so callers cannot tell the two apart.
        try {
            return activation().generation();
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** An existing device-id, if the install has ever generated one; otherwise null. */
    public static String existingDeviceId() {
        if (!Distribution.isLicensingEnabled()) {
            return null;
        }
        // Any failure reading the id is reported as null, the same as an install that never
        // generated one.
        try {
            return activation().existingDeviceId();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Whether the held primary credential is a paid edition (Standard, Pro or ORO), whether or not it has
     * been revoked.
     */
    public static boolean holdsPaidCredential() {
        V3Credential.Claims c = standing().primary;
        // A revoked primary still counts here, since primary is kept after revocation; only an
        // absent primary returns false.
        if (c == null) return false; // no primary licence held at all
        Addon.Edition e = editionOf(c.edition);
        // Free, and an unknown name that editionOf maps to null, both fall through to false.
        return e == Addon.Edition.STANDARD || e == Addon.Edition.PRO || e == Addon.Edition.ORO;
    }

    /**
     * The email of the account whose licence is actually in effect: the primary when it stands, otherwise
     * the Free fallback's account. Null when no licence is in effect.
     */
    public static String inEffectEmail() {
        return standing().inEffectEmail();
    }

    /** The v3 edition being delivered, or null when no verified licence is in effect. */
    public static Addon.Edition edition() {
        V3Credential.Claims c = inEffect();
        return c == null ? null : editionOf(c.edition);
    }

    /** Maps a credential's edition name to the app's edition; null, with a warning, for an unknown name. */
    static Addon.Edition editionOf(String credentialEdition) {
        // Switching on a null string throws NullPointerException, so a claim must carry an edition
        // name; matching is exact and case-sensitive.
        switch (credentialEdition) {
            case "Oro":
                return Addon.Edition.ORO;
            case "Pro":
                return Addon.Edition.PRO;
            case "Free":
                return Addon.Edition.FREE;
            case "Standard":
                return Addon.Edition.STANDARD;
            default:
                break;
        }
        // Logs and maps to null rather than throwing, so an unrecognised edition is handled as no
        // edition delivered.
        LOG.warn("[license] v3 licence with an unknown edition ignored: " + credentialEdition);
        return null;
    }

    /** Test seam: seed the given claims as the primary, or {@code null} for none. */
    public static void setForTesting(V3Credential.Claims claims) {
        setForTesting(claims, null);
    }

    /** Seeds an unrevoked primary with the account it was activated with. */
    public static void setForTesting(V3Credential.Claims claims, String activatedWith) {
        setForTesting(V3Standing.of(claims, activatedWith));
    }

    /** Test seam: seed a full standing, revoked primary and fallback included. */
    public static void setForTesting(V3Standing held) {
        // Setting loaded under the lock stops a concurrent first load in standing() from
        // overwriting the seeded value.
        synchronized (V3Licensing.class) {
            standing = held;
            loaded = true;
        }
    }

    /** Test seam: a fresh load on the next read. */
    public static void resetForTesting() {
        synchronized (V3Licensing.class) {
            activation = null;
            // The monitor holds the old activation, so it is dropped together with it and rebuilt
            // on the next check.
            monitor = null;
            standing = V3Standing.NONE;
            loaded = false;
        }
    }

    /** Test seam: use the given activation and reload the standing on the next read. */
    static void setActivationForTesting(V3Activation a) {
        synchronized (V3Licensing.class) {
            activation = a;
            monitor = null;
            standing = V3Standing.NONE;
            loaded = false;
        }
    }

    /** Test seam: route the status check through a fake client and the given clock. */
    static void setStatusClientForTesting(V3StatusClient client, LongSupplier clock) {
        synchronized (V3Licensing.class) {
            // Built from activation() inside the lock so the fake client is paired with the
            // activation currently in use.
            monitor = new V3StatusMonitor(activation(), client, V3Licensing::appVersion, clock);
        }
    }

    /**
     * Redeems a code at the activation endpoint and, when it holds, installs the licence for use at once.
     *
     * <p>Blocking network I/O: callers run it off the SWT thread. See {@link V3Activation#activate}.
     */
    public static V3Activation.ActivationResult activate(String code, String email) throws IOException {
        // Runs outside the lock: the network call must not block readers of the standing.
        V3Activation.ActivationResult r = activation().activate(code, email, appVersion());
        // Only a result with claims changes the store; a failed redemption leaves the cached
        // standing as it was.
        if (r.claims != null) {
            synchronized (V3Licensing.class) {
                // A successful activation may have superseded a prior licence; re-read the whole
                // standing rather than patching one slot.
                standing = activation().standing();
                loaded = true;
            }
        }
        return r;
    }

    /**
     * Lazily built like the activation, and cleared by the test seams whenever the activation is
     * replaced.
     */
    private static volatile V3StatusMonitor monitor;

    /** Whether a status check applies at all: licensing is enabled and a credential is held. */
    public static boolean statusChecksApply() {
        // A revoked credential still counts as held, so a revoked licence keeps being checked and
        // can be restored.
        return Distribution.isLicensingEnabled() && standing().holdsCredential();
    }

    /**
     * Re-checks every held licence and reloads the standing when any changed. Blocking network I/O; the
     * caller runs it off the SWT thread.
     */
    public static V3StatusMonitor.Report checkStatusNow() {
        if (!statusChecksApply()) {
            return V3StatusMonitor.Report.none();
        }
        // Runs outside the lock so the blocking network pass does not stall standing() readers.
        V3StatusMonitor.Report r = monitor().checkNow();
        // A pass that changed nothing leaves the cached standing untouched, which avoids a store
        // read on every check.
        if (r.changed) {
            synchronized (V3Licensing.class) {
                // The monitor rewrote the store; the standing has to be re-read to reflect it.
                standing = activation().standing();
                loaded = true;
            }
        }
        return r;
    }

    private static V3StatusMonitor monitor() {
        V3StatusMonitor m = monitor;
        if (m == null) {
            synchronized (V3Licensing.class) {
                if (monitor == null) {
                    monitor = new V3StatusMonitor(activation(),
                            new V3StatusClient(
                                    URI.create(System.getProperty(STATUS_ENDPOINT_PROPERTY,
                                            "https://www.vendor.example/api/licensing/v1/status"))), //$NON-NLS-1$
                            V3Licensing::appVersion, System::currentTimeMillis);
                }
                m = monitor;
            }
        }
        return m;
    }

    private static String appVersion() {
        try {
            Bundle b = Platform.getBundle("com.garmedor"); //$NON-NLS-1$
            // Any failure looking up the bundle, or its absence, reports "unknown" instead of
            // failing the request that carries the version.
            return b != null ? b.getVersion().toString() : "unknown"; //$NON-NLS-1$
        } catch (RuntimeException ignored) {
            return "unknown"; //$NON-NLS-1$
        }
    }
}
