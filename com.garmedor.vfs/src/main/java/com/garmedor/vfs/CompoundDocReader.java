package com.garmedor.vfs;

import com.garmedor.interfaces.ICompoundDocReader;
import com.garmedor.interfaces.IPdfDocument;
import com.norvabex.io.ContentType;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Reads PDF documents through PDFBox: their text, or their pages as images.
 */
class CompoundDocReader implements ICompoundDocReader {

    /**
     * Reads the whole stream, so the caller may close it once the document is open.
     */
    static PDDocument load(InputStream in) throws IOException {
        return Loader.loadPDF(new RandomAccessReadBuffer(in));
    }

    @Override
    public String extractText(InputStream in, ContentType contentType) throws IOException {
        if (contentType != ContentType.PDF) {
            throw new IOException("No text can be extracted from " + contentType);
        }
        try (PDDocument doc = load(in)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Override
    public boolean isPdfWithoutText(InputStream in) throws IOException {
        return extractText(in, ContentType.PDF).isBlank();
    }

    @Override
    public IPdfDocument openPdf(InputStream in) throws IOException {
        return new PdfDocument(load(in));
    }
}
