package com.garmedor.internal.ui;

import org.eclipse.ui.texteditor.BasicTextEditorActionContributor;

/**
 * Base of the program's editor action bar contributors: the platform's text editor contributor,
 * which tracks the active editor and hands out its text actions.
 */
public class EditorActionContributor extends BasicTextEditorActionContributor
{
}
