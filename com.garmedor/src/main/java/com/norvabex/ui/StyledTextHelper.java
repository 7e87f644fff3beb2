/*
 * Turns text holding <b>...</b> pairs into plain text with bold style ranges on a StyledText.
 */
package com.norvabex.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;

public final class StyledTextHelper {
  /**
   * Scans left to right for an opening tag and the next closing tag after it, copying the text
   * between pairs and recording each bold span by its offsets in the output, not the input. For
   * a<b>bc</b>d the text becomes abcd with one range at offset 1, length 2. An opening tag with no
   * closing tag ends the scan, and the rest, tag included, is copied as it is.
   */
  public static void setHTML(StyledText text, String html) {
    StringBuffer buffer = new StringBuffer();
    List styleRanges = new ArrayList();
    int start = 0;
    int end = html.length();
    String openTag = "<b>";
    int openTagLength = openTag.length();
    String closeTag = "</b>";
    int closeTagLength = closeTag.length();
    while (true) {
      int boldStart = html.indexOf(openTag, start);
      if (boldStart == -1) {
        break;
      }
      int boldEnd = html.indexOf(closeTag, boldStart + openTagLength);
      if (boldEnd == -1) {
        break;
      }
      buffer.append(html.substring(start, boldStart));
      int newStart = buffer.length();
      buffer.append(html.substring(boldStart + openTagLength, boldEnd));
      int newEnd = buffer.length();
      styleRanges.add(new StyleRange(newStart, newEnd - newStart, null, null,
          SWT.BOLD));
      start = boldEnd + closeTagLength;
    }
    buffer.append(html.substring(start, end));
    text.setText(buffer.toString());
    StyleRange[] ranges = new StyleRange[styleRanges.size()];
    styleRanges.toArray(ranges);
    text.setStyleRanges(ranges);
  }
}
