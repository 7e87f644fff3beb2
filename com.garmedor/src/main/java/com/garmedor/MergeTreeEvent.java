package com.garmedor;

import java.util.EventObject;

/**
 * Event sent by a merge tree to its {@link IMergeTreeListener}s.
 */
public class MergeTreeEvent extends EventObject {

	public static enum Type {
		/** Detail: the comparing Job. */
		BEGIN_COMPARE,
		/** Detail: the IMergeTreeNode whose content changed. */
		CONTENT_CHANGED,
		END_COMPARE
	}

	private static final long serialVersionUID = 1L;

	private final Object detail;
	private final transient Type type;

	public MergeTreeEvent(Object source, Type type, Object detail) {
		super(source);
		this.type = type;
		this.detail = detail;
	}

	public Object getDetail() {
		return detail;
	}

	public Type getType() {
		return type;
	}
}
