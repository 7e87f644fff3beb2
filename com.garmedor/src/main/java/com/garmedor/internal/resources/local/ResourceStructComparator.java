package com.garmedor.internal.resources.local;

import com.garmedor.IStruct;
import com.garmedor.interfaces.IElement;
import com.garmedor.resources.IResource;
import com.garmedor.resources.Resource;
import com.garmedor.structure.IStructComparator;
import com.garmedor.structure.StructComparator;

/**
 * Compares resources by name, honouring the case sensitivity of their factory.
 * 
 *
 */
public class ResourceStructComparator extends StructComparator {

    private int hashCode;

    /**
     * @param resource
     *            the compared resource
     */
    public ResourceStructComparator(Resource resource) {
        super(resource);
    }

    @Override
    public boolean equals(Object other) {
        // Equal only when both sides wrap the same kind of element and names match under the
        // factory's case rule.
        if (this == other) {
            return true;
        }

        if (!(other instanceof IStructComparator)) {
            return false;
        }
        boolean thisIsStruct = this.getElement() instanceof IStruct;
        boolean otherIsStruct = ((IStructComparator) other).getElement() instanceof IStruct;

        // It's OK for Struct to be compared against Struct and non-Struct to be compared against non-Struct,
        // but not for a mix.
        if (thisIsStruct != otherIsStruct) {
            return false;
        }
        String otherName = null;
        // A comparator that is not also an IElement has no name and so never equals this one.
        if (other instanceof IElement) {
            otherName = ((IElement) other).getName();
        }

        if (otherName == null) {
            return false;
        }
        // The element must be an IResource or this cast fails.
        IResource resource = (IResource) element;
        String thisName = resource.getName();
        if (resource.factory().isCaseSensitive()) {
            return thisName.equals(otherName);
        } else {
            return thisName.equalsIgnoreCase(otherName);
        }
    }

    @Override
    public int hashCode() {
        // The hash always uses the lowercase name, so names equal ignoring case share a hash under
        // either case rule. A hash of 0 is recomputed on every call.
        if (hashCode == 0) {
            hashCode = ((IResource) element).getName().toLowerCase().hashCode();
        }
        return hashCode;
    }
}
