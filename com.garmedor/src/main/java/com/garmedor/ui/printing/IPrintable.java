package com.garmedor.ui.printing;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Anything that can send its content to an IPrinter, reporting progress to the given monitor.
 */
public interface IPrintable
{
   /**
    * Prints the content to the given printer.
    *
    * @param printer is the printer object to print to.
    * @param pm is the progress monitor to provide progress feedback to users.
    */
   public void print( IPrinter printer, IProgressMonitor pm );
}
