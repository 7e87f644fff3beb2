package com.garmedor.internal.ui;

import com.garmedor.ui.AlertAction;
import com.garmedor.ui.IAlert;
import com.norvabex.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.IntConsumer;

import org.eclipse.swt.SWT;

/**
 * The policy of alert return codes: which of the four are set, what each one's button says, and
 * which are primary.
 */
final class AlertActions {

  private AlertActions() {}

  /** The four standard return codes, in display order. */
  static final int[] RETURN_CODES = {SWT.YES, SWT.NO, SWT.OK, SWT.CANCEL};

  /**
   * Parallel to RETURN_CODES: entry i is the bundle key suffix for RETURN_CODES[i], so both arrays
   * must keep the same order and length.
   */
  static final String[] RETURN_CODE_KEYS = {"yes", "no", "ok", "cancel"};
  static final String RETURN_CODE_KEY_PREFIX = "AlertPresenter.returnCode.";

  /** {@code true} when {@code returnCode} gets a primary button: yes/ok are primary, no/cancel not. */
  static boolean isPrimary(final int returnCode) {
    return returnCode == SWT.YES || returnCode == SWT.OK;
  }

  /**
   * The full action row for {@code alert}: the caller's {@linkplain IAlert#getActions() extras}
   * first, then one button per {@linkplain IAlert#getStyle() set} return-code bit, in {@link
   * #RETURN_CODES} order.
   *
   * @param alert the alert to build actions for
   * @param labels supplies the standard return-code labels
   * @param onReturnCode called with the return code of the pressed button
   */
  static List<AlertAction> of(
      final IAlert alert, final ResourceBundle labels, final IntConsumer onReturnCode) {
    // Copied into a new list so the standard buttons can be appended without touching the alert's
    // own action list.
    final List<AlertAction> result = new ArrayList<>(alert.getActions());
    final int style = alert.getStyle();
    for (int i = 0; i < RETURN_CODES.length; i++) {
      final int returnCode = RETURN_CODES[i];
      // Each return code is a distinct style bit, so any mix of them can be set; a style with none
      // set adds no standard buttons and leaves only the extras.
      if ((style & returnCode) != 0) {
        final String label = labelOf(alert, returnCode, i, labels);
        // The lambda captures this loop's own returnCode, so each button reports its own code when
        // pressed.
        final Runnable action = () -> onReturnCode.accept(returnCode);
        result.add(
            isPrimary(returnCode)
                ? AlertAction.primary(label, action)
                : AlertAction.secondary(label, action));
      }
    }
    return result;
  }

  /**
   * The button label for {@code returnCode}: the caller's custom label if set, else the localized
   * standard ("Yes"/"No"/"OK"/"Cancel"), else the raw word so it still reads if both miss.
   */
  static String labelOf(
      final IAlert alert, final int returnCode, final int keyIndex, final ResourceBundle labels) {
    String label = alert.getReturnCodeString(returnCode);
    if (StringUtil.isEmpty(label)) {
      try {
        // The key is the prefix plus the word, e.g. "AlertPresenter.returnCode.cancel" for index
        // 3.
        label = labels.getString(RETURN_CODE_KEY_PREFIX + RETURN_CODE_KEYS[keyIndex]);
      } catch (final MissingResourceException missing) {
        // A missing key falls back to the bare word ("cancel") instead of failing the whole alert.
        label = RETURN_CODE_KEYS[keyIndex];
      }
    }
    return label;
  }
}
