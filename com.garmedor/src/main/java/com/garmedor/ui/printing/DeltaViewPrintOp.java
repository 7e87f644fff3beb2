/*
 * Splits a diff view's printable width into side-by-side columns of equal width, one per role,
 * with a center strip between each pair. The strip width comes from the subclass, and the
 * subclass's print receives the column positions. One diff color set is kept lazily for the
 * printer device; it is made again when the device changes and released on dispose.
 */
package com.garmedor.ui.printing;

import com.garmedor.script.Role;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.DeltaView;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Rectangle;

public abstract class DeltaViewPrintOp extends HeaderFooterPrintOp {

	protected final Role[] roles;

	protected final boolean threeWay;

	public DeltaViewPrintOp(DeltaView owner, IPrinter printer,
			IProgressMonitor progressMonitor) {

		super(printer, progressMonitor);

		this.threeWay = owner.isThreeWay();
		// Three-way views print ONE, REF and TWO from left to right; two-way views print REF then
		// ONE.
		this.roles = this.threeWay ? new Role[] { Role.ONE, Role.REF,
				Role.TWO } : new Role[] { Role.REF, Role.ONE };
	}

	private DeltaColor dColor;

	@Override
	protected void dispose() {
		try {
			if (this.dColor != null) {
				this.dColor.dispose();
				this.dColor = null;
			}
		} finally {
			super.dispose();
		}
	}

	protected abstract int getCenterWidth();

	protected DeltaColor diffColor() {
		Device device = getPrinterDevice();
		// A color set made for another device is released before a new one is made, so the
		// returned colors always belong to the current printer device.
		if (this.dColor != null && !this.dColor.device().equals(device)) {
			this.dColor.dispose();
			this.dColor = null;
		}
		if (this.dColor == null)
			this.dColor = DeltaColor.forDevice(device);
		return this.dColor;
	}

	@Override
	protected HeaderFooterPrintOp newInstance(IPrinter printer,
			IProgressMonitor pm) {
		return null;
	}

	@Override
	protected void print() {

		Rectangle rcPrint = getPrintableArea();
		int centerWidth = getCenterWidth();
		int roleCount = this.roles.length;
		// Example: printable width 1000, center 20, three roles gives (1000 - 40) / 3 = 320.
		// Columns start at x, x+340 and x+680, and any remainder is left at the right edge.
		int roleAreaWidth = (rcPrint.width - (centerWidth * (roleCount - 1)))
				/ roleCount;

		int[] roleAreaXs = new int[roleCount];
		int x = rcPrint.x;
		for (int roleIx = 0; roleIx < roleCount; roleIx++) {
			roleAreaXs[roleIx] = x;
			x += roleAreaWidth + centerWidth;
		}

		print(rcPrint, roleAreaXs, roleAreaWidth);
	}

	protected abstract void print(Rectangle printArea, int[] roleAreaXs,
			int roleAreaWidth);

}
