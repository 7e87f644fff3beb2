package com.garmedor.html.internal.ui;

import com.garmedor.html.internal.HtmlPlugin;

/**
 * Contains help context identifier constants for the HTML differ.
 */
public final class HtmlContextId {
    // Field Declarations //////////////////////////////////////////////////////

    private static final String _PREFIX = HtmlPlugin.getPluginId() + ".";

    /**
     * Built from the plugin id when the class loads, so the plugin must already be started or
     * class loading fails.
     */
    public static final String HTML_COMPARISON_WINDOW = _PREFIX
                                                          + "html_comparison_window_context";

    // Constructor & de-constructors ///////////////////////////////////////////

    private HtmlContextId() {

    }
}
