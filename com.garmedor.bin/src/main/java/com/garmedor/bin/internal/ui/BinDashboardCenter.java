/*
 * Builds and updates the bottom strip of a binary comparison view: an offset field with a Go
 * button, a "Current Delta x / n" label and a modified marker. The widgets are built once, on the
 * first connect, and every connect then refreshes the delta label from the view's navigation
 * model. A typed offset goes through parseOffset, is bounded by ViewerNavigation against the
 * primary file size, and is passed to the view's gotoOffset. Label and dirty updates do nothing
 * while their widgets are not yet built or are disposed.
 */
package com.garmedor.bin.internal.ui;

import com.garmedor.bin.navigation.BinaryNavigationModel;
import com.garmedor.bin.viewer.ViewerNavigation;
import com.garmedor.ui.DashboardCenter;
import com.garmedor.ui.UiUtil;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.OS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * SWT bottom strip for binary diffs — Offset Jump and
 * "Current Delta n / m".
 */
public final class BinDashboardCenter extends DashboardCenter
{
   private Label    diffLabel;
   private Label    dirtyLabel;
   private Text     offsetText;
   /**
    * Set once the first connect has built the strip, so a later connect does not add a second row
    * of widgets.
    */
   private boolean  connected;

   public BinDashboardCenter(Composite parent, int style, BinDeltaView view)
   {
      super(parent, style, view);
   }

   @Override
   protected BinDeltaView deltaView()
   {
      return (BinDeltaView)super.deltaView();
   }

   @Override
   public void connect(IMvcModel model, IMvcController controller)
   {
      super.connect(model, controller);
      if (!connected)
      {
         buildStrip();
         connected = true;
      }
      refreshIndicator();
   }

   @Override
   public void refreshIndicator()
   {
      if (isDisposed())
      {
         return;
      }
      // SWT widgets may only be changed on the UI thread. The queued rerun passes through the same
      // disposal checks when it runs.
      if (!UiExecutor.instance().isUiThread())
      {
         // re-run on the UI thread
         UiExecutor.instance().asyncExec(null, this::refreshIndicator);
         return;
      }
      // diffLabel stays null until buildStrip has run, so a refresh before the first connect has
      // nothing to update.
      if (diffLabel == null || diffLabel.isDisposed())
      {
         return;
      }
      BinaryNavigationModel nav = deltaView().navigationModel();
      int n = nav.totalDiffCount();
      int idx = nav.currentDiffIndex();
      // Turns the zero-based index into the 1-based position shown. It shows 0 when there are no
      // deltas or no current one. For example, idx 2 with n 5 shows "3 / 5", and an index at or
      // beyond n is capped to n.
      int x = (n == 0 || idx < 0) ? 0 : Math.min(idx + 1, n);
      diffLabel.setText("Current Delta: " + x + " / " + n);
      // Lays out the row again so that the label's new text width takes effect.
      diffLabel.getParent().layout(true);
      diffLabel.redraw();
   }

   private void buildStrip()
   {
      GridLayout hostGl = new GridLayout(1, false);
      hostGl.marginWidth = 0;
      hostGl.marginHeight = 0;
      hostGl.marginTop = 1;
      setLayout(hostGl);

      Composite toolbar = new Composite(this, SWT.NONE);
      toolbar.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
      RowLayout rl = new RowLayout(SWT.HORIZONTAL);
      rl.center = true;
      rl.marginTop    = OS.OSX ? 3 : 0;
      rl.marginBottom = 0;
      rl.marginLeft   = 0;
      rl.marginRight  = 0;
      rl.spacing      = 6;
      toolbar.setLayout(rl);

      Label lbl = new Label(toolbar, SWT.NONE);
      lbl.setText("Offset:");

      offsetText = new Text(toolbar, SWT.BORDER | SWT.SINGLE);
      offsetText.setToolTipText(
            "Absolute byte offset (hex by default). Examples: 1FFE, 0x1FFE, 00001FFE. "
            + "Decimal: dec:8190 or 8190d.");
      // The field is sized to twelve average character widths of its own font. The delta label and
      // dirty label below are sized the same way, with 18 and 10 widths.
      offsetText.setLayoutData(new RowData((int)(12.0 * UiUtil.getAverageCharWidth(offsetText)), SWT.DEFAULT));
      // Pressing Enter in the field (default selection) and clicking Go both run applyOffset.
      offsetText.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetDefaultSelected(SelectionEvent event)
         {
            applyOffset();
         }
      });

      Button goBtn = new Button(toolbar, SWT.PUSH);
      goBtn.setText("Go");
      goBtn.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent event)
         {
            applyOffset();
         }
      });

      Label gap = new Label(toolbar, SWT.NONE);
      gap.setText("    ");

      diffLabel = new Label(toolbar, SWT.NONE);
      diffLabel.setText("Current Delta: 0 / 0");
      diffLabel.setLayoutData(new RowData((int)(18.0 * UiUtil.getAverageCharWidth(diffLabel)), SWT.DEFAULT));

      Label gap2 = new Label(toolbar, SWT.NONE);
      gap2.setText("  ");

      // dirty indicator — bullet + "Modified" when dirty, empty otherwise.
      dirtyLabel = new Label(toolbar, SWT.NONE);
      dirtyLabel.setText("");
      dirtyLabel.setLayoutData(new RowData((int)(10.0 * UiUtil.getAverageCharWidth(dirtyLabel)), SWT.DEFAULT));
   }

   /**
    * Updates the dirty indicator.
    *
    * @param dirty true to show "● Modified", false to clear.
    */
   public void setDirty(boolean dirty)
   {
      if (dirtyLabel == null || dirtyLabel.isDisposed())
      {
         return;
      }
      // The empty string clears the marker while the label keeps its reserved width.
      dirtyLabel.setText(dirty ? "\u25CF Modified" : "");
      Composite parent = dirtyLabel.getParent();
      if (parent != null && !parent.isDisposed())
      {
         parent.layout(true);
      }
   }

   /**
    * Parses user-typed offset text. Default is hexadecimal; decimal must be
    * signaled explicitly. Returns {@code null} on parse failure.
    *
    * <p>Accepted forms:</p>
    * <ul>
    *   <li>{@code 1FFE} or {@code 1A2B} — hex without prefix (default base)</li>
    *   <li>{@code 0x1FFE} — hex with C-style prefix</li>
    *   <li>{@code dec:8190} — decimal (prefix)</li>
    *   <li>{@code 8190d} — decimal (suffix)</li>
    * </ul>
    *
    * @param raw user text; may contain whitespace.
    * @return parsed {@link Long}, or {@code null} if unparseable.
    */
   static Long parseOffset(String raw)
   {
      if (raw == null)
      {
         return null;
      }
      String s = raw.trim();
      if (s.isEmpty())
      {
         return null;
      }
      try
      {
         // Prefixes are checked before the d suffix, so "0x1D" parses as hex and gives 29; it is
         // not read as decimal "0x1".
         if (s.startsWith("0x") || s.startsWith("0X"))
         {
            String body = s.substring(2).trim();
            if (body.isEmpty())
            {
               return null;
            }
            return Long.parseLong(body, 16);
         }
         // The prefix is matched case-insensitively, so "DEC:8190" also gives 8190.
         if (s.length() >= 4 && s.regionMatches(true, 0, "dec:", 0, 4))
         {
            String body = s.substring(4).trim();
            if (body.isEmpty())
            {
               return null;
            }
            return Long.parseLong(body, 10);
         }
         int len = s.length();
         char last = s.charAt(len - 1);
         // Any other text ending in d or D is decimal. "8190d" gives 8190, but "1FD" returns null
         // because "1F" is not decimal. A hex value ending in D therefore needs the 0x prefix.
         if (last == 'd' || last == 'D')
         {
            String body = s.substring(0, len - 1).trim();
            if (body.isEmpty())
            {
               return null;
            }
            return Long.parseLong(body, 10);
         }
         // All remaining text is hex, so "1FFE" gives 8190. Long.parseLong also accepts a leading
         // sign, so "-10" gives -16; the clamp in applyOffset receives that value.
         return Long.parseLong(s, 16);
      }
      catch (NumberFormatException e)
      {
         // Reached both for invalid digits and for values outside the long range.
         return null;
      }
   }

   private void applyOffset()
   {
      if (offsetText == null || offsetText.isDisposed())
      {
         return;
      }
      String raw = offsetText.getText().trim();
      if (raw.isEmpty())
      {
         return;
      }
      // parseOffset trims again, and a null from it covers every rejected form listed above.
      Long parsedObj = parseOffset(raw);
      if (parsedObj == null)
      {
         // Silent no-op on unparseable input.
         return;
      }
      long parsed = parsedObj.longValue();
      BinDeltaView view = deltaView();
      // The parsed value is bounded against the primary file's size before the view scrolls to it,
      // so the view never receives the raw user number.
      long clamped = ViewerNavigation.clampOffset(parsed, view.primaryFileSize());
      view.gotoOffset(clamped);
   }
}
