/*
 * Declares a comparison document made of triads, each a Map from Role to IDoc looked up by an
 * index below triadCount. It also exposes preferences, filters, content type, a session UUID, and
 * its three-way, dirty, empty and comparing state.
 */
package com.garmedor;

import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IFilters;
import com.norvabex.io.ContentType;

import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.preference.IPreferenceStore;

public interface IDiffDoc
{
    public void allowReadOnlyEdit( boolean allow );

    public void clearUriInfoErrors();

    public ContentType contentType();

    /**
     * Takes the same triad index that triad and doc use.
     */
    public Map< Role, IDoc > dirtyDocs( int triad );

    public void dispose();

    public IDoc doc( int triad, Role role );

    public IFilters filters();

    public UUID filtersId();

    public UUID getSessionId();

    public boolean isComparing();

    public boolean isDirty();

    public boolean isEmpty();

    public boolean isThreeWay();

    public IPreferenceStore preferences();

    public void setSessionId( UUID sessionId );

    public void setThreeWay( boolean threeWay );

    public Map< Role, IDoc > triad( int index );

    public int triadCount();

    public DocType triadType( int index );
}
