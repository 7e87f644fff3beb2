/*
 * Adapts an Eclipse IProgressMonitor onto a script ProgressListener: done, isCanceled, subTask and
 * worked are forwarded, while the task name, fractional work and setCanceled calls are dropped.
 */
package com.garmedor.internal.script;

import com.garmedor.script.ProgressListener;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An IProgressMonitor Adapter/Proxy
 */
public class ProgressMonitor implements IProgressMonitor {
	
	private ProgressListener listener;

	public ProgressMonitor(ProgressListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void beginTask(String name, int totalWork) {
	}

	@Override
	public void done() {
		if (listener != null) {
			listener.done();
		}
	}

	@Override
	public void internalWorked(double work) {
	}

	@Override
	public boolean isCanceled() {
		// With no listener the monitor never reports cancellation, and every forwarding call does
		// nothing.
		return listener != null ? listener.isCanceled() : false;
	}

	@Override
	public void setCanceled(boolean value) {
	}

	@Override
	public void setTaskName(String name) {
	}

	@Override
	public void subTask(String name) {
		if (listener != null) {
			listener.subTask(name);
		}
	}

	@Override
	public void worked(int work) {
		if (listener != null) {
			listener.worked(work);
		}
	}

}
