package com.garmedor.image.internal;

import com.norvabex.util.logging.Logger;

import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadWarningListener;

/**
 * Logs warnings reported by an {@link ImageReader}.
 */
public class WarnAdapter extends AdapterTrace implements IIOReadWarningListener {
    /**
     * @param sourceDescriptor description of the image source.
     * @param logger logger receiving the warnings.
     */
    public WarnAdapter(final String sourceDescriptor, final Logger logger) {
        // The descriptor and logger are stored by the base class, and this adapter's own class is
        // passed along with them.
        super(sourceDescriptor, logger, WarnAdapter.class);
    }

    // IIOReadWarningListener
    @Override
    public void warningOccurred(final ImageReader source, final String warning) {
        // The source reader is ignored. Only the warning text is logged, and only while warn
        // logging is enabled.
        if (this.logger.isWarnEnabled()) {
            this.logger.warn(warning);
        }
    }
}
