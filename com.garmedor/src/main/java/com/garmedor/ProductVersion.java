package com.garmedor;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Version;

/**
 * Runtime product/version display strings.
 */
public final class ProductVersion
{
    /**
     * Release-candidate suffix; empty for normal releases.
     */
    public static final String RC_LABEL = "";

    /**
     * Used when no product bundle version can be read.
     */
    private static final String FALLBACK_TECHNICAL = "3.0.9" + RC_LABEL;

    /** Base product label without edition and version suffix. */
    public static final String DISPLAY_NAME = "GarmeDor Classic";

    /** Free edition product label without version suffix. */
    public static final String FREE_DISPLAY_NAME = "GarmeDor Classic Free";

    private ProductVersion()
    {
    }

    /** Product display label, using the Free label on the free edition. */
    public static String displayName()
    {
        if (AddonInfoUtil.addonInfo().edition() == Addon.Edition.FREE)
        {
            return FREE_DISPLAY_NAME;
        }
        return DISPLAY_NAME;
    }

    /** The free edition's label for a build of {@code channel}. */
    public static String freeDisplayName(com.norvabex.Distribution.Channel channel)
    {
        return FREE_DISPLAY_NAME;
    }

    /**
     * Returns emptyVersion when there is no product or the product has no defining bundle.
     */
    public static org.osgi.framework.Version osgiVersion()
    {
        IProduct product = Platform.getProduct();
        if (product != null && product.getDefiningBundle() != null)
        {
            org.osgi.framework.Bundle productBundle = product.getDefiningBundle();
            return productBundle.getVersion();
        }
        return org.osgi.framework.Version.emptyVersion;
    }

    public static String technicalVersionString()
    {
        org.osgi.framework.Version v = osgiVersion();
        // Compared by identity against the shared emptyVersion constant, which osgiVersion returns
        // directly.
        if (v == org.osgi.framework.Version.emptyVersion)
        {
            return FALLBACK_TECHNICAL;
        }
        // The qualifier is dropped, so 3.0.9.v123 is shown as "3.0.9".
        return Integer.toString(v.getMajor()) + '.' + Integer.toString(v.getMinor()) + '.'
            + Integer.toString(v.getMicro());
    }

    public static String displayVersionLabel()
    {
        return technicalVersionString();
    }

    /**
     * Product display name followed by the version.
     */
    public static String displayProductName()
    {
        return displayName() + ' ' + technicalVersionString();
    }

    /**
     * Same as the display version label.
     */
    public static String aboutDialogVersion()
    {
        return displayVersionLabel();
    }

    public static String diagnosticVersion()
    {
        return technicalVersionString();
    }

    /**
     * Prefix for distribution artifact names.
     */
    public static String distributionArtifactPrefix()
    {
        return "GarmeDor-Classic-" + technicalVersionString();
    }

}
