/*
 * A file dialog that either opens or creates snapshot files, chosen by the SWT.SAVE bit of the
 * style. In save mode the constructor requires prefs and roles and proposes a time-stamped file
 * name in the user home folder. createDialogArea then adds an info label and one check box per
 * role, keeping the roles set in step with the boxes. In open mode the extra area is an empty
 * composite. After open() returns a path, callers read the chosen roles through roles().
 */
package com.garmedor.internal.ui.dialogs;

import com.garmedor.Msg;
import com.garmedor.script.Role;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.dialogs.FileDialogEx;
import com.norvabex.eclipse.util.TimeFormatter;
import com.norvabex.util.Const;
import com.norvabex.util.OS;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Snapshot opening/creation dialog.
 */
public class SnapshotFileDialog extends FileDialogEx
{
	/**
	 * Filled only in save mode, one check box per offered role. transferSelectedRoles reads the
	 * boxes' states back through this map.
	 */
	private Map<Role, Button> buttons = new EnumMap<Role, Button>(Role.class);
	/** Roles selected for document snapshots */
	private Set<Role> roles;
	/**
	 * Derived once from the style. It decides the null checks, the title, the proposed path, the
	 * OK label and whether role boxes are built.
	 */
	private final boolean save;

	/**
	 * Constructor.
	 * 
	 * @param parent where to attach this dialog
	 * @param style the style of dialog to construct
	 * @param prefs the persistent preference store of the panel
	 * @param roles the selectable roles for the roles selection panel; ignored
	 *        if the file dialog is for loading snapshot files (SWT.OPEN)
	 */
	public SnapshotFileDialog(Shell parent, int style, IPreferenceStore prefs, Set<Role> roles)
	{
		super(parent, style, prefs);
		
		if (parent == null) {
			throw new NullPointerException("parent");
		}
		// Any style without the SWT.SAVE bit counts as open mode.
		save = (style & SWT.SAVE) == SWT.SAVE;
		if (save) {
			if (prefs == null) {
				throw new NullPointerException("prefs");
			}
			if (roles == null) {
				throw new NullPointerException("roles");
			}
		}
		
		setTitle(save ? UIMsg.SnapshotFileDlg_createTitle : UIMsg.SnapshotFileDlg_openTitle);
		
		// The short time text is made usable in a file name: spaces become underscores, colons are
		// dropped and slashes become hyphens. For example, "a/b c:d" becomes "a-b_cd".
		String time = TimeFormatter.formatShort(new Date().getTime());
		time = time.replace(" ", "_");
		time = time.replace(":", "");
		time = time.replace("/", "-");
		
		if (save) {
			String path = new File(Const.USER_HOME, "Snapshot_" + time + ".dwss").toString();
			setFilePath(path);
		}
		
		// The extension and name arrays are parallel: entry i of the names labels entry i of the
		// extensions, so both must keep the same length and order.
		setFilterExtensions(new String[] {
			UIMsg.SnapshotFileDlg_dwssFiles_extension, Msg.Common_allFiles_extension
		});
		setFilterNames(new String[] {
			UIMsg.SnapshotFileDlg_dwssFiles_name, Msg.Common_allFiles_name
		});
		
		if (save) {
			setUseStandaloneExtensionDialog(true);
			// Copying into a LinkedHashSet keeps the caller's iteration order for the check boxes,
			// and lets box toggles change this set without touching the caller's set.
			this.roles = new LinkedHashSet<Role>(roles);
		}
	}
	
	@Override
	protected void configureButton(int id, Button button)
	{
		super.configureButton(id, button);
		if (save && id == IDialogConstants.OK_ID) {
			button.setText(Msg.Common_create);
		}
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
	}

	/**
	 * When given, nativeCreationResult is an int array whose second element is the x position of
	 * the native combo. -1 marks that position as unknown.
	 */
	@Override
	protected Control createDialogArea(Composite parent, int style, Object nativeCreationResult)
	{
		int nativeComboPosX;
		if (nativeCreationResult != null) {
			int[] nativeComboBounds = (int[])nativeCreationResult;
			nativeComboPosX = nativeComboBounds[1];
		}
		else {
			nativeComboPosX = -1;
		}

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 1;

		Composite cmp = new Composite(parent, style);
		cmp.setLayout(layout);
		
		if (!save) {
			return cmp;
		}
		
		GridData gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		// On Linux the label gets a fixed width hint, giving SWT.WRAP a width at which to break
		// the text.
		if (OS.LINUX) {
			gridData.widthHint = 450;
		}
		Label lblFolder = new Label(cmp, SWT.WRAP);
		lblFolder.setLayoutData(gridData);
		lblFolder.setText(UIMsg.SnapshotFileDlg_info);
		
		if (-1 == nativeComboPosX) {
			// No native combo position given: estimate it from the label width
			nativeComboPosX =
				lblFolder.getLocation().x +
				lblFolder.computeSize(SWT.DEFAULT, SWT.DEFAULT).x +
				layout.horizontalSpacing;
		}

		GridLayout layoutFormat = new GridLayout();
		layoutFormat.horizontalSpacing = layout.horizontalSpacing;
		layoutFormat.marginHeight = 0;
		layoutFormat.marginWidth = 0;
		layoutFormat.numColumns = 1;
		layoutFormat.verticalSpacing = layout.verticalSpacing;

		Composite cmpRoles = new Composite(cmp, SWT.NONE);
		cmpRoles.setLayout(layoutFormat);
		cmpRoles.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		// roles is non-null here, because the constructor rejects null roles in save mode and this
		// point is only reached in save mode.
		if (roles != null) {
			// One listener serves all boxes: it reads the role stored as the button's data and
			// adds it to or removes it from roles according to the box's new state.
			SelectionAdapter onSelect = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event)
				{
					Button btn = (Button)event.widget;
					Role role = (Role)btn.getData();
					if (btn.getSelection()) {
						SnapshotFileDialog.this.roles.add(role);
					}
					else {
						SnapshotFileDialog.this.roles.remove(role);
					}
				}
			};
			// With more than two roles offered, getDisplayName is asked for its three-way wording.
			boolean threeWay = roles.size() > 2;
			for (Role role : roles) {
				Button btn = new Button(cmpRoles, SWT.CHECK);
				btn.setText(role.getDisplayName(threeWay));
				btn.setData(role);
				btn.addSelectionListener(onSelect);
				buttons.put(role, btn);
				// Only REF starts checked. setSelection does not fire selection events, so
				// onSelect never sees this change, and transferSelectedRoles must sync the set
				// afterwards.
				if (role == Role.REF) {
					btn.setSelection(true);
				}
			}
			// Every offered role now has a box, so after the transfer roles holds just REF if it
			// was offered, otherwise nothing.
			roles = transferSelectedRoles();
		}
		
		return cmp;
	}

	/**
	 * Activates the dialog and returns the path of the selected snapshot file.
	 * 
	 * @return the path of the selected snapshot file, or null if the user
	 *         cancelled the dialog.
	 */
	public String open()
	{
		// Returns the chosen path, or null if the dialog was cancelled. Read roles() only after a
		// non-null result in save mode.
		return super.open();
	}

	/**
	 * Returns the roles selected for the snapshot.
	 * 
	 * @return an unmodifiable view of the selected roles
	 */
	public Set<Role> roles()
	{
		// The view wraps the field itself, so it reflects later check box changes rather than a
		// snapshot of them.
		return Collections.unmodifiableSet(roles);
	}

	private Set<Role> transferSelectedRoles()
	{
		// Walks every box: selected roles are added and cleared ones removed. The same set
		// instance is returned, not a copy.
		for (Map.Entry<Role, Button> entry : buttons.entrySet()) {
			Role role = entry.getKey();
			Button btn = entry.getValue();
			if (btn.getSelection()) {
				roles.add(role);
			}
			else {
				roles.remove(role);
			}
		}
		return roles;
	}
}
