/*
 * Turns an InputStream into extracted text and may throw IOException.
 */
package com.garmedor;

import java.io.IOException;
import java.io.InputStream;

public interface ICompoundDocReader
{
    public String extractText( InputStream is )  throws IOException;
}
