/*
 * Declares a closeable PDF handle that reports its page count and renders pages as images.
 */
package com.garmedor.interfaces;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;

public interface IPdfDocument extends Closeable
{
	public int pageCount();
	public BufferedImage renderPage(int pageIndex, float scale) throws IOException;
}
