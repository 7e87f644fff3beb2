package com.garmedor;

import com.garmedor.resources.IResource;
import com.norvabex.io.FileType;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.graphics.Image;

/**
 * One side (role) of a {@link ICompositeInput}: the resource that its IOParams name, with a dirty
 * and a read-only state. Property changes ("NAME", "DIRTY", "READ_ONLY", "CONTENT", "STORAGE")
 * go to the registered listeners.
 */
public interface IInput {

	public void addPropertyChangeListener(IPropertyChangeListener listener);

	public void dispose();

	public Image getImage();

	public IOParams getIOParams();

	public String getName();

	public IPreferenceStore getPreferences();

	public IResource getResource();

	public FileType getResourceType();

	public Role getRole();

	public InputType getType();

	public boolean isDirty();

	public boolean isModifiable();

	public boolean isReadOnly();

	public void removePropertyChangeListener(IPropertyChangeListener listener);

	public void setDirty(boolean dirty);

	public void setModifiable(boolean value);
}
