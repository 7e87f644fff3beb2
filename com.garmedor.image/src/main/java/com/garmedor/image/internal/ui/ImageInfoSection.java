package com.garmedor.image.internal.ui;

import com.garmedor.App;
import com.garmedor.Relation;
import com.garmedor.image.internal.IImageProvider;
import com.garmedor.image.internal.ImageDeltaDoc;
import com.garmedor.image.internal.ImageDoc;
import com.garmedor.image.internal.ImageInfo;
import com.garmedor.image.internal.ImageStoreFormat;
import com.garmedor.image.internal.Msg;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaColor;
import com.garmedor.ui.LegibleText;
import com.garmedor.ui.SemanticDefaults;
import com.norvabex.StringUtil;
import com.norvabex.eclipse.util.SizeFormatter;
import com.norvabex.eclipse.util.TimeFormatter;
import com.norvabex.util.Const;
import com.norvabex.util.OS;

import java.awt.Dimension;
import java.awt.Transparency;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * UI for a single set of image metadata.
 */
public class ImageInfoSection extends Composite {
	/**
	 * Image info fields.
	 */
	enum Field {
		// @formatter:off
		DATE,
		DEPTH, FORMAT, RESOLUTION, SIZE, TRANSPARENCY;
		// @formatter:on
		
		private static final Set<Field> FIELDS;
		static {
			// Insertion order sets the left-to-right paint order, which differs from declaration
			// order.
			Set<Field> roles = new LinkedHashSet<Field>(values().length);
			roles.add(FORMAT);
			roles.add(DATE);
			roles.add(SIZE);
			roles.add(RESOLUTION);
			roles.add(DEPTH);
			roles.add(TRANSPARENCY);
			FIELDS = Collections.unmodifiableSet(roles);
		}
		
		public static Set<Field> fields() {
			return FIELDS;
		}
	}
	
	/**
	 * Rendering constants
	 */
	private static final int FIELD_RADIUS = 5;
	private static final int FIELD_PAD_X = 6;
	private static final int FIELD_GAP = 8;
	private static final int FIELD_START_X = 1;
	/**
	 * Fill weight of the change color over the background; 0.22 keeps the fill close to the
	 * background.
	 */
	private static final double FIELD_FILL_MIX = 0.22;

	//======================================================================
	// Fields
	//======================================================================
	/**
	 * The panel.
	 */
	public Canvas info;
	
	/**
	 * Role of the image shown.
	 */
	private Role role;
	
	/**
	 * For differentiating images.
	 */
	private ImageDeltaView view;
	
	/**
	 * Field values.
	 */
	Map<Field, String> fields = new Hashtable<Field, String>();
	
	/**
	 * The infos.
	 */
	private final Map<Role, ImageInfoSection> infos;

	/** Repaints when the delta colors change. */
	private final IPropertyChangeListener onColors = event -> {
		if (info != null && !info.isDisposed()) {
			info.redraw();
		}
	};
	private DeltaColor watched;

	//======================================================================
	// Constructors
	//======================================================================
	public ImageInfoSection(Composite parent, Map<Role, ImageInfoSection> infos) {
		// Style bits are used as given.
		super(parent, 1075052544);
		this.infos = infos;
		
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		createInfoCanvas();
		// A parent's disposal releases this section without calling dispose(), so the color source
		// is also left here.
		addDisposeListener(event -> watchColors(null));
		
		GridData gData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Row height is 20 on macOS, 24 elsewhere.
		gData.heightHint = OS.OSX ? 20 : 24;
		setLayoutData(gData);
	}
	
	//======================================================================
	// Methods
	//======================================================================
		
	/**
	 * Sets image data on the group ctrl.
	 * @param role The image.
	 * @param imgView The view.
	 */
	public void composeImageSummary(ImageDeltaView imgView, Role role) {
		this.view = imgView;
		this.role = role;
		// Re-registers only if the view supplies a different color source.
		watchColors(imgView.deltaColor());

		// Cleared first so a missing resource or provider leaves all fields blank rather than
		// stale.
		fields.clear();
		ImageDoc input = imgView.doc(role);
		IResource resource = input.resource();
		IImageProvider imgProvider = imgView.imageProvider(role);
		ImageDeltaDoc dDoc = imgView.getInput();
		if ((resource != null) && (imgProvider != null)) {
			ImageInfo imgInfo = imgProvider.info();
			if (imgInfo.format == ImageStoreFormat.PDF) {
				// Page numbers are shown one-based: index 0 is displayed as page 1.
				fields.put(Field.FORMAT, NLS.bind(Msg.ImageInfo_pdfPage,
						Integer.toString(dDoc.pageIndex() + 1),
						Integer.toString(imgInfo.countImage)));
			} else {
				fields.put(Field.FORMAT, imgInfo.format.displayName()
						.toUpperCase());
			}
			fields.put(Field.DATE, TimeFormatter.formatShort(resource
					.getLastModifiedTime()));
			fields.put(Field.SIZE, SizeFormatter.format(resource.getSize(), 2));
			
			Dimension resolution = imgInfo.getSize();
			fields.put(Field.RESOLUTION, resolution.width + "x" //$NON-NLS-1$
					+ resolution.height);
			fields.put(Field.DEPTH, Integer.toString(imgInfo.colorModel
					.getPixelSize()) + " bits"); //$NON-NLS-1$
			fields.put(Field.TRANSPARENCY, getTransparencyName(imgInfo.colorModel
					.getTransparency()));
		} else if ((resource != null) && (dDoc.pageCount(role) > 0)) {
			fields.put(Field.FORMAT, NLS.bind(Msg.ImageInfo_pdfNoPage,
					Integer.toString(dDoc.pageIndex() + 1),
					Integer.toString(dDoc.pageCount(role))));
		}
		
		redraw();
	}
	
	/**
	 * Registers for color-change notifications from the supplied source, unregistering from any earlier one.
	 */
	private void watchColors(DeltaColor next) {
		// Same source: nothing to do, which also prevents adding the listener twice.
		if (next == watched) {
			return;
		}
		if (watched != null) {
			watched.removeListener(onColors);
		}
		watched = next;
		if (watched != null) {
			watched.addListener(onColors);
		}
	}
	
	@Override
	public void dispose() {
		// Unregisters from the color source before disposal so it stops calling redraw on this
		// section.
		watchColors(null);
		super.dispose();
	}
	
	/**
	 * The background of the nearest ancestor that has one.
	 */
	private RGB dashboardBackground() {
		// Walks up the ancestors to the first one returning a background; the system widget
		// background is the last resort.
		for (Control c = getParent(); c != null; c = c.getParent()) {
			if (c.getBackground() != null) {
				return c.getBackground().getRGB();
			}
		}
		return getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).getRGB();
	}

	/**
	 * The foreground of the effective theme, falling back to the parent's.
	 */
	private RGB themeForeground() {
		try {
			return App.instance().themeBoss().getColorProvider(getDisplay())
					.getColor(IColorProvider.ColorId.DefaultForeground).getRGB();
		} catch (RuntimeException | LinkageError e) {
			return getParent().getForeground().getRGB();
		}
	}

	/**
	 * Contrast ratio between two colors.
	 */
	static double contrast(RGB a, RGB b) {
		return LegibleText.contrast(a, b);
	}

	/**
	 * Picks a tone of the marker color that stays legible on the fill.
	 */
	static RGB legibleText(RGB raw, RGB fill, RGB foreground) {
		return LegibleText.of(raw, fill, foreground);
	}

	/**
	 * The configured change color, used as the field accent; the default when none is set.
	 */
	private static RGB changeColor() {
		RGB rgb = DeltaColor.rawChangeRgb();
		return rgb != null ? rgb : SemanticDefaults.LIGHT_CHANGE;
	}

	/**
	 * Creates the info canvas used to paint the fields.
	 */
	private void createInfoCanvas() {
		info = new Canvas(this, 1075052544);
		info.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
				false));

		final Display display = getDisplay();
		info.addPaintListener(new PaintListener() {
			private void drawBackground(final GC gc) {
				Color oldFg = gc.getForeground();
				{
					Rectangle rc = getClientArea();
					
					gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
					gc.drawRoundRectangle(rc.x, rc.y, rc.width - 1, rc.height - 1,
							Const.ARC.x, Const.ARC.y);
					gc.setForeground(oldFg);
					
					Color oldBg = gc.getBackground();
					
					gc.fillRoundRectangle(rc.x + 1, rc.y + 1, rc.width - 2, rc.height -2,
							Const.ARC.x, Const.ARC.y);
					gc.setBackground(oldBg);
				}
			}
			private void drawField(final GC gc, final Field field, final Point ptLabel,
					 final Color fill, final Color fg, final Color accent) {
				String value = fields.get(field);
				if (!StringUtil.isEmpty(value)) {
					Point sz = gc.stringExtent(value);
					boolean different = isFieldDifferent(field);
					
					if (different) {
						drawFieldBackground(gc, ptLabel.x, ptLabel.y,
								sz.x + FIELD_PAD_X * 2, sz.y, fill);
					}
					gc.setForeground(different ? accent : fg);
					gc.drawString(value, ptLabel.x + FIELD_PAD_X, ptLabel.y, true);
					
					// Advances past the text plus padding on both sides; empty fields take no
					// space, only the gap.
					ptLabel.x += sz.x + (FIELD_PAD_X * 2);
				}
			}
			private void drawFieldBackground(final GC gc, final int x,
					final int y, final int width, final int height, final Color fill) {
				gc.setBackground(fill);
				// The pill extends 2 pixels above and below the text, with corner diameter twice
				// the radius.
				gc.fillRoundRectangle(x, y - 2, width, height + 4,
						FIELD_RADIUS * 2, FIELD_RADIUS * 2);
			}
			@Override
			public void paintControl(PaintEvent event) {
				GC gc = event.gc;

				gc.setAntialias(SWT.ON);
				gc.setTextAntialias(SWT.ON);
				
				// A field that differs from the other images gets a fill mixed from the dashboard background and the
				// change color; its text uses a tone of the change color that is legible on that fill, while other
				// fields use the theme foreground.
				RGB bg = dashboardBackground();
				RGB fgRgb = themeForeground();
				RGB change = changeColor();
				RGB fillRgb = LegibleText.mix(bg, change, FIELD_FILL_MIX);

				// Colors are created per paint and disposed in finally, since SWT colors hold
				// native resources.
				Color fg = new Color(display, fgRgb);
				Color fill = new Color(display, fillRgb);
				Color accent = new Color(display, legibleText(change, fillRgb, fgRgb));
				try {
					// Text starts 4 pixels down; each field is followed by an 8-pixel gap.
					Point ptLabel = new Point(FIELD_START_X, 4);
					for (Field field : Field.fields()) {
						drawField(gc, field, ptLabel, fill, fg, accent);
						ptLabel.x += FIELD_GAP;
					}
				} finally {
					fg.dispose();
					fill.dispose();
					accent.dispose();
				}
			}
		});
	}
	
	/**
	 * Tells what is in a field.
	 * @param field
	 * @return Content.
	 */
	public String fieldValue(Field field) {
		return fields.get(field);
	}

	/**
	 * Converts transparency codes to a string.
	 * @param transparency Transparency code.
	 * @return Transparency name.
	 */
	private String getTransparencyName(int transparency) {
		switch (transparency) {
		case Transparency.OPAQUE:
			return "Opaque"; //$NON-NLS-1$
		case Transparency.BITMASK:
			return "Transparent"; //$NON-NLS-1$
		case Transparency.TRANSLUCENT:
			return "Translucent"; //$NON-NLS-1$
		default:
			// Only the three java.awt.Transparency constants are accepted.
			throw new IllegalArgumentException("transparency"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Returns whether the indicated field differs from that of any other image.
	 * @param field
	 * @return Boolean.
	 */
	boolean isFieldDifferent(Field field) {
		String thisField = fields.get(field);
		boolean different = false;
		// Compares against the other roles only; every one of them must have a section in the
		// shared map.
		Set<Role> roles = Relation.others(role, view.isThreeWay());
		
		for (Role role : roles) {
			// A field that is empty here can still differ from a non-empty sibling, and a null
			// value here would throw.
			if (!thisField.equals(infos.get(role).fieldValue(field))) {
				different = true;
				break;
			}
		}
		
		return different;
	}
}
