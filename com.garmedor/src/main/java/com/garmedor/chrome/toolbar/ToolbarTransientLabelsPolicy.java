/*
 * Holds the pixel sizes and timing values for the main-toolbar text labels. It also reads two
 * global preferences and decides once per session whether the labels should auto-expand as an
 * onboarding hint. The height helpers turn a reveal fraction into a pixel height by linear
 * interpolation between the compact and expanded constants.
 */
package com.garmedor.chrome.toolbar;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;

/**
 * Shared layout, preference, and onboarding rules for main-toolbar transient text labels.
 */
public final class ToolbarTransientLabelsPolicy {

  public static final int ONBOARDING_HINT_DEFAULT = 5;
  /** Idle time before expanded toolbar labels collapse back to compact icons. */
  public static final int IDLE_COLLAPSE_DELAY_MS = 5_000;
  public static final int ANIMATION_DURATION_MS = 320;

  public static final int STRIP_HEIGHT_COMPACT_PX = 54;
  public static final int STRIP_HEIGHT_EXPANDED_PX = 72;
  public static final int CANVAS_HEIGHT_COMPACT_PX = 36;
  public static final int CANVAS_HEIGHT_EXPANDED_PX = 56;
  public static final int LABEL_BAND_PX = 24;
  public static final int LABEL_GAP_BELOW_ICON_PX = 5;
  public static final int ICON_BAND_PX = 28;
  public static final int LABEL_FONT_SIZE_PX = 10;

  private static volatile boolean sessionHintEvaluated;
  private static volatile boolean sessionOnboardingActive;

  private ToolbarTransientLabelsPolicy() {
  }

  public static boolean isShowLabelsPreferred() {
    return PrefUtil.getGlobalPrefs().getBoolean(PrefKey.C_SHOW_TOOLBAR_LABELS.toString());
  }

  public static int getHintsRemaining() {
    return PrefUtil.getGlobalPrefs().getInt(PrefKey.C_TOOLBAR_LABEL_HINTS_REMAINING.toString());
  }

  /**
   * Evaluates onboarding once per session and decrements the remaining counter when applicable.
   *
   * @return true if transient labels should auto-expand this session
   */
  public static boolean consumeOnboardingHintIfAvailable() {
    // The flag is set before the preferences are read, so every later call returns the cached
    // decision even if either preference changes during the session.
    if (!sessionHintEvaluated) {
      sessionHintEvaluated = true;
      int remaining = getHintsRemaining();
      // Onboarding applies only when the user has not chosen permanent labels and at least one
      // hint remains; for example, a stored count of 5 is written back as 4 and the call returns
      // true.
      sessionOnboardingActive = !isShowLabelsPreferred() && remaining > 0;
      if (sessionOnboardingActive) {
        PrefUtil.getGlobalPrefs().setValue(PrefKey.C_TOOLBAR_LABEL_HINTS_REMAINING.toString(), Math.max(0, remaining - 1));
      }
    }
    return sessionOnboardingActive;
  }

  /**
   * Example: a reveal of 0.5 gives round(54 + 18 * 0.5) = 63, and any reveal outside 0..1 is
   * clamped first, so the result stays within 54..72.
   */
  public static int stripHeightPx(float labelReveal) {
    float r = clamp01(labelReveal);
    return Math.round(STRIP_HEIGHT_COMPACT_PX + (STRIP_HEIGHT_EXPANDED_PX - STRIP_HEIGHT_COMPACT_PX) * r);
  }

  public static int canvasHeightPx(float labelReveal) {
    float r = clamp01(labelReveal);
    return Math.round(
        CANVAS_HEIGHT_COMPACT_PX + (CANVAS_HEIGHT_EXPANDED_PX - CANVAS_HEIGHT_COMPACT_PX) * r);
  }

  static float clamp01(float v) {
    return Math.max(0f, Math.min(1f, v));
  }
}
