/*
 * Holds externalized UI and error texts as public static String fields, which NLS fills in from a
 * message bundle when the class is first loaded. Each field name is also its key in the bundle, so
 * renaming a field means renaming the matching key.
 */
package com.garmedor.image.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized texts.
 */
public class Msg extends NLS {
  /**
   * The bundle name is this class's fully qualified name, so the messages are looked up next to
   * Msg in the same package path.
   */
  private static final String BUNDLE_NAME= Msg.class.getName();
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Msg.class);
  }

  /**
   * A private constructor stops instances from being made; the texts are only ever read through
   * the static fields.
   */
  private Msg() {
  }

  /**
   * Dashboard labels and tooltips; these field names must keep matching their bundle keys.
   */
  public static String ImageDashboard_actualSize;
  public static String ImageDashboard_fitImage;
  public static String ImageDashboard_imageInfo;
  public static String ImageDashboard_compareAsText;
  public static String ImageDashboard_compareAsTextTip;

  public static String ImageDashboard_page;
  public static String ImageDashboard_pageNext;
  public static String ImageDashboard_pageOf;
  public static String ImageDashboard_pageOfPerRole;
  public static String ImageDashboard_pagePrevious;
  public static String ImageDashboard_pageCountsTip;
  public static String ImageDashboard_pageRoleCount;
  public static String ImageDashboard_show;
  public static String ImageDashboard_showPanner;
  public static String ImageDashboard_threshold;
  public static String ImageDashboard_zoom;

  public static String ImageInfo_pdfNoPage;
  public static String ImageInfo_pdfPage;

  public static String ImageDeltaKind_all;
  public static String ImageDeltaKind_conflict;
  public static String ImageDeltaKind_changed;
  public static String ImageDeltaKind_same;

  /**
   * Loader error texts, kept separate from the UI labels above.
   */
  public static String ImageLoader_errCannotRead;
  public static String ImageLoader_errCauseAction;
  public static String ImageLoader_errEmailSupport;
  public static String ImageLoader_errInvalidDimensions;
  public static String ImageLoader_errInvalidParams;
  public static String ImageLoader_errNoReader;

  public static String ImageReader_errNoSampleModel;
}
