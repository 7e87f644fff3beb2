/*
 * Pairs a boolean result with an input stream so a method can return both together.
 */
package com.norvabex.io;

import java.io.InputStream;

public class BooleanInputStreamResult {

    public final InputStream stream;

    public final boolean value;

    public BooleanInputStreamResult(boolean value, InputStream stream) {

        this.value = value;
        this.stream = stream;
    }

}
