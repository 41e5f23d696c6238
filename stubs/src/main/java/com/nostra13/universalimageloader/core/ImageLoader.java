// Stand-in for the JavaFX port of Universal Image Loader (no registry serves it): only the members the program calls.
package com.nostra13.universalimageloader.core;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/** Loads images from file, http(s) or class path URIs in the background and shows them in an ImageView. */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    /**
     * Starts with a default configuration, so display works before init, whereas Universal Image
     * Loader throws IllegalStateException until init is called.
     */
    private ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder().build();
    private ExecutorService executor = Executors.newFixedThreadPool(3, r -> { Thread t = new Thread(r, "image-loader"); t.setDaemon(true); return t; });

    public static ImageLoader getInstance() { return INSTANCE; }

    /**
     * Replaces the configuration on every call; Universal Image Loader keeps the first one and
     * ignores later calls.
     */
    public synchronized void init(ImageLoaderConfiguration configuration) { this.configuration = configuration; }

    public UnlimitedDiskCache getDiskCache() { return configuration.diskCache; }

    public void stop() { executor.shutdownNow(); executor = Executors.newFixedThreadPool(3); }

    public void displayImage(String uri, ImageView view, ImageSize size, DisplayImageOptions options) {
        displayImage(uri, new ImageAware(view), options, size, null, null);
    }

    public void displayImage(String uri, ImageView view, ImageSize size, ImageLoadingListener listener) {
        displayImage(uri, new ImageAware(view), null, size, listener, null);
    }

    public void displayImage(String uri, ImageAware aware, DisplayImageOptions options, ImageSize size, ImageLoadingListener listener, Object progressListener) {
        DisplayImageOptions opts = options != null ? options : configuration.defaultOptions;
        ImageView view = aware.getWrappedView();
        if (uri == null || uri.isEmpty()) {
            view.setImage(opts.imageForEmptyUri);
            // Universal Image Loader reports an empty URI as started and then completed with a
            // null image; here it is a single failure.
            if (listener != null) listener.onLoadingFailed(uri, view, new FailReason(FailReason.FailType.UNKNOWN, null));
            return;
        }
        if (listener != null) listener.onLoadingStarted(uri, view);
        String key = uri + "_" + (size != null ? size.getWidth() + "x" + size.getHeight() : "");
        Image cached = opts.cacheInMemory ? configuration.memoryCache.get(key) : null;
        if (cached != null) {
            view.setImage(cached);
            if (listener != null) listener.onLoadingComplete(uri, view, cached);
            return;
        }
        aware.setUri(uri);
        executor.execute(() -> {
            Image image = null;
            Throwable error = null;
            try {
                image = load(uri, size, opts);
                if (image.isError()) { error = image.getException(); image = null; }
            } catch (Throwable th) {
                error = th;
            }
            Image result = image;
            Throwable cause = error;
            Platform.runLater(() -> {
                if (!uri.equals(aware.getUri())) return;
                if (result != null) {
                    if (opts.cacheInMemory) configuration.memoryCache.put(key, result);
                    view.setImage(result);
                    if (listener != null) listener.onLoadingComplete(uri, view, result);
                } else {
                    // With no fail image set, this clears the view, while Universal Image Loader
                    // leaves it as it was.
                    view.setImage(opts.imageOnFail);
                    if (listener != null) listener.onLoadingFailed(uri, view,
                            new FailReason(cause instanceof java.io.IOException ? FailReason.FailType.IO_ERROR : FailReason.FailType.DECODING_ERROR, cause));
                }
            });
        });
    }

    private Image load(String uri, ImageSize size, DisplayImageOptions opts) throws Exception {
        double w = size != null ? size.getWidth() : 0, h = size != null ? size.getHeight() : 0;
        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(uri);
        String url = uri;
        if (scheme == ImageDownloader.Scheme.HTTP || scheme == ImageDownloader.Scheme.HTTPS) {
            File file = configuration.diskCache != null && opts.cacheOnDisk ? configuration.diskCache.get(uri) : null;
            if (file != null) {
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    try (InputStream in = new URL(uri).openStream()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                url = file.toURI().toString();
            }
        } else if (scheme == ImageDownloader.Scheme.UNKNOWN) {
            URL resource = ImageLoader.class.getResource(uri);
            if (resource == null) throw new java.io.FileNotFoundException(uri);
            url = resource.toString();
        }
        return new Image(url, w, h, true, true, false);
    }
}
