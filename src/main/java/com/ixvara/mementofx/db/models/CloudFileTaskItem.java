/*
 * Describes one queued file transfer for a library's file field: the library UUID, the local file
 * model, the file and its type and state. All fields are final, so a state change is made by
 * building a copy through the second constructor. The class is Serializable to be stored in the
 * database.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.memento.client3.model.FieldValueModel3;

import java.io.File;
import java.io.Serializable;

/**
 * A queued file transfer of a library's file field, kept in the database until it is done.
 */
public class CloudFileTaskItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum TaskState {QUEUE, RUNNING, ERROR}

    public enum TaskType {UPLOAD, DOWNLOAD}

    private final String libUUID;
    private final FieldValueModel3.LocalFileModel3 localFileModel;
    private final File file;
    private final TaskType type;
    /**
     * Never changed on an item; a new state means a new item.
     */
    private final TaskState state;

    public CloudFileTaskItem(String libUUID, FieldValueModel3.LocalFileModel3 localFileModel, File file) {
        // A new item is always a queued upload.
        this(libUUID, localFileModel, file, TaskType.UPLOAD, TaskState.QUEUE);
    }

    /**
     * Copies every other field from the given item and puts in the new state.
     */
    public CloudFileTaskItem(CloudFileTaskItem item, TaskState state) {
        this(item.libUUID, item.localFileModel, item.file, item.type, state);
    }

    private CloudFileTaskItem(String libUUID, FieldValueModel3.LocalFileModel3 localFileModel, File file, TaskType type, TaskState state) {
        this.libUUID = libUUID;
        this.localFileModel = localFileModel;
        this.file = file;
        this.type = type;
        this.state = state;
    }

    public String getLibUUID() {
        return libUUID;
    }

    public FieldValueModel3.LocalFileModel3 getLocalFileModel() {
        return localFileModel;
    }

    public File getFile() {
        return file;
    }

    public TaskType getType() {
        return type;
    }

    public TaskState getState() {
        return state;
    }
}
