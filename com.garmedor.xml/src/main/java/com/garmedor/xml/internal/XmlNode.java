package com.garmedor.xml.internal;

import com.garmedor.IStructElement;
import com.garmedor.StructProperty;
import com.garmedor.structure.IStructComparator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A node of an XML document as the structure comparison sees it: a name, a value and the element
 * that holds it. The differencer reads the value of a node through its comparator, which is the
 * node itself.
 */
public abstract class XmlNode implements IStructElement, IStructComparator, IAdaptable {

    /** The properties that the columns of the XML view show: the name and the value. */
    public static final List<StructProperty> umPROPS =
        Collections.unmodifiableList(Arrays.asList(StructProperty.NAME, StructProperty.VALUE));

    protected static final XmlNode[] NO_CHILDREN = new XmlNode[0];

    private final XmlElement parent;
    private final String name;
    private final String value;

    protected XmlNode(XmlElement parent, String name, String value) {
        this.parent = parent;
        this.name = name;
        this.value = value;
    }

    @Override
    public void dispose() {
    }

    /**
     * The value as text, which the differencer reads when it looks for conflicts of three sides.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Class<T> adapter) {
        return CharSequence.class.equals(adapter) ? (T) value : null;
    }

    @Override
    public XmlNode[] getChildren(IProgressMonitor pm) {
        return NO_CHILDREN;
    }

    @Override
    public IStructElement getElement() {
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public XmlElement getParent() {
        return parent;
    }

    @Override
    public List<StructProperty> getProperties() {
        return umPROPS;
    }

    @Override
    public Object getValue(StructProperty property) {
        switch (property) {
            case NAME:
                return name;
            case VALUE:
                return value;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return value == null ? name : name + "=" + value;
    }
}
