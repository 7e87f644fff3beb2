/*
 * Filters diff nodes by one criterion; each criterion carries an action id and a display name.
 */
package com.garmedor.interfaces;

import com.garmedor.Msg;

public interface INodeFilter {
	
	public enum Criterion {
		ADDED("showAdded", Msg.DeltaKind_added),
		DELETED("showDeleted", Msg.DeltaKind_deleted),
		NEWER("showNewer", Msg.Criterion_newer),
		OLDER("showOlder", Msg.Criterion_older),
		/**
		 * Has no action id or name: actionId fails its assertion when assertions are enabled, and
		 * toString returns null.
		 */
		PATTERN(null, null),
		SAME("showSame", Msg.DeltaKind_same);

		private final String actionId;
		private final String name;

		Criterion(String actionId, String name) {
			this.actionId = actionId;
			this.name = name;
		}

		public String actionId() {
			assert actionId != null;
			return actionId;
		}

		/**
		 * Always 6, whichever constant it is called on.
		 */
		public int count() {
			return Criterion.values().length;
		}

		@Override
		public String toString() {
			return name;
		}

	}

	public Criterion criterion();

	public boolean matches(IDiffNode node);
	
}
