package com.garmedor.license.v3;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The 30-day grace clock for an eligible key on a copy that holds no V3 edition.
 *
 * <h3>What counts as the start</h3>
 * <p>The clock starts the first time an eligible key is observed while no V3 edition has been held
 * and no clock has been started before. Beside the start date only a SHA-256 hash of the key that
 * started it is kept, never the key itself.</p>
 *
 * <h3>Never block the calling thread</h3>
 * <p>{@link #observe(boolean, boolean, String)} sometimes has to WRITE to the store. So the decision
 * is made under the lock, the write it implies is handed to a {@link Decision}, and that write is run
 * after the lock has been released.</p>
 *
 * <p>The state is static and lives for the whole process; the test seams reset it.</p>
 */
public final class V3Grace {

    /** The length of the grace: 30 days. */
    public static final long LENGTH_MS = TimeUnit.DAYS.toMillis(30);

    private static final Logger LOG = LoggerFactory.getLogger(V3Grace.class);

    // The state below is changed only under the V3Grace.class lock.
    private static V3GateStore store;
    /** The clock; the test seams swap it. */
    private static LongSupplier clock = System::currentTimeMillis;
    /**
     * Cached start time from the store; 0 means the clock never started, and decide() starts it
     * only while this is still 0.
     */
    private static long startedAt;
    /**
     * Cached; decide() only ever sets it to true, and once true it blocks any later start.
     */
    private static boolean held;
    private static boolean owed;
    /**
     * Whether the three cached fields reflect the store; cleared by markLoaded() and the test
     * seams so that the next load() rereads them.
     */
    private static boolean loaded;
    /** Whether {@link #markLoaded()} has run; nothing is decided before it. */
    private static boolean ready;
    /** Callbacks held until {@link #markLoaded()}, in arrival order. */
    private static final List<Runnable> WHEN_READY = new ArrayList<>();

    /** Whether the grace clock has been started by THIS process. */
    private static boolean startedThisProcess;

    /**
     * Whether the start dialog is still due. Set when the clock is started and consumed by
     * {@link #takeStartDialog()}, so the dialog is shown once however often the decision is made.
     * Reset together with {@link #startedThisProcess}.
     */
    private static boolean startDialogPending;

    /**
     * Static holder only; never instantiated.
     */
    private V3Grace() {
    }

    // -- construction -------------------------------------------------------------

    /** The backing store: the real preferences node until a test points it elsewhere. */
    public static synchronized V3GateStore store() {
        // Created lazily under the class lock, so concurrent first callers share one instance.
        if (store == null) {
            store = new V3GateStore.Prefs();
        }
        return store;
    }

    /**
     * Does not lock itself; every caller already holds the V3Grace.class lock.
     */
    private static void load() {
        if (!loaded) {
            final V3GateStore s = store();
            startedAt = s.graceStartedAt();
            held = s.heldV3();
            owed = s.owed();
            loaded = true;
        }
    }

    // -- test seams -----------------------------------------------------------------

    /** Points the grace at the given store and clock and forgets anything read earlier. */
    public static synchronized void setForTesting(V3GateStore s, LongSupplier now) {
        store = s;
        clock = now == null ? System::currentTimeMillis : now;
        loaded = false;
        startedThisProcess = false;
        startDialogPending = false;
        // resetForTesting() passes null, which leaves the grace not ready until markLoaded().
        ready = s != null; // ready only when a store is given
        WHEN_READY.clear();
    }

    /**
     * Points the grace at a store but leaves it not ready, so a test can prove something happens
     * only AFTER {@link #markLoaded()}.
     */
    public static synchronized void setNotReadyForTesting(V3GateStore s, LongSupplier now) {
        setForTesting(s, now);
        // Overrides the ready flag that setForTesting() has just set.
        ready = false;
    }

    // -- the plugin-load handshake ---------------------------------------------------

    /**
     * Opens the decisions for business: from now on observations may start the clock and write.
     * Callbacks held by {@link #whenReady(Runnable)} run here, in arrival order, outside the lock.
     */
    public static void markLoaded() {
        // The callbacks are copied under the lock and run after it is released, so other threads
        // are not held on the lock while they run.
        final List<Runnable> waiting;
        synchronized (V3Grace.class) {
            ready = true;
            // The store may have changed before the handshake, so the cached values are dropped.
            loaded = false; // read the store afresh on next use
            waiting = new ArrayList<>(WHEN_READY);
            WHEN_READY.clear();
        }
        for (final Runnable r : waiting) {
            r.run();
        }
    }

    /** Whether {@link #markLoaded()} has run and decisions may be made for real. */
    public static synchronized boolean isReady() {
        return ready;
    }

    /**
     * Runs the code now if {@link #markLoaded()} has run, else holds it until then. The latch is
     * read and the code held under the lock that {@code markLoaded()} takes, so it runs exactly once
     * regardless of which side wins the race.
     */
    public static void whenReady(final Runnable r) {
        synchronized (V3Grace.class) {
            if (!ready) {
                WHEN_READY.add(r);
                return;
            }
        }
        // Runs on the caller's thread, outside the lock; once ready, nothing is queued.
        r.run();
    }

    /** Forgets the store and all state read from it. */
    public static void resetForTesting() {
        // With a null store, the next store() call creates the preferences store again.
        setForTesting(null, null);
    }

    /**
     * Reads the swappable clock, so tests see their own time here too.
     */
    public static long now() {
        return clock.getAsLong();
    }

    // -- the observation -------------------------------------------------------------

    /** What {@link #decide} resolved under the lock, to be written outside it. */
    private static final class Decision {

        /**
         * Shared no-op result: not started and no write.
         */
        static final Decision NOTHING = new Decision(false, null);

        final boolean started;
        /**
         * Null when the decision implies no write.
         */
        private final Runnable write;

        Decision(final boolean started, final Runnable write) {
            this.started = started;
            this.write = write;
        }

        /** The store write this decision stands for, run outside the lock — or nothing. */
        void write() {
            if (write != null) {
                write.run();
            }
        }
    }

    /**
     * Applies one observation and says whether it STARTED the grace clock. Before
     * {@link #markLoaded()} nothing happens and {@code false} is returned.
     *
     * <p>The start date is not cleared when a V3 edition is held later; holding one ends the grace.</p>
     */
    public static boolean observe(final boolean holdsV3Edition, final boolean keyEligible, final String key) {
        final Decision d;
        synchronized (V3Grace.class) {
            d = decide(holdsV3Edition, keyEligible, key);
        }
        // The write runs after the lock is released, so the store is never touched while the lock
        // is held.
        d.write();
        return d.started;
    }

    /**
     * The decision, against the cached reads, made under the lock. Returns the one store WRITE it
     * implies (or nothing); callers run it with {@link Decision#write()} outside the lock.
     */
    private static Decision decide(final boolean holdsV3Edition, final boolean keyEligible, final String key) {
        // Before the handshake nothing may be started or recorded.
        if (!ready) {
            // Before the handshake, nothing may be started or recorded.
            return Decision.NOTHING;
        }
        load();
        final V3GateStore s = store();
        // Holding an edition wins over the key; the held flag is written only on the first
        // transition to true.
        if (holdsV3Edition) {
            if (!held) {
                held = true;
                return new Decision(false, s::markHeldV3);
            }
            return Decision.NOTHING;
        }
        // The clock starts only for an eligible key, on a copy that never held an edition, and
        // only if it never started before.
        if (keyEligible && !held && startedAt == 0L) {
            final long at = clock.getAsLong();
            // Computed now, under the lock, and written later.
            final String digest = digest(key);
            // The cache is updated now, before the write runs, so a second observation racing in
            // sees a started clock and cannot start it twice.
            startedAt = at;
            startedThisProcess = true;
            startDialogPending = true;
            // The log line follows the store write, so it is logged only if the write returned
            // normally.
            return new Decision(true, () -> {
                s.startGrace(at, digest);
                if (LOG.isInfoEnabled()) {
                    LOG.info("[license] the 30-day grace for a GarmeDor 2 key started");
                }
            });
        }
        return Decision.NOTHING;
    }

    /**
     * Records whether a key is owed; while one is, a started grace stays active past its end. Does
     * nothing before {@link #markLoaded()} and writes to the store only on a change.
     */
    public static void setOwed(final boolean value) {
        Runnable write = null;
        synchronized (V3Grace.class) {
            if (!ready) {
                return; // nothing is recorded before markLoaded()
            }
            load();
            // Only a change to the owed flag causes a store write.
            if (owed != value) { // only a change is worth a write
                final V3GateStore s = store();
                owed = value;
                write = () -> s.setOwed(value);
            }
        }
        if (write != null) { // written outside the lock
            write.run();
        }
    }

    /** Whether THIS process started the clock. */
    public static synchronized boolean startedThisProcess() {
        return startedThisProcess;
    }

    /**
     * Whether the start dialog is still due — and clears it, so only one caller in the process gets
     * {@code true}.
     */
    public static synchronized boolean takeStartDialog() {
        // Read and clear happen under one lock, so two callers cannot both get true.
        final boolean was = startDialogPending;
        startDialogPending = false;
        return was;
    }

    // -- the read ----------------------------------------------------------------------

    /** Everything about the grace, read in one locked pass. */
    public static synchronized Status status() {
        load();
        // Status is computed against the current clock value, so the active flag can change
        // between calls without any write.
        return new Status(startedAt, held, owed, clock.getAsLong());
    }

    /**
     * Whether the grace is active, or would be started by the key, without starting it. Before
     * {@link #markLoaded()} the answer is {@code keyEligible}.
     */
    public static synchronized boolean wouldBeInGrace(final boolean keyEligible) {
        if (!ready) {
            return keyEligible;
        }
        load();
        // The second clause mirrors decide()'s start condition, predicting a start without writing
        // anything.
        if (status().active || (keyEligible && !held && startedAt == 0L)) {
            return true;
        }
        return false;
    }

    /** Whether the grace is active now. */
    public static boolean inGrace() {
        return status().active;
    }

    /**
     * Applies the observation and says whether the grace is active afterwards. Before
     * {@link #markLoaded()} the answer is {@code keyEligible}; when not installed, nothing is
     * observed and the answer is {@link #wouldBeInGrace(boolean)}.
     */
    public static boolean inGrace(final boolean installed, final boolean holdsV3Edition, final boolean keyEligible, final String key) {
        final Decision d;
        final boolean active;
        synchronized (V3Grace.class) {
            if (!ready) {
                return keyEligible;
            }
            if (!installed) {
                // Not installed: nothing is observed, so nothing is written. The call re-enters
                // the same lock, which is reentrant.
                return wouldBeInGrace(keyEligible);
            }
            d = decide(holdsV3Edition, keyEligible, key);
            // decide() has already updated the fields, so this reads this observation's own result.
            active = status().active;
        }
        d.write();
        return active;
    }

    /** The SHA-256 hex digest of the key; empty for a missing or empty key. */
    static String digest(final String s) {
        // Null and "" both map to "", not to a hash.
        return s == null || s.isEmpty() ? "" : DigestUtils.sha256Hex(s);
    }

    /**
     * The whole grace in one immutable record.
     *
     * <ul>
     * <li>{@code startedAt}: when the clock started; {@code 0} if it never did</li>
     * <li>{@code heldV3}: whether a V3 edition has been held on this copy; that ends the grace</li>
     * <li>{@code owed}: whether a key is owed, which keeps a started grace active past its end</li>
     * <li>{@code active}: whether the grace is in force now</li>
     * <li>{@code endsAt}: when the 30 days end; {@code 0} if the clock never started</li>
     * <li>{@code extended}: whether it is active only because a key is owed</li>
     * </ul>
     */
    public static final class Status {

        public final long startedAt;
        public final boolean heldV3;
        public final boolean owed;
        public final boolean active;
        public final long endsAt;
        public final boolean extended;

        Status(final long startedAt, final boolean heldV3, final boolean owed, final long now) {
            this.startedAt = startedAt;
            this.heldV3 = heldV3;
            this.owed = owed;
            // LENGTH_MS is 30 × 86,400,000 = 2,592,000,000 ms; for example, startedAt 1,000 gives
            // endsAt 2,592,001,000.
            this.endsAt = startedAt == 0L ? 0L : startedAt + LENGTH_MS;
            // Holding an edition ends the grace even if a key is owed.
            final boolean running = startedAt != 0L && !heldV3;
            // The bound is strict: at now == endsAt the 30 days are over.
            final boolean inside = running && now < endsAt;
            // Owing a key keeps a started, unheld grace active with no end.
            this.active = inside || (running && owed);
            // Extended is true only after endsAt, while a key is owed.
            this.extended = active && !inside;
        }
    }
}
