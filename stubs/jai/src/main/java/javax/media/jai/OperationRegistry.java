/*
 * Stand-in for javax.media.jai.OperationRegistry of Java Advanced Imaging (not served by any
 * registry): operation factories by mode ("rendered") and operation name, names without case.
 * A "rendered" factory is a java.awt.image.renderable.RenderedImageFactory.
 */
package javax.media.jai;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OperationRegistry {

    private final Map<String, Object> factories = new ConcurrentHashMap<>();

    private static String key(String modeName, String descriptorName) {
        return modeName.toLowerCase(Locale.ROOT) + "/" + descriptorName.toLowerCase(Locale.ROOT);
    }

    public void registerFactory(String modeName, String descriptorName, String productName, Object factory) {
        if (factory == null)
            throw new IllegalArgumentException("factory");
        factories.put(key(modeName, descriptorName), factory);
    }

    /** The factory registered for the operation, or null. */
    public Object getFactory(String modeName, String descriptorName) {
        return factories.get(key(modeName, descriptorName));
    }
}
