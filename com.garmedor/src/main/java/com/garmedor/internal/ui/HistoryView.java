package com.garmedor.internal.ui;

import com.garmedor.App;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.interfaces.IColorProvider;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.theme.ThemeBoss;
import com.garmedor.ui.SearchFieldClearButton;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.actions.OrganizeHistoryAction;
import com.norvabex.io.FileType;
import com.norvabex.ui.controls.segmented.Segment;
import com.norvabex.ui.controls.segmented.SegmentSelectionMode;
import com.norvabex.ui.controls.segmented.SegmentTheme;
import com.norvabex.ui.controls.segmented.SegmentedControl;

import java.util.Arrays;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * shows the comparison history: in organize mode a single list with a folders / files switch,
 * otherwise folder and file columns, side by side when wide enough or switched when narrow.
 */
@SuppressWarnings("restriction")
public class HistoryView extends Composite {
	/**
	 * Width in pixels at or above which the folder and file columns are laid out side by side
	 * instead of behind the type switch.
	 */
	static final int SIDE_BY_SIDE_MIN_WIDTH = 640;

	private static final int GAP_BELOW_CONTROLS = 6;
	private static final int SEARCH_WIDTH = 220;
	private static final int COLUMN_GAP = 28;
	private static final String FOLDERS = "folders";
	private static final String FILES = "files";

	/**
	 * Fixed for the view's life; decides whether one list is built (organize) or two columns with
	 * labels and a second search field.
	 */
	private final boolean organize;
	private final SegmentedControl typeSwitch;
	private final Text search;
	private final Text fileSearch;
	private final int controlHeight;
	private final HistoryList folderList;
	private final HistoryList fileList;
	private final Label foldersLabel;
	private final Label filesLabel;
	private Font titleFont;
	private FileType shownType;
	private boolean sideBySide;

	public HistoryView(Composite parent, int style, FileType initialType, boolean organize) {
		this(parent, style, initialType, organize, null);
	}

	/**
	 * A null initialType falls back to folders. In organize mode fileList, fileSearch and both
	 * labels stay null, so code touching them must check organize or fileList first.
	 */
	public HistoryView(Composite parent, int style, FileType initialType, boolean organize, String sectionTitle) {
		super(parent, style);
		this.organize = organize;
		shownType = initialType == null ? FileType.FOLDER : initialType;

		setBackground(parent.getBackground());

		boolean dark = ThemeBoss.INSTANCE.isEffectiveDarkTheme();
		// Taken once and used as the header row height for the switch, search fields and labels,
		// so all three line up.
		controlHeight = SegmentedControl.regularControlHeight(this);

		// controls - search fields above both columns
		search = searchField();
		fileSearch = organize ? null : searchField();

		// pill switch *Folders / Files*
		typeSwitch = new SegmentedControl(this, SegmentTheme.TOOLBAR, SegmentSelectionMode.SINGLE);
		typeSwitch.setLightPalette(!dark);
		typeSwitch.setSegments(Arrays.asList(
			new Segment(FOLDERS, UIMsg.OrganizeHistoryDlg_btnFolders),
			new Segment(FILES, UIMsg.OrganizeHistoryDlg_btnFiles)
		));
		// Segment 0 is folders and segment 1 is files; this index mapping is repeated in the
		// listener and in setType.
		typeSwitch.setSelected(shownType == FileType.FILE ? 1 : 0, true);
		typeSwitch.setBorderColor(App.instance().themeBoss().getColorProvider(getDisplay()).getColor(IColorProvider.ColorId.ToolbarControlBorder));
		typeSwitch.setFixedHeight(controlHeight);

		if (organize) { // single list, rebuilt on type switch
			Composite well = new Composite(this, SWT.NONE);
			well.setLayout(new FillLayout());
			folderList = new HistoryList(well, shownType, host(), HistoryList.Mode.ORGANIZE);
			fileList = null;
			foldersLabel = null;
			filesLabel = null;
		} else { // both columns built, drawn side by side or switched wide<->narrow
			foldersLabel = sectionLabel("Recent folder comparisons");
			filesLabel = sectionLabel("Recent file comparisons");
			folderList = new HistoryList(this, FileType.FOLDER, host(), HistoryList.Mode.EMBEDDED);
			fileList = new HistoryList(this, FileType.FILE, host(), HistoryList.Mode.EMBEDDED);
		}

		// event handling - type switch (radio and deselect)
		typeSwitch.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				// Any event whose data is not the files segment is treated as folders. With detail
				// NONE the click came from deselecting, so the clicked segment is reselected to
				// keep one always chosen.
				int ix = e.data == typeSwitch.getSegments().get(1) ? 1 : 0;
				if (e.detail == SWT.NONE) {
					typeSwitch.setSelected(ix, true);
				}
				// The other segment is cleared explicitly so the switch behaves like a radio pair.
				typeSwitch.setSelected(1 - ix, false);
				showType(ix == 1 ? FileType.FILE : FileType.FOLDER);
			}
		});
		// event handling - search fields
		search.addModifyListener(e -> folderList.setFilter(search.getText()));
		if (fileSearch != null) {
			fileSearch.addModifyListener(e -> fileList.setFilter(fileSearch.getText()));
		}

		setLayout(new ViewLayout());
		// titleFont is created by this view in sectionLabel and is not owned by the labels, so it
		// is released here.
		addDisposeListener(e -> {
			if (titleFont != null) {
				titleFont.dispose();
			}
		});
	}

	private Text searchField() {
		Text text = new Text(this, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		SearchFieldClearButton.install(text, () -> text.setText(""));
		text.addListener(SWT.DefaultSelection, e -> {
			// clear the field when the cancel icon is pressed
			if (e.detail == SWT.ICON_CANCEL) {
				text.setText("");
			}
		});
		return text;
	}

	private Label sectionLabel(String titleKey) {
		Label label = new Label(this, SWT.NONE);
		label.setText(titleKey);
		label.setBackground(getBackground());
		// One bold font is shared by both section labels; only the first call creates it.
		if (titleFont == null) {
			FontData fd = label.getFont().getFontData()[0];
			fd.setStyle(SWT.BOLD);
			titleFont = new Font(getDisplay(), fd);
		}
		label.setFont(titleFont);
		return label;
	}

	private void showType(FileType type) {
		shownType = type;
		// Writes the files-or-folders choice to global preferences on every switch, including
		// calls from setType.
		PrefUtil.getGlobalPrefs().setValue(PrefKey.C_ORGANIZE_FILE_SESSIONS.toString(), type == FileType.FILE);
		if (organize) {
			folderList.setType(type);
		} else {
			// In column mode both lists already exist; relayout just swaps which one is visible
			// when narrow.
			layout(true);
		}
	}

	/**
	 * dialog helper - caret into the search field.
	 */
	public void focusSearch() {
		search.setFocus();
	}

	// Layout

	private final class ViewLayout extends Layout {
		/**
		 * Hints of SWT.DEFAULT mean no constraint. With two columns, e.g. lists 200 and 250 wide give 200 +
		 * 250 + 28 = 478, raised to the 640 minimum.
		 */
		@Override protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			int header = controlHeight;
			Point folderSize = folderList.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			int width = folderSize.x;
			int listHeight = folderSize.y;
			if (fileList != null) {
				Point fileSize = fileList.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				width = Math.max(SIDE_BY_SIDE_MIN_WIDTH, folderSize.x + fileSize.x + COLUMN_GAP);
				listHeight = Math.max(folderSize.y, fileSize.y);
			}
			return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : header + GAP_BELOW_CONTROLS + listHeight);
		}

		@Override protected void layout(Composite composite, boolean flushCache) {
			Rectangle area = composite.getClientArea();
			Point switchSize = typeSwitch.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			int header = controlHeight;
			int listY = area.y + header + GAP_BELOW_CONTROLS;
			// Clamped at 0 so a client area shorter than the header never yields a negative list
			// height.
			int listH = Math.max(0, area.y + area.height - listY);
			// Recomputed on every layout; getHistoryList reads it to pick the visible list.
			sideBySide = fileList != null && area.width >= SIDE_BY_SIDE_MIN_WIDTH;

			if (sideBySide) {
				typeSwitch.setVisible(false); // both sections visible, no type means no mode switch needed
				// e.g. width 700: colW = (700 - 28) / 2 = 336, right column starts at 364 and is
				// 336 wide; with odd widths any remainder goes to the right column.
				int colW = (area.width - COLUMN_GAP) / 2;
				int rightX = area.x + colW + COLUMN_GAP;
				int rightW = area.width - colW - COLUMN_GAP;
				placeLabel(foldersLabel, area.x, area.y, header);
				placeLabel(filesLabel, rightX, area.y, header);
				placeSearch(search, area.x, colW, area.y, header);
				placeSearch(fileSearch, rightX, rightW, area.y, header);
				foldersLabel.setVisible(true);
				filesLabel.setVisible(true);
				search.setVisible(true);
				fileSearch.setVisible(true);
				folderList.setVisible(true);
				fileList.setVisible(true);
				folderList.setBounds(area.x, listY, colW, listH);
				fileList.setBounds(rightX, listY, rightW, listH);
			} else {
				typeSwitch.setVisible(true);
				typeSwitch.setBounds(area.x, area.y + (header - switchSize.y) / 2, switchSize.x, switchSize.y);
				if (fileList == null) { // organize does NOT own files
					placeSearch(search, area.x, area.width, area.y, header);
					// In organize mode the list sits inside its own FillLayout composite, so that
					// composite gets the bounds.
					folderList.getParent().setBounds(area.x, listY, area.width, listH);
				} else {
					foldersLabel.setVisible(false);
					filesLabel.setVisible(false);
					boolean files = shownType == FileType.FILE;
					search.setVisible(!files);
					fileSearch.setVisible(files);
					placeSearch(files ? fileSearch : search, area.x, area.width, area.y, header);
					folderList.setVisible(!files);
					fileList.setVisible(files);
					(files ? fileList : folderList).setBounds(area.x, listY, area.width, listH);
				}
			}
		}

		private void placeSearch(Text field, int x, int w, int y, int header) {
			// Half the available width, kept between 120 and 220 and right-aligned; e.g. w = 336
			// gives 168.
			int width = Math.min(SEARCH_WIDTH, Math.max(120, w / 2));
			field.setBounds(x + w - width, y, width, header);
		}

		private void placeLabel(Label label, int x, int y, int header) {
			Point size = label.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			label.setBounds(x + 2, y + (header - size.y) / 2, size.x, size.y);
		}
	}

	// Host

	private static HistoryList.Host host() {
		return new HistoryList.Host() {
			@Override public void open(IDeltaDoc doc) {
				App.instance().viewBoss().viewDoc(doc, true);
			}
			@Override public void manageHistory() {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window != null) {
					new OrganizeHistoryAction(window).run();
				}
			}
		};
	}

	// HistoryList proxies

	/**
	 * the list that currently owns display (folder or files column).
	 * @return the list that currently owns display (folder or files column)
	 */
	public HistoryList getHistoryList() {
		// Only in narrow column mode with files shown is the file list returned; side by side and
		// organize mode return the folder list.
		return fileList != null && shownType == FileType.FILE && !sideBySide ? fileList : folderList;
	}

	/**
	 * select listener api proxies target folder list
	 * @param listener listener
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// The proxies below always go to folderList, which in column mode is the folder column
		// even while the file column is shown.
		folderList.addSelectionChangedListener(listener);
	}

	/**
	 * removes selection listener from the folder list.
	 * @param listener listener
	 */
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		folderList.removeSelectionChangedListener(listener);
	}

	/**
	 * delegate
	 * @return selection
	 */
	public ISelection getSelection() {
		return folderList.getSelection();
	}

	/**
	 * delegate
	 * @return structured selection
	 */
	public IStructuredSelection getStructuredSelection() {
		return folderList.getStructuredSelection();
	}

	/**
	 * delegate
	 * @param selection selection
	 */
	public void setSelection(ISelection selection) {
		folderList.setSelection(selection);
	}

	/**
	 * delegate
	 * @return selected sessions
	 */
	public Set<IDeltaDoc> getSelectedSessions() {
		return folderList.getSelectedSessions();
	}

	/**
	 * selected session inline rename
	 */
	public void editSelectedTreeItem() {
		folderList.renameSelected();
	}

	/**
	 * delete button - remove selected session(s)
	 */
	public void deleteSelectedSessions() {
		folderList.deleteSelectedSessions();
	}

	/**
	 * dialogs prompt helper - displayed sessions currently in a view/select
	 * @return sessions
	 */
	public Set<IDeltaDoc> getListedSessions() {
		return folderList.listedSessions();
	}

	/**
	 * dialogs prompt delegate
	 * @param sessions sessions
	 */
	public void deleteSessions(Set<IDeltaDoc> sessions) {
		folderList.deleteSessions(sessions);
	}

	/**
	 * @return the type of the folder list
	 */
	public FileType getShownType() {
		// Reads the list's own type, not shownType; in column mode the folder list stays FOLDER.
		return folderList.getType();
	}

	/**
	 * @return the filter text of the folder list
	 */
	public String getSearchText() {
		return folderList.getFilter();
	}

	/**
	 * selects and persists the chosen type (folders / files).
	 *
	 * @param type type
	 */
	public void setType(FileType type) {
		// A null type is ignored. Both segments are set explicitly because setSelected on one does
		// not clear the other.
		if (type != null) {
			typeSwitch.setSelected(type == FileType.FILE ? 1 : 0, true);
			typeSwitch.setSelected(type == FileType.FILE ? 0 : 1, false);
			showType(type);
		}
	}
}
