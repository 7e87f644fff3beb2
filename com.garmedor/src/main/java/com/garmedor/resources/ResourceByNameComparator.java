/*
 * Orders resources with nulls last. Resources of different runtime classes are grouped by class
 * name. Resources of the same class are compared by name, using the case sensitivity of the first
 * resource's factory. One shared instance is exposed.
 */
package com.garmedor.resources;

import com.norvabex.StringUtil;

import java.util.Comparator;

public final class ResourceByNameComparator implements Comparator<IResource> {

    public final static ResourceByNameComparator INSTANCE = new ResourceByNameComparator();

    private ResourceByNameComparator() {}

    @Override
    public int compare(IResource o1, IResource o2) {
        if (o1 == o2) return 0;
        if (o1 == null) return 1;
        if (o2 == null) return -1;

        Class<? extends IResource> c1 = o1.getClass();
        Class<? extends IResource> c2 = o2.getClass();
        if (!c1.equals(c2)) return StringUtil.compare(c1.getName(), c2.getName(), false, true);
        boolean caseSensitive = o1.factory().isCaseSensitive();
        return StringUtil.compare(o1.getName(), o2.getName(), caseSensitive, true);
    }

}
