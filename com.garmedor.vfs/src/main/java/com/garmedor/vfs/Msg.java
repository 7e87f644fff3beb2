package com.garmedor.vfs;

import org.eclipse.osgi.util.NLS;

/** This class holds the translatable messages of the com.garmedor.vfs package. */
public final class Msg extends NLS {

    public static String VfsResourceDialog_empty;
    public static String VfsResourceDialog_message;
    public static String VfsResourceDialog_title;

    static {
        NLS.initializeMessages(Msg.class.getName(), Msg.class);
    }

    private Msg() {
    }
}
