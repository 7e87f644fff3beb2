/*
 * Registers extra Image I/O stream providers, image readers and JAI operations in the default
 * registries, then sizes the JAI tile cache. All of this work runs once, in the static initializer
 * that initialize() triggers; ImageLoader calls initialize() from its own static block, so the
 * registrations exist before any read. Each provider is loaded by class name and instantiated
 * reflectively. A failure for one name is logged and skipped, so the rest still register. Reader
 * registration also adjusts the built-in GIF and JPEG providers, which changes the readers ImageIO
 * offers and their order.
 */
package com.garmedor.image.internal;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.IIOServiceProvider;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.media.jai.JAI;
import javax.media.jai.OperationRegistry;
import javax.media.jai.OperationRegistrySpi;
import javax.media.jai.TileCache;

final class ImageRegister {

  private static final Logger LOG = LoggerFactory.getLogger(ImageRegister.class);

  static {
    // ImageIO lookups consult this default registry, so the registrations here also change what
    // other ImageIO callers see.
    IIORegistry registry = IIORegistry.getDefaultInstance();

    // register classes that cause load of complete image library
    registerStreams(registry);
    registerReaders(registry);
    registerOperations();

    // Listing the formats creates and disposes reader instances, so it runs only when info logging
    // is on.
    if (LOG.isInfoEnabled()) {
      dumpSupportedFormats();
    }

    // define tile cache size
    JAI jai = JAI.getDefaultInstance();
    TileCache cache = jai.getTileCache();
    // 64 * 1024 * 1024 = 67,108,864 bytes of tile memory for the default JAI instance, used by
    // operations that do not name another cache.
    cache.setMemoryCapacity(64 * 1024 * 1024);
  }

  private static void dumpSupportedFormats() {
    if (!LOG.isInfoEnabled()) {
      return;
    }
    String[] formats;
    StringBuilder buf;

    formats = ImageIO.getReaderFormatNames();
    buf = new StringBuilder();
    buf.append("Supported read formats:\n");
    // Several format names map to one ImageStoreFormat; the linked set lists each format once, in
    // first-seen order.
    Set<ImageStoreFormat> listed = new LinkedHashSet<>();
    for (String format : formats) {
      // The raw and wbmp names are left out of the listing, and names with no ImageStoreFormat are
      // skipped.
      if (format.equalsIgnoreCase("raw") || format.equalsIgnoreCase("wbmp")) {
        continue;
      }
      ImageStoreFormat storeFormat = ImageStoreFormat.fromString(format);
      if (storeFormat == ImageStoreFormat.UNKNOWN) {
        continue;
      }
      if (!listed.contains(storeFormat)) {
        listed.add(storeFormat);
        buf.append('\t').append(storeFormat).append('\n');
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(format);
        while (readers.hasNext()) {
          ImageReader reader = readers.next();
          buf.append("\t\t").append(reader.getClass().getName()).append('\n');
          // Reader instances made only to print their class name are disposed at once.
          reader.dispose();
        }
      }
    }

    LOG.info(buf.toString());
  }

  public static final void initialize() {
    // no-op; calling it loads the class and runs the static initializer
  }

  private static final void registerOperations() {
    final String[] listStreamSPI = new String[] {
        "com.sun.media.jai.imageioimpl.ImageReadWriteSpi",
    };

    // Operations are added to the default JAI instance's registry, which JAI.create consults when
    // ImageLoader builds its ImageRead operation.
    OperationRegistry registry = JAI.getDefaultInstance().getOperationRegistry();
    for (String className : listStreamSPI) {
      try {
        // Loading by name means a missing library only logs an error instead of failing class
        // initialization.
        Class<?> clazz = Class.forName(className);
        OperationRegistrySpi spi = (OperationRegistrySpi) clazz.newInstance();
        spi.updateRegistry(registry);
        if (LOG.isInfoEnabled()) {
          LOG.info("Registered operation spi: " + className);
        }
      } catch (Exception e) {
        LOG.error("Cannot operation spi:" + className, e);
      }
    }
  }

  private static final void registerReaders(final IIORegistry registry) {
    final String[] listReadSPI = new String[] {
        "com.garmedor.image.internal.loaders.gif.GIFImageReaderSpi", // GIF
        "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReaderSpi", // JP2
        "com.sun.media.imageioimpl.plugins.wbmp.WBMPImageReaderSpi",    // WBMP
        "com.sun.media.imageioimpl.plugins.bmp.BMPImageReaderSpi",      // BMP
        "com.twelvemonkeys.imageio.plugins.pnm.PNMImageReaderSpi",      // PNM
        "com.sun.media.imageioimpl.plugins.raw.RawImageReaderSpi",      // Raw
        "com.sun.media.imageioimpl.plugins.tiff.TIFFImageReaderSpi",    // TIFF
        "com.twelvemonkeys.imageio.plugins.bmp.ICOImageReaderSpi",      // Icon
        "com.twelvemonkeys.imageio.plugins.pict.PICTImageReaderSpi",    // Pict
        "com.twelvemonkeys.imageio.plugins.psd.PSDImageReaderSpi",      // PSD
        "ch.randelshofer.media.jpeg.CMYKJPEGImageReaderSpi",            // CMYK JPEG
    };

    for (final String className : listReadSPI) {
      try {
        final Class<?> clazz = Class.forName(className);
        final ImageReaderSpi spi = (ImageReaderSpi) clazz.newInstance();
        // Registration alone does not set precedence; the two special cases below adjust it.
        registry.registerServiceProvider(spi);
        if (LOG.isInfoEnabled()) {
          LOG.info("Registered reader: " + className);
        }

        // Specify custom reader
        if (className.equals("com.garmedor.image.internal.loaders.gif.GIFImageReaderSpi")) {
          Class<?> gifClass = Class.forName("com.sun.imageio.plugins.gif.GIFImageReaderSpi");
          Object sp = registry.getServiceProviderByClass(gifClass);
          if (sp != null) {
            registry.deregisterServiceProvider(sp);
          }
        } else if (className.equals("ch.randelshofer.media.jpeg.CMYKJPEGImageReaderSpi")) {
          ImageReaderSpi spiIIO = null;
          // The loop keeps the last provider whose class is the JDK JPEG reader's provider.
          Iterator<ImageReaderSpi> it = registry.getServiceProviders(ImageReaderSpi.class, true);
          while (it.hasNext()) {
            ImageReaderSpi readerSpi = it.next();
            if (readerSpi.getClass().getName().equals("com.sun.imageio.plugins.jpeg.JPEGImageReaderSpi")) {
              spiIIO = readerSpi;
            }
          }
          if (spiIIO != null) {
            // setOrdering prefers its first provider, so the JDK JPEG reader is offered before the
            // CMYK reader. ImageLoader's fallback loops then reach the CMYK reader when the JDK
            // reader fails.
            registry.setOrdering(ImageReaderSpi.class, spiIIO, spi);
          }
        }
      } catch (Exception e) {
        LOG.error("Cannot register reader:" + className, e);
      }
    }
  }

  private static final void registerStreams(final IIORegistry registry) {
    final String[] listStreamSPI = new String[] {
        "com.sun.media.imageioimpl.stream.ChannelImageOutputStreamSpi",
        "com.sun.media.imageioimpl.stream.ChannelImageInputStreamSpi",
    };
    for (String className : listStreamSPI) {
      // Each name is tried in its own try, so a class that is missing or cannot be instantiated
      // skips only that provider.
      try {
        Class<?> clazz = Class.forName(className);
        IIOServiceProvider spi = (IIOServiceProvider) clazz.newInstance();
        registry.registerServiceProvider(spi);
        if (LOG.isInfoEnabled()) {
          LOG.info("Registered IO stream spi: " + className);
        }
      } catch (Exception e) {
        LOG.error("Cannot IO stream spi:" + className, e);
      }
    }
  }

  private static final void registerWriters(final IIORegistry registry) {
    final String[] listWriteSPI = new String[] {
        "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriterSpi", // JP2
        "com.sun.media.imageioimpl.plugins.wbmp.WBMPImageWriterSpi",    // WBMP
        "com.sun.media.imageioimpl.plugins.bmp.BMPImageWriterSpi",      // BMP
        "com.sun.media.imageioimpl.plugins.gif.GIFImageWriterSpi",      // GIF
        "com.sun.media.imageioimpl.plugins.pnm.PNMImageWriterSpi",      // PNM
        "com.sun.media.imageioimpl.plugins.raw.RawImageWriterSpi",      // Raw
        "com.sun.media.imageioimpl.plugins.tiff.TIFFImageWriterSpi",    // TIFF
    };

    // Follows the same load-by-name pattern as registerReaders, without any ordering changes.
    for (final String className : listWriteSPI) {
      try {
        final Class<?> clazz = Class.forName(className);
        ImageWriterSpi spi = (ImageWriterSpi) clazz.newInstance();
        registry.registerServiceProvider(spi);
        if (LOG.isInfoEnabled()) {
          LOG.info("Registered writer: " + className);
        }
      } catch (Exception e) {
        LOG.error("Cannot register writer:" + className, e);
      }
    }
  }
}
