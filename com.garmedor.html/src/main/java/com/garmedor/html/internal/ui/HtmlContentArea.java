/*
 * Shows one role's side of an HTML comparison in an SWT Browser that is created on first request
 * and pointed at the document's URI. Later updates either navigate to a new URI or reload the page
 * when the browser already shows it.
 */
package com.garmedor.html.internal.ui;

import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDoc;
import com.garmedor.script.Role;
import com.garmedor.ui.ContentArea;

import org.apache.commons.httpclient.URI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;

public class HtmlContentArea extends ContentArea {
    // Field Declarations //////////////////////////////////////////////////////

    private Browser                 browser;

    // Constructor & de-constructors ///////////////////////////////////////////

    public HtmlContentArea(Composite parent,
                           int style,
                           HtmlDeltaView htmlView,
                           Role role) {

        super(parent, style, htmlView, role);
    }

    @Override
    public void dispose() {
        // Clearing the reference before the superclass disposes makes updateBrowserContent a no-op
        // once the area is gone.
        browser = null;
        super.dispose();
    }

    // Operations & Implementations ////////////////////////////////////////////

    protected String getHelpContextId() {
        return HtmlContextId.HTML_COMPARISON_WINDOW;
    }

    @Override
    public Browser scrollable() {
        // The browser and its first page load are created only on the first call; later calls
        // return the same widget.
        if (browser == null) {
            browser = new Browser(this, SWT.NONE);
            postPopulate();
            updateBrowserContent(deltaView().doc(role));
        }
        return browser;
    }

    public void updateBrowserContent(IDoc htmlDoc) {
        if (browser != null && htmlDoc != null) {
            UriInfo uriInfo = htmlDoc.uriInfo();
            if (!uriInfo.hasError() && !uriInfo.isEmpty()) {
                String newUrl = uriInfo.uri();
                // Compare against the escaped form the browser reports; keep the raw URI if escaping fails
                try {
                    newUrl = new URI(newUrl, false).getEscapedURI();
                } catch (Throwable t) {
                };
                String oldUrl = browser.getUrl();
                if (!oldUrl.endsWith(newUrl))
                    browser.setUrl(uriInfo.uri());
                else
                    browser.refresh();
            }
        }
    }
}
