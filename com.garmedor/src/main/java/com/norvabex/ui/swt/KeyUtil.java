package com.norvabex.ui.swt;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.formatting.NativeKeyFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

/**
 * Key and modifier tests on SWT events, and the modifier that a selection was made with, kept on
 * the selected widget for widgets whose selection events carry no state mask.
 */
public final class KeyUtil {
  private static final String MODIFIER_KEY = KeyUtil.class.getName() + ".modifier";

  private static final int[] MODIFIERS = { SWT.MOD1, SWT.MOD2, SWT.MOD3, SWT.MOD4 };

  private KeyUtil() {
  }

  /** True if every bit of mask is set in stateMask. */
  public static boolean hasMask(int stateMask, int mask) {
    return (stateMask & mask) == mask;
  }

  public static boolean hasMask(Event e, int mask) {
    return hasMask(e.stateMask, mask);
  }

  public static boolean hasMask(KeyEvent e, int mask) {
    return hasMask(e.stateMask, mask);
  }

  public static boolean hasMask(MouseEvent e, int mask) {
    return hasMask(e.stateMask, mask);
  }

  /**
   * Tests the modifier kept on the widget by {@link #setModifier(Widget, int)}; exclusive asks
   * for exactly mask, no other modifier.
   */
  public static boolean hasMask(Widget widget, int mask, boolean exclusive) {
    int modifier = getModifier(widget, false);
    return exclusive ? modifier == mask : hasMask(modifier, mask);
  }

  /** True if the event's key is key. */
  public static boolean hasKey(Event e, int key) {
    return e.keyCode == key;
  }

  public static boolean hasKey(KeyEvent e, int key) {
    return e.keyCode == key;
  }

  /** True if the event's key is key and every bit of mask is held. */
  public static boolean hasKey(Event e, int key, int mask) {
    return hasKey(e, key) && hasMask(e, mask);
  }

  public static boolean hasKey(KeyEvent e, int key, int mask) {
    return hasKey(e, key) && hasMask(e, mask);
  }

  /** Keeps the modifier that the widget's next selection is made with. */
  public static void setModifier(Widget widget, int modifier) {
    if (widget != null && !widget.isDisposed())
      widget.setData(MODIFIER_KEY, Integer.valueOf(modifier));
  }

  /** The modifier kept on the widget, 0 if none; reset removes it once read. */
  public static int getModifier(Widget widget, boolean reset) {
    if (widget == null || widget.isDisposed())
      return 0;
    Object modifier = widget.getData(MODIFIER_KEY);
    if (reset)
      widget.setData(MODIFIER_KEY, null);
    return modifier instanceof Integer ? ((Integer) modifier).intValue() : 0;
  }

  /** The platform's text for modifiers plus key, or for the modifiers alone when key is 0. */
  public static String acceleratorText(int modifiers, int key) {
    NativeKeyFormatter formatter = new NativeKeyFormatter();
    if (key != 0)
      return formatter.format(KeyStroke.getInstance(modifiers, key));
    StringBuilder sb = new StringBuilder();
    for (int modifier : MODIFIERS) {
      if (modifier != 0 && hasMask(modifiers, modifier)) {
        if (sb.length() > 0)
          sb.append('+');
        sb.append(formatter.format(modifier));
      }
    }
    return sb.toString();
  }

  /** As {@link #acceleratorText(int, int)}; parenthesized puts it in parentheses after a space. */
  public static String acceleratorText(int modifiers, int key, boolean parenthesized) {
    String text = acceleratorText(modifiers, key);
    return parenthesized ? " (" + text + ")" : text;
  }
}
