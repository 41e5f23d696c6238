// Stand-in for the JavaFX port of Universal Image Loader (no registry serves it): only the members the program calls.
package com.nostra13.universalimageloader.cache.memory.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import javafx.scene.image.Image;

/** Keeps images up to a size in bytes (width x height x 4), dropping the least recently used. */
public class LruMemoryCache {
    private final int maxSize;
    private int size;
    private final LinkedHashMap<String, Image> map = new LinkedHashMap<>(16, 0.75f, true);

    public LruMemoryCache(int maxSize) { this.maxSize = maxSize; }

    /**
     * A null key gives null here; Universal Image Loader's get and put throw NullPointerException
     * for one.
     */
    public synchronized Image get(String key) { return map.get(key); }

    public synchronized void put(String key, Image image) {
        Image old = map.put(key, image);
        if (old != null) size -= sizeOf(old);
        size += sizeOf(image);
        var it = map.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Map.Entry<String, Image> e = it.next();
            size -= sizeOf(e.getValue());
            it.remove();
        }
    }

    private static int sizeOf(Image image) { return (int) (image.getWidth() * image.getHeight() * 4); }
}
