/*
 * Shows the documents of one file type as a history tree. Rows are grouped under Today, Yesterday
 * and Earlier headings by the time each document was last opened, with one path column per role, a
 * creation-time column and three icon columns for favorite, delete and rename at the right edge.
 * inputChanged reads the documents from the doc boss, builds a map from TimeSpan to a list kept
 * newest first, and hands it to the viewer, whose content provider reads that same map back
 * through treeViewer.getInput(). Mouse listeners toggle favorites, delete rows or start renaming
 * when an icon cell is clicked, and other selections open or activate a view for the document. The
 * icon columns are found by their distance from the last column, so role columns must come first
 * and the four fixed columns last, in the order createTreeViewer adds them.
 */
package com.garmedor.internal.ui;

import com.garmedor.App;
import com.garmedor.ImageCache;
import com.garmedor.Relation;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.interfaces.IViewBoss;
import com.garmedor.resources.FileResource;
import com.garmedor.script.Role;
import com.garmedor.sessions.HistoryTreeFilter;
import com.garmedor.structure.TreeUtil;
import com.garmedor.theme.ThemeBoss;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.norvabex.StringUtil;
import com.norvabex.eclipse.util.TimeFormatter;
import com.norvabex.io.FileType;
import com.norvabex.io.FileUtil;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Acts as an ISelectionProvider by passing every listener, get and set call straight to the inner
 * treeViewer, so selected elements are TimeSpan group rows or IDeltaDoc rows.
 */
public class HistoryTree extends Composite implements ISelectionProvider {

	/**
	 * Fills one cell per call. Group rows get only their heading in column 0. Document rows get a
	 * path or name in the role columns, a formatted creation time in the time column, and an icon
	 * or nothing in the favorite, delete and rename columns.
	 */
	private class SessionTreeStyledLabelProvider
			extends StyledCellLabelProvider {

		@Override
		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			int colIx = cell.getColumnIndex();
			Tree tree = treeViewer.getTree();
			int colCount = tree.getColumnCount();
			// Role columns are created first, so indices 0 to roleCount-1 are the path columns.
			int roleCount = Relation.roles(threeWay).size();
			// Cleared first because later branches set an image only in some cases.
			cell.setImage(null);
			// The filter decides boldness per element, so this runs for group rows too.
			cell.setFont(treeFilter.getBoldFont(element));

			if (element instanceof TimeSpan) {
				if (colIx == 0) {
					cell.setText(((TimeSpan) element).name);
				}
				return;
			}

			if (element instanceof IDeltaDoc) {
				IDeltaDoc dDoc = (IDeltaDoc) element;

				// Column.index counts from the right. With seven columns, TIME (reverse index 3)
				// lands at 7 - 3 - 1 = 3.
				if (colIx == Column.index(Column.TIME, colCount)) {
					cell.setText(TimeFormatter.formatShort(dDoc.getTimeCreated()));
					return;
				}

				if (colIx >= 0 && colIx < roleCount) {
					Role role = (Role) tree.getColumn(colIx).getData(ROLE_KEY);
					// Columns without ROLE_KEY data give a null role and stay blank.
					if (role == null)
						return;

					// A document with a name shows that name, indented, in column 0 only. Its
					// other role columns are left empty and no paths are drawn.
					String colText = dDoc.getName();
					if (!StringUtil.isEmpty(colText)) {
						if (colIx == 0) {
							cell.setText(CELL_LEFT_PADDING + colText);
						}
						return;
					}

					// Unnamed documents show the display URI of this column's role. An empty URI
					// leaves the cell blank and without an icon.
					colText = dDoc.uriInfo(role).displayUri();
					if (StringUtil.isEmpty(colText))
						return;

					// Space for the text is the column width less the fixed pixel allowance, and
					// on column 0 also less COLUMN_PADDING. For example, a 370 px first column off
					// macOS gives 370 - 40 - 40 = 290 px. A width of zero or less, as before
					// layout, falls back to 100.
					int columnWidth = tree.getColumn(colIx).getWidth() - CELL_LEFT_PADDING_PX
							- (colIx == 0 ? COLUMN_PADDING : 0);
					if (columnWidth <= 0) {
						columnWidth = 100;
					}

					// A temporary GC measures text in the tree's own font. It is disposed in the
					// finally block because each call allocates a native graphics context.
					GC gc = new GC(tree);
					try {
						gc.setFont(tree.getFont());
						int fullPathWidth = gc.textExtent(colText).x;

						String renderedPath;
						// Paths that already fit are kept whole; only longer ones are cut down by
						// StringUtil.truncateMiddleToWidth.
						if (fullPathWidth <= columnWidth) {
							renderedPath = colText;
						} else {
							renderedPath = StringUtil.truncateMiddleToWidth(colText, gc, columnWidth);
						}

						// Splits at whichever of the last slash or backslash comes later. For
						// "/home/u/a.txt", the parent "/home/u/" is drawn in the qualifier style
						// and "a.txt" in bold; with no separator, the whole string is the bold
						// name.
						int lastSlash = Math.max(renderedPath.lastIndexOf('/'), renderedPath.lastIndexOf('\\'));
						String parent = lastSlash >= 0 ? renderedPath.substring(0, lastSlash + 1) : "";
						String name = lastSlash >= 0 ? renderedPath.substring(lastSlash + 1) : renderedPath;

						StyledString styled = new StyledString();
						styled.append(CELL_LEFT_PADDING + parent, StyledString.QUALIFIER_STYLER);
						styled.append(name, BOLD_STYLER);

						// Text and style ranges come from the same StyledString, so the ranges
						// also cover the leading padding, which is part of the qualifier run.
						cell.setText(styled.getString());
						cell.setStyleRanges(styled.getStyleRanges());
					} finally {
						gc.dispose();
					}

					Image pathImage = getPathColumnImage(dDoc, colIx, role);
					cell.setImage(pathImage);
					return;
				}

				// The remaining columns are the icon columns. While mouseDown is set, the favorite
				// cell shows the on or off icon for the current state; otherwise only favorites
				// show an icon. For delete and rename, image(!mouseDown) gives their icon only
				// while the mouse is down, because their selected icon kind is null. Hover icons
				// are set on the items directly by the MouseMove listener.
				for (Column column : Column.values()) {
					if (colIx == Column.index(column, colCount)) {
						if (column == Column.FAVORITE) {
							boolean favorite = dDoc.isFavorite();
							Image img = mouseDown ? column.image(favorite)
									: favorite ? column.image(true) : null;
							cell.setImage(img);
						} else {
							cell.setImage(column.image(!mouseDown));
						}
						return;
					}
				}
			}
		}

		/**
		 * Gives the icon drawn before a path. There is none when the document is named and the
		 * column is not the first, and none when this tree lists folders. Otherwise it uses the
		 * image FileUtil finds for the path's extension at FileResource's image size, falling back
		 * to the image for the document's file type.
		 */
		private Image getPathColumnImage(IDeltaDoc dDoc, int colIx, Role role) {
			if (colIx > 0 && !dDoc.getName().isEmpty()) {
				return null;
			}
			if (type.isFolder()) {
				return null;
			}
			String uri = dDoc.uriInfo(role).displayUri();
			if (StringUtil.isEmpty(uri)) {
				return null;
			}
			FileUtil.ProgramInfo progInfo = FileUtil.getImageFromExtension(FileUtil.getExtension(uri),
					FileResource.getImageSize());
			if (progInfo != null) {
				return progInfo.image;
			}
			return ImageCache.getImage(dDoc.fileType().imagePath());
		}

		/**
		 * Returns the full display URI for role columns so a shortened or split path can be read
		 * whole. Other columns and group rows get null, which shouldCreateToolTip treats as no
		 * tooltip.
		 */
		public String getColumnToolTipText(Object element, int colIx) {
			if (element instanceof IDeltaDoc) {
				Role role = (Role) treeViewer.getTree().getColumn(colIx).getData(ROLE_KEY);
				if (role != null)
					return ((IDeltaDoc) element).uriInfo(role).displayUri();
			}
			return null;
		}
	}

	/**
	 * Hides group rows whose span has no documents, judged by the viewer's own content provider.
	 */
	static private class TimeSpanViewerFilter extends ViewerFilter {

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element instanceof TimeSpan) {
				ITreeContentProvider contentProvider = (ITreeContentProvider) ((ContentViewer) viewer)
						.getContentProvider();
				return contentProvider.hasChildren(element);
			}
			return true;
		}
	}

	/**
	 * An inclusive millisecond range with a heading. It keeps identity equality, so as a HashMap
	 * key it matches only the same instance; createTimeSpans makes new ones on every rebuild, and
	 * the map is rebuilt with them.
	 */
	static private class TimeSpan {

		/**
		 * Compared by value in the sorter to rank headings; createTimeSpans takes its names from
		 * the same UIMsg fields.
		 */
		public static final String EARLIER = UIMsg.HistoryTree_earlier;
		public static final String TODAY = UIMsg.HistoryTree_today;
		public static final String YESTERDAY = UIMsg.HistoryTree_yesterday;

		public final long from;
		public final String name;
		public final long to;

		public TimeSpan(long from, long to, String name) {
			this.from = from;
			this.to = to;
			this.name = name;
		}
	}

	/**
	 * Added to the first role column's width at creation and taken from the others. It is also
	 * subtracted from the first column's text space in the label provider.
	 */
	private static final int COLUMN_PADDING = OS.OSX ? 30 : 40;
	private static final String CELL_LEFT_PADDING = "      ";
	/**
	 * Pixel allowance for the space prefix; the label provider removes it from each path column's
	 * width before fitting text.
	 */
	private static final int CELL_LEFT_PADDING_PX = 40;

	/**
	 * Styler for the file name part, using the bold variant of the JFace default font from the
	 * shared font registry.
	 */
	private static final StyledString.Styler BOLD_STYLER = new StyledString.Styler() {
		@Override
		public void applyStyles(TextStyle textStyle) {
			textStyle.font = JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont");
		}
	};

	private static final String ELLIPSIS = "...";

	private static final Logger LOG = LoggerFactory.getLogger(HistoryTree.class);

	/**
	 * Data key under which each role column stores its Role. The time and icon columns carry no
	 * such data, which is how getColumnToolTipText rejects them.
	 */
	private static final String ROLE_KEY = HistoryTree.class.getName() + ".role";

	/**
	 * Outer margin on the left, right and bottom: 2 px on Cocoa and none elsewhere.
	 */
	private static final int TREE_MARGIN = OS.COCOA ? 2 : 0;

	/**
	 * Base path column width. Creation widens the first role column and narrows the others by
	 * COLUMN_PADDING, and computeSize asks for at least three of these plus the time column.
	 */
	public static final int URI_COLUMN_WIDTH = 330;

	/**
	 * Preferred height in rows, and the entry count at which inputChanged shows the vertical
	 * scroll bar.
	 */
	private static final int VISIBLE_ITEM_COUNT = 16;

	/**
	 * Shortens a path to fit within a given pixel width When the full path is too
	 * long, progressively removes middle directories, prioritizing getting the
	 * first directory and the filename. Shows the deepest possible
	 * structure.Example: "C:\Users\someone\Documents\Projects\learning\python\readme.md"
	 * -> "C:\Users\...\Projects\learning\python\readme.md"
	 * 
	 * @param path the full path string
	 * @param gc   GC object for text measurement
	 * @param maxWidth maximum width in pixels
	 * @return the shortened path, or the original path if it fits
	 */
	private static String shortenPathMiddle(String path, GC gc, int maxWidth) {
		// Null or empty input is returned as is, before any measuring.
		if (path == null || path.isEmpty()) {
			return path;
		}

		// If path already fits, return it
		if (gc.textExtent(path).x <= maxWidth) {
			return path;
		}

		// Determine path separator
		char separator = (path.indexOf('/') >= 0) ? '/' : '\\';
		String separatorStr = String.valueOf(separator);

		// Extract prefix (drive letter or leading separator)
		String prefix = "";
		String workPath = path;

		// The prefix is kept verbatim on every candidate that starts with the first component, so
		// a leading separator, or a drive letter with colon and separator, survives shortening.
		if (workPath.length() >= 1 && workPath.charAt(0) == separator) {
			// Unix root path
			prefix = separatorStr;
			workPath = workPath.substring(1);
		} else if (workPath.length() >= 3 && Character.isLetter(workPath.charAt(0))
				&& workPath.charAt(1) == ':' && workPath.charAt(2) == separator) {
			// Windows drive path
			prefix = workPath.substring(0, 3); // "C:\"
			workPath = workPath.substring(3);
		}

		// Split into components
		String[] allComponents = workPath.split(Pattern.quote(separatorStr));
		List<String> components = new ArrayList<>();
		for (String comp : allComponents) {
			if (!comp.isEmpty()) {
				components.add(comp);
			}
		}

		if (components.isEmpty()) {
			return path;
		}

		// Handle single component
		if (components.size() == 1) {
			String filename = components.get(0);
			String shortened = ELLIPSIS + separator + filename;
			if (gc.textExtent(shortened).x <= maxWidth) {
				return shortened;
			}
			return filename;
		}

		// Extract first component, last component (filename), and everything in between
		String firstComponent = components.get(0);
		String filename = components.get(components.size() - 1);

		// Try progressively fewer middle directories
		// Start with trying to show as many middle directories as possible
		for (int middleCount = components.size() - 2; middleCount >= 1; middleCount--) {
			StringBuilder shortened = new StringBuilder();
			shortened.append(prefix);
			shortened.append(firstComponent);
			shortened.append(separator);
			shortened.append(ELLIPSIS);
			shortened.append(separator);

			// Add the last middleCount components (before filename)
			int startIdx = components.size() - 1 - middleCount;
			for (int i = startIdx; i < components.size(); i++) {
				shortened.append(components.get(i));
				if (i < components.size() - 1) {
					shortened.append(separator);
				}
			}

			String shortenedStr = shortened.toString();
			if (gc.textExtent(shortenedStr).x <= maxWidth) {
				return shortenedStr;
			}
		}

		// If first + ... + rest is still too long, try ellipsis + last directory + filename
		if (components.size() >= 2) {
			String lastComponent = components.get(components.size() - 2);
			String shortened = ELLIPSIS + separator + lastComponent + separator + filename;
			if (gc.textExtent(shortened).x <= maxWidth) {
				return shortened;
			}
		}

		// Fallback: ellipsis + just filename
		return ELLIPSIS + separator + filename;
	}

	/**
	 * Keeps entries ordered by getTimeLastOpened, newest first. An equal entry already present is
	 * removed, then the new one goes before the first entry with an older time, so ties land after
	 * existing equals. For times [30, 20, 10], a new 20 is inserted at index 2, giving [30, 20,
	 * 20, 10]. An empty list simply receives the entry.
	 */
	private static void addHistoryEntry(List<IDeltaDoc> entries, IDeltaDoc entry) {
		int entryCount = entries.size();
		if (entryCount == 0) {
			entries.add(entry);
			return;
		}
		if (entries.contains(entry)) {
			entries.remove(entry);
		}
		long time = entry.getTimeLastOpened();
		boolean added = false;
		for (int entryIx = 0; entryIx < entryCount; ++entryIx) {
			if (entries.get(entryIx).getTimeLastOpened() < time) {
				entries.add(entryIx, entry);
				added = true;
				break;
			}
		}
		if (!added) {
			entries.add(entry);
		}
	}

	/**
	 * Builds Today, Yesterday and Earlier, in that order, as contiguous, non-overlapping ranges in
	 * local time. Times after the end of today, or before zero, fall in none of them.
	 */
	private static List<TimeSpan> createTimeSpans() {
		Calendar cal = Calendar.getInstance();
		// Moving to the last millisecond of the current day gives the end of today; the minimum
		// values set next give its start.
		cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
		long todayTo = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
		long todayFrom = cal.getTimeInMillis();
		TimeSpan today = new TimeSpan(todayFrom, todayTo, UIMsg.HistoryTree_today);

		long yesterdayTo = todayFrom - 1L;
		// Stepping back a calendar day rather than 24 hours keeps yesterday's start at midnight
		// across a daylight-saving change. Yesterday ends one millisecond before today starts.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		long yesterdayFrom = cal.getTimeInMillis();
		TimeSpan yesterday = new TimeSpan(yesterdayFrom, yesterdayTo, UIMsg.HistoryTree_yesterday);

		long earlierTo = yesterdayFrom - 1L;
		// Earlier covers everything from epoch zero up to one millisecond before yesterday.
		TimeSpan earlier = new TimeSpan(0L, earlierTo, UIMsg.HistoryTree_earlier);
		return Arrays.asList(today, yesterday, earlier);
	}

	/**
	 * Returns the first span whose bounds include the time, both ends inclusive, or null when none
	 * does.
	 */
	private static TimeSpan findTimeSpan(List<TimeSpan> timeSpans, long time) {
		for (TimeSpan timeSpan : timeSpans) {
			if (timeSpan.from <= time && time <= timeSpan.to) {
				return timeSpan;
			}
		}
		return null;
	}

	/**
	 * Set on each MouseDown. It becomes false after a click on an icon cell or with a button other
	 * than the left one, and widgetSelected checks it before opening a document.
	 */
	private boolean canLaunch = true;

	private Set<IDeltaDoc> entries;

	/**
	 * True from a MouseDown on an icon cell until MouseUp; the label provider picks icon variants
	 * by it.
	 */
	private boolean mouseDown = false;

	/**
	 * When true, a plain selection never opens a document; only default selection, such as a
	 * double-click or Enter, does.
	 */
	private final boolean organize;
	/**
	 * When true, opening a document first disposes the shell that holds this tree.
	 */
	private final boolean closeShellOnSelect;
	/**
	 * Chooses the role set from Relation.roles, and so the number of path columns; set by
	 * showThreeWay from the doc boss.
	 */
	private boolean threeWay = true;
	/**
	 * Replaced in the constructor by the measured width of a sample timestamp. It is also the
	 * fixed width resizeColumns gives the time column.
	 */
	private int timeColWidth = 100;

	/**
	 * Supplies per-element bold fonts to the label provider and links the search field to the
	 * viewer.
	 */
	private HistoryTreeFilter treeFilter;

	private TreeViewer treeViewer;
	/**
	 * File type whose documents are listed; folder types get no path icons.
	 */
	private FileType type;
	private int uriColWidth = URI_COLUMN_WIDTH;

	/**
	 * Same as the five-argument constructor with closeShellOnSelect false.
	 */
	public HistoryTree(Composite parent, int style, FileType type, boolean organize) {
		this(parent, style, type, organize, false);
	}

	/**
	 * Order matters here. The time column width is measured first. showThreeWay runs before the
	 * viewer exists, so threeWay is set when the columns are built and its resize is skipped.
	 * inputChanged fills the tree only after createTreeViewer has made the viewer and filter. The
	 * composite always gets SWT.BORDER, and the caller's style also goes to the inner Tree.
	 */
	public HistoryTree(Composite parent, int style, FileType type, boolean organize, boolean closeShellOnSelect) {
		super(parent, style | SWT.BORDER);
		GC gc = new GC(this);
		try {
			gc.setFont(JFaceResources.getFontRegistry().get("org.eclipse.jface.dialogfont"));
			// The time column is made as wide as this sample text in the dialog font.
			timeColWidth = gc.stringExtent("00/00/00 00:00:00").x;
		} finally {
			gc.dispose();
		}
		setupLayout();
		this.type = type;
		this.organize = organize;
		this.closeShellOnSelect = closeShellOnSelect;

		Color bgColor = getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		setBackground(bgColor);

		IDocBoss docBoss = App.instance().docBoss();
		entries = docBoss.getAll(type, false);
		showThreeWay(docBoss.hasThreeWay(entries));
		createTreeViewer(style);
		inputChanged();
	}

	/**
	 * Forwards to the filter, which exists once the constructor has run.
	 */
	public void connectSearchControl(IToolBarManager toolBar, Text txtSearch, boolean connect) {
		if (treeFilter != null) {
			treeFilter.connectSearchControl(toolBar, txtSearch, connect);
		}
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		treeViewer.addSelectionChangedListener(listener);
	}

	/**
	 * Resets the icon columns on the items from TreeUtil.getItems, except the given one, or on all
	 * of them when it is null. Favorites keep their on icon and other icon cells are emptied,
	 * which leaves hover icons only on the row under the mouse.
	 */
	private void clearItemImages(TreeItem item) {
		Tree tree = treeViewer.getTree();
		int colCount = tree.getColumnCount();

		List<TreeItem> items = TreeUtil.getItems(tree, true);
		for (TreeItem treeItem : items) {
			if (treeItem != item) {
				for (Column column : Column.values()) {
					int colIx = Column.index(column, colCount);
					if (column == Column.FAVORITE) {
						if (treeItem != null) {
							Object data = treeItem.getData();
							if (data instanceof IDeltaDoc) {
								boolean favorite = ((IDeltaDoc) data).isFavorite();
								treeItem.setImage(colIx, favorite ? column.image(true) : null);
							}
						}
					} else {
						treeItem.setImage(colIx, null);
					}
				}
			}
		}
	}

	/**
	 * Editor width spans all path columns less twice the favorite width and a platform allowance.
	 * Three columns of 370, 290 and 290 on Windows give 950 - 48 - 8 = 894 px. Height is one row.
	 */
	private Point computeCellEditorSize() {
		Tree tree = treeViewer.getTree();
		int width = 0;
		int roleCount = Relation.roles(threeWay).size();
		for (int colIx = 0; colIx < roleCount; ++colIx) {
			TreeColumn column = tree.getColumn(colIx);
			width += column.getWidth();
		}
		int fudge = Column.FAVORITE.width() * 2 + (OS.OSX ? 0 : (OS.WIN ? 8 : 6));
		return new Point(width - fudge, tree.getItemHeight());
	}

	/**
	 * Without a height hint, the preferred height is sixteen rows plus both borders. Without a
	 * width hint, the width is raised to at least three path widths plus the time column. Before
	 * the viewer exists, only the superclass size is used.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point size = super.computeSize(wHint, hHint, changed);
		if (treeViewer != null) {
			if (hHint == SWT.DEFAULT) {
				Tree tree = treeViewer.getTree();
				size.y = VISIBLE_ITEM_COUNT * tree.getItemHeight() + 2 * tree.getBorderWidth();
			}
			if (wHint == SWT.DEFAULT) {
				int preferredWidth = 3 * URI_COLUMN_WIDTH + timeColWidth;
				if (size.x < preferredWidth) {
					size.x = preferredWidth;
				}
			}
		}
		return size;
	}

	/**
	 * Copies the creation time of only the first selected document in the set's ordering; nothing
	 * happens for an empty selection.
	 */
	public void copySelectedCreationDate() {
		Set<IDeltaDoc> selDocs = getSelectedSessions();
		if (selDocs.iterator().hasNext()) {
			IDeltaDoc dDoc = selDocs.iterator().next();
			UiUtil.copyTextToClipboard(dDoc.displayCreationTime());
		}
	}

	/**
	 * Column order is fixed here: one column per role, then time, favorite, delete and rename,
	 * matching the reverse indices 3, 2, 1 and 0 in Column. With two roles, that puts time at 2
	 * and rename at 5.
	 */
	private void createTreeViewer(int style) {
		Tree tree = new Tree(this, style | SWT.FULL_SELECTION | SWT.MULTI);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		tree.setLayoutData(gridData);
		// The horizontal bar stays hidden because resizeColumns fits the columns into the client
		// width.
		tree.getHorizontalBar().setVisible(false);
		tree.setHeaderVisible(true);

		// Create columns.
		Set<Role> roles = Relation.roles(threeWay);
		for (Role role : roles) {
			TreeColumn column = new TreeColumn(tree, SWT.LEFT);
			column.setData(ROLE_KEY, role);
			column.setText(role.getDisplayName(threeWay));
			column.setWidth(role == Relation.firstRole(threeWay)
					? URI_COLUMN_WIDTH + COLUMN_PADDING
					: URI_COLUMN_WIDTH - COLUMN_PADDING);
		}

		TreeColumn column = new TreeColumn(tree, SWT.LEFT);
		column.setWidth(timeColWidth);
		column.setText("Time Created");
		column = new TreeColumn(tree, SWT.LEFT);
		column.setWidth(Column.FAVORITE.width());
		// Header icons are left off on Windows only.
		if (!OS.WIN) {
			column.setImage(Column.FAVORITE.image(true));
		}
		column = new TreeColumn(tree, SWT.LEFT);
		column.setWidth(Column.DELETE.width());
		if (!OS.WIN) {
			column.setImage(Column.DELETE.image(false));
		}
		column = new TreeColumn(tree, SWT.LEFT);
		column.setWidth(Column.RENAME.width());
		if (!OS.WIN) {
			column.setImage(Column.RENAME.image(false));
		}

		for (int i = 0; i < tree.getColumnCount(); ++i) {
			TreeColumn col = tree.getColumn(i);
			col.setResizable(true);
			col.setMoveable(false);
		}

		// Repaints at once after each expand or collapse instead of waiting for the next paint
		// cycle.
		treeViewer = new TreeViewer(tree) {
			@Override
			protected void setExpanded(Item node, boolean expand) {
				super.setExpanded(node, expand);
				getControl().update();
			}
		};

		treeViewer.setContentProvider(new HistoryTreeContentProvider());

		treeViewer.setLabelProvider(new SessionTreeStyledLabelProvider());

		treeViewer.addFilter(new TimeSpanViewerFilter());

		// Created before any input is set, because the label provider asks it for fonts on every
		// cell update.
		treeFilter = new HistoryTreeFilter(treeViewer, UIMsg.HistoryTree_searchToolTip,
				App.instance().docBoss().hasThreeWay(entries));

		installToolTips(tree);
		installListeners(tree);
		installCellEditors();
		installSorter();
	}

	/**
	 * Removes the documents from the doc boss and the local set, rebuilds the tree from the doc
	 * boss, then clears icons left on all rows. Selecting a group row deletes every document in
	 * it.
	 */
	public void deleteSelectedSessions() {
		Set<IDeltaDoc> sessions = getSelectedSessions();
		App.instance().docBoss().removeAll(sessions);
		entries.removeAll(sessions);
		inputChanged();
		clearItemImages(null);
	}

	/**
	 * Empties the entries set before the widgets go, as the content provider's dispose also does.
	 */
	@Override
	public void dispose() {
		entries.clear();
		super.dispose();
	}

	/**
	 * Edits column 0, the only editable cell, of the first selected document; a selected group row
	 * resolves to its first document in set order.
	 */
	public void editSelectedTreeItem() {
		Set<IDeltaDoc> selDocs = getSelectedSessions();
		if (selDocs.iterator().hasNext()) {
			treeViewer.editElement(selDocs.iterator().next(), 0);
		}
	}

	/**
	 * Returns the favorite, delete or rename column that contains the point on a document row. It
	 * returns null for group rows, empty space, role columns and the time column. The hit item
	 * must also match an element from TreeUtil.getViewableElements.
	 */
	private Column getColumnType(Tree tree, int x, int y) {
		Object[] elements = TreeUtil.getViewableElements(tree);
		Point hitRowColumn = new Point(-1, -1);
		TreeItem hitItem = tree.getItem(new Point(x, y));
		if (hitItem == null) {
			return null;
		}
		int colCount = tree.getColumnCount();
		for (int itemRow = 0; itemRow < elements.length; ++itemRow) {
			Object element = elements[itemRow];
			if (!(element instanceof TimeSpan) && element.equals(hitItem.getData())) {
				for (Column column : Column.values()) {
					int colIx = Column.index(column, colCount);
					Rectangle bounds = hitItem.getBounds(colIx);
					if (column != Column.TIME && bounds.contains(x, y)) {
						hitRowColumn.x = itemRow;
						hitRowColumn.y = Column.FAVORITE.reverseIndex();
						return column;
					}
				}
			}
		}
		return null;
	}

	private Image getFavoriteImage(boolean on) {
		return Column.FAVORITE.image(on);
	}

	/**
	 * Resolves the selection to documents: a group row with children contributes all of them, and
	 * a document row contributes itself. The TreeSet drops duplicates when a group and one of its
	 * rows are both selected, and orders the result by the documents' natural ordering.
	 */
	public Set<IDeltaDoc> getSelectedSessions() {
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		List<Object> elements = selection.toList();
		ITreeContentProvider treeModel = (ITreeContentProvider) treeViewer.getContentProvider();
		Set<IDeltaDoc> sessions = new TreeSet<>();
		for (Object element : elements) {
			if (treeModel.hasChildren(element)) {
				Object[] children = treeModel.getChildren(element);
				for (Object child : children) {
					sessions.add((IDeltaDoc) child);
				}
			} else if (!sessions.contains(element)) {
				sessions.add((IDeltaDoc) element);
			}
		}
		return sessions;
	}

	@Override
	public ISelection getSelection() {
		return treeViewer.getSelection();
	}

	public IStructuredSelection getStructuredSelection() {
		return (IStructuredSelection) treeViewer.getSelection();
	}

	/**
	 * Finds the column under the pointer by each cell's horizontal bounds, then asks the label
	 * provider only for columns left of FAVORITE. The time column there yields null because it has
	 * no role.
	 */
	private String getToolTipText(Event event) {
		Tree tree = treeViewer.getTree();
		if (event.widget == tree) {
			TreeItem item = tree.getItem(new Point(event.x, event.y));
			if (item != null) {
				Object element = item.getData();
				if (element != null) {
					int colIx = -1;
					// colCount == uriCount + 4
					int colCount = tree.getColumnCount();
					for (int col = 0; col < colCount; ++col) {
						Rectangle bounds = item.getBounds(col);
						if (bounds.x <= event.x && event.x < bounds.x + bounds.width) {
							colIx = col;
							break;
						}
					}
					// uriCount = colCount - 4
					if (colIx >= 0 && colIx < Column.index(Column.FAVORITE, colCount)) {
						return ((SessionTreeStyledLabelProvider) treeViewer.getLabelProvider())
								.getColumnToolTipText(element, colIx);
					}
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Rebuilds the model from the doc boss on every call. Documents that should not be in history,
	 * or whose last-opened time falls in no span, are left out; the rest go into the list for
	 * their span, newest first. The map is set as input and fully expanded, then the role set and
	 * column widths are refreshed.
	 */
	private void inputChanged() {
		IDocBoss docBoss = App.instance().docBoss();
		entries.clear();
		entries = docBoss.getAll(type, false);
		// Counts all entries, including those later left out of history.
		treeViewer.getTree().getVerticalBar().setVisible(entries.size() >= VISIBLE_ITEM_COUNT);
		Map<TimeSpan, List<IDeltaDoc>> ts2Sessions = new HashMap<>();
		List<TimeSpan> timeSpans = createTimeSpans();
		for (IDeltaDoc dDoc : entries) {
			if (dDoc.shouldBeInHistory()) {
				TimeSpan timeSpan = findTimeSpan(timeSpans, dDoc.getTimeLastOpened());
				if (timeSpan == null) {
					continue;
				}
				List<IDeltaDoc> tsSessions = ts2Sessions.get(timeSpan);
				if (tsSessions == null) {
					tsSessions = new ArrayList<>();
					ts2Sessions.put(timeSpan, tsSessions);
				}
				HistoryTree.addHistoryEntry(tsSessions, dDoc);
			}
		}
		// The content provider reads this map back through getInput, so it must stay the input
		// while the tree is shown.
		treeViewer.setInput(ts2Sessions);
		treeViewer.expandAll();
		showThreeWay(docBoss.hasThreeWay(entries));
		resizeColumns();
	}

	/**
	 * Sets up in-place renaming of a document's name with a single text editor on column 0.
	 */
	private void installCellEditors() {
		treeViewer.setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify(Object element, String property) {
				return true;
			}

			@Override
			public Object getValue(Object element, String property) {
				return ((IDeltaDoc) element).getName();
			}

			@Override
			public void modify(Object element, String property, Object value) {
				// Gets the value from the cell editor and modifies the
				// corresponding data object.
				renameEntry((TreeItem) element, value.toString());
			}
		});

		// An array of identifiers to be associated with the editors.
		String[] columnProperties = new String[1];
		treeViewer.setColumnProperties(columnProperties);

		// The cell editors. Only one column is editable.
		TextCellEditor textEditor = new TextCellEditor(treeViewer.getTree(), SWT.BORDER) {

			// Makes the editor at least as wide as computeCellEditorSize and two pixels taller
			// than a row, so it spans the path columns rather than only column 0.
			@Override
			public LayoutData getLayoutData() {
				LayoutData layoutData = new LayoutData();
				Control control = getControl();
				if (control != null) {
					Point size = computeCellEditorSize();
					layoutData.minimumWidth = size.x;
					layoutData.minimumHeight = size.y + 2;
				}
				return layoutData;
			}
		};

		// The array of cell editors passed to the tree viewer.
		treeViewer.setCellEditors(new CellEditor[] { textEditor });

		// From user input, only a mouse double-click with selection opens the editor; the strategy
		// rejects every other event type.
		TreeViewerEditor.create(treeViewer,
				new ColumnViewerEditorActivationStrategy(treeViewer) {
					@Override
					protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
						if (event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION) {
							return true;
						}
						return false;
					}
				},
				ColumnViewerEditor.DEFAULT);
	}

	/**
	 * Builds a menu with rename, delete and copy creation time. Enablement is recomputed each time
	 * the menu opens: rename needs a document as the first selected element, while delete and copy
	 * need the selection to resolve to at least one document.
	 */
	private void installContextMenu() {
		Menu menu = new Menu(treeViewer.getControl());

		MenuItem renameMenu = new MenuItem(menu, SWT.PUSH);
		renameMenu.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				editSelectedTreeItem();
			}
		});
		renameMenu.setText(UIMsg.OrganizeHistoryDlg_btnRename);

		MenuItem deleteMenu = new MenuItem(menu, SWT.PUSH);
		deleteMenu.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				deleteSelectedSessions();
			}
		});
		deleteMenu.setText(UIMsg.OrganizeHistoryDlg_btnDelete);

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem copyMenu = new MenuItem(menu, SWT.PUSH);
		copyMenu.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				copySelectedCreationDate();
			}
		});
		copyMenu.setText(UIMsg.OrganizeHistoryDlg_copyCreationTime);

		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent event) {
				IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
				renameMenu.setEnabled(selection.getFirstElement() instanceof IDeltaDoc);
				deleteMenu.setEnabled(getSelectedSessions().size() > 0);
				copyMenu.setEnabled(getSelectedSessions().size() > 0);
			}
		});

		treeViewer.getTree().setMenu(menu);
	}

	/**
	 * One listener handles mouse and resize events on the tree. Clicks on icon cells act directly
	 * and clear canLaunch, which widgetSelected checks before opening anything.
	 */
	private void installListeners(final Tree tree) {
		Listener treeListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				switch (event.type) {
					case SWT.MouseDown: {
						Column colType = getColumnType(tree, event.x, event.y);
						if (colType != null) {
							// event.item may be null for mouse events, so the item is looked up by
							// position.
							TreeItem item = (TreeItem) event.item;
							if (item == null) {
								item = tree.getItem(new Point(event.x, event.y));
							}
							if (item != null) {
								clearItemImages(item);
								mouseDown = true;
								if (colType == Column.FAVORITE) {
									IDeltaDoc session = (IDeltaDoc) item.getData();
									session.setFavorite(!session.isFavorite());
									int colIx = Column.index(Column.FAVORITE, tree.getColumnCount());
									item.setImage(colIx, getFavoriteImage(session.isFavorite()));
								} else if (colType == Column.DELETE) {
									// A click on an unselected row makes it the only selection, so
									// the action hits that row; on a selected row, the whole
									// multi-selection is deleted or edited.
									if (!Arrays.asList(tree.getSelection()).contains(item))
										tree.setSelection(item);
									deleteSelectedSessions();
								} else if (colType == Column.RENAME) {
									if (!Arrays.asList(tree.getSelection()).contains(item))
										tree.setSelection(item);
									editSelectedTreeItem();
								} else {
									mouseDown = false;
								}
								canLaunch = false;
							}
						} else {
							// Outside icon cells, only a left-button press lets a selection open a
							// document.
							canLaunch = event.button == 1;
						}
						break;
					}
					// Hovering shows the icon set on the row under the pointer, with favorite
					// reflecting the document's state, then clears the icons on all other rows.
					case SWT.MouseMove: {
						TreeItem item = (TreeItem) event.item;
						if (item == null) {
							item = tree.getItem(new Point(event.x, event.y));
						}
						if (item != null && item.getData() instanceof IDeltaDoc) {
							IDeltaDoc session = (IDeltaDoc) item.getData();
							int colCount = treeViewer.getTree().getColumnCount();
							for (Column col : Column.values()) {
								int colIx = Column.index(col, colCount);
								if (col == Column.FAVORITE) {
									item.setImage(colIx, col.image(session.isFavorite()));
								} else {
									item.setImage(colIx, col.image(false));
								}
							}
							clearItemImages(item);
						}
						break;
					}
					// Ends the pressed state the label provider reads.
					case SWT.MouseUp: {
						mouseDown = false;
						break;
					}
					case SWT.MouseExit: {
						clearItemImages(null);
						break;
					}
					// Widths are refitted and labels refreshed so paths are truncated again for
					// the new widths.
					case SWT.Resize:
						resizeColumns();
						treeViewer.refresh();
						break;
				}
			}
		};
		tree.addListener(SWT.MouseDown, treeListener);
		tree.addListener(SWT.MouseMove, treeListener);
		tree.addListener(SWT.MouseExit, treeListener);
		tree.addListener(SWT.MouseUp, treeListener);
		tree.addListener(SWT.Resize, treeListener);

		// Double-clicking a group heading toggles it open or closed.
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection thisSelection = (IStructuredSelection) event.getSelection();
				Object element = thisSelection.getFirstElement();
				if (element instanceof TimeSpan) {
					boolean expanded = treeViewer.getExpandedState(element);
					treeViewer.setExpandedState(element, !expanded);
					treeViewer.getControl().update();
				}
			}
		});

		// Default selection opens every selected item, even in organize mode or after an icon
		// click; plain selection opens only when neither applies. itemSelected skips group rows.
		tree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				for (TreeItem item : tree.getSelection()) {
					itemSelected(item);
				}
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (organize || !canLaunch) {
					return;
				}
				for (TreeItem item : tree.getSelection()) {
					itemSelected(item);
				}
			}
		});

		installContextMenu();
	}

	/**
	 * Headings are ranked Today, Yesterday, Earlier by category; documents are ordered by
	 * last-opened time, newest first.
	 */
	private void installSorter() {
		treeViewer.setComparator(new ViewerComparator() {
			@Override
			public int category(Object element) {
				if (element instanceof TimeSpan) {
					String name = ((TimeSpan) element).name;
					if (name.equals(TimeSpan.TODAY)) {
						return 0;
					}
					if (name.equals(TimeSpan.YESTERDAY)) {
						return 1;
					}
					assert name.equals(TimeSpan.EARLIER);
					return 2;
				}
				return 0;
			}

			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof IDeltaDoc && e2 instanceof IDeltaDoc) {
					long time1 = ((IDeltaDoc) e1).getTimeLastOpened();
					long time2 = ((IDeltaDoc) e2).getTimeLastOpened();
					if (time1 == time2) {
						return 0;
					}
					return time1 > time2 ? -1 : 1; // newest first
				}
				// For group rows, the inherited compare ranks by category first.
				return super.compare(viewer, e1, e2);
			}
		});
	}

	/**
	 * Tooltips appear with no delay: fixed hints over the icon cells, otherwise the full path of a
	 * role cell, and none where getText returns null.
	 */
	private void installToolTips(final Tree tree) {
		tree.setToolTipText(""); //$NON-NLS-1$
		ToolTip toolTip = new DefaultToolTip(tree) {
			@Override
			protected String getText(Event event) {
				Column column = getColumnType(tree, event.x, event.y);
				if (column == null) {
					return getToolTipText(event);
				}
				switch (getColumnType(tree, event.x, event.y)) {
					case DELETE:
						return UIMsg.HistoryTree_deleteToolTip;
					case FAVORITE:
						return UIMsg.HistoryTree_favoriteToolTip;
					case RENAME:
						return UIMsg.HistoryTree_renameToolTip;
					default:
						return super.getText(event);
				}
			}

			@Override
			protected boolean shouldCreateToolTip(Event event) {
				if (!super.shouldCreateToolTip(event)) {
					return false;
				}
				if (getText(event) != null) {
					return true;
				}
				return false;
			}
		};
		toolTip.setPopupDelay(0);
	}

	/**
	 * Opens the document behind a document row. If it already has a view, the first one is
	 * activated on its site's page, or on the active page when the view has no site, and compare()
	 * runs when the document is modified. A document marked open without any view is logged and
	 * given a new one; otherwise a new view is opened. When closeShellOnSelect is set, the shell
	 * is disposed first.
	 */
	private void itemSelected(Widget item) {
		if (item != null && !item.isDisposed()) {
			Object data = item.getData();
			if (data instanceof IDeltaDoc) {
				if (!isDisposed() && closeShellOnSelect) {
					Shell shell = getShell();
					if (shell != null && !shell.isDisposed()) {
						shell.dispose();
					}
				}
				IViewBoss viewBoss = App.instance().viewBoss();
				IDeltaDoc input = (IDeltaDoc) data;
				if (input.getHasOpenView()) {
					List<DeltaView> views = viewBoss.viewsOnDoc(input.getId());
					if (!views.isEmpty()) {
						DeltaView deltaView = views.get(0);
						IWorkbenchPartSite site = deltaView.getSite();
						IWorkbenchPage activePage = null;
						if (site != null) {
							activePage = site.getPage();
						} else {
							activePage = UiUtil.getActivePage(null);
						}
						if (activePage != null) {
							activePage.activate(deltaView.getPart());
							if (input.isModified()) {
								deltaView.compare();
							}
						}
					} else {
						LOG.warn("An opened document without a view?");
						App.instance().viewBoss().viewDoc(input, true);
					}
				} else {
					App.instance().viewBoss().viewDoc(input, true);
				}
			}
		}
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		treeViewer.removeSelectionChangedListener(listener);
	}

	/**
	 * Sets the document's name and refreshes that row. Any exception is logged and not rethrown,
	 * leaving the old label. A non-empty name replaces the paths with the name in column 0.
	 */
	public void renameEntry(TreeItem treeItem, String name) {
		try {
			((IDeltaDoc) treeItem.getData()).setName(name);
			treeViewer.update(treeItem.getData(), null);
		} catch (Exception ex) {
			LOG.warn(ex.getLocalizedMessage());
		}
	}

	/**
	 * Splits the client width evenly among the path columns after the icon columns and the fixed
	 * time column. For 1000 px with three roles and a 120 px time column, the icons take 72,
	 * leaving 928; the paths get 808, or 269 px each, and the integer remainder goes unused. If
	 * the time column leaves no room, the paths share half of the rest. Nothing changes before the
	 * tree has a width or when the icons alone fill it.
	 */
	private void resizeColumns() {
		Tree tree = treeViewer.getTree();
		int width = tree.getClientArea().width;
		if (width <= 0) {
			return;
		}

		int iconColWidth = 0;
		for (Column col : Column.values()) {
			if (col != Column.TIME) {
				iconColWidth += col.width();
			}
		}
		int rest = width - iconColWidth;
		if (rest <= 0) {
			return;
		}

		int roleCount = Relation.roles(threeWay).size();
		int pathTotalWidth = rest - timeColWidth;

		// Ensure minimum widths for path columns
		if (pathTotalWidth <= 0) {
			pathTotalWidth = rest / 2;
		}

		int pathColumnWidth = pathTotalWidth / roleCount;

		// Resize all path columns
		for (int colIx = 0; colIx < roleCount; ++colIx) {
			TreeColumn column = tree.getColumn(colIx);
			column.setWidth(pathColumnWidth);

			// Save the width of the last column
			if (colIx == roleCount - 1) {
				uriColWidth = pathColumnWidth;
			}
		}

		// Resize time column to fixed width
		TreeColumn timeColumn = tree.getColumn(Column.index(Column.TIME, tree.getColumnCount()));
		timeColumn.setWidth(timeColWidth);
	}

	@Override
	public void setSelection(ISelection selection) {
		treeViewer.setSelection(selection);
	}

	/**
	 * Rebuilds only when the type actually changes.
	 */
	public void setType(FileType type) {
		if (this.type != type) {
			this.type = type;
			inputChanged();
		}
	}

	/**
	 * Single-column grid with no spacing, so the tree fills the composite apart from TREE_MARGIN
	 * on three sides.
	 */
	private void setupLayout() {
		GridLayout layout = new GridLayout(1, true);
		layout.horizontalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginLeft = TREE_MARGIN;
		layout.marginRight = TREE_MARGIN;
		layout.marginBottom = TREE_MARGIN;
		setLayout(layout);
	}

	/**
	 * Resizing is skipped until the viewer exists, as happens during construction.
	 */
	private void showThreeWay(boolean threeWay) {
		this.threeWay = threeWay;
		if (treeViewer != null) {
			resizeColumns();
		}
	}

	/**
	 * The fixed right-hand columns, each known by its distance from the last column (0 for the
	 * last), with a width and two icon kinds; role columns are not listed.
	 */
	enum Column {

		DELETE(1, 24, HistoryIcons.Kind.DELETE, null),
		FAVORITE(2, 24, HistoryIcons.Kind.FAVORITE_OFF,
				HistoryIcons.Kind.FAVORITE_ON),
		RENAME(0, 24, HistoryIcons.Kind.RENAME, null),
		TIME(3, 100, null, null);

		/**
		 * Converts a reverse index to a real one: with six columns, FAVORITE (reverse index 2) is
		 * at 6 - 2 - 1 = 3.
		 */
		public static int index(Column col, int colCount) {
			return colCount - col.reverseIndex() - 1;
		}

		private final HistoryIcons.Kind icon;
		private final int reverseIx;
		private final HistoryIcons.Kind selIcon;
		private final int width;

		Column(int reverseIx, int width, HistoryIcons.Kind icon, HistoryIcons.Kind selIcon) {
			this.reverseIx = reverseIx;
			this.width = width;
			this.selIcon = selIcon;
			this.icon = icon;
		}

		/**
		 * Uses the selected kind when selected is true and the plain kind otherwise, as a
		 * theme-aware image. A missing kind gives null, so DELETE and RENAME have no selected
		 * image and TIME has no image at all.
		 */
		public Image image(boolean selected) {
			HistoryIcons.Kind kind = selected ? selIcon : this.icon;
			return kind == null ? null : HistoryIcons.get(kind, false, ThemeBoss.INSTANCE.isEffectiveDarkTheme());
		}

		public int reverseIndex() {
			return reverseIx;
		}

		public int width() {
			return width;
		}
	}

	/**
	 * Reads the TimeSpan-to-list map set by inputChanged. Top-level elements are the map's keys,
	 * in no fixed order, which the comparator then sorts; documents have no children and no
	 * parent.
	 */
	private class HistoryTreeContentProvider implements ITreeContentProvider {

		/**
		 * Empties the outer class's entries set when the viewer disposes its provider.
		 */
		@Override
		public void dispose() {
			entries.clear();
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof TimeSpan) {
				@SuppressWarnings("unchecked")
				List<IDeltaDoc> tsEntries = (List<IDeltaDoc>) ((Map<?, ?>) treeViewer.getInput()).get(parentElement);
				if (tsEntries != null) {
					return tsEntries.toArray();
				}
			}
			return null;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			@SuppressWarnings("unchecked")
			Map<TimeSpan, List<IDeltaDoc>> input = (Map<TimeSpan, List<IDeltaDoc>>) inputElement;
			return input.keySet().toArray();
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof TimeSpan) {
				return treeViewer.getInput();
			}
			return null;
		}

		/**
		 * True only for a group whose list is non-empty; the time-span filter and
		 * getSelectedSessions both rely on this.
		 */
		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof TimeSpan) {
				@SuppressWarnings("unchecked")
				List<IDeltaDoc> tsEntries = (List<IDeltaDoc>) ((Map<?, ?>) treeViewer.getInput()).get(element);
				if (tsEntries != null && tsEntries.size() > 0) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
}
