package com.norvabex.ui;

import org.eclipse.swt.graphics.ImageData;

/**
 * ImageDataHelper provides some static helper functions to alter image data.
 */
public final class ImageDataHelper
{
	private ImageDataHelper() { }
	
	/**
	 * Sets the alpha of the given image data factoring in existing alpha.
	 * @param original an image data to set alpha on.
	 * @param alpha the factor to apply, 0.0 to 1.0.
	 */
	public static ImageData setAlpha(ImageData original, double alpha)
	{
		byte[] alphaData = original.alphaData;
		if (alphaData != null)
		{
			int height = original.height;
			int width = original.width;
			for (int y = 0; y < height; y++)
			{
				int baseOffset = y * width;
				for (int x = 0; x < width; x++)
				{
					int offset = x + baseOffset;
					int alphaValue = alphaData[offset] & 0xFF;
					// Fully transparent pixels are skipped, and the others are scaled. For
					// example, 200 with alpha 0.5 becomes 100.
					if (alphaValue != 0)
						alphaData[offset] = (byte)(alphaValue * alpha);
				}
			}
			
			return original;
		} else if (original.maskData != null) {
			int height = original.height, width = original.width;
			// The one-bit transparency mask becomes per-pixel alpha, with masked pixels at 0 and
			// all others at 255 * alpha.
			byte[] alphaMask = new byte[height * width];

			byte alphaValue = (byte)(255.0 * alpha);
			ImageData mask = original.getTransparencyMask();
			for (int y = 0; y < height; y++)
			{
				int baseOffset = y * width;
				for (int x = 0; x < width; x++)
					alphaMask[x + baseOffset] = mask.getPixel(x, y) == 0 ? (byte)0 : alphaValue;
			}
			
			// The new image shares the pixel data array with original and holds no mask data, so
			// alphaData alone decides transparency.
			ImageData targetMask = new ImageData(width, height, original.depth, original.palette, original.scanlinePad, original.data);
			targetMask.alphaData = alphaMask;
			return targetMask;
		} else {
			// For an image with no alpha or mask, one global alpha is set. For example, 0.5 gives
			// 127.
			original.alpha = (int)(255 * alpha);
			return original;
		}
	}
}
