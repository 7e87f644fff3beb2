/*
 * Carries one report's settings: document type, encoding, progress monitor, pseudo display flag
 * and a read-only role set.
 */
package com.garmedor.internal;

import com.garmedor.DocType;
import com.garmedor.script.Role;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class ReportConfig
{
    /**
     * Not final, so it can be reassigned after construction.
     */
    public DocType      docType;
    public final String encoding;
    /**
     * If this report has roles, they would be these!
     */
    private final Set<Role> umRoles;

    public final IProgressMonitor monitor;
    public final boolean          showPseudo;

    public ReportConfig(final DocType docType, final Set<Role> roles, final String encoding, final boolean showPseudo,
            final IProgressMonitor pm)
    {
        this.docType = docType;
        this.encoding = encoding;
        this.monitor = pm;
        this.showPseudo = showPseudo;
        // Copies roles into a LinkedHashSet, keeping the caller's order and dropping duplicates,
        // so later changes to the caller's set don't show; null roles throws NullPointerException.
        this.umRoles = Collections.unmodifiableSet(new LinkedHashSet<>(roles));
    }

    public Set<Role> roles()
    {
        return this.umRoles;
    }

}
