package com.garmedor.internal;

import com.garmedor.DocType;
import com.garmedor.StructProperty;
import com.garmedor.internal.reports.Linked;
import com.garmedor.script.Role;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * {@link ReportConfig} for tag operations; applies to all tag formats.
 */
public class TagReportConfig extends ReportConfig
{
	/**
	 * Tag output format, and extension.
	 */
	public enum Format
	{
		/**
		 * HTML format.
		 */
		HTML( "html" ),
		/**
		 * JSON format, with the "dwss" extension.
		 */
		JSON( "dwss" ),
		/**
		 * XML format.
		 */
		XML( "xml" );

		private final String extension;

		private Format( String extension )
		{
			this.extension = extension;
		}

		@Override
		public String toString()
		{
			// Returns the extension, not the constant name: JSON prints as "dwss"; use name() for
			// "JSON".
			return extension;
		}
	}

	private static final Set< Format > SUPPORTED_FORMATS;
	static
	{
		// Only HTML is offered even though JSON and XML exist; the set keeps insertion order.
		Set< Format > supported = new LinkedHashSet<>( 1 );
		supported.add( Format.HTML );
		SUPPORTED_FORMATS = Collections.unmodifiableSet( supported );
	}

	/**
	 * Gets a set of supported tag formats.
	 * 
	 * @return supported formats, unmodifiable
	 */
	public final static Set< Format > getSupportedFormats()
	{
		return SUPPORTED_FORMATS;
	}

	/**
	 * Visibility of tag columns, mapping each StructProperty to whether its
	 * column is visible.
	 */
	private final ConcurrentMap< StructProperty, Boolean > col2visible = new ConcurrentHashMap< StructProperty, Boolean >();

	/**
	 * Output extension
	 */
	public final Format extension;

	/**
	 * Linking mode
	 */
	public final Linked linked;

	/**
	 * Creates a new instance.
	 * 
	 * @param docType document type
	 * @param format output format
	 * @param roles roles to export
	 * @param linked linking mode
	 * @param encoding charset
	 * @param showPseudo flag about including pseudo nodes in tags
	 * @param pm progress monitor for initialization, or {@code null}
	 * @throws NullPointerException if {@code format == null}
	 */
	public TagReportConfig( DocType docType, Format format, Set< Role > roles, Linked linked, String encoding,
		boolean showPseudo, IProgressMonitor pm )
	{
		super( docType, roles, encoding, showPseudo, pm );
		// Checked after super(), so the superclass constructor and pm have already run when a null
		// format throws.
		if ( format == null )
			throw new NullPointerException( "format" );
		this.extension = format;
		this.linked = linked;
	}

	/**
	 * Checks whether column provided by via property is visible.
	 * 
	 * @param prop property column to check
	 * @return {@code true} for visible, {@code false} for collapsed
	 * @throws NullPointerException if {@code prop == null}
	 */
	public boolean isTreeColumnVisible( StructProperty prop )
	{
		if ( prop == null )
			throw new NullPointerException( "prop" );

		Boolean value = col2visible.get( prop );

		if ( value == null )
		{
			// Visibility is read from the property on the first query and then cached; later
			// changes to the property are not seen here.
			final Boolean add = prop.isVisible();
			// cache the property's visibility, unless another thread already did
			value = col2visible.putIfAbsent( prop, add );
			if ( value == null )
				value = add;
		}
		return value.booleanValue();
	}
}
