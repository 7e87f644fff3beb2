package com.garmedor.image.internal;

import com.garmedor.image.internal.ui.ImageCanvasBase;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ImagePlugin extends AbstractUIPlugin {

  private static final Logger LOG = LoggerFactory.getLogger(ImagePlugin.class);

  /**
   * The shared instance.
   */
  private static ImagePlugin plugin;

  /**
   * Returns the shared instance.
   *
   * @return the shared instance
   */
  public static ImagePlugin getDefault() {
      return plugin;
  }

  /**
   *
   * @return Identifier of the plug-in
   */
  public static String getPluginId() {
      return getDefault().getId();
  }

  /**
   * The constructor.
   */
  public ImagePlugin() {
      // Set in the constructor so getDefault and getPluginId work for the logging call just below.
      plugin = this;
      LOG.info(getPluginId() + " loaded");
  }

  /**
   *
   * @return Identifier of the plug-in
   */
  public String getId() {
      return getBundle().getSymbolicName();
  }

  @Override
  public void stop(BundleContext context) throws Exception {
      try {
        // Static UI resources are released first; the finally still stops the bundle and clears
        // the shared instance if that fails.
        ImageCanvasBase.disposeStaticResources();
      } finally {
        super.stop(context);
        // Cleared last so getDefault returns null once the plug-in has stopped.
        plugin = null;
      }
  }
}
