/*
 * Exposes a job change listener and the job returned as running.
 */
package com.garmedor.interfaces;

import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;

public interface IJobBoss {
	
	IJobChangeListener jobListener();
	Job runningJob();

}
