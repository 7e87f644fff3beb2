/*
 * Bridges resource-limit events raised on worker threads to one user decision about stopping work.
 * The singleton sets limits on the shared ResourcesCounter and listens to it, and each event
 * reaches showDialog on the thread that raised it. The first thread to enter the Monitor posts a
 * ShowDialogRunnable to the display thread, and every thread, the first included, then blocks
 * until that runnable records the decision. The runnable gathers cancelable jobs from open compare
 * and delta views, informs or asks the user, cancels those jobs when stopping and releases the
 * waiters. The Monitor resets once the last thread leaves.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.resources.IResourcesCounterListener;
import com.garmedor.resources.ResourcesCounter;
import com.garmedor.resources.ResourcesInfo;
import com.garmedor.resources.ResourcesLimits;
import com.garmedor.resources.TooManyResourcesException;
import com.garmedor.ui.CompareView;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Dialog for handling too many resources in worker threads. The monitor makes possible to many worker threads to call
 * in parallel, but only one dialog be shown to user.
 */
public class TooManyResourcesDialog
{
    /**
     * Waiting is set by the first enter and Stop or Continue by decisionMade; exit sets Empty
     * again when it brings the count to zero.
     */
    private enum State
    {
        /** Empty */
        Empty,

        /** Waiting for user decision */
        Waiting,

        /** User decided to stop */
        Stop,

        /** User decided to continue */
        Continue;
    }

    /**
     * Forwards each counter event to showDialog on the thread that raised it.
     */
    private class Adapter implements IResourcesCounterListener
    {
        @Override
        public void onEvent(ResourcesInfo event)
        {
            showDialog(event);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(TooManyResourcesDialog.class);

    private final Adapter adapter = new Adapter();

    /**
     * Built with false, so waitForDecision returns normally after a stop decision instead of
     * throwing; only an interrupt makes it throw.
     */
    private final Monitor monitor = new Monitor(false);

    private static final TooManyResourcesDialog INSTANCE = new TooManyResourcesDialog();

    /**
     * Limits and the listener are installed once, when class initialization builds the singleton;
     * building it is what starts event delivery.
     */
    private TooManyResourcesDialog()
    {
        ResourcesCounter counter = ResourcesCounter.getInstance();

        ResourcesLimits limits = ResourcesLimits.fromMemory(50_000_000L, 500, new int[] {80, 90, 99});

        counter.setupLimits(limits, 7_000L);
        counter.addListener(adapter);
    }

    private void showDialog(ResourcesInfo info)
    {
        final Display display = Display.getDefault();
        // Waiting on the UI thread would block the very thread that must run the posted dialog, so
        // such calls are logged and dropped without a decision.
        if (Thread.currentThread().equals(display.getThread()))
        {
            LOG.warn("Cannot call from UI thread", new IllegalStateException("Stack"));
            return;
        }

        final String msg = info.toStringReport();

        // enter, waitForDecision and exit form one round, and the finally block makes the count
        // drop even when waiting or posting throws.
        boolean isFirst = monitor.enter();
        try
        {
            if (isFirst)
            {
                try
                {
                    if (LOG.isInfoEnabled())
                        LOG.info(">>> 1st thread call UI");

                    UiExecutor.instance().asyncExec(display, new ShowDialogRunnable(info));

                    if (LOG.isInfoEnabled())
                        LOG.info("<<< 1st thread call UI");
                }
                catch (Exception e)
                {
                    // A stop decision is recorded before rethrowing, so other threads already
                    // waiting are released instead of waiting for a dialog that will never open.
                    LOG.warn("Cannot show dialog " + msg, e);
                    monitor.decisionMade(true);
                    throw e;
                }
            }

            // Later threads skip the posting and only wait. A thread arriving after the decision,
            // but before the count returns to zero, finds Stop or Continue already set and reuses
            // that decision at once.
            monitor.waitForDecision(msg, info);
        }
        finally
        {
            monitor.exit();
        }
    }

    /** Forces the singleton to be created */
    public final void register()
    {
    }

    /**
     * Removes the listener so that later counter events no longer reach showDialog.
     */
    public void dispose()
    {
        if (adapter != null)
        {
            ResourcesCounter counter = ResourcesCounter.getInstance();
            if (counter != null)
                counter.removeListener(adapter);
        }
    }

    /** Get singleton */
    public static TooManyResourcesDialog getInstance()
    {
        return INSTANCE;
    }

    private static final class Monitor
    {
        /** If throws exception and stops or returns */
        private final boolean stopWithException;

        /**
         * Both fields are guarded by the monitor's own lock; count is the number of threads
         * currently between enter and exit.
         */
        private int count = 0;
        private State state = State.Empty;

        Monitor(boolean stopWithException)
        {
            this.stopWithException = stopWithException;
        }

        @Override
        public String toString()
        {
            synchronized (this)
            {
                return "count=" + count + ", state=" + state;
            }
        }

        /**
         * Returns true only for the thread that raises the count from zero to one, which also
         * switches the state to Waiting for the new round.
         */
        boolean enter()
        {
            if (LOG.isInfoEnabled())
                LOG.info("> Enter " + this);

            boolean isFirst;
            synchronized (this)
            {
                ++count;
                isFirst = (count == 1);
                if (isFirst)
                    state = State.Waiting;
            }
            return isFirst;
        }

        /**
         * The loop rechecks the state after each wakeup, so spurious wakeups keep the thread
         * waiting. An interrupt becomes a TooManyResourcesException regardless of
         * stopWithException.
         */
        void waitForDecision(String msg, ResourcesInfo info)
        {
            if (LOG.isInfoEnabled())
                LOG.info("-> Wait for decision " + this);

            State state;
            try
            {
                synchronized (this)
                {
                    while (this.state == State.Waiting)
                        this.wait();
                    state = this.state;
                }
            }
            catch (InterruptedException e)
            {
                LOG.warn("<- Wait for decision interrupted");
                throw new TooManyResourcesException(msg, info);
            }

            if (LOG.isInfoEnabled())
                LOG.info("<- Wait for decision " + state);

            if ((state != State.Continue) && stopWithException)
                throw new TooManyResourcesException(msg, info);
        }

        /**
         * Sets the state and wakes every waiter; the state then holds until the last exit resets
         * it.
         */
        void decisionMade(boolean toStop)
        {
            State state = (toStop ? State.Stop : State.Continue);
            if (LOG.isInfoEnabled())
                LOG.info("Dialog close, decision=" + state + " " + this);

            synchronized (this)
            {
                this.state = state;
                this.notifyAll();
            }
        }

        /**
         * Calling exit more often than enter throws instead of letting the count go negative.
         */
        void exit()
        {
            if (LOG.isInfoEnabled())
                LOG.info("< Exit " + this);

            synchronized (this)
            {
                if (count <= 0)
                    throw new IllegalStateException("Exit called more times than enter! " + this);
                --count;
                boolean isLast = (count == 0);
                if (isLast)
                    state = State.Empty;
            }
        }
    }

    private final class ShowDialogRunnable implements Runnable
    {
        private final ResourcesInfo info;

        ShowDialogRunnable(ResourcesInfo info)
        {
            this.info = info;
        }

        @Override
        public void run()
        {
            // Jobs are gathered before the dialog opens, so the count shown in the message and the
            // jobs later cancelled are the same list.
            final List<Job> jobs = getAllJobs();
            // Starts true so that, if showing the dialog throws, the gathered jobs are still
            // cancelled and a stop decision is recorded.
            boolean toStop = true;
            try
            {
                final Shell shell = UiUtil.getActiveWindowShell();
                final long total = info.getTotalResources();

                String msg;
                // At the last level the user only sees an error notice and work always stops. At
                // other levels the answer from openQuestion decides, with yes meaning stop.
                if (info.isLastLevel())
                {
                    msg = NLS.bind(UIMsg.TooManyResourcesDialog_MsgLast, jobs.size(), total);

                    MessageDialog.openError(shell, UIMsg.TooManyResourcesDialog_TitleLast, msg);
                    toStop = true;
                }
                else
                {
                    msg = NLS.bind(UIMsg.TooManyResourcesDialog_MsgNotLast,
                                   new Object[] {jobs.size(), info.getPercentResource(), total});

                    toStop = MessageDialog.openQuestion(shell, UIMsg.TooManyResourcesDialog_TitleNotLast,
                                                        msg);
                }
            }
            catch (Throwable e)
            {
                LOG.warn("Failed to show too many resource dialog. Info: " + info, e);
            }

            if (toStop)
                cancelJobs(jobs);

            // Sits outside the try so that waiting threads are released on every path through this
            // method.
            monitor.decisionMade(toStop);
        }

        /**
         * Takes the cancelable job of each open delta view, and for a compare view the job of its
         * diff view at index 0. Views without a job, unknown views and any exception are only
         * logged, so the list may be empty but is never null.
         */
        private List<Job> getAllJobs()
        {
            List<Job> out = new LinkedList<>();
            try
            {
                final IWorkbenchWindow window = UiUtil.getActiveWindow();
                if (window != null)
                {
                    final List<IViewPart> views = UiUtil.getCompareViews(window);
                    if (views.isEmpty())
                    {
                        LOG.warn("No views to be cancel");
                    }
                    else
                    {
                        for (IViewPart view : views)
                        {
                            DeltaView diffView = null;
                            if (view instanceof DeltaView)
                            {
                                diffView = (DeltaView) view;
                            }
                            else if (view instanceof CompareView)
                            {
                                diffView = ((CompareView) view).diffView(0);
                                if (diffView == null)
                                    LOG.warn("No diff view in compare to be cancel: " + view);
                            }
                            else
                            {
                                LOG.warn("Unknown view to be cancel: " + view);
                            }

                            if (diffView != null)
                            {
                                final Job job = diffView.getCancelableJob();
                                if (job != null)
                                {
                                    out.add(job);
                                    if (LOG.isDebugEnabled())
                                        LOG.debug("Add Cancel view: " + view + "; job: " + job);
                                }
                                else
                                {
                                    LOG.warn("No view's job to cancel: " + view);
                                }
                            }
                        }
                    }
                }
                else
                {
                    LOG.warn("No active window");
                }
            }
            catch (Exception e)
            {
                LOG.warn("Cannot cancel views", e);
            }

            return out;
        }

        /**
         * Each cancel is tried on its own, so one failure does not stop the remaining jobs.
         */
        private void cancelJobs(List<Job> jobs)
        {
            for (Job job : jobs)
            {
                try
                {
                    job.cancel();

                    if (LOG.isInfoEnabled())
                        LOG.info("Cancel job: " + job);
                }
                catch (Exception e)
                {
                    LOG.warn("Cannot cancel job " + job, e);
                }
            }
        }
    }
}
