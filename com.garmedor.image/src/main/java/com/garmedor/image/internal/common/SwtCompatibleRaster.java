package com.garmedor.image.internal.common;

import java.awt.Point;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * Byte raster whose storage is laid out as SWT image data expects, so its bytes go to SWT as they
 * are.
 */
public class SwtCompatibleRaster extends WritableRaster {

    public SwtCompatibleRaster(SampleModel sampleModel, DataBuffer dataBuffer, Point origin) {
        super(sampleModel, dataBuffer, origin);
    }

    /** The bytes of the first bank, without a copy. */
    public byte[] getDataStorage() {
        return ((DataBufferByte) getDataBuffer()).getData();
    }
}
