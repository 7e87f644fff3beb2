package com.garmedor.bin.internal.ui;

import com.garmedor.bin.viewer.BinCanvas;
import com.garmedor.script.Role;
import com.garmedor.ui.ContentArea;
import com.garmedor.ui.DeltaView;
import com.norvabex.ui.swt.IFocusNotifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Scrollable;

/**
 * Content area for binary comparisons.
 *
 * <p>Owns the single {@link BinCanvas} for one role.</p>
 *
 * <p>Focus listeners and focus queries are delegated to the canvas
 * control.</p>
 */
public final class BinContentArea extends ContentArea implements IFocusNotifier
{
   private final BinCanvas canvas;

   public BinContentArea(Composite parent, DeltaView view, Role role)
   {
      // The superclass constructor runs before the canvas exists, so it must not rely on canvas().
      super(parent, SWT.NONE, view, role);
      canvas = new BinCanvas(this);
      // Population finishes only after the canvas is created, because the overrides below reach
      // it.
      postPopulate();
   }

   /**
    * Returns the canvas owned by this content area.
    *
    * @return non-null
    */
   public BinCanvas canvas()
   {
      return canvas;
   }

   @Override
   public void addFocusListener(FocusListener listener)
   {
      // Focus listeners go to the canvas control, not to this composite, so focus changes are seen
      // where keyboard input arrives.
      canvas.getControl().addFocusListener(listener);
   }

   @Override
   public void removeFocusListener(FocusListener listener)
   {
      canvas.getControl().removeFocusListener(listener);
   }

   @Override
   public boolean isFocusControl()
   {
      // The null check covers a canvas whose control has not been created.
      return canvas.getControl() != null && canvas.getControl().isFocusControl();
   }

   @Override
   protected String getHelpContextId()
   {
      return "com.garmedor.bin.ui.BinContentView";
   }

   @Override
   public Scrollable scrollable()
   {
      // Scrolling is done by the canvas control, not by this composite.
      return canvas.getControl();
   }
}
