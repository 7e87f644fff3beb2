/*
 * Converts a string marked up with <b>...</b> into plain text plus bold style ranges on a
 * StyledText. No other tag is recognized.
 */
package com.norvabex.jface.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;

public final class StyledTextHelper {

  /**
   * Each pass copies the text before the next <b>, then copies the enclosed text and records its
   * range in output offsets. Example: "a<b>bc</b>d" gives the text "abcd" with one bold range at
   * start 1, length 2. A <b> with no closing tag ends the scan, and the rest is copied verbatim
   * with the tag. An inner <b> inside a bold section is copied literally.
   */
  public static void setHTML( StyledText textWidget, String html ) {
    StringBuffer text = new StringBuffer();
    List styleRanges = new ArrayList();
    int htmlOffset = 0;
    int htmlLength = html.length();
    // just HTML boldness is supported at the moment
    String boldOpeningTag = "<b>";
    int boldOpeningLength = boldOpeningTag.length();
    String boldClosingTag = "</b>";
    int boldClosingLength = boldClosingTag.length();
    while( htmlOffset < htmlLength ) {
      int boldOpeningIx = html.indexOf( boldOpeningTag, htmlOffset );
      if( boldOpeningIx == -1 ) {
        break;
      }
      int boldClosingIx = html.indexOf( boldClosingTag, boldOpeningIx + boldOpeningLength );
      if( boldClosingIx == -1 ) {
        break;
      }
      // cut off opening tag for bold
      // copy to closing tag for bold
      text.append( html.substring( htmlOffset, boldOpeningIx ) );
      // The range is measured in the output text, where the tags have already been removed, not in
      // the input string.
      int tagBeginIx = text.length();
      text.append( html.substring( boldOpeningIx + boldOpeningLength, boldClosingIx ) );
      int tagEndIx = text.length();
      StyleRange styleRange = new StyleRange( tagBeginIx, tagEndIx - tagBeginIx, null, null, SWT.BOLD );
      styleRanges.add( styleRange );
      // cut off closing tag for bold
      htmlOffset = boldClosingIx + boldClosingLength;
    }
    // append remaining fragment
    text.append( html.substring( htmlOffset, htmlLength ) );
    // set the text
    textWidget.setText( text.toString() );
    // The ranges come out in ascending, non-overlapping order, as setStyleRanges expects, and are
    // applied after setText so they fit the new text.
    textWidget.setStyleRanges( ( StyleRange[] )styleRanges.toArray( new StyleRange[ styleRanges.size() ] ) );
  }

}
