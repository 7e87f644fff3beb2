package com.garmedor.interfaces;

/**
 * fromPrefs and toPrefs read and write the same associated preference store.
 */
public interface IPrefSerializer {
	
	/**
	 * Restores the state in the {@link IPreferenceStore} associated with this
	 * serializer to this serializer.
	 */
	public void fromPrefs();
	
	/**
	 * Stores the state of this object to the {@link IPreferenceStore}
	 * associated with this serializer.
	 */
	public void toPrefs();

}
