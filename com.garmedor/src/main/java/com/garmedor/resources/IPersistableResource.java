/*
 * Declares a contract for loading a path's contents as a byte sequence and saving a stream to a
 * path, with progress reported to a monitor.
 */
package com.garmedor.resources;

import com.norvabex.io.IByteSequence;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IPersistableResource {
  IByteSequence load(String path, IProgressMonitor pm) throws IOException;

  boolean save(String path, InputStream inputStream, IProgressMonitor pm) throws IOException;
}
