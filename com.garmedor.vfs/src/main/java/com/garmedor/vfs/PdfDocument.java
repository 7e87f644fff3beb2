package com.garmedor.vfs;

import com.garmedor.interfaces.IPdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * An open PDF whose pages PDFBox renders; scale 1 gives 72 pixels per inch.
 */
class PdfDocument implements IPdfDocument {

    private final PDDocument doc;

    private final PDFRenderer renderer;

    PdfDocument(PDDocument doc) {
        this.doc = doc;
        this.renderer = new PDFRenderer(doc);
    }

    @Override
    public void close() throws IOException {
        doc.close();
    }

    @Override
    public int pageCount() {
        return doc.getNumberOfPages();
    }

    /**
     * The renderer is not thread safe, so pages are rendered one at a time.
     */
    @Override
    public synchronized BufferedImage renderPage(int pageIndex, float scale) throws IOException {
        return renderer.renderImage(pageIndex, scale);
    }
}
