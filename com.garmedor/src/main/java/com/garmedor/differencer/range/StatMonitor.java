/*
 * Wraps an optional IProgressMonitor, forwarding every call to it and counting how often each kind
 * of call arrives. On worked and internalWorked it logs the counters as a warning at most once per
 * timeout interval, which defaults to 2000 ms when the given value is not positive. Without a
 * delegate, cancellation is kept in the monitor's own flag. Each instance takes an id from a
 * static counter, shown in the dump.
 */
package com.garmedor.differencer.range;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;

public final class StatMonitor
implements IProgressMonitor
{
    private static final Logger LOG = LoggerFactory.getLogger(StatMonitor.class);
    private static int nextId = 0;
    private final int id;
    private final IProgressMonitor pm;
    private final long timeout;
    private int countBegin = 0;
    private int countDone = 0;
    private int countInternalWorked = 0;
    private int countTaskName = 0;
    private int countSubTask = 0;
    private int countWorked = 0;
    private volatile boolean cancel = false;
    private long last = 0;

    StatMonitor(IProgressMonitor pm_, long timeout_)
    {
        pm = pm_;
        timeout = timeout_ > 0 ? timeout_ : 2000;
        id = nextId++;
    }

    @Override
    public void beginTask(String name, int totalWork)
    {
        ++countBegin;
        if (pm != null)
            pm.beginTask(name, totalWork);
    }

    @Override
    public void done()
    {
        ++countDone;
        if (pm != null)
            pm.done();
    }

    /**
     * A time of 0 prints "Finished" in place of a timestamp.
     */
    void dump(long time)
    {
        LOG.warn(
            (time != 0 ? "At " + new Date(time) : "Finished") + " "
                + this.toString());
    }

    /**
     * The interval check and the update of last share one lock so concurrent callers dump once per
     * interval, while logging happens outside the lock. Because last starts at 0 the first call
     * dumps; with a 2000 ms timeout, calls at t, t+1500 and t+2100 dump at t and t+2100.
     */
    private void dumpCheck()
    {
        final long now = System.currentTimeMillis();
        boolean toDump = false;
        synchronized (this)
        {
            if (now - last > timeout)
            {
                toDump = true;
                last = now;
            }
        }
        if (toDump)
            dump(now);
    }

    @Override
    public void internalWorked(double work)
    {
        ++countInternalWorked;
        dumpCheck();
        if (pm != null)
            pm.internalWorked(work);
    }

    @Override
    public boolean isCanceled()
    {
        // The delegate's state wins when present; setCanceled updates both, so they agree unless
        // the delegate is canceled elsewhere.
        return pm != null ? pm.isCanceled() : cancel;
    }

    @Override
    public void setCanceled(boolean value)
    {
        cancel = value;
        if (pm != null)
            pm.setCanceled(value);
    }

    @Override
    public void setTaskName(String name)
    {
        ++countTaskName;
        if (pm != null)
            pm.setTaskName(name);

    }

    @Override
    public void subTask(String name)
    {
        ++countSubTask;
        if (pm != null)
            pm.subTask(name);
    }

    @Override
    public String toString()
    {
        return id + " countBegin=" + countBegin + ", countDone=" + countDone
            + ", countInternalWorked=" + countInternalWorked
            + ", countTaskName=" + countTaskName + ", countSubTask="
            + countSubTask + ", countWorked=" + countWorked + ", cancel="
            + cancel;
    }

    @Override
    public void worked(int work)
    {
        ++countWorked;
        dumpCheck();
        if (pm != null)
            pm.worked(work);
    }
}
