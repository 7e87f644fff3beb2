package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.common.GeomUtil;
import com.garmedor.script.Role;
import com.garmedor.ui.ContentArea;
import com.norvabex.ui.swt.BorderDoubleLine;
import com.norvabex.ui.swt.IFocusNotifier;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * The view content area, containing the delta canvas and panner.
 */
final class ImageContentArea extends ContentArea implements IFocusNotifier {
	/**
	 * The top gap of 18 leaves room above the panner content; the other three sides keep 5.
	 */
	private static final Insets PANNER_BORDER_GAP = new Insets(
			18, 5, 5, 5);
	/**
	 * Fixed outer size of the panner; dockPanner subtracts it from the client area to find the
	 * docked corner.
	 */
	private static final Dimension PANNER_SIZE = new Dimension(
			136, 144);

	private ImageCanvas canvas;
	private boolean showPanner = false;
	private ImagePanner panner;
	
	/**
	 * Creates a new content area.
	 * @param owner Parent comp.
	 * @param style SWT style bits.
	 * @param imgDeltaView The delta.
	 * @param role
	 */
	public ImageContentArea(Composite owner, int style, ImageDeltaView imgDeltaView, Role role) {
		// NO_BACKGROUND skips the background erase, since the canvas covers the whole area.
		super(owner, style | SWT.NO_BACKGROUND, imgDeltaView, role);
		// Children must exist before postPopulate runs, and every later call relies on
		// isInitialized finding both.
		populate();
		postPopulate();
	}

	/* (non-Javadoc)
	 * @see com.norvabex.ui.swt.IFocusNotifier#addFocusListener(org.eclipse.swt.events.FocusListener)
	 */
	@Override
	public void addFocusListener(FocusListener listener) {
		assert listener != null;
		canvas.addFocusListener(listener);
	}

	/**
	 * Centers the panner over the image rectangle.
	 * @param rcImage Image rect.
	 * @throws IllegalStateException
	 */
	void centerPanner(Rectangle rcImage) throws IllegalStateException {
		// Throws IllegalStateException until both canvas and panner exist.
		isInitialized();
		Rectangle rcPanner = panner.getClientRect();
		// Repositions the panner rectangle in the image's coordinates, then moves the panner
		// origin to the result.
		GeomUtil.center(rcImage, rcPanner);
		panner.setOrigin(rcImage.x, rcImage.y);
	}

	/* (non-Javadoc)
	 * @see com.garmedor.ui.ContentArea#deltaView()
	 */
	@Override
	protected ImageDeltaView deltaView() {
		return (ImageDeltaView) super.deltaView();
	}

	/**
	 * Refits the docked panner.
	 */
	private void dockPanner() {
		org.eclipse.swt.graphics.Rectangle rcImage = getClientArea();
		// Top-left point at which the panner sits flush in the bottom-right corner, e.g. a 600x400
		// client gives 464x256.
		Point ptDelta = new Point(rcImage.width
				- PANNER_SIZE.width, rcImage.height - PANNER_SIZE.height);
		Point ptLocation = panner.getLocation();
		// While docked the panner follows the corner on every resize.
		if (deltaView().shouldDockPanner()) {
			movePanner(ptDelta.x, ptDelta.y);
		} else if ((ptLocation.x > ptDelta.x - 5) || (ptLocation.y > ptDelta.y
				- 5)) {
			// When undocked, a panner within 5 pixels of, or past, the corner on either axis snaps
			// back to docked.
			deltaView().setDockPanner(true);
		}
	}

	/* (non-Javadoc)
	 * @see com.garmedor.ui.ContentArea#getHelpContextId()
	 */
	@Override
	protected String getHelpContextId() {
		return ImageContextId.IMAGE_COMPARISON_WINDOW;
	}

	/**
	 * Returns the client rectangle, translated to the current origin.
	 * @return Rect.
	 * @throws IllegalStateException
	 */
	Rectangle getMainRect() throws IllegalStateException {
		isInitialized();
		
		Rectangle rcView = canvas.getClientRect();
		java.awt.Point ptOrigin = canvas.getOrigin();
		// Shifts the client rectangle by the negated origin so it is expressed relative to the
		// scrolled origin.
		rcView.translate(-ptOrigin.x, -ptOrigin.y);
		return rcView;
	}

	/**
	 * Returns the canvas size.
	 * @return Size.
	 * @throws IllegalStateException
	 */
	Dimension getMainSize() throws IllegalStateException {
		isInitialized();
		return canvas.getClientDimension();
	}

	/**
	 * Returns whether an image is set.
	 * @return Boolean.
	 */
	public final boolean hasImage() {
		return canvas.hasImage();
	}

	/* (non-Javadoc)
	 * @see com.norvabex.ui.swt.IFocusNotifier#isFocusControl()
	 */
	@Override
	public boolean isFocusControl() {
		// Safe to call before populate and after dispose, when canvas is null.
		if ((canvas != null) && canvas.isFocusControl()) {
			return true;
		}
	
		return false;
	}

	/**
	 * @throws IllegalStateException
	 */
	private void isInitialized() {
		// Both children are created together in populate and cleared in dispose, so either being
		// null means not usable.
		if ((canvas != null) && (panner != null)) {
			return;
		}
	
		throw new IllegalStateException("Content area not yet initialized.");
	}

	/**
	 * Moves the panner to the indicated location.
	 * @param x
	 * @param y
	 */
	public void movePanner(int x, int y) {
		isInitialized();
		panner.move(x, y);
	}

	/**
	 * Returns the panner size.
	 * @return Dimension.
	 * @throws IllegalStateException
	 */
	public Dimension pannerSize() throws IllegalStateException {
		isInitialized();
		return panner.getClientDimension();
	}

	/**
	 * Creates the comp.
	 */
	private void populate() {
		// The panner is created as a child of the canvas, so the canvas must exist first.
		canvas = new ImageCanvas(this, role(), 0, deltaView());
		canvas.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		
		// Panner starts at the docked size; dockPanner moves it but never resizes it.
		panner = new ImagePanner(canvas, role(), 1074266112, deltaView());
		panner.setBorder(new BorderDoubleLine(getDisplay(), SWT.COLOR_WIDGET_DARK_SHADOW,
				SWT.COLOR_WIDGET_LIGHT_SHADOW, PANNER_BORDER_GAP, 1));
		panner.setSize(PANNER_SIZE.width, PANNER_SIZE.height);
	}

	/**
	 * Refreshes the area.
	 * @throws IllegalStateException 
	 */
	public void refresh() throws IllegalStateException {
		isInitialized();
		canvas.redraw();
		panner.redraw();
	}

	/* (non-Javadoc)
	 * @see com.norvabex.ui.swt.IFocusNotifier#removeFocusListener(org.eclipse.swt.events.FocusListener)
	 */
	@Override
	public void removeFocusListener(FocusListener listener) {
		assert listener != null;
		canvas.removeFocusListener(listener);
	}

	/**
	 * Returns the main canvas.
	 * @return Canvas.
	 */
	@Override
	public ImageCanvas scrollable() {
		return canvas;
	}

	void setImageFacade(IImageFacade imgFacade) throws IllegalStateException {
		isInitialized();
		canvas.setImageFacade(imgFacade);
		panner.setImageFacade(imgFacade);
	}
	
	/**
	 * Sets the input, updating both canvas and panner.
	 * @param providerMain The canvas content.
	 * @param providerPanner The panner content.
	 */
	public void setInput(IImageRenderProvider providerMain, IImageRenderProviderPanner providerPanner) {
		isInitialized();
		canvas.setProvider(providerMain);
		panner.setProvider(providerPanner);
	}

	void setOrigin(int x, int y) throws IllegalStateException {
		isInitialized();
		// Only redraws the panner when the canvas origin actually changed, avoiding a repaint per
		// no-op scroll.
		boolean orgChanged = canvas.setOrigin(x, y);
		if (orgChanged) {
			panner.redraw();
		}
	}

	/* (non-Javadoc)
	 * @see com.garmedor.ui.ContentArea#setupSyncedScroll(boolean)
	 */
	@Override
	protected void setupSyncedScroll(boolean ignored) {
		// not applicable
	}

	/**
	 * Shows or hides the panner.
	 * @param show True to show, false to hide.
	 */
	public void showPanner(boolean show) {
		showPanner = show;
		updatePannerVisibility();
	}

	/**
	 * Handles a size change.
	 */
	public void sizeChanged() {
		isInitialized();
		// Scroll bars are sized first because they shrink the client area that dockPanner
		// measures.
		canvas.sizeScrollBars();
		dockPanner();
		refresh();
	}

	/**
	 * Updates panner visibility.
	 */
	public void updatePannerVisibility() {
		// An empty client area counts as fitting, so the panner stays hidden before layout.
		boolean imgFits = canvas.getClientArea().isEmpty()
				|| scrollable().isImageFitting();
		panner.setVisible(showPanner && !imgFits);
	}

	@Override
	public void dispose() {
		// Children are disposed before the superclass and nulled, so later calls fail in
		// isInitialized rather than on a disposed widget.
		if (canvas != null) {
			canvas.dispose();
			canvas = null;
		}
		if (panner != null) {
			panner.dispose();
			panner = null;
		}
		super.dispose();
	}
}
