package com.garmedor;

import com.garmedor.interfaces.ICompoundDocReader;
import com.garmedor.interfaces.IDocReaderFactory;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;
import com.norvabex.io.UriInfoKey;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** Shared routing of file comparisons between text, image and binary presentations, with special
 * handling for PDF documents. */
public final class PdfRouting {
	
	/** Class logger, set up by LoggerFactory. */
	private static final Logger LOG = LoggerFactory.getLogger(PdfRouting.class);
	
	/** Return whether all present sides are PDFs or images, with at least one PDF. */
	public static boolean canCompareAsImages(final Map<Role, UriInfo> uriInfos) {
		// Null or empty entries are absent sides and are skipped. With no present side, or with
		// images only, the result is false.
		boolean anyPdf = false;
		for (final UriInfo uriInfo : uriInfos.values()) {
			if (uriInfo == null || uriInfo.isEmpty())
				continue;
			final ContentType cType = uriInfo.contentType();
			if (cType == ContentType.PDF)
				anyPdf = true;
			else if (!cType.isImage())
				return false;
		}
		return anyPdf;
	}
	
	/** Return whether all present sides are PDFs, with at least one present. */
	public static boolean canCompareAsText(final Map<Role, UriInfo> uriInfos) {
		boolean anyPdf = false;
		for (final UriInfo uriInfo : uriInfos.values()) {
			if (uriInfo == null || uriInfo.isEmpty())
				continue;
			if (uriInfo.contentType() != ContentType.PDF)
				return false;
			anyPdf = true;
		}
		return anyPdf;
	}
	
	/** Return whether the sides should be compared as images: an explicitly requested mode wins,
	 * otherwise the decision falls back to {@link #shouldCompareAsImages}. */
	public static boolean compareAsImages(final Map<Role, UriInfo> uriInfos, final TextProbe probe) {
		final CompareMode mode = requestedMode(uriInfos);
		if (mode == CompareMode.TEXT || mode == CompareMode.BINARY) return false;
		// An IMAGES request is still checked against the content, so it cannot force image mode on
		// sides that are not PDF or image.
		if (mode == CompareMode.IMAGES) return canCompareAsImages(uriInfos);
		return shouldCompareAsImages(uriInfos, probe);
	}

	/** Return requested mode stored on any side. {@code null} means automatic detection may run. */
	public static CompareMode requestedMode(final Map<Role, UriInfo> uriInfos) {
		// The first present side carrying a parsable mode wins. withMode writes the same mode to
		// every side, so normally all sides agree.
		for (final UriInfo uriInfo : uriInfos.values())
			if (uriInfo != null && !uriInfo.isEmpty()) {
				final CompareMode mode = CompareMode.fromJson(uriInfo.property(UriInfoKey.COMPARE_MODE, null));
				if (mode != null) return mode;
			}
		return null;
	}
	
	/** Return whether the sides can be compared as images and at least one PDF has no text layer.
	 * A probe failure is logged and that PDF is treated as having text. */
	public static boolean shouldCompareAsImages(final Map<Role, UriInfo> uriInfos, final TextProbe probe) {
		// This check runs first, so the probe, which opens files, runs only when an image
		// comparison is possible at all. One PDF without text is enough. A failing probe on one
		// side does not stop the probing of the remaining sides.
		if (!canCompareAsImages(uriInfos)) return false;
		for (final Map.Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
			final UriInfo uriInfo = entry.getValue();
			if (uriInfo == null || uriInfo.isEmpty() || uriInfo.contentType() != ContentType.PDF)
				continue;
			try {
				if (probe.hasNoText(entry.getKey()))
					return true;
			} catch (final Exception | LinkageError t) {
				if (LOG.isWarnEnabled())
					LOG.warn("Couldn't tell whether the PDF of role " + entry.getKey()
							+ " has text; comparing as text", t);
			}
		}
		return false;
	}

	/** Return current mode enum for a concrete document type. */
	public static CompareMode currentMode(final DocType docType) {
		// Folders and archives have no switchable mode. Any file type other than image or binary,
		// such as PDF, counts as text.
		if (docType == null || docType.isStructure()) return null;
		if (docType == DocType.IMAGE) return CompareMode.IMAGES;
		if (docType == DocType.BINARY) return CompareMode.BINARY;
		return CompareMode.TEXT;
	}

	/** Return whether the sides admit switching from the current mode to the requested one. */
	public static boolean canSwitch(final DocType docType, final Map<Role, UriInfo> uriInfos, final CompareMode mode) {
		final CompareMode current = currentMode(docType);
		if (current == null || mode == null || mode == current) return false;
		switch (mode) {
			case TEXT:   return isTextComparison(uriInfos);
			// Unlike canCompareAsImages, this needs no PDF, so a comparison of images only also
			// qualifies.
			case IMAGES: return isPdfOrImageComparison(uriInfos);
			case BINARY: return canCompareAsBinary(uriInfos);
			default:     return false;
		}
	}

	/** Apply requested mode to all present URI infos so every comparator recipient sees the override. */
	public static Map<Role, UriInfo> withMode(final Map<Role, UriInfo> uriInfos, final CompareMode mode) {
		final Map<UriInfoKey, Object> props = new HashMap<>();
		// The mode must be non-null. Null and empty sides are copied unchanged, so every role key
		// is kept. The input map is left untouched.
		final String json = mode.toJson();
		props.put(UriInfoKey.COMPARE_MODE, json);
		
		final Map<Role, UriInfo> copy = new EnumMap<>(Role.class);
		for (final Map.Entry<Role, UriInfo> entry : uriInfos.entrySet()) {
			final UriInfo uriInfo = entry.getValue();
			copy.put(entry.getKey(), uriInfo == null || uriInfo.isEmpty() ? uriInfo : uriInfo.cloneUpdateProperties(props));
		}
		return copy;
	}
	
	/** Return whether the sides can be compared as raw bytes, i.e. form a file comparison. */
	public static boolean canCompareAsBinary(final Map<Role, UriInfo> uriInfos) {
		return isFileComparison(uriInfos);
	}
	
	/** Return whether the sides form a file comparison in which every present side is a PDF or an image. */
	public static boolean isPdfOrImageComparison(final Map<Role, UriInfo> uriInfos) {
		if (!isFileComparison(uriInfos)) return false;
		for (final UriInfo uriInfo : uriInfos.values()) {
			if (uriInfo == null || uriInfo.isEmpty())
				continue;
			final ContentType cType = uriInfo.contentType();
			if (cType != ContentType.PDF && !cType.isImage())
				return false;
		}
		return true;
	}

	/** Return whether the sides form a file comparison in which every present side has text content. */
	public static boolean isTextComparison(final Map<Role, UriInfo> uriInfos) {
		if (!isFileComparison(uriInfos)) return false;
		for (final UriInfo uriInfo : uriInfos.values())
			if (uriInfo != null && !uriInfo.isEmpty() && !uriInfo.contentType().isText(false))
				return false;
		return true;
	}
	
	/** Tells whether the PDF of the given role has no text layer. */
	@FunctionalInterface
	public interface TextProbe {
		boolean hasNoText(final Role role) throws Exception;
	}

	/** Return a {@link TextProbe} which reads the resource of the probed role with the compound
	 * document reader. */
	@SuppressWarnings("ConstantConditions")
	public static TextProbe probeOf(final IResource[] resources) {
		return role -> {
			// Resources are indexed by role.toInt(). An index out of range or a missing factory
			// surfaces as an exception, which shouldCompareAsImages logs before treating that PDF
			// as having text.
			final IResource resource = resources[role.toInt()];
			if (resource == null)
				throw new IOException("No resource for role " + role);
			final IDocReaderFactory readerFactory = DocReaderFactory.getFactory(
					"com.garmedor.vfs.compoundDocReaderFactory");
			if (readerFactory == null)
				throw new IOException("No compound document reader is available");
			final ICompoundDocReader reader = readerFactory.createReader();
			// The stream is closed even when the reader throws.
			try (InputStream input = resource.file().createInputStream(true)) {
				return reader.isPdfWithoutText(input);
			}
		};
	}

	/** @return True if at least one side is present and every present side is neither a folder nor
	 *	a structured (e.g. archive) resource. */
	public static boolean isFileComparison(final Map<Role, UriInfo> uriInfos) {
		boolean hasFile = false;
		for (final UriInfo uriInfo : uriInfos.values()) {
			if (uriInfo == null || uriInfo.isEmpty())
				continue;
			
			// A single folder or structured side disqualifies the whole comparison.
			if (uriInfo.fileType().isFolder() || uriInfo.contentType().isStructure())
				return false;
			
			hasFile = true;
		}
		
		return hasFile;
	}
	
	/** Not needed by design */
	private PdfRouting() {}
	
}
