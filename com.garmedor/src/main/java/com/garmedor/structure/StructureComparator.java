/*
 * Wraps a structure element as a node of a comparison tree, taking its name, image, properties and
 * values from the element and answering adapter requests through it. getChildren builds child
 * nodes once from an IStructure element and caches them. Each child node comes from
 * createStructureComparator, which prefers a comparator that the child supplies as an adapter.
 * Nodes compare by name and by whether both or neither wrap an IStructure, and they hash by name.
 */
package com.garmedor.structure;

import com.garmedor.interfaces.IElement;
import com.garmedor.IStructure;
import com.garmedor.IStructureElement;
import com.garmedor.StructureProperty;
import com.norvabex.AdaptableHelper;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

public class StructureComparator implements IElement, IStructureComparator, IAdaptable {

	/**
	 * Shared empty result for nodes that have no children or whose children all failed to produce
	 * a comparator.
	 */
	public static final IStructureComparator[] EMPTY_ARRAY = new IStructureComparator[0];

	/**
	 * Creates a StructureComparator; if an element implements IAdaptable it is asked to return a suitable
	 * StructureComparator, otherwise a new StructureComparator is created as fallback.
	 * @param parent Parent node
	 * @param element The structure element
	 * @return StructureComparator
	 */
	public static IStructureComparator staticCreateStructureComparator(IStructureComparator parent, IStructureElement element) {
		IStructureComparator comparator = null;
		// An adapter supplied by the element wins and is returned as is, so the parent argument
		// reaches only comparators built here.
		if (element instanceof IAdaptable) {
			comparator = ((IAdaptable) element).getAdapter(IStructureComparator.class);
			if (comparator != null) {
				return comparator;
			}
		}
		return new StructureComparator(parent, element);
	}

	/**
	 * Number of filled slots at the front of cachedChildren; it can be smaller than the array when
	 * some children produced no comparator.
	 */
	private int childCount;

	/**
	 * Null until getChildren runs for an IStructure element; after that it is never rebuilt, so
	 * later changes to the element's children are not seen.
	 */
	private IStructureComparator[] cachedChildren;

	protected final IStructureElement element;

	private final IStructureComparator parent;

	protected StructureComparator(IStructureComparator parent, IStructureElement element) {
		this.parent = parent;
		this.element = element;
	}

	public StructureComparator(IStructureElement element) {
		this(null, element);
	}

	/**
	 * Subclasses can override this to change how child nodes are made; a null result drops that
	 * child.
	 */
	protected IStructureComparator createStructureComparator(IStructureComparator parent, IStructureElement element) {
		return staticCreateStructureComparator(parent, element);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IStructureComparator)) {
			return false;
		}
		IStructureComparator cmp = (IStructureComparator) obj;
		// A container and a leaf are never equal, even with the same name.
		if ((this.getElement() instanceof IStructure) != (cmp.getElement() instanceof IStructure)) {
			return false;
		}
		// Comparators that are not IElement fall back to Object identity, which the first check
		// already showed to differ.
		if (!(obj instanceof IElement)) {
			return super.equals(obj);
		}
		IElement other = (IElement) cmp;
		if (!getName().equals(other.getName())) {
			return false;
		}
		IStructureComparator parent = getParent();
		if (parent != null && (obj instanceof StructureComparator) && parent == ((StructureComparator) obj).getParent()) {
			return false;
		}
		return true;
	}

	@Override
	public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
		return AdaptableHelper.getAdapter(this.element, adapter);
	}

	@Override
	public IStructureComparator[] getChildren(IProgressMonitor progressMonitor) {
		if (this.cachedChildren == null) {
			// Leaves return null rather than an empty array, and nothing is cached for them.
			if (!(this.element instanceof IStructure)) {
				return null;
			}
			IStructure container = (IStructure) this.element;
			IStructureElement[] children = container.getChildren(progressMonitor);
			// This local childCount shadows the field until the totals are stored below.
			int childCount = children == null ? 0 : children.length;
			if (childCount != 0) {
				IStructureComparator[] comparators = new IStructureComparator[childCount];
				// Add a comparator for every structure child
				int count = 0;
				// Null comparators are skipped and the rest are packed to the front; e.g. three
				// children with one null result give count 2, and the last slot stays null.
				for (IStructureElement child : children) {
					IStructureComparator comparator = createStructureComparator(this, child);
					if (comparator != null) {
						comparators[count++] = comparator;
					}
				}
				if (count == 0) {
					this.cachedChildren = EMPTY_ARRAY;
					this.childCount = 0;
				} else {
					this.cachedChildren = comparators;
					this.childCount = count;
				}
			} else {
				this.cachedChildren = EMPTY_ARRAY;
				this.childCount = 0;
			}
		}

		if (this.childCount == 0) {
			return EMPTY_ARRAY;
		}

		// Return a copy of the cached children
		IStructureComparator[] children = new IStructureComparator[this.childCount];
		// Copying only childCount entries drops trailing null slots and lets callers change the
		// returned array without touching the cache.
		System.arraycopy(this.cachedChildren, 0, children, 0, this.childCount);
		return children;
	}

	public IStructureElement getElement() {
		return this.element;
	}

	public Image getImage() {
		return this.element != null ? this.element.getImage() : null;
	}

	@Override
	public String getName() {
		return this.element == null ? null : this.element.getName();
	}

	public IStructureComparator getParent() {
		return this.parent;
	}

	public StructureProperty[] getProperties() {
		return this.element == null ? null : this.element.getProperties();
	}

	@Override
	public Object getValue(StructureProperty sp) {
		return this.element == null ? null : this.element.getValue(sp);
	}

	@Override
	public int hashCode() {
		// Hashing the name alone agrees with equals, which requires equal names.
		return getName().hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}

}
