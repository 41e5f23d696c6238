/*
 * Keeps a persistent queue of cloud file transfer tasks in the database and works through it on
 * one daemon thread. needUpload records a task and a path-to-uid mapping for each local file, then
 * run submits a ManagerTask if the queue holds anything. That task uploads each queued upload as a
 * multipart POST with retries and backoff, posting percent progress events, then starts a storage
 * query. A state change replaces the stored item with a copy carrying the new state, and a
 * finished upload deletes its task. resume re-queues uploads left RUNNING before calling run.
 */
package com.ixvara.mementofx.client;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.MultipartContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.ExponentialBackOff;
import com.google.common.net.UrlEscapers;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.CloudFileTaskItem;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

import org.apache.commons.io.FileUtils;

public enum CloudFilesManager {
    /**
     * The single constant gives one shared instance, so all callers share its executor.
     */
    GET;

    private static final Logger log = Logger.getLogger(CloudFilesManager.class.getName());
    private static class ManagerTask extends Task{
        /**
         * Reset to -1 at each upload start, so the first 0% status always differs and is posted.
         */
        private long lastSendStatusPercent;

        @Override
        protected Object call() throws Exception {

            // Only QUEUE tasks are processed, one after another on this thread; types other than
            // UPLOAD go to downloadFileTask.
            Database.DB.cloudFilesTasks().values().stream()
                    .filter(t -> t.getState() == CloudFileTaskItem.TaskState.QUEUE)
                    .forEach(t -> {
                        if (t.getType() == CloudFileTaskItem.TaskType.UPLOAD){
                            uploadFileTask(t);
                        }
                        else{
                            downloadFileTask(t);
                        }
                    });
            /*
            get current storage capacity after upload
             */
            new GetStorageService().start();
            return null;
        }

        /**
         * Does nothing, so download tasks remain in the store in QUEUE state.
         */
        private void downloadFileTask(CloudFileTaskItem taskItem) {
            // downloads are not handled yet
        }

        private boolean sendFileUploadingStatus(CloudFileTaskItem taskItem, long transferred, long size) {
            // Integer percent: 5,000 of 20,000 bytes gives 25. An event is posted only when the
            // percent changes, so one file yields at most about 101 events; the return value says
            // whether one was posted.
            long percent = transferred * 100 / size;
            if (percent != lastSendStatusPercent){
                String text = CommonStrings.getString("status.uploading_file")+" "+taskItem.getFile().getName()+" "
                        + percent +"% ( "+ FileUtils.byteCountToDisplaySize(transferred)+" / "+FileUtils.byteCountToDisplaySize(size)+" )";
                lastSendStatusPercent = percent;
                MementoApp.postEvent(new LibraryOperationEvent(taskItem.getLibUUID(), true, text));
                return true;
            }
            return false;
        }

        private void uploadFileTask(CloudFileTaskItem taskItem) {
            File file = taskItem.getFile();
            // Math.max with 1 keeps an empty or missing file (length 0) from dividing by zero in
            // the percent calculation.
            long fileSize = Math.max(taskItem.getFile().length(), 1);

            lastSendStatusPercent = -1;
            log.info("Began upload file ("+taskItem.getLocalFileModel().mUID+"): "+file.getPath()+" size "+fileSize);
            sendFileUploadingStatus(taskItem, 0, fileSize);
            // RUNNING is stored so resume can re-queue this upload if the app stops before it
            // finishes.
            changeTaskState(taskItem, CloudFileTaskItem.TaskState.RUNNING);
            FileUploadContent fileContent = new FileUploadContent(URLConnection.guessContentTypeFromName(file.getName()), file);
            // Each progress report goes through the same percent filter as the initial 0% status.
            fileContent.setUploadProgress((bytes) -> {
                return sendFileUploadingStatus(taskItem, bytes, fileSize);
            });

            HttpResponse response = null;
            MultipartFormDataContent multipart = new MultipartFormDataContent();
            multipart.addPart(new MultipartContent.Part(fileContent), "file", file.getName());
            final HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory();
            try {
                // The library UUID is Base64-encoded and then form-escaped so characters such as
                // +, / and = survive in the query string; the file uid is appended as is.
                String uploadURL = MementoAPI.GET.getMementoServerUrl()+"/blob/upload2?uid="
                        +taskItem.getLocalFileModel().mUID.toString()+"&lib="
                        +UrlEscapers.urlFormParameterEscaper().escape(Base64.getEncoder().encodeToString(taskItem.getLibUUID().getBytes()));
                HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(uploadURL), multipart);
                // Unsuccessful responses and I/O errors are retried with exponential backoff, up
                // to five retries, each read waiting at most 60 seconds.
                request.setUnsuccessfulResponseHandler(
                        new HttpBackOffUnsuccessfulResponseHandler(new ExponentialBackOff())
                );
                request.setIOExceptionHandler(
                        new HttpBackOffIOExceptionHandler(new ExponentialBackOff())
                );
                request.setReadTimeout(60000);
                request.setNumberOfRetries(5);
                // With the client's default settings a non-success status throws here after
                // retries, which lands in the catch and marks the task ERROR.
                response = request.execute();
                response.getStatusCode();
                log.info("File upload successfully");
                removeTask(taskItem);
            } catch (Exception e) {
                log.log(Level.WARNING, "Can't upload file", e);
                // Later passes and resume skip ERROR tasks, since they handle only QUEUE and
                // RUNNING ones.
                changeTaskState(taskItem, CloudFileTaskItem.TaskState.ERROR);
            }
            finally {
                if (response != null) {
                    try {response.disconnect();} catch (IOException e) {}
                }
                // Posted after every upload attempt, whether it succeeded or failed.
                LibraryOperationEvent.postSyncComplete(taskItem.getLibUUID());
            }
        }

        private void changeTaskState(CloudFileTaskItem taskItem, CloudFileTaskItem.TaskState state) {
            // Keyed by file uid, so the new item replaces the previous one for the same file.
            Database.DB.cloudFilesTasks().put(taskItem.getLocalFileModel().mUID,
                    new CloudFileTaskItem(taskItem, state));
        }

        private void removeTask(CloudFileTaskItem taskItem) {
            Database.DB.cloudFilesTasks().remove(taskItem.getLocalFileModel().mUID);
        }
    };


    /**
     * One transport shared by all upload requests.
     */
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    /**
     * A single thread runs submitted ManagerTasks one at a time in submit order; as a daemon it
     * does not keep the JVM alive.
     */
    private ExecutorService exec = Executors.newSingleThreadExecutor((r)->{
        Thread t = new Thread(r, "cloud-files-manager");
        t.setDaemon(true);
        return t;
    });

    /**
     * add files in queue for upload
     */
    public void needUpload(String libUUID, java.util.List<FieldValueModel3.LocalFileModel3> localFileModels) {
        localFileModels.stream().forEach((lf) -> {
            // The path joins the local files root, a separator and the model's relative mPath.
            File file = new File(FilesFieldControllerBase.getLocalFilesRootDir().getPath() + File.separator + lf.mPath);
            // Tasks are keyed by file uid, so queuing the same uid again replaces the earlier
            // task.
            Database.DB.cloudFilesTasks().put(lf.mUID,
                    new CloudFileTaskItem(libUUID, lf, file));
            // Records, per library and field number, which uid was assigned to this local path.
            Database.DB.uploadedFilesIds(libUUID, lf.mFieldNumber).put(file.getPath(), lf.mUID);
        });
        // Called once after all files are queued, so a single pass can pick them all up.
        run();
    }

    /**
     * begin execute upload task from queue
     */
    public void run() {
        if (!Database.DB.cloudFilesTasks().isEmpty()) {
            // Every call with pending tasks submits another ManagerTask; it waits behind earlier
            // ones and then finds only tasks still in QUEUE.
            exec.submit(new ManagerTask());
        }
    }


    /**
     * change previous upload tasks state to queue
     */
    public void resume() {
        if (Database.DB.cloudFilesTasks().isEmpty()) {
            return;
        }
        // Collected into a list first so the puts below do not modify the store while its values
        // are being streamed.
        java.util.List<CloudFileTaskItem> runningTasks = Database.DB.cloudFilesTasks()
                .values().stream()
                .filter(t -> (
                        t.getState() == CloudFileTaskItem.TaskState.RUNNING)
                            && t.getType() == CloudFileTaskItem.TaskType.UPLOAD
                )
                        .toList();

        runningTasks.forEach(t -> Database.DB.cloudFilesTasks().put(
                    t.getLocalFileModel().mUID,
                    new CloudFileTaskItem(t, CloudFileTaskItem.TaskState.QUEUE)
        ));
        run();
    }

    /**
     * stops the upload executor
     */
    public void stop() {
        // Already submitted tasks still finish, but a later run that submits throws
        // RejectedExecutionException.
        exec.shutdown();
    }

}
