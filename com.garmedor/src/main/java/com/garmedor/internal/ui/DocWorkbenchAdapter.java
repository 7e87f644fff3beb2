/*
 * Presents an IMvcModel to the workbench as a flat item with no children and no parent. The label
 * comes from the queried object as an IDoc, and the image only when that object is an IElement.
 * Equality and hash code follow the wrapped model, and a null model is allowed. The adapter
 * answers only for IWorkbenchAdapter, and toString prefers the resource path when the model has
 * one.
 */
package com.garmedor.internal.ui;

import com.garmedor.IPersistable;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IElement;
import com.garmedor.resources.IResource;
import com.norvabex.interfaces.IMvcModel;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class DocWorkbenchAdapter implements IWorkbenchAdapter, IAdaptable {

   private static final Object[] NO_CHILDREN = new Object[0];
   private final IMvcModel model;

   public DocWorkbenchAdapter(IMvcModel model) {
      this.model = model;
   }

   @SuppressWarnings("unchecked")
   public boolean equals(Object object) {
      // isInstance lets an instance of a subclass pass this check when compared from a base
      // instance, but not the other way round.
      if (!getClass().isInstance(object))
         return false;
      DocWorkbenchAdapter o = (DocWorkbenchAdapter) object;
      if (model == null) {
         if (o.model == null)
            return true;
         return false;
      }
      return model.equals(o.model);
   }

   public int hashCode() {
      // A null model hashes to 0, which matches equals treating two null models as equal.
      return model == null ? 0 : model.hashCode();
   }

   @SuppressWarnings("unchecked")
   public Object getAdapter(Class adapter) {
      return IWorkbenchAdapter.class.equals(adapter) ? this : null;
   }

   public Object[] getChildren(Object object) {
      return NO_CHILDREN;
   }

   public ImageDescriptor getImageDescriptor(Object object) {
      if (object instanceof IElement) {
         return ImageDescriptor.createFromImage(((IElement)object).getImage());
      }
      // TODO: what about the case where there is no element
      return null;
   }

   public String getLabel(Object o) {
      // Any object that is not an IDoc causes a ClassCastException here.
      return ((IDoc)o).getName();
   }

   public Object getParent(Object o) {
      return null;
   }

   public IPersistable getPersistable() {
      // This cast fails for a model that does not implement IPersistable.
      return (IPersistable)model;
   }

   public String toString() {

      // The path is used only for a persistable model that has a resource; in every other case the
      // model's name is returned.
      if (model instanceof IPersistable) {
         IResource resource = ((IPersistable)model).resource();

         if (resource != null) {
            return resource.getPath();
         }
      }

      return model.getName();
   }
}
