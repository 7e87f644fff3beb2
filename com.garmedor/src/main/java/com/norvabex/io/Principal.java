package com.norvabex.io;

import com.norvabex.interfaces.IPrincipal;

/**
 * A user or group of the file system, known by its id and, where it could be looked up, its name.
 */
public class Principal implements IPrincipal {

    private final Object id;

    private final String name;

    /**
     * A principal whose name is not known: the id stands for it.
     */
    public Principal(Object id) {
        this(id, String.valueOf(id));
    }

    public Principal(Object id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
