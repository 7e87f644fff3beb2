/*
 * Holds the labels of the main menus as public static String fields, which the static initializer
 * fills through NLS by matching each field's name to a key of the message bundle.
 */
package com.garmedor.product.application.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized texts of the application's main menus.
 */
public class Msg extends NLS {
  /**
   * Using the class's fully qualified name as the bundle's base name means the properties file
   * must sit beside this class, in the same package.
   */
  private static final String BUNDLE_NAME= Msg.class.getName();
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Msg.class);
  }

  private Msg() {
  }

  public static String Workbench_edit;
  public static String Workbench_file;
  public static String Workbench_help;
  public static String Workbench_navigate;
  public static String Workbench_shortcuts;
  public static String Workbench_welcome;
  public static String Workbench_window;
}
