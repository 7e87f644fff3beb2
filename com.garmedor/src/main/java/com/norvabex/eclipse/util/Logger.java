package com.norvabex.eclipse.util;

import com.garmedor.internal.GarmeDorPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * General purpose logging class to put an abstraction barrier between its
 * callers and the plug-in log.
 */
public class Logger {
    /** Plug-in which use this logger. */
    private Plugin plugin;

    /** ID of the plug-in which will be set in the logged status. */
    private String pluginId;

    public static void handleStatus(IStatus status, String message, int style) {
        StatusManager manager = StatusManager.getManager();
        // Only the message is replaced; severity, plug-in, code and exception come from the given
        // status.
        IStatus myStatus = newStatus(status, message);
        manager.handle(myStatus, style);
    }

    public static IStatus newStatus(IStatus status, String message) {
        return new Status(status.getSeverity(), status.getPlugin(),
                          status.getCode(), message, status.getException());
    }

    /**
     * Creates a logger that uses the default GarmeDor plug-in as
     * source.
     */
    public Logger() {
        // Uses the default plug-in for both the log and the status plug-in ID.
        this(GarmeDorPlugin.getDefault(), GarmeDorPlugin.getDefault().getId());
    }

    /**
     * Creates a logger with an explicitly set plug-in as source.
     *
     * @param plugin Ths plug-in to provide the status store, i.e.
     *     log the messages.
     * @param pluginId Adds this to every status.
     */
    public Logger(Plugin plugin, String pluginId) {
        this.plugin = plugin;
        this.pluginId = pluginId;
    }

    /**
     * Returns the status to log for an exception. Uses the message
     * of the status object when the exception is a 'CoreException'.
     *
     * @param e Exception whose details are logged.
     */
    public IStatus getStatus(Throwable e) {
        String message;

        if (e instanceof CoreException) {
            message = ((CoreException)e).getStatus().getMessage();
        } else {
            message = "An unexpected exception was thrown.";
        }

        return newError(message, e);
    }

    /**
     * Adds the provided status object to the log.
     */
    public void log(IStatus status) {
        plugin.getLog().log(status);
    }

    /**
     * Logs a message as a status with severity 'ERROR'.
     *
     * @param message Message to log.
     */
    public void log(String message) {
        // Because severity is ERROR, the status code is also set to the ERROR constant; a null
        // message needs no exception.
        plugin.getLog().log(newStatus(IStatus.ERROR, message, null));
    }

    /**
     * Creates a status from the provided throwable and logs it.
     */
    public void log(Throwable e) {
        plugin.getLog().log(getStatus(e));
    }

    /**
     * Constructs and logs an error status with the provided message.
     */
    public void logErrorMessage(String message) {
        if (message == null) {
            message = ""; //$NON-NLS-1$
        }
        // The severity constant is also used as the status code.
        log(new Status(IStatus.ERROR, pluginId, IStatus.ERROR, message, null));
    }

    /**
     * Creates an error status from a message and another status.
     *
     * @param message The message explaining the error.
     * @param status The triggering status or null.
     */
    public void logErrorStatus(String message, IStatus status) {
        if (status == null) {
            logErrorMessage(message);
            return;
        }

        // The wrapped status's code is reused as the code of the multi-status.
        MultiStatus multiStatus =
            new MultiStatus(pluginId, status.getCode(), message, null);
        multiStatus.add(status);
        log(multiStatus);
    }

    /**
     * Creates an error status for an exception. If the exception is an
     * instance of 'CoreException', the ID of its source plug-in and its
     * code is used for the returned status, otherwise this logger's
     * plug-in ID and code 0 are used.
     *
     * @param message Text explaining the error.
     * @param e Exception that triggered the error.
     * @return IStatus Status with severity error that references the
     *     source given in the exception, if it is a 'CoreException'.
     */
    public IStatus newError(String message, Throwable e) {
        int code = 0;
        String id = pluginId;
        if (e instanceof CoreException) {
            final CoreException err = (CoreException)e;
            // Only this status carries the exception's plug-in ID; the logger's own ID is kept.
            id = err.getStatus().getPlugin();
            code = err.getStatus().getCode();
        }

        // unwrap InvocationException, InvocationTargetException etc.
        e = getCause(e);

        return new Status(IStatus.ERROR, id, code, message, e);
    }

    /**
     * Creates a status with the defined severity from this class, the
     * exception and a message to include. If no message is provided,
     * the exception's message is used, if it exists, otherwise the
     * exception's string representation.
     *
     * @param severity The severity to set for the returned status.
     * @param message The text describing the educed state.
     * @param e The triggering exception.
     */
    public IStatus newStatus(int severity, String message,
                             Throwable e) {
        String msg = message;
        // A blank message falls back to the exception, if one is given.
        if ((message == null || message.trim().length() == 0) && e != null) {
            msg = e.getMessage();
            if (msg == null) {
                msg = e.toString();
            } else {
                msg = e.getMessage();
            }
        }

        // unwrap InvocationException, InvocationTargetException etc.
        e = getCause(e);

        // The severity also serves as the status code.
        return new Status(severity, pluginId, severity, msg, e);
    }

    /**
     * Returns the exception that e wraps: the status exception of a CoreException, else its
     * cause; e itself when it wraps none.
     */
    private static Throwable getCause(Throwable e) {
        Throwable cause = null;
        if (e instanceof CoreException) {
            cause = ((CoreException)e).getStatus().getException();
        } else if (e != null) {
            cause = e.getCause();
        }
        return cause != null ? cause : e;
    }
}
