package com.garmedor.internal.reports;

import com.garmedor.script.Delta;
import com.garmedor.ui.DeltaPart;
import com.garmedor.ui.SemanticDefaults;

import org.eclipse.swt.graphics.RGB;

/**
 * Computes and caches the background and foreground colors used by reports
 * for the addition/deletion/change/conflict semantic kinds.
 *
 * <p>Use {@link #DEFAULT} for the standard light-background palette.
 */
final class ReportPalette {

  /** Report background: opaque white. */
  static final RGB BG = new RGB(255, 255, 255);

  /** Default report palette, built from the light semantic colors. */
  static final ReportPalette DEFAULT =
      new ReportPalette(
          SemanticDefaults.LIGHT_ADDITION,
          SemanticDefaults.LIGHT_DELETION,
          SemanticDefaults.LIGHT_CHANGE,
          SemanticDefaults.LIGHT_CONFLICT);

  /** Blended background color for addition lines. */
  final RGB bgAddition;

  /** Blended foreground color for the line number of added lines. */
  final RGB fgAddition;

  /** Blended background color for deletion lines. */
  final RGB bgDeletion;

  /** Blended foreground color for the line number of deleted lines. */
  final RGB fgDeletion;

  /** Blended background color for change lines. */
  final RGB bgChange;

  /** Blended foreground color for the line number of changed lines. */
  final RGB fgChange;

  /** Blended background color for conflict lines. */
  final RGB bgConflict;

  /** Blended foreground color for the line number of conflict lines. */
  final RGB fgConflict;

  private ReportPalette(final RGB addition, final RGB deletion, final RGB change, final RGB conflict) {
    // 0.7 gives a lighter tint for backgrounds and 0.5 a stronger shade for line numbers.
    this.bgAddition = blend(addition, 0.7);
    this.fgAddition = blend(addition, 0.5);
    this.bgDeletion = blend(deletion, 0.7);
    this.fgDeletion = blend(deletion, 0.5);
    this.bgChange = blend(change, 0.7);
    this.fgChange = blend(change, 0.5);
    this.bgConflict = blend(conflict, 0.7);
    this.fgConflict = blend(conflict, 0.5);
  }

  /**
   * Returns the appropriate blended RGB from this palette for the given line delta.
   *
   * @param delta the {@link Delta} for the line, or {@code null} if none
   * @param part  whether the background or foreground RGB is requested
   * @return the blended RGB; {@link #BG} for null, same-semantic or unknown deltas
   */
  RGB blendedRgb(final Delta delta, final DeltaPart part) {
    // Null and unchanged deltas keep the plain report background.
    if (delta == null || delta.isSame()) return BG;
    final boolean isBg = part == DeltaPart.BG;
    // Order matters: conflict is checked before change, deletion and addition, so it wins when a
    // delta reports several kinds.
    if (delta.isConflict()) return isBg
        ? bgConflict
        : fgConflict;
    if (delta.isChanged()) return isBg
        ? bgChange
        : fgChange;
    if (delta.isDeleted()) return isBg
        ? bgDeletion
        : fgDeletion;
    if (delta.isAdded()) return isBg
        ? bgAddition
        : fgAddition;
    return BG;
  }

  /** Blend {@code raw} toward white; {@code t=0.7} gives a light tint for a background,
   *  {@code t=0.5} gives a darker shade for a line-number foreground. */
  private static RGB blend(final RGB raw, final double t) {
    // Linear blend toward white, truncated to int. Example: red 200 at t=0.7 gives (int)(0.3*200 +
    // 0.7*255) = 238.
    return new RGB(
        (int) ((1.0 - t) * raw.red + t * 255),
        (int) ((1.0 - t) * raw.green + t * 255),
        (int) ((1.0 - t) * raw.blue + t * 255));
  }
}
