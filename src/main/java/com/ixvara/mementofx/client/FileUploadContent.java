/*
 * Upload content for the Google HTTP client. It streams a file in 64 KiB blocks and reports the
 * running byte count after each block to an optional listener. The length comes from the file, and
 * each write opens a new stream from the start, which is what lets retries be supported.
 */
package com.ixvara.mementofx.client;

import com.google.api.client.http.AbstractInputStreamContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The content of a file to upload that reports how many bytes were written so far.
 */
public class FileUploadContent extends AbstractInputStreamContent {

    public interface UploadProgress {
        /** Called after each written block with the bytes written so far. */
        boolean onProgress(long bytes);
    }

    private final File file;
    private UploadProgress uploadProgress;

    public FileUploadContent(String type, File file) {
        super(type);
        this.file = file;
    }

    public void setUploadProgress(UploadProgress uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public long getLength() {
        return file.length();
    }

    @Override
    public boolean retrySupported() {
        return true;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // For a 150 KiB file with full reads, the listener sees 65536, then 131072, then 153600.
        byte[] buffer = new byte[64 * 1024];
        long written = 0;
        // try-with-resources closes the file even when a write fails; the output stream stays open
        // for the caller.
        try (InputStream in = getInputStream()) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                written += n;
                // The listener's return value is ignored; a listener can't stop the upload.
                if (uploadProgress != null) uploadProgress.onProgress(written);
            }
        }
        out.flush();
    }
}
