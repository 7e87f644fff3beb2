/*
 * Static helpers give the operating system name, which a system property can override, and the
 * major version from the Bundle-Version header of the bundle that defines the running Eclipse
 * product.
 */
package com.garmedor;

import java.util.Dictionary;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public final class ProductRegistrationPlatform {

  public static String getOperatingSystem() {
    // The property name is this class's full name plus ".os"; when it is unset, the value of
    // Platform.getOS() is used.
    String property =
        System.getProperty(ProductRegistrationPlatform.class.getName()
            + ".os");
    return property == null ? Platform.getOS() : property;
  }

  public static String getProductVersion() {
    Bundle bundle = Platform.getProduct().getDefiningBundle();
    Dictionary<?, ?> headers = bundle.getHeaders();
    Object objVersion = headers.get(Constants.BUNDLE_VERSION);
    // A missing header is reported with the header name as the message.
    if (objVersion == null)
      throw new IllegalStateException(Constants.BUNDLE_VERSION);
    String version = objVersion.toString();
    // Keeps only the text before the first dot: "3.2.1" gives "3", "7" stays "7", and ".5" gives
    // "", which the next check rejects.
    int index = version.indexOf('.');
    if (index != -1)
      version = version.substring(0, index);
    if (version.length() == 0)
      throw new IllegalStateException();
    return version;
  }

  private ProductRegistrationPlatform() {
    ;
  }
  
}
