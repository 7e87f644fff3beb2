package com.garmedor.structure;

import com.norvabex.ClassUtil;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/** This class holds the translatable messages for the com.garmedor.structure.* packages. */
public final class StructMsg extends NLS {

    public static String StructDiffModelListener_done;
    public static String StructDiffModelListener_doneXml;
    public static String StructDeltaView_expandColumnTitle;
    public static String StructDeltaView_diffsColumnTitle;
    public static String StructDeltaController_searchToolTip;
    public static String StructDeltaSummary_title;
    public static String StructDeltaSummary_files;
    public static String StructDeltaSummary_folders;
    public static String XmlController_searchToolTip;
    public static String XmlView_expandColumnTitle;

    private static final ResourceBundle constructedKeys;

    static {
        NLS.initializeMessages(StructMsg.class.getName(), StructMsg.class);
        // The action texts are read by key prefix, e.g. "MirrorToModifiedAction.label".
        constructedKeys = ResourceBundle.getBundle(ClassUtil.getPackageName(StructMsg.class)
            + ".Constructed" + ClassUtil.getSimpleName(StructMsg.class));
    }

    /** @return The bundle holding the keys built from action name prefixes. */
    public static ResourceBundle constructedKeyBundle() {
        return constructedKeys;
    }

    private StructMsg() {
    }
}
