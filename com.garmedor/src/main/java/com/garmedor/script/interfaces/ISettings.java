package com.garmedor.script.interfaces;

/**
 * Each getter reads the key in a different type; getInt returns long. set notifies listeners and
 * setQuietly does not.
 */
public interface ISettings {
	
	/**
	 * Returns the integer value of this setting key
	 */
	long getInt(Setting prefKey);
	
	/**
	 * Returns the floating-point value of this setting key
	 */
	double getFloat(Setting prefKey);
	
	/**
	 * Returns the boolean value of this setting key
	 */
	boolean getBool(Setting prefKey);
	
	/**
	 * Returns the string value of this setting-key
	 */
	String getString(Setting prefKey);
	
	/**
	 * Sets the value of this setting key,
	 * All listeners are notified of the change
	 */
	void set(Setting prefKey, Object value);
	
	/**
	 * Sets the value of this setting key,
	 * NO listeners are notified of the change
	 */
	void setQuietly(Setting prefKey, Object value);
}
