/*
 * Uploads one local file to a server-issued upload URL and yields the URL the server serves it
 * from. The task first asks MementoAPI for an upload URL, then posts the file as a multipart form
 * with a probed MIME type through the shared OkHttp client, and reads serving_url from the JSON
 * reply. setFile must be called before the service is started, since the task reads the field only
 * when it runs.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.utils.HttpClientHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UploadUserFileService extends Service<String> {

    private static final Logger log = Logger.getLogger(UploadUserFileService.class.getName());

    private final OkHttpClient client = HttpClientHelper.okClient;

    private File file;

    /**
     * Returns this so the call can be chained before start().
     */
    public UploadUserFileService setFile(File file) {
        this.file = file;
        return this;
    }

    @Override
    protected Task<String> createTask() {
        return new Task<String>() {
            @Override
            protected String call() throws Exception {
                //получаем url для загрузки файла
                String uploadUrl = MementoAPI.GET.uploadUserFile().getUploadUrl();

                log.info("Begin upload file: " + file.getName() + " to: " + uploadUrl);
                //определяем MIME-тип файла
                String mimeType = Files.probeContentType(file.toPath());
                if (mimeType == null) {
                    // Files.probeContentType returns null when the type cannot be determined, so
                    // such files are sent as generic binary.
                    mimeType = "application/octet-stream";
                }
                MediaType mediaType = MediaType.parse(mimeType);

                //выгружаем файл
                final RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", file.getName(), RequestBody.create(mediaType, file))
                        .build();

                Request request = new Request.Builder()
                        .url(uploadUrl)
                        .post(requestBody)
                        .build();
                //выполняем запрос и проверяем статус
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        // A non-2xx status fails the task with the code and message, so the
                        // Service ends in its failed state.
                        throw new IOException("Upload failed. HTTP Error: " + response.code() + " " + response.message());
                    }
                    //получаем serving_url
                    JSONObject jsonResult = new JSONObject(response.body().string());
                    // optString yields an empty string, not null, when the key is missing, so the
                    // service value is then empty rather than null.
                    String servingUrl = jsonResult.optString("serving_url");

                    if (servingUrl != null && !servingUrl.isEmpty()) {
                        log.info("File uploaded successfully, serving url: " + servingUrl);
                    }
                    else log.info("File uploaded successfully, serving url not found");
                    return servingUrl;
                }
            }
        };
    }
}
