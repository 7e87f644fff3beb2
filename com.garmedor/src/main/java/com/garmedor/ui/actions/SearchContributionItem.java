/*
 * Contributes one search text field to a cool bar, a tool bar or a plain composite. Each fill
 * variant builds the field through createTextControl, which overwrites txtSearch, so the field
 * reference always names the control built last. The cool-bar and tool-bar fills build at most
 * once per item, because they check their item field first. setFilterText and clearText act on
 * that field and do nothing before any fill.
 */
package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.Msg;
import com.garmedor.interfaces.IColorProvider;
import com.norvabex.util.OS;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class SearchContributionItem extends ContributionItem {

	/**
	 * Fixed width for the tool-bar variant; the cool-bar variant sizes itself from the field
	 * instead.
	 */
	private static final int TEXT_CONTROL_WIDTH = 200;

protected CoolItem ciSearch;
protected ToolItem tiSearch;
protected Text txtSearch;

public SearchContributionItem() {
		super("searchContributionItem");
}

public void clearText() {
		setFilterText("");
	}

	/**
	 * Builds the search field and replaces any previous field reference. It is editable; on
	 * Windows it shows placeholder text.
	 */
	private void createTextControl(Composite parent) {

		txtSearch = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		// The foreground comes from the theme's color provider for this display, so it follows the
		// current theme.
		txtSearch.setForeground(
				App.instance().themeBoss().getColorProvider(parent.getDisplay()).getColor(IColorProvider.ColorId.DefaultForeground));

		if (OS.WIN) {
			txtSearch.setText(Msg.SearchContributionItem_text);
		}
		txtSearch.setToolTipText(Msg.SearchContributionItem_toolTip);
		txtSearch.setEditable(true);

	}

@Override
	public void fill(Composite parent) {
		createTextControl(parent);
}

@Override
public void fill(CoolBar coolBar, int index) {
		// A second fill into a cool bar is ignored once ciSearch exists, and a null cool bar
		// builds nothing.
		if (ciSearch == null && coolBar != null) {
				createTextControl(coolBar);

				int flags = SWT.DROP_DOWN;
				// A negative index appends the item at the end of the cool bar.
				if (index >= 0) {
					ciSearch = new CoolItem(coolBar, flags, index);
				} else {
					ciSearch = new CoolItem(coolBar, flags);
				}
				ciSearch.setData(this);
				ciSearch.setControl(txtSearch);

				// computeSize(-1, -1) asks for the field's natural size. Using it as minimum,
				// preferred and actual size keeps the cool item exactly as large as the field.
				Point toolBarSize = txtSearch.computeSize(-1, -1);
				ciSearch.setMinimumSize(toolBarSize);
				ciSearch.setPreferredSize(toolBarSize);
				ciSearch.setSize(toolBarSize);
		}
}

@Override
public void fill(ToolBar parent, int index) {

		if (tiSearch == null && parent != null) {
			// An SWT ToolItem must have SEPARATOR style to host a control through setControl.
			tiSearch = new ToolItem(parent, SWT.SEPARATOR);

				createTextControl(parent);

				if (txtSearch.isDisposed() || parent.isDisposed()) {
					// The controls may already be disposed at this point
					return;
				}

				tiSearch.setWidth(TEXT_CONTROL_WIDTH);
				tiSearch.setControl(txtSearch);
		}
	}

	public Text getTextControl() {
		return txtSearch;
	}

	public void setFilterText(String string) {
		if (txtSearch != null) {
			txtSearch.setText(string);
			// Selecting all the text means the next keystroke replaces the filter instead of
			// appending to it.
			txtSearch.selectAll();
		}
	}
}
