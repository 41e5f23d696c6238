// Stand-in for the JavaFX port of Universal Image Loader (no registry serves it): only the members the program calls.
package com.nostra13.universalimageloader.cache.disc.impl;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import java.io.File;

public class UnlimitedDiskCache {
    private final File directory;
    private final Md5FileNameGenerator names;

    /**
     * Accepts a null directory, while Universal Image Loader's disk caches throw
     * IllegalArgumentException for one.
     */
    public UnlimitedDiskCache(File directory, Md5FileNameGenerator names) { this.directory = directory; this.names = names; }
    public File getDirectory() { return directory; }
    /** The cache file of a URI; it may not exist yet. */
    public File get(String uri) { return new File(directory, names.generate(uri)); }
}
