/*
 * Writes a default value for every PrefKey into the plug-in's default preference scope, using each
 * key's toString() as the preference name.
 */
package com.garmedor.internal.ui;

import com.garmedor.PrefKey;
import com.garmedor.internal.GarmeDorPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	public PreferenceInitializer() {
		;
	}

	public void initializeDefaultPreferences() {
		IEclipsePreferences defaultPreferences =
				new DefaultScope().getNode(GarmeDorPlugin.getPluginId());
		// Values in the default scope are fallbacks, read only when no other scope holds a value,
		// so existing user settings stay unchanged.
		for (PrefKey key : PrefKey.values())
			defaultPreferences.put(key.toString(), key.defaultValue());
	}
	
}
