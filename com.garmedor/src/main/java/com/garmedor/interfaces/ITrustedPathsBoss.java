package com.garmedor.interfaces;

import java.io.IOException;
import java.util.Set;

public interface ITrustedPathsBoss {
	
	/**
	 * Changes to the list can throw IOException because the paths are saved to persistent storage,
	 * as clearPaths states.
	 */
	boolean addPath(String path) throws IOException;
	boolean allowSecureAccess(String errorMessage, boolean promptForBlockedPaths) throws IOException;
	
	/**
	 * Removes all authorized paths from the trusted paths list
	 * 
	 * @throws IOException if some error occurs saving the authorized paths to the underlying
	 * persistance layer.
	 */
	void clearPaths() throws IOException;
	
	boolean containsPath(String path);
	
	Set<String> paths();
	boolean removePath(String path) throws IOException;

}
