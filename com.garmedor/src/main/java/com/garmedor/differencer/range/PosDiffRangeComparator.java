/*
 * Orders diff ranges by their position on one fixed role: first by offset, then by length, so at
 * the same offset a shorter range comes first. Both ranges must have a non-null position for that
 * role.
 */
package com.garmedor.differencer.range;

import com.garmedor.script.Role;
import com.norvabex.util.Checker;

import java.util.Comparator;

import org.eclipse.jface.text.Position;

public class PosDiffRangeComparator implements Comparator<DiffRange> {
	private final Role role;

	public PosDiffRangeComparator(Role role) {
		this.role = Checker.notNull(role, "role");
	}

	@Override
	public int compare(DiffRange o1, DiffRange o2) {
		Position pos1 = o1.position(role);
		Position pos2 = o2.position(role);
		int res = Integer.compare(pos1.getOffset(), pos2.getOffset());
		if (res == 0) {
			res = Integer.compare(pos1.getLength(), pos2.getLength());
		}
		return res;
	}
}
