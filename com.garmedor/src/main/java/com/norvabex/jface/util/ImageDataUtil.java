/*
 * Scales the transparency of SWT image data by a factor alpha, handling three representations in
 * turn. A per-pixel alpha channel is scaled in place. A transparency mask is turned into a new
 * ImageData carrying an alpha channel. Otherwise the whole image's global alpha is set in place.
 * Callers must use the returned object, because in the mask case it is not the one passed in.
 */
package com.norvabex.jface.util;

import org.eclipse.swt.graphics.ImageData;

public final class ImageDataUtil {


    public static ImageData setAlpha( final ImageData imgData, final double alpha ) {
        // no alpha mask but alpha channel?
        byte[] alphaData = imgData.alphaData;
        if( alphaData != null ) {
            final int h = imgData.height;
            final int w = imgData.width;

            for( int y = 0; y < h; y++ ) {
                final int yw = y * w;
                for( int x = 0; x < w; x++ ) {
                    final int xyw = x + yw;
                    final int a = alphaData[ xyw ] & 0xff;
                    if( a != 0 ) {
                        // A pixel with alpha 200 and factor 0.5 becomes 100; fully transparent
                        // pixels are left at 0.
                        alphaData[ xyw ] = ( byte )( a * alpha );
                    }
                }
            }
            return imgData;
        }

        // alpha mask?
        else if( imgData.maskData != null ) {
            final int h = imgData.height;
            final int w = imgData.width;
            alphaData = new byte[ w * h ];
            final ImageData transparencyMask = imgData.getTransparencyMask();
            // Visible pixels all get this one value, for example 0.5 gives 127, while masked-out
            // pixels get 0.
            final byte alphaByte = ( byte )( 255.0 * alpha );
            for( int y = 0; y < h; y++ ) {
                final int yw = y * w;
                for( int x = 0; x < w; x++ ) {
                    final int xyw = x + yw;
                    alphaData[ xyw ] = ( 0 == transparencyMask.getPixel( x, y ) ) ? 0 : alphaByte;
                }
            }

            // Built from the same size, depth, palette, padding and pixel data but without the
            // mask, so only the new alpha channel decides transparency.
            final ImageData newImgData = new ImageData( w,
                                                        h,
                                                        imgData.depth,
                                                        imgData.palette,
                                                        imgData.scanlinePad,
                                                        imgData.data );
            newImgData.alphaData = alphaData;
            return newImgData;
        }

        // simple alpha
        imgData.alpha = ( int )( alpha * 0xff );
        return imgData;
    }



    private ImageDataUtil() {}
}
