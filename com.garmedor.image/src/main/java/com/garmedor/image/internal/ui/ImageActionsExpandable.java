package com.garmedor.image.internal.ui;

import com.garmedor.App;
import com.garmedor.PdfCompareMode;
import com.garmedor.PdfRouting;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.image.internal.ImageDeltaDoc;
import com.garmedor.image.internal.Msg;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.ViewModeIcons;
import com.norvabex.interfaces.IMvcController;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.interfaces.IMvcView;
import com.norvabex.ui.controls.segmented.Segment;
import com.norvabex.ui.controls.segmented.SegmentSelectionMode;
import com.norvabex.ui.controls.segmented.SegmentTheme;
import com.norvabex.ui.controls.segmented.SegmentedControl;
import com.norvabex.ui.controls.segmented.SegmentedField;
import com.norvabex.ui.controls.segmented.ToolbarHeights;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Scale;

/** The image toolbar: show/view segmented controls, the threshold and zoom controls,
 *  the view-mode buttons and a page group for paged documents. The toolbar wraps
 *  ({@code RowLayout.wrap}) onto further rows at narrow widths and forwards the chosen
 *  {@code ImageViewMode} and overlay style to the facade. */
public class ImageActionsExpandable extends Composite implements IMvcView {

	private static final Logger LOG = LoggerFactory.getLogger(ImageActionsExpandable.class);
	private static final int SCALE_WIDTH = 100;
	private static final int TOOLBAR_MARGIN_TOP = 10;
	private static final int TOOLBAR_MARGIN_BOTTOM = 4;
	static final String SEGMENT_ID_OVERLAY = "overlay";
	private static final int SEG_SIDE_BY_SIDE = 0;
	private static final int SEG_OVERLAY = 1;
	/** The segment index of the heat-map toggle. */
	private static final int SEG_HEATMAP_TOGGLE = 0;

	/** The overlay sub-option committed by the last overlay-style menu pick. */
	private OverlayStyle activeOverlayStyle = OverlayStyle.BLEND;

	private IImageFacade facade;
	private final ActionHandler onAction;
	private Zoom oldZoom;

	private SegmentedControl scShow;
	private SegmentedControl scView;
	private SegmentedControl scHeatmap;
	private SegmentedControl scViewPan;
	private SegmentedControl scViewZoom;

	private Scale scaleThreshold;
	private SegmentedField txtThreshold;

	private SegmentedField cbZoom;
	private Scale scaleZoom;

	/** "Page" group (navigation / compare as text), hidden unless the document has pages. */
	private Composite pageGroup;
	/** Divider before the page group. */
	private Label sepPage;
	/** Page buttons (navigation / compare-as-text). */
	private SegmentedControl scPagePrev;
	private SegmentedControl scPageNext;
	private SegmentedControl scPageText;
	/** Editable current page; Enter jumps to the typed page. */
	private SegmentedField txtPage;
	/** "of N pages" label for the loaded document. */
	private Label lblPageOf;
	/** Height of the toolbar dividers. */
	private int toolbarRowHeight;
	/** The owning image view. */
	private final ImageDeltaView view;

	public ImageActionsExpandable(Composite parent, int style, ImageDeltaView view) {
		super(parent, style);
		this.view = view;
		// Fill the pane width; the owner sizes the height (packs to the wrapped toolbar).
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout layout = new GridLayout(1, false);
		layout.marginTop = TOOLBAR_MARGIN_TOP;
		// No L/R/B padding: the controls sit flush. The toolbar's own top margin remains.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		setMenu(parent.getMenu());
		this.onAction = new ActionHandler();
		createToolbar();
	}

	public void connect(IMvcModel model, IMvcController controller) {
		this.facade = view.imageFacade();
		populateShowControl();
		updatePageUI();
	}

	@Override
	public Control control() {
		return this;
	}

	@Override
	public IMvcController controller() {
		return null;
	}

	@Override
	public void disconnect() {
		this.facade = null;
	}

	@Override
	public void dispose() {
		try {
			disconnect();
		} finally {
			super.dispose();
		}
	}

	@Override
	public IDeltaDoc model() {
		return null;
	}

	// ---- UI build ------------------------------------------------------

	private void createToolbar() {
		// The strip host holds the centred, wrapping toolbar row.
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
		rl.marginTop = OS.OSX ? 3 : 0;
		rl.marginBottom = TOOLBAR_MARGIN_BOTTOM;
		rl.spacing = 6;
		toolbar.setLayout(rl);

		createShowControl(makeGroup(toolbar, 1));
		final Label sep1 = new Label(toolbar, SWT.SEPARATOR | SWT.VERTICAL);
		createViewControl(makeGroup(toolbar, 2));
		final Label sep2 = new Label(toolbar, SWT.SEPARATOR | SWT.VERTICAL);
		createThresholdGroup(toolbar);
		final Label sep3 = new Label(toolbar, SWT.SEPARATOR | SWT.VERTICAL);
		createZoomGroup(toolbar);
		final Label sep4 = new Label(toolbar, SWT.SEPARATOR | SWT.VERTICAL);
		createViewModeGroup(toolbar);
		sepPage = new Label(toolbar, SWT.SEPARATOR | SWT.VERTICAL);
		createPageGroup(toolbar);

		// Every button/field takes the common row height derived from the controls' natural heights.
		final SegmentedControl[] segmented = {scShow, scView, scHeatmap, scViewZoom,
			scViewPan, scPagePrev, scPageNext, scPageText};
		int[] natural = new int[segmented.length];
		for (int i = 0; i < segmented.length; i++) {
			natural[i] = segmented[i].getNaturalHeight();
		}
		// The row height is computed once from the natural heights of all eight segmented controls
		// and shared by every control and field, so the wrapped rows line up.
		final int rowH = ToolbarHeights.rowHeightForOutline(22,
			scShow.getChromeInset(), natural);
		for (SegmentedControl c : new SegmentedControl[] {scShow, scView, scHeatmap, scViewZoom,
			scViewPan, scPagePrev, scPageNext, scPageText}) {
			applyToolbarControlStyle(c, rowH);
		}
		applyToolbarFieldStyle(txtThreshold, rowH);
		applyToolbarFieldStyle(cbZoom, rowH);
		applyToolbarFieldStyle(txtPage, rowH);
		scaleThreshold.setLayoutData(sliderData());
		scaleZoom.setLayoutData(sliderData());
		// Slim the dividers and keep them well inside the single row so they don't force a blank
		// gap or break onto a second line.
		final int sepH = ToolbarHeights.chromeHeight(rowH, scShow.getChromeInset());
		for (Label sep : new Label[] {sep1, sep2, sep3, sep4}) {
			sep.setLayoutData(new RowData(1, sepH));
		}
		// The page divider is created later in showPageGroup and is sized from this value, so it
		// must be set before the first showPageGroup call below.
		toolbarRowHeight = sepH;

		// Each text-labelled segmented control takes the width it needs so longer labels
		// aren't ellipsized.
		for (SegmentedControl c : new SegmentedControl[] {scView, scHeatmap, scPagePrev, scPageNext,
			scPageText}) {
			updateSegmentedWidthHint(c);
		}
		// Multi-page controls only appear for a paged document (see updatePageUI).
		showPageGroup(false);
		stripHost.layout(true);
	}

	/** Creates a compact, borderless group for one block of related controls. */
	private static Composite makeGroup(Composite toolbar, int cols) {
		Composite grp = new Composite(toolbar, SWT.NONE);
		GridLayout gl = new GridLayout(cols, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.horizontalSpacing = 4;
		gl.verticalSpacing = 0;
		grp.setLayout(gl);
		return grp;
	}

	private void createShowControl(Composite parent) {
		scShow = new SegmentedControl(parent, SegmentTheme.TOOLBAR, SegmentSelectionMode.SINGLE);
		scShow.addSelectionListener(onAction);
	}

	/** Enable relevant delta types and restore the persisted "show" choice. */
	private void populateShowControl() {
		final Set<ImageDeltaKind> kinds = ImageDeltaKind.types(view.isThreeWay());
		final List<Segment> segs = new ArrayList<>();
		for (ImageDeltaKind kind : kinds) {
			segs.add(new Segment(kind.toDisplayName(), kind.toDisplayName()));
		}
		scShow.setSegments(segs);
		updateSegmentedWidthHint(scShow);
		IPreferenceStore prefs = view.preferences();
		int selIx = prefs.getInt(PrefKey.I_SHOW_COMBO_SEL.toString());
		// A stored index outside the current segments, such as one saved for a three-way view,
		// falls back to the first segment.
		if ((selIx < 0) || (selIx >= segs.size())) {
			selIx = 0;
		}
		scShow.setSelected(selIx, true);
		// The selected kind is applied straight away, so the facade and the threshold controls
		// match the restored choice.
		final ImageDeltaKind initial = selectedShowKind();
		if (initial != null) {
			onShowChanged(initial);
		}
		enableThresholdControls();
	}

	/** The delta kind of the selected {@code Show} segment, else of the first one, or {@code null}. */
	private ImageDeltaKind selectedShowKind() {
		final List<Segment> segs = scShow.getSegments();
		for (int i = 0; i < segs.size(); i++) {
			if (scShow.isSelected(i)) {
				return ImageDeltaKind.fromDisplayName(segs.get(i).id);
			}
		}
		return segs.isEmpty() ? null : ImageDeltaKind.fromDisplayName(segs.get(0).id);
	}

	private void onShowChanged(ImageDeltaKind dType) {
		if (dType == null) {
			return;
		}
		facade.showPixelsOfKind(dType);
		enableThresholdControls(dType == ImageDeltaKind.CHANGED);
	}

	private void createViewControl(Composite parent) {
		// Side-by-side and overlay share one single-selection control; the overlay segment
		// carries its style in its label ("Overlay: Blend" …).
		final List<Segment> viewSegs = new ArrayList<>();
		viewSegs.add(new Segment("side-by-side", "Side-by-side"));
		viewSegs.add(new Segment(SEGMENT_ID_OVERLAY, overlaySegmentLabel()));
		scView = new SegmentedControl(parent, SegmentTheme.TOOLBAR, SegmentSelectionMode.SINGLE);
		scView.setSegments(viewSegs);
		scView.setSelected(SEG_SIDE_BY_SIDE, true);
		scView.addSelectionListener(onAction);

		// Heat-map toggle; disabled until overlay mode is active (see applyHeatmapApplicability).
		final List<Segment> heatSegs = new ArrayList<>();
		heatSegs.add(new Segment("heatmap", "Heatmap"));
		scHeatmap = new SegmentedControl(parent, SegmentTheme.TOOLBAR, SegmentSelectionMode.SINGLE);
		scHeatmap.setSegments(heatSegs);
		scHeatmap.setEnabled(SEG_HEATMAP_TOGGLE, false);
		scHeatmap.addSelectionListener(onAction);
	}

	/** Mode-aware label for the overlay segment — shows the active style so the mode and its
	 *  sub-option read as one choice ("Overlay: Blend" / "Overlay: Difference"). */
	private String overlaySegmentLabel() {
		return "Overlay: " + activeOverlayStyle.displayName();
	}

	/** An event with detail 0 selects the clicked segment (and, for overlay, opens the style
	 *  menu); any other event pushes that segment's view mode to the facade. */
	private void onViewSegmentEvent(Segment seg, int detail) {
		if (SEGMENT_ID_OVERLAY.equals(seg.id)) {
			// Detail 0 only selects the overlay segment and opens the style menu; the view mode is
			// pushed once a style is picked or on the following non-zero event.
			if (detail == 0) {
				scView.setSelected(SEG_OVERLAY, true);
				openOverlayStyleMenu();
			} else {
				notifyViewMode(ImageViewMode.OVERLAY);
			}
		} else if ("side-by-side".equals(seg.id)) {
			if (detail == 0) {
				scView.setSelected(SEG_SIDE_BY_SIDE, true);
			} else {
				notifyViewMode(ImageViewMode.SIDE_BY_SIDE);
			}
		}
	}

	/** Heat-map toggled: tell the facade to show or clear it. */
	private void onHeatmapToggled(boolean enabled) {
		if (facade != null) {
			facade.setHeatmapEnabled(enabled);
		}
	}

	/**
	 * Heat-map applies only in Overlay mode. Elsewhere grey it out and, if it was
	 * enabled, switch it off (also in the facade).
	 */
	private void applyHeatmapApplicability(ImageViewMode layout) {
		if (scHeatmap == null || scHeatmap.isDisposed()) {
			return;
		}
		final boolean overlay = layout == ImageViewMode.OVERLAY;
		// The heat-map is switched off in the facade as well as in the control, so leaving overlay
		// mode never leaves a hidden heat-map active.
		if (!overlay && scHeatmap.isSelected(SEG_HEATMAP_TOGGLE)) {
			scHeatmap.setSelected(SEG_HEATMAP_TOGGLE, false);
			if (facade != null) {
				facade.setHeatmapEnabled(false);
			}
		}
		scHeatmap.setEnabled(SEG_HEATMAP_TOGGLE, overlay);
	}

	/** Anchored, shell-owned overlay-style picker opened under the overlay segment. */
	private void openOverlayStyleMenu() {
		final Menu menu = new Menu(getShell(), SWT.POP_UP);
		// Dispose the menu once hidden, after the current event has been handled.
		menu.addListener(SWT.Hide, e -> getDisplay().asyncExec(menu::dispose));
		for (OverlayStyle style : OverlayStyle.values()) {
			final MenuItem item = new MenuItem(menu, SWT.RADIO);
			item.setText(style.displayName());
			item.setSelection(style == activeOverlayStyle);
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// widgetSelected also fires for deselection of the old radio; act only on pick.
					if (item.getSelection()) {
						onOverlayStyleSelected(style);
					}
				}
			});
		}
		final Rectangle segBounds = scView.getSegmentBounds(SEG_OVERLAY);
		// Without segment bounds the menu drops from the control's bottom-left corner.
		final int anchorX = segBounds != null ? segBounds.x : 0;
		final int anchorY = segBounds != null ? segBounds.y + segBounds.height : scView.getSize().y;
		final Point pt = scView.toDisplay(anchorX, anchorY);
		menu.setLocation(pt);
		menu.setVisible(true);
	}

	/** A style click: remember the style, re-label, and push Overlay mode. */
	private void onOverlayStyleSelected(OverlayStyle style) {
		activeOverlayStyle = style;
		// The label now contains the style name, so the width hint is recomputed to keep the
		// longer text from being ellipsized.
		scView.setLabel(SEG_OVERLAY, overlaySegmentLabel());
		updateSegmentedWidthHint(scView);
		notifyViewMode(ImageViewMode.OVERLAY);
	}

	/** Push the active view mode (and overlay style) to the facade. */
	private void notifyViewMode(ImageViewMode mode) {
		if (facade != null) {
			facade.setImageViewMode(mode, activeOverlayStyle);
		}
		// The heat-map state follows the mode here, so any path that changes the view mode also
		// greys out or clears the heat-map.
		applyHeatmapApplicability(mode);
	}

	private void createThresholdGroup(Composite toolbar) {
		final Composite grp = makeGroup(toolbar, 3);
		Label label = new Label(grp, SWT.NONE);
		label.setText(Msg.ImageDashboard_threshold);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		scaleThreshold = new Scale(grp, SWT.HORIZONTAL);
		scaleThreshold.setLayoutData(sliderData());
		scaleThreshold.setPageIncrement(25);
		scaleThreshold.setMinimum(0);
		scaleThreshold.setMaximum(255);
		scaleThreshold.addSelectionListener(onAction);
		txtThreshold = new SegmentedField(grp, SWT.LEFT, false);
		// faster editing of value via text field
		txtThreshold.setTextLimit(3);
		// The field is given 3.5 average character widths: room for three digits plus some slack.
		txtThreshold.setTextWidth((int) Math.round(3.5 * UiUtil.getAverageCharWidth(txtThreshold.getTextControl())));
		txtThreshold.addSelectionListener(onAction);
		txtThreshold.addModifyListener(new ModifyListener() {
			// The last accepted value starts at the view's threshold and is updated only by values
			// in range 0 to 255.
			private Integer oldVal = view.getThreshold();

			@Override
			public void modifyText(ModifyEvent event) {
				final String txt = txtThreshold.getText();
				// An empty field is left alone so the user can clear it and type a new value; it
				// is not reverted.
				if (txt.isEmpty()) {
					return;
				}
				try {
					final Integer threshold = Integer.parseInt(txt);
					// Out-of-range input such as "300" is replaced by the last valid value, e.g.
					// "128". The text limit of 3 keeps the length down but not the range.
					if ((threshold < 0) || (threshold > 255)) {
						// setText fires modifyText again, this time with a valid value, so the
						// nested call just stores it as oldVal.
						txtThreshold.setText(oldVal.toString());
					} else {
						oldVal = threshold;
					}
				} catch (NumberFormatException ex) {
					txtThreshold.setText(oldVal.toString());
					if (LOG.isDebugEnabled()) {
						LOG.debug("Couldn't convert string: " + txt + " to an int", ex);
					}
				}
			}
		});
		updateThresholdUI();
	}

	private void createZoomGroup(Composite toolbar) {
		final Composite grp = makeGroup(toolbar, 2);
		scaleZoom = new Scale(grp, SWT.HORIZONTAL);
		scaleZoom.setLayoutData(sliderData());
		// The zoom slider works on the integer scale from Zoom, so a page step of 100 is one scale
		// unit of 100 in those terms.
		scaleZoom.setPageIncrement(100);
		scaleZoom.setMinimum(Zoom.MIN.getScaleAsInt());
		scaleZoom.setMaximum(Zoom.MAX.getScaleAsInt());
		scaleZoom.addSelectionListener(onAction);
		scaleZoom.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Double-clicking the zoom slider resets the view to actual size.
				facade.zoomTo(Zoom.fromPreset(Zoom.Preset.ACTUAL_SIZE));
			}
		});
		cbZoom = new SegmentedField(grp, SWT.LEFT, true);
		String[] presets = Zoom.getListPredefinedScaleAsStr();
		cbZoom.setItems(presets);
		cbZoom.setText("");
		// Size to the widest scale the field will show so it never clips.
		cbZoom.setTextWidth(widestText(cbZoom.getTextControl(), "1600%"));
		cbZoom.addSelectionListener(onAction);
	}

	private void createViewModeGroup(Composite toolbar) {
		final Composite grp = makeGroup(toolbar, 2);
		scViewZoom = new SegmentedControl(grp, SegmentTheme.TOOLBAR, SegmentSelectionMode.SINGLE);
		final List<Segment> zoomSegs = new ArrayList<>();
		zoomSegs.add(new Segment("fit", ViewModeIcons.get(ViewModeIcons.Kind.FIT, scViewZoom.getInkColor())));
		zoomSegs.add(new Segment("actual", ViewModeIcons.get(ViewModeIcons.Kind.ACTUAL, scViewZoom.getInkColor())));
		scViewZoom.setSegments(zoomSegs);
		scViewZoom.addSelectionListener(onAction);

		scViewPan = new SegmentedControl(grp, SegmentTheme.TOOLBAR, SegmentSelectionMode.SINGLE);
		final List<Segment> panSegs = new ArrayList<>();
		panSegs.add(new Segment("pan", ViewModeIcons.get(ViewModeIcons.Kind.PAN, scViewPan.getInkColor())));
		scViewPan.setSegments(panSegs);
		// The panner toggle starts selected.
		scViewPan.setSelected(0, true);
		scViewPan.addSelectionListener(onAction);

		// Rebuild ink-colored icons when the system settings change.
		final Listener onSettings = event -> getDisplay().asyncExec(this::refreshViewModeIcons);
		// The listener is on the Display, which outlives this composite, so it is removed on
		// dispose to avoid refreshing disposed controls.
		getDisplay().addListener(SWT.Settings, onSettings);
		addListener(SWT.Dispose, event -> getDisplay().removeListener(SWT.Settings, onSettings));
	}

	private void refreshViewModeIcons() {
		// The refresh runs through asyncExec, so the controls may already be disposed by the time
		// it executes.
		if (isDisposed() || scViewZoom.isDisposed() || scViewPan.isDisposed()) {
			return;
		}
		scViewZoom.setImage(0, ViewModeIcons.get(ViewModeIcons.Kind.FIT, scViewZoom.getInkColor()));
		scViewZoom.setImage(1, ViewModeIcons.get(ViewModeIcons.Kind.ACTUAL, scViewZoom.getInkColor()));
		scViewPan.setImage(0, ViewModeIcons.get(ViewModeIcons.Kind.PAN, scViewPan.getInkColor()));
	}

	/** Compact "Page" group — page navigation and compare as text. */
	private void createPageGroup(Composite toolbar) {
		pageGroup = makeGroup(toolbar, 6);
		scPagePrev = createPageButton(pageGroup, "\u25C0", Msg.ImageDashboard_pagePrevious);
		Label pageLabel = new Label(pageGroup, SWT.NONE);
		pageLabel.setText(Msg.ImageDashboard_page);
		pageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Editable current page, centred text.
		txtPage = new SegmentedField(pageGroup, SWT.CENTER, false);
		// Up to six digits can be typed; the field is sized to six average character widths to
		// match.
		txtPage.setTextLimit(6);
		txtPage.setTextWidth((int) Math.round(6.0 * UiUtil.getAverageCharWidth(txtPage.getTextControl())));
		txtPage.addSelectionListener(onAction);
		// Snap the field back to the real page when it loses focus.
		txtPage.getTextControl().addListener(SWT.FocusOut, new Listener() {
			@Override
			public void handleEvent(Event event) {
				updatePageUI();
			}
		});
		lblPageOf = new Label(pageGroup, SWT.NONE);
		lblPageOf.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		scPageNext = createPageButton(pageGroup, "\u25B6", Msg.ImageDashboard_pageNext);
		// One-shot action (not a mode): compare the source document as text instead.
		scPageText = createPageButton(pageGroup, Msg.ImageDashboard_compareAsText,
			Msg.ImageDashboard_compareAsTextTip);
	}

	/** Builds one momentary, text-labelled page button with a tooltip. */
	private SegmentedControl createPageButton(Composite parent, String text, String tooltip) {
		SegmentedControl button = new SegmentedControl(parent, SegmentTheme.TOOLBAR, SegmentSelectionMode.MOMENTARY);
		List<Segment> segs = new ArrayList<>();
		segs.add(new Segment("page", text));
		button.setSegments(segs);
		button.setTooltip(0, tooltip);
		button.addSelectionListener(onAction);
		return button;
	}

	/**
	 * The loaded document when present and paged, else {@code null}. Derived from the
	 * live input each time rather than cached.
	 */
	private ImageDeltaDoc pagedDoc() {
		ImageDeltaDoc doc = view.imageInputOrNull();
		return (doc != null && doc.hasPages()) ? doc : null;
	}

	/** Compare the source PDF as text — switches the owning pane to text-compare mode. */
	private void compareAsText() {
		App.instance().viewBoss().switchPdfCompareMode(view, PdfCompareMode.TEXT);
	}

	/** Step the shown page by {@code offset}. */
	private void goToPageOffset(int offset) {
		ImageDeltaDoc doc = pagedDoc();
		if (doc != null && facade != null) {
			// No bounds check is made here; the Prev and Next buttons are disabled at the first
			// and last page by updatePageUI.
			facade.showPage(doc.pageIndex() + offset);
		}
	}

	/** Jump to the 1-based page typed in the page field. */
	private void pageTextEntered() {
		ImageDeltaDoc doc = pagedDoc();
		if (doc == null || facade == null) {
			return;
		}
		try {
			int page = Integer.parseInt(txtPage.getText().trim());
			// The field shows 1-based pages and showPage takes a 0-based index: typing "3" on a
			// 5-page document shows index 2.
			if (page >= 1 && page <= doc.maxPageCount()) {
				facade.showPage(page - 1);
				return;
			}
		} catch (NumberFormatException ex) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Not a page number: " + txtPage.getText(), ex);
			}
		}
		// Reached for non-numeric input or a page out of range; the field snaps back to the
		// current page.
		updatePageUI(); // snap the field back to the real page
	}

	/** Show or collapse the page group (and its separator). Both are excluded from the
	 *  wrapping row when hidden. */
	private void showPageGroup(boolean show) {
		if (pageGroup == null) {
			return;
		}
		final boolean wasShown = pageGroup.getVisible();
		final RowData groupData = new RowData();
		groupData.exclude = !show;
		pageGroup.setLayoutData(groupData);
		pageGroup.setVisible(show);
		// The divider before the group has its own layout data, so it must be excluded
		// independently and given a non-zero size of its own when shown.
		final RowData sepData = new RowData(1, toolbarRowHeight);
		sepData.exclude = !show;
		sepPage.setLayoutData(sepData);
		sepPage.setVisible(show);
		// Re-layout the toolbar, its strip host and this composite when the group appears/disappears.
		if (wasShown != show) {
			final Composite toolbar = pageGroup.getParent();
			toolbar.layout(true, true);
			toolbar.getParent().layout(true, true);
			this.layout(true, true);
		}
	}

	/** Reflect the current doc's pages (current, total, label) and enable states. */
	public void updatePageUI() {
		if (isDisposed() || pageGroup == null || pageGroup.isDisposed()) {
			return;
		}
		ImageDeltaDoc doc = pagedDoc();
		showPageGroup(doc != null);
		if (doc == null) {
			return;
		}
		int count = doc.maxPageCount();
		int index = doc.pageIndex();
		txtPage.setText(Integer.toString(index + 1));
		// A single-page document keeps the field but disables editing.
		txtPage.setEnabled(count > 1);
		scPagePrev.setEnabled(0, index > 0);
		// Example: with count 5 and index 4, Next is disabled and Prev enabled; with index 0, only
		// Next is enabled.
		scPageNext.setEnabled(0, index < count - 1);

		// Compare-as-text only where the inputs support it.
		boolean textToo = PdfRouting.canCompareAsText(doc.uriInfos());
		scPageText.setVisible(textToo);
		((GridData) scPageText.getLayoutData()).exclude = !textToo;

		// Per-role breakdown: list the role's own page count only when pages genuinely
		// differ (hover tooltip); when uniform a single "N pages" total says it all.
		StringBuilder perRole = new StringBuilder();
		StringBuilder tip = new StringBuilder();
		boolean differ = false;
		final boolean threeWay = view.isThreeWay();
		for (Role role : Relation.roles(threeWay)) {
			int roleCount = doc.pageCount(role);
			// Roles with no pages are skipped entirely; they appear neither in the breakdown nor
			// in the tooltip.
			if (roleCount <= 0) {
				continue;
			}
			// count is the maximum page count; if any role has fewer pages, the label lists each
			// role's own count, e.g. "of 5 (5 / 3)".
			differ |= roleCount != count;
			if (perRole.length() > 0) {
				perRole.append(" / ");
				tip.append('\n');
			}
			perRole.append(roleCount);
			final String who = role.getDisplayName(threeWay);
			tip.append(NLS.bind(Msg.ImageDashboard_pageRoleCount, who, Integer.toString(roleCount)));
		}
		lblPageOf.setText(differ
			? NLS.bind(Msg.ImageDashboard_pageOfPerRole, Integer.toString(count), perRole.toString())
			: NLS.bind(Msg.ImageDashboard_pageOf, Integer.toString(count)));
		String tipText = differ
			? NLS.bind(Msg.ImageDashboard_pageCountsTip, tip.toString()) : null;
		lblPageOf.setToolTipText(tipText);
		txtPage.setToolTipText(tipText);
		pageGroup.layout(true, true);
		pageGroup.getParent().layout(true, true);
	}

	private void enableThresholdControls() {
		enableThresholdControls(selectedShowKind() == ImageDeltaKind.CHANGED);
	}

	private void enableThresholdControls(boolean enable) {
		scaleThreshold.setEnabled(enable);
		txtThreshold.setEnabled(enable);
	}

	private void onViewMode(ViewMode viewMode, boolean selected) {
		switch (viewMode) {
		case ACTUAL_SIZE:
			if (selected) {
				Object data = scaleZoom.getData();
				// The current zoom is remembered from the slider's data so that turning the mode
				// off again can restore it.
				oldZoom = (data instanceof Zoom) ? (Zoom) data : null;
				facade.zoomTo(Zoom.ACTUAL_SIZE);
				// Actual size and fit-to-view exclude each other: selecting one unselects the
				// other.
				selectViewModeUI(ViewMode.FIT_TO_VIEW, false);
			} else {
				// Unselecting actual size leaves fit-to-view off in the UI; only oldZoom is sent
				// to the facade.
				selectViewModeUI(ViewMode.FIT_TO_VIEW, false);
				if (oldZoom != null) {
					facade.zoomTo(oldZoom);
				}
			}
			break;

		case FIT_TO_VIEW:
			if (selected) {
				Object data = scaleZoom.getData();
				oldZoom = (data instanceof Zoom) ? (Zoom) data : null;
				facade.zoomTo(Zoom.FIT_IMAGE);
				selectViewModeUI(ViewMode.ACTUAL_SIZE, false);
			} else {
				if (oldZoom != null) {
					facade.zoomTo(oldZoom);
				}
			}
			break;

		case SHOW_PANNER:
			final IPreferenceStore prefs = view.preferences();
			// The panner choice is saved as a "true"/"false" string under its preference key.
			prefs.setValue(PrefKey.I_SHOW_PANNER.toString(), String.valueOf(selected));
			break;

		default:
			assert false;
			break;
		}
	}

	private static GridData sliderData() {
		GridData gd = new GridData(SWT.LEFT, SWT.FILL, false, false);
		gd.widthHint = SCALE_WIDTH;
		return gd;
	}

	/** The pixel width of the widest of {@code samples} drawn in {@code control}'s font. */
	private static int widestText(Control control, String... samples) {
		GC gc = new GC(control);
		try {
			int widest = 0;
			for (String sample : samples) {
				widest = Math.max(widest, gc.textExtent(sample).x);
			}
			return widest;
		} finally {
			gc.dispose();
		}
	}

	private static void applyToolbarFieldStyle(SegmentedField field, int rowH) {
		field.setBorderColor(toolbarBorderColor(field.getDisplay()));
		field.setFixedHeight(rowH);
		final GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.heightHint = rowH;
		// The width is computed at the fixed row height, so the field keeps its natural width at
		// the common height.
		gd.widthHint = field.computeSize(SWT.DEFAULT, rowH).x;
		field.setLayoutData(gd);
	}

	private static Color toolbarBorderColor(Display display) {
		return App.instance().themeBoss().getColorProvider(display)
				.getColor(IColorProvider.ColorId.ToolbarControlBorder);
	}

	/** Gives a segmented control the toolbar border color and the common row height. */
	private static void applyToolbarControlStyle(SegmentedControl control, int rowH) {
		control.setBorderColor(toolbarBorderColor(control.getDisplay()));
		control.setFixedHeight(rowH);
		final GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		gd.heightHint = rowH;
		gd.widthHint = control.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		control.setLayoutData(gd);
	}

	/** Resize a text-label segmented control to its current (longest) label and relayout. */
	private static void updateSegmentedWidthHint(SegmentedControl control) {
		Object ld = control.getLayoutData();
		// Controls without GridData, which is set in createToolbar, are left alone.
		if (!(ld instanceof GridData)) {
			return;
		}
		GridData gd = (GridData) ld;
		gd.widthHint = control.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		control.setLayoutData(gd);
		Composite parent = control.getParent();
		if (parent != null && !parent.isDisposed()) {
			parent.layout(true);
		}
	}

	/** Updates the panner toggle from outside (the panner closing itself). */
	public void selectPannerUI(boolean select) {
		selectViewModeUI(ViewMode.SHOW_PANNER, select);
	}

	/** The view modes this toolbar can update. */
	enum ViewMode {
		/**
		 * The number is the segment index within the control: actual size is segment 1 and fit
		 * segment 0 of the zoom control; the panner is segment 0 of its own control.
		 */
		ACTUAL_SIZE(1),
		FIT_TO_VIEW(0),
		SHOW_PANNER(0);

		private final int segment;

		ViewMode(int segment) {
			this.segment = segment;
		}

		/** The segment index of this mode within its control. */
		public int segment() {
			return segment;
		}
	}

	private void selectViewModeUI(ViewMode viewMode, boolean select) {
		switch (viewMode) {
		case ACTUAL_SIZE, FIT_TO_VIEW:
			scViewZoom.setSelected(viewMode.segment(), select);
			break;

		case SHOW_PANNER:
			scViewPan.setSelected(viewMode.segment(), select);
			break;

		default:
			assert false;
			break;
		}
	}

	/** Re-reads the view's threshold into the slider and field. */
	public void updateThresholdUI() {
		final Integer threshold = view.getThreshold();
		scaleThreshold.setSelection(threshold);
		txtThreshold.setText(threshold.toString());
	}

	public void updateZoomUI(Zoom zoomView, Zoom zoom) {
		if (zoom != null) {
			// A zoom without a numeric scale cannot be shown on the slider or in the field, so it
			// is rejected.
			if (!zoom.hasScale()) {
				throw new IllegalArgumentException("Invalid zoom factor " + zoom);
			}
			cbZoom.setText(zoom.displayName());
			scaleZoom.setSelection(zoom.getScaleAsInt());
			// The applied zoom is stored on the slider; onViewMode reads it back to restore the
			// zoom after a view mode is turned off.
			scaleZoom.setData(zoom);
		}
		if (zoomView != null) {
			// A null zoomView leaves the fit and actual-size buttons as they are.
			selectViewModeUI(ViewMode.FIT_TO_VIEW, zoomView.equals(Zoom.FIT_IMAGE));
			selectViewModeUI(ViewMode.ACTUAL_SIZE, zoomView.equals(Zoom.ACTUAL_SIZE));
		}
	}

	/** Dispatches the toolbar's selection events to the view and the facade. */
	private class ActionHandler extends MouseAdapter implements SelectionListener {

		private final boolean[] skipEvent = new boolean[2];

		private final int TIMEOUT = 300;

		/** Syncs the threshold field and the facade with the slider. */
		private void thresholdScaleChanged() {
			final Integer threshold = scaleThreshold.getSelection();
			txtThreshold.setText(threshold.toString());
			facade.setThreshold(threshold);
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent event) {
			if (event.widget == txtThreshold) {
				String txt = txtThreshold.getText();
				try {
					final int threshold = Integer.parseInt(txt);
					// The field's modify listener already limits the text to 0 to 255 or to an
					// empty field, so only an empty field can fail to parse here.
					assert (threshold >= 0) && (threshold <= 255);
					scaleThreshold.setSelection(threshold);
					facade.setThreshold(threshold);
				} catch (NumberFormatException e) {
					txtThreshold.setText(Integer.toString(scaleThreshold.getSelection()));
				}
			}
			// Enter in the zoom field applies the typed scale.
			if (event.widget == cbZoom) {
				zoomComboChanged();
			}
			// Enter in the page field jumps to that page.
			if (event.widget == txtPage) {
				pageTextEntered();
			}
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			if (event.widget == scPagePrev) {
				goToPageOffset(-1);
				return;
			}
			if (event.widget == scPageNext) {
				goToPageOffset(+1);
				return;
			}
			if (event.widget == scPageText) {
				compareAsText();
				return;
			}
			if (event.widget == scShow) {
				// A non-zero detail is the committed pick: its index is stored in the preferences
				// and the shown delta kind changes. A zero detail only keeps the clicked segment
				// pressed.
				if (event.detail != 0) {
					final Segment seg = (Segment) event.data;
					final List<Segment> segs = scShow.getSegments();
					// If the event's segment is not found by identity, index 0 is stored.
					int selIx = 0;
					for (int i = 0; i < segs.size(); i++) {
						if (segs.get(i) == seg) {
							selIx = i;
							break;
						}
					}
					final IPreferenceStore prefs = view.preferences();
					// putValue stores the index without firing preference change events;
					// populateShowControl reads it back on the next connect.
					prefs.putValue(PrefKey.I_SHOW_COMBO_SEL.toString(), String.valueOf(selIx));
					onShowChanged(ImageDeltaKind.fromDisplayName(seg.id));
				} else {
					// keep the newly selected button depressed
					final List<Segment> segs = scShow.getSegments();
					for (int i = 0; i < segs.size(); i++) {
						if (segs.get(i) == event.data) {
							scShow.setSelected(i, true);
							break;
						}
					}
				}
				return;
			}
			if (event.widget == scView) {
				onViewSegmentEvent((Segment) event.data, event.detail);
				return;
			}
			if (event.widget == scHeatmap) {
				// A detail value of 32 marks the toggle as now selected; any other value is taken
				// as deselected.
				onHeatmapToggled(event.detail == 32);
				return;
			}
			if (event.widget == scViewZoom) {
				final boolean selected = event.detail == 32;
				Segment seg = (Segment) event.data;
				onViewMode("fit".equals(seg.id) ? ViewMode.FIT_TO_VIEW : ViewMode.ACTUAL_SIZE, selected);
				return;
			}
			if (event.widget == scViewPan) {
				onViewMode(ViewMode.SHOW_PANNER, event.detail == 32);
				return;
			}
			// Slider events are debounced; only the state after the delay is applied.
			if ((event.widget == scaleZoom) || (event.widget == scaleThreshold)) {
				final Control ctl = ImageActionsExpandable.this;
				// Debounce: while a timer is pending, further events from that slider are dropped,
				// and the timer then reads the slider's current position, so only the latest value
				// within the 300 ms window is applied.
				final int slot = (event.widget == scaleZoom) ? 1 : 0;
				if (skipEvent[slot]) {
					return;
				}
				skipEvent[slot] = true;
				// wait before doing anything else after the slider event
				ctl.getDisplay().timerExec(TIMEOUT, new Runnable() {
					@Override
					public void run() {
						if ((ctl == null) || ctl.isDisposed()) {
							return;
						}
						if (event.widget == scaleThreshold) {
							thresholdScaleChanged();
						} else {
							zoomScaleChanged();
						}
						// The flag is cleared only after the change is applied; if the composite
						// was disposed first, the flag stays set and later slider events are
						// ignored.
						skipEvent[slot] = false;
					}
				});
				return;
			}
			if (event.widget == cbZoom) {
				zoomComboChanged();
				return;
			}
		}

		// Parse the typed zoom and apply it; clamp to MIN/MAX when out of range and
		// revert to the previous zoom on unparseable input.
		private void zoomComboChanged() {
			final String text = cbZoom.getText();
			try {
				Zoom zoom = Zoom.fromString(text);
				final int scale = zoom.getScaleAsInt();
				// Typed scales of 1600 or more become Zoom.MAX, and scales of 0 or less become
				// Zoom.MIN, and the field is rewritten to match.
				if (scale >= 1600) {
					zoom = Zoom.MAX;
					cbZoom.setText(Zoom.MAX.displayName());
				} else if (scale <= 0) {
					zoom = Zoom.MIN;
					cbZoom.setText(Zoom.MIN.displayName());
				}
				facade.zoomTo(zoom);
			} catch (Throwable e) {
				// Throwable: Zoom.fromString fails an assert on an empty field when assertions are on.
				if (LOG.isDebugEnabled()) {
					LOG.debug("Couldn't convert string: " + text + " to a zoom", e);
				}
				final Object current = scaleZoom.getData();
				if (current instanceof Zoom) {
					// revert to old zoom
					cbZoom.setText(((Zoom) current).displayName());
				} else {
					cbZoom.setText(Zoom.MIN.displayName());
				}
			}
		}

		// Apply the zoom-slider position.
		private void zoomScaleChanged() {
			final int valueSlider = scaleZoom.getSelection();
			Zoom zoom = Zoom.zoomFromInt(valueSlider);
			facade.zoomTo(zoom);
		}
	}
}
