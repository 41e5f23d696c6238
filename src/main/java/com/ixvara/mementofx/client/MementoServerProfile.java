/*
 * A plain holder of one long value, maxOneFileSize, with a getter and setter; it starts at zero.
 */
package com.ixvara.mementofx.client;

/**
 * Limits the cloud server gives the signed-in user.
 */
public class MementoServerProfile {
    private long maxOneFileSize;

    public long getMaxOneFileSize() {
        return maxOneFileSize;
    }

    public void setMaxOneFileSize(long maxOneFileSize) {
        this.maxOneFileSize = maxOneFileSize;
    }
}
