/*
 * Extends the resource dialog contract with file-filter extensions, names and path, which can be
 * read and set, plus encoding, line-ending and locale selections.
 */
package com.garmedor.ui.dialogs;

import com.norvabex.io.TextEncoding;

import java.util.Locale;

public interface ILocalResourceDialog extends IResourceDialog {

    String[] getFilterExtensions();

    String[] getFilterNames();

    String getFilterPath();

    void setFilterExtensions(String[] value);

    void setFilterNames(String[] value);

    void setFilterPath(String value);

    /**
     * These selections have setters only, so this interface cannot read them back.
     */
    void setSelectedEncoding(TextEncoding value);

    void setSelectedLineEnding(String value);

    void setSelectedLocale(Locale value);

    void setShowLineEnding(boolean value);
}
