/*
 * Base for adapters that log messages tagged with their source descriptor, which is appended after
 * a space when it is not null. Warnings are always written. Info messages are written only when
 * the logger has info enabled.
 */
package com.garmedor.image.internal;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

abstract class AdapterTrace {

    protected final String sourceDescriptor;
    protected final Logger logger;

    protected AdapterTrace(final String sourceDescriptor, final Logger logger, final Class<?> logSource) {
        this.sourceDescriptor = sourceDescriptor;
        // When no logger is passed, one is created for the given log source class, so subclasses
        // may pass null.
        this.logger = logger != null ? logger : LoggerFactory.getLogger(logSource);
    }

    protected void trace(final String msg, final boolean isWarn) {
        if (this.logger != null) {
            if (isWarn) {
                String message = msg;
                if (this.sourceDescriptor != null) {
                    message += " " + this.sourceDescriptor;
                }
                this.logger.warn(message);
            } else
                if (this.logger.isInfoEnabled()) {
                    String message = msg;
                    if (this.sourceDescriptor != null) {
                        message += " " + this.sourceDescriptor;
                    }
                    this.logger.info(message);
                }
        }
    }
}
