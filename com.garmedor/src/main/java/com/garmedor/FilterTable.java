/*
 * An abstract SWT composite that shows an IFilters set in a checkbox table, one row per filter,
 * with each check mark mirroring that filter's enabled flag. Subclasses define the columns in
 * setupTable and the cell text in getColumnText, and can change which rows appear by overriding
 * getFilterElements. Ticking a box or default-selecting a row goes through checkStateChanged,
 * which updates the filter set first and then the viewer. Pressing Enter in the table closes its
 * shell, and disposing the viewer clears the input.
 */
package com.garmedor;

import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.norvabex.util.OS;

import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

abstract public class FilterTable extends Composite {
	
    // Public Static Constants
	
	public static final int DEFAULT_WIDTH = 450;

	
	// Private Instance Members
	
    private final CheckboxTableViewer tableViewer;
    
    
	/*
	 * Public Static Methods
	 */
    
	public static void increaseFontSize(Control control) {
		// Only on OS X is the first font entry grown by two points; the new Font is disposed
		// with the control.
		if (OS.OSX) {
			Font font = control.getFont();
			FontData[] fontData = font.getFontData();
			fontData[0].height += 2;
			final Font newFont = new Font(control.getDisplay(), fontData);
			control.setFont(newFont);
			control.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent event) {
					newFont.dispose();
				}
			});
		}
	}


	/*
	 * Protected Instance Attributes
	 */
	
	protected final TableColumnLayout tcLayout = new TableColumnLayout();
	
	
	/*
	 * Constructors
	 */
	
	public FilterTable(Composite parent, int style, IFilters filters) {
		super(parent, style);
		// SINGLE selection means getSelection and getSelectionIndex refer to at most one row.
		Table table = new Table(this, style | SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setHeaderVisible(true);
		setLayout(tcLayout);
		// setupTable runs before the viewer exists, so subclasses can only configure the raw Table
		// there.
		setupTable(table);
		tableViewer = new CheckboxTableViewer(table) {
			@Override
			protected void doUpdateItem(Widget widget, Object element, boolean fullMap) {
				// After the normal label update, the check mark is reset from the filter's enabled
				// flag, so a refresh shows the model state.
				super.doUpdateItem(widget, element, fullMap);
				((TableItem)widget).setChecked(((IFilter)element).isEnabled());
			}
			@Override
			protected void handleDispose(DisposeEvent event) {
				try {
					// The subclass hook runs first, and the viewer's own dispose runs even if the
					// hook throws.
					FilterTable.this.handleDispose(event);
				}
				finally {
					super.handleDispose(event);
				}
			}
			@Override
			protected void preservingSelection(Runnable updateCode) {
				// After any selection-preserving update, every element's check is set again from
				// isEnabled.
				super.preservingSelection(updateCode);
				Object input = getInput();
				if (input != null) {
					IStructuredContentProvider cp = (IStructuredContentProvider)getContentProvider();
					Object[] rules = cp.getElements(getInput());
					for (Object rule : rules) {
						setChecked(rule, ((IFilter)rule).isEnabled());
					}
				}
			}
		};
		tableViewer.setContentProvider(new FilterContentProvider());
		tableViewer.setLabelProvider(new FilterLabelProvider());
		tableViewer.addCheckStateListener(new ICheckStateListener() { 
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				IFilter filter = (IFilter)event.getElement();
				// indexOf gives the row position, or -1 when the filter has no item.
				FilterTable.this.checkStateChanged(filter, indexOf(filter), event.getChecked());
			} 
		});
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				if (event.keyCode == SWT.CR) {
					tableViewer.getTable().getShell().close();
				}
			}
		});
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				TableItem ti = (TableItem)event.item;
				FilterTable.this.checkStateChanged(getSelection(), ((Table)event.widget).indexOf(ti), !ti.getChecked());
			}
		});
		// The input is set last, once both providers are in place.
		tableViewer.setInput(filters);
	}

	
	/*
	 * Public Methods
	 */
		
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		tableViewer.addSelectionChangedListener(listener);
	}
	
	protected void checkFilter(IFilter filter, boolean checked) {
		tableViewer.setChecked(filter, checked);
	}
	
	protected void checkStateChanged(IFilter filter, int index, boolean checked) {
		IFilters filters = (IFilters)tableViewer.getInput();
		// The filter set is updated first, and the viewer's check is then set to match it.
		filters.updateEnabled(filter, checked);
		checkFilter(filter, checked);
	}
	
	protected int computeWidth(String text) {
		GC gc = new GC(this);
		try {
			// Pads the measured text width by 15. The GC is disposed in finally because it holds a
			// native resource.
			return gc.textExtent(text).x + 15;
		}
		finally {
			gc.dispose();
		}
	}
	
	abstract protected String getColumnText(Object element, int columnIndex);
	
	protected Object[] getFilterElements(List<IFilter> filters) {
		// By default every filter is shown in list order. Subclasses may override this to hide or
		// reorder rows.
		return filters.toArray();
	}

	public IFilter getSelection() {
		IStructuredSelection selection = (IStructuredSelection)tableViewer.getSelection();
		// An empty selection gives null.
		return selection.isEmpty() ? null : (IFilter)selection.getFirstElement();
	}
	
	public int getSelectionIndex() {
		Table table = tableViewer.getTable();
		return table.getSelectionIndex();
	}
	
	protected void handleDispose(DisposeEvent event) {
		// Dropping the input on dispose detaches the viewer from the filter set.
		setFilters(null);
	}
	
	private int indexOf(IFilter filter) {
		Table table = tableViewer.getTable();
		TableItem[] items = table.getItems();
		int itemCount = items.length;
		for (int itemIx = 0; itemIx < itemCount; itemIx++) {
			// Items are matched by identity on their data, not by equals.
			if (items[itemIx].getData() == filter) {
				return itemIx;
			}
		}
		return -1;
	}
	
	public void refresh(IFilter filter) {
		tableViewer.refresh(filter);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        tableViewer.getTable().setEnabled(enabled);
    }
	
	public void setFilters(IFilters filters) {
		IFilters oldFilters = (IFilters)tableViewer.getInput();
		// Passing the same instance is skipped, avoiding a needless refresh.
		if (filters != oldFilters) {
			tableViewer.setInput(filters);
			tableViewer.refresh();
		}
	}
	
	public void setSelection(IFilter filter) {
		if (filter == null)
			throw new NullPointerException("filter");
		IStructuredSelection selection = new StructuredSelection(filter);
		// Passing true also scrolls the selected row into view.
		tableViewer.setSelection(selection, true);
	}
	
	public void setSelectionIndex(int index) {
		Table table = tableViewer.getTable();
		int itemCount = table.getItemCount();
		// An index past the end is clamped to the last row, so 7 in a 5-row table selects row 4.
		// On an empty table it becomes -1 and nothing is selected.
		if (index >= itemCount) 
			index = itemCount - 1;
		// Negatives are ignored.
		if (index >= 0) tableViewer.getTable().setSelection(index);
	}
	
	abstract protected void setupTable(Table table);
	
	public Table table() {
		return tableViewer.getTable();
	}

	
	/*
	 * Inner Classes
	 */
	
	private class FilterContentProvider implements IStructuredContentProvider {

		public void dispose() { /* ignore */ }

		@SuppressWarnings("unchecked")
		@Override
		public Object[] getElements(Object input) {
			// Rows come from getFilterElements, so a subclass override decides what the table
			// lists.
			return getFilterElements(((IFilters)input).getAllAsList());
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { /* ignore */ }
	}

	private class FilterLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			// No column shows an image.
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			return FilterTable.this.getColumnText(element, columnIndex);
		}
	}

}
