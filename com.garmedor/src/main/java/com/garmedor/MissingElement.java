/*
 * Stands in for an element that exists on only one side of a compared tree. It reports the MISSING
 * file type and has no image, name, properties or values; its parent struct is optional.
 */
package com.garmedor;

import com.norvabex.io.FileType;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * Denotes a missing virtual existence at the left or right tree.
 */
public final class MissingElement implements IStructElement {
	private final IStruct parent;
	
	
	/**
	 * Leaves the parent null, so getParent answers null; the other constructor rejects a null
	 * parent.
	 */
	public MissingElement() {
		super();
		this.parent = null;
	}
	
	
	public MissingElement(final IStruct parent) {
		super();
		if (parent == null)
			throw new IllegalArgumentException();
		this.parent = parent;
	}
	
	
	@Override
	public Image getImage() {
		return null;
	}
	
	
	@Override
	public void dispose() {
	}
	
	
	@Override
	public String getName() {
		return null;
	}
	
	
	@Override
	public IStruct getParent() {
		return parent;
	}
	
	
	@Override
	public List<StructProperty> getProperties() {
		return Collections.emptyList();
	}
	
	
	public FileType getType() {
		return FileType.MISSING;
	}
	
	
	@Override
	public Object getValue(StructProperty prop) {
		return null;
	}
	
	
	@Override
	public String toString() {
		return FileType.MISSING.toString();
	}
}
