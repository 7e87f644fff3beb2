package com.garmedor.ui.printing;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Printer abstraction. A job runs startJob, then startPage/endPage pairs, then endJob.
 */
public interface IPrinter
{
   public void dispose();

   public void endJob();

   public void endPage();

   public Device getDevice();

   public Rectangle getDeviceBounds();

   public Rectangle getDeviceClientArea();

   /**
    * Returns the Dots Per Inch value for the current printer.
    * 
    * @return the x (horizontal) and y (vertical) DPI value for this printer.
    */
   public Point getDeviceDPI();

   /**
    * Returns false if the job cannot start; nothing else should be called then.
    */
   public boolean startJob( String jobName );

   /**
    * Returns null if the page cannot start.
    */
   public IPrinterGC startPage();
}
