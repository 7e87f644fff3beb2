/*
 * Provides the base for printing a diff view side by side, with one column per role (two for a
 * two-way diff, three for three-way). The printable width is split into equal role columns with a
 * subclass-given center gap between neighbours, and the column positions are passed to the
 * subclass's abstract print. Delta colors are created lazily for the printer device and disposed
 * together with the operation.
 */
package com.garmedor.ui.printing;

import com.garmedor.script.Role;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DiffView;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Rectangle;

public abstract class DiffViewPrintOp extends HeaderFooterPrintOp {

  private DeltaColor dColor;
  protected final boolean threeWay;
  protected final Role[] roles;
  
  public DiffViewPrintOp(DiffView owner, IPrinter printer, IProgressMonitor progressMonitor) {
    super(printer, progressMonitor);
    
    threeWay= owner.isThreeWay();
    // A three-way diff places REF in the middle between ONE and TWO; a two-way diff puts REF
    // first.
    roles= threeWay ? 
      new Role[] {Role.ONE, Role.REF, Role.TWO} :
      new Role[] {Role.REF, Role.ONE};
  }

  /** 
   * Releases the allocated resources of this print operation.
   * <p>
   * If the resources were already freed (or never created) no exception is thrown.
   * </p>
   */
  @Override
  protected void dispose() {
    try {
      if (dColor != null) {
        dColor.dispose();
        dColor= null;
      }
    }
    finally {
      // The superclass is disposed even if disposing the colors throws.
      super.dispose();
    }
  }
  
  protected abstract int getCenterWidth();
  
  protected DeltaColor diffColor() {
    final Device device= getPrinterDevice();
    // Cached colors belong to one device, so they are rebuilt when the printer device differs.
    if (dColor != null && !dColor.device().equals(device)) {
      dColor.dispose();
      dColor= null;
    }
        
    if (dColor == null) {
      dColor= DeltaColor.forDevice(device);
    }
    
    return dColor;
  }

  @Override
  protected HeaderFooterPrintOp newInstance(IPrinter printer, IProgressMonitor pm) {
    return null;
  }
  
  @Override
  protected void print() {
    final Rectangle rcPrint= getPrintableArea();
    
    final int centerWidth= getCenterWidth();
    final int roleCount= roles.length; /* 2 or 3 */
    // Integer division drops the remainder: for a width of 1000, a center of 40 and 3 roles,
    // (1000-80)/3 = 306, so the columns start at x, x+346 and x+692.
    final int roleAreaWidth= (rcPrint.width - centerWidth * (roleCount - 1)) / roleCount;
    
    final int[] roleAreaXs= new int[roleCount];
    int x= rcPrint.x;
    for (int roleIx= 0; roleIx < roleCount; roleIx++) {      
      roleAreaXs[roleIx]= x;
      x+= roleAreaWidth + centerWidth;
    }
    
    print(rcPrint, roleAreaXs, roleAreaWidth);
  }
  
  protected abstract void print(Rectangle rcPrint, int[] roleAreaXs, int roleAreaWidth);
}
