package com.ixvara.mementofx.db.store;

/**
 * The "async:" file system of the store: files are read and written through
 * AsynchronousFileChannel, so a thread interrupt does not close the store's file.
 */
public class FilePathAsync extends org.h2.store.fs.async.FilePathAsync {
}
