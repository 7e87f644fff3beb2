package com.garmedor.license.v3;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Re-checks every held v3 licence against the status endpoint and records the verdicts in the store.
 *
 * <p>Only {@code active} and {@code revoked} are recorded; an unknown or missing answer changes nothing.
 * Whether a verdict is new is decided by diffing against the store's prior flag
 * ({@link V3Activation.Prior}).
 */
public final class V3StatusMonitor {

    private static final Logger LOG = LoggerFactory.getLogger(V3StatusMonitor.class);

    private final V3Activation activation;
    private final V3StatusClient client;
    private final Supplier<String> appVersion;
    private final LongSupplier clock;

    public V3StatusMonitor(V3Activation activation, V3StatusClient client, Supplier<String> appVersion,
            LongSupplier clock) {
        this.activation = activation;
        this.client = client;
        this.appVersion = appVersion;
        this.clock = clock;
    }

    /**
     * Runs one pass and leaves the consequences on disk. Blocking: the caller is responsible for not
     * being the SWT thread.
     *
     * <p>Never throws an {@link IOException} or runtime exception; a failure is reported as
     * {@link Report#failure()}.
     */
    public Report checkNow() {
        try {
            return run();
        } catch (IOException | RuntimeException ex) {
            // Only the exception class is logged, so no message text that could carry a credential
            // or device id reaches the log.
            LOG.debug("[license] v3 status check failed: " + ex.getClass().getName());
            return Report.failure();
        }
    }

    private Report run() throws IOException {
        boolean attempted = false;
        boolean failed = false;
        long retryAfter = 0;
        boolean changed = false;
        V3Credential.Claims newlyRevoked = null;
        String deviceId = null;

        // An empty list leaves attempted false and returns without fetching a device id or making
        // any call.
        for (V3Activation.Target target : activation.credentialsToCheck()) {
            if (deviceId == null) {
                // The device id is read once per pass and only when there is something to check,
                // so a pass with no credentials never creates one.
                deviceId = activation.deviceId();
            }
            attempted = true;
            V3StatusClient.Outcome outcome =
                    client.check(target.credential, deviceId, appVersion.get());
            switch (outcome.verdict) {
                case ACTIVE:
                case REVOKED:
                    boolean revoked = outcome.verdict == V3StatusClient.Verdict.REVOKED;
                    V3Activation.Prior prior = activation.recordVerdict(
                            target.claims.licenseId, revoked, clock.getAsLong(), target.generation);
                    if (prior == V3Activation.Prior.NOT_HELD
                            || prior == V3Activation.Prior.STALE) {
                        // The credential is no longer held as it was when read; the verdict changes nothing.
                        continue;
                    }
                    boolean wasRevoked = prior == V3Activation.Prior.WAS_REVOKED;
                    // Only a flip is a change; re-recording the same verdict leaves changed false
                    // and skips the reload.
                    if (revoked != wasRevoked) {
                        changed = true;
                        // A revoked fallback sets changed but is never reported as newly revoked.
                        if (revoked && target.primary) {
                            // If several primaries flipped in one pass, the last one wins.
                            newlyRevoked = target.claims;
                        }
                        // Logs the licence id only, never the credential.
                        LOG.info("[license] v3 licence " + target.claims.licenseId
                                + (revoked ? " revoked" : " restored"));
                    }
                    break;
                case UNKNOWN:
                    // Not a revocation; nothing is recorded.
                    LOG.debug("[license] v3 status: unknown");
                    break;
                // Failures do not stop the loop; the remaining credentials are still checked in
                // the same pass.
                default:
                    failed = true;
                    // The largest back-off across all failed targets is kept, so the caller waits
                    // long enough for every one.
                    retryAfter = Math.max(retryAfter, outcome.retryAfterMillis);
                    LOG.debug("[license] v3 status: no usable answer");
                    break;
            }
        }
        return new Report(attempted, failed, retryAfter, changed, newlyRevoked);
    }

    /**
     * What a pass found.
     */
    public static final class Report {

        /** Whether any credential was examined at all. */
        public final boolean attempted;

        /** Whether any examined credential got no usable answer, or the pass failed. */
        public final boolean failed;

        /** The largest back-off the server asked for, in milliseconds; 0 for none. */
        public final long retryAfterMillis;

        /** Whether a held licence's standing changed in either direction. */
        public final boolean changed;

        /** The primary claims just revoked, or null. */
        public final V3Credential.Claims newlyRevoked;

        Report(boolean attempted, boolean failed, long retryAfterMillis, boolean changed,
                V3Credential.Claims newlyRevoked) {
            this.attempted = attempted;
            this.failed = failed;
            this.retryAfterMillis = retryAfterMillis;
            this.changed = changed;
            this.newlyRevoked = newlyRevoked;
        }

        static Report failure() {
            // Reported as attempted and failed with no back-off, so the caller retries on its own
            // schedule.
            return new Report(true, true, 0, false, null);
        }

        static Report none() {
            // Distinct from failure(): nothing was tried, so a caller should not treat it as an
            // error or back off.
            return new Report(false, false, 0, false, null);
        }
    }
}
