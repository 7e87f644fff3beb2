/*
 * Defines 28 string constants: 24 are two- or three-letter codes, and four are longer words such
 * as "contentTypes" and "sessions".
 */
package com.garmedor;

/**
 * These are compile-time constants, so Java copies their values into each class that references
 * them; changing a value means recompiling those classes.
 */
public final class StateKey {

  public static final String ACTION = "act";
  public static final String CHARSET = "cst";
  public static final String CHANGE = "cng";
  public static final String CONTENT_TYPES = "contentTypes";
  public static final String DATE = "dt";
  public static final String DAYS_AGO = "dag";
  public static final String DELIMITER = "lnd";
  public static final String DESCRIPTION = "dsc";
  public static final String ENABLED = "on";
  public static final String EXPRESSION = "ex";
  public static final String EXTENSION = "ext";
  public static final String FAVORITE = "fav";
  public static final String FILTERS = "filters";
  public static final String IOPARAMS = "io";
  public static final String JSON_ID = "jid";
  public static final String LOCALE = "lcl";
  public static final String NAME = "nm";
  public static final String PREFS = "prefs";
  public static final String REGEX_TYPE = "rex";
  public static final String RELATION = "rel";
  public static final String SESSIONS = "sessions";
  public static final String SIZE = "sz";
  public static final String SUBTYPE = "stp";
  public static final String TARGET = "tgt";
  public static final String TYPE = "tp";
  public static final String UNIT = "unt";
  public static final String URI = "uri";
  public static final String VERSION = "ver";
  
}
