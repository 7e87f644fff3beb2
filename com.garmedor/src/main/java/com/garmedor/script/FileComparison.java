package com.garmedor.script;

import java.io.IOException;

/**
 * A comparison of files, whose sides can be saved.
 */
public interface FileComparison extends Comparison {

	public void save(Role role, String pathname, ProgressListener listener) throws IOException;

	public void saveAll(ProgressListener listener) throws IOException;

	public void saveEx(Role role, UriInfo uriInfo, ProgressListener listener) throws IOException;
}
