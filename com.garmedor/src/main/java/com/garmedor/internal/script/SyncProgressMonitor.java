/*
 * Adapts a script-supplied progress listener to the sync monitor interface. done, subTask, worked,
 * itemTransferred, isCanceled and bytesTransferred forward to the listener when one is present,
 * and the other methods do nothing. With a null listener, isCanceled reports false and
 * bytesTransferred returns true.
 */
package com.garmedor.internal.script;

import com.garmedor.script.SyncProgressListener;
import com.norvabex.interfaces.ISyncProgressMonitor;

/**
 * Some methods here are not declared in ISyncProgressMonitor, so they carry no @Override.
 */
public class SyncProgressMonitor implements ISyncProgressMonitor {
	
	private SyncProgressListener spl;
	
	public SyncProgressMonitor(SyncProgressListener spl) {
		this.spl = spl;
	}
	
	@Override
	public void beginTask(String name, int totalWork) {
		//TODO IProgressMonitor.beginTask
	}
	
	@Override
	public void done() {
		if (spl != null) {
			spl.done();
		}
	}
	
	@Override
	public void internalWorked(double work) {
	}
	
	@Override
	public boolean isCanceled() {
		return spl != null ? spl.isCanceled() : false;
	}
	
	@Override
	public void setCanceled(boolean value) {
	}
	
	@Override
	public void setTaskName(String name) {
	}
	
	@Override
	public void subTask(String name) {
		if (spl != null) {
			spl.subTask(name);
		}
	}
	
	@Override
	public void worked(int work) {
		if (spl != null) {
			spl.worked(work);
		}
	}
	
	/**
	 * Like the interface beginTask, this overload ignores its totals, so the listener never learns
	 * the size of the job.
	 */
	public void beginTask(String name, long totalSize, int totalItems) {
	}
	
	@Override
	public boolean bytesTransferred(long transferred) {
		return spl != null ? spl.bytesTransferred(transferred) : true;
	}
	
	/**
	 * Always returns null, and itemFailed below discards the error without telling the listener.
	 */
	public AdvanceBy getAdvanceBy() {
		return null;
	}
	
	public void itemFailed(Throwable ex) {
	}
	
	@Override
	public void itemTransferred() {
		if (spl != null) {
			spl.itemTransferred();
		}
	}
}
