/*
 * Tests VfsResourceFactory on local zip archives, a local JDK HttpServer and the tmp: scheme. A
 * path without a scheme opens as the archive's root folder, whose entries open again by their own
 * URI. A rewritten archive with a later modification time is read again, because resolve compares
 * that time with the one it recorded for the archive's root URI. The http server serves one file,
 * so the tests can check reading, the read-only state and FileNotFoundException for a path it
 * doesn't serve. Files and folders under tmp: are created and written.
 */
package com.garmedor.vfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.UriInfo;
import com.garmedor.resources.FileResource;
import com.garmedor.resources.FolderResource;
import com.garmedor.resources.IResource;
import com.norvabex.io.FileType;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VfsResourceFactoryTest {

    /**
     * The constructor also sets the static instance that getInstance returns.
     */
    private final VfsResourceFactory factory = new VfsResourceFactory();

    private static String read(IResource resource) throws IOException {
        // The cast holds because only file URIs are read here; the try block closes the stream.
        try (InputStream in = ((FileResource) resource).getContents()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void zip(Path zip, String entry, String text) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    /** An archive opens as the folder of its entries, and an entry opens again by its URI. */
    @Test
    void archiveEntryOpensByItsUri(@TempDir Path dir) throws Exception {
        Path zip = dir.resolve("a.zip");
        zip(zip, "docs/readme.txt", "zipped text");
        // createNew is false and followLinks is true; a path without a VFS scheme takes resolve's
        // archive branch, which picks the zip scheme from the .zip extension.
        IResource root = factory.createResource(new UriInfo(zip.toString(), false), false, true);
        assertEquals("zip", root.file().scheme());
        assertEquals("a.zip", root.getName());
        // The root reports the archive file's own modification time, in milliseconds.
        assertEquals(Files.getLastModifiedTime(zip).toMillis(), root.file().getLastModifiedTime());
        // no folder filters, as a comparison without them sets on its roots
        ((FolderResource) root).setFilters(null);
        // The entry "docs/readme.txt" gives the root one folder, docs, whose only child is
        // readme.txt, so index 0 is right at both levels.
        IResource docs = ((FolderResource) root).getChildren(null)[0];
        IResource entry = ((FolderResource) docs).getChildren(null)[0];
        assertEquals("docs/readme.txt", entry.rootlessPath());
        // The entry URI carries the zip scheme, so this call takes resolve's scheme branch rather
        // than the archive-path branch.
        assertEquals("zipped text", read(factory.createResource(new UriInfo(entry.getUri(), false), false, true)));
    }

    /**
     * Copy is offered into no folder of an archive, which VFS can't write, but into a folder of a
     * writable VFS.
     */
    @Test
    void archiveFoldersAreNeverWritten(@TempDir Path dir) throws Exception {
        Path zip = dir.resolve("c.zip");
        zip(zip, "docs/readme.txt", "zipped text");
        FolderResource root = (FolderResource) factory.createResource(new UriInfo(zip.toString(), false), false, true);
        root.setFilters(null);
        assertFalse(root.canEverWrite());
        assertFalse(root.getChildren(null)[0].canEverWrite());
        assertTrue(factory.createResource(new UriInfo("tmp://folder", FileType.FOLDER), true, false).canEverWrite());
    }

    /** An archive rewritten since it was read is read anew when opened again. */
    @Test
    void rewrittenArchiveIsReadAnew(@TempDir Path dir) throws Exception {
        Path zip = dir.resolve("b.zip");
        zip(zip, "one.txt", "1");
        // The first open reads one.txt and records the archive's modification time under its root
        // URI.
        assertEquals("one.txt", factory.createResource(new UriInfo(zip.toString(), false), false, true).file().listFiles(0, null)[0].getName());
        zip(zip, "two.txt", "2");
        // Adding 2000 ms makes the new time differ from the recorded one even on a file system
        // that keeps coarse times, so resolve closes the cached file system and reads the archive
        // again.
        Files.setLastModifiedTime(zip, FileTime.fromMillis(Files.getLastModifiedTime(zip).toMillis() + 2000));
        assertEquals("two.txt", factory.createResource(new UriInfo(zip.toString(), false), false, true).file().listFiles(0, null)[0].getName());
    }

    /** A file served over http reads; a missing one and saving over it fail. */
    @Test
    void httpFileReadsAndIsNotWritable() throws Exception {
        // Port 0 takes a free port; a backlog of 0 leaves the queue length to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.txt", ex -> {
            byte[] body = "remote text".getBytes(StandardCharsets.UTF_8);
            // The content length is set to the body's length, so the client reads exactly these
            // bytes.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            IResource file = factory.createResource(new UriInfo(base + "/a.txt", false), false, true);
            assertEquals("remote text", read(file));
            assertFalse(file.isWritable());
            assertThrows(IOException.class, () -> ((FileResource) file).save(null, new ByteArrayInputStream(new byte[1]), null));
            // No context matches /b.txt, so the server answers 404, the file doesn't exist, and
            // with createNew false createResource throws.
            assertThrows(FileNotFoundException.class, () -> factory.createResource(new UriInfo(base + "/b.txt", false), false, true));
        } finally {
            // stop(0) returns without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    /** Save As Remote: a new file is made on a writable VFS and the saved text reads back. */
    @Test
    void saveWritesNewRemoteFile() throws Exception {
        UriInfo target = new UriInfo("tmp://saved/merged.txt", FileType.FILE);
        // createNew true creates the file, since nothing exists at this tmp: path yet.
        IResource file = factory.createResource(target, true, false);
        ((FileResource) file).save(null, new ByteArrayInputStream("merged".getBytes(StandardCharsets.UTF_8)), null);
        // createNew is false this time, so the read would throw if the save had made no file.
        assertEquals("merged", read(factory.createResource(target, false, false)));
    }
}
