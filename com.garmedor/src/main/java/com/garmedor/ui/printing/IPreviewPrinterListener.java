/*
 * Callbacks a PreviewPrinterComposite fires, each passing in the composite that raised the event.
 */
package com.garmedor.ui.printing;

import java.util.EventListener;

public interface IPreviewPrinterListener extends EventListener
{
   public void pageEnded( PreviewPrinterComposite pp );
   
   public void pageIndexChanged( PreviewPrinterComposite pp );
}
