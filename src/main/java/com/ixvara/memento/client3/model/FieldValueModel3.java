/*
 * Maps one field value and its attached files to JSON, and defines equality for the value and its
 * files. isTotalEqual relies on the equals of the two file lists, and list equality in turn calls
 * the equals of RemoteFileModel3 and LocalFileModel3. Each file class keeps hashCode consistent
 * with its own equals.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * One field value of an entry: the field number and its content as JSON, with the files that
 * belong to it (local ones still to upload, remote ones already in the cloud).
 */
public class FieldValueModel3 implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("n")
    public int mNumber;
    @SerializedName("c")
    public String mContent;
    @SerializedName("author")
    public String author;
    @SerializedName("time")
    public long mTime;
    /**
     * Both file lists may be null, and isTotalEqual treats a null list and an empty list as
     * different.
     */
    @SerializedName("rfiles")
    public List<RemoteFileModel3> mRemoteFiles;
    @SerializedName("files")
    public List<LocalFileModel3> mFiles;

    public FieldValueModel3() {
    }

    public FieldValueModel3(int number, String content) {
        mNumber = number;
        mContent = content;
    }

    public int getNumber() {
        return mNumber;
    }

    public List<RemoteFileModel3> getRemoteFiles() {
        return mRemoteFiles;
    }

    /** Same number, content and files; author and time are not compared. */
    public boolean isTotalEqual(FieldValueModel3 o) {
        // List equality depends on order, so the same two files in swapped order make two values
        // unequal.
        return o != null && mNumber == o.mNumber && Objects.equals(mContent, o.mContent)
                && Objects.equals(mRemoteFiles, o.mRemoteFiles) && Objects.equals(mFiles, o.mFiles);
    }

    public static class RemoteFileModel3 implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("uid")
        public long mUID;
        @SerializedName("size")
        public long mSize;
        @SerializedName("path")
        public String mPath;
        @SerializedName("hash")
        public String mHash;
        @SerializedName("blob")
        public String mBlobKey;
        @SerializedName("url")
        public String mServingURL;

        @Override
        public boolean equals(Object o) {
            // mHash is not compared, so two records that differ only in their hash are equal.
            return o instanceof RemoteFileModel3 r && r.mUID == mUID && r.mSize == mSize && Objects.equals(mPath, r.mPath)
                    && Objects.equals(mBlobKey, r.mBlobKey) && Objects.equals(mServingURL, r.mServingURL);
        }

        @Override
        public int hashCode() {
            // Hashes only uid and path, a subset of what equals compares, so equal files still
            // hash alike.
            return Objects.hash(mUID, mPath);
        }
    }

    public static class LocalFileModel3 implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Boxed, so the uid may be null; equals and hashCode handle null through Objects.
         */
        @SerializedName("uid")
        public Long mUID;
        @SerializedName("path")
        public String mPath;
        @SerializedName("field")
        public int mFieldNumber;

        public LocalFileModel3() {
        }

        public LocalFileModel3(Long uid, String path, int fieldNumber) {
            mUID = uid;
            mPath = path;
            mFieldNumber = fieldNumber;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only when uid, path and field number all match; hashCode uses the same three
            // values.
            return o instanceof LocalFileModel3 l && Objects.equals(mUID, l.mUID) && Objects.equals(mPath, l.mPath)
                    && mFieldNumber == l.mFieldNumber;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mUID, mPath, mFieldNumber);
        }
    }
}
