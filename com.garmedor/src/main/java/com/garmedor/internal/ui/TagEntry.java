/*
 * Pairs a text field with an arrow button that opens a menu of template strings; in non-header
 * mode it also has a cascade submenu of tags. Focus and modify events from either child are sent
 * again from the composite itself, so callers can listen on it. In non-header mode a chosen
 * template replaces the text, and in header mode it is set on every entry in the siblings list,
 * while a chosen tag is inserted into the text. Whether miAdvanced is null is the header test the
 * methods rely on.
 */
package com.garmedor.internal.ui;

import com.garmedor.ui.UIMsg;

import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

public class TagEntry extends Composite {

	private Button btnArrow;
	private MenuItem miAdvanced;
	private Menu mTemplates;
	private Text text;
	private List<TagEntry> siblings;

	public TagEntry(Composite composite, int style, boolean header) {
		// The border is removed from the composite but kept in the style passed to the Text.
		super(composite, (style & ~SWT.BORDER));

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 2;
		setLayout(layout);

		Listener onArrow = new Listener() {
			public void handleEvent(Event event) {
				switch (event.type) {
				case SWT.FocusIn:
				case SWT.FocusOut:
				case SWT.Modify:
					// Sent again with a null event, so listeners see the composite as the source.
					notifyListeners(event.type, null);
					break;
				case SWT.Selection:
					Button button = (Button) event.widget;
					// The menu opens at the button's bottom-left corner, converted to display
					// coordinates.
					Point location = button.toDisplay(0, button.getSize().y);
					mTemplates.setLocation(location);
					mTemplates.setVisible(true);
					break;
				default:
					// Only the four event types registered below arrive here, so any other type
					// throws.
					throw new IllegalArgumentException();
				}
			}
		};

		text = new Text(this, style);
		// Header entries cannot be typed into; their text changes only through setText or the
		// template menu.
		text.setEditable(header != true);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		text.addListener(SWT.FocusIn, onArrow);
		text.addListener(SWT.FocusOut, onArrow);
		text.addListener(SWT.Modify, onArrow);

		btnArrow = new Button(this, SWT.ARROW | SWT.DOWN);
		btnArrow.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));
		btnArrow.addListener(SWT.FocusIn, onArrow);
		btnArrow.addListener(SWT.FocusOut, onArrow);
		btnArrow.addListener(SWT.Selection, onArrow);

		mTemplates = new Menu(btnArrow);

		if (header != true) {
			miAdvanced = new MenuItem(mTemplates, SWT.CASCADE);
			miAdvanced.setText(UIMsg.TagEntry_insertTag);
			miAdvanced.setMenu(new Menu(miAdvanced));
		}
	}

	private MenuItem createTagMenuItem(String tag) {
		// Inserted at index 0, so setTags walks its array backwards to keep the collection's
		// order.
		MenuItem menuItem = new MenuItem(miAdvanced.getMenu(), SWT.NONE, 0);
		menuItem.setText(tag);
		menuItem.addListener(SWT.Selection, onAdvanced);
		return menuItem;
	}

	private MenuItem createTemplateMenuItem(String templ) {
		MenuItem mi = new MenuItem(mTemplates, SWT.NONE, 0);
		mi.setText(templ);
		// A null miAdvanced marks a header entry, whose template choice is sent to all siblings.
		if (miAdvanced == null) {
			mi.addListener(SWT.Selection, onHdrSelect);
		} else {
			mi.addListener(SWT.Selection, onFtrSelect);
		}
		return mi;
	}

	@Override
	public void dispose() {
		super.dispose();
		// The list is held by reference, so clearing it empties it for every entry given that same
		// list.
		if (siblings != null) {
			siblings.clear();
		}
	}

	private Listener onAdvanced = new Listener() {
		public void handleEvent(Event event) {
			// Text.insert puts the tag at the cursor, replacing any selected text.
			text.insert(((MenuItem) event.widget).getText());
		}
	};

	private Listener onFtrSelect = new Listener() {
		public void handleEvent(Event event) {
			text.setText(((MenuItem) event.widget).getText());
		}
	};

	private Listener onHdrSelect = new Listener() {
		public void handleEvent(Event event) {
			String value = ((MenuItem) event.widget).getText();
			if (siblings != null) {
				// The loop includes this entry itself if the list contains it.
				for (TagEntry tagEntry : siblings) {
					tagEntry.setText(value);
				}
			}
		}
	};

	/* Public Methods */

	public String getText() {
		return text.getText();
	}

	@Override
	public boolean isFocusControl() {
		return text.isFocusControl() || btnArrow.isFocusControl();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the two children are enabled or disabled; the composite's own enabled state is not
		// changed.
		text.setEnabled(enabled);
		btnArrow.setEnabled(enabled);
	}

	public void setSiblings(List<TagEntry> tagEntries) {
		siblings = tagEntries;
	}

	public void setTags(Collection<String> tags) {
		if (miAdvanced == null) {
			return;
		}
		MenuItem[] menuItems = miAdvanced.getMenu().getItems();
		// Removes the existing tag items, walking backwards, before building the list again.
		for (int menuIx = menuItems.length - 1; menuIx >= 0; menuIx -= 1) {
			MenuItem menuItem = menuItems[menuIx];
			if (menuItem != miAdvanced) {
				menuItem.dispose();
			}
		}
		int tagCount = tags.size();
		String[] tagArray = tags.toArray(new String[tagCount]);
		// With tags a, b and c, c is inserted at 0, then b, then a, giving the order a, b, c.
		for (int tagIx = tagCount - 1; tagIx >= 0; tagIx -= 1) {
			createTagMenuItem(tagArray[tagIx]);
		}
	}

	public void setTemplates(Collection<String> templates) {
		// Every item except the tag cascade is removed, including the separator from an earlier
		// call.
		MenuItem[] items = (mTemplates.getItems());
		for (int itemIx = items.length - 1; itemIx >= 0; itemIx -= 1) {
			MenuItem mi = items[itemIx];
			if (mi != miAdvanced) {
				mi.dispose();
			}
		}
		int templCount = templates.size();
		String[] templateArray = templates.toArray(new String[templCount]);
		for (int index = templCount - 1; index >= 0; index -= 1) {
			createTemplateMenuItem(templateArray[index]);
		}
		if (miAdvanced != null) {
			// After the templates take indexes 0 to templCount - 1, the cascade sits at
			// templCount, so the separator lands between them.
			new MenuItem(mTemplates, SWT.SEPARATOR, templCount);
		}
	}

	public void setText(String value) {
		text.setText(value);
	}
}
