/*
 * An abstract canvas that cannot take focus, is double-buffered, and forwards each paint event to
 * the subclass's paint method. It also holds the DiffView for subclasses to use.
 */
package com.garmedor.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public abstract class Center extends Canvas {

	public static final int MIN_WIDTH = 10;
	public static final int WIDTH = 50;

	protected final DiffView dView;

	public Center(final Composite parent, final DiffView dView) {
		super(parent, SWT.NO_FOCUS | SWT.DOUBLE_BUFFERED);
		this.dView = dView;

		this.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(final PaintEvent e) {
				paint(e);
			}
		});
	}

	protected abstract void paint(final PaintEvent e);

}
