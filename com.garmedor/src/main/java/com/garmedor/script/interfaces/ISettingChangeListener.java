/*
 * Callback receiving the changed setting key and its new value as a string.
 */
package com.garmedor.script.interfaces;

public interface ISettingChangeListener {
	void changed(Setting setting, String value);
}
