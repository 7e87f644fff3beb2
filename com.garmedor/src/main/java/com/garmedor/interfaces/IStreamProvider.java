/*
 * Supplies input and output streams under a snapshot flag; either method may throw IOException.
 */
package com.garmedor.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IStreamProvider {
	InputStream createInputStream(boolean snapShot) throws IOException;
	OutputStream createOutputStream(boolean snapShot) throws IOException;
}
