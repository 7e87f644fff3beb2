/*
 * Shows the sessions of one file type in a tree grouped under Today, Yesterday and Earlier
 * branches, with a search field, three role columns and three icon columns for favorite, delete
 * and rename. inputChanged loads sessions from the session boss, sorts them into time spans with
 * createTimeSpans and findTimeSpan, orders each group newest first with addSession, and sets the
 * resulting map as viewer input, which the content provider reads back through getInput. Mouse
 * listeners show icons on the hovered row, and clicks on icon columns toggle favorite, delete, or
 * start an inline rename. Selecting a session opens it and disposes the shell. The threeWay,
 * mouseDown and canLaunch fields are shared between the listeners, label provider and resize code.
 * The constructor's order matters: createTreeViewer builds treeFilter before createSearchControl
 * uses it, and inputChanged runs last.
 */
package com.garmedor.internal.ui;

import com.garmedor.App;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Role;
import com.garmedor.interfaces.ISessionBoss;
import com.garmedor.resources.FileResource;
import com.garmedor.sessions.ISession;
import com.garmedor.sessions.Session;
import com.garmedor.sessions.SessionTreeFilter;
import com.garmedor.structure.TreeUtil;
import com.garmedor.ui.UIMsg;
import com.norvabex.StringUtil;
import com.norvabex.io.FileType;
import com.norvabex.io.FileUtil;
import com.norvabex.util.OS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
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
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class SessionTree extends Composite implements ISelectionProvider
	{
	/**
	 * Base width of the role columns: FIRST gets COLUMN_PADDING added and the others have it
	 * subtracted, so off OSX the widths start at 410, 250 and 250.
	 */
	public static final int URI_COLUMN_WIDTH = 330;

	private static final int COLUMN_PADDING = OS.OSX ? 70 : 80;
	/**
	 * Data key under which each role column stores its Role; icon columns store none, and the
	 * label provider uses that null to tell them apart.
	 */
	private static final String ROLE_KEY = SessionTree.class.getName() + ".role";
	private static final int SEARCH_MARGIN = (OS.COCOA ? 2 : 0);
	/**
	 * Row count used both for the preferred height in computeSize and as the threshold for showing
	 * the vertical scroll bar in inputChanged.
	 */
	private static final int VISIBLE_ITEM_COUNT = 16;

	/**
	 * Cleared after a click on an icon column, and after any click that is not a left click, so
	 * widgetSelected does not open a session; the next left click outside the icon columns sets it
	 * again.
	 */
	private boolean canLaunch = true;
	/**
	 * While true the label provider draws every icon column, not just filled favorites.
	 */
	private boolean mouseDown = false;
	/**
	 * When true a plain selection never opens a session; only a default selection (double-click or
	 * Enter) does.
	 */
	private final boolean organize;
	/**
	 * Replaced by a fresh list from the session boss on every inputChanged call.
	 */
	private List<ISession> sessions;
	/**
	 * Whether the ancestor column is given width; it starts true and changes only through
	 * showAncestorColumn.
	 */
	private boolean threeWay = true;
	private SessionTreeFilter treeFilter;
	private TreeViewer treeViewer;
	private FileType type;
	/**
	 * Width of the SECOND column after the last resize, used by getColumnText to ellipsize URIs.
	 */
	private int uriColWidth = URI_COLUMN_WIDTH;

	public SessionTree(Composite parent, int style, FileType type, boolean organize)
		{
		// A border is always added to whatever style the caller passes.
		super(parent, style | SWT.BORDER);
		setupLayout();
		this.type = type;
		this.organize = organize;
		sessions = new ArrayList<>();
		// Must run before createSearchControl, because it creates treeFilter.
		createTreeViewer(style);
		Color bgColor = getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		setBackground(bgColor);
		createSearchControl(bgColor);
		// Fills the tree only once the viewer, providers and search field exist.
		inputChanged();
		}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener)
		{
		treeViewer.addSelectionChangedListener(listener);
		}

	/**
	 * Calculates the size of the editor to use based on the column sizes
	 * @return a {@code Point} containing the calculated cell editor size
	 */
	private Point calculateCellEditorSize()
		{
		Tree tree = treeViewer.getTree();
		int width = 0;
		// Only the first Role.count() columns are role columns, because createTreeViewer adds them
		// before the icon columns.
		for (int colIx = 0; colIx < Role.count(); colIx++)
			{
			TreeColumn column = tree.getColumn(colIx);
			Role role = (Role)column.getData(ROLE_KEY);
			// The ancestor column counts only in three-way mode; otherwise resizeColumns has
			// already set its width to 0.
			if (threeWay || role != Role.ANCESTOR)
				{
				width += column.getWidth();
				}
			}

		// remove width of favorite & delete column & fudge
		int fudge = Column.FAVORITE.width() * 2 + (OS.OSX ? 0 : OS.WIN ? 8 : 6);
		return new Point(width - fudge, tree.getItemHeight());
		}

	/**
	 * Clears the images in the tree viewer, except for: <br/>
	 * <ul>
	 * <li>On the provided item.
	 * <li>On the favorite column, where it will display the "on" image if the session is marked as a favorite.
	 * @param item exception to the rule where the item will NOT have it's image cleared
	 */
	private void clearItemImages(TreeItem item)
		{
		Tree tree = treeViewer.getTree();
		// When item is null every row has its images cleared.
		List<TreeItem> items = TreeUtil.getItems(tree, true);
		for (TreeItem treeItem : items)
			{
			if (treeItem != item)
				{
				for (Column column : Column.values())
					{
					int colIx = column.index();
					// Favorites keep their filled icon even when the row is not hovered, so
					// favorite status stays visible.
					if (column == Column.FAVORITE)
						{
						if (treeItem != null)
							{
							Object data = treeItem.getData();
							if (data instanceof Session)
								{
								boolean favorite = ((Session)data).isFavorite();
								treeItem.setImage(colIx, favorite ? column.imageOn() : null);
								}
							}
						}
					else
						{
						treeItem.setImage(colIx, null);
						}
					}
				}
			}
		}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed)
		{
		Point size = super.computeSize(wHint, hHint, changed);
		// computeSize can run from the superclass constructor before treeViewer is assigned, so
		// the extra sizing is skipped then.
		if (treeViewer != null)
			{
			if (hHint == SWT.DEFAULT)
				{
				Tree tree = treeViewer.getTree();
				// For example, with an item height of 20 and a border width of 1, the height is 2
				// + 16 * 20 = 322.
				size.y = tree.getBorderWidth() * 2 + (VISIBLE_ITEM_COUNT * tree.getItemHeight());
				}
			if (wHint == SWT.DEFAULT)
				{
				int preferredWidth = 990;
				if (size.x < preferredWidth)
					size.x = preferredWidth;
				}
			}
		return size;
		}

	private void createSearchControl(Color bgColor)
		{
		// add search control & toolbar
		Text txtSearch = new Text(this, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.CANCEL);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.verticalIndent = SEARCH_MARGIN;
		txtSearch.setLayoutData(gridData);
		ToolBarManager toolBar = new ToolBarManager(SWT.FLAT);
		// only add a toolbar when the native search field has no cancel button
		if ((txtSearch.getStyle() & SWT.CANCEL) == 0)
			{
			ToolBar tb = toolBar.createControl(this);
			tb.setBackground(bgColor);
			gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
			gridData.verticalIndent = 0;
			tb.setLayoutData(gridData);
			}
		// The toolbar manager is passed whether or not its control was created above.
		treeFilter.connectSearchControl(toolBar, txtSearch, true);
		}

	private void createTreeViewer(int style)
		{
		Tree tree = new Tree(this, style | SWT.FULL_SELECTION | SWT.MULTI);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		// Off OSX the tree spans both layout columns under the search field and toolbar row.
		gridData.horizontalSpan = OS.OSX ? 1 : 2;
		tree.setLayoutData(gridData);
		tree.getHorizontalBar().setVisible(false);
		tree.setHeaderVisible(true);

		// This order gives FIRST, ANCESTOR and SECOND the indices 0, 1 and 2. The Column enum's
		// indices 3, 4 and 5 depend on the favorite, delete and rename columns being added next,
		// in that order.
		List<Role> roles = Arrays.asList(Role.FIRST, Role.ANCESTOR, Role.SECOND);
		for (Role role : roles)
			{
			TreeColumn column = new TreeColumn(tree, SWT.LEFT);
			column.setData(ROLE_KEY, role);
			column.setText(role.displayName());
			column.setWidth(role == Role.FIRST ? URI_COLUMN_WIDTH + COLUMN_PADDING : URI_COLUMN_WIDTH - COLUMN_PADDING);
			}

		// add favorite column
		TreeColumn column = new TreeColumn(tree, SWT.LEFT);
		column.setWidth(Column.FAVORITE.width());
		// Header icons are set everywhere except Windows.
		if (!OS.WIN)
			column.setImage(Column.FAVORITE.imageOff());

		// add delete column
		column = new TreeColumn(tree, SWT.LEFT);
		column.setWidth(Column.DELETE.width());
		if (!OS.WIN)
			column.setImage(Column.DELETE.imageOn());

		// add rename column
		column = new TreeColumn(tree, SWT.LEFT);
		column.setWidth(Column.RENAME.width());
		if (!OS.WIN)
			column.setImage(Column.RENAME.imageOn());

		// Forces a repaint right after each expand or collapse, so the change shows at once.
		treeViewer = new TreeViewer(tree)
			{
			@Override
			protected void setExpanded(Item node, boolean expand)
				{
				super.setExpanded(node, expand);
				getControl().update();
				}

			};
		treeViewer.setContentProvider(new SessionTreeContentProvider());
		treeViewer.setLabelProvider(new SessionTreeLabelProvider());
		// Hides time-span branches that have no sessions.
		treeViewer.addFilter(new TimeSpanViewerFilter());

		// At this point sessions is still the empty list created in the constructor.
		treeFilter = new SessionTreeFilter(treeViewer, UIMsg.SessionTree_searchToolTip,
			App.instance().sessionBoss().isThreeWay(sessions));
		installToolTips(tree);
		installListeners(tree);
		installCellEditors();
		installSorter();
		}

	/**
	 * Removes the sessions from the boss and from the local list. inputChanged then reloads from
	 * the boss, and the final clear removes hover icons left on the remaining rows. The local
	 * variable shadows the field.
	 */
	public void deleteSelectedSessions()
		{
		List<ISession> sessions = getSelectedSessions();
		App.instance().sessionBoss().removeAll(sessions);
		this.sessions.removeAll(sessions);
		inputChanged();
		clearItemImages(null);
		}

	public void editSelectedTreeItem()
		{
		// Needs at least one selected session, because get(0) throws on an empty list. If a branch
		// is selected first, its first session is edited.
		treeViewer.editElement(getSelectedSessions().get(0), 0);
		}

	/**
	 * Returns the icon column under the point, or null for role columns, branch rows and space
	 * with no row. It finds the hit item's row among the visible elements, then tests the bounds
	 * of each icon column.
	 */
	private Column getColumnType(Tree tree, int x, int y)
		{
		Object[] elements = TreeUtil.getViewableElements(tree);
		Point hitRowColumn = new Point(-1, -1);
		TreeItem hitItem = tree.getItem(new Point(x, y));
		if (hitItem == null)
			return null;
		for (int itemRow = 0; itemRow < elements.length; itemRow++)
			{
			Object element = elements[itemRow];
			// skip branch items
			if (element instanceof TimeSpan)
				continue;
			if (element.equals(hitItem.getData()))
				{
				for (Column column : Column.values())
					{
					Rectangle bounds = hitItem.getBounds(column.index());
					if (bounds.contains(x, y))
						{
						hitRowColumn.x = itemRow;
						hitRowColumn.y = 2;
						return column;
						}
					}
				}
			}
		return null;
		}

	private Image getFavoriteImage(boolean on)
		{
		return on ? ImageCache.getImage(ImageConst.FAVORITE_ON) : ImageCache.getImage(ImageConst.FAVORITE_OFF);
		}

	/**
	 * A selected branch contributes all of its sessions. A session selected on its own is added
	 * only if it is not already in the list, so selecting a branch and one of its rows yields each
	 * session once when the branch comes first.
	 */
	public List<ISession> getSelectedSessions()
		{
		IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
		List<Object> elements = selection.toList();

		ITreeContentProvider treeModel = (ITreeContentProvider)treeViewer.getContentProvider();
		List<ISession> sessions = new ArrayList<>();
		for (Object element : elements)
			{
			if (treeModel.hasChildren(element))
				{
				Object[] children = treeModel.getChildren(element);
				for (Object child : children)
					{
					sessions.add((ISession)child);
					}
				continue;
				}
			if (!sessions.contains(element))
				sessions.add((ISession)element);
			}
		return sessions;
		}

	@Override
	public ISelection getSelection()
		{
		return treeViewer.getSelection();
		}

	public IStructuredSelection getStructuredSelection()
		{
		return (IStructuredSelection)treeViewer.getSelection();
		}

	/**
	 * Finds the column under event.x by its cell bounds. Only columns below FAVORITE's index 3,
	 * which are the role columns, produce a tooltip, namely the session's URI. Every other case
	 * returns null.
	 */
	private String getToolTipText(Event event)
		{
		Tree tree = treeViewer.getTree();
		if (event.widget == tree)
			{
			TreeItem item = tree.getItem(new Point(event.x, event.y));
			if (item != null)
				{
				Object element = item.getData();
				if (element != null)
					{
					int colIx = -1;
					int colCount = tree.getColumnCount();
					for (int _colIx = 0; _colIx < colCount; _colIx++)
						{
						Rectangle bounds = item.getBounds(_colIx);
						if (bounds.x <= event.x && event.x < bounds.x + bounds.width)
							{
							colIx = _colIx;
							break;
							}
						}
					if ((colIx >= 0) && (colIx < Column.FAVORITE.index()))
						return ((SessionTreeLabelProvider)treeViewer.getLabelProvider())
								.getColumnToolTipText(element, colIx);
					}
				}
			}
		return null;
		}

	private void inputChanged()
		{
		ISessionBoss sessionBoss = App.instance().sessionBoss();
		sessions = sessionBoss.getAll(type, false);
		// With fewer sessions than the rows the control sizes itself for, the vertical bar is
		// hidden. It is shown again here when the count rises.
		if (sessions.size() < VISIBLE_ITEM_COUNT)
			treeViewer.getTree().getVerticalBar().setVisible(false);
		else
			treeViewer.getTree().getVerticalBar().setVisible(true);
		// Sessions whose date falls in no span, such as a future date, are left out of the map.
		Map<TimeSpan, List<ISession>> ts2Sessions = new HashMap<>();
		List<TimeSpan> timeSpans = createTimeSpans();
		for (ISession session : sessions)
			{
			TimeSpan timeSpan = findTimeSpan(timeSpans, session.date());
			if (timeSpan == null)
				continue;
			List<ISession> tsSessions = ts2Sessions.get(timeSpan);
			if (tsSessions == null)
				{
				tsSessions = new ArrayList<ISession>();
				ts2Sessions.put(timeSpan, tsSessions);
				}
			// Keeps each group ordered newest first as sessions are added.
			addSession(tsSessions, session);
			}

		// Runs before setInput, so column widths match the mode before the labels are computed.
		showAncestorColumn(sessionBoss.isThreeWay(sessions));
		treeViewer.setInput(ts2Sessions);
		// Every time-span branch is opened after each reload.
		treeViewer.expandAll();
		}

	private void installCellEditors()
		{
		// Every element may be renamed. The current value is the session name. JFace passes modify
		// the TreeItem rather than the session, which is why it is cast to TreeItem.
		treeViewer.setCellModifier(new ICellModifier()
			{
				@Override
				public boolean canModify(Object element, String property)
					{
					return true;
					}

				@Override
				public Object getValue(Object element, String property)
					{
					return ((Session)element).getName();
					}

				@Override
				public void modify(Object element, String property, Object value)
					{
					renameSession((TreeItem)element, value.toString());
					}
			});
		// A single unnamed property, so only column 0 has an editor.
		String[] columnNames = new String[1];
		treeViewer.setColumnProperties(columnNames);

		// The editor is stretched across the visible role columns, using calculateCellEditorSize,
		// so a rename field is not limited to the first column.
		TextCellEditor textEditor = new TextCellEditor(treeViewer.getTree(), SWT.BORDER)
			{
				@Override
				public LayoutData getLayoutData()
					{
					LayoutData layoutData = new LayoutData();
					Control control = getControl();
					if (control != null)
						{
						Point size = calculateCellEditorSize();
						layoutData.minimumWidth = size.x;
						layoutData.minimumHeight = size.y + (OS.CARBON ? 10 : 2);
						}
					return layoutData;
					}
			};
		CellEditor[] cellEditors = new CellEditor[columnNames.length];
		cellEditors[0] = textEditor;
		treeViewer.setCellEditors(cellEditors);

		// Only programmatic activation opens the editor, so clicks never start editing. Renaming
		// begins only through editElement, called from the context menu or the rename icon.
		ColumnViewerEditorActivationStrategy strategy = new ColumnViewerEditorActivationStrategy(treeViewer)
			{
				@Override
				protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event)
					{
					if (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC)
						return true;
					return false;
					}
			};
		TreeViewerEditor.create(treeViewer, strategy, ColumnViewerEditor.DEFAULT);
		}

	private void installContextMenu()
		{
		Menu menu = new Menu(treeViewer.getControl());
		final MenuItem renameMenu = new MenuItem(menu, SWT.PUSH);
		renameMenu.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
					{
					editSelectedTreeItem();
					}
			});
		renameMenu.setText(UIMsg.OrganizeSessionsDialog_Buttons_rename);
		final MenuItem deleteMenu = new MenuItem(menu, SWT.PUSH);
		deleteMenu.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
					{
					deleteSelectedSessions();
					}
			});
		deleteMenu.setText(UIMsg.OrganizeSessionsDialog_Buttons_delete);
		menu.addMenuListener(new MenuAdapter()
			{
				@Override
				public void menuShown(MenuEvent e)
					{
					IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
					// Rename needs a session as the first selected element, not a branch. Delete
					// needs at least one session, and a selected branch counts through its
					// children.
					renameMenu.setEnabled(selection.getFirstElement() instanceof Session);
					deleteMenu.setEnabled(getSelectedSessions().size() > 0);
					}
			});
		treeViewer.getTree().setMenu(menu);
		}

	private void installListeners(final Tree tree)
		{
		// handle mouse & resize events
		Listener treeListener = new Listener()
			{
				@Override
				public void handleEvent(Event event)
					{
					switch (event.type)
						{
						case SWT.MouseDown:
							// A non-null column type means the click landed on an icon cell of a
							// session row.
							Column columnType = getColumnType(tree, event.x, event.y);
							if (columnType != null)
								{
								TreeItem item = (TreeItem)event.item;
								if (item == null)
									item = tree.getItem(new Point(event.x, event.y));
								if (item != null)
									{
									// clear any images, and no need to refresh
									// yet
									clearItemImages(item);
									// mouseDown makes the label provider draw attribute icons when
									// rows are refreshed after a click. It is reset once the click
									// has been handled.
									mouseDown = true;
									if (columnType == Column.FAVORITE)
										{
										// The favorite flag is flipped and the cell icon is
										// updated at once, without a viewer refresh.
										Session session = (Session)item.getData();
										session.setFavorite(!session.isFavorite());
										item.setImage(Column.FAVORITE.index(),
											getFavoriteImage(session.isFavorite()));
										}
									else if (columnType == Column.DELETE)
										{
										// Delete acts on the whole current selection when it
										// includes the clicked row, else on the clicked row alone.
										if (!Arrays.asList(tree.getSelection()).contains(item))
											tree.setSelection(item);
										deleteSelectedSessions();
										}
									else if (columnType == Column.RENAME)
										{
										// Starts the inline rename on the clicked row, even if it
										// is not selected.
										treeViewer.editElement(item.getData(), 0);
										}
									else
										{
										mouseDown = false;
										}
									mouseDown = false;
									// Stops widgetSelected from opening the session for this
									// click.
									canLaunch = false;
									}
								}
							else
								{
								// only a left click may launch a session
								canLaunch = (event.button == 1);
								}
							break;
						case SWT.MouseMove:
							TreeItem item = (TreeItem)event.item;
							if (item == null)
								{
								item = tree.getItem(new Point(event.x, event.y));
								}
							if (item != null)
								{
								// Branch rows get no hover icons. On a session row every icon
								// column is shown (favorites filled, others outlined), and then
								// all other rows are cleared.
								Object data = item.getData();
								if (data instanceof Session)
									{
									Session session = (Session)data;
									for (Column column : Column.values())
										{
										if (column == Column.FAVORITE)
											{
											item.setImage(column.index(),
												session.isFavorite() ? column.imageOn() : column.imageOff());
											}
										else
											{
											item.setImage(column.index(), column.imageOn());
											}
										}
									// clear any images, and no need to refresh yet
									clearItemImages(item);
									}
								}
							break;
						case SWT.MouseExit:
							// Leaving the tree removes all hover icons but keeps the icons that
							// mark favorites.
							clearItemImages(null);
							break;
						case SWT.Resize:
							// Column widths follow the tree's client area each time it is resized.
							resizeColumns();
							break;
						}
					}
			};
		tree.addListener(SWT.MouseDown, treeListener);
		tree.addListener(SWT.MouseMove, treeListener);
		tree.addListener(SWT.MouseExit, treeListener);
		tree.addListener(SWT.Resize, treeListener);

		// expand/collapse
		treeViewer.addDoubleClickListener(new IDoubleClickListener()
			{
				@Override
				public void doubleClick(DoubleClickEvent event)
					{
					Object element = ((IStructuredSelection)event.getSelection()).getFirstElement();

					// Double-clicking a branch toggles it. Double-clicking a session instead
					// reaches widgetDefaultSelected and opens it, even while organizing.
					if (element instanceof TimeSpan)
						{
						boolean expanded = treeViewer.getExpandedState(element);
						treeViewer.setExpandedState(element, !expanded);
						treeViewer.getControl().update();
						}
					}
			});

		tree.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetDefaultSelected(SelectionEvent e)
					{
					// A default selection opens every selected item, regardless of canLaunch or
					// organize.
					for (TreeItem item : tree.getSelection())
						{
						itemSelected(item);
						}
					}

				@Override
				public void widgetSelected(SelectionEvent e)
					{
					// a plain selection never launches while organizing
					if (organize)
						{
						// nothing to do
						return;
						}

					if (canLaunch)
						{
						for (TreeItem item : tree.getSelection())
							{
							itemSelected(item);
							}
						}
					}
			});

		installContextMenu();
		}

	private void installSorter()
		{
		treeViewer.setComparator(new ViewerComparator()
			{
				@Override
				public int category(Object element)
					{
					// Branches sort as Today (0), Yesterday (1), Earlier (2). Sessions all get
					// category 0 and are only compared with their siblings.
					if (element instanceof TimeSpan)
						{
						String name = ((TimeSpan)element).name;
						if (name.equals(TimeSpan.TODAY))
							return 0;
						else if (name.equals(TimeSpan.YESTERDAY))
							return 1;
						assert name.equals(TimeSpan.EARLIER);
						return 2;
						}
					return 0;
					}

				@Override
				public int compare(Viewer viewer, Object e1, Object e2)
					{
					// Newer sessions come first: dates 2000 and 1000 compare as -1, so the session
					// dated 2000 is placed above. Anything else falls back to the default label
					// comparison.
					if ((e1 instanceof Session) && (e2 instanceof Session))
						{
						long time1 = ((Session)e1).date();
						long time2 = ((Session)e2).date();
						if (time1 == time2)
							return 0;
						else if (time1 > time2)
							return -1;
						else
							return 1;
						}
					return super.compare(viewer, e1, e2);
					}
			});
		}

	private void installToolTips(final Tree tree)
		{
		// setup tree tooltips
		tree.setToolTipText("");
		DefaultToolTip toolTip = new DefaultToolTip(tree)
			{
				@Override
				protected String getText(Event event)
					{
					// Icon columns get fixed tooltip text; elsewhere the text comes from
					// getToolTipText, which may be null.
					Column column = getColumnType(tree, event.x, event.y);
					if (column == null)
						{
						return getToolTipText(event);
						}
					else
						{
						switch (getColumnType(tree, event.x, event.y))
							{
							case DELETE:
								return UIMsg.SessionTree_deleteToolTip;
							case FAVORITE:
								return UIMsg.SessionTree_favoriteToolTip;
							case RENAME:
								return UIMsg.SessionTree_renameToolTip;
							default:
								}
						}
					return super.getText(event);
					}

				@Override
				protected boolean shouldCreateToolTip(Event event)
					{
					// A null text means no tooltip is shown.
					if (!super.shouldCreateToolTip(event))
						return false;
					// do not create an empty tooltip
					if (getText(event) != null)
						return true;
					return false;
					}
			};
		// The tooltip appears with no delay.
		toolTip.setPopupDelay(0);
		}

	private void itemSelected(Widget item)
		{
		if (item == null || item.isDisposed())
			return;
		// The data is read before the shell is disposed, since disposing the shell also disposes
		// the item.
		Object data = item.getData();
		if (data instanceof Session)
			{
			if (!SessionTree.this.isDisposed())
				{
				Shell shell = getShell();
				shell.dispose();
				}
			Session session = (Session)data;
			// The session is opened after its dialog shell has been closed.
			App.instance().mvcBoss().createMvc(session);
			}
		}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener)
		{
		treeViewer.removeSelectionChangedListener(listener);
		}

	public void renameSession(TreeItem treeItem, String name)
		{
		((Session)treeItem.getData()).setName(name);
		// Passing null properties refreshes the whole row. A named session then shows its name in
		// column 0 and nothing in the other role columns.
		treeViewer.update(treeItem.getData(), null);
		}

	/**
	 * Resizes the role columns to fill the tree's client area, hiding the ancestor column when not showing a
	 * three-way comparison.
	 */
	private void resizeColumns()
		{
		Tree tree = treeViewer.getTree();
		// No resizing is done while the tree has no width, for example before it is laid out.
		int treeWidth = tree.getClientArea().width;
		if (treeWidth <= 0)
			return;

		// get column sizes
		int colCount = tree.getColumnCount();
		int attrColCount = Column.values().length;
		// Example: with a width of 1000, 6 columns and 3 icon columns, three-way mode gives (1000
		// - 72) / 3 = 309, so FIRST gets 329 and ANCESTOR and SECOND get 289. In two-way mode it
		// gives 928 / 2 = 464, minus 1 on Cocoa.
		int colWidth = (treeWidth - (attrColCount * Column.FAVORITE.width()))
				/ (colCount - (threeWay ? 0 : 1) - attrColCount) - (OS.COCOA && !threeWay ? 1 : 0);

		// set column widths
		for (int colIx = 0; colIx < Role.count(); colIx++)
			{
			int width = 0;
			TreeColumn column = tree.getColumn(colIx);
			Role role = (Role)column.getData(ROLE_KEY);
			// In two-way mode the ancestor column keeps width 0, which hides it.
			if (threeWay || role != Role.ANCESTOR)
				{
				width = colWidth;
				if (role == Role.FIRST)
					width += 20;
				else
					width -= 20;
				}

			// The SECOND width is stored for getColumnText's ellipsizing.
			if (role == Role.SECOND)
				uriColWidth = width;

			column.setWidth(width);
			}
		}

	@Override
	public void setSelection(ISelection selection)
		{
		treeViewer.setSelection(selection);
		}

	public void setType(FileType type)
		{
		// Reloads only when the type actually changes.
		if (this.type != type)
			{
			this.type = type;
			inputChanged();
			}
		}

	private void setupLayout()
		{
		GridLayout layout = new GridLayout();
		// Off OSX there are two columns, one for the search field and one for the optional
		// toolbar. On OSX only the search field shares the top row.
		layout.numColumns = OS.OSX ? 1 : 2;
		layout.horizontalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginLeft = SEARCH_MARGIN;
		layout.marginRight = SEARCH_MARGIN;
		layout.marginBottom = SEARCH_MARGIN;
		setLayout(layout);
		}

	private void showAncestorColumn(boolean showAncestor)
		{
		// Columns are resized only when the mode changes.
		if (threeWay != showAncestor)
			{
			threeWay = showAncestor;
			resizeColumns();
			}
		}

	/**
	 * The viewer input is the map built by inputChanged. Its keys are the root branches, and each
	 * key's session list gives that branch's children. Sessions have no children.
	 */
	private class SessionTreeContentProvider implements ITreeContentProvider
		{

		@Override
		public void dispose()
			{
			}

		@SuppressWarnings("unchecked")
		@Override
		public Object[] getChildren(Object parentElement)
			{
			if (parentElement instanceof TimeSpan)
				{
				// The input is read back here, so children always come from the map passed to the
				// latest setInput.
				Map<TimeSpan, List<Session>> ts2RelatedUris = (Map<TimeSpan, List<Session>>)treeViewer.getInput();
				List<Session> tsRelatedUris = ts2RelatedUris.get(parentElement);
				if (tsRelatedUris != null)
					return tsRelatedUris.toArray();
				}
			return null;
			}

		@SuppressWarnings("unchecked")
		@Override
		public Object[] getElements(Object inputElement)
			{
			return ((Map<TimeSpan, List<Session>>)inputElement).keySet().toArray();
			}

		@Override
		public Object getParent(Object element)
			{
			// Branches report the input map as their parent. Sessions report no parent.
			if (element instanceof TimeSpan)
				return treeViewer.getInput();
			return null;
			}

		@SuppressWarnings("unchecked")
		@Override
		public boolean hasChildren(Object element)
			{
			if (element instanceof TimeSpan)
				{
				Map<TimeSpan, List<Session>> ts2RelatedUris = (Map<TimeSpan, List<Session>>)treeViewer.getInput();
				List<Session> tsRelatedUris = ts2RelatedUris.get(element);
				return (tsRelatedUris != null && tsRelatedUris.size() > 0);
				}
			return false;
			}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
			}
		}

	/**
	 * Provide the labels and images for the columns in the session tree.
	 */
	private class SessionTreeLabelProvider implements ITableLabelProvider, ITableFontProvider
		{
		@Override
		public void addListener(ILabelProviderListener listener)
			{
			}

		@Override
		public void dispose()
			{
			}

		@Override
		public Image getColumnImage(Object element, int colIx)
			{
			Image image = null;
			if (element instanceof Session)
				{
				Session session = (Session)element;
				// The icon columns store no role, so a null role marks an icon cell.
				Role role = (Role)treeViewer.getTree().getColumn(colIx).getData(ROLE_KEY);
				if (role == null)
					{
					for (Column column : Column.values())
						{
						if (colIx != column.index())
							continue;
						if (column == Column.FAVORITE)
							{
							boolean favorite = session.isFavorite();
							// Outlined favorite icons are drawn only while mouseDown is set.
							// Otherwise only favorites show an icon.
							if (mouseDown)
								return favorite ? column.imageOn() : column.imageOff();

							return favorite ? column.imageOn() : null;
							}
						return mouseDown ? column.imageOn() : null;
						}
					}
				else
					{
					// A named session shows an icon only in column 0.
					if (colIx > 0 && !StringUtil.isEmpty(session.getName()))
						return null;

					String uri = session.uriInfo(role).uri();
					if (!StringUtil.isEmpty(uri))
						{
						// The icon comes from the program registered for the URI's file extension.
						// If there is none, the image for the session type is used. An empty URI
						// gets no icon.
						FileUtil.ProgramInfo progInfo = FileUtil.getImageFromExtension(
							FileUtil.getExtension(session.uriInfo(role).uri()),
							FileResource.getImageSize());
						if (progInfo != null)
							image = progInfo.image;
						if (image == null)
							image = ImageCache.getImage(session.type().imagePath());
						}
					}
				}
			return image;
			}

		@Override
		public String getColumnText(Object element, int colIx)
			{
			if (element instanceof TimeSpan)
				{
				if (colIx == 0)
					return ((TimeSpan)element).name;
				}
			else if (element instanceof Session)
				{
				Session session = (Session)element;
				String name = session.getName();
				// A named session shows its name in column 0 and leaves the other columns blank.
				if (!StringUtil.isEmpty(name))
					return (colIx == 0) ? name : null;

				Role role = (Role)treeViewer.getTree().getColumn(colIx).getData(ROLE_KEY);
				if (role == null)
					{
					return null;
					}

				name = session.uriInfo(role).uri();
				// For example, a uriColWidth of 289 in three-way mode ellipsizes to 239 pixels. A
				// width of 444 in two-way mode allows 534 pixels, because column 0 is wider than
				// SECOND.
				int fudge = threeWay ? -50 : 90;
				return StringUtil.ellipsize(name, treeViewer.getControl(), uriColWidth + fudge);
				}
			return null;
			}

		public String getColumnToolTipText(Object element, int colIx)
			{
			if (element instanceof Session)
				{
				// Called only for columns below the favorite index, so the role is always present
				// here.
				Role role = (Role)treeViewer.getTree().getColumn(colIx).getData(ROLE_KEY);
				return ((ISession)element).uriInfo(role).uri();
				}
			return null;
			}

		@Override
		public Font getFont(Object element, int columnIndex)
			{
			// The font, which may be bold, is decided by the search filter.
			return treeFilter.getBoldFont(element);
			}

		@Override
		public boolean isLabelProperty(Object element, String property)
			{
			return false;
			}

		@Override
		public void removeListener(ILabelProviderListener listener)
			{
			}
		}

	/**
	 * A named range of milliseconds with both ends inclusive; name is both the label and the sort
	 * key. Without an equals override, map lookups depend on getting back the same instances that
	 * inputChanged stored.
	 */
	private static class TimeSpan
		{
		public static final String EARLIER = UIMsg.SessionTree_earlier;
		public static final String TODAY = UIMsg.SessionTree_today;
		public static final String YESTERDAY = UIMsg.SessionTree_yesterday;

		public final long from;
		public final String name;
		public final long to;

		public TimeSpan(long from, long to, String name)
			{
			this.from = from;
			this.to = to;
			this.name = name;
			}
		}

	private static class TimeSpanViewerFilter extends ViewerFilter
		{

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element)
			{
			// Session rows are always kept. Branch rows are kept only when they have children.
			if (!(element instanceof TimeSpan))
				return true;

			ContentViewer contentViewer = (ContentViewer)viewer;
			ITreeContentProvider treeModel = (ITreeContentProvider)contentViewer.getContentProvider();
			return treeModel.hasChildren(element);
			}
		}

	/**
	 * Each index is the tree column that the icon occupies after the three role columns: FAVORITE
	 * 3, DELETE 4, RENAME 5. The enum's declaration order differs from that column order.
	 */
	enum Column
		{
			DELETE(4, 24, ImageConst.DELETE, null), FAVORITE(3, 24, ImageConst.FAVORITE_ON, ImageConst.FAVORITE_OFF), RENAME(
				5, 24, ImageConst.EDIT, null);

		private final int index;
		private final String pathImgOff;
		private final String pathImgOn;
		private final int width;

		Column(int index, int width, String imageOnPath, String imageOffPath)
			{
			this.index = index;
			this.width = width;
			this.pathImgOn = imageOnPath;
			this.pathImgOff = imageOffPath;
			}

		public Image imageOff()
			{
			return ImageCache.getImage(pathImgOff);
			}

		public Image imageOn()
			{
			return ImageCache.getImage(pathImgOn);
			}

		public int index()
			{
			return index;
			}

		public int width()
			{
			return width;
			}
		}

	/**
	 * Insertion keeps the list newest first. For example, inserting 20 into [30, 10] goes at index
	 * 1, giving [30, 20, 10], while 5 is appended at the end. A session with the same date as an
	 * existing one goes after it.
	 */
	private static void addSession(List<ISession> sessions, ISession session)
		{
		// add sessions in reverse-chronological order
		int sessionCount = sessions.size();
		if (sessionCount == 0)
			{
			sessions.add(session);
			}
		else
			{
			long time = session.date();
			boolean added = false;
			for (int sessionIx = 0; sessionIx < sessionCount; sessionIx++)
				{
				if (sessions.get(sessionIx).date() < time)
					{
					sessions.add(sessionIx, session);
					added = true;
					break;
					}
				}
			if (!added)
				sessions.add(session);
			}
		}

	private static List<TimeSpan> createTimeSpans()
		{
		Calendar cal = Calendar.getInstance();
		// Sets the calendar to the last millisecond of the current local day.
		cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
		long todayTo = cal.getTimeInMillis();

		// Sets the calendar back to the first millisecond of the current local day.
		cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
		long todayFrom = cal.getTimeInMillis();
		TimeSpan today = new TimeSpan(todayFrom, todayTo, TimeSpan.TODAY);

		long yesterdayTo = todayFrom - 1;
		// Stepping back one calendar day gives yesterday's midnight, and Calendar accounts for
		// days that are not 24 hours long.
		cal.add(Calendar.DATE, -1);
		long yesterdayFrom = cal.getTimeInMillis();
		TimeSpan yesterday = new TimeSpan(yesterdayFrom, yesterdayTo, TimeSpan.YESTERDAY);

		long earlierTo = yesterdayFrom - 1;
		// Earlier covers everything from the epoch up to one millisecond before yesterday's start.
		TimeSpan earlier = new TimeSpan(0, earlierTo, TimeSpan.EARLIER);
		return Arrays.asList(today, yesterday, earlier);
		}

	/**
	 * Returns the first span whose inclusive range contains time, or null for times after today or
	 * before the epoch.
	 */
	private static TimeSpan findTimeSpan(List<TimeSpan> timeSpans, long time)
		{
		for (TimeSpan timeSpan : timeSpans)
			{
			if (timeSpan.from <= time && time <= timeSpan.to)
				return timeSpan;
			}
		return null;
		}
	}
