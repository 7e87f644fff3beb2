package com.garmedor.internal;

/**
 * ContextId contains constants that identify the help context IDs in Textcomparewalker.
 * The value of the constants should be the fully qualified Id of the context. It
 * is important to do this in the constant even if it adds length to the file. If we
 * use the more inscrutable hex we can't guarantee uniqueness between contributing
 * plugins and will lose the ability for the help system to display multiple topics
 * for a single context.  It is also very important that no other IDE plugins will
 * use our qualified topic names!
 * <p>All names must be <code>public static final String</code></p>
 */
public final class ContextId
{
    /**
     * This private constructor blocks instances, because the class only holds constants.
     */
    private ContextId() {}

    /**
     * Every ID starts with the plugin ID and a dot, so the constants are fully qualified and
     * cannot clash with context IDs from other plugins.
     */
    public static final String _PREFIX = GarmeDorPlugin.getPluginId()+"."; //$NON-NLS-1$

    // Preference Pages
    public static final String GENERAL_PREF_PAGE = _PREFIX + "prpg_general_context"; //$NON-NLS-1$
    public static final String SCM_PREF_PAGE = _PREFIX + "prpg_general_scm_context"; //$NON-NLS-1$
        
    // Dialogs and actions
    public static final String COMPARISON_SUMMARY_DIALOG = _PREFIX + "comparison_summary_dialog_context"; //$NON-NLS-1$
    public static final String GLOBAL_NEXT_DIFF_ACTION = _PREFIX + "global_next_diff_action_context"; //$NON-NLS-1$
    public static final String INSTALL_LICENSE_DIALOG = _PREFIX + "install_license_dialog_context"; //$NON-NLS-1$
    public static final String SUBMIT_FEEDBACK_DIALOG = _PREFIX + "submit_feedback_dialog_context"; //$NON-NLS-1$
    public static final String PAGE_SETUP_DIALOG = _PREFIX + "page_setup_dialog_context"; //$NON-NLS-1$
    public static final String PRINT_PREVIEW_DIALOG = _PREFIX + "print_preview_dialog_context"; //$NON-NLS-1$
    public static final String CONFIRM_MULTIPLE_FILE_DELETE_DIALOG = _PREFIX + "confirm_multiple_file_delete_dialog_context"; //$NON-NLS-1$
    /**
     * The ID text says "trial_expiration_reminder" although the constant is named
     * TRIAL_REMINDER_DIALOG; code that looks up the ID must use the string value.
     */
    public static final String TRIAL_REMINDER_DIALOG = _PREFIX + "trial_expiration_reminder_dialog_context"; //$NON-NLS-1$
    public static final String CREATE_PATCH_DIALOG = _PREFIX + "create_patch_dialog_context"; //$NON-NLS-1$
}
