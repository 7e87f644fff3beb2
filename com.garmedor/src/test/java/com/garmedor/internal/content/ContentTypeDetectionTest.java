/*
 * Feeds in-memory samples to ContentTypeBoss.INSTANCE.detectType and checks the ContentType it
 * reports, then checks how ContentType values map to DocType keys and their text, binary and
 * structure flags. Samples are built in code: a 4x4 PNG from ImageIO, a one-entry zip, literal
 * PDF, XML, HTML and text bytes, a UTF-16LE string with a byte order mark, seeded random bytes,
 * and /bin/ls read from disk as an ELF file.
 */
package com.garmedor.internal.content;

import static org.junit.jupiter.api.Assertions.*;

import com.garmedor.DocType;
import com.norvabex.io.ContentType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ContentTypeDetectionTest {

    /**
     * The whole array is the stream and its length the size; ext is the extension without a dot,
     * or null, and primary separates a user's comparison from an automatic one.
     */
    private static ContentType detect(byte[] data, String ext, boolean primary) throws IOException {
        return ContentTypeBoss.INSTANCE.detectType(new ByteArrayInputStream(data), ext, data.length, primary);
    }

    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 4x4 RGB image is enough to give real PNG header bytes.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static byte[] zip() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so toByteArray after the try
        // block returns a complete archive.
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            zos.putNextEntry(new ZipEntry("a.txt"));
            zos.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    @Test
    void detectsRealSamples() throws IOException {
        assertEquals(ContentType.IMAGE_PNG, detect(png(), "png", true));
        assertEquals(ContentType.ARCHIVE, detect(zip(), "zip", true));
        assertEquals(ContentType.PDF, detect("%PDF-1.4\n%\u00e2\u00e3\n1 0 obj\n".getBytes(StandardCharsets.ISO_8859_1), "pdf", true));
        assertEquals(ContentType.TEXT_XML, detect("<?xml version=\"1.0\"?><a/>".getBytes(StandardCharsets.UTF_8), "xml", true));
        assertEquals(ContentType.TEXT_HTML, detect("<html><body>x</body></html>".getBytes(StandardCharsets.UTF_8), "htm", true));
        assertEquals(ContentType.TEXT, detect("line one\nline two\n".getBytes(StandardCharsets.UTF_8), "txt", true));
        byte[] utf16 = "\uFEFFtext with a byte order mark".getBytes(StandardCharsets.UTF_16LE);
        // No extension is given, so only the byte order mark can make these bytes text.
        assertEquals(ContentType.TEXT, detect(utf16, null, true));
        // one byte that only begins a byte order mark holds none
        assertEquals(ContentType.BINARY, detect(new byte[] { (byte) 0xff }, null, true));
        // Reads /bin/ls, so this check needs a system with an ELF binary at that path.
        assertEquals(ContentType.EXECUTABLE_ELF, detect(Files.readAllBytes(Path.of("/bin/ls")), null, true));
        byte[] noise = new byte[4096];
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(noise);
        assertEquals(ContentType.BINARY, detect(noise, "dat", true));
    }

    @Test
    void routesToDocTypes() throws IOException {
        // an automatic (non-primary) comparison compares images as bytes
        assertEquals(ContentType.BINARY, detect(png(), "png", false));
        assertEquals(DocType.IMAGE, DocType.fromJson(ContentType.IMAGE_PNG.docTypeKey()));
        assertEquals(DocType.ARCHIVE, DocType.fromJson(ContentType.ARCHIVE.docTypeKey()));
        assertEquals(DocType.BINARY, DocType.fromJson(ContentType.ARCHIVE_RAR.docTypeKey()));
        assertEquals(DocType.PDF, DocType.fromJson(ContentType.PDF.docTypeKey()));
        // PDF counts as text in the default check, not when isText is given false, and is binary
        // as well.
        assertTrue(ContentType.PDF.isText() && !ContentType.PDF.isText(false) && ContentType.PDF.isBinary());
        assertTrue(ContentType.ARCHIVE_TAR.isStructure() && !ContentType.TEXT_XML.isBinary());
    }
}
