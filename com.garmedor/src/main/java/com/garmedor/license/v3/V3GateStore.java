package com.garmedor.license.v3;

import com.garmedor.App;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The durable gate bookkeeping whose values {@link V3Grace} caches for the session.
 *
 * <p>It is kept separate from the credentials in the {@code .dwk3} key file ({@link V3LicenseStore}).</p>
 */
public interface V3GateStore {

  /** Epoch millis the grace started; {@code 0} if it never started. */
  long graceStartedAt();

  /** The digest of the key the grace was started against. */
  String graceKeyDigest();

  /** Record that the grace started at the given time, against the key with the given digest. */
  void startGrace(long nowMs, String keyDigest);

  /** Whether a GarmeDor 3 key has ever been held. */
  boolean heldV3();

  /** Record that a GarmeDor 3 key was held. There is no clearing it. */
  void markHeldV3();

  /** Whether the reader is owed extra grace. */
  boolean owed();

  /** Record whether the reader is owed extra grace. */
  void setOwed(boolean owed);

  /** The stored install id, empty if none. */
  String installId();

  /** Record the install id. */
  void setInstallId(String installId);

  /** The stored notice. */
  V3Notice notice();

  /** Record the notice; {@code null} stores {@link V3Notice#NONE}. */
  void setNotice(V3Notice notice);

  /** In-memory store, e.g. for tests. */
  final class Memory implements V3GateStore {

    /**
     * Zero means no grace has started, matching the contract of graceStartedAt.
     */
    private long graceStartedAt;
    /**
     * Null digests and ids are stored as empty strings, so readers never see null from this store.
     */
    private String graceKeyDigest = "";
    private boolean held;
    private boolean owed;
    private String installId = "";
    /**
     * Every accessor is synchronized, so a digest and its start time written by startGrace are
     * read as a pair.
     */
    private V3Notice notice = V3Notice.NONE;

    @Override
    public synchronized long graceStartedAt() {
      return graceStartedAt;
    }

    @Override
    public synchronized String graceKeyDigest() {
      return graceKeyDigest;
    }

    @Override
    public synchronized void startGrace(long nowMs, String keyDigest) {
      graceStartedAt = nowMs;
      graceKeyDigest = keyDigest == null ? "" : keyDigest;
    }

    @Override
    public synchronized boolean heldV3() {
      return held;
    }

    @Override
    public synchronized void markHeldV3() {
      held = true;
    }

    @Override
    public synchronized boolean owed() {
      return owed;
    }

    @Override
    public synchronized void setOwed(boolean owed) {
      this.owed = owed;
    }

    @Override
    public synchronized String installId() {
      return installId;
    }

    @Override
    public synchronized void setInstallId(String installId) {
      this.installId = installId == null ? "" : installId;
    }

    @Override
    public synchronized V3Notice notice() {
      return notice;
    }

    @Override
    public synchronized void setNotice(V3Notice notice) {
      this.notice = notice == null ? V3Notice.NONE : notice;
    }
  }

  /** The {@link PrefKey}-backed store used by default. */
  final class Prefs implements V3GateStore {

    /**
     * Used only for the debug message when asking for a state save fails.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Prefs.class);

    /** The global preference store. */
    private static IPreferenceStore prefs() {
      return PrefUtil.getGlobalPrefs();
    }

    /**
     * Ask the app to save its state.
     *
     * <p>Best-effort: a failure is only logged at debug level.</p>
     */
    private static void save(final IPreferenceStore prefs) {
      try {
        // The preference store is only changed in memory here; persisting is left to the app's
        // state save.
        App.instance().stateBoss().saveState();
      } catch (final RuntimeException | LinkageError e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Could not ask for the state to be saved: " + e.getMessage());
        }
      }
    }

    @Override
    public long graceStartedAt() {
      return prefs().getLong(PrefKey.C_V3_GRACE_STARTED_MS.toString());
    }

    @Override
    public String graceKeyDigest() {
      return prefs().getString(PrefKey.C_V3_GRACE_KEY_DIGEST.toString());
    }

    @Override
    public void startGrace(final long nowMs, final String keyDigest) {
      final IPreferenceStore prefs = prefs();
      // The digest is written before the start time. A reader that sees a nonzero start time then
      // also finds the digest that belongs to it.
      prefs.setValue(PrefKey.C_V3_GRACE_KEY_DIGEST.toString(), keyDigest == null ? "" : keyDigest);
      prefs.setValue(PrefKey.C_V3_GRACE_STARTED_MS.toString(), nowMs);
      save(prefs);
    }

    @Override
    public boolean heldV3() {
      return prefs().getBoolean(PrefKey.C_V3_HELD.toString());
    }

    @Override
    public void markHeldV3() {
      final IPreferenceStore prefs = prefs();
      prefs.setValue(PrefKey.C_V3_HELD.toString(), true);
      save(prefs);
    }

    @Override
    public boolean owed() {
      return prefs().getBoolean(PrefKey.C_V3_OWED.toString());
    }

    @Override
    public void setOwed(final boolean owed) {
      final IPreferenceStore prefs = prefs();
      // A save is requested only when the value actually changes, so repeated calls with the same
      // value cause no writes.
      if (prefs.getBoolean(PrefKey.C_V3_OWED.toString()) != owed) {
        prefs.setValue(PrefKey.C_V3_OWED.toString(), owed);
        save(prefs);
      }
    }

    @Override
    public String installId() {
      return prefs().getString(PrefKey.C_NOTICE_INSTALL_ID.toString());
    }

    @Override
    public void setInstallId(final String installId) {
      final IPreferenceStore prefs = prefs();
      prefs.setValue(PrefKey.C_NOTICE_INSTALL_ID.toString(), installId == null ? "" : installId);
      save(prefs);
    }

    @Override
    public V3Notice notice() {
      final IPreferenceStore prefs = prefs();
      // A notice is rebuilt from four separate keys each time. Keys that were never written read
      // as the store defaults.
      return new V3Notice(prefs.getInt(PrefKey.C_NOTICE_PERCENT.toString()),
          prefs.getLong(PrefKey.C_NOTICE_UNTIL_MS.toString()),
          prefs.getString(PrefKey.C_NOTICE_PRICE.toString()),
          prefs.getString(PrefKey.C_NOTICE_CURRENT_PRICE.toString()));
    }

    @Override
    public void setNotice(final V3Notice notice) {
      // A null notice writes the fields of V3Notice.NONE, so clearing the notice overwrites all
      // four keys.
      final V3Notice n = notice == null ? V3Notice.NONE : notice;
      final IPreferenceStore prefs = prefs();
      prefs.setValue(PrefKey.C_NOTICE_PERCENT.toString(), n.percent);
      prefs.setValue(PrefKey.C_NOTICE_UNTIL_MS.toString(), n.untilMs);
      prefs.setValue(PrefKey.C_NOTICE_PRICE.toString(), n.price);
      prefs.setValue(PrefKey.C_NOTICE_CURRENT_PRICE.toString(), n.currentPrice);
      save(prefs);
    }
  }
}
