package com.garmedor.structure;

import com.garmedor.IStruct;
import com.garmedor.IStructElement;
import com.garmedor.StructProperty;
import com.garmedor.interfaces.IElement;
import com.norvabex.AdaptableUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

/**
 * A light-weight JAVA class that compares items.
 * Intended to be used for viewing inside a tree without
 * actually modifying the underlying model.
 * <p>
 * This class is meant to be used as is, it can also be used as a base class
 * for an implementers own diff element.
 * </p>
 */
public class StructComparator implements IStructComparator, IAdaptable, IElement
{
   /**
    * An adapter that the element supplies takes precedence over the default wrapper.
    */
   public static IStructComparator staticCreate(IStructComparator parent,
      IStructElement input)
   {
      if (input instanceof IAdaptable) {
         IStructComparator compar =
            ((IAdaptable)input).getAdapter(IStructComparator.class);
         if (compar != null) {
            return compar;
         }
      }
      return new StructComparator(parent, input);
   }
   
   
   /**
    * Special empty comparable array for use in the implementations of the
    * <code>getChildren()</code> method.
    */
   public static final IStructComparator[] EMPTY_ARRAY = new IStructComparator[0];
   
   
   private final IStructComparator parent;
   /**
    * The element that is wrapped by this comparable.
    */
   protected final IStructElement element;
   
   private IStructComparator[] children;
   private int childCount;
   
   
   /**
    * Creates a new comparable for the given element and parent.
    *
    * @param parent A parent comparable or <code>null</code> if this comparable is
    * the root of a comparable hierarchy.
    * @param input An element.
    */
   protected StructComparator(IStructComparator parent, IStructElement input)
   {
      this.parent = parent;
      this.element = input;
   }
   
   /**
    * Creates a new comparable for the given element.
    * The new comparable has no parent as it is the root
    * of a comparable hierarchy.
    *
    * @param input An element.
    */
   public StructComparator(IStructElement input)
   {
      this(null, input);
   }
   
   protected IStructComparator create(IStructComparator parent, IStructElement input)
   {
      return staticCreate(parent, input);
   }
   
   @Override
   public void dispose()
   {
      // Each child is disposed once, then the cache is cleared so the next getChildren call
      // rebuilds it.
      synchronized (this) {
         if (children != null) {
            for (IStructComparator comparator : children) {
               comparator.dispose();
            }
            children = null;
            childCount = 0;
         }
      }
   }
   
   @Override
   public boolean equals(Object o)
   {
      if (this == o) {
         return true;
      }
      
      // Comparators with different parents and equal names are equal, which lets matching elements
      // of two trees be paired. Siblings under the same parent are never equal.
      if (!(o instanceof IStructComparator other)) {
         return false;
      }
      
      // Ensure that we do not compare an IStruct with a non-struct element
      boolean isSourceContainer = getElement() instanceof IStruct;
      boolean isOtherContainer = other.getElement() instanceof IStruct;
      if (isSourceContainer != isOtherContainer) {
         return false;
      }
      
      // Compare the comparables by name, but also require that the parents
      // are different.
      if (other instanceof IElement) {
         if (!getName().equals(((IElement)other).getName())) {
            return false;
         }
         
         IStructComparator parent = getParent();
         if (parent != null && other instanceof StructComparator) {
            IStructComparator otherParent = ((StructComparator)other).getParent();
            if (parent == otherParent) {
               return false;
            }
         }
         
         return true;
      } else {
         return super.equals(o);
      }
   }
   
   @Override
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public <T> T getAdapter(Class<T> adapter)
   {
      return AdaptableUtil.getAdapter(element, adapter);
   }
   
   @Override
   public synchronized IStructComparator[] getChildren(IProgressMonitor pm) throws IOException
   {
      // The children are built once and cached. This path is synchronized, like dispose.
      if (children == null) {
         // initialize children
         if (!(element instanceof IStruct)) {
            // A non-container yields null, not EMPTY_ARRAY.
            return null;
         }
         IStructElement[] children = ((IStruct)element).getChildren(pm);
         int childCount = children == null ? 0 : children.length;
         if (childCount != 0) {
            IStructComparator[] compars = new IStructComparator[childCount];
            int comparCount = 0;
            for (IStructElement child : children) {
               IStructComparator compar = create(this, child);
               if (compar != null) {
                  // Children for which create returns null are dropped, so childCount can be
                  // smaller than the array length.
                  compars[comparCount++] = compar;
               }
            }
            if (comparCount == 0) {
               this.children = EMPTY_ARRAY;
               this.childCount = 0;
            } else {
               this.children = compars;
               this.childCount = comparCount;
            }
         } else {
            this.children = EMPTY_ARRAY;
            this.childCount = 0;
         }
      }
      
      // return a copy of the cached children
      if (childCount == 0) {
         return EMPTY_ARRAY;
      }
      // Callers get a copy, so changing the returned array leaves the cache unchanged.
      IStructComparator[] clone = new IStructComparator[childCount];
      System.arraycopy(children, 0, clone, 0, childCount);
      return clone;
   }
   
   /**
    * Returns the wrapped IStructElement.
    * @return the wrapped element
    */
   @Override
   public IStructElement getElement()
   {
      return element;
   }
   
   @Override
   public Image getImage()
   {
      return element != null ? element.getImage() : null;
   }
   
   @Override
   public String getName()
   {
      return element != null ? element.getName() : null;
   }
   
   public IStructComparator getParent()
   {
      return parent;
   }
   
   @Override
   public List<StructProperty> getProperties()
   {
      return element != null ?
         element.getProperties() : Collections.<StructProperty>emptyList();
   }
   
   @Override
   public Object getValue(StructProperty property)
   {
      return element != null ? element.getValue(property) : null;
   }
   
   @Override
   public int hashCode()
   {
      // Throws NullPointerException when the element or its name is null; it stays consistent with
      // equals, which also compares by name.
      return getName().hashCode();
   }
   
   @Override
   public String toString()
   {
      return getName();
   }
}
