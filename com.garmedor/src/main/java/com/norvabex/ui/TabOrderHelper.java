package com.norvabex.ui;

import com.garmedor.Role;
import com.garmedor.ui.MergeViewer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Helps to calculate the next role in the tab order, between all three
 * roles in three way compares and the first and second in two way compares.
 */
public final class TabOrderHelper {

	/**
	 * Determines the next tab target role.  It uses the compare type to determine
	 * whether to toggle between only two (the first and second) or all three
	 * roles.
	 */
	public static Role getNextRoleInTabOrder(MergeViewer viewer,Role role,boolean forward) {
		// Going forward, the three-way cycle is FIRST, ANCESTOR, SECOND, then FIRST again, and the
		// two-way cycle alternates FIRST and SECOND. Any role other than FIRST or SECOND is
		// treated as the ancestor.
		if (forward) {
			if (role == Role.FIRST)
				return viewer.isThreeWay() ? Role.ANCESTOR : Role.SECOND;
			else if (role == Role.SECOND)
				return Role.FIRST;
			else
				return Role.SECOND;
		} else {
			// This is the exact reverse of the forward cycle.
			if (role == Role.FIRST)
				return Role.SECOND;
			else if (role == Role.SECOND)
				return viewer.isThreeWay() ? Role.ANCESTOR : Role.FIRST;
			else
				return Role.FIRST;
		}
	}

	/**
	 * Prints all the controls in the ancestor's tab list along with the
	 * controls respective handles.
	 */
	public static void printTabOrder(Composite ancestor) {
		// Writes to standard output. Handle is the platform widget handle, shown in hex.
		Control controls[]= ancestor.getTabList();
		for (int i= 0; i < controls.length; i++)
			System.out.println(controls[i]+": "+Integer.toHexString(controls[i].handle));
	}
}
