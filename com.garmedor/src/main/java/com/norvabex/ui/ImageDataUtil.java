package com.norvabex.ui;

import org.eclipse.swt.graphics.ImageData;

/**
 * Changes image transparency in place or on a copy, depending on how the image stores it.
 */
public final class ImageDataUtil {
    
    /**
     * Applies a factor to a transparency mask of <code>imgData</code>.  
     * 
     * @param imgData {@link ImageData} to alter
     * @param factor [0-1] factor to multiply transparency mask values by
     */
    public static ImageData setAlpha(ImageData imgData, double factor) {
        
        // only the alphaData peroperty supports a value range greater than 1 bit per pixel
        // (0=transparent, 255=opaque)
        byte[] newAlphaData = imgData.alphaData;
        
        // values exist in alphaData
        if (newAlphaData != null) {
            int height = imgData.height;
            int width = imgData.width;
            for (int y = 0; y < height; y++) {
                // Assumes alphaData is packed as width bytes per row without padding.
                int scanline = (y * width);
                for (int x = 0; x < width; x++) {
                    int offset = (x + scanline);
                    
                    // read the alpha byte as an unsigned value
                    char value = (char) (newAlphaData[offset] & 0xFF);
                    if (value != 0) {
                        // Compound assignment casts back to char, truncating; e.g. 200 times 0.5
                        // gives 100. A factor above 1 can exceed 255 and wrap when stored as a
                        // byte.
                        value *= factor;
                        newAlphaData[offset] = (byte) value;
                    } // if
                } // for
            } // for

            // no changes required to imgData for applying transparency as alphaData is a
            // property of ImageData
        }
        
        // the use of maskData limits the transparency to 1 bit/pixel where all non-zero values
        // are considered 1 (opaque)
        else if (imgData.maskData != null) {
            int height = imgData.height;
            int width = imgData.width;
            // One alpha byte per pixel.
            newAlphaData = new byte[height * width];
            
            // transparency mask in maskData is 1 bit per pixel which is hardly usable, so get the
            // conveniently inverted alpha mask
            ImageData newMaskData = imgData.getTransparencyMask();
            
            // 0-255 is transparent to opaque
            byte value = (byte) (255.0 * factor);
            for (int y = 0; y < height; y++) {
                int scanline = (y * width);
                for (int x = 0; x < width; x++) {
                    int offset = (x + scanline);
                    
                    // nonzero values are opaque
                    byte mask = (newMaskData.getPixel(x, y) == (byte) 0) ? (byte) 0 : value;
                    
                    // set new mask data
                    newAlphaData[offset] = mask;
                } // for
            } // for
            
            // preserve imgData's properties, but make a newly inialized ImageData object

            imgData = new ImageData(width, height, imgData.depth, imgData.palette,
                                    imgData.scanlinePad, imgData.data);
            
            // must set member explicitly after construction as ImageData does not provide that
            // ctor
            imgData.alphaData = newAlphaData;            
        }
        
        else {
            // the alpha field applies a single transparency value (0-255) to the whole image
            imgData.alpha = (int) (factor * 255);
        }
        
        return imgData;
    }
    
    // construction & destruction ----------------------------------------------------------------

    private ImageDataUtil() { }

}
