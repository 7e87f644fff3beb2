/*
 * Keeps a process-wide running count of resources and warns listeners when the count crosses
 * escalating limits. The single instance holds the total in an AtomicLong. The level index, limits
 * and last report time are guarded by the instance monitor. Each increment compares the new total
 * with the limit for the current level: crossing it raises the level and fires a ResourcesInfo
 * event, at most once per minReportTime. Falling below the previous level's limit lowers the level
 * again. Decrements only adjust the total.
 */
package com.garmedor.resources;

import com.norvabex.util.BaseProducer;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class ResourcesCounter extends BaseProducer<ResourcesInfo, IResourcesCounterListener> {

    private static final Logger LOG = LoggerFactory.getLogger(ResourcesCounter.class);

    /**
     * These flags are read once at class initialisation, so later changes to the logger level do
     * not affect them.
     */
    private static final boolean toLOG_DETAILS = LOG.isDebugEnabled();
    private static final boolean toLOG_PARTS = LOG.isInfoEnabled();

    private static final ResourcesCounter INSTANCE = new ResourcesCounter();

    private final AtomicLong total = new AtomicLong();
    private ResourcesLimits limits;
    private long minReportTime;
    private int level = 0;
    private long lastReportTime = 0L;

    private ResourcesCounter() {
        super(1, ResourcesCounter.class);
        // These defaults apply until setupLimits replaces them. Reports are spaced at least 7000
        // ms apart.
        ResourcesLimits limits =
            ResourcesLimits.fromMemory(50_000_000L, 500, new int[] {75, 85, 95});
        setupLimits(limits, 7000);
    }

    public void setupLimits(ResourcesLimits limits, long minReportTime) {
        Checker.notNull(limits, "limits");

        synchronized (this) {
            this.minReportTime = minReportTime;
            this.limits = limits;
            // The level is reset so that the new limits are checked starting from their first
            // level.
            this.level = 0;
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("Set limits: " + limits + ", minReportTime=" + minReportTime);
        }
    }

    public long increment(int delta, Object details) throws TooManyResourcesException {
        return add(delta, details, false);
    }

    public long decrement(int delta, Object details) throws TooManyResourcesException {
        return add(delta, details, true);
    }

    private long add(int delta, Object details, boolean decrement)
        throws TooManyResourcesException {
        if (delta < 0) {
            throw new IllegalArgumentException("delta must be positive");
        }

        long d = decrement ? -delta : delta;
        long newTotal = total.addAndGet(d);

        // When decrements outweigh increments, the total is clamped back to zero and zero is
        // returned.
        if (newTotal < 0) {
            LOG.warn("Negative total after " + (decrement ? "Decrement" : "Increment") + " delta="
                + delta + ", total=" + newTotal + " " + details);
            total.set(0);
            return 0;
        }

        // Decrements never change the level; the level is lowered only during a later increment.
        if (decrement) {
            return newTotal;
        }

        long maxItems = -1;
        boolean toReport = false;
        long lastReportTime = 0;
        int level;
        ResourcesLimits limits;

        // Level, limits and last report time are copied into locals so the report and the logs can
        // use them outside the lock.
        synchronized (this) {
            level = this.level;
            limits = this.limits;
            lastReportTime = this.lastReportTime;

            maxItems = this.limits.getResourceLimit(this.level);
            // Example: if level 0's limit is 1000 and an increment brings the total to 1000, the
            // level becomes 1 and a report fires once minReportTime has passed. If that time has
            // not passed, the level stays 0, so the next increment tries again.
            if (newTotal >= maxItems) {
                long now = System.currentTimeMillis();
                if (now - this.lastReportTime >= minReportTime) {
                    toReport = true;
                    this.level++;
                }
            } else if (this.level > 0) {
                long maxItemsPrev = this.limits.getResourceLimit(this.level - 1);
                if (newTotal < maxItemsPrev) {
                    this.level--;
                }
            }
        }

        if (toReport) {
            // The event carries the level as it was before the increment, that is, the limit that
            // was just crossed.
            ResourcesInfo info = new ResourcesInfo(newTotal, limits, level);

            LOG.warn("Too many resources " + info + ", level= " + level + " "
                + (decrement ? "Decrement" : "Increment") + " delta=" + delta + ", total="
                + newTotal + " " + details);
            // Listeners are fired outside the lock, so they run without holding the counter's
            // monitor.
            fire(info);
            // The report time is stamped after the listeners return, so the spacing counts from
            // the end of firing.
            synchronized (this) {
                lastReportTime = System.currentTimeMillis();
                this.lastReportTime = lastReportTime;
            }

            if (LOG.isInfoEnabled()) {
                LOG.info("Set lastReportTime=" + lastReportTime);
            }

        } else {
            // check total: if other thread rest... count may be < maxItems
            if (newTotal >= maxItems) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Skip report Too many resources because too frequent calls: level= "
                        + level + " " + (decrement ? "Decrement" : "Increment") + " delta=" + delta
                        + ", total=" + newTotal + " " + details + ", last report time "
                        + lastReportTime);
                }
            }
        }

        if (toLOG_PARTS) {
            if (toLOG_DETAILS) {
                LOG.debug((decrement ? "Decrement" : "Increment") + " delta=" + delta + ", total="
                    + newTotal + " " + details);
            } else {
                // With info logging but not debug logging, only totals that are exact multiples of
                // 20000 are logged.
                if (newTotal % 20000 == 0) {
                    LOG.info((decrement ? "Decrement" : "Increment") + " delta=" + delta
                        + ", total=" + newTotal);
                }
            }
        }

        return newTotal;
    }

    public static ResourcesCounter getInstance() {
        return INSTANCE;
    }
}
