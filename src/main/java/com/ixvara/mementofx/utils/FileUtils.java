package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.MementoApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;

public class FileUtils {

    /**
     * Example: folder /a/b with file /a/b/c/d.txt gives "c/d.txt". A file at /a/x.txt is outside
     * the folder and comes back as "/a/x.txt". Either null argument throws
     * IllegalArgumentException.
     */
    public static String getRelativeOrAbsolutePath(File selectedFile, String folderPath) throws IOException {
        if (selectedFile == null || folderPath == null) {
            throw new IllegalArgumentException("File and folder path cannot be null");
        }
        String normalizedFolderPath = FilenameUtils.normalize(new File(folderPath).getCanonicalPath());
        String normalizedFilePath = FilenameUtils.normalize(selectedFile.getCanonicalPath());

        // Вычисляем относительный путь
        if (!normalizedFolderPath.endsWith(File.separator)) {
            // The trailing separator keeps /a/bc from counting as inside /a/b.
            normalizedFolderPath += File.separator;
        }

        if (normalizedFilePath.startsWith(normalizedFolderPath)) {
            String relativePath = normalizedFilePath.substring(normalizedFolderPath.length());
            // An empty remainder is returned as "." so the result is never an empty string.
            return relativePath.isEmpty() ? "." : relativePath;
        } else {
            // Если файл не в папке, возвращаем полный путь
            return normalizedFilePath;
        }
    }

    /**
     * Resolves a path and converts it to an absolute path.
     * If the path is already absolute, returns its canonical form.
     * If the path is relative, resolves it relative to the base folder.
     *
     * @param path The path to resolve
     * @param baseFolderPath The base folder path for resolving relative paths
     * @return The absolute path
     */
    public static String resolveAbsolutePath(String path, String baseFolderPath) {

        // A relative path is resolved against baseFolderPath. Any failure, including a null path,
        // returns the input unchanged.
        try {
            File file = new File(path);

            if (file.isAbsolute()) {
                // Uses getCanonicalPath to normalize the path (resolve .. and .)
                return file.getCanonicalPath();
            }
            else {
                File baseFolder = new File(baseFolderPath);
                File resolvedFile = new File(baseFolder, path);
                return resolvedFile.getCanonicalPath();
            }
        } catch (Exception e) {
            // If path processing fails, return as is
            return path;
        }
    }

    /**
     * Safely reads resource text content using try-with-resources.
     */
    public static Optional<String> readFromResources(final String path) {
        // A missing resource gives a null stream, and readAllBytes then throws inside the try, so
        // the result is empty rather than an exception.
        try (final InputStream is = MementoApp.app.getClass().getResourceAsStream(path)) {
            return Optional.of(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
