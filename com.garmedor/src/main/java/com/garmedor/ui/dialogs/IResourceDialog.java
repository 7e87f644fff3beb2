/*
 * Single-method dialog contract whose show call yields a UriInfo.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.UriInfo;

public interface IResourceDialog {

    UriInfo show();
}
