/*
 * Base for resources that keeps an optional parent, a listener list created on first use and
 * compared by identity, and a fixed list of struct properties. getValue reads each property
 * through the resource's own accessors, which subclasses supply along with paths, names, times and
 * sizes. contains and isConflicting compare paths so that a resource can act as an Eclipse job
 * scheduling rule covering every path that starts with its own. Listeners are registered through
 * addListenerObject, which creates the list, while removal and lookup read the field directly and
 * treat a missing list as empty.
 */
package com.garmedor.resources;

import com.garmedor.IStructPropertyProvider;
import com.garmedor.StructProperty;
import com.norvabex.eclipse.util.IPropertyChangeNotifier;
import com.norvabex.interfaces.IPrincipal;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.jface.util.IPropertyChangeListener;

public abstract class AbstractResource implements IResource, IPropertyChangeNotifier, IStructPropertyProvider {

    protected static final Logger LOG = LoggerFactory.getLogger(Resource.class);
    protected static final boolean LOG_DBG = LOG.isDebugEnabled();

    /**
     * Filled once by the static initializer and exposed only through the unmodifiable umPROPS
     * view, which every instance returns from getProperties.
     */
    private static final List<StructProperty> PROPS = new LinkedList<StructProperty>();
    /**
     * Shared empty result for getListeners when no listener has ever been added.
     */
    private static final Object[] EMPTY_LISTENERS = new Object[0];

    /**
     * Stays null until the first listener is added.
     */
    private ListenerList<Object> listeners;
    public static final List<StructProperty> umPROPS;

    static {

        PROPS.add(StructProperty.NAME);
        PROPS.add(StructProperty.GROUP);
        PROPS.add(StructProperty.OWNER);
        PROPS.add(StructProperty.ATTRIBUTES);
        PROPS.add(StructProperty.DATE_OPENED);
        PROPS.add(StructProperty.DATE_CREATED);
        PROPS.add(StructProperty.DATE_MODIFIED);
        PROPS.add(StructProperty.SIZE);

        umPROPS = Collections.unmodifiableList(PROPS);
    }

    private final IResource parent;

    protected AbstractResource() {

        this(null);
    }

    protected AbstractResource(IResource parent) {

        this.parent = parent;
    }

    @Override
    public void addPropertyListener(IPropertyChangeListener listener) {

        addListenerObject(listener);
    }

    @Override
    public void removePropertyListener(IPropertyChangeListener listener) {

        removeListenerObject(listener);
    }

    /**
     * Synchronized so that two threads adding their first listeners cannot each create a list,
     * which would lose one thread's registration.
     */
    private synchronized ListenerList<Object> getOrCreateListeners() {

        if (listeners == null) {
            // IDENTITY compares listeners with ==, and ListenerList ignores an add of a listener
            // that is already present.
            listeners = new ListenerList<>(ListenerList.IDENTITY);
        }
        return listeners;
    }

    protected final void addListenerObject(Object listener) {

        getOrCreateListeners().add(listener);
    }

    protected final void removeListenerObject(Object listener) {

        // The field is read once into a local so the null check and the removal use the same list;
        // a null list means nothing was ever added.
        ListenerList<Object> list = listeners;
        if (list != null) {
            list.remove(listener);
        }
    }

    protected final Object[] getListeners() {

        ListenerList<Object> list = listeners;
        // ListenerList.getListeners returns an array snapshot, so callers can iterate it while
        // listeners are added or removed.
        return (list != null) ? list.getListeners() : EMPTY_LISTENERS;

    }

    @Override
    public boolean contains(ISchedulingRule rule) {

        if (this == rule) {
            return true;
        }

        // A MultiRule is contained only if each of its children is, so a MultiRule with no
        // children yields true.
        if (rule instanceof MultiRule multi) {
            ISchedulingRule[] children = multi.getChildren();
            for (int i = 0; i < children.length; i++) {
                if (!contains(children[i])) {
                    return false;
                }
            }
            return true;
        }

        // Rules that are not resources are never contained, unless they are this object.
        if (!(rule instanceof IResource)) {
            return false;
        }

        String childPath = ((IResource) rule).getPath();
        String thisPath = getPath();
        // Plain prefix test on the path strings: with "/data" as this path, "/data/x.txt" is
        // contained but "/dat" is not.
        return childPath.startsWith(thisPath);
    }

    @Override
    public void dispose() {

    }

    @Override
    public IResource getParent() {

        return parent;
    }

    @Override
    public List<StructProperty> getProperties() {

        return umPROPS;
    }

    @Override
    public IResource getRoot() {

        // Follows parent links until it reaches a resource with no parent; a resource built with
        // the no-argument constructor is its own root.
        IResource resource = this;
        while (resource.getParent() != null) {
            resource = resource.getParent();
        }
        return resource;
    }

    @Override
    public Object getValue(StructProperty prop) {

        // Throws an explicit exception naming the argument instead of failing inside the switch.
        if (prop == null) {
            throw new NullPointerException("prop");
        }

        switch (prop) {
            case ATTRIBUTES:

                return attributes();

            case DATE_CREATED:

                return createdTime();

            case DATE_MODIFIED:

                return getLastModifiedTime();

            case DATE_OPENED:

                return lastOpenedTime();

            case GROUP: {

                // A missing group yields an empty string rather than null, and the owner case
                // below does the same.
                IPrincipal group = getGroup();
                return group != null ? group.getName() : "";
            }

            case NAME:

                return getName();

            case OWNER: {

                IPrincipal user = getOwner();
                return user != null ? user.getName() : "";
            }

            // Handled here even though PROPS does not list it, and it is zero unless a subclass
            // overrides resourceForkSize.
            case RESOURCE_FORK_SIZE:

                return resourceForkSize();

            case SIZE:

                return getSize();

            default:

                // Any other constant is rejected.
                throw new IllegalArgumentException("prop");
        }
    }

    @Override
    public boolean isConflicting(ISchedulingRule rule) {

        if (!(rule instanceof IResource)) {
            return false;
        }
        String otherPath = ((IResource) rule).getPath();
        String thisPath = getPath();

        // The test runs both ways, so "/a" and "/a/b" conflict in either order, and equal paths
        // conflict; rules that are not resources never conflict.
        return otherPath.startsWith(thisPath) || thisPath.startsWith(otherPath);
    }

    @Override
    public long resourceForkSize() {

        // Default of zero; FileResource overrides it to ask its file.
        return 0;
    }

}
