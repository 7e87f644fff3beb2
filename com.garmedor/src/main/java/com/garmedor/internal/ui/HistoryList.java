package com.garmedor.internal.ui;

import com.garmedor.App;
import com.garmedor.BoldFontCache;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Relation;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.theme.ThemeBoss;
import com.norvabex.io.FileType;
import com.norvabex.io.FileUtil;
import com.garmedor.text.source.ColorCache;
import com.norvabex.util.OS;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A custom-drawn list of the comparison history of one file type, grouped by date, with a title,
 * the compared paths and the time last opened per row.
 *
 * <p>Hovering a row reveals favorite, delete and rename icons at its right; a context menu offers
 * rename and removal. Truncated rows and the icons get a delayed tooltip. The list implements
 * {@link ISelectionProvider} so the owner of the organizer can observe its selection; opening a
 * comparison and managing the history are delegated to the {@link Host}.</p>
 */
public class HistoryList extends Composite implements ISelectionProvider {

	private static final int MIN_WIDTH = 380;
	private static final int MAX_WIDTH = 560;
	private static final int MAX_VISIBLE_ROWS = 7;
	private static final int PAD_X = 14;
	private static final int INSET_X = 5;
	private static final int ROW_PAD_Y = 7;
	private static final int LINE_GAP = 3;
	private static final int ICON = 16;
	private static final int ICON_GAP = 6;
	private static final int RIGHT_GAP = 12;
	private static final int HEADER_H = 26;
	private static final int FOOTER_H = 34;

	/**
	 * The surfaces sharing this component.
	 * <dl>
	 *   <dt>{@link #POPUP}</dt><dd>bordered, with footer; shows at most seven rows before scrolling,
	 *       a row click opens it and Escape closes the shell.</dd>
	 *   <dt>{@link #EMBEDDED}</dt><dd>borderless, with footer; a row click opens it.</dd>
	 *   <dt>{@link #ORGANIZE}</dt><dd>no footer; a row click selects (Ctrl toggles, Shift extends),
	 *       a double-click opens, Delete removes the selection.</dd>
	 * </dl>
	 */
	public enum Mode { POPUP, EMBEDDED, ORGANIZE }

	/**
	 * What is under the pointer. Favorite, delete, and rename are adjacent, highlightable
	 * individually, and considered by hit testing in that order.
	 */
	enum Hit { NONE, ROW, FAVORITE, DELETE, RENAME }

	private FileType type;
	private final Host host;
	private final Mode mode;
	private String filter = "";

	/** Selection model: the data objects of the selected rows. */
	private final LinkedHashSet<Object> selected = new LinkedHashSet<>();
	private int anchorRow = -1;

	private final ListenerList<ISelectionChangedListener> selectionListeners = new ListenerList<>();

	/** Offline preview / test injection: when non-null, {@link #load(List)} skips the live document boss ({@code data} is then caller-defined). */
	private final List<HistoryListModel.Source> preview;
	private final boolean dark;

	private final Canvas list;
	private final Canvas footer;
	private final Font smallFont;
	private final Font headerFont;

	/** The laid-out model plus row geometry (content coordinates, group headers counted where they render). */
	private List<HistoryListModel.Row> rows = Collections.emptyList();
	private int[] rowTops = new int[0];
	private int[] rowHeights = new int[0];
	private int contentHeight;
	private int scrollY;

	private int hoverRow = -1;
	private Hit hoverHit = Hit.NONE;
	/** The row carrying keyboard focus (arrows move it). */
	private int keyRow = -1;
	private boolean footerHover;

	private Text editor;
	private String toolTipFor;
	private boolean[] shortened = new boolean[0];
	private Shell tip;
	private Runnable pendingTip;
	private int menuRow = -1;
	private Function<String, Image> iconProvider = this::pathIcon;

	private final Palette palette;

	/** Callbacks from the list to its owner. */
	public interface Host {
		void open(IDeltaDoc doc);

		void manageHistory();
	}

	public HistoryList(Composite parent, FileType type, Host host) {
		this(parent, type, host, Mode.POPUP);
	}

	public HistoryList(Composite parent, FileType type, Host host, Mode mode) {
		this(parent, type, host, mode, ThemeBoss.INSTANCE.isEffectiveDarkTheme(), null);
	}

	/**
	 * Test seam: an explicit theme and injected sources instead of the document history; host may be
	 * null for a static capture.
	 */
	HistoryList(Composite parent, FileType type, Host host, boolean dark, List<HistoryListModel.Source> preview) {
		this(parent, type, host, Mode.POPUP, dark, preview);
	}

	HistoryList(Composite parent, FileType type, Host host, Mode mode, boolean dark, List<HistoryListModel.Source> preview) {
		super(parent, SWT.NONE);
		this.type = type;
		this.host = host;
		this.mode = mode;
		this.dark = dark;
		this.preview = preview;
		this.palette = new Palette(dark, null);

		FontData[] base = getDisplay().getSystemFont().getFontData();
		float baseHeight = base[0].height;
		smallFont = derive(base, baseHeight - 1f, SWT.NORMAL);
		headerFont = derive(base, baseHeight - 2f, SWT.BOLD);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = mode == Mode.POPUP ? 1 : 0;
		layout.marginHeight = mode == Mode.POPUP ? 1 : 0;
		layout.verticalSpacing = 0;
		setLayout(layout);
		// The container behind the canvas shows only in the popup's hairline border.
		setBackground(color(mode == Mode.POPUP ? palette.border : palette.background()));

		list = new Canvas(this, SWT.DOUBLE_BUFFERED | SWT.V_SCROLL | SWT.NO_BACKGROUND);
		list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		if (mode != Mode.ORGANIZE) {
			footer = new Canvas(this, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
			GridData fd = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
			fd.heightHint = FOOTER_H;
			footer.setLayoutData(fd);
		} else {
			footer = null;
		}

		load(preview);
		installListeners();
		addDisposeListener(e -> {
			hideTip();
			smallFont.dispose();
			headerFont.dispose();
		});
	}

	// --------------------------------------------------------------------------- data & layout

	private void load(List<HistoryListModel.Source> preview) {
		// preview, when set, replaces the document history at every reload.
		List<HistoryListModel.Source> all = preview != null ? preview : historySources(type);
		List<HistoryListModel.Source> sources = new ArrayList<>();
		for (HistoryListModel.Source src : all) {
			if (HistoryListModel.matches(src, filter)) {
				sources.add(src);
			}
		}
		ZoneId zone = ZoneId.systemDefault();
		rows = HistoryListModel.rows(sources, LocalDate.now(zone), zone);
		// Drop selections the current view no longer contains.
		selected.retainAll(sources.stream().map(s -> s.data).toList());
		layoutRows();
	}

	/** The history documents of a type as list sources, in the order the document boss returns them. */
	static List<HistoryListModel.Source> historySources(FileType type) {
		String home = realHome();
		List<HistoryListModel.Source> sources = new ArrayList<>();
		for (IDeltaDoc doc : App.instance().docBoss().getAll(type, false)) {
			if (!doc.shouldBeInHistory()) {
				continue;
			}
			List<String> paths = new ArrayList<>();
			for (Role role : Relation.roles(doc.isThreeWay())) {
				// Show paths under the home directory abbreviated.
				paths.add(HistoryListModel.abbreviateHome(doc.uriInfo(role).displayUri(), home));
			}
			sources.add(new HistoryListModel.Source(doc.getName(), paths, doc.isFavorite(), doc.getTimeLastOpened(), doc));
		}
		return sources;
	}

	/**
	 * The user's real home: in the macOS app sandbox, {@code user.home} points into the app's
	 * container directory, so the home is rebuilt from the user name.
	 */
	static String realHome() {
		String home = System.getProperty("user.home", "");
		// Only the sandbox container path is rewritten; any other home is returned unchanged.
		if (OS.OSX && home.contains("/Library/Containers/")) {
			return "/Users/" + System.getProperty("user.name", "");
		}
		return home;
	}

	private void layoutRows() {
		shortened = new boolean[rows.size()];
		rowTops = new int[rows.size()];
		rowHeights = new int[rows.size()];
		int titleH = lineHeight(BoldFontCache.get(getDisplay().getSystemFont()));
		int pathH = Math.max(ICON, lineHeight(smallFont));
		int y = mode == Mode.POPUP ? 4 : 0;
		HistoryListModel.Group group = null;
		for (int i = 0; i < rows.size(); i++) {
			HistoryListModel.Row row = rows.get(i);
			// A header is reserved only where the group changes, so rows must arrive grouped;
			// rowTops[i] then sits HEADER_H below the previous row's bottom.
			if (row.group != group) {
				group = row.group;
				y += HEADER_H;
			}
			// Row height is the title line plus one path line per side, each preceded by a
			// LINE_GAP; e.g. titleH 17, pathH 16, two sides: 7 + 17 + 2 * (16 + 3) + 7 = 69 px.
			int h = ROW_PAD_Y + titleH + row.pieces.size() * (pathH + LINE_GAP) + ROW_PAD_Y;
			rowTops[i] = y;
			rowHeights[i] = h;
			y += h;
		}
		// contentHeight is the last row's bottom plus a 4 px bottom margin in every mode; only the
		// top margin (line 263) differs by mode.
		contentHeight = y + (mode == Mode.POPUP ? 4 : 4);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		int widest = 0;
		try {
			gc.setFont(BoldFontCache.get(getDisplay().getSystemFont()));
			for (HistoryListModel.Row row : rows) {
				widest = Math.max(widest, gc.textExtent(row.title).x);
			}
			gc.setFont(smallFont);
			for (HistoryListModel.Row row : rows) {
				for (List<HistoryListModel.Piece> pieces : row.pieces) {
					widest = Math.max(widest, gc.textExtent(HistoryListModel.text(pieces)).x + ICON + ICON_GAP);
				}
			}
		} finally {
			gc.dispose();
		}
		// The organizer and embedded list may grow to three quarters of the monitor width, never
		// below MAX_WIDTH.
		int maxWidth = mode == Mode.POPUP ? MAX_WIDTH : Math.max(MAX_WIDTH, getMonitor().getClientArea().width * 3 / 4);
		int width = wHint != SWT.DEFAULT ? wHint
			: Math.max(MIN_WIDTH, Math.min(maxWidth, widest + PAD_X * 2 + rightColumnWidth() + RIGHT_GAP + ICON));

		int listHeight = contentHeight;
		if (mode == Mode.POPUP && rows.size() > MAX_VISIBLE_ROWS) {
			// rowTops[7] is the top of the eighth row, so the popup's height shows exactly seven
			// rows plus the 4 px margin and scrolls for the rest. Group headers above those rows
			// are already counted in rowTops.
			listHeight = rowTops[MAX_VISIBLE_ROWS] + 4; // the list scrolls past seven rows
		}
		if (rows.isEmpty()) {
			listHeight = 56;
		}
		if (mode != Mode.POPUP) {
			// Cap at three fifths of the monitor height; the canvas scrolls anything beyond it.
			listHeight = Math.min(listHeight, getMonitor().getClientArea().height * 3 / 5);
		}
		// Two pixels of chrome are the popup's one-pixel border above and below, matching
		// marginHeight 1.
		int chrome = (footer != null ? FOOTER_H : 0) + (mode == Mode.POPUP ? 2 : 0); // hairline border
		return new Point(width, hHint != SWT.DEFAULT ? hHint : listHeight + chrome);
	}

	private int rightColumnWidth() {
		// The icon column is three icons with two 6 px gaps between them: 3 * 16 + 2 * 6 = 60 px.
		return 3 * ICON + 2 * 6;
	}

	// --------------------------------------------------------------------------- painting

	/** Paints the list into the canvas's client area. */
	private void paintList(GC gc) {
		paintList(gc, list.getClientArea());
	}

	private void paintList(GC gc, Rectangle area) {
		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setBackground(color(palette.background()));
		gc.fillRectangle(area);

		if (rows.isEmpty()) {
			paintEmptyState(gc, area);
			return;
		}

		Font titleFont = BoldFontCache.get(getDisplay().getSystemFont());
		int titleH = lineHeight(titleFont);
		int pathH = Math.max(ICON, lineHeight(smallFont));
		HistoryListModel.Group group = null;
		for (int i = 0; i < rows.size(); i++) {
			HistoryListModel.Row row = rows.get(i);
			int top = rowTops[i] - scrollY;
			if (row.group != group) {
				group = row.group;
				// The header is painted before the off-screen test, so a header whose first row is
				// off-screen still draws when it is scrolled into view.
				paintHeader(gc, row.group.label(), top - HEADER_H, area.width);
			}
			if (top + rowHeights[i] < 0 || top > area.height) {
				continue; // off-screen
			}
			paintRow(gc, i, row, top, area.width, titleFont, titleH, pathH);
		}
	}

	private void paintEmptyState(GC gc, Rectangle area) {
		gc.setFont(smallFont);
		gc.setForeground(color(palette.header));
		String empty = !filter.isBlank() ? "No comparisons match"
			: type.isFolder() ? "No recent folder comparisons" : "No recent file comparisons";
		Point ext = gc.textExtent(empty);
		gc.drawText(empty, (area.width - ext.x) / 2, (area.height - ext.y) / 2, true);
	}

	private void paintHeader(GC gc, String label, int y, int width) {
		gc.setFont(headerFont);
		gc.setForeground(color(palette.header));
		int h = gc.textExtent(label).y;
		gc.drawText(label, PAD_X, y + HEADER_H - h - 5, true);
	}

	private void paintRow(GC gc, int i, HistoryListModel.Row row, int top, int width, Font titleFont, int titleH, int pathH) {
		boolean hovered = i == hoverRow;
		// Outside the organizer, the keyboard row is drawn as selected because no other selection
		// exists there.
		boolean isSelected = selected.contains(row.source.data) || i == keyRow && mode != Mode.ORGANIZE;
		// Rounded hover/selection background.
		if (isSelected || hovered) {
			gc.setBackground(color(isSelected ? palette.keySelection : palette.hover()));
			gc.fillRoundRectangle(INSET_X, top + 1, width - INSET_X * 2, rowHeights[i] - 2, 10, 10);
		}

		int right = width - PAD_X;
		int textRight = right - rightColumnWidth() - RIGHT_GAP;
		int y = top + ROW_PAD_Y;

		// Right column: the time last opened, level with the title.
		gc.setFont(smallFont);
		String when = HistoryListModel.when(row.source.lastOpened, ZonedDateTime.now(), Locale.getDefault());
		Point whenExt = gc.textExtent(when);
		int timeY = y + (titleH - whenExt.y) / 2 + 1;
		// Title: truncated before it reaches the time.
		gc.setFont(titleFont);
		gc.setForeground(color(palette.title));
		ToIntFunction<String> titleMeasure = t -> gc.textExtent(t).x;
		// The title is measured against the full row width minus the time text, so it may run
		// under the icon column, which shows only on hover or for favorites.
		String title = HistoryListModel.truncateEnd(row.title, Math.max(20, right - whenExt.x - 10 - PAD_X), titleMeasure);
		boolean cut = !title.equals(row.title);
		gc.drawText(title, PAD_X, y, true);

		gc.setFont(smallFont);
		gc.setForeground(color(palette.time));
		gc.drawText(when, right - whenExt.x, timeY, true);
		y += titleH;

		// Path lines: one per side, each with its icon; differing pieces are emphasized.
		ToIntFunction<String> pathMeasure = t -> gc.textExtent(t).x;
		List<List<HistoryListModel.Piece>> fittedPaths =
			HistoryListModel.fitAll(row.pieces, textRight - PAD_X - ICON - ICON_GAP, pathMeasure);
		// fitAll returns the same list instance when nothing had to be shortened; the identity
		// test depends on that.
		cut |= fittedPaths != row.pieces;
		// shortened is sized in layoutRows; the bound check keeps a paint that runs with a stale
		// row index from overflowing it.
		if (i < shortened.length) {
			shortened[i] = cut;
		}
		for (int p = 0; p < row.pieces.size(); p++) {
			y += LINE_GAP;
			Image icon = iconProvider.apply(row.source.paths.get(p));
			if (icon != null) {
				Rectangle b = icon.getBounds();
				// Scale the icon to 16 px, centered on the line.
				gc.drawImage(icon, 0, 0, b.width, b.height,
					PAD_X, y + (pathH - ICON) / 2, ICON, ICON);
			}
			List<HistoryListModel.Piece> fitted = fittedPaths.get(p);
			int textY = y + (pathH - lineHeight(smallFont)) / 2;
			int x = PAD_X + ICON + ICON_GAP;
			for (HistoryListModel.Piece piece : fitted) {
				gc.setForeground(color(piece.differs ? palette.pathDiffers : palette.path));
				gc.drawText(piece.text, x, textY, true);
				x += gc.textExtent(piece.text).x;
			}
			y += pathH;
		}

		// Icons sit level with the first path line, not the title.
		int iconsY = top + ROW_PAD_Y + titleH + LINE_GAP + (pathH - ICON) / 2;
		int favX = right - rightColumnWidth();
		if (hovered || row.source.favorite) {
			boolean fav = row.source.favorite;
			gc.drawImage(HistoryIcons.get(fav ? HistoryIcons.Kind.FAVORITE_ON : HistoryIcons.Kind.FAVORITE_OFF,
					hovered && hoverHit == Hit.FAVORITE, dark), favX, iconsY);
		}
		if (hovered) {
			gc.drawImage(HistoryIcons.get(HistoryIcons.Kind.DELETE, hoverHit == Hit.DELETE, dark),
					favX + ICON + ICON_GAP, iconsY);
			gc.drawImage(HistoryIcons.get(HistoryIcons.Kind.RENAME, hoverHit == Hit.RENAME, dark),
					favX + 2 * (ICON + ICON_GAP), iconsY);
		}
	}

	private void paintFooter(GC gc) {
		paintFooter(gc, footer.getClientArea());
	}

	private void paintFooter(GC gc, Rectangle area) {
		gc.setAdvanced(true);
		gc.setTextAntialias(SWT.ON);
		gc.setBackground(color(palette.background()));
		gc.fillRectangle(area);
		gc.setForeground(color(palette.separator));
		gc.drawLine(0, 0, area.width, 0);
		gc.setFont(getDisplay().getSystemFont());
		gc.setForeground(color(footerHover ? palette.linkHover : palette.link));
		String label = manageLabel();
		Point ext = gc.textExtent(label);
		gc.drawText(label, PAD_X, (area.height - ext.y) / 2, true);
	}

	/** The caption of the footer link that opens the history organizer. */
	static String manageLabel() {
		return "Manage Comparison History\u2026";
	}

	// --------------------------------------------------------------------------- icons

	/** The folder icon for folder comparisons, otherwise the icon registered for the path's extension or a generic file icon. */
	private Image pathIcon(String path) {
		if (type.isFolder()) {
			return ImageCache.getImage(ImageConst.FOLDER());
		}
		FileUtil.ProgramInfo info = FileUtil.getImageFromExtension(FileUtil.getExtension(path), new Point(ICON, ICON));
		return (info != null && info.image != null && !info.image.isDisposed())
			? info.image : ImageCache.getImage(ImageConst.FILE());
	}

	// --------------------------------------------------------------------------- hit testing & input

	int rowAt(int y) {
		int cy = y + scrollY;
		for (int i = 0; i < rows.size(); i++) {
			if (cy >= rowTops[i] && cy < rowTops[i] + rowHeights[i]) {
				return i;
			}
		}
		return -1;
	}

	Hit hitAt(int x, int y) {
		int i = rowAt(y);
		if (i < 0) {
			return Hit.NONE;
		}
		int titleH = lineHeight(BoldFontCache.get(getDisplay().getSystemFont()));
		int pathH = Math.max(ICON, lineHeight(smallFont));
		// This must match iconsY in paintRow, or clicks land on icons other than the ones drawn.
		int iconsY = rowTops[i] - scrollY + ROW_PAD_Y + titleH + LINE_GAP + (pathH - ICON) / 2;
		int right = list.getClientArea().width - PAD_X;
		int favX = right - rightColumnWidth();
		// The icon hit boxes are enlarged by 3 px on every side. The 6 px ICON_GAP means adjacent
		// boxes meet without overlapping, and the first box in favorite, delete, rename order
		// wins.
		if (y >= iconsY - 3 && y < iconsY + ICON + 3) {
			Hit[] order = {Hit.FAVORITE, Hit.DELETE, Hit.RENAME};
			for (int k = 0; k < order.length; k++) {
				int ix = favX + k * (ICON + ICON_GAP);
				if (x >= ix - 3 && x < ix + ICON + 3) {
					return order[k];
				}
			}
		}
		return Hit.ROW;
	}

	private void installListeners() {
		list.addPaintListener(e -> paintList(e.gc));
		list.addListener(SWT.Resize, e -> updateScrollBar());
		list.addListener(SWT.MouseMove, e -> track(e.x, e.y));
		list.addListener(SWT.MouseExit, e -> track(-1, -1));
		list.addListener(SWT.MouseUp, this::click);
		list.addListener(SWT.MouseDoubleClick, e -> {
			int i = rowAt(e.y);
			// In the organizer a single click selects, so a row opens on double-click.
			if (mode == Mode.ORGANIZE && e.button == 1 && i >= 0 && hitAt(e.x, e.y) == Hit.ROW) {
				open(i);
			}
		});
		list.addListener(SWT.MouseWheel, e -> scrollBy(-e.count * 12));
		list.addListener(SWT.KeyDown, this::key);
		// Keep Escape and Return as key events instead of traversals.
		list.addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_RETURN) {
				e.doit = false;
			}
		});
		ScrollBar bar = list.getVerticalBar();
		if (bar != null) {
			bar.addListener(SWT.Selection, e -> {
				scrollY = bar.getSelection();
				list.redraw();
			});
		}
		if (footer != null) {
			footer.addPaintListener(e -> paintFooter(e.gc));
			footer.addListener(SWT.MouseEnter, e -> {
				footerHover = true;
				footer.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
				footer.redraw();
			});
			footer.addListener(SWT.MouseExit, e -> {
				footerHover = false;
				footer.redraw();
			});
			footer.addListener(SWT.MouseUp, e -> {
				if (e.button == 1 && host != null) {
					host.manageHistory();
				}
			});
		}
		Menu menu = new Menu(list);
		MenuItem rename = new MenuItem(menu, SWT.PUSH);
		rename.setText("Rename");
		rename.addListener(SWT.Selection, e -> startRename(menuRow));
		MenuItem delete = new MenuItem(menu, SWT.PUSH);
		delete.setText("Remove from History");
		delete.addListener(SWT.Selection, e -> delete(menuRow));
		// The menu acts on the row under the menu location and is suppressed outside any row.
		list.addListener(SWT.MenuDetect, e -> {
			Point p = list.toControl(e.x, e.y);
			menuRow = rowAt(p.y);
			// A right click outside any row cancels the menu, so menuRow is always a valid row
			// when an item runs.
			e.doit = menuRow >= 0;
		});
		list.setMenu(menu);
	}

	private void track(int x, int y) {
		int row = x < 0 ? -1 : rowAt(y);
		Hit hit = row < 0 ? Hit.NONE : hitAt(x, y);
		if (row != hoverRow || hit != hoverHit) {
			hoverRow = row;
			hoverHit = hit;
			if (row >= 0) {
				// Clearing the keyboard row hands the row highlight and the icons to the pointer;
				// moveKeyRow does the reverse.
				keyRow = -1; // the pointer takes over; the adornments follow it
			}
			list.redraw();
			updateToolTip();
		}
	}

	/**
	 * Schedules the tooltip for the hovered element: the icon's action, or the full title and paths
	 * of a row that was shortened.
	 */
	private void updateToolTip() {
		String text = null;
		if (hoverRow >= 0) {
			switch (hoverHit) {
				case FAVORITE:
					text = rows.get(hoverRow).source.favorite ? "Remove from Favorites" : "Add to Favorites";
					break;
				case DELETE:
					text = "Remove from History";
					break;
				case RENAME:
					text = "Rename";
					break;
				default:
					if (hoverRow < shortened.length && shortened[hoverRow]) {
						HistoryListModel.Row row = rows.get(hoverRow);
						text = row.title + "\n" + String.join("\n", row.source.paths);
					}
			}
		}
		// A new tooltip is scheduled only when its text changes, so pointer moves within the same
		// element keep the pending timer running.
		if (text == null ? toolTipFor != null : !text.equals(toolTipFor)) {
			toolTipFor = text;
			hideTip();
			if (text != null) {
				String shown = text;
				pendingTip = () -> showTip(shown);
				// The 650 ms delay is cancelled in hideTip by running timerExec with -1 on the
				// same Runnable, so pendingTip must hold that exact instance.
				getDisplay().timerExec(650, pendingTip);
			}
		}
	}

	private void showTip(String text) {
		pendingTip = null;
		// The timer can fire after disposal or after the pointer has moved on, so the text is
		// checked again against toolTipFor.
		if (isDisposed() || list.isDisposed() || !text.equals(toolTipFor)) {
			return;
		}
		hideTip();
		tip = new Shell(getShell(), SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL | SWT.NO_TRIM);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 8;
		layout.marginHeight = 5;
		tip.setLayout(layout);
		tip.setBackground(color(dark ? new RGB(58, 61, 66) : new RGB(251, 251, 251)));
		Label label = new Label(tip, SWT.NONE);
		label.setFont(smallFont);
		label.setForeground(color(palette.title));
		label.setBackground(tip.getBackground());
		label.setText(text);
		Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);

		// Place it beside the pointer and clamp within the Monitor, so long path-laden lines do not disappear off-screen.
		Point cursor = getDisplay().getCursorLocation();
		Rectangle monitor = getMonitor().getClientArea();
		// The tip goes on the monitor that contains the pointer, with this control's monitor as
		// the fallback.
		for (Monitor m : getDisplay().getMonitors()) {
			if (m.getBounds().contains(cursor)) {
				monitor = m.getClientArea();
			}
		}
		int x = Math.max(monitor.x, Math.min(cursor.x + 12, monitor.x + monitor.width - size.x));
		int y = cursor.y + 20;
		// If the tip would run below the monitor's bottom edge, it flips above the pointer.
		if (y + size.y > monitor.y + monitor.height) {
			y = cursor.y - size.y - 8;
		}
		tip.setBounds(x, y, size.x, size.y);
		tip.setVisible(true);
	}

	private void hideTip() {
		if (pendingTip != null) {
			getDisplay().timerExec(-1, pendingTip);
			pendingTip = null;
		}
		if (tip != null && !tip.isDisposed()) {
			tip.dispose();
		}
		tip = null;
	}

	private void click(Event e) {
		// Clicking closes the tooltip the same way moving or scrolling would.
		hideTip();
		toolTipFor = null;
		if (e.button != 1) {
			return;
		}
		int i = rowAt(e.y);
		if (i < 0) {
			return;
		}
		switch (hitAt(e.x, e.y)) {
			case ROW:
				if (mode == Mode.ORGANIZE) {
					// A row click only selects; rows open via double-click.
					select(i, (e.stateMask & SWT.MOD1) != 0, (e.stateMask & SWT.MOD2) != 0);
				} else {
					open(i);
				}
				break;
			case FAVORITE: toggleFavorite(i); break;
			case DELETE: delete(i); break;
			case RENAME: startRename(i); break;
			default:
		}
	}

	// --------------------------------------------------------------------------- selection & commands

	/** Organizer selection model: plain click selects, toggle adds or removes, range extends from the anchor. */
	private void select(int i, boolean toggle, boolean range) {
		Object data = rows.get(i).source.data;
		// Shift with no valid anchor falls through to a toggle or plain click. A range leaves the
		// anchor in place so it can be extended again from the same row.
		if (range && anchorRow >= 0 && anchorRow < rows.size()) {
			if (!toggle) {
				selected.clear();
			}
			for (int k = Math.min(anchorRow, i); k <= Math.max(anchorRow, i); k++) {
				selected.add(rows.get(k).source.data);
			}
		} else if (toggle) {
			// remove returns false when the data was absent, so one call toggles membership.
			if (!selected.remove(data)) {
				selected.add(data);
			}
			anchorRow = i;
		} else {
			selected.clear();
			selected.add(data);
			anchorRow = i;
		}
		keyRow = i;
		list.redraw();
		fireSelectionChanged();
	}

	private void key(Event e) {
		// While renaming, the list ignores keys so arrows and Delete do not act on rows.
		if (editor != null && !editor.isDisposed()) {
			return;
		}
		switch (e.keyCode) {
			case SWT.ARROW_UP: moveKeyRow(-1, (e.stateMask & SWT.MOD2) != 0); break;
			case SWT.ARROW_DOWN: moveKeyRow(1, (e.stateMask & SWT.MOD2) != 0); break;
			case SWT.CR:
			case SWT.KEYPAD_CR:
				// Return opens the keyboard row, or else the hovered row.
				if (keyRow >= 0) {
					open(keyRow);
				} else if (hoverRow >= 0) {
					open(hoverRow);
				}
				break;
			case SWT.ESC:
				if (mode == Mode.POPUP) {
					getShell().close();
				}
				break;
			case SWT.DEL:
			case SWT.BS:
				// In the organizer, Delete and Backspace remove the selected comparisons.
				if (mode == Mode.ORGANIZE) {
					deleteSelectedSessions();
				}
				break;
			default:
				break;
		}
	}

	/** Moves the keyboard row; in the organizer it also selects (Shift extends). */
	private void moveKeyRow(int delta, boolean extend) {
		if (rows.isEmpty()) {
			return;
		}
		// With no keyboard row yet, Down starts at row 0 and Up at the last row.
		int from = keyRow >= 0 ? keyRow : (delta > 0 ? -1 : rows.size());
		keyRow = Math.max(0, Math.min(rows.size() - 1, from + delta));
		hoverRow = -1; // the keyboard takes over; the adornments follow it
		reveal(keyRow);
		if (mode == Mode.ORGANIZE) {
			select(keyRow, false, extend);
		}
		list.redraw();
	}

	private void reveal(int i) {
		int h = list.getClientArea().height;
		// Scroll so the opening group header rides along when its first row is reached.
		int top = rowTops[i] - (i == 0 || rows.get(i).group != rows.get(i - 1).group ? HEADER_H : 0);
		if (top < scrollY) {
			setScroll(top);
		} else if (rowTops[i] + rowHeights[i] > scrollY + h) {
			setScroll(rowTops[i] + rowHeights[i] - h);
		}
	}

	private void scrollBy(int dy) {
		setScroll(scrollY + dy);
	}

	private void setScroll(int y) {
		hideTip(); // the tooltip follows the content it described
		// The scroll offset is clamped to the range 0 to contentHeight minus the visible height;
		// when the content fits, it is always 0.
		int max = Math.max(0, contentHeight - list.getClientArea().height);
		scrollY = Math.max(0, Math.min(max, y));
		ScrollBar bar = list.getVerticalBar();
		if (bar != null) {
			bar.setSelection(scrollY);
		}
		list.redraw();
	}

	private void updateScrollBar() {
		ScrollBar bar = list.getVerticalBar();
		if (bar == null) {
			return;
		}
		int h = list.getClientArea().height;
		// Maximum and thumb are kept at 1 or more so an empty list still gives the scroll bar
		// valid values.
		bar.setMaximum(Math.max(contentHeight, 1));
		bar.setThumb(Math.max(1, Math.min(h, contentHeight)));
		bar.setIncrement(16);
		bar.setPageIncrement(Math.max(16, h - 32));
		bar.setVisible(contentHeight > h);
		// Re-applying the current offset clamps it after a resize or reload has changed the
		// content height.
		setScroll(scrollY);
	}

	/** Toggles the row's favorite mark on the document itself. */
	private void toggleFavorite(int i) {
		HistoryListModel.Source s = rows.get(i).source;
		if (s.data instanceof IDeltaDoc) {
			IDeltaDoc doc = (IDeltaDoc) s.data;
			doc.setFavorite(!doc.isFavorite());
		}
		reload();
	}

	/** Removes one comparison from the history. */
	private void delete(int i) {
		if (i < 0 || i >= rows.size()) {
			return;
		}
		HistoryListModel.Source s = rows.get(i).source;
		if (s.data instanceof IDeltaDoc) {
			// Only rows backed by documents can be removed; for preview data nothing happens and
			// the list is not reloaded.
			App.instance().docBoss().removeAll(Collections.singleton((IDeltaDoc) s.data));
			reload();
		}
	}

	private void reload() {
		load(preview);
		hoverRow = -1;
		hoverHit = Hit.NONE;
		// keyRow becomes -1 when the list empties and otherwise stays within the new row count.
		keyRow = Math.min(keyRow, rows.size() - 1);
		updateScrollBar();
		list.redraw();
		fireSelectionChanged();
	}

	/** Hands the row's document to the host to open. */
	private void open(int i) {
		HistoryListModel.Source s = rows.get(i).source;
		if (host != null && s.data instanceof IDeltaDoc) {
			host.open((IDeltaDoc) s.data);
		}
	}

	/** Inline title editor over the row's title, committed on Enter or focus loss; Escape cancels. */
	private void startRename(int i) {
		if (i < 0 || i >= rows.size() || !(rows.get(i).source.data instanceof IDeltaDoc)) {
			return;
		}
		IDeltaDoc doc = (IDeltaDoc) rows.get(i).source.data;
		reveal(i);
		int titleH = lineHeight(BoldFontCache.get(getDisplay().getSystemFont()));
		int width = list.getClientArea().width;
		editor = new Text(list, SWT.SINGLE | SWT.BORDER);
		editor.setFont(BoldFontCache.get(getDisplay().getSystemFont()));
		// An empty document name means the title is generated; the editor starts from the
		// generated text.
		editor.setText(doc.getName().isEmpty() ? rows.get(i).title : doc.getName());
		editor.selectAll();
		int h = editor.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		editor.setBounds(PAD_X - 4, rowTops[i] - scrollY + ROW_PAD_Y + (titleH - h) / 2,
			width - 2 * PAD_X - rightColumnWidth() + 4, h);
		Runnable commit = () -> {
			if (editor == null || editor.isDisposed()) {
				return;
			}
			String name = editor.getText().trim();
			// The commit runs from both DefaultSelection and FocusOut; the editor check makes the
			// second call a no-op after closeEditor.
			String generated = rows.get(i).title;
			// Untouched generated titles stay generated; real names persist through DeltaDoc.setName.
			doc.setName(name.equals(generated) && doc.getName().isEmpty() ? "" : name);
			closeEditor();
			reload();
		};
		editor.addListener(SWT.DefaultSelection, e -> commit.run());
		editor.addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_ESCAPE) {
				e.doit = false;
				closeEditor();
			}
		});
		editor.addListener(SWT.FocusOut, e -> commit.run());
		editor.setFocus();
	}

	private void closeEditor() {
		if (editor != null && !editor.isDisposed()) {
			// The field is cleared before dispose so the FocusOut fired during disposal finds no
			// editor and does not commit.
			Text t = editor;
			editor = null;
			t.dispose();
			list.setFocus();
		}
	}

	/** Gives focus to the list canvas. */
	@Override
	public boolean setFocus() {
		return list.setFocus();
	}

	// --------------------------------------------------------------------------- control API

	/** Switches the list to another file type and rebuilds the rows. */
	public void setType(FileType newType) {
		if (newType == null || newType == type) {
			return;
		}
		type = newType;
		selected.clear();
		anchorRow = -1;
		keyRow = -1;
		// Scrolling to 0 before the reload resets the offset, and the reload then clamps it again
		// for the new content.
		setScroll(0);
		reload();
	}

	/** Applies the caller-owned filter text and rebuilds the rows. */
	public void setFilter(String text) {
		String f = text == null ? "" : text.trim();
		if (!f.equals(filter)) {
			filter = f;
			keyRow = -1;
			setScroll(0);
			reload();
		}
	}

	/** The selected rows' documents. */
	public Set<IDeltaDoc> getSelectedSessions() {
		Set<IDeltaDoc> docs = new LinkedHashSet<>();
		for (Object o : selected) {
			if (o instanceof IDeltaDoc) {
				docs.add((IDeltaDoc) o);
			}
		}
		return docs;
	}

	/** Removes every selected comparison from the history in one operation. */
	public void deleteSelectedSessions() {
		deleteSessions(getSelectedSessions());
	}

	/** Removes the given documents from the history and clears the selection. */
	public void deleteSessions(Set<IDeltaDoc> docs) {
		if (!docs.isEmpty()) {
			App.instance().docBoss().removeAll(docs);
			selected.clear();
			reload();
		}
	}

	/** Every doc the list currently shows, filter applied. */
	public Set<IDeltaDoc> listedSessions() {
		Set<IDeltaDoc> docs = new LinkedHashSet<>();
		for (HistoryListModel.Row row : rows) {
			if (row.source.data instanceof IDeltaDoc) {
				docs.add((IDeltaDoc) row.source.data);
			}
		}
		return docs;
	}

	public FileType getType() { return type; }

	public String getFilter() { return filter; }

	/** Starts renaming the first selected row. */
	public void renameSelected() {
		for (int i = 0; i < rows.size(); i++) {
			if (selected.contains(rows.get(i).source.data)) {
				startRename(i);
				return;
			}
		}
	}

	// --------------------------------------------------------------------------- ISelectionProvider

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.remove(listener);
	}

	@Override
	public ISelection getSelection() {
		return getStructuredSelection();
	}

	public IStructuredSelection getStructuredSelection() {
		return new StructuredSelection(new ArrayList<>(getSelectedSessions()));
	}

	/** Replaces the selection with the elements of a structured selection. */
	@Override
	public void setSelection(ISelection selection) {
		// Any element type is accepted, but getSelection reports only IDeltaDoc entries, and the
		// next load drops entries that are not listed.
		selected.clear();
		if (selection instanceof IStructuredSelection) {
			for (Object o : ((IStructuredSelection) selection).toList()) {
				selected.add(o);
			}
		}
		list.redraw();
		fireSelectionChanged();
	}

	private void fireSelectionChanged() {
		SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
		for (ISelectionChangedListener l : selectionListeners) {
			l.selectionChanged(event);
		}
	}

	// --------------------------------------------------------------------------- helpers

	/** A font derived from the system font with another height and an added style. */
	private Font derive(FontData[] base, float height, int style) {
		FontData[] data = new FontData[base.length];
		for (int i = 0; i < base.length; i++) {
			// FontData takes an int height, so the exact float is set afterwards, for example 12.5
			// when the system font is 13.5.
			data[i] = new FontData(base[i].getName(), Math.round(height), base[i].getStyle() | style);
			data[i].height = height;
		}
		return new Font(getDisplay(), data);
	}

	private int lineHeight(Font font) {
		GC gc = new GC(this);
		try {
			gc.setFont(font);
			return gc.getFontMetrics().getHeight();
		} finally {
			gc.dispose();
		}
	}

	private Color color(RGB rgb) {
		return ColorCache.color(rgb);
	}

	// --------------------------------------------------------------------------- preview harness

	/** Paints the whole component at the given size (hairline chrome included) for the widget preview harness. */
	void paintPreview(GC gc, Point size) {
		gc.setBackground(color(mode == Mode.POPUP ? palette.border : palette.background()));
		gc.fillRectangle(0, 0, size.x, size.y);
		int listH = size.y - (footer != null ? FOOTER_H : 0) - (mode == Mode.POPUP ? 2 : 0);
		Transform t = new Transform(getDisplay());
		try {
			// The translation steps inside the popup's one-pixel border, which the surrounding
			// fill paints.
			t.translate(1, 1); // one-pixel inset
			gc.setTransform(t);
			gc.setClipping(0, 0, size.x - 2, listH);
			paintList(gc, new Rectangle(0, 0, size.x - 2, listH));
			if (footer != null) {
				// Transform.translate composes with the earlier translation, so the footer lands 1
				// px in and listH further down.
				t.translate(0, listH);
				gc.setTransform(t);
				gc.setClipping(0, 0, size.x - 2, FOOTER_H);
				paintFooter(gc, new Rectangle(0, 0, size.x - 2, FOOTER_H));
			}
		} finally {
			gc.setTransform(null);
			gc.setClipping((org.eclipse.swt.graphics.Region) null);
			t.dispose();
		}
	}

	/** Test/preview seam: swaps the real icon lookup for fixtures. */
	void setIconProvider(Function<String, Image> provider) {
		iconProvider = provider;
		list.redraw();
	}

	List<HistoryListModel.Row> rows() { return rows; }

	/** Test seam: places the pointer programmatically (drives the icon composite and the tooltip state). */
	void setHover(int row, Hit hit) {
		hoverRow = row;
		hoverHit = hit;
		list.redraw();
	}

	/**
	 * Colors for the light and dark themes, with optional background and hover overrides derived
	 * from an embedding background.
	 */
	static final class Palette {
		final RGB background, border, header, title, path, pathDiffers, time, hover, keySelection, link, linkHover, separator;
		RGB hoverOverride, backgroundOverride;

		/** Derives the background and hover overrides from the embedding background, if any. */
		Palette(boolean dark, RGB embeddedBackground) {
			this(dark);
			if (embeddedBackground != null) {
				RGB b = embeddedBackground;
				// The embedding background is lightened by 16 in dark themes and darkened by 15 in
				// light ones to form the hover fill; for example 250 becomes 235, clamped to
				// 0..255.
				int d = dark ? 16 : -15;
				hoverOverride = new RGB(clamp(b.red + d), clamp(b.green + d), clamp(b.blue + d));
				backgroundOverride = b;
			}
		}

		/** The surface fill: the override if set, otherwise the theme value. */
		RGB background() { return backgroundOverride != null ? backgroundOverride : background; }

		/** The hover fill: the override if set, otherwise the theme value. */
		RGB hover() { return hoverOverride != null ? hoverOverride : hover; }

		private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

		Palette(boolean dark) {
			if (dark) {
				background = new RGB(0x26, 0x28, 0x2B);
				border = new RGB(0x48, 0x4B, 0x50);
				header = new RGB(0x8E, 0x93, 0x9A);
				title = new RGB(0xEC, 0xEE, 0xF1);
				path = new RGB(0x8E, 0x93, 0x9A);
				pathDiffers = new RGB(0xD6, 0xD9, 0xDD);
				time = new RGB(0x80, 0x85, 0x8C);
				hover = new RGB(0x35, 0x38, 0x3D);
				keySelection = new RGB(0x1F, 0x3E, 0x66);
				link = new RGB(0x4D, 0xA3, 0xFF);
				linkHover = new RGB(0x7A, 0xBB, 0xFF);
				separator = new RGB(0x3A, 0x3D, 0x42);
			} else {
				background = new RGB(0xFF, 0xFF, 0xFF);
				border = new RGB(0xC9, 0xCC, 0xD1);
				header = new RGB(0x6E, 0x74, 0x7C);
				title = new RGB(0x1C, 0x1E, 0x21);
				path = new RGB(0x7A, 0x80, 0x88);
				pathDiffers = new RGB(0x2E, 0x33, 0x38);
				time = new RGB(0x86, 0x8B, 0x92);
				hover = new RGB(0xEF, 0xF1, 0xF4);
				keySelection = new RGB(0xDC, 0xEA, 0xFE);
				link = new RGB(0x15, 0x7D, 0xFB);
				linkHover = new RGB(0x0B, 0x5F, 0xC4);
				separator = new RGB(0xE3, 0xE5, 0xE8);
			}
		}
	}
}
