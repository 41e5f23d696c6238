// Stand-in for the JavaFX port of Universal Image Loader (no registry serves it): only the members the program calls.
package com.nostra13.universalimageloader.core;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

/**
 * Keeps a null disk cache as given, but a missing memory cache becomes LruMemoryCache(10485760)
 * and missing options become empty defaults.
 */
public class ImageLoaderConfiguration {
    final UnlimitedDiskCache diskCache;
    final LruMemoryCache memoryCache;
    final DisplayImageOptions defaultOptions;

    private ImageLoaderConfiguration(Builder b) {
        diskCache = b.diskCache;
        memoryCache = b.memoryCache != null ? b.memoryCache : new LruMemoryCache(10 * 1024 * 1024);
        defaultOptions = b.defaultOptions != null ? b.defaultOptions : new DisplayImageOptions.Builder().build();
    }

    public static class Builder {
        private UnlimitedDiskCache diskCache;
        private LruMemoryCache memoryCache;
        private DisplayImageOptions defaultOptions;

        public Builder diskCache(UnlimitedDiskCache diskCache) { this.diskCache = diskCache; return this; }
        public Builder memoryCache(LruMemoryCache memoryCache) { this.memoryCache = memoryCache; return this; }
        public Builder defaultDisplayImageOptions(DisplayImageOptions options) { this.defaultOptions = options; return this; }
        public ImageLoaderConfiguration build() { return new ImageLoaderConfiguration(this); }
    }
}
