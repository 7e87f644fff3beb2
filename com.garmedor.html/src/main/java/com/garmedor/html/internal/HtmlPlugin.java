/*
 * Activator that stores the running plug-in instance in a static field when constructed and clears
 * it on stop, giving static access to the bundle's symbolic name as the plug-in id.
 */
package com.garmedor.html.internal;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class HtmlPlugin extends AbstractUIPlugin {
    // The plug-in instance
    private static HtmlPlugin plugin;

    public static HtmlPlugin getDefault() {
        return plugin;
    }

    public static String getPluginId() {
        // Throws NullPointerException if called before the plug-in is constructed or after stop,
        // since getDefault then returns null.
        return getDefault().getId();
    }

    /**
     * The constructor
     */
    public HtmlPlugin() {
        plugin = this;
    }

    public String getId() {
        return getBundle().getSymbolicName();
    }

    /*
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext )
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        plugin = null;
    }

}
