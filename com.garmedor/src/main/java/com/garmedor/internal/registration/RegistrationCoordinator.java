/*
 * Turns add-on licence details and global preferences into a JSON registration payload, stores it
 * in a persistent queue, and delivers queued entries to the registration endpoint on a background
 * daemon thread. tryRegister checks licensing, user consent and the delivered flag, builds the
 * payload with buildJsonPayload, enqueues it and calls processQueueAsync. A static AtomicBoolean
 * lets only one queue pass run at a time. Each pass reloads the queue from disk before every step,
 * sends only the head entry, and waits out a seeded, jittered backoff after each failure. The
 * delivered preference is set once a success empties the queue, and it stops all later sends.
 */
package com.garmedor.internal.registration;

import com.garmedor.AddonInfo;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.license.v3.V3Credential;
import com.garmedor.license.v3.V3Licensing;
import com.norvabex.Distribution;
import com.norvabex.StringUtil;
import com.norvabex.net.HttpSubmitter;
import com.norvabex.util.ModuleInfo;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * Builds the registration JSON payload, enqueues it, and processes the delivery queue.
 */
public final class RegistrationCoordinator {
    private static final Logger LOG = LoggerFactory.getLogger(RegistrationCoordinator.class);
    /**
     * Shared by all background threads: processQueueInBackground claims it with compareAndSet, so
     * a trigger that arrives during a running pass returns at once instead of starting a second
     * pass over the same queue file.
     */
    private static final AtomicBoolean PROCESSING = new AtomicBoolean(false);
    /**
     * An entry whose attempts count has reached this value is dropped before it is posted again,
     * so one entry is posted at most ten times.
     */
    private static final int MAX_ATTEMPTS = 10;

    private RegistrationCoordinator() {
    }
    
    /**
     * Keeps only the last four characters, e.g. "ABCD-EFGH-IJKL-MNOP" becomes
     * "XXXX-XXXX-XXXX-MNOP". Keys of four characters or fewer are returned unchanged, and null
     * stays null.
     */
    private static String maskLicenseKeyForLog(final String licenseKey) {
        if (licenseKey == null) {
            return null;
        }
        if (licenseKey.length() <= 4) {
            return licenseKey;
        }
        return "XXXX-XXXX-XXXX-" + licenseKey.substring(licenseKey.length() - 4);
    }

    /**
     * Returns null unless licenseKey is present as a non-null JSON primitive, so the logging
     * helpers and the drop check treat a missing key and an object or array value the same way.
     */
    private static String licenseKeyStringFromPayload(final JsonObject pl) {
        if (pl == null || !pl.has("licenseKey") || pl.get("licenseKey").isJsonNull()
                || !pl.get("licenseKey").isJsonPrimitive()) {
            return null;
        }

        return pl.get("licenseKey").getAsString();
    }

    /**
     * Only a JFace PreferenceStore is written here; other IPreferenceStore implementations are
     * left unsaved. Save errors are swallowed and reported only at debug level, so a failed write
     * never aborts registration.
     */
    private static void saveGlobalPrefsIfPossible(final IPreferenceStore prefs) {
        if (prefs == null) {
            return;
        }
        try {
            if (prefs instanceof PreferenceStore) {
                ((PreferenceStore) prefs).save();
            }
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Could not save preference store: " + e.getMessage());
            }
        }
    }

    /**
     * Device id for platform JSON API (same value as registration payload {@code deviceId}).
     *
     * @param prefs GarmeDor global preference store; may be {@code null}
     * @return empty if {@code prefs} is {@code null}
     */
    public static String deviceIdForPlatformApi(final IPreferenceStore prefs) {
        return deviceIdForPayload(prefs);
    }

    /**
     * The id is created lazily. The first call that finds a blank stored value generates a random
     * UUID, writes it back and saves, so every later call and every payload reuses that value. A
     * null store yields "" and stores nothing.
     */
    private static String deviceIdForPayload(final IPreferenceStore prefs) {
        if (prefs == null) {
            return "";
        }
        String did = prefs.getString(PrefKey.C_REGISTRATION_DEVICE_ID.toString());
        if (did == null || did.isBlank()) {
            did = UUID.randomUUID().toString();
            prefs.setValue(PrefKey.C_REGISTRATION_DEVICE_ID.toString(), did);
            saveGlobalPrefsIfPossible(prefs);
        }
        return did;
    }

    /**
     * Returned as a string; buildJsonPayload compares it case-insensitively with "true" to get the
     * JSON boolean.
     */
    private static String marketingOptIn(final IPreferenceStore prefs) {
        if (prefs == null) {
            return "false";
        }
        return Boolean.toString(prefs.getBoolean(PrefKey.C_CAN_EMAIL.toString()));
    }

    /**
     * Normalized registration / purchase {@code licenseKey} used by {@link #buildJsonPayload} and the
     * registration API, derived from {@link AddonInfo.Param#KEY}.
     *
     * @param info add-on info from the product; may be {@code null}
     * @return normalized key string, or {@code ""} if {@code info} is {@code null}
     */
    public static String licenseKeyForPlatformApi(final AddonInfo info) {
        if (info == null) {
            return "";
        }
        return LicenseSoftRecall.keyToCheck(StringUtil.makeSafe(info.paramValueAsString(AddonInfo.Param.KEY)));
    }

    /**
     * Adds GarmeDor v3 entitlement fields when {@link V3Licensing} has current {@link V3Credential} claims.
     */
    public static void addV3LicenceForPlatformApi(final JsonObject json) {
        // When V3Licensing.current() returns null, json is left untouched, so the v3 fields are
        // absent rather than set to null.
        V3Credential.Claims claims = V3Licensing.current();
        if (claims != null) {
            json.addProperty("v3LicenseId", claims.licenseId);
            json.addProperty("v3Edition", claims.edition);
        }
    }

    /**
     * Returns null when the normalized key is empty. A null info also yields "", so info is
     * dereferenced below only when it is non-null. Reading the device id may generate and persist
     * one as a side effect.
     */
    public static JsonObject buildJsonPayload(final AddonInfo info, final IPreferenceStore prefs) {

        final String key = licenseKeyForPlatformApi(info);
        if(key.isEmpty()) {
            return null;
        }

        final String name = StringUtil.makeSafe(info.paramValueAsString(AddonInfo.Param.NAME));
        final String email = StringUtil.makeSafe(info.paramValueAsString(AddonInfo.Param.EMAIL));
        final String firm = StringUtil.makeSafe(info.paramValueAsString(AddonInfo.Param.FIRM));
        final ModuleInfo moduleInfo = ModuleInfo.getCurrent();
        final String version = moduleInfo.getModuleVersion().toString();
        final String os = HttpSubmitter.normalizeUpdateApiOs(moduleInfo.getOsFamily().toProto());
        final String arch = HttpSubmitter.normalizeUpdateApiArch(moduleInfo.getOsArch().toProto());

        final JsonObject json = new JsonObject();
        json.addProperty("licenseKey", key);
        json.addProperty("name", name);
        json.addProperty("email", email);
        // An empty company is sent as explicit JSON null, while name and email are sent as strings
        // even when empty.
        if (firm.isEmpty()) {
            json.add("company", JsonNull.INSTANCE);
        } else {
            json.addProperty("company", firm);
        }
        json.addProperty("marketingOptIn",
                Boolean.valueOf("true".equalsIgnoreCase(marketingOptIn(prefs))));
        json.addProperty("product", "garmedor");
        json.addProperty("version", version);
        json.addProperty("os", os);
        json.addProperty("arch", arch);
        addV3LicenceForPlatformApi(json);
        // deviceIdForPayload returns "" only for a null store, so deviceId is omitted exactly in
        // that case.
        final String did = StringUtil.makeSafe(deviceIdForPayload(prefs));
        if (!did.isEmpty()) {
            json.addProperty("deviceId", did);
        }
        return json;
    }

    /**
     * A null store reads as not delivered. The consent check returns false for null, so callers
     * that check both still send nothing.
     */
    public static boolean isSendAlreadyCompleted(final IPreferenceStore prefs) {
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean(PrefKey.C_REGISTRATION_DELIVERED.toString());
    }

    /**
     * Whether the user opted in to sending registration data.
     *
     * @param prefs GarmeDor global preference store; may be {@code null}
     * @return {@code true} if {@link PrefKey#C_SEND_REG_INFO} is set and {@code true}
     */
    private static boolean userConsentsToRegistrationSend(final IPreferenceStore prefs) {
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean(PrefKey.C_SEND_REG_INFO.toString());
    }

    private static void logRegistrationSkipped(final String reason) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("registration skipped: reason=" + reason);
        }
    }

    /**
     * The licensing, consent and delivered checks all run before buildJsonPayload. A user who
     * opted out or is already registered therefore never gets a device id generated or a payload
     * queued.
     */
    public static void tryRegister(final AddonInfo info) {
        if (!Distribution.isLicensingEnabled()) {
            return;
        }
        final IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
        if (!userConsentsToRegistrationSend(prefs)) {
            logRegistrationSkipped("user_opt_out");
            return;
        }
        if (isSendAlreadyCompleted(prefs)) {
            logRegistrationSkipped("already_delivered");
            return;
        }
        final JsonObject payload = buildJsonPayload(info, prefs);
        if (payload == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Registration: no payload (no licence key to register)");
            }
            return;
        }
        // Processing starts whether or not the enqueue succeeded, so entries already on disk still
        // get a delivery pass.
        if (!RegistrationQueuePersistence.enqueueNewPayload(payload)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Registration: enqueue failed, still attempting immediate send");
            }
        }
        processQueueAsync();
    }

    public static void processQueueAsync() {
        if (!Distribution.isLicensingEnabled()) {
            return;
        }
        // Each call starts a new thread; threads that overlap a running pass exit at once through
        // PROCESSING. As a daemon, the thread does not keep the JVM alive while a network call is
        // pending.
        Thread t = new Thread(RegistrationCoordinator::processQueueInBackground, "garmedor-registration-queue");
        t.setDaemon(true);
        t.start();
    }

    private static void processQueueInBackground() {
        // Only the thread that flips the flag from false to true goes on. The finally block resets
        // it even if the pass throws.
        if (!PROCESSING.compareAndSet(false, true)) {
            return;
        }
        try {
            IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
            // When registration was already delivered, leftover entries are purged and the method
            // returns without sending. A failed purge is only logged.
            if (isSendAlreadyCompleted(prefs)) {
                try {
                    clearQueueIfSendCompleted();
                }
                catch(Exception e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Clear queue after C_REGISTRATION_DELIVERED: " + e.getMessage(), e);
                    }
                }
                logRegistrationSkipped("already_delivered");
                return;
            }
            if (!userConsentsToRegistrationSend(prefs)) {
                logRegistrationSkipped("user_opt_out");
                return;
            }
            runQueuePass(prefs);
        }
        finally {
            PROCESSING.set(false);
        }
    }

    /**
     * Once {@link PrefKey#C_REGISTRATION_DELIVERED} is set, no further registration
     * will be sent. Release any queued work so it does not linger on disk.
     */
    private static void clearQueueIfSendCompleted() throws IOException {
        // An empty queue is left as it is, so no file is written. Otherwise the stored state is
        // replaced by a newly constructed Root.
        RegistrationQueuePersistence.Root state = RegistrationQueuePersistence.load();
        if(state.queue.isEmpty()) {
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("C_REGISTRATION_DELIVERED is true; clearing "
                    + state.queue.size() + " registration queue entrie(s)");
        }
        RegistrationQueuePersistence.save(new RegistrationQueuePersistence.Root());
    }

    private static void runQueuePass(final IPreferenceStore prefs) {
        runQueuePass(prefs, RegistrationHttp::postSubmit);
    }

    /**
     * Processes the registration queue from its head; {@code post} sends the body and
     * returns {@code true} when the server accepted it.
     *
     * @param prefs GarmeDor global preference store; may be {@code null}
     * @param post  (body JSON) -&gt; success
     */
    static void runQueuePass(final IPreferenceStore prefs, final Predicate<String> post) {
        // Each iteration re-reads consent, the delivered flag and the queue from disk, so a
        // preference change or an entry added elsewhere is seen before the next send. Only the
        // head is examined. A removed or dropped head moves the loop on to the next entry, a head
        // in backoff or a failed post ends the pass, and a success goes on to the next head.
        while (true) {
            if (!userConsentsToRegistrationSend(prefs)) {
                logRegistrationSkipped("user_opt_out");
                return;
            }
            if (isSendAlreadyCompleted(prefs)) {
                logRegistrationSkipped("already_delivered");
                return;
            }
            RegistrationQueuePersistence.Root state = RegistrationQueuePersistence.load();
            if (state.queue.isEmpty()) {
                return;
            }
            final RegistrationQueuePersistence.Entry e = state.queue.get(0);
            // A null entry or one without payload can never be sent, so it is removed without
            // counting an attempt and the loop moves on.
            if (e == null || e.payload == null) {
                state.queue.remove(0);
                try {
                    RegistrationQueuePersistence.save(state);
                }
                catch (Exception ex) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Could not save registration queue", ex);
                    }
                }
                continue;
            }
            // An entry whose licenseKey equals this fixed constant is removed unsent and logged
            // with reason trial_key.
            if ("MC0CFCha-B6VCxE8D-L3yQ8zCZ-PUtb+F3E-AhUAkWkQ-SHKG7umL-TYEmVDg/-menFts0="
                    .equals(licenseKeyStringFromPayload(e.payload))) {
                logRegistrationDrop(e, e.payload, "trial_key");
                state.queue.remove(0);
                try {
                    RegistrationQueuePersistence.save(state);
                }
                catch (Exception ex) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Could not save registration queue after drop", ex);
                    }
                }
                continue;
            }
            if (e.attempts >= MAX_ATTEMPTS) {
                logRegistrationDrop(e, e.payload, "max_attempts_exceeded");
                state.queue.remove(0);
                try {
                    RegistrationQueuePersistence.save(state);
                }
                catch (Exception ex) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Could not save registration queue after drop", ex);
                    }
                }
                continue;
            }
            final long now = System.currentTimeMillis();
            // While the head is still in backoff the pass ends, so later entries wait behind it
            // even if they were never tried.
            if (!shouldAttemptSend(e, now)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Registration queue: head not ready (backoff) id=" + e.id
                        + " attempts=" + e.attempts + " last=" + e.lastAttemptAt);
                }
                return;
            }
            final String body = e.payload.toString();
            final boolean ok = post.test(body);
            // Reload so entries enqueued while the post was running are not overwritten.
            state = RegistrationQueuePersistence.load();
            if (ok) {
                logRegistrationAttempt(e, e.payload, e.attempts + 1, true, 0L);
                // Removal matches by id on the freshly loaded list rather than by index, because
                // the list may have changed while the post ran.
                state.queue.removeIf(x -> x != null && Objects.equals(x.id, e.id));
                try {
                    RegistrationQueuePersistence.save(state);
                }
                catch (Exception ex) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Could not save registration queue after success", ex);
                    }
                }
                // LicenseSoftRecall receives the key that was actually sent, read from the stored
                // payload rather than recomputed.
                final String lk = licenseKeyStringFromPayload(e.payload);
                if (lk != null) {
                    LicenseSoftRecall.onRegistrationHttpSuccess(lk);
                }
                // The delivered flag is set only when this success leaves the queue empty. With
                // more entries pending, the loop goes on and the flag waits for the last one.
                if (state.queue.isEmpty()) {
                    prefs.setValue(PrefKey.C_REGISTRATION_DELIVERED.toString(), true);
                    saveGlobalPrefsIfPossible(prefs);
                }
            } else {
                // e is the instance loaded before the post. Its new attempts and timestamp are
                // copied into the reloaded list by id, and if the entry was removed meanwhile,
                // replaceAll changes nothing. Example: a first failure at now=1_000_000 gives
                // attempts 1 and nextAt between 1_024_000 and just under 1_036_000.
                e.attempts++;
                e.lastAttemptAt = now;
                long nextAt = e.lastAttemptAt + delayBeforeNextTryWithJitter(e);
                logRegistrationAttempt(e, e.payload, e.attempts, false, nextAt);
                state.queue.replaceAll(x -> x != null && Objects.equals(x.id, e.id) ? e : x);
                try {
                    RegistrationQueuePersistence.save(state);
                }
                catch (Exception ex) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Could not save registration queue after failure", ex);
                    }
                }
                // A failure ends the pass; a later trigger retries once shouldAttemptSend allows
                // it.
                return;
            }
        }
    }

    /**
     * Logged at warn level as one JSON line, so a drop shows up without debug logging. The key is
     * masked, and deviceId is copied only when it is a non-null primitive.
     */
    private static void logRegistrationDrop(
        final RegistrationQueuePersistence.Entry e,
        final JsonObject payload,
        final String reason) {
        final JsonObject line = new JsonObject();
        line.addProperty("type", "registration_drop");
        line.addProperty("reason", reason);
        if (e != null) {
            line.addProperty("entryId", e.id);
        }
        final String lk = licenseKeyStringFromPayload(payload);
        if (lk != null) {
            line.addProperty("licenseKey", maskLicenseKeyForLog(lk));
        }
        else {
            line.add("licenseKey", JsonNull.INSTANCE);
        }
        if (payload != null && payload.has("deviceId") && !payload.get("deviceId").isJsonNull()
                && payload.get("deviceId").isJsonPrimitive()) {
            line.add("deviceId", payload.get("deviceId"));
        }
        else {
            line.add("deviceId", JsonNull.INSTANCE);
        }
        LOG.warn(line.toString());
    }

    private static void logRegistrationAttempt(
            final RegistrationQueuePersistence.Entry e,
            final JsonObject payload,
            final int attemptCount,
            final boolean success,
            final long nextAttemptAt) {
        // Returns before building anything unless debug logging is on, since every attempt calls
        // this. On success nextAttemptAt is passed as 0.
        if (!LOG.isDebugEnabled()) {
            return;
        }

        final JsonObject line = new JsonObject();
        line.addProperty("type", "registration_attempt");
        if (e != null) {
            line.addProperty("entryId", e.id);
        }

        final String lk = licenseKeyStringFromPayload(payload);
        if (lk != null) {
            line.addProperty("licenseKey", maskLicenseKeyForLog(lk));
        }
        else {
            line.add("licenseKey", JsonNull.INSTANCE);
        }

        if (payload != null && payload.has("deviceId") && !payload.get("deviceId").isJsonNull()
                && payload.get("deviceId").isJsonPrimitive()) {
            line.add("deviceId", payload.get("deviceId"));
        }
        else {
            line.add("deviceId", JsonNull.INSTANCE);
        }

        line.addProperty("attemptCount", Integer.valueOf(attemptCount));
        line.addProperty("success", Boolean.valueOf(success));
        line.addProperty("nextAttemptAt", Long.valueOf(nextAttemptAt));
        LOG.debug(line.toString());
    }

    /**
     * An entry that was never tried (null lastAttemptAt) is sendable at once. Otherwise the
     * elapsed time is compared with the same jittered delay that was logged after the failure.
     * That delay is seeded from id, attempts and lastAttemptAt, so it is identical on every check
     * and the ready time does not drift between passes.
     */
    static boolean shouldAttemptSend(final RegistrationQueuePersistence.Entry e, final long now) {
        if (e == null) {
            return false;
        }
        if (e.lastAttemptAt == null) {
            return true;
        }
        if ((now - e.lastAttemptAt) >= delayBeforeNextTryWithJitter(e)) {
            return true;
        }
        return false;
    }

    /**
     * Tiers by failure count: 1–2 gives 30 s, 3–5 gives 1 h, 6 or more gives 24 h. Zero or a
     * negative count means no wait.
     */
    private static long baseDelayBeforeNextTryMs(final int failedAttempts) {
        if (failedAttempts <= 0) {
            return 0L;
        }
        if (failedAttempts <= 2) {
            return 30_000L;   // 30 seconds
        }
        if (failedAttempts <= 5) {
            return 3_600_000L; // 1 hour
        }
        return 86_400_000L;    // 24 hours
    }

    private static long delayBeforeNextTryWithJitter(final RegistrationQueuePersistence.Entry e) {
        if (e == null) {
            return 0L;
        } else {
            final int attempts = e.attempts;
            if (attempts <= 0) {
                return 0L;
            } else {
                final long base = baseDelayBeforeNextTryMs(attempts);
                if (base == 0L) {
                    return 0L;
                } else {
                    // Seeding a fresh Random from these three fields makes the factor
                    // deterministic for a given entry and attempt, so repeated calls agree.
                    final long seed = Objects.hash(e.id, attempts, e.lastAttemptAt == null ? 0L : e.lastAttemptAt);
                    final Random rng = new Random(seed);
                    final double factor = 0.8 + rng.nextDouble() * 0.4; // 0.8 - 1.2
                    // Example: attempts 3 gives base 3_600_000 ms, and a factor in [0.8, 1.2)
                    // gives a delay from 2_880_000 to just under 4_320_000 ms. The cast truncates
                    // any fraction.
                    return (long) (base * factor);
                }
            }
        }
    }
}
