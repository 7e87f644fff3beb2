/*
 * Tests the compound document reader against PDFs that PDFBox builds in memory, one with a line of
 * Helvetica text and one with an empty page. The pdf helper returns the saved bytes, and each
 * check wraps them in a new ByteArrayInputStream, because a stream is used up once it is read. The
 * text test checks extraction, the text-layer probe, the page count and that a page rendered at
 * scale 2 has at least one pixel that isn't white.
 */
package com.garmedor.vfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.interfaces.ICompoundDocReader;
import com.garmedor.interfaces.IPdfDocument;
import com.norvabex.io.ContentType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;

class CompoundDocReaderTest {

    private final ICompoundDocReader reader = new CompoundDocReaderFactory().createReader();

    private static byte[] pdf(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            // Letter is 612 by 792 points, which fixes the rendered width checked below.
            PDPage page = new PDPage(PDRectangle.LETTER);
            doc.addPage(page);
            // With null text the page gets no content stream at all, so the PDF has no text layer.
            if (text != null) {
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    // The baseline sits 72 points from the left and 700 from the bottom, inside
                    // the 792-point page height.
                    cs.newLineAtOffset(72, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            doc.save(bytes);
        }
        return bytes.toByteArray();
    }

    /** Compare As Text reads the PDF's text; Compare As Pages renders its page. */
    @Test
    void pdfReadsAsTextAndAsPages() throws Throwable {
        byte[] bytes = pdf("Hello PDF");
        // Extraction may add line breaks around the line, so the text is trimmed before it is
        // compared.
        assertEquals("Hello PDF", reader.extractText(new ByteArrayInputStream(bytes), ContentType.PDF).trim());
        assertFalse(reader.isPdfWithoutText(new ByteArrayInputStream(bytes)));
        try (IPdfDocument doc = reader.openPdf(new ByteArrayInputStream(bytes))) {
            assertEquals(1, doc.pageCount());
            BufferedImage page = doc.renderPage(0, 2f);
            // 612 points times scale 2 gives 1224 pixels.
            assertEquals(1224, page.getWidth());
            boolean inked = false;
            for (int x = 0; x < page.getWidth() && !inked; x++) {
                for (int y = 0; y < page.getHeight() && !inked; y++) {
                    // The mask drops the alpha byte, so only a pixel whose colour isn't pure white
                    // counts, and both loops stop at the first one.
                    inked = (page.getRGB(x, y) & 0xffffff) != 0xffffff;
                }
            }
            assertTrue(inked);
        }
    }

    /** A PDF with no text layer is told apart, so it is compared as pages. */
    @Test
    void blankPdfHasNoText() throws Exception {
        assertTrue(reader.isPdfWithoutText(new ByteArrayInputStream(pdf(null))));
    }
}
