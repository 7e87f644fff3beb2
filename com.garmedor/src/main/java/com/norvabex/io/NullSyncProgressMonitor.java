package com.norvabex.io;

import com.norvabex.interfaces.ISyncProgressMonitor;

/**
 * A transfer monitor that reports nowhere; subclasses pick the calls they need. It only keeps
 * whether it was canceled.
 */
public class NullSyncProgressMonitor implements ISyncProgressMonitor {

    private volatile boolean canceled;

    @Override
    public void beginTask(String name, int totalWork) {
    }

    /**
     * Begins a transfer of a known number of bytes and items; a size of 0 or less is unknown.
     */
    public void beginTask(String name, long totalSize, int totalItems) {
    }

    @Override
    public boolean bytesTransferred(long transferred) {
        return !isCanceled();
    }

    @Override
    public void done() {
    }

    @Override
    public void internalWorked(double work) {
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void itemTransferred() {
    }

    @Override
    public void setCanceled(boolean value) {
        canceled = value;
    }

    @Override
    public void setTaskName(String name) {
    }

    @Override
    public void subTask(String name) {
    }

    @Override
    public void worked(int work) {
    }
}
