/*
 * Holds the binary comparison's message texts as static strings, which NLS fills when the class
 * loads.
 */
package com.garmedor.bin.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized texts of the binary comparison.
 */
public class Msg extends NLS {
  /**
   * The bundle name is this class's full name, so the properties file sits beside it.
   */
  private static final String BUNDLE_NAME= Msg.class.getName();
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Msg.class);
  }

  private Msg() {
  }

  public static String BinAlerts_filesAre;
  public static String BinAlerts_moreFiles;
  public static String BinAlerts_promptBbb;
  public static String BinAlerts_promptImageBbb;
  public static String BinAlerts_promptImageBbbAndText;
  public static String BinAlerts_promptTextBbb;
}
