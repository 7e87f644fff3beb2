/*
 * Holds final settings for a patch report, built either directly or from a mutable PatchConfig.
 * Kind maps PatchConfig's integer format constants to enum values, and the superclass is given
 * Relation.roles(false).
 */
package com.garmedor.internal;

import com.garmedor.DocType;
import com.garmedor.Relation;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Settings for the generation of a patch report.
 */
public class PatchReportConfig extends ReportConfig {

	public enum Kind {
		
		CONTEXT,
		
		ED_SCRIPT,
		
		NORMAL,
		
		UNIFIED;
		
		/**
		 * Maps each of the four PatchConfig constants to its kind; any other value, such as 0 or
		 * 5, throws IllegalArgumentException.
		 */
		public static Kind fromPatchConfigFormat(int patchConfigFormat) {
			switch (patchConfigFormat) {
				case PatchConfig.CONTEXT:
					return CONTEXT;
				case PatchConfig.ED_SCRIPT:
					return ED_SCRIPT;
				case PatchConfig.NORMAL:
					return NORMAL;
				case PatchConfig.UNIFIED:
					return UNIFIED;
				default:
					throw new IllegalArgumentException("Unknown patch format: " + patchConfigFormat);
			}
		}
	
	}
	
	public final Kind kind;
	
	public final int ctxLnCount;
	
	public final String lineDelimiter;
		
	public PatchReportConfig(DocType docType, Kind kind, int ctxLnCount, String encoding, boolean showPseudo, IProgressMonitor pm) {
		// Delegates with a null line delimiter.
		this(docType, kind, ctxLnCount, encoding, null, showPseudo, pm);
	}
	
	public PatchReportConfig(DocType docType, Kind kind, int ctxLnCount, String encoding, String lineDelimiter, boolean showPseudo, IProgressMonitor pm) {
		super(docType, Relation.roles(false), encoding, showPseudo, pm);
		this.kind= kind;
		this.ctxLnCount= ctxLnCount;
		this.lineDelimiter= lineDelimiter;
	}
	
	public static PatchReportConfig fromPatchConfig(PatchConfig patchConfig, IProgressMonitor pm) {
		// A null or empty charset falls back to "UTF-8". The document type is always TEXT and
		// showPseudo is false. For ED_SCRIPT and NORMAL the context count passed is 0, because
		// getContextLineCount returns zero for those formats.
		String charset= patchConfig.getCharset();
		return new PatchReportConfig(DocType.TEXT,
				PatchReportConfig.Kind.fromPatchConfigFormat(patchConfig.getFormat()),
				patchConfig.getContextLineCount(),
				charset != null && !charset.isEmpty() ? charset : "UTF-8",
				patchConfig.getLineDelimiter(),
				false,
				pm);
	}
	
}
