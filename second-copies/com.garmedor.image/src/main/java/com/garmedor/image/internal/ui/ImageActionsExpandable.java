package com.garmedor.image.internal.ui;

import com.garmedor.App;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.PrefKey;
import com.garmedor.image.internal.Msg;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.ui.UiUtil;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.ui.controls.segmented.Segment;
import com.norvabex.ui.controls.segmented.SegmentSelectionMode;
import com.norvabex.ui.controls.segmented.SegmentTheme;
import com.norvabex.ui.controls.segmented.SegmentedControl;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;

/**
 * Toolbar strip above the image canvas with the Show, view (side-by-side /
 * overlay / heatmap), threshold, zoom and view-mode controls.
 */
public class ImageActionsExpandable extends Composite implements IMvcView
{
	enum ViewMode
	{
		ACTUAL_SIZE(1),
		FIT_TO_VIEW(0),
		SHOW_PANNER(0);

		private final int segment;

		ViewMode(int segment)
		{
			this.segment = segment;
		}

		public int segment()
		{
			return segment;
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger(ImageActionsExpandable.class);

	private static final int SCALE_WIDTH = 100;

	// Space above the toolbar row.
	private static final int TOOLBAR_MARGIN_TOP = 16;

	// Segment id of the overlay view segment.
	static final String SEGMENT_ID_OVERLAY = "overlay";

	private static final int SEG_SIDE_BY_SIDE = 0;
	private static final int SEG_OVERLAY = 1;
	/**
	 * Index in scHeatmap, which is a separate control; this is not the side-by-side index in
	 * scView.
	 */
	private static final int SEG_HEATMAP_TOGGLE = 0;

	/** Overlay style applied when the overlay view is active. */
	private OverlayStyle activeOverlayStyle = OverlayStyle.BLEND;

	private SegmentedControl scShow;
	private SegmentedControl scView;
	private SegmentedControl scHeatmap;
	private SegmentedControl scViewPan;
	private SegmentedControl scViewZoom;

	private Scale scaleZoom;
	private Scale scaleThreshold;
	private Combo cbZoom;
	private Zoom oldZoom;
	private Text txtThreshold;

	private IImageFacade facade;

	private final ActionHandler onAction;
	private final ImageDeltaView view;

	public ImageActionsExpandable(Composite parent, int style, ImageDeltaView view)
	{
		super(parent, style);
		this.view = view;

		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout layout = new GridLayout(1, false);
		layout.marginTop = TOOLBAR_MARGIN_TOP;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		setMenu(parent.getMenu());

		onAction = new ActionHandler();
		createToolbar();
	}

	@Override
	public void connect(IMvcModel model, IMvcController controller)
	{
		// The facade is fetched on connect, not at construction. Handlers that dereference it
		// without a null check (zoom, threshold, show) must not fire before connect or after
		// disconnect.
		facade = view.imageFacade();
		populateShowControl();
	}

	@Override
	public Control control()
	{
		return this;
	}

	@Override
	public IMvcController controller()
	{
		return null;
	}

	@Override
	public void disconnect()
	{
		facade = null;
	}

	@Override
	public void dispose()
	{
		try
		{
			disconnect();
		}
		finally
		{
			super.dispose();
		}
	}

	@Override
	public IDeltaDoc model()
	{
		return null;
	}

	private void createToolbar()
	{
		// Host composite that centers the wrapping toolbar row horizontally.
		Composite stripHost = new Composite(this, SWT.NONE);
		stripHost.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout hostGl = new GridLayout(1, false);
		hostGl.marginHeight = 0;
		hostGl.marginWidth = 0;
		stripHost.setLayout(hostGl);

		Composite toolbar = new Composite(stripHost, SWT.NONE);
		toolbar.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));

		RowLayout rl = new RowLayout(SWT.HORIZONTAL);
		rl.wrap = true;
		rl.pack = true;
		rl.fill = false;
		rl.center = true;
		rl.marginLeft = 0;
		rl.marginRight = 0;
		// Nudge the row down 3px on macOS only.
		rl.marginTop = OS.OSX ? 3 : 0;
		rl.marginBottom = 0;
		rl.spacing = 6;
		toolbar.setLayout(rl);

		createShowControl(makeGroup(toolbar, 1));
		Label sep1 = new Label(toolbar, SWT.SEPARATOR | SWT.VERTICAL);
		createViewControl(makeGroup(toolbar, 2));
		Label sep2 = new Label(toolbar, SWT.SEPARATOR | SWT.VERTICAL);
		createThresholdGroup(toolbar);
		Label sep3 = new Label(toolbar, SWT.SEPARATOR | SWT.VERTICAL);
		createZoomGroup(toolbar);
		Label sep4 = new Label(toolbar, SWT.SEPARATOR | SWT.VERTICAL);
		createViewModeGroup(toolbar);

		// Match the controls' and separators' heights to cbZoom's measured height so
		// the row lines up.
		int rowH = cbZoom.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		applyToolbarControlStyle(scShow, cbZoom);
		matchControlHeight(scShow, rowH);
		applyToolbarControlStyle(scView, cbZoom);
		updateSegmentedWidthHint(scView);
		applyToolbarControlStyle(scHeatmap, cbZoom);
		updateSegmentedWidthHint(scHeatmap);
		// matchControlHeight casts the layout data to GridData, so it works only on controls whose
		// layout data has already been set to a GridData.
		matchControlHeight(scaleThreshold, rowH);
		matchControlHeight(scaleZoom, rowH);

		for (Label sep : new Label[] { sep1, sep2, sep3, sep4 })
		{
			sep.setLayoutData(new RowData(1, rowH));
		}

		stripHost.layout(true);
	}

	/**
	 * Builds a small inner {@link Composite} with the given column count, zero
	 * margins, 4 horizontal and 0 vertical spacing, for use as a group in the
	 * toolbar row.
	 */
	private static Composite makeGroup(Composite toolbar, int cols)
	{
		Composite grp = new Composite(toolbar, SWT.NONE);
		GridLayout gl = new GridLayout(cols, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.horizontalSpacing = 4;
		gl.verticalSpacing = 0;
		grp.setLayout(gl);
		return grp;
	}

	private void createShowControl(Composite parent)
	{
		scShow = new SegmentedControl(parent, SegmentTheme.TOOLBAR, SegmentSelectionMode.SINGLE);
		scShow.addSelectionListener(onAction);
	}

	/**
	 * Populates {@link #scShow} with {@link ImageDeltaKind#types(boolean)} and
	 * selects the segment stored under {@code PrefKey.I_SHOW_COMBO_SEL} (or 0).
	 */
	private void populateShowControl()
	{
		Set<ImageDeltaKind> kinds = ImageDeltaKind.types(view.isThreeWay());
		List<Segment> segs = new ArrayList<>();
		for (ImageDeltaKind kind : kinds)
		{
			segs.add(new Segment(kind.toDisplayName(), kind.toDisplayName()));
		}
		scShow.setSegments(segs);

		IPreferenceStore prefs = view.preferences();
		// A stored index outside the current segment list, for example a two-way list when the
		// view is three-way, falls back to 0.
		int selIx = prefs.getInt(PrefKey.I_SHOW_COMBO_SEL.toString());
		// fall back to the first segment when the stored index is out of range
		if (selIx < 0 || selIx >= segs.size())
			selIx = 0;
		scShow.setSelected(selIx, true);

		// Apply the initial selection.
		ImageDeltaKind initial = selectedShowKind();
		// This pushes the restored Show mode to the facade at connect time, since setSelected does
		// not run the selection handler here.
		if (initial != null)
			onShowChanged(initial);
		enableThresholdControls();
	}

	/**
	 * @return the ImageDeltaKind of the active Show segment, the first segment's
	 *         kind if none is selected, or null if there are no segments
	 */
	private ImageDeltaKind selectedShowKind()
	{
		List<Segment> segs = scShow.getSegments();
		for (int i = 0; i < segs.size(); i++)
		{
			if (scShow.isSelected(i))
				return ImageDeltaKind.fromDisplayName(segs.get(i).id);
		}
		// With segments but no selection, the first segment's kind is reported.
		return segs.isEmpty() ? null : ImageDeltaKind.fromDisplayName(segs.get(0).id);
	}

	private void onShowChanged(ImageDeltaKind dType)
	{
		if (dType == null)
			return;
		// facade is dereferenced without a null check, so this must run only while connected.
		facade.showPixelsOfKind(dType);
		// the threshold only applies to CHANGED
		enableThresholdControls(dType == ImageDeltaKind.CHANGED);
	}

	private void createViewControl(Composite parent)
	{
		// scView: mutually exclusive {Side-by-side, Overlay}; scHeatmap: a separate
		// toggle, disabled until overlay is active.
		List<Segment> viewSegs = new ArrayList<>();
		viewSegs.add(new Segment("side-by-side", "Side-by-side"));
		viewSegs.add(new Segment(SEGMENT_ID_OVERLAY, overlaySegmentLabel()));
		scView = new SegmentedControl(parent, SegmentTheme.TOOLBAR, SegmentSelectionMode.SINGLE);
		scView.setSegments(viewSegs);
		scView.setSelected(SEG_SIDE_BY_SIDE, true);
		scView.addSelectionListener(onAction);

		List<Segment> heatSegs = new ArrayList<>();
		heatSegs.add(new Segment("heatmap", "Heatmap"));
		scHeatmap = new SegmentedControl(parent, SegmentTheme.TOOLBAR, SegmentSelectionMode.SINGLE);
		scHeatmap.setSegments(heatSegs);
		scHeatmap.setEnabled(SEG_HEATMAP_TOGGLE, false);
		scHeatmap.addSelectionListener(onAction);
	}

	/** Label of the overlay segment, showing the active style name. */
	private String overlaySegmentLabel()
	{
		return "Overlay: " + activeOverlayStyle.displayName();
	}

	/**
	 * Handles an event of {@link #scView}. Detail 0 only selects the segment (and,
	 * for the overlay segment, opens the style menu); any other detail applies the
	 * segment's view mode.
	 */
	private void onViewSegmentEvent(Segment seg, int detail)
	{
		// Detail 0 marks the segment and, for overlay, opens the style menu; the mode itself is
		// applied only on the follow-up event or when a style is chosen.
		if (SEGMENT_ID_OVERLAY.equals(seg.id))
		{
			if (detail == 0)
			{
				scView.setSelected(SEG_OVERLAY, true);
				openOverlayStyleMenu();
			}
			else
			{
				notifyViewMode(ImageViewMode.OVERLAY);
			}
		}
		else if ("side-by-side".equals(seg.id))
		{
			if (detail == 0)
				scView.setSelected(SEG_SIDE_BY_SIDE, true);
			else
				notifyViewMode(ImageViewMode.SIDE_BY_SIDE);
		}
	}

	/** Handles a {@link #scHeatmap} toggle. */
	private void onHeatmapToggled(boolean enabled)
	{
		if (facade != null)
			facade.setHeatmapEnabled(enabled);
	}

	/**
	 * The heatmap is only valid in overlay mode. For any other mode
	 * {@link #scHeatmap} is deselected (turning the heatmap off in the facade if
	 * it was on) and disabled; for {@link ImageViewMode#OVERLAY} it is enabled.
	 * Does nothing when {@link #scHeatmap} is absent or disposed.
	 */
	private void applyHeatmapApplicability(ImageViewMode layout)
	{
		if (scHeatmap == null || scHeatmap.isDisposed())
			return;
		boolean overlay = (layout == ImageViewMode.OVERLAY);
		// The heatmap is deselected before it is disabled, so the facade never keeps a heatmap
		// switched on that the user can no longer reach.
		if (!overlay && scHeatmap.isSelected(SEG_HEATMAP_TOGGLE))
		{
			scHeatmap.setSelected(SEG_HEATMAP_TOGGLE, false);
			if (facade != null)
				facade.setHeatmapEnabled(false);
		}
		scHeatmap.setEnabled(SEG_HEATMAP_TOGGLE, overlay);
	}

	/**
	 * Opens a pop-up {@link Menu} listing the {@link OverlayStyle}s, with
	 * {@link #activeOverlayStyle} checked, anchored under the overlay segment.
	 */
	private void openOverlayStyleMenu()
	{
		Menu menu = new Menu(getShell(), SWT.POP_UP);
		// Dispose the transient menu once hidden; deferred so a selected item's
		// event is still delivered first.
		menu.addListener(SWT.Hide, e -> getDisplay().asyncExec(menu::dispose));
		for (OverlayStyle style : OverlayStyle.values())
		{
			MenuItem item = new MenuItem(menu, SWT.RADIO);
			item.setText(style.displayName());
			item.setSelection(style == activeOverlayStyle);
			item.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// Radio items also fire when they become unchecked, so only the newly checked
					// item is acted on.
					if (item.getSelection())
						onOverlayStyleSelected(style);
				}
			});
		}
		Rectangle segBounds = scView.getSegmentBounds(SEG_OVERLAY);
		// Without segment bounds, the menu is anchored at the bottom-left of the whole control.
		int anchorX = segBounds != null ? segBounds.x : 0;
		int anchorY = segBounds != null ? segBounds.y + segBounds.height : scView.getSize().y;
		Point pt = scView.toDisplay(anchorX, anchorY);
		menu.setLocation(pt);
		menu.setVisible(true);
	}

	private void onOverlayStyleSelected(OverlayStyle style)
	{
		activeOverlayStyle = style;
		scView.setLabel(SEG_OVERLAY, overlaySegmentLabel());
		// The label changes length with the style name, so the width hint is recomputed to keep
		// the segment from being clipped.
		updateSegmentedWidthHint(scView);
		notifyViewMode(ImageViewMode.OVERLAY);
	}

	/** Pushes the mode and the current {@link #activeOverlayStyle} to the image pane. */
	private void notifyViewMode(ImageViewMode mode)
	{
		if (facade != null)
			facade.setImageViewMode(mode, activeOverlayStyle);
		applyHeatmapApplicability(mode);
	}

	private void createThresholdGroup(Composite toolbar)
	{
		Composite grp = makeGroup(toolbar, 3);

		Label label = new Label(grp, SWT.NONE);
		label.setText(Msg.ImageDashboard_threshold);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		scaleThreshold = new Scale(grp, SWT.HORIZONTAL);
		GridData scaleGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		scaleGd.widthHint = SCALE_WIDTH;
		scaleThreshold.setLayoutData(scaleGd);
		scaleThreshold.setPageIncrement(25);
		scaleThreshold.setMinimum(0);
		scaleThreshold.setMaximum(255);
		scaleThreshold.addSelectionListener(onAction);

		txtThreshold = new Text(grp, SWT.BORDER);
		txtThreshold.setTextLimit(3);
		GridData txtGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// Width of about four average characters, enough for a three-digit value plus padding.
		txtGd.widthHint = (int) Math.round(4.0 * UiUtil.getAverageCharWidth(txtThreshold));
		txtThreshold.setLayoutData(txtGd);
		txtThreshold.addSelectionListener(onAction);
		txtThreshold.addModifyListener(new ModifyListener()
		{
			// Last accepted value, seeded from the view; any edit that does not parse or falls
			// outside 0..255 is reverted to it. An empty field is left alone so the user can clear
			// it and retype.
			private Integer oldVal = view.getThreshold();

			@Override
			public void modifyText(ModifyEvent event)
			{
				String txt = txtThreshold.getText();
				if (txt.isEmpty())
					return;
				try
				{
					Integer threshold = Integer.parseInt(txt);
					if (threshold >= 0 && threshold <= 255)
						oldVal = threshold;
					else
						txtThreshold.setText(oldVal.toString());
				}
				catch (NumberFormatException ex)
				{
					txtThreshold.setText(oldVal.toString());
					if (LOG.isDebugEnabled())
						LOG.debug("Couldn't convert string: " + txt + " to an int", ex);
				}
			}
		});

		updateThresholdUI();
	}

	private void createZoomGroup(Composite toolbar)
	{
		Composite grp = makeGroup(toolbar, 2);

		scaleZoom = new Scale(grp, SWT.HORIZONTAL);
		GridData scaleGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		scaleGd.widthHint = SCALE_WIDTH;
		scaleZoom.setLayoutData(scaleGd);
		scaleZoom.setPageIncrement(100);
		scaleZoom.setMinimum(Zoom.MIN.getScaleAsInt());
		scaleZoom.setMaximum(Zoom.MAX.getScaleAsInt());
		scaleZoom.addSelectionListener(onAction);
		// double-click on the zoom scale resets to actual size
		scaleZoom.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDoubleClick(MouseEvent e)
			{
				// Double-click resets to actual size; facade is not null-checked here.
				facade.zoomTo(Zoom.fromPreset(Zoom.Preset.ACTUAL_SIZE));
			}
		});

		cbZoom = new Combo(grp, SWT.DROP_DOWN);
		String[] presets = Zoom.getListPredefinedScaleAsStr();
		cbZoom.setItems(presets);
		cbZoom.setText("");
		GridData cbGd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// On Linux the combo gets a fixed width equal to the scales.
		if (OS.LINUX)
			cbGd.widthHint = SCALE_WIDTH;
		cbZoom.setLayoutData(cbGd);
		cbZoom.addSelectionListener(onAction);
	}

	private void createViewModeGroup(Composite toolbar)
	{
		Composite grp = makeGroup(toolbar, 2);

		List<Segment> zoomSegs = new ArrayList<>();
		zoomSegs.add(new Segment("fit", ImageCache.getImage(ImageConst.IMAGE_FIT_TO_VIEW())));
		zoomSegs.add(new Segment("actual", ImageCache.getImage(ImageConst.IMAGE_ACTUAL_SIZE())));
		scViewZoom = new SegmentedControl(grp, SegmentTheme.TOOLBAR, SegmentSelectionMode.SINGLE);
		scViewZoom.setSegments(zoomSegs);
		applyToolbarControlStyle(scViewZoom, cbZoom);
		scViewZoom.addSelectionListener(onAction);

		List<Segment> panSegs = new ArrayList<>();
		panSegs.add(new Segment("pan", ImageCache.getImage(ImageConst.SHOW_PANNER())));
		scViewPan = new SegmentedControl(grp, SegmentTheme.TOOLBAR, SegmentSelectionMode.SINGLE);
		scViewPan.setSegments(panSegs);
		scViewPan.setSelected(0, true);
		applyToolbarControlStyle(scViewPan, cbZoom);
		scViewPan.addSelectionListener(onAction);
	}

	/**
	 * Enables the threshold controls only when the selected Show mode is
	 * {@link ImageDeltaKind#CHANGED}.
	 */
	private void enableThresholdControls()
	{
		enableThresholdControls(selectedShowKind() == ImageDeltaKind.CHANGED);
	}

	private void enableThresholdControls(boolean enable)
	{
		scaleThreshold.setEnabled(enable);
		txtThreshold.setEnabled(enable);
	}

	/**
	 * Applies a view-mode segment toggle.
	 * <ul>
	 * <li>{@link ViewMode#ACTUAL_SIZE} checked -> saves the current zoom, applies
	 *     ACTUAL_SIZE and unchecks FIT_TO_VIEW; unchecked -> checks FIT_TO_VIEW and
	 *     restores the saved zoom.</li>
	 * <li>{@link ViewMode#FIT_TO_VIEW} checked -> saves the current zoom, applies
	 *     FIT_IMAGE and unchecks ACTUAL_SIZE; unchecked -> restores the saved zoom.</li>
	 * <li>{@link ViewMode#SHOW_PANNER} -> stores the panner visibility in
	 *     {@link PrefKey#I_SHOW_PANNER}.</li>
	 * </ul>
	 */
	private void onViewMode(ViewMode viewMode, boolean selected)
	{
		switch (viewMode)
		{
		case ACTUAL_SIZE:
		{
			if (selected)
			{
				// remember the current zoom so it can be restored on uncheck
				Object data = scaleZoom.getData();
				// The zoom is remembered from the scale's data, which updateZoomUI sets; before
				// any update it is null, and unchecking then leaves the zoom unchanged.
				oldZoom = data instanceof Zoom ? (Zoom) data : null;
				facade.zoomTo(Zoom.ACTUAL_SIZE);
				selectViewModeUI(ViewMode.FIT_TO_VIEW, false);
			}
			else
			{
				// Unchecking actual size leaves fit-to-view off in the segments; the zoom applied
				// is the saved oldZoom.
				selectViewModeUI(ViewMode.FIT_TO_VIEW, false);
				if (oldZoom != null)
					facade.zoomTo(oldZoom);
			}
			break;
		}
		case FIT_TO_VIEW:
		{
			if (selected)
			{
				// remember the current zoom so it can be restored on uncheck
				Object data = scaleZoom.getData();
				oldZoom = data instanceof Zoom ? (Zoom) data : null;
				facade.zoomTo(Zoom.FIT_IMAGE);
				selectViewModeUI(ViewMode.ACTUAL_SIZE, false);
			}
			else
			{
				if (oldZoom != null)
					facade.zoomTo(oldZoom);
			}
			break;
		}
		case SHOW_PANNER:
		{
			// persist the panner visibility preference
			IPreferenceStore prefs = view.preferences();
			prefs.setValue(PrefKey.I_SHOW_PANNER.toString(), String.valueOf(selected));
			break;
		}
		default:
			assert false;
		}
	}

	private static void matchControlHeight(Control c, int rowH)
	{
		((GridData) c.getLayoutData()).heightHint = rowH;
	}

	/**
	 * Applies the toolbar border color and sizes the control to match the height
	 * of {@code heightPeer}.
	 */
	private static void applyToolbarControlStyle(SegmentedControl control, Control heightPeer)
	{
		IColorProvider colors = App.instance().themeBoss()
				.getColorProvider(control.getDisplay());
		control.setBorderColor(colors.getColor(IColorProvider.ColorId.ToolbarControlBorder));
		control.matchHeightTo(heightPeer);
		GridData gd = new GridData(SWT.CENTER, SWT.TOP, false, false);
		Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		gd.heightHint = size.y;
		gd.widthHint = size.x;
		control.setLayoutData(gd);
	}

	private static void updateSegmentedWidthHint(SegmentedControl control)
	{
		Object ld = control.getLayoutData();
		// Controls without GridData layout data are left unchanged.
		if (!(ld instanceof GridData gd))
			return;
		gd.widthHint = control.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		control.setLayoutData(gd);
		Composite parent = control.getParent();
		if (parent != null && !parent.isDisposed())
			parent.layout(true);
	}

	/**
	 * Updates the SHOW_PANNER segment selection without going through the
	 * {@code onViewMode(SHOW_PANNER)} preference path.
	 */
	public void selectPannerUI(boolean select)
	{
		selectViewModeUI(ViewMode.SHOW_PANNER, select);
	}

	private void selectViewModeUI(ViewMode viewMode, boolean select)
	{
		switch (viewMode)
		{
		case ACTUAL_SIZE:
		case FIT_TO_VIEW:
			scViewZoom.setSelected(viewMode.segment(), select);
			break;
		case SHOW_PANNER:
			scViewPan.setSelected(viewMode.segment(), select);
			break;
		default:
			assert false;
		}
	}

	/**
	 * Syncs the threshold scale and text field with the view's threshold.
	 */
	public void updateThresholdUI()
	{
		Integer threshold = view.getThreshold();
		scaleThreshold.setSelection(threshold);
		txtThreshold.setText(threshold.toString());
	}

	/**
	 * Syncs the zoom combo and scale with {@code zoom} and the view-mode segments
	 * with {@code zoomView}; null arguments are skipped.
	 */
	public void updateZoomUI(Zoom zoomView, Zoom zoom)
	{
		if (zoom != null)
		{
			// A zoom without a concrete scale, such as a fit mode, cannot be shown on the slider
			// or combo.
			if (!zoom.hasScale())
				throw new IllegalArgumentException("Invalid zoom factor " + zoom);
			cbZoom.setText(zoom.displayName());
			scaleZoom.setSelection(zoom.getScaleAsInt());
			scaleZoom.setData(zoom);
		}
		if (zoomView != null)
		{
			// Both segments are updated, so a zoomView that is neither FIT_IMAGE nor ACTUAL_SIZE
			// clears them both.
			selectViewModeUI(ViewMode.FIT_TO_VIEW, zoomView.equals(Zoom.FIT_IMAGE));
			selectViewModeUI(ViewMode.ACTUAL_SIZE, zoomView.equals(Zoom.ACTUAL_SIZE));
		}
	}

	/**
	 * Handles the selection events of the toolbar controls. {@code skipEvent}
	 * debounces the scales: the first event arms the timer, further events in the
	 * window are ignored.
	 */
	private class ActionHandler extends MouseAdapter implements SelectionListener
	{
		private final boolean[] skipEvent = new boolean[2];
		private final int TIMEOUT = 300;

		private void thresholdScaleChanged()
		{
			Integer threshold = scaleThreshold.getSelection();
			txtThreshold.setText(threshold.toString());
			facade.setThreshold(threshold);
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent event)
		{
			if (event.widget == txtThreshold)
			{
				String txt = txtThreshold.getText();
				try
				{
					int threshold = Integer.parseInt(txt);
					// The modify listener keeps a non-empty text within 0..255 and digits, so parsing
					// fails only for an empty field.
					assert threshold >= 0 && threshold <= 255;
					scaleThreshold.setSelection(threshold);
					facade.setThreshold(threshold);
				}
				catch (NumberFormatException e)
				{
					txtThreshold.setText(Integer.toString(scaleThreshold.getSelection()));
				}
			}
			if (event.widget == cbZoom)
				zoomComboChanged();
		}

		@Override
		public void widgetSelected(SelectionEvent event)
		{
			if (event.widget == scShow)
			{
				// detail 0 only re-selects the clicked segment; otherwise the Show
				// mode is applied and its index persisted.
				if (event.detail == 0)
				{
					List<Segment> segs = scShow.getSegments();
					for (int i = 0; i < segs.size(); i++)
					{
						if (segs.get(i) == event.data)
						{
							scShow.setSelected(i, true);
							break;
						}
					}
				}
				else
				{
					Segment seg = (Segment) event.data;
					List<Segment> segs = scShow.getSegments();
					// If the segment is not found, index 0 is stored.
					int selIx = 0;
					for (int i = 0; i < segs.size(); i++)
					{
						if (segs.get(i) == seg)
						{
							selIx = i;
							break;
						}
					}
					IPreferenceStore prefs = view.preferences();
					// putValue stores the index without firing preference change listeners.
					prefs.putValue(PrefKey.I_SHOW_COMBO_SEL.toString(), String.valueOf(selIx));
					onShowChanged(ImageDeltaKind.fromDisplayName(seg.id));
				}
				return;
			}
			else if (event.widget == scView)
			{
				onViewSegmentEvent((Segment) event.data, event.detail);
			}
			else if (event.widget == scHeatmap)
			{
				// Detail 32 marks the segment as checked; any other value is taken as unchecked.
				// The same convention is used for the view-mode and panner segments.
				onHeatmapToggled(event.detail == 32);
			}
			else if (event.widget == scViewZoom)
			{
				boolean selected = (event.detail == 32);
				Segment seg = (Segment) event.data;
				// Any segment id other than "fit" is treated as ACTUAL_SIZE.
				onViewMode("fit".equals(seg.id) ? ImageActionsExpandable.ViewMode.FIT_TO_VIEW
						: ImageActionsExpandable.ViewMode.ACTUAL_SIZE, selected);
			}
			else if (event.widget == scViewPan)
			{
				onViewMode(ViewMode.SHOW_PANNER, event.detail == 32);
			}
			else if (event.widget != scaleZoom && event.widget != scaleThreshold)
			{
				if (event.widget == cbZoom)
					zoomComboChanged();
			}
			else
			{
				Control ctl = ImageActionsExpandable.this;
				int ix = event.widget == scaleThreshold ? 0 : 1;
				if (skipEvent[ix])
					return;
				skipEvent[ix] = true;
				// Debounce: the first scale event in a 300 ms window arms one timer and later
				// events are dropped; the timer reads the scale's value when it fires, so the last
				// position within the window is applied. The flag is reset only after the handler
				// runs, so an exception there leaves the scale ignored from then on.
				ctl.getDisplay().timerExec(TIMEOUT, new Runnable()
				{
					@Override
					public void run()
					{
						// The composite may be disposed before the 300 ms timer fires, so the
						// callback must bail out instead of touching disposed widgets.
						if (ctl == null || ctl.isDisposed())
							return;
						// The widget is taken from the event that armed the timer; threshold and
						// zoom each have their own skip flag, so one scale does not drop the other.
						if (event.widget == scaleThreshold)
							thresholdScaleChanged();
						else
							zoomScaleChanged();
						skipEvent[ix] = false;
					}
				});
			}
		}

		private void zoomComboChanged()
		{
			String text = cbZoom.getText();
			try
			{
				Zoom zoom = Zoom.fromString(text);
				int scale = zoom.getScaleAsInt();
				// Scales at or above 1600 are clamped to Zoom.MAX, and scales at or below 0 to
				// Zoom.MIN, with the combo text rewritten to the clamped name.
				if (scale >= 1600)
				{
					zoom = Zoom.MAX;
					cbZoom.setText(Zoom.MAX.displayName());
				}
				else if (scale <= 0)
				{
					zoom = Zoom.MIN;
					cbZoom.setText(Zoom.MIN.displayName());
				}
				facade.zoomTo(zoom);
			}
			catch (Throwable e)
			{
				if (LOG.isDebugEnabled())
					LOG.debug("Couldn't convert string: " + text + " to a zoom", e);
				Object current = scaleZoom.getData();
				if (current instanceof Zoom)
					cbZoom.setText(((Zoom) current).displayName());
				else
					cbZoom.setText(Zoom.MIN.displayName());
			}
		}

		private void zoomScaleChanged()
		{
			int valueSlider = scaleZoom.getSelection();
			Zoom zoom = Zoom.zoomFromInt(valueSlider);
			facade.zoomTo(zoom);
		}
	}
}
