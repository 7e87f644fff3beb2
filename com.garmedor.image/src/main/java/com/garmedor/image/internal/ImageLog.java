package com.garmedor.image.internal;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

/**
 * Log of the image bundle for code without a logger of its own.
 */
public final class ImageLog {

    private static final Logger LOG = LoggerFactory.getLogger(ImageLog.class);

    private ImageLog() {
    }

    public static void error(String message) {
        LOG.error(message);
    }

    public static void warn(String message, Throwable ex) {
        LOG.warn(message, ex);
    }
}
