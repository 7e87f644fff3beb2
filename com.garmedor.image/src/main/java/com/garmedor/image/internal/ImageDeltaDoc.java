package com.garmedor.image.internal;

import com.garmedor.DeltaDoc;
import com.garmedor.DocType;
import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.interfaces.IPdfDocument;
import com.garmedor.script.Role;
import com.norvabex.io.StreamUtil;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * {@link DeltaDoc} for raster images, PDF pages or mixed two-way / three-way
 * diffs backed by {@link ImageDifferencer}.
 * <p>
 * For PDF content the session keeps open {@link IPdfDocument} handles and
 * exposes page navigation via {@link #showPage(int)}.
 * <p>
 * Thread-safety: {@link #pageIndex} and {@link #pdfDocs} are guarded by
 * {@link #pdfLock}.
 */
public class ImageDeltaDoc extends DeltaDoc {

    private final ImageDifferencer differencer;

    /**
     * Open PDF handles per role. The {@link IPdfDocument} is <b>owned</b> by
     * this session: {@link #dispose()} closes it via
     * {@link StreamUtil#closeSilently}. Subject to {@link #pdfLock}.
     */
    private final Map<Role, IPdfDocument> pdfDocs = new EnumMap<>(Role.class);

    /** Guards {@link #pdfDocs} and {@link #pageIndex}, which are mutated from
        both {@link #updateContent()} and {@link #showPage(int)}. */
    private final Object pdfLock = new Object();

    /** Zero-based index of the currently shown PDF page. */
    private int pageIndex = 0; // guarded by pdfLock

    /** Builds the diff doc from {@code builder} and populates content. */
    public ImageDeltaDoc(DeltaDoc.Builder builder) {

        super(builder);

        this.differencer = new ImageDifferencer();

        // Runs during construction, so subclasses or overrides see a partly built object if they
        // hook into it.
        updateContent();
    }

    /** Releases resources and closes any open PDF handles. */
    @Override
    public void dispose() {

        // Nested finally blocks ensure the PDF handles close and the superclass disposes even if
        // disposing the differencer throws.
        try {
            differencer.dispose();
        } finally {
            try {
                closePdfDocs();
            } finally {
                super.dispose();
            }
        }
    }

    /** Returns {@link DocType#IMAGE}. */
    public DocType docType() {

        return DocType.IMAGE;
    }

    /** Returns header info for {@code role}'s image source. */
    public ImageInfo getImageDescriptor(Role role) {

        return differencer.getDescriptor(role);
    }

    /** Provider for the given {@code role} and diff {@code kind}. */
    public IImageProvider getProvider(Role role, ImageDeltaKind kind) {

        return differencer.provider(role, kind);
    }

    /** Returns {@code true} if any PDF document is open. */
    public boolean hasPages() {

        synchronized (pdfLock) {
            return !pdfDocs.isEmpty();
        }
    }

    /** Returns the page count for {@code role}'s PDF, or {@code 0}. */
    public int pageCount(Role role) {

        synchronized (pdfLock) {
            IPdfDocument pdf = pdfDocs.get(role);
            return pdf != null ? pdf.pageCount() : 0;
        }
    }

    /** Returns the largest page count across all open PDF documents. */
    public int maxPageCount() {

        synchronized (pdfLock) {
            int max = 0;
            for (IPdfDocument pdf : pdfDocs.values()) {
                max = Math.max(max, pdf.pageCount());
            }
            return max;
        }
    }

    /** Returns the currently selected PDF page index (zero-based). */
    public int pageIndex() {

        synchronized (pdfLock) {
            return pageIndex;
        }
    }

    /**
     * Moves to the given page, clamped to the valid page range, and renders
     * that page for every role with an open PDF.
     * 
     * @param newIndex new page index
     * @return {@code true} if the shown page changed
     */
    public boolean showPage(int newIndex) {

        int target;
        synchronized (pdfLock) {
            if (pdfDocs.isEmpty()) {
                return false;
            }
            // Clamps to 0..maxPageCount()-1 using the longest document, e.g. newIndex 9 with
            // counts 3 and 5 gives 4; maxPageCount() re-enters pdfLock, which is reentrant.
            target = Math.max(0, Math.min(newIndex, maxPageCount() - 1));
            if (target == pageIndex) {
                return false;
            }
            // The index is committed before rendering so a concurrent showPage sees the new page
            // and does not render it again.
            pageIndex = target;
        }

        // Rendering happens outside pdfLock because it decodes pages and replaces sources; each
        // handle is looked up under the lock per role.
        for (Role role : Relation.roles(isThreeWay())) {
            IPdfDocument pdf;
            synchronized (pdfLock) {
                pdf = pdfDocs.get(role);
            }
            if (pdf != null) {
                renderPageFor(role, pdf, target);
            }
        }
        return true;
    }

    /**
     * Replaces the image source for {@code role} with one that renders
     * {@code index}, or with {@code null} if that page does not exist for this
     * PDF.
     */
    private void renderPageFor(Role role, IPdfDocument pdf, int index) {

        IImageSource source = null;
        // A shorter document has no page at this index, so its role gets a null source and shows
        // no image rather than failing.
        if (index < pdf.pageCount()) {
            try {
                source = new PdfPageImageSource(pdf, index);
            } catch (IOException | RuntimeException ex) {
                updateUriInfo(role, UriInfo.Field.ERROR, ex);
            }
        }
        // Runs even after a failure, replacing the previous page's source with null so a stale
        // page is not shown.
        differencer.replaceSource(role, source);
    }

    /** Closes and forgets all open PDF documents. */
    private void closePdfDocs() {

        synchronized (pdfLock) {
            for (IPdfDocument pdf : pdfDocs.values()) {
                // Closing is silent so one failing handle does not prevent the rest from closing
                // or the map from clearing.
                StreamUtil.closeSilently(pdf);
            }
            pdfDocs.clear();
        }
    }

    /** Returns the number of cached diff images. */
    public int getDiffCacheSize() {

        return differencer.diffCacheSize();
    }

    /** Returns the cumulative pyramid layer count (statistics). */
    public int getTotalPyramidLayers() {

        return differencer.totalPyramidLayers();
    }

    /**
     * Loads each role's content (probing for PDFs) and updates provider state.
     */
    private void updateContent() {

        for (Role role : Relation.roles(isThreeWay())) {
            // Only document 0 of each role is used; the cast assumes the factory built ImageDoc
            // instances.
            ImageDoc imgDoc = (ImageDoc) doc(0, role);
            try {
                IPdfDocument pdf = imgDoc.hasData() ? PdfSupport.open(imgDoc)
                        : null;
                if (pdf != null) {
                    int index;
                    synchronized (pdfLock) {
                        // The handle is stored before rendering so dispose() closes it even if
                        // rendering fails.
                        pdfDocs.put(role, pdf);
                        // Render the currently selected page.
                        index = pageIndex;
                    }
                    renderPageFor(role, pdf, index);
                } else {
                    // Non-PDF content, or a role without data, goes through the regular source
                    // factory, which clears the role when there is no data.
                    differencer.setupSource(role, imgDoc);
                }
            } catch (IOException ex) {
                updateUriInfo(role, UriInfo.Field.ERROR, ex);
            }
        }
    }
}
