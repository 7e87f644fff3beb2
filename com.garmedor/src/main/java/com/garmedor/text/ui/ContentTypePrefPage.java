package com.garmedor.text.ui;

import org.eclipse.ui.internal.dialogs.ContentTypesPreferencePage;

/**
 * The platform's content types page (file name patterns and default encodings, which the program
 * reads when it guesses a text's charset), shown in the program's own settings tree; the workbench's
 * copy under General is removed.
 */
@SuppressWarnings( "restriction" )
public class ContentTypePrefPage extends ContentTypesPreferencePage {
}
