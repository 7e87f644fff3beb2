/*
 * Base for drop-down actions whose entries come from getMenuActions, shown either as a native SWT
 * menu or, when asDropdownCtl is set, as a borderless shell holding a checkable table. The menu
 * creator installed by the constructor sends toolbar drop-down requests to the private getMenu
 * methods, which find this action's tool item and open the shell beside it. The shell field tracks
 * the one open shell per instance; a dispose listener clears it, and losing focus or activation
 * closes the shell. A plain click runs the first enabled entry, or run itself when there are no
 * entries.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.FilterTable;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.internal.ui.HistoryList;
import com.garmedor.ui.DeltaView;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.IDisposable;

import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.RetargetAction;
import org.eclipse.ui.texteditor.IUpdate;

public abstract class DropdownMenuAction extends PartEventAction implements IMenuProvider, IDisposable
{
	/**
	 * Picks the monitor that holds the anchor's centre, then places a dropdown of initialSize
	 * against that monitor's client area.
	 */
	public static Point getInitialLocation(final Shell shell, final Point initialSize, final Rectangle tiBounds)
	{
		final Rectangle monitor = monitorArea(shell, tiBounds);
		return dropdownLocation(monitor, initialSize, tiBounds);
	}

	/**
	 * Places the dropdown below the button, shifted left if needed to stay within
	 * the monitor's client area. If it doesn't fit below, it is placed above the
	 * button, or else aligned with the bottom of the client area.
	 */
	public static Point dropdownLocation(final Rectangle monitor, final Point size, final Rectangle button)
	{
		int x = button.x;
		int y = button.y + button.height + DROPDOWN_GAP;

		// Example: with area (0,0,1920,1080), size (300,200) and button (1800,1000,40,24), x
		// becomes 1920-300=1620 and y starts at 1028; since 1228 exceeds 1080, above=996-200=796
		// is used.
		if ((x + size.x) > (monitor.x + monitor.width))
		{
			x = (monitor.x + monitor.width) - size.x;
		}
		// The clamp runs after the shift, so a dropdown wider than the area still keeps its left
		// edge at monitor.x.
		x = Math.max(monitor.x, x);

		if ((y + size.y) > (monitor.y + monitor.height))
		{
			int above = (button.y - DROPDOWN_GAP) - size.y;
			// If neither below nor above fits, the bottom edge is aligned with the area's bottom,
			// but y never goes above monitor.y.
			y = (above >= monitor.y) ? above : Math.max(monitor.y, (monitor.y + monitor.height) - size.y);
		}
		return new Point(x, y);
	}

	/**
	 * Returns the client area of the first monitor whose full bounds contain the anchor's centre;
	 * if none does, it uses the parent shell's monitor, or this shell's monitor when there is no
	 * parent.
	 */
	private static Rectangle monitorArea(final Shell shell, final Rectangle anchor)
	{
		final int cx = anchor.x + anchor.width / 2;
		final int cy = anchor.y + anchor.height / 2;
		for (Monitor m : shell.getDisplay().getMonitors())
		{
			if (m.getBounds().contains(cx, cy))
			{
				return m.getClientArea();
			}
		}
		return shell.getParent() != null ? shell.getParent().getMonitor().getClientArea() : shell.getMonitor().getClientArea();
	}

	/*
	 * Removes the first mnemonic '&' from the given text.
	 */
	public static String stripMnemonic(String s)
	{
		int nextIx;
		int mnemonicIx;
		final int	endIndex = s.length();
		int beginIndex = 0;
		// A doubled && is an escaped ampersand and is skipped, as is a trailing &; for example,
		// 'Save && &Close' becomes 'Save && Close'.
		while (beginIndex < endIndex && (mnemonicIx = s.indexOf('&', beginIndex)) != -1)
		{
			nextIx = mnemonicIx + 1;
			if (mnemonicIx < endIndex - 1 && s.charAt(nextIx) != '&')
			{
				s = s.substring(0, mnemonicIx) + s.substring(nextIx);
				break;
			}
			beginIndex = nextIx + 1;
		}
		return s;
	}

	/**
	 * Set at construction; it selects the table-in-shell presentation instead of a native menu.
	 */
	private final boolean asDropdownCtl;
	/**
	 * The open dropdown shell, or null; openDropdownControlAt sets it and its dispose listener
	 * clears it.
	 */
	private Shell shell;

	private final static int DROPDOWN_GAP = 4;

	public DropdownMenuAction(ResourceBundle bundle, String prefix, IWorkbenchWindow window)
	{
		this(bundle, prefix, window, false);
	}

	public DropdownMenuAction(ResourceBundle bundle, String prefix, IWorkbenchWindow window,
			final boolean asDropdownCtl)
	{
		this(GarmeDorPlugin.getPluginId(), bundle, prefix, window, asDropdownCtl);
	}

	public DropdownMenuAction(String pluginId, ResourceBundle bundle, String prefix, IWorkbenchWindow window,
			final boolean asDropdownCtl)
	{
		super(pluginId, bundle, window, prefix, IAction.AS_DROP_DOWN_MENU);
		this.asDropdownCtl = asDropdownCtl;
		// In dropdown-control mode each request disposes the previous menu and calls the private
		// getMenu, which opens the shell itself and always returns null, so no native menu
		// appears.
		setMenuCreator(new MenuCreator(this)
		{
			@Override
			public Menu getMenu(Control parent)
			{
				if (asDropdownCtl)
				{
					if (menu != null)
					{
						menu.dispose();
					}
					menu = DropdownMenuAction.this.getMenu(parent);
					return menu;
				}
				return super.getMenu(parent);
			};
		});
	}

	/**
	 * True only while no dropdown shell is set, so a click while the shell exists runs nothing.
	 */
	protected boolean canRunWithEvent(Event event)
	{
		if (shell == null)
			return true;

		return false;
	}

	/**
	 * Implementation for dropdown controls sub-class.
	 *
	 * @param parent
	 * @return null if no control should be presented.
	 */
	protected Control createControl(final Composite parent)
	{
		List<IAction> actions = getMenuActions();
		if (actions.isEmpty())
		{
			return null;
		}

		// The table is created in the shell field, not in parent, so this method must run while
		// shell is set.
		final Table table = new Table(shell, SWT.FULL_SELECTION | SWT.CHECK | SWT.NO_SCROLL | SWT.BORDER);
		FilterTable.increaseFontSize(table);
		// Null and disabled entries get no row; each action is updated first so that its enabled
		// and checked states are current.
		for (IAction action : actions)
		{
			if (action != null)
			{
				if (action instanceof IUpdate)
				{
					((IUpdate) action).update();
				}
				if (action.isEnabled())
				{
					TableItem item = new TableItem(table, SWT.NONE);
					item.setChecked(action.isChecked());
					item.setData(action);
					item.setText(stripMnemonic(action.getText()));
				}
			}
		}
		// With no rows there is no control, and the caller then disposes the empty shell.
		if (table.getItemCount() <= 0)
		{
			return null;
		}
		table.addSelectionListener(new SelectionListener()
		{
			// Runs the row's action, then reads its checked state again so the check box matches
			// the action rather than the raw click.
			private void checkItem(Widget item)
			{
				if (item instanceof TableItem)
				{
					final TableItem ti = (TableItem) item;
					Object data = ti.getData();
					if (data != null)
					{
						final IAction action = (IAction) data;
						action.run();
						if (action instanceof IUpdate)
						{
							((IUpdate) action).update();
						}
						ti.setChecked(action.isChecked());
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event)
			{
				checkItem(event.item);
			}

			@Override
			public void widgetSelected(SelectionEvent event)
			{
				// A plain row selection does nothing; only a check-box click or a default
				// selection, such as a double-click, runs the action.
				if (event.detail == SWT.CHECK)
				{
					checkItem(event.item);
				}
			}
		});
		return table;
	}

	protected int defaultWidth()
	{
		// -1 equals SWT.DEFAULT, so computeSize chooses the width itself.
		return -1;
	}

	@Override
	protected DeltaView deltaView()
	{
		return getDiffView(activePart());
	}

	@Override
	public void dispose()
	{
		// super.dispose runs even if disposing the menu creator throws.
		try
		{
			IMenuCreator menuCreator = getMenuCreator();
			if (menuCreator != null)
			{
				menuCreator.dispose();
				setMenuCreator(null);
			}
		}
		finally
		{
			super.dispose();
		}
	}

	protected void dropdownMenu(final Event event)
	{
		// For a tool item the menu creator handles the request; any other control must pass its
		// display-coordinate anchor in event.data.
		if (event.widget instanceof ToolItem)
		{
			ToolItem toolItem = (ToolItem) event.widget;
			IMenuCreator menuCreator = getMenuCreator();
			if (menuCreator != null)
			{
				Menu menu = menuCreator.getMenu(toolItem.getParent());
				if (menu != null)
				{
					Rectangle rcToolItem = toolItem.getBounds();
					Point location = toolItem.getParent().toDisplay(new Point(rcToolItem.x, rcToolItem.y + rcToolItem.height));
					menu.setLocation(location.x, location.y);
					menu.setVisible(true);
				}
			}
		}
		else if ((event.widget instanceof Control) && (event.data instanceof Rectangle))
		{
			openDropdown((Control) event.widget, (Rectangle) event.data);
		}
	}

	public boolean hasPrimaryAction()
	{
		return false;
	}

	public void openDropdown(final Control owner, final Rectangle anchorBoundsDisplay)
	{
		if (owner == null || owner.isDisposed())
			return;
		if (anchorBoundsDisplay == null)
			return;
		// The anchor is in display coordinates: the native menu opens at its bottom-left, while
		// the shell is placed by dropdownLocation.
		if (asDropdownCtl)
		{
			openDropdownControlAt(anchorBoundsDisplay);
		}
		else
		{
			IMenuCreator menuCreator = getMenuCreator();
			if (menuCreator != null)
			{
				Menu menu = menuCreator.getMenu(owner);
				if (menu != null)
				{
					menu.setLocation(anchorBoundsDisplay.x, anchorBoundsDisplay.y + anchorBoundsDisplay.height);
					menu.setVisible(true);
				}
			}
		}
	}

	/**
	 * @return the checked action (among {@code getMenuActions}) or {@code null}
	 *         if no action in {@code getMenuActions} is checked.
	 */
	public IAction getCheckedAction()
	{
		List<IAction> actions = getMenuActions();
		// Each entry is updated before its checked state is read, and the first checked entry is
		// returned even if later ones are checked too.
		for (IAction action : actions)
		{
			if (action != null)
			{
				if (action instanceof IUpdate)
				{
					((IUpdate) action).update();
				}
				if (action.isChecked())
				{
					return action;
				}
			}
		}
		return null;
	}

	protected int getControlShellStyle()
	{
		return SWT.NO_TRIM;
	}

	protected HistoryList.Host historyHost()
	{
		// Both callbacks close the dropdown shell first, so it is gone before the document view or
		// the history dialog opens.
		return new HistoryList.Host()
		{
			@Override
			public void open(IDeltaDoc doc)
			{
				closeDropdown();
				App.instance().viewBoss().viewDoc(doc, true);
			}

			@Override
			public void manageHistory()
			{
				closeDropdown();
				new OrganizeHistoryAction(getWorkbenchWindow()).run();
			}
		};
	}

	private void closeDropdown()
	{
		if (shell != null && !shell.isDisposed())
		{
			shell.dispose();
		}
	}

	protected DeltaView getDiffView(IWorkbenchPart part)
	{
		if (part != null)
		{
			DeltaView viewer = part.getAdapter(DeltaView.class);
			if (viewer != null)
			{
				return viewer;
			}
		}
		return null;
	}

	private Menu getMenu(Control parent)
	{
		// Matches this action either directly or as the handler of a retarget action, then opens
		// the shell at that item; the result is null in every case.
		if (parent instanceof ToolBar)
		{
			// Look for the tool bar item that shows our menu
			ToolBar toolBar = (ToolBar) parent;
			for (ToolItem item : toolBar.getItems())
			{
				Object data = item.getData();
				if (data instanceof ActionContributionItem)
				{
					IAction action = ((ActionContributionItem) data).getAction();
					if (this == action)
					{
						return getMenu(item);
					}
					else if (action instanceof RetargetAction)
					{
						if (this == ((RetargetAction) action).getActionHandler())
						{
							return getMenu(item);
						}
					}
				}
			}
		}
		return null;
	}

	public void openDropdownControlAt(final Rectangle anchorBoundsDisplay)
	{
		if (!asDropdownCtl || anchorBoundsDisplay == null)
		{
			return;
		}
		// A second request while the shell is open is ignored.
		if (shell != null && !shell.isDisposed())
		{
			return;
		}

		shell = new Shell(getWorkbenchWindow().getShell(), getControlShellStyle());
		Control control = createControl(shell);
		if (control == null)
		{
			shell.dispose();
			shell = null;
		}
		else
		{
			shell.setLayout(new FillLayout());

			// set size based on number of actions
			Point initialSize = shell.computeSize(defaultWidth(), SWT.DEFAULT);
			shell.setSize(initialSize);

			// set position based on anchor location
			Point location = getInitialLocation(shell, initialSize, anchorBoundsDisplay);
			shell.setLocation(location);

			// Dispose clears the field, while focus-out or deactivation closes the shell, except
			// for a focus-out where the new focus control is still inside this shell.
			Listener listener = new Listener()
			{
				@Override
				public void handleEvent(Event event)
				{
					switch (event.type)
					{
					case SWT.Dispose:
						if (shell == event.widget)
						{
							shell = null;
						}
						break;
					case SWT.FocusOut:
					case SWT.Deactivate:
						if (shell == event.widget)
						{
							if (event.type == SWT.FocusOut)
							{
								final Control focusControl = shell.getDisplay().getFocusControl();
								if (focusControl != null && shell.equals(focusControl.getShell()))
								{
									break; // leave open if the focus moves to another control of this shell
								}
							}
							// The close is deferred to a later UI-loop pass and checks the shell
							// again, since it may have been disposed in between.
							UiExecutor.instance().asyncExec(shell.getDisplay(), new Runnable()
							{
								@Override
								public void run()
								{
									if (shell != null && !shell.isDisposed())
									{
										shell.close();
									}
								}
							});
						}
						break;
					default:
						break;
					}
				}
			};

			shell.addListener(SWT.Dispose, listener);
			shell.open();
			control.setFocus();

			shell.addListener(SWT.Deactivate, listener);
			shell.addListener(SWT.FocusOut, listener);
		}
	}

	private Menu getMenu(ToolItem toolItem)
	{
		// While a shell is already open, the tool item request is ignored.
		if (shell != null && !shell.isDisposed())
		{
			return null;
		}
		Rectangle tiBounds = toolItem.getBounds();
		// Tool item bounds are relative to the toolbar, so they are converted to display
		// coordinates first.
		Point tiTopLeft = toolItem.getParent().toDisplay(tiBounds.x, tiBounds.y);

		Rectangle tiBoundsDisp = new Rectangle(tiTopLeft.x, tiTopLeft.y, tiBounds.width, tiBounds.height);
		openDropdownControlAt(tiBoundsDisp);
		return null;
	}

	protected abstract List<IAction> getMenuActions();

	/**
	 * @return can return {@code null}
	 */
	protected UUID getSessionUuid()
	{
		final DeltaView view = deltaView();
		// Null when the active part gives no DeltaView adapter.
		return view != null ? view.getInput().getId() : null;
	}

	@Override
	public void populateMenu(Menu menu)
	{
		List<IAction> actions = getMenuActions();
		for (IAction action : actions)
		{
			// Null entries become separators, and each action is updated before it is filled in so
			// the menu shows current states.
			ContributionItem ci = (action != null) ? new ActionContributionItem(action) : new Separator();
			if (action instanceof IUpdate)
			{
				((IUpdate) action).update();
			}
			ci.fill(menu, -1);
		}
	}

	@Override
	public void runWithEvent(Event event)
	{
		if (!canRunWithEvent(event))
		{
			return;
		}
		if (event.widget instanceof ToolItem)
		{
			// For tool item clicks, the modifier mask is replaced with KeyUtil's value before the
			// event is forwarded.
			event.stateMask = KeyUtil.getModifier(event.widget, true);
		}
		List<IAction> actions = getMenuActions();
		if (!actions.isEmpty())
		{
			// run the first enabled action
			for (IAction action : actions)
			{
				if (action instanceof IUpdate)
				{
					((IUpdate) action).update();
				}
				// Null entries are skipped, and only the first enabled action runs.
				if (action != null && action.isEnabled())
				{
					action.runWithEvent(event);
					break;
				}
			}
		}
		else
		{
			// With no entries, this action's own run is used.
			run();
		}
	}
}
