/*
 * A composite whose background is a vertical gradient image, rebuilt on each resize to fit the
 * client area. The constructor fixes two light grey colors and a single band ending at 100
 * percent, so the image fades from the first grey at the top to the second at the bottom.
 * paintGradient walks the cumulative percents, drawing one band per entry, and fills any leftover
 * height with the last color.
 */
package com.garmedor.ui;

import java.util.Random;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class GradientComposite
    extends Composite
{
  /**
   * A single generator is shared by all instances; randInt draws from it.
   */
  static Random rand = new Random();

  private Color[] clrFrom;
  private Color[] clrTo;

  public static int randInt(int min, int max)
  {
    // nextInt(max - min + 1) yields 0 to max - min, so the result lies in min..max inclusive; for
    // example, 238..242 gives one of five values. max must not be below min, or the bound passed
    // to nextInt is not positive.
    int randomNum = rand.nextInt(( max - min ) + 1) + min;

    return randomNum;
  }

  private final int DELTA = 2;
  private final int FROM = 240;
  private final Color[] colors;

  public GradientComposite(Composite parent, int style, int bgMode)
  {
    super(parent, style);
    Display display = getDisplay();
    // paintGradient reads colors[ix + 1] for each percent entry, so this array needs one more
    // entry than percents.
    colors =
        new Color[] { new Color(display, 241, 241, 241), new Color(display, 229, 229, 229), };
    // These are cumulative end positions in percent of the height, one per band.
    percents = new int[] { 100 };
    setBackgroundMode(bgMode);
    addControlListener(new ControlAdapter() {
      @Override
      public void controlResized(ControlEvent e)
      {
        createAndSetBackgroundImage();
      }
    });
  }

  private void createAndSetBackgroundImage()
  {
    // The old image is kept so it is disposed only after the new one is installed as the
    // background.
    Image imgOld = imgBg;
    Display display = getDisplay();
    Rectangle rcClient = getClientArea();

    // A zero width or height would be rejected by the Image constructor, so the current background
    // stays.
    if( rcClient.isEmpty() )
    {
      return;
    }

    imgBg = new Image(display, rcClient.width, rcClient.height);
    GC gc = new GC(imgBg);
    paintGradient(gc, rcClient);
    gc.dispose();
    setBackgroundImage(imgBg);
    if( imgOld != null )
    {
      imgOld.dispose();
    }
  }

  private void initializePseudoRandomColors()
  {
    Display display = getDisplay();

    clrFrom = new Color[5];
    clrTo = new Color[5];

    for( int clrIx = 0; clrIx < 5; ++clrIx )
    {
      // All three channels get the same value, so the colors are greys within DELTA of FROM
      // (238..242) and, below, of TO (218..222).
      int randVal = randInt(FROM - DELTA, FROM + DELTA);
      clrFrom[clrIx] = new Color(display, randVal, randVal, randVal);

      randVal = randInt(TO - DELTA, TO + DELTA);
      clrTo[clrIx] = new Color(display, randVal, randVal, randVal);
    }
  }

  private final int TO = 220;
  private Image imgBg;
  final int[] percents;

  /**
   * Paint with several gradients where the percentage given is at which a colors should be used. The last color will 
   * be used after that point. And so on.   
   */
  private void paintGradient(GC gc, Rectangle rc)
  {
    // colors[1] also serves as the fill for any rows left below the last band.
    Color clrFrom = colors[0];
    Color clrTo = colors[1];

    if( clrFrom == null )
    {
      clrFrom = clrTo;
    }

    int pos = 0;

    // Each band blends from the current color to the next one, and that next color then starts the
    // following band.
    for( int ix = 0; ix < percents.length; ++ix )
    {
      gc.setForeground(clrFrom);

      clrFrom = colors[ix + 1];
      if( clrFrom == null )
      {
        clrFrom = clrTo;
      }

      gc.setBackground(clrFrom);

      // Because percents are cumulative, a band's share is the difference from the previous entry.
      // With {100} and a 300 pixel tall area, the single band is 300 pixels.
      int percent = ( ix > 0 ) ? ( percents[ix] - percents[ix - 1] ) : percents[ix];
      // Integer division rounds down; for example, {33} on a 50 pixel area gives a 16 pixel band,
      // and the fill below covers the remaining 34.
      int gradientHeight = percent * rc.height / 100;

      gc.fillGradientRectangle(rc.x, rc.y + pos, rc.width, gradientHeight, true);

      pos += gradientHeight;
    }

    if( pos < rc.height )
    {
      gc.setBackground(clrTo);
      // This covers the rows left after the bands, whether from rounding down or because the last
      // percent is below 100.
      gc.fillRectangle(rc.x, pos, rc.width, rc.height - pos + 1);
    }
  }

  @SuppressWarnings("unused")
  private void paintGradientSimple(GC gc, Rectangle rc)
  {
    Color clrFrom = colors[0];
    Color clrTo = colors[1];

    if( clrFrom == null )
    {
      clrFrom = clrTo;
    }

    gc.setForeground(clrFrom);
    gc.setBackground(clrTo);

    gc.fillGradientRectangle(rc.x, rc.y, rc.width, rc.height, true);
  }
}
