/*
 * Keeps local copies of script libraries fetched over HTTP. getScriptReader reads the cached file,
 * downloading it first if it is absent. refresh downloads it again on a single background thread
 * and then drops the copies held by the trigger manager and the field evaluator, so the next run
 * reads the new file. All downloads go through one shared OkHttp client and are serialized by the
 * synchronized download method.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * JavaScript libraries given by URL: downloaded once into the app folder and read from there on
 * later runs; refresh downloads one again in the background.
 */
public class ScriptDownloader {
    private static final Logger log = Logger.getLogger(ScriptDownloader.class.getName());
    /**
     * Uses one thread, so background refreshes run one after another in the order they were asked
     * for.
     */
    public static final ExecutorService downloadService = Executors.newSingleThreadExecutor();
    private static final OkHttpClient client = HttpClientHelper.okClient;

    private File cacheFile(String url) {
        File dir = new File(SystemUtils.getAppDir(), "js_libs");
        dir.mkdirs();
        // The file name is a name-based UUID of the URL bytes, so the same URL always maps to the
        // same file and any URL gives a valid file name.
        return new File(dir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + ".js");
    }

    public InputStreamReader getScriptReader(String url) throws IOException {
        File file = cacheFile(url);
        if (!file.exists()) {
            download(url, file);
        }
        // The caller owns the returned reader and must close it.
        return new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8);
    }

    private synchronized void download(String url, File file) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Can't download " + url + ": HTTP " + response.code());
            }
            // Writing to a side file and then moving it over the target means a failed or partial
            // download never replaces the cached copy.
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), response.body().bytes());
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void refresh(String url) {
        downloadService.execute(() -> {
            try {
                download(url, cacheFile(url));
                // Caches are cleared only after the new file is in place; when the download fails,
                // the old file and the caches stay as they were.
                TriggersManager.INSTANCE.clearScriptLibraryCache(url);
                JavaScriptFieldEvaluator.clearScriptLibraryCache(url);
            } catch (IOException e) {
                log.log(Level.WARNING, "Can't refresh " + url, e);
            }
        });
    }
}
