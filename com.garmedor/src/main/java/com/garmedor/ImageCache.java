/*
 * Resolves plugin images through one lazily created JFace ImageRegistry keyed by image path, and
 * keeps a bounded cache of flag-based variants of those images. getImage and getImageDescriptor
 * look the path up, call registerImage on a miss to store a descriptor, then read the registry
 * again. registerImage writes to the registry field directly, so the registry must already exist,
 * which those two lookups ensure by calling getImageRegistry first. getProcessedImage(String,
 * EnumSet) loads the base image through getImage and caches the result under "/" plus the path,
 * and clearRegistry empties both stores.
 */
package com.garmedor;

import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.UiUtil;

import java.io.InputStream;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;

public class ImageCache {
	public enum Type {
		NO_PERMISSION,
		SYM_LINK;
	}
	
	private static ImageRegistry imgRegistry;
	private final static int MAX_PROC_CACHE_SIZE = 200;
	
	/**
	 * Access order plus removeEldestEntry makes this an LRU map: each get or put moves the key to
	 * the end, and after a put that brings the size to 201 the least recently used key and all its
	 * variants are dropped, leaving 200.
	 */
	private static final Map<String, Map<EnumSet<Type>,Image>> procImgCache = new LinkedHashMap<String, Map<EnumSet<Type>,Image>>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Map<EnumSet<Type>,Image>> eldest) {
			if(size() <= MAX_PROC_CACHE_SIZE) return false;
			return true;
		}
	};
	
	public static Image getImage(String imagePath) {
		return getImage(GarmeDorPlugin.getPluginId(), imagePath);
	}
	
	public static Image getImage(String pluginId, String imagePath) {
		ImageRegistry registry = getImageRegistry();
		Image image = registry.get(imagePath);
		if(image == null) {
			registerImage(pluginId, imagePath);
		}
		// Read again because registerImage stores only a descriptor; the registry builds the Image
		// from it on this get.
		return registry.get(imagePath);
	}
	
	public static ImageDescriptor getImageDescriptor(String imagePath) {
		return getImageDescriptor(GarmeDorPlugin.getPluginId(), imagePath);
	}
	
	public static ImageDescriptor getImageDescriptor(String pluginId, String imagePath) {
		ImageRegistry registry = getImageRegistry();
		ImageDescriptor descriptor = registry.getDescriptor(imagePath);
		if(descriptor == null) {
			registerImage(pluginId, imagePath);
		}
		return registry.getDescriptor(imagePath);
	}
	
	public static ImageRegistry getImageRegistry() {
		if(imgRegistry == null) {
			imgRegistry = new ImageRegistry(UiUtil.display());
		}
		return imgRegistry;
	}
	
	/**
	 * Clears the complete image registry as well as the cache of processed
	 * images.<br><em>Caution</em>: Do this only on plugin shutdown!
	 */
	public static void clearRegistry() {
		if(imgRegistry != null) {
			imgRegistry.dispose();
			// Nulling lets the next getImageRegistry call build a fresh registry.
			imgRegistry = null;
		}
		synchronized(procImgCache) {
			procImgCache.clear();
		}
	}
	
	public static Image getProcessedImage(Image image, String key, EnumSet<Type> types) {
		if(image == null) throw new NullPointerException("image");
		if(key == null) throw new NullPointerException("key");
		// Null or empty flags bypass the cache and return the caller's image as is.
		if(types == null || types.size() == 0) return image;
		
		Map<EnumSet<Type>,Image> mapForExt;
		// Only the lookup or creation of the per-key map happens under the lock.
		synchronized(procImgCache) {
			mapForExt = procImgCache.get(key);
			if(mapForExt == null) {
				// Type has two constants, so a key holds at most three non-empty flag sets.
				mapForExt = new LinkedHashMap<EnumSet<Type>,Image>(2);
				procImgCache.put(key, mapForExt);
			}
		}
		
		// EnumSet equality compares contents, so equal flag sets built by different callers find
		// the same entry.
		Image imageOut = mapForExt.get(types);
		if(imageOut != null) return imageOut;
		
		imageOut = image;
		// Overlay images are only loaded into the registry; the base image is returned unchanged
		if(types.contains(Type.NO_PERMISSION)) {
			getImage(ImageConst.NO_ACCESS_OVR());
		}
		if(types.contains(Type.SYM_LINK)) {
			getImage(ImageConst.SYM_LINK());
		}
		mapForExt.put(types, imageOut);
		return imageOut;
	}
	
	/**
	 * Loads an image using {@link #getImage(String)} and
	 * processes it according to the passed flags.<br>
	 * All processed image versions are cached.
	 * @param imagePath The path to the image file (see
	 * {@link #getImage(String)})
	 * @param types Flags detailing how the image should be processed
	 * @return The processed image
	 */
	public final static Image getProcessedImage(String imagePath, EnumSet<Type> types) {
		if(imagePath == null) throw new NullPointerException("imagePath");

		Image image = getImage(imagePath);
		if(image == null) throw new IllegalArgumentException("Unknown image path " + imagePath);

		return getProcessedImage(image, "/" + imagePath, types);
	}
	
	public final static void registerImage(String pluginId, String imagePath) {
		
		ImageDescriptor descriptor;
		
		/*
		 * HiDPI support: if a separate "@2" file exists, load it or the
		 * regular file depending on the zoom factor
		 */		
		if(imagePath.endsWith(ImageConst.PNG) && !imagePath.contains("@2")) {
			
			final String path2x = imagePath.replace(ImageConst.PNG, "@2" + ImageConst.PNG);
			final Bundle bundle = Platform.getBundle(pluginId);

			// Without a resolvable bundle or an @2 entry, the plain descriptor below is used
			// instead.
			if(bundle != null && bundle.getEntry(path2x) != null) {
				ImageDataProvider provider = zoomFactor -> {
					// A zoom of 200 or more reads the @2 file; a zoom of 150, for example, reads
					// the regular one.
					String path = zoomFactor >= 200 ? path2x : imagePath;
					return loadImageDataFromBundle(bundle, path);
				};
				descriptor = ImageDescriptor.createFromImageDataProvider(provider);
				imgRegistry.put(imagePath, descriptor);
				return;
			}
			
			descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, imagePath);
			imgRegistry.put(imagePath, descriptor);
			return;
		}
		
		descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, imagePath);
		imgRegistry.put(imagePath, descriptor);
	}
	
	private static ImageData loadImageDataFromBundle(Bundle bundle, String path) {
		
		// A missing entry, a read failure or an empty result makes the provider return null.
		if(bundle.getEntry(path) == null) return null;
		
		try(InputStream is = bundle.getEntry(path).openStream()) {
			ImageLoader loader = new ImageLoader();
			ImageData[] images = loader.load(is);
			return images != null && images.length > 0 ? images[0] : null;
		} catch(Exception e) {
			return null;
		}
	}
}
