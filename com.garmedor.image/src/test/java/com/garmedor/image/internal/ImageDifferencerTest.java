/*
 * Writes gray images with an optional red rectangle into a temporary folder, then checks the tiled
 * loader and the differencer that compares them. The static helpers are shared with the UI tests:
 * write makes the file, data wraps it as a source for setupSource, and paintAll assembles every
 * tile a provider hands out, including tiles that arrive later through its listener. Each
 * differencer test sets up REF first, then ONE and sometimes TWO, and disposes the differencer in
 * finally. A compare image shows a pixel as marked when its alpha is above zero, which is what the
 * pixel checks read.
 */
package com.garmedor.image.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garmedor.image.internal.common.operation.ImageDeltaKind;
import com.garmedor.script.Role;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.media.jai.PlanarImage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ImageDifferencerTest {

    /**
     * JUnit gives each test a fresh folder, so a file name reused within one test, such as
     * thin.png in the loop, overwrites the earlier file.
     */
    @TempDir
    Path dir;

    /** A gray image of the size with a red rectangle, written in the format. */
    public static File write(Path dir, String name, String format, int width, int height, Rectangle red)
            throws IOException {
        // TYPE_INT_RGB has no alpha, so the written image is opaque; Color.GRAY is 128 in each
        // channel, the value the loader test checks against.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, width, height);
        // A null rectangle leaves the image plain gray, the form used for the reference side.
        if (red != null) {
            g.setColor(Color.RED);
            g.fill(red);
        }
        g.dispose();
        File file = dir.resolve(name).toFile();
        // ImageIO.write returns false when no writer exists for the format, and the assertion then
        // fails with the format name as its message.
        assertTrue(ImageIO.write(image, format, file), format);
        return file;
    }

    /**
     * The provider always reports data and hands on the File itself as its data source.
     */
    public static IDataProvider data(File file) {
        return new IDataProvider() {
            @Override
            public boolean hasData() {
                return true;
            }

            @Override
            public Object obtainDataSource() {
                return file;
            }
        };
    }

    /** All tiles of the image's full extent at scale 1, waiting for those computed later. */
    public static BufferedImage paintAll(IImageProvider provider) throws InterruptedException {
        return paintAll(provider, 0);
    }

    /**
     * Requests the full bounds at scale NO; tiles ready at once come back from requestTiles, and
     * the rest arrive through the listener into the queue. The loop counts drawn pixels and stops
     * once the count reaches width times height, so the count is only right if no pixel is
     * delivered twice.
     */
    static BufferedImage paintAll(IImageProvider provider, int threshold) throws InterruptedException {
        ImageInfo info = provider.info();
        BufferedImage out = new BufferedImage(info.width, info.height, BufferedImage.TYPE_INT_ARGB);
        // ArrayBlockingQueue.add throws IllegalStateException once 100 tile lists are waiting
        // undrained.
        BlockingQueue<ITileList> later = new ArrayBlockingQueue<>(100);
        ITileListener listener = later::add;
        // Registered before the request, so a tile list computed in response to it cannot arrive
        // before the queue is listening.
        provider.addTileListener(listener);
        Context context = new Context(Scale.NO, threshold, info.getBounds(), new Point(0, 0), true);
        int painted = draw(provider.requestTiles(listener, context), out);
        while (painted < info.width * info.height) {
            // Waits at most 10 seconds; a null result means no tiles came, and the assertion fails
            // instead of the test hanging.
            ITileList tiles = later.poll(10, TimeUnit.SECONDS);
            assertTrue(tiles != null, "tiles computed");
            painted += draw(tiles, out);
        }
        // Removing the listener keeps later tiles of this provider out of a queue that nobody
        // drains any more.
        provider.removeTileListener(listener);
        return out;
    }

    /**
     * Copies each tile's image rectangle to its context rectangle in out and returns the number of
     * pixels copied, which paintAll adds up.
     */
    private static int draw(ITileList tiles, BufferedImage out) {
        int count = 0;
        while (tiles.hasNextTile()) {
            Tile tile = tiles.nextTile();
            Raster raster = tile.getRaster();
            Rectangle rcImage = tile.getRectImage();
            Rectangle rcContext = tile.getRectContext();
            BufferedImage img = new BufferedImage(tile.getColorModel(),
                    raster.createCompatibleWritableRaster(raster.getWidth(), raster.getHeight()), false, null);
            // The raster may start at a nonzero minX and minY; the negative offsets move it to the
            // origin, so a raster starting at (256, 0) puts its pixel (256, 0) at (0, 0) of img,
            // and rcImage is then read in these zero-based coordinates.
            img.getRaster().setRect(-raster.getMinX(), -raster.getMinY(), raster);
            // getRGB and setRGB convert each pixel through the tile's color model into the ARGB of
            // out.
            for (int y = 0; y < rcImage.height; y++)
                for (int x = 0; x < rcImage.width; x++)
                    out.setRGB(rcContext.x + x, rcContext.y + y, img.getRGB(rcImage.x + x, rcImage.y + y));
            count += rcImage.width * rcImage.height;
        }
        return count;
    }

    /**
     * With 256 by 256 tiles, a width of 700 needs three tile columns (256 + 256 + 188). The point
     * (25, 40) lies inside the red rectangle (x 10 to 39, y 20 to 59) and (600, 500) outside it;
     * the tolerances allow for JPEG's lossy colors.
     */
    @Test
    void loaderReadsEachFormatTiled() throws Exception {
        Rectangle red = new Rectangle(10, 20, 30, 40);
        for (String format : new String[] { "png", "jpeg", "gif", "bmp" }) {
            File file = write(dir, "a." + format, format, 700, 600, red);
            ImageLoader loader = new ImageLoader(256, 256);
            ImageInfo info = loader.readImageDescriptor(file);
            assertEquals(ImageStoreFormat.fromString(format), info.format);
            assertEquals(700, info.width);
            PlanarImage image = loader.readTiled(file, 1);
            assertEquals(3, image.getNumXTiles(), format);
            Color inside = new Color(image.getAsBufferedImage().getRGB(25, 40));
            Color outside = new Color(image.getAsBufferedImage().getRGB(600, 500));
            assertTrue(inside.getRed() > 200 && inside.getGreen() < 60, format + " " + inside);
            assertTrue(Math.abs(outside.getRed() - 128) < 10 && Math.abs(outside.getBlue() - 128) < 10, format + " " + outside);
            image.dispose();
        }
    }

    @Test
    void readingTheDescriptorOfAFileLeavesItClosed() throws Exception {
        File file = write(dir, "a.png", "png", 64, 48, null);
        Path fds = Path.of("/proc/self/fd");
        // The test is skipped where /proc/self/fd does not exist, as it lists this process's open
        // descriptors there.
        assumeTrue(Files.isDirectory(fds));
        // The image source hands its data source on as an Object, a File for a local image.
        new ImageLoader().readImageDescriptor((Object) file);
        // Descriptor links point at resolved paths, so the file's real path is what they are
        // compared with.
        Path target = file.toPath().toRealPath();
        try (Stream<Path> open = Files.list(fds)) {
            assertEquals(0, open.filter(fd -> isLinkTo(fd, target)).count());
        }
    }

    /**
     * A descriptor that closes during the listing, or is not a readable link, counts as not the
     * file.
     */
    private static boolean isLinkTo(Path fd, Path target) {
        try {
            return Files.readSymbolicLink(fd).equals(target);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The 50 by 70 change at (300, 200) must be exactly the visible part of the CHANGED image and
     * exactly the hidden part of the SAME image.
     */
    @Test
    void changedPixelsAreExactlyTheChangedRegion() throws Exception {
        Rectangle change = new Rectangle(300, 200, 50, 70);
        ImageDifferencer differencer = new ImageDifferencer();
        try {
            differencer.setupSource(Role.REF, data(write(dir, "ref.png", "png", 640, 480, null)));
            differencer.setupSource(Role.ONE, data(write(dir, "one.png", "png", 640, 480, change)));
            BufferedImage changed = paintAll(differencer.provider(Role.ONE, ImageDeltaKind.CHANGED));
            BufferedImage same = paintAll(differencer.provider(Role.ONE, ImageDeltaKind.SAME));
            for (int y = 0; y < 480; y++) {
                for (int x = 0; x < 640; x++) {
                    boolean inChange = change.contains(x, y);
                    // The alpha byte is the top 8 bits of the ARGB value; an unsigned shift by 24
                    // isolates it.
                    assertEquals(inChange, (changed.getRGB(x, y) >>> 24) > 0, "changed at " + x + "," + y);
                    assertEquals(!inChange, (same.getRGB(x, y) >>> 24) > 0, "same at " + x + "," + y);
                }
            }
            // (320, 220) lies inside the change, where the CHANGED image shows ONE's red at full
            // opacity.
            assertEquals(0xFFFF0000, changed.getRGB(320, 220));
        } finally {
            differencer.dispose();
        }
    }

    @Test
    void aVeryWideOrVeryTallThinImageOpens() throws Exception {
        // 3000 pixels make three layers; the coarsest is subsampled by 4, more than the 3 pixel side.
        for (int[] size : new int[][] { { 3000, 3 }, { 3, 3000 } }) {
            ImageDifferencer differencer = new ImageDifferencer();
            try {
                differencer.setupSource(Role.REF, data(write(dir, "thin.png", "png", size[0], size[1], null)));
                // The descriptor keeps the height of 3 or 3000 pixels.
                assertEquals(size[1], differencer.getDescriptor(Role.REF).height);
            } finally {
                differencer.dispose();
            }
        }
    }

    /**
     * Runs thresholds 0 to 255, each with its own paintAll; a tile that never reached the listener
     * would fail that call's 10 second wait.
     */
    @Test
    void eachTileOfANewThresholdReachesItsListener() throws Exception {
        ImageDifferencer differencer = new ImageDifferencer();
        try {
            differencer.setupSource(Role.REF, data(write(dir, "ref.png", "png", 64, 48, null)));
            differencer.setupSource(Role.ONE, data(write(dir, "one.png", "png", 64, 48, new Rectangle(8, 8, 16, 16))));
            // Each threshold makes a new compare image, whose tile is computed on a scheduler thread.
            for (int threshold = 0; threshold < 256; threshold++)
                paintAll(differencer.provider(Role.ONE, ImageDeltaKind.CHANGED), threshold);
        } finally {
            differencer.dispose();
        }
    }

    /**
     * ONE changes only its top-left corner, while TWO is 96 pixels wide against 64 for the others.
     */
    @Test
    void aRegionThatOnlyOneSideHasIsNoConflict() throws Exception {
        ImageDifferencer differencer = new ImageDifferencer();
        try {
            differencer.setupSource(Role.REF, data(write(dir, "base.png", "png", 64, 48, null)));
            differencer.setupSource(Role.ONE, data(write(dir, "one.png", "png", 64, 48, new Rectangle(0, 0, 8, 8))));
            differencer.setupSource(Role.TWO, data(write(dir, "two.png", "png", 96, 48, null)));
            // TWO alone is wider: its extra columns are a change of TWO, which neither other image has.
            assertTrue(marked(differencer, Role.TWO, ImageDeltaKind.CHANGED, 0, 80, 20));
            assertFalse(marked(differencer, Role.TWO, ImageDeltaKind.CONFLICT, 0, 80, 20));
        } finally {
            differencer.dispose();
        }
    }

    /** Whether the pixel is of the kind at the threshold: the compare image keeps it visible. */
    private static boolean marked(ImageDifferencer differencer, Role role, ImageDeltaKind kind, int threshold, int x, int y) {
        // Builds the compare image directly, without tiles, and reads the alpha of the one pixel
        // asked for.
        Context context = new Context(Scale.NO, threshold, new Rectangle(0, 0, 1, 1), new Point(0, 0), false);
        return (differencer.image(role, kind, context).getAsBufferedImage().getRGB(x, y) >>> 24) > 0;
    }

    @Test
    void thresholdAndConflictRules() throws Exception {
        // New TYPE_INT_RGB images are all black, so only the pixels set below differ from the
        // base.
        BufferedImage base = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        BufferedImage one = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        BufferedImage two = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // A difference of 16 in each channel: marked as changed at threshold 0 but counted as the
        // same at threshold 16, so a difference equal to the threshold does not count as a change.
        one.setRGB(1, 1, 0x101010); // faint change on ONE only
        one.setRGB(2, 2, 0xFF0000); // both change (2,2), differently: a conflict
        two.setRGB(2, 2, 0x00FF00);
        one.setRGB(3, 3, 0x0000FF); // both change (3,3) alike: no conflict
        two.setRGB(3, 3, 0x0000FF);
        ImageDifferencer differencer = new ImageDifferencer();
        try {
            int ix = 0;
            for (Role role : new Role[] { Role.REF, Role.ONE, Role.TWO }) {
                File file = dir.resolve("i" + ix + ".png").toFile();
                // The index picks base, one and two in the order of the roles, written as i0.png,
                // i1.png and i2.png.
                ImageIO.write(new BufferedImage[] { base, one, two }[ix++], "png", file);
                differencer.setupSource(role, data(file));
            }
            assertTrue(marked(differencer, Role.ONE, ImageDeltaKind.CHANGED, 0, 1, 1));
            assertFalse(marked(differencer, Role.ONE, ImageDeltaKind.CHANGED, 16, 1, 1));
            assertTrue(marked(differencer, Role.ONE, ImageDeltaKind.SAME, 16, 1, 1));
            // TWO equals the base at (1, 1), so only ONE changed it.
            assertFalse(marked(differencer, Role.TWO, ImageDeltaKind.CHANGED, 0, 1, 1));
            // The REF image marks (1, 1) as changed even though only ONE differs there.
            assertTrue(marked(differencer, Role.REF, ImageDeltaKind.CHANGED, 0, 1, 1));
            assertTrue(marked(differencer, Role.REF, ImageDeltaKind.CONFLICT, 0, 2, 2));
            assertFalse(marked(differencer, Role.REF, ImageDeltaKind.CONFLICT, 0, 3, 3));
            // (1, 1) was changed by ONE alone, which is not a conflict.
            assertFalse(marked(differencer, Role.ONE, ImageDeltaKind.CONFLICT, 0, 1, 1));
        } finally {
            differencer.dispose();
        }
    }
}
