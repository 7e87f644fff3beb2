package com.garmedor.ui.dialogs;

import com.garmedor.Msg;
import com.garmedor.ui.SearchFieldClearButton;

import java.util.function.Supplier;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * The filtered tree that searches the settings dialog.
 * <p>
 * It adds a clear control, a sentence for the moment nothing matches, and the means to find the box
 * again. The empty state is updated on the UI thread after each filtering job.
 */
final class SettingsSearchTree extends FilteredTree {

	private Label nothing;
	private Supplier<String> nothingText = () -> "";
	private Runnable onRefreshed = () -> {
	};

	SettingsSearchTree(Composite parent, int treeStyle, SettingsSearchFilter filter) {
		// The last two flags select the newer look and the refresh job delay of FilteredTree.
		super(parent, treeStyle, filter, true, true);
		setInitialText(Msg.Settings_searchHint);

		Composite area = getViewer().getTree().getParent();
		nothing = new Label(area, SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		// The empty-state label takes no layout space until there is nothing to show.
		data.exclude = true;
		nothing.setLayoutData(data);
		nothing.setVisible(false);
	}

	@Override
	protected Text doCreateFilterText(Composite parent) {
		Text field = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		SearchFieldClearButton.install(field, this::clearText);
		return field;
	}

	void setNothingText(Supplier<String> text) {
		this.nothingText = text;
	}

	void setOnRefreshed(Runnable onRefreshed) {
		this.onRefreshed = onRefreshed;
	}

	/** What the user typed, or nothing while the empty field still shows the placeholder. */
	String typed() {
		String text = getFilterString();
		// Returns an empty string for null or the placeholder text, otherwise the text trimmed.
		return text == null || text.equals(getInitialText()) ? "" : text.trim();
	}

	void focusField() {
		Text field = getFilterControl();
		if (field != null && !field.isDisposed()) {
			field.setFocus();
			field.selectAll();
		}
	}

	void clearNow() {
		if (isDisposed()) {
			return;
		}
		Text field = getFilterControl();
		// The field is set only when it holds text, so no needless modify event starts another
		// filter job.
		if (field != null && !field.isDisposed() && !field.getText().isEmpty()) {
			field.setText("");
		}
		// The pattern is reset and the tree refreshed at once, rather than waiting for the refresh
		// job.
		getPatternFilter().setPattern(null);
		getViewer().refresh();
		getViewer().expandAll();
		updateEmptyState();
		onRefreshed.run();
	}

	/** Re-runs the filter for a page set whose pattern has not changed. */
	void refilter() {
		if (!isDisposed()) {
			textChanged();
		}
	}

	void updateEmptyState() {
		if (isDisposed() || getViewer().getTree().isDisposed()) {
			return;
		}
		Tree tree = getViewer().getTree();
		// The sentence appears only when words were typed and no page remains; an empty field
		// never shows it.
		boolean none = !typed().isEmpty() && tree.getItemCount() == 0;
		if (none) {
			nothing.setText(nothingText.get());
		}
		((GridData) tree.getLayoutData()).exclude = none;
		tree.setVisible(!none);
		((GridData) nothing.getLayoutData()).exclude = !none;
		nothing.setVisible(none);
		tree.getParent().layout(true, true);
	}

	@Override
	protected WorkbenchJob doCreateRefreshJob() {
		WorkbenchJob job = super.doCreateRefreshJob();
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// A cancelled or failed job leaves the empty state unchanged.
				if (!event.getResult().isOK() || isDisposed()) {
					return;
				}
				// Job listeners may run off the UI thread, so the widget work is posted to the
				// display.
				getDisplay().asyncExec(() -> {
					if (isDisposed() || getViewer().getTree().isDisposed()) {
						return;
					}
					if (typed().isEmpty()) {
						getViewer().expandAll();
					}
					updateEmptyState();
					onRefreshed.run();
				});
			}
		});
		return job;
	}
}
