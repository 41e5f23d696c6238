/*
 * Holds a chat attachment as two public fields, the MIME type and the Base64 text, both set by the
 * constructor.
 */
package com.ixvara.ai;

import java.io.Serializable;

/**
 * A file sent with a chat message, such as an image: its MIME type and Base64 data.
 */
public class AiAttachment implements Serializable {
    public String type;
    public String data;

    public AiAttachment(String type, String data) {
        this.type = type;
        this.data = data;
    }
}
