package com.garmedor.ui;

/**
 * Decides when the tutorials pane leaves its loading state, from the time since
 * navigation, the time since the document completed loading, and the element status
 * reported by {@link #STATUS_SCRIPT}. The wait is bounded by {@link #CAP_MS}.
 */
final class WelcomeTutorialsLoad {

    /** Poll interval and the overall cap, in milliseconds. */
    static final int POLL_MS = 250;
    /**
     * The cap is 45,000 ms; at the 250 ms poll interval that is about 180 polls.
     */
    static final long CAP_MS = 45_000;

    /** How long after load completion a missing element is reported as a failure. */
    static final long MISSING_GRACE_MS = 3_000;

    static final String READY = "ready";
    static final String PENDING = "pending";
    static final String MISSING = "missing";

    /**
     * SHOW and FAILED end polling; LOADING means poll again.
     */
    enum Phase { LOADING, SHOW, FAILED }

    /** Reports {@link #MISSING} when the {@code d-tutorial-videos} element is absent,
        {@link #PENDING} until its class is registered and its shadow root holds an
        {@code iframe}, and {@link #READY} after that. */
    static final String STATUS_SCRIPT =
            "var el=document.querySelector('d-tutorial-videos');"
          + "if(!el){return 'missing';}"
          + "if(!customElements.get('d-tutorial-videos')){return 'pending';}"
          + "return (el.shadowRoot&&el.shadowRoot.querySelector('iframe'))?'ready':'pending';";

    private WelcomeTutorialsLoad() {
    }

    /**
     * @param elapsedMs      time since the tutorials URL was navigated to
     * @param sinceCompletedMs how long the document has been load-complete, or negative if not yet
     * @param status         {@link #READY}, {@link #PENDING} or {@link #MISSING}
     */
    static Phase next(long elapsedMs, long sinceCompletedMs, String status) {
        // A negative sinceCompletedMs means the document has not finished loading. Zero already
        // counts as completed.
        boolean completed = sinceCompletedMs >= 0;
        if (completed && READY.equals(status)) {
            return Phase.SHOW;
        }
        // A missing element fails only after 3,000 ms past completion, so a page that inserts the
        // element late still gets a chance.
        if (completed && MISSING.equals(status) && sinceCompletedMs >= MISSING_GRACE_MS) {
            return Phase.FAILED;
        }
        // At the cap a completed document is shown even if still pending or missing; one that
        // never completed fails. Checked after the status rules, so READY wins even past the cap.
        if (elapsedMs >= CAP_MS) {
            return completed ? Phase.SHOW : Phase.FAILED;
        }
        return Phase.LOADING;
    }
}
