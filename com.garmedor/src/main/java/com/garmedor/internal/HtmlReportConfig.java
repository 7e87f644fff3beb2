/*
 * Carries the settings for writing a comparison report: the output format, a linked setting and
 * the options passed on to ReportConfig. It also answers whether each tree column is shown,
 * reading the global preferences once per property.
 */
package com.garmedor.internal;

import com.garmedor.DocType;
import com.garmedor.PrefUtil;
import com.garmedor.StructProperty;
import com.garmedor.internal.reports.Linked;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class HtmlReportConfig extends ReportConfig {
	public static enum Format {
		HTML("html"),
		JSON("json"),
		XML("xml");
		
		private final String extension;
		
		
		Format(String ext) {
			this.extension = ext;
		}
		
		
		public String getExtension() {
			return extension;
		}
	}
	
	
	/**
	 * Holds only HTML, so getSupportedFormats offers that single format.
	 */
	private static final Set<Format> SUPPORTED_FORMATS;
	
	
	static {
		final Set<Format> s = new LinkedHashSet<Format>(3);
		s.add(Format.HTML);
		SUPPORTED_FORMATS = Collections.unmodifiableSet(s);
	}
	
	
	public static final Set<Format> getSupportedFormats() {
		return SUPPORTED_FORMATS;
	}
	
	
	public final Linked linked;
	
	public final Format format;
	
	private Map<StructProperty, Boolean> col2Show;
	
	public HtmlReportConfig(
			final DocType docType, final Format format, final Linked linked,
			final boolean includeSameAsRole1, final String target,
			final boolean overwrite, final IProgressMonitor monitor) {
		super(docType, includeSameAsRole1, target, overwrite, monitor);
		
		// Format is required and fails fast; linked is stored as given, null included.
		if (format == null)
			throw new NullPointerException("format");
		
		this.format = format;
		this.linked = linked;
	}
	
	
	/**
	 * The first lookup for a property caches its global preference, so a later preference change
	 * is not seen by this config.
	 */
	public boolean isTreeColumnVisible(final StructProperty prop) {
		if (col2Show == null)
			col2Show = new HashMap<StructProperty, Boolean>();
		Boolean b = col2Show.get(prop);
		if (b == null) {
			b = PrefUtil.getGlobalPrefs().getBoolean(prop.prefKey().toString());
			col2Show.put(prop, b);
		}
		if (b == null)
			throw new IllegalArgumentException("Non-existent column");
		return b;
	}
}
