package com.garmedor;

import com.garmedor.interfaces.IJobBoss;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public enum JobBoss implements IJobBoss {
	INSTANCE;

	/**
	 * Holds jobs that are running now: added on running, removed on done. A synchronized set, so
	 * it is guarded against concurrent notifications.
	 */
	Set<Job> jobs = Collections.synchronizedSet(new HashSet<Job>());

	IJobChangeListener onJob = new JobChangeAdapter() {

		@Override
		public void done(IJobChangeEvent event) {
			Job j = event.getJob();
			jobs.remove(j);
			// Detaches after completion so a finished job no longer calls back into this set.
			j.removeJobChangeListener(onJob);
		}

		@Override
		public void running(IJobChangeEvent event) {
			jobs.add(event.getJob());
		}
	};

	@Override
	public IJobChangeListener jobListener() {
		return onJob;
	}

	@Override
	public Job runningJob() {
		// Returns an arbitrary running job, since HashSet has no order; null when none is running.
		synchronized (jobs) {
			return jobs.iterator().hasNext() ? jobs.iterator().next() : null;
		}
	}

}
