/*
 * Shows two or three images side by side (or two-way in overlay) for comparison, extending the
 * generic delta view with image-specific zoom, panner, threshold and view-mode handling. Content
 * areas pull image tiles through two render providers that share a base class: the main one uses
 * one scale for every role and lets requests be cancelled, and the panner one fits each image into
 * its own panner. A nested facade is handed to every content area and relays canvas and dashboard
 * commands to the view's own methods. Zoom lives in two fields: zoomView is the zoom that was
 * asked for, and zoomReal is the fixed scale resolved from it, which updateRealZoom recomputes
 * before resizing the canvases. updateContent and applyViewMode rebuild the per-canvas overlay
 * renderers (swipe divider, overlay composite, heatmap), tearing each down before re-adding it so
 * none keeps stale providers.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.Delta;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.Relation;
import com.garmedor.image.internal.Context;
import com.garmedor.image.internal.IImageProvider;
import com.garmedor.image.internal.ITileList;
import com.garmedor.image.internal.ITileListener;
import com.garmedor.image.internal.ImageDeltaDoc;
import com.garmedor.image.internal.ImageDoc;
import com.garmedor.image.internal.ImageInfo;
import com.garmedor.image.internal.Scale;
import com.garmedor.image.internal.common.GeomUtil;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.script.Role;
import com.garmedor.ui.ContentArea;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.Sash;
import com.garmedor.ui.UiUtil;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.ui.Direction;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;

/**
 * Narrows the generic delta view to image types by casting its content areas, scrollables, docs
 * and input. It also keeps the zoom, threshold, delta kind and view-mode state that the nested
 * providers and the facade read on every call.
 */
final class ImageDeltaView extends DeltaView {

	// Base class for providers with common logic
	private abstract class BaseRenderProvider implements IImageRenderProvider {

		/**
		 * Copied into every Context built by requestTiles. It is true for the main view and false
		 * for the panner.
		 */
		private final boolean canCancelRequests;

		protected BaseRenderProvider(boolean canCancelRequests) {
			this.canCancelRequests = canCancelRequests;
		}

		@Override
		public void addTileListener(Role role, ITileListener listener)
				throws NullPointerException {
			// Unlike removeTileListener, this has no null check. A role without a loaded provider
			// therefore ends in the declared NullPointerException.
			IImageProvider provider = imageProvider(role);
			provider.addTileListener(listener);
		}

		// Calculated real scaled display size
		@Override
		public final Dimension displaySize(Role role) {
			// Image size multiplied by this provider's scale for the role, so the main and panner
			// providers give different sizes for the same image.
			Dimension szImage = imageSize(role);
			Scale scale = scale(role);
			return scale.multiply(szImage);
		}

		@Override
		public final Dimension largestSize(Role role) {
			// The largest width and the largest height are taken separately across roles, so the
			// result may match no single image. An empty size is returned as is, without scaling.
			Dimension szMax = getLargestSize();
			if (GeomUtil.isEmpty(szMax))
				return szMax;
			return scale(role).multiply(szMax);
		}

		@Override
		public void removeTileListener(Role role, ITileListener listener)
				throws NullPointerException {
			// Tolerates a missing provider, so listeners can be removed after an image is
			// unloaded.
			IImageProvider provider = imageProvider(role);
			if (provider != null)
				provider.removeTileListener(listener);
		}

		@Override
		public Scale getScale(Role role) {
			return scale(role);
		}

		@Override
		public final ITileList requestTiles(ITileListener requestor, Role role,
				Rectangle roiClient, Point ptOrigin) {
			// The threshold is read when each request is made. A changed threshold therefore only
			// affects later requests, which is why setThreshold refreshes every content area.
			Context context = new Context(scale(role),
					ImageDeltaView.this.threshold, roiClient, ptOrigin,
					canCancelRequests);
			IImageProvider provider = imageProvider(role);
			return provider.requestTiles(requestor, context);
		}

		protected abstract Scale scale(Role role);
	}

	/**
	 * Handed to each content area in initializeDashboard and updateContent, and used by the
	 * dashboard. Every method forwards to view state or to the view's private methods.
	 */
	private class ImageFacade implements IImageFacade {

		@Override
		public void canvasSizeChanged() {
			// Passes fromUI=false so the presented areas are re-sized even when the resolved zoom
			// is unchanged, since a new canvas size still needs new scrollbar ranges.
			updateRealZoom(false);
		}

		@Override
		public void moveImage(int x, int y) {
			// The origin is the image offset, so scrollbar selections are its negation: origin
			// (-120, -40) selects 120 horizontally and 40 vertically. Every role is moved, which
			// keeps the panes aligned.
			if (LOG.isInfoEnabled())
				LOG.info("Move position to " + x + "x" + y);
			for (Role r : roles()) {
				contentArea(r).setOrigin(x, y);
				Scrollable scrollable = scrollable(r);
				if (isCommonScrollBarVisible())
					commonScrollBar().setSelection(-y);
				scrollable.getVerticalBar().setSelection(-y);
				scrollable.getHorizontalBar().setSelection(-x);
				scrollable.redraw();
			}
		}

		@Override
		public void movePanner(int dx, int dy) {
			for (Role role : roles())
				contentArea(role).movePanner(dx, dy);
		}

		@Override
		public void setDockPanner(boolean dockPanner) {
			ImageDeltaView.this.setDockPanner(dockPanner);
		}

		@Override
		public void setThreshold(int threshold) {
			ImageDeltaView.this.setThreshold(threshold);
		}

		@Override
		public void showPanner(boolean show, boolean updateUI) {
			boolean nextShow = show;
			// Roles are visited in reverse of the Relation.roles order. In single-panner mode,
			// areas that are missing or hidden are dropped first, so the first visible role in
			// that reversed order that has an image gets the only panner.
			List<Role> roles = new ArrayList<Role>(
					Relation.roles(isThreeWay()));
			Collections.reverse(roles);
			if (singlePanner) {
				roles.removeIf((r) -> {
					ImageContentArea area = contentArea(r);
					if (area != null && area.isVisible())
						return false;
					return true;
				});
			}
			for (Role role : roles) {
				ImageContentArea imgArea = contentArea(role);
				if (imgArea == null)
					continue;
				boolean _show = nextShow;
				// A canvas without an image never shows a panner, even when show is true.
				if (_show && !imgArea.scrollable().hasImage())
					_show = false;
				imgArea.showPanner(_show);
				if (LOG.isInfoEnabled())
					LOG.info((_show ? "Showing" : "Hiding") + " panner for "
							+ role + " role");
				// Once one panner is shown in single mode, every later role is forced hidden.
				if (_show && singlePanner)
					nextShow = false;
			}
			// The dashboard gets the requested value, not the per-role result, so its toggle
			// matches the preference even when no panner could be shown.
			if (updateUI) {
				if (dbCenter.actionsExpandable() != null)
					dbCenter.actionsExpandable().selectPannerUI(show);
			}
		}

		@Override
		public void showPixelsOfKind(ImageDeltaKind kind) {
			setDeltaKind(kind);
		}

		@Override
		public void zoomIn(boolean in) {
			if (LOG.isInfoEnabled())
				LOG.info("Zoom " + (in ? "In" : "Out"));
			// Steps from the resolved zoom, not zoomView, so zooming from a fit preset starts at
			// the scale that fit actually produced. With no resolved zoom yet, or when the step
			// returns null, nothing changes.
			Zoom oldZoom = getRealZoom();
			if (oldZoom != null) {
				Zoom newZoom = in ? oldZoom.zoomIn() : oldZoom.zoomOut();
				if (newZoom == null)
					return;
				setZoom(newZoom);
			}
		}

		@Override
		public void zoomTo(Zoom zoom) {
			setZoom(zoom);
		}

		@Override
		public void setImageViewMode(ImageViewMode mode,
				OverlayStyle overlayStyle) {
			applyViewMode(mode, overlayStyle);
		}

		@Override
		public void setHeatmapEnabled(boolean enabled) {
			applyHeatmapEnabled(enabled);
		}

		@Override
		public void showPage(int pageIndex) {
			showPdfPage(pageIndex);
		}
	}

	/**
	 * Every role uses the single main scale from the resolved zoom, and its tile requests may be
	 * cancelled.
	 */
	private final class MainRenderProvider extends BaseRenderProvider {
		protected MainRenderProvider() {
			super(true);
		}

		@Override
		protected Scale scale(Role role) {
			return getScaleMain();
		}
	}

	/**
	 * Each role gets the scale that fits its own image into its own panner. Its requests are built
	 * as not cancellable.
	 */
	private final class PannerRenderProvider extends BaseRenderProvider
			implements IImageRenderProviderPanner {
		protected PannerRenderProvider() {
			super(false);
		}

		@Override
		public Scale getRelativeScale(Role role) {
			// The ratio of panner scale to main scale, which content areas can use to map
			// main-view positions into the panner.
			Scale scalePanner = scale(role);
			Scale scaleMain = getScaleMain();
			// Combine scales: scalePanner / scaleMain
			return scalePanner.divide(scaleMain);
		}

		@Override
		public Rectangle getVisibleRect(Role role) {
			// Converts the main canvas rectangle into image pixels by dividing by the main scale,
			// clips it to the image, then scales it to the panner. An empty image yields a zero
			// rectangle, and a view lying wholly outside the image yields the empty intersection.
			Dimension szImage = imageSize(role);
			if (GeomUtil.isEmpty(szImage))
				return new Rectangle(0, 0, 0, 0);
			// Compute relative main visible rectangle
			Rectangle rcView = contentArea(role).getMainRect();
			rcView = getScaleMain().divide(rcView);
			Rectangle rcImage = new Rectangle(szImage);
			rcView = rcView.intersection(rcImage);
			if (rcView.isEmpty())
				return rcView;
			return scale(role).multiply(rcView);
		}

		@Override
		protected Scale scale(Role role) {
			return getScalePanner(role);
		}
	}

	private static final Logger LOG = LoggerFactory
			.getLogger(ImageDeltaView.class);

	/**
	 * Set by createDashboardCenter; several callers check it for null before use.
	 */
	private ImageDashboardCenter dbCenter;
	private boolean dockPanner = true;
	/**
	 * Selects which provider variant imageProvider returns for each role. The overlay, swipe and
	 * heatmap renderers ignore it and always ask for ALL.
	 */
	private ImageDeltaKind dType = ImageDeltaKind.ALL;
	private final ImageFacade facade;
	private final MainRenderProvider mainProvider;
	private final PannerRenderProvider pannerProvider;
	private boolean singlePanner;
	/**
	 * Kept within 0..255 by setThreshold. It is reloaded from the preferences when a non-empty
	 * image input arrives.
	 */
	private int threshold;
	/**
	 * The first updateRealZoom reads zoomView from the preferences. Every later call writes
	 * zoomView back to them instead.
	 */
	private boolean zoomFromPrefs = true;
	/**
	 * Null until a scale can be computed, for example while canvases have no size. Reset to null
	 * to force a fresh fit.
	 */
	private Zoom zoomReal = null; // Real zoom
	/**
	 * May be a fit preset without a fixed scale. In that case its real scale depends on image and
	 * canvas sizes.
	 */
	private Zoom zoomView = Zoom.fromPreset(Zoom.Preset.FIT); // Viewport zoom

	// Heatmap overlay state for two-pane OVERLAY mode
	private boolean heatmapEnabled;
	private HeatmapOverlayRenderer heatmapOverlay;

	// Swipe divider state for two-pane SIDE_BY_SIDE mode
	private static final boolean SWIPE_ENABLED =
	        Boolean.getBoolean("dw.image.swipe");
	/**
	 * One state object is shared by both side-by-side renderers and canvases so that a single
	 * divider drives both panes. Teardown detaches it but keeps it for reuse.
	 */
	private com.garmedor.image.internal.ui.SwipeDividerState swipeDividerState;
	private com.garmedor.image.internal.ui.SwipeDividerRenderer swipeRendererRef;
	private com.garmedor.image.internal.ui.SwipeDividerRenderer swipeRendererOne;

	// Overlay comparison view mode
	private ImageViewMode activeViewMode = ImageViewMode.SIDE_BY_SIDE;
	private OverlayStyle activeOverlayStyle = OverlayStyle.BLEND;
	private OverlayCompositeRenderer overlayRenderer;
	/**
	 * Kept separate from the side-by-side divider state and used only by the overlay composite on
	 * REF.
	 */
	private com.garmedor.image.internal.ui.SwipeDividerState overlaySwipeState;
	/**
	 * Holds the REF/ONE split from before overlay forced it to 1.0, so it can be restored when
	 * overlay ends.
	 */
	private double savedRefOneSplitRatio = -1.0;   // <0 means "not yet saved"

	// Blink mode timer state
	private static final int BLINK_INTERVAL_MS = 600;
	private boolean blinkActive;
	private boolean blinkShowOther;
	/**
	 * Bumped by each startBlink. A timer compares it with the value captured when it was
	 * scheduled, so timers from an earlier start stop themselves.
	 */
	private int blinkGeneration;

	public ImageDeltaView(Composite parent, int viewIx) {
		super(parent, SWT.NONE, viewIx);
		if (LOG.isInfoEnabled())
			LOG.info("C-tor: " + ImageDeltaView.class.getSimpleName());
		facade = new ImageFacade();
		mainProvider = new MainRenderProvider();
		pannerProvider = new PannerRenderProvider();
		// The single-panner flag is read from the global preferences here and updated later
		// through propertyChange.
		singlePanner = PrefUtil.getGlobalPrefs().getBoolean(
				PrefKey.I_SHOW_SINGLE_PANNER.toString());
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		// Content areas receive the listener too, since the images must take part in synchronized
		// scrolling.
		super.addFocusListener(listener);
		// Add focus listener also to content areas, and thus images,
		// since they need to participate in sync scrolling.
		for (Role role : Relation.roles(true))
			contentArea(role).addFocusListener(listener);
	}

	@Override
	public ImageContentArea contentArea(Role role) {
		return (ImageContentArea) super.contentArea(role);
	}

	protected void createBirdsEye(Composite parent) {
		// No birds-eye view for images.
	}

	protected ContentArea createContentArea(Composite parent, Role role) {
		return new ImageContentArea(parent, SWT.NONE, this, role);
	}

	@Override
	protected ImageDeltaController createController() {
		return new ImageDeltaController();
	}

	@Override
	protected void createDashboard() {
		super.createDashboard();
	}

	protected Composite createDashboardCenter() {
		dbCenter = new ImageDashboardCenter(dashboard(), SWT.NONE, this);
		return dbCenter;
	}

	protected void createGotoButtons(Composite parent) {
		// The image delta view has no goto buttons.
	}

	protected Sash createVerticalSash(Composite parent, Relation relation,
			boolean first) {
		return new ImageSash(parent, this,
				EnumSet.of(Direction.HORIZONTAL), first, null);
	}

	@Override
	public ImageDoc doc(Role role) {
		return (ImageDoc) super.doc(role);
	}

	/**
	 * Positions are normalised against the common scrollbar's usable range, then re-projected onto
	 * each role's own range. In two-way mode lvpos goes to REF and avpos to ONE, and rvpos is
	 * unused. inScrolling is cleared in finally even if a scroll throws.
	 */
	protected void doVerticalScroll(int avpos, int lvpos, int rvpos,
			Control excluded) {
		if (!isSyncedVScrolling() && excluded != null)
			return;
		double scale = 1.0;
		ScrollBar scrollBar = commonScrollBar();
		// Example: common maximum 1000 and thumb 200 give a range of 800 and a scale of 1/800. A
		// vpos of 400 is then halfway, which on a bar with maximum 2000 and thumb 500 selects 750.
		int max = scrollBar.getMaximum() - scrollBar.getThumb();
		if (max > 0)
			scale = 1.0f / max;
		inScrolling = true;
		try {
			int vpos[] = new int[Role.count()];
			if (isThreeWay()) {
				vpos[Role.ONE.toInt()] = lvpos;
				vpos[Role.REF.toInt()] = avpos;
				vpos[Role.TWO.toInt()] = rvpos;
			}
			else {
				vpos[Role.REF.toInt()] = lvpos;
				vpos[Role.ONE.toInt()] = avpos;
			}
			// Perform synchronized vertical scrolling.
			for (Role role : roles()) {
				doVerticalScroll(scrollable(role), vpos[role.toInt()], scale);
			}
		}
		finally {
			inScrolling = false;
		}
	}

	private void doVerticalScroll(Scrollable scrollable, int vPos,
			double scale) {
		ScrollBar sb = scrollable.getVerticalBar();
		if (sb == null)
			return;
		// Bars with no range are skipped. SWT's setSelection sends no Selection event, so
		// listeners are notified explicitly and the canvas follows the change.
		double selection = ((sb.getMaximum() - sb.getThumb()) * scale) * vPos;
		int sbRange = sb.getMaximum() - sb.getMinimum();
		if (sbRange > 0) {
			sb.setSelection((int) selection);
			sb.notifyListeners(SWT.Selection, null);
		}
	}

	@Override
	public ImageDeltaDoc getInput() {
		return (ImageDeltaDoc) super.getInput();
	}

	private Dimension getLargestSize() {
		// Roles without image info are skipped, so with none loaded the result stays 0x0. Example:
		// 800x300 and 400x600 give 800x600.
		Dimension szMax = new Dimension(0, 0);
		for (Role role : roles()) {
			ImageInfo descriptor = imageInfo(role);
			if (descriptor != null) {
				szMax.width = Math.max(szMax.width, descriptor.width);
				szMax.height = Math.max(szMax.height, descriptor.height);
			}
		}
		return szMax;
	}

	private final Zoom getRealZoom() {
		// Resolves lazily on first use. Returns null with a warning while no scale can be
		// computed, such as before the canvases have a size.
		if (zoomReal == null) {
			updateRealZoom(true);
			if (zoomReal == null) {
				LOG.warn("Cannot access real zoom yet " + zoomView);
				return null;
			}
		}
		assert zoomReal.hasScale();
		return zoomReal;
	}

	public int getSashWidth() {
		// The sash is hidden in overlay, so it takes no width there.
		if (activeViewMode == ImageViewMode.OVERLAY)
			return 0;
		return 5;
	}

	public boolean getUseCommonScrollBar() {
		return false;
	}

	// Compute the view scale for the zoom: either its fixed scale or the
	// smallest scale that fits every presented image into its canvas.
	private Scale getScaleForZoom(Zoom zoom) {
		// Returns null as soon as any presented canvas has no size yet, so the caller can clear
		// zoomReal and retry later. Roles without image info or without a scale are skipped.
		// Example: scales of 0.5 and 0.25 yield 0.25, so both images fit.
		if (zoom.hasScale())
			return zoom.getScale();
		Scale scale = null;
		for (Role role : presentationRoles()) {
			ImageInfo info = imageInfo(role);
			if (info == null)
				continue;
			Dimension szCanvas = contentArea(role).getMainSize();
			if (GeomUtil.isEmpty(szCanvas))
				return null;
			Scale _scale = zoom.getScaleFor(info, szCanvas);
			if (LOG.isDebugEnabled())
				LOG.debug("Calculate scale '" + role + "': " + _scale
						+ " image=" + info.getSize() + " canvas=" + szCanvas);
			if (_scale == null)
				continue;
			if (scale == null || _scale.compareTo(scale) < 0)
				scale = _scale;
		}
		return scale;
	}

	// Returns scaling of the main view
	private Scale getScaleMain() {
		// Falls back to Scale.NO while the resolved zoom is unavailable.
		Zoom zoom = getRealZoom();
		return zoom != null ? zoom.getScale() : Scale.NO;
	}

	// Returns scaling of the panner
	private Scale getScalePanner(Role role) {
		// Fits the role's image into that role's panner, independent of the main zoom.
		ImageInfo info = imageInfo(role);
		if (info == null)
			return Scale.NO;
		return Zoom.FIT_IMAGE.getScaleFor(info, contentArea(role).pannerSize());
	}

	public final int getThreshold() {
		return threshold;
	}

	public boolean hasDeltas(Set<Delta> deltas) {
		return false;
	}

	public ImageFacade imageFacade() {
		return facade;
	}

	// Current image doc input or null
	ImageDeltaDoc imageInputOrNull() {
		// Unlike getInput, this does not cast and so does not fail when the input is some other
		// type.
		Object input = super.getInput();
		return input instanceof ImageDeltaDoc ? (ImageDeltaDoc) input : null;
	}

	/**
	 * No-op when there is no image input, the document has no pages, or showPage reports no
	 * change. On a real page change it refreshes, re-fits the zoom, redraws every area, scrolls
	 * back to the origin and tells the dashboard.
	 */
	private void showPdfPage(int pageIndex) {
		ImageDeltaDoc doc = imageInputOrNull();
		if (doc == null || !doc.hasPages())
			return;
		// The one-element array carries the result out of the Runnable, because locals captured
		// there must be effectively final.
		final boolean[] changed = new boolean[1];
		BusyIndicator.showWhile(rootComposite().getDisplay(), new Runnable() {
			@Override
			public void run() {
				changed[0] = doc.showPage(pageIndex);
			}
		});
		if (!changed[0])
			return;
		refresh();
		updateRealZoom(false);
		for (Role role : roles())
			contentArea(role).refresh();
		facade.moveImage(0, 0);
		if (dbCenter != null)
			dbCenter.pageChanged();
	}

	private ImageInfo imageInfo(Role role) {
		return getInput().getImageDescriptor(role);
	}

	// This is the provider; NOT the descriptor. It can be null, that
	// can mean no image was loaded.
	public IImageProvider imageProvider(Role role) {
		// Uses the current delta kind, so the same role can return different providers after
		// setDeltaKind.
		return getInput().getProvider(role, dType);
	}

	public final Dimension imageSize(Role role) {
		// Returns 0x0 when the role has no provider.
		IImageProvider provider = imageProvider(role);
		return provider != null ? provider.info().getSize() : new Dimension(0,
				0);
	}

	protected void initializeDashboard() {
		// Every content area gets the facade before the dashboard is connected to the input.
		for (Role role : roles())
			contentArea(role).setImageFacade(facade);
		if (dbCenter != null) {
			dbCenter.connect(getInput(), null);
			dbCenter.layout(true, true);
		}
	}

	@Override
	protected void inputChanged(Object newObj, Object oldObj) {
		// The threshold is reloaded from the preferences only for a non-empty image input, and the
		// dashboard's threshold control is updated to match.
		super.inputChanged(newObj, oldObj);
		if (dbCenter != null) {
			dbCenter.connect((IMvcModel) newObj, null);
			dbCenter.layout(true, true);
			if (newObj instanceof ImageDeltaDoc
					&& !getInput().isEmpty()) {
				IPreferenceStore prefs = preferences();
				threshold = prefs
						.getInt(PrefKey.I_THRESHOLD_FACTOR.toString());
				if (dbCenter.actionsExpandable() != null)
					dbCenter.actionsExpandable().updateThresholdUI();
			}
		}
	}

	@Override
	protected boolean propertyChange(PropertyChangeEvent event) {
		String prop = event.getProperty();
		Object source = event.getSource();
		if (source instanceof IPreferenceStore) {
			boolean consumed = true;
			IPreferenceStore prefs = (IPreferenceStore) source;
			if (prop.equals(PrefKey.I_SHOW_PANNER.toString()))
				facade.showPanner(
						prefs.getBoolean(PrefKey.I_SHOW_PANNER.toString()),
						true);
			else if (prop.equals(PrefKey.I_SHOW_SINGLE_PANNER.toString())) {
				singlePanner = prefs
						.getBoolean(PrefKey.I_SHOW_SINGLE_PANNER.toString());
				facade.showPanner(
						prefs.getBoolean(PrefKey.I_SHOW_PANNER.toString()),
						true);
			}
			else
				consumed = super.propertyChange(event);
			return consumed;
		}
		return super.propertyChange(event);
	}

	@Override
	public void removeFocusListener(FocusListener listener) {
		super.removeFocusListener(listener);
		for (Role role : Relation.roles(true))
			contentArea(role).removeFocusListener(listener);
	}

	@Override
	public final ImageCanvas scrollable(Role role) {
		return (ImageCanvas) super.scrollable(role);
	}

	protected Color scrollableBackgroundColor() {
		// A dark grey backdrop on macOS and the widget background colour elsewhere.
		int color = OS.OSX ? SWT.COLOR_DARK_GRAY : SWT.COLOR_WIDGET_BACKGROUND;
		return rootComposite().getDisplay().getSystemColor(color);
	}

	protected void scrollOther(Role srcRole, Role dstRole, ScrollBar dstSB,
			int selection) {
		// Image delta view does not have scrollable line number delta table.
		// We only have images here.
	}

	/**
	 * Null is rejected and an unchanged kind is ignored. A new kind re-runs updateContent, which
	 * fetches the matching provider for each role.
	 */
	private void setDeltaKind(final ImageDeltaKind dType) {
		if (dType == null)
			throw new NullPointerException("dType");
		if (dType == this.dType)
			return;
		if (LOG.isInfoEnabled())
			LOG.info("Change show type: " + this.dType + " -> " + dType);
		this.dType = dType;
		updateContent();
		for (Role role : roles())
			contentArea(role).refresh();
	}

	public void setDockPanner(boolean dockPanner) {
		this.dockPanner = dockPanner;
	}

	/**
	 * An unchanged value returns before the range check. A new value must lie in 0..255 or an
	 * IllegalArgumentException is thrown. It is then stored as a decimal string in the preferences
	 * and pushed to the heatmap if one exists.
	 */
	private final void setThreshold(int threshold) {
		if (this.threshold == threshold) {
			if (LOG.isInfoEnabled())
				LOG.info("Threshold is not changed " + threshold);
			return;
		}
		if (threshold >= 0 && threshold <= 255) {
			if (LOG.isInfoEnabled())
				LOG.info("Change threshold from " + this.threshold + " to "
						+ threshold);
			this.threshold = threshold;
			IPreferenceStore prefs = preferences();
			prefs.putValue(PrefKey.I_THRESHOLD_FACTOR.toString(),
					Integer.valueOf(threshold).toString());
			if (heatmapOverlay != null)
				heatmapOverlay.setComparisonThreshold(threshold);
			// We need a full repaint here.
			for (Role role : roles())
				contentArea(role).refresh();
		}
		else
			throw new IllegalArgumentException("threshold " + threshold);
	}

	// Apply a new desired zoom of the view to the control
	private final void setZoom(Zoom newZoom) {
		// Only fixed-scale zooms are skipped when equal. A fit zoom is always recomputed, since
		// its scale depends on the current canvas sizes.
		if (newZoom.hasScale() && zoomView.equals(newZoom)) {
			if (LOG.isDebugEnabled())
				LOG.debug("Zoom is not changed: " + zoomView);
			return;
		}
		if (LOG.isDebugEnabled())
			LOG.debug("Set zoom: " + newZoom);
		zoomView = newZoom;
		updateRealZoom(true);
	}

	public boolean shouldDockPanner() {
		return dockPanner;
	}

	public void updateCommonScrollBar() {
		// Mirrors the reference bar's range, increments, thumb and selection. Without a reference
		// bar, or with a zero thumb, it falls back to 0..1 with thumb 1, which leaves nothing to
		// scroll.
		if (!syncVScroll)
			return;
		ScrollBar sbRef = getReferenceScrollBar();
		int thumb;
		if (sbRef != null && (thumb = sbRef.getThumb()) > 0) {
			sbCommon.setMinimum(sbRef.getMinimum());
			sbCommon.setMaximum(sbRef.getMaximum());
			int increment = sbRef.getIncrement();
			int pageIncrement = sbRef.getPageIncrement();
			sbCommon.setIncrement(increment);
			sbCommon.setPageIncrement(pageIncrement);
			sbCommon.setThumb(thumb);
			sbCommon.setSelection(sbRef.getSelection());
		}
		else {
			sbCommon.setMinimum(0);
			sbCommon.setMaximum(1);
			sbCommon.setThumb(1);
			sbCommon.setSelection(0);
		}
	}

	// Update the data viewer input depending on show type
	@Override
	protected void updateContent() {
		// Each area is cleared first, so a role whose provider or image info is missing stays
		// empty rather than showing the previous image.
		super.updateContent();
		for (Role role : roles()) {
			ImageContentArea contentArea = contentArea(role);
			contentArea.setImageFacade(facade);
			contentArea.setInput(null, null);
			IImageProvider imgProvider = imageProvider(role);
			if (LOG.isInfoEnabled())
				LOG.info("Set provider " + role + ": " + imgProvider);
			if (imgProvider != null) {
				if (imgProvider.info() == null)
					continue;
				// Both providers are shared by all areas; each area passes its own role when
				// requesting tiles.
				contentArea.setInput(mainProvider, pannerProvider);
				ImageInfo info = imgProvider.info();
				Scale scale = getScalePanner(role);
				// Centers the panner on the whole image scaled to panner size.
				Rectangle rcImage = scale.multiply(info.getBounds());
				contentArea.centerPanner(rcImage);
				contentArea.redraw();
			}
		}
		// The zoom is resolved only after every area has its providers, so the sizing loop in
		// updateRealZoom works on areas that are already filled.
		updateRealZoom(true);
		if (facade != null) {
			IPreferenceStore prefs = preferences();
			boolean show = prefs
					.getBoolean(PrefKey.I_SHOW_PANNER.toString());
			facade.showPanner(show, true);
		}
		// With the swipe property set, side-by-side mode rebuilds the divider and other modes
		// remove it. The overlay composite is rebuilt only in overlay mode.
		if (SWIPE_ENABLED) {
			if (activeViewMode == ImageViewMode.SIDE_BY_SIDE) refreshSwipeDivider();
			else teardownDualPaneSwipeDivider();
		}
		if (activeViewMode == ImageViewMode.OVERLAY) refreshOverlayRenderer();
		// Runs last because refreshOverlayRenderer may have cleared every renderer on REF.
		refreshHeatmapOverlay();
	}

	private void applyHeatmapEnabled(boolean enabled) {
		// An unchanged flag is ignored. Otherwise the overlay is rebuilt, which attaches it only
		// when the current mode allows it.
		if (heatmapEnabled == enabled) return;
		heatmapEnabled = enabled;
		if (LOG.isInfoEnabled())
			LOG.info("Heatmap " + (enabled ? "enabled" : "disabled"));
		refreshHeatmapOverlay();
	}

	private void refreshHeatmapOverlay() {
		// Always torn down first, so a rebuilt overlay picks up the current providers and
		// threshold.
		teardownHeatmapOverlay();
		ImageCanvas ref = scrollable(Role.REF);
		// Applies only in two-way OVERLAY mode with a live REF canvas. The heatmap is drawn on REF
		// from the ALL providers of REF and ONE.
		boolean applicable = heatmapEnabled
				&& activeViewMode == ImageViewMode.OVERLAY
				&& !isThreeWay()
				&& getInput() != null
				&& ref != null
				&& !ref.isDisposed();
		if (applicable) {
			IImageProvider provA = getInput().getProvider(Role.REF, ImageDeltaKind.ALL);
			IImageProvider provB = getInput().getProvider(Role.ONE, ImageDeltaKind.ALL);
			if (provA != null && provB != null) {
				heatmapOverlay = new HeatmapOverlayRenderer(
						provA, provB, threshold, this::scheduleOverlayRepaint);
				ref.addOverlayRenderer(heatmapOverlay);
			}
		}
		// Redraws even when no overlay was attached, so a removed heatmap disappears from the
		// screen.
		if (ref != null && !ref.isDisposed())
			ref.redraw();
	}

	private void teardownHeatmapOverlay() {
		// Removed from every role's canvas, although it is only ever attached to REF.
		if (heatmapOverlay == null) return;
		for (Role role : roles()) {
			ImageCanvas c = scrollable(role);
			if (c != null && !c.isDisposed()) c.removeOverlayRenderer(heatmapOverlay);
		}
		heatmapOverlay.dispose();
		heatmapOverlay = null;
	}

	/**
	 * Repeats the steps of teardownDualPaneSwipeDivider and then, for two-way input with both
	 * providers, wires the two panes crosswise. The REF canvas draws ONE's image and the ONE
	 * canvas draws REF's, both tied to the same divider state. Any divider change redraws every
	 * canvas.
	 */
	private void refreshSwipeDivider() {
	    // Tear down existing renderers — they hold stale provider references
	    if (swipeRendererRef != null) {
	        scrollable(Role.REF).removeOverlayRenderer(swipeRendererRef);
	        swipeRendererRef.dispose();
	        swipeRendererRef = null;
	    }
	    if (swipeRendererOne != null) {
	        scrollable(Role.ONE).removeOverlayRenderer(swipeRendererOne);
	        swipeRendererOne.dispose();
	        swipeRendererOne = null;
	    }
	    // Detach swipeDividerState from all canvases
	    if (swipeDividerState != null) {
	        swipeDividerState.setOnChange(null);
	    }
	    for (Role role : roles()) {
	        scrollable(role).setSwipeDividerState(null);
	    }
	    // Not supported for three-way
	    if (isThreeWay()) return;
	    // Get providers
	    IImageProvider provRef = getInput().getProvider(Role.REF, ImageDeltaKind.ALL);
	    IImageProvider provOne = getInput().getProvider(Role.ONE, ImageDeltaKind.ALL);
	    if (provRef == null || provOne == null) return;
	    // Reuse existing swipeDividerState or create fresh
	    if (swipeDividerState == null) {
	        swipeDividerState = new com.garmedor.image.internal.ui.SwipeDividerState();
	    }
	    // Wire repaint callback
	    swipeDividerState.setOnChange(() -> {
	        for (Role r : roles()) {
	            ImageCanvas c = scrollable(r);
	            if (!c.isDisposed()) c.redraw();
	        }
	    });
	    // Register Ref-side renderer: draws ONE's image
	    swipeRendererRef = new com.garmedor.image.internal.ui.SwipeDividerRenderer(
	        provOne, swipeDividerState, true);
	    scrollable(Role.REF).addOverlayRenderer(swipeRendererRef);
	    scrollable(Role.REF).setSwipeDividerState(swipeDividerState);
	    // Register One-side renderer: draws REF's image
	    swipeRendererOne = new com.garmedor.image.internal.ui.SwipeDividerRenderer(
	        provRef, swipeDividerState, false);
	    scrollable(Role.ONE).addOverlayRenderer(swipeRendererOne);
	    scrollable(Role.ONE).setSwipeDividerState(swipeDividerState);
	}

	private void applyViewMode(ImageViewMode mode, OverlayStyle overlayStyle) {
		// A null style falls back to BLEND.
		activeViewMode = mode;
		activeOverlayStyle = overlayStyle != null ? overlayStyle : OverlayStyle.BLEND;
		if (LOG.isInfoEnabled())
			LOG.info("View mode: " + activeViewMode
					+ (activeViewMode == ImageViewMode.OVERLAY ? ", overlay style: " + activeOverlayStyle : ""));
		// The heatmap is only available in OVERLAY mode; disable it when
		// leaving overlay.
		if (activeViewMode != ImageViewMode.OVERLAY) heatmapEnabled = false;
		// Order matters: the layout is applied before the renderers are rebuilt, and the heatmap
		// goes last because it checks the new mode and may be wiped by the overlay rebuild.
		teardownDualPaneSwipeDivider();
		applyOverlayLayout();
		refreshOverlayRenderer();
		if (SWIPE_ENABLED && activeViewMode == ImageViewMode.SIDE_BY_SIDE && getInput() != null) refreshSwipeDivider();
		refreshHeatmapOverlay();
	}

	/**
	 * Roles whose canvases are treated as the displayed image(s) for zoom
	 * calculation, size updates and scrollbar fitting.
	 * <p>
	 * OVERLAY (two-way): just REF, because ONE is hidden. Otherwise: every
	 * role whose content area is currently visible.
	 */
	private Set<Role> presentationRoles() {
		// In two-way overlay mode only REF counts, because ONE is hidden.
		if (activeViewMode == ImageViewMode.OVERLAY && !isThreeWay())
			return Collections.singleton(Role.REF);
		Set<Role> result = new LinkedHashSet<>();
		for (Role role : roles())
			if (contentArea(role).isVisible())
				result.add(role);
		return result;
	}

	/**
	 * Detach every overlay renderer and the swipe divider state from every
	 * role's canvas.
	 */
	private void clearAllCanvasOverlays() {
		// Clears the renderers only from canvases that exist and are not disposed.
		for (Role role : roles()) {
			com.garmedor.image.internal.ui.ImageCanvas c = scrollable(role);
			if (c != null && !c.isDisposed()) {
				c.clearOverlayRenderers();
				c.setSwipeDividerState(null);
			}
		}
	}

	private void applyOverlayLayout() {
	    boolean overlay = (activeViewMode == ImageViewMode.OVERLAY);
	    // REF_ONE sash: hidden (not merely collapsed) in overlay.
	    Sash sash = verticalSash(Relation.REF_ONE);
	    if (sash != null) {
	        if (overlay) {
	            // Save current split ratio before forcing to 1.0
	            if (savedRefOneSplitRatio < 0) {
	                savedRefOneSplitRatio = sash.getSplitRatio(Direction.HORIZONTAL);
	            }
	            sash.setSplitRatio(Direction.HORIZONTAL, 1.0);
	        } else if (savedRefOneSplitRatio >= 0) {
	            // Restore on leaving overlay
	            sash.setSplitRatio(Direction.HORIZONTAL, savedRefOneSplitRatio);
	            savedRefOneSplitRatio = -1.0;
	        }
	        sash.setVisible(!overlay);
	    }
	    // REF is always shown, and ONE only outside overlay, matching presentationRoles.
	    contentArea(Role.ONE).setVisible(!overlay);
	    contentArea(Role.REF).setVisible(true);

	    // Hide/show URI choosers; REF uriChooser stays visible in overlay
	    // (overlay is showing REF, so it still needs to be navigable).
	    uriChooserBoss().uriChooser(Role.ONE).setVisible(!overlay);
	    uriChooserBoss().uriChooser(Role.REF).setVisible(true);

	    // Single layout pass on ImageDeltaView.
	    Composite root = rootComposite();
	    if (root != null && !root.isDisposed()) {
	        root.layout(true);
	        // Runs after the synchronous layout, so the zoom fit sees the new canvas sizes.
	        recalculateZoomAfterPresentationChange(root);
	    }

	    reconcilePannerWithLayout();
	}

	/**
	 * Re-applies the user's I_SHOW_PANNER preference to the current set of
	 * panner roles after a presentation-mode change. Does not touch
	 * preferences or the dashboard UI.
	 */
	private void reconcilePannerWithLayout() {
	    // Passes updateUI=false, so the dashboard toggle and the preference stay as they are.
	    if (facade == null) return;
	    boolean show = preferences().getBoolean(PrefKey.I_SHOW_PANNER.toString());
	    facade.showPanner(show, /*updateUI*/ false);
	}

	/**
	 * After a presentation mode change the displayed role-set may have shifted
	 * (overlay hides ONE). Re-fit the shown canvases asynchronously, after the
	 * layout has been applied.
	 * <p>
	 * With a fixed-scale zoom only sizes and scrollbars are refreshed; with a
	 * fit zoom the cached real zoom is invalidated and recomputed.
	 */
	private void recalculateZoomAfterPresentationChange(Composite root) {
	    if (!zoomView.hasScale()) {
	        // Fit-zoom: the cached real zoom is stale w.r.t. the current role-set.
	        zoomReal = null;
	    }
	    root.getDisplay().asyncExec(() -> {
	        // The view may be disposed before the posted task runs.
	        if (root.isDisposed())
	            return;
	        if (zoomView.hasScale()) {
	            for (Role role : presentationRoles()) {
	                ImageContentArea area = contentArea(role);
	                area.sizeChanged();
	                area.scrollable().redraw();
	            }
	            updateCommonScrollBar();
	            return;
	        }
	        // Fit-zoom: derive the new real zoom from the current role-set.
	        updateRealZoom(false);
	    });
	}

	/**
	 * Remove and dispose the dual-pane swipe divider renderers and detach the
	 * swipe divider state from all canvases. The shared state object itself is
	 * kept for reuse; the overlay renderer state is not touched.
	 */
	private void teardownDualPaneSwipeDivider() {
	    // Removes each renderer from its canvas before disposing it and clears the field, so a
	    // second teardown does nothing.
	    if (swipeRendererRef != null) {
	        scrollable(Role.REF).removeOverlayRenderer(swipeRendererRef);
	        swipeRendererRef.dispose();
	        swipeRendererRef = null;
	    }
	    if (swipeRendererOne != null) {
	        scrollable(Role.ONE).removeOverlayRenderer(swipeRendererOne);
	        swipeRendererOne.dispose();
	        swipeRendererOne = null;
	    }
	    if (swipeDividerState != null) {
	        swipeDividerState.setOnChange(null);
	    }
	    for (Role role : roles()) {
	        scrollable(role).setSwipeDividerState(null);
	    }
	}

	private void refreshOverlayRenderer() {
	    // Stops any running blink. A later startBlink bumps the generation, so the old timer still
	    // drops out.
	    stopBlink();
	    ImageCanvas ref = scrollable(Role.REF);
	    // Tear down any existing overlay renderer
	    if (overlayRenderer != null) {
	        if (ref != null && !ref.isDisposed())
	            ref.removeOverlayRenderer(overlayRenderer);
	        overlayRenderer.dispose();
	        overlayRenderer = null;
	    }
	    if (overlaySwipeState != null)
	        overlaySwipeState.setOnChange(null);
	    if (activeViewMode == ImageViewMode.OVERLAY
	            && !isThreeWay() && getInput() != null
	            && ref != null && !ref.isDisposed()) {
	        // Clears every renderer on REF, including a heatmap. Callers therefore run
	        // refreshHeatmapOverlay afterwards to restore it.
	        ref.clearOverlayRenderers();
	        // ONE's image is composited over REF's canvas
	        IImageProvider provOne = getInput().getProvider(Role.ONE, ImageDeltaKind.ALL);
	        // Without a ONE provider, REF is left with no overlay renderers at all.
	        if (provOne == null) return;
	        if (overlaySwipeState == null)
	            overlaySwipeState = new com.garmedor.image.internal.ui.SwipeDividerState();
	        overlaySwipeState.setOnChange(() -> {
	            if (!ref.isDisposed()) ref.redraw();
	        });
	        overlayRenderer = new OverlayCompositeRenderer(
	                provOne, overlaySwipeState, this::scheduleOverlayRepaint);
	        overlayRenderer.setStyle(activeOverlayStyle);
	        ref.addOverlayRenderer(overlayRenderer);
	        // The divider state is only attached in swipe style
	        ref.setSwipeDividerState(activeOverlayStyle == OverlayStyle.SWIPE ? overlaySwipeState : null);
	        if (activeOverlayStyle == OverlayStyle.BLINK)
	            startBlink();
	        ref.redraw();
        }  else {
	        // Outside overlay every canvas is stripped. applyViewMode re-adds the side-by-side
	        // swipe divider after this call.
	        clearAllCanvasOverlays();
	        for (Role role : presentationRoles()) {
	            com.garmedor.image.internal.ui.ImageCanvas c = scrollable(role);
	            if (c != null && !c.isDisposed()) c.redraw();
	        }
	    }
	}

	private void scheduleOverlayRepaint() {
	    // asyncExec lets renderers call this from any thread. The redraw happens later on the UI
	    // thread and skips a disposed canvas.
	    UiUtil.display().asyncExec(() -> {
	        ImageCanvas ref = scrollable(Role.REF);
	        if (ref != null && !ref.isDisposed()) ref.redraw();
	    });
	}

	// ---------------------------------------------------------------------------
	// Blink mode — alternates ONE/REF at BLINK_INTERVAL_MS
	// ---------------------------------------------------------------------------

	private void startBlink() {
	    blinkActive = true;
	    // Invalidates any timer left from an earlier start, so only the chain scheduled here keeps
	    // running.
	    blinkGeneration++;
	    blinkShowOther = false;
	    if (overlayRenderer != null) overlayRenderer.setBlinkShowOther(false);
	    scheduleBlink();
	}

	private void scheduleBlink() {
	    Composite root = rootComposite();
	    // With no live root composite, blinking simply ends.
	    if (root == null || root.isDisposed()) { blinkActive = false; return; }
	    final int gen = blinkGeneration;
	    // Every 600 ms the timer toggles which image the composite shows, redraws REF and
	    // schedules itself again. The chain ends when the generation has changed, blinking was
	    // stopped, the renderer is gone, or REF is disposed.
	    root.getDisplay().timerExec(BLINK_INTERVAL_MS, () -> {
	        if (gen != blinkGeneration) return;
	        if (!blinkActive || overlayRenderer == null) return;
	        ImageCanvas ref = scrollable(Role.REF);
	        if (ref == null || ref.isDisposed()) { blinkActive = false; return; }
	        blinkShowOther = !blinkShowOther;
	        overlayRenderer.setBlinkShowOther(blinkShowOther);
	        ref.redraw();
	        scheduleBlink();
	    });
	}

	private void stopBlink() {
	    // Any pending timer still fires once and then returns without rescheduling.
	    blinkActive = false;
	}

	/**
	 * Does nothing for empty input. An unchanged resolved zoom returns early only when fromUI is
	 * true, so size and scrollbar updates still run for canvas-driven calls. Afterwards the
	 * dashboard's zoom control is updated, the presented areas are resized, panner visibility is
	 * updated for every role, and the common bar is refreshed.
	 */
	private final void updateRealZoom(boolean fromUI) {
		if (getInput().isEmpty())
			return;
		IPreferenceStore prefs = preferences();
		if (zoomFromPrefs) {
			zoomView = Zoom.fromString(prefs
					.getString(PrefKey.I_ZOOM_FACTOR.toString()));
			zoomFromPrefs = false;
		}
		else {
			prefs.putValue(PrefKey.I_ZOOM_FACTOR.toString(),
					zoomView.toString());
		}
		// Take this as the representative view scale
		Scale newScale = getScaleForZoom(zoomView);
		// Clearing zoomReal makes the next getRealZoom try again, such as once the canvases have a
		// size.
		if (newScale == null) {
			zoomReal = null;
			return;
		}
		Zoom newZoom = Zoom.fromScale(newScale);
		if (newZoom.equals(zoomReal)) {
			if (LOG.isDebugEnabled())
				LOG.debug("Real zoom is not changed: " + zoomReal);
			if (fromUI)
				return;
		}
		if (LOG.isDebugEnabled())
			LOG.debug("Update real zoom=" + newZoom);
		zoomReal = newZoom;
		if (dbCenter.actionsExpandable() != null)
			dbCenter.actionsExpandable().updateZoomUI(zoomView, zoomReal);
		for (Role role : presentationRoles()) {
			ImageContentArea ctArea = contentArea(role);
			ctArea.sizeChanged();
			ctArea.scrollable().sizeScrollBars();
		}
		// Update panner visibility
		for (Role role : roles())
			contentArea(role).updatePannerVisibility();
		updateCommonScrollBar();
	}
}
