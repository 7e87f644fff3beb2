package com.garmedor.interfaces;

import com.garmedor.script.Role;

/**
 * An interface implemented by classes that have a role.
 */
public interface IRoleAccessor {
	
	/**
	 * The script-level Role also serves as the map key for per-side data throughout these
	 * interfaces.
	 */
	Role role();

}
