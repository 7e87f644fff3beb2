package com.norvabex.io;

/**
 * Supplies streams on some content. The same contract as
 * {@link com.garmedor.interfaces.IStreamProvider}, under the name the library's callers use.
 */
public interface IStreamProvider extends com.garmedor.interfaces.IStreamProvider {
}
