/*
 * Toolbar dropdown for the active diff view. Its menu is rebuilt on each population from toggle
 * actions bound to the current document's preferences. Its clickable side runs the view
 * controller's "contextPrefs" action. getMenuActions returns nothing, so populateMenu alone fills
 * the menu. The default action is looked up again on every use through getDefaultAction, so it
 * follows whichever diff view is current. With no view, the menu gets no items and a click does
 * nothing.
 */
package com.garmedor.ui.actions;

import com.garmedor.DocType;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.PrefKey;
import com.garmedor.interfaces.IDiffDoc;
import com.garmedor.ui.DiffView;
import com.norvabex.util.OS;

import java.util.ResourceBundle;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * Provides both a dropdown setting for session preferences, and provide access
 * to session properties dialogs.
 */
public class PrefsAction extends DropdownMenuAction {
    
    /**
     * A zero-length array has no elements to change, so one shared instance serves every call.
     */
    private final static IAction[] EMPTY_ACTION_ARRAY = new IAction[0];

    public PrefsAction(ResourceBundle resourceBundle, IWorkbenchWindow window) {
        super(resourceBundle, "PrefsAction.", window);
        
        // The PREFS_32 image replaces the bundle's image only when running on Cocoa.
        if (OS.COCOA) {
            setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PREFS_32));
        }
        setId("selectedPrefs");
    }
    
    /**
     * @return the action shown on the clickable side of the dropdown; null == no such action.
     */
    private IAction getDefaultAction() {
        final DiffView deltaView = deltaView();
        // Null when no diff view is active or its controller has no action under that id.
        return deltaView != null? deltaView.controller().getAction("contextPrefs"): null;
    }
    
    @Override
    protected IAction[] getMenuActions() {
        return EMPTY_ACTION_ARRAY;
    }

    @Override
    public void populateMenu(final Menu menu) {
        final ResourceBundle resBundle = Msg.constructedKeyBundle();
        
        // Returns before adding any item when there is no view or the view has no input.
        if(deltaView() == null) return;
        final IDiffDoc doc = deltaView().getInput();
        if(doc == null) return;

        final IPreferenceStore prefs = doc.preferences();
        // New toggles are created on every population, each bound to a key in the document's
        // preference store. Passing -1 to fill appends the item at the end of the menu.
        TogglePrefAction toggleIgnoreWhitespace = new TogglePrefAction(resBundle, 
                "TogglePrefAction_ignoreWhitespace.", doc, prefs, PrefKey.C_IGNORE_WHITESPACE.toString());
        new ActionContributionItem(toggleIgnoreWhitespace).fill(menu, -1);
        
        TogglePrefAction toggleIgnoreCase = new TogglePrefAction(resBundle, 
                "TogglePrefAction_ignoreCase.", doc, prefs, PrefKey.C_IGNORE_CHAR_CASE.toString());
        new ActionContributionItem(toggleIgnoreCase).fill(menu, -1);

        TogglePrefAction ignoreDelimitersCase = new TogglePrefAction(resBundle, 
                "TogglePrefAction_ignoreDelimiters.", doc, prefs, PrefKey.C_IGNORE_LINE_ENDINGS.toString());
        new ActionContributionItem(ignoreDelimitersCase).fill(menu, -1);
        
        // The separator splits the comparison options above it (whitespace, case, line endings)
        // from the display options below.
        new Separator().fill(menu, -1);
        
        TogglePrefAction toggleInlineDiffs = new TogglePrefAction(resBundle, 
                "TogglePrefAction_showInlineDiffs.", doc, prefs, PrefKey.T_SHOW_INLINE_DIFFS.toString());
        new ActionContributionItem(toggleInlineDiffs).fill(menu, -1);

        // Shown only when the document at index 0 is text. This toggle uses the shared editors
        // preference store with a null document instead of the comparison's own store.
        if(deltaView().getInput().docType(0) == DocType.TEXT) {
            final IPreferenceStore textPref = EditorsUI.getPreferenceStore();
            TogglePrefAction toggleShowWhitespace = new TogglePrefAction(resBundle, 
                    "TogglePrefAction_showWhitespace.", null, textPref, "showWhitespaceCharacters");
            new ActionContributionItem(toggleShowWhitespace).fill(menu, -1);
        }
        
        TogglePrefAction toggleWrapText = new TogglePrefAction(resBundle, 
                "TogglePrefAction_wrapLines.", doc, prefs, PrefKey.T_WRAP_LINES.toString());

        new ActionContributionItem(toggleWrapText).fill(menu, -1);

        // The separator and the preferences item are added only when the controller supplies the
        // action.
        final IAction defAction = getDefaultAction();
        if (defAction != null) {
            new Separator().fill(menu, -1);
            new ActionContributionItem(defAction).fill(menu, -1);
        }
    }
    
    @Override
    public void runWithEvent(Event event) {
        // A click on the button's main side runs the same action that ends the menu. It does
        // nothing when there is none.
        IAction defAction = getDefaultAction();
        if(defAction != null) {
            defAction.run();
        }
    }

}
