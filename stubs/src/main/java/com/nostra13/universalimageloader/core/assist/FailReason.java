// Stand-in for the JavaFX port of Universal Image Loader (no registry serves it): only the members the program calls.
package com.nostra13.universalimageloader.core.assist;

public class FailReason {
    /**
     * Universal Image Loader also has NETWORK_DENIED and OUT_OF_MEMORY.
     */
    public enum FailType { IO_ERROR, DECODING_ERROR, UNKNOWN }

    private final FailType type;
    private final Throwable cause;

    public FailReason(FailType type, Throwable cause) { this.type = type; this.cause = cause; }
    public FailType getType() { return type; }
    public Throwable getCause() { return cause; }
}
