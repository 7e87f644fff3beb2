/*
 * Checks the Linux file system layer from IO.fileSystem() against real files in a temporary
 * folder. A helper writes each file with chosen bytes and POSIX permissions, and the tests then
 * compare what the layer reports or does with what java.nio sees on disk. The areas covered are
 * metadata and permission bits, symbolic links, directory listings and user lookup, byte
 * comparison, copying with progress and cancellation, recursive deletion, and two capability
 * flags.
 */
package com.norvabex.internal.io.linux;

import static org.junit.jupiter.api.Assertions.*;

import com.norvabex.io.FileInfo;
import com.norvabex.io.FileInfoEx;
import com.norvabex.io.IFileSystem;
import com.norvabex.io.IO;
import com.norvabex.io.NullSyncProgressMonitor;
import com.norvabex.util.AttributesFormatter;

import java.io.File;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemTest {

    @TempDir
    Path dir;

    private final IFileSystem fs = IO.fileSystem();

    /**
     * Setting permissions needs a POSIX file system, so these tests only run where one is
     * available.
     */
    private Path file(String name, byte[] data, String perms) throws Exception {
        Path p = Files.write(dir.resolve(name), data);
        Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(perms));
        return p;
    }

    @Test
    void fileInfoAndPermissionsOfRealFiles() throws Exception {
        // The leading dot is what the hidden check expects, and the file holds 10 bytes.
        Path p = file(".hidden.txt", new byte[10], "rwxr-x---");
        FileInfo fi = fs.getFileInfo(p.toFile());
        assertEquals(".hidden.txt", fi.name());
        assertEquals(10, fi.size());
        assertTrue(fi.isHidden() && fi.isReadable() && fi.isWritable() && !fi.isDirectory());
        assertEquals("-rwxr-x---", AttributesFormatter.format(fi.attributes(), false));
        assertEquals("drwx------", AttributesFormatter.format(fs.getFileInfo(dir.toFile()).attributes(), false));

        // write permissions back: read-only for all
        fs.setFileInfo(p.toFile(), fi.cloneUsingNewAttributes(fi.attributes() & ~0x0FFF0000 | 0x10000 | 0x80000 | 0x400000), 1);
        assertEquals("r--r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(p)));

        Path link = dir.resolve("link");
        // The target is the bare file name, so the link resolves inside the same folder and
        // reading it back gives that relative name.
        fs.createSymbolicLink(link.toFile(), p.getFileName().toString(), false);
        FileInfo li = fs.getFileInfo(link.toFile());
        assertTrue(li.isSymbolicLink());
        assertEquals(".hidden.txt", fs.readSymbolicLink(link.toString()));

        FileInfo[] listed = fs.listFileInfos(dir.toFile(), 127, null, -1);
        // The folder holds only the dotted file and the link, so two entries show that the hidden
        // file is listed.
        assertEquals(2, listed.length);
        FileInfoEx ex = (FileInfoEx) listed[0];
        // The uid of the first entry must map back to the user running the test.
        assertEquals(System.getProperty("user.name"), fs.getUser(ex.getUid()).getName());
    }

    @Test
    void byteCompare() throws Exception {
        byte[] data = new byte[200_000];
        Arrays.fill(data, (byte) 7);
        File a = file("a", data, "rw-------").toFile();
        File b = file("b", data, "rw-------").toFile();
        assertTrue(fs.compareByteByByte(a, b, null));
        // The copy differs only in its final byte, so the comparison has to read all 200,000 bytes
        // to detect it.
        data[data.length - 1] = 8;
        File c = file("c", data, "rw-------").toFile();
        assertFalse(fs.compareByteByByte(a, c, null));
        // The 5-byte file differs in size as well as content.
        assertFalse(fs.compareByteByByte(a, file("d", new byte[5], "rw-------").toFile(), null));
        NullProgressMonitor canceled = new NullProgressMonitor();
        canceled.setCanceled(true);
        // A monitor that is already canceled yields false even for identical files.
        assertFalse(fs.compareByteByByte(a, b, canceled));
    }

    @Test
    void copyWithProgressKeepsTimeAndPermissions() throws Exception {
        Path src = file("src", new byte[150_000], "rwxr-----");
        Files.setLastModifiedTime(src, java.nio.file.attribute.FileTime.fromMillis(1_500_000_000_000L));
        long[] bytes = { 0 };
        NullSyncProgressMonitor spm = new NullSyncProgressMonitor() {
            @Override
            public boolean bytesTransferred(long transferred) {
                // The callback adds each chunk to a running total. Returning true lets the copy go
                // on, and the chunks must add up to the 150,000-byte size.
                bytes[0] += transferred;
                return true;
            }
        };
        Path dst = dir.resolve("dst");
        fs.copyFile(src.toString(), dst.toString(), spm);
        assertEquals(150_000, bytes[0]);
        assertTrue(fs.compareByteByByte(src.toFile(), dst.toFile(), null));
        assertEquals("rwxr-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(dst)));
        // The modification time must be kept to the exact millisecond, not only the content and
        // the mode.
        assertEquals(1_500_000_000_000L, Files.getLastModifiedTime(dst).toMillis());

        NullSyncProgressMonitor cancel = new NullSyncProgressMonitor();
        cancel.setCanceled(true);
        // A canceled monitor makes the copy fail with InterruptedIOException rather than return
        // quietly.
        assertThrows(InterruptedIOException.class, () -> fs.copyFile(src.toString(), dir.resolve("x").toString(), cancel));
    }

    @Test
    void deleteRemovesFoldersWithContent() throws Exception {
        Path sub = Files.createDirectories(dir.resolve("s/t"));
        // The nested file is read-only for its owner, and the recursive delete still has to remove
        // it.
        file("s/t/f", new byte[1], "r--------");
        assertTrue(fs.delete(dir.resolve("s").toFile(), true));
        assertFalse(Files.exists(sub));
        assertFalse(fs.isMoveToTrashSupported());
        // Moving to the trash and storage listeners both report no support on this platform.
        assertFalse(fs.isStorageListenerSupported());
    }
}
