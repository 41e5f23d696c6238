/*
 * Builds a multipart/form-data request body for the Google HTTP client. The constructor sets the
 * media type, and each addPart() call stamps a part with its Content-Disposition before adding it.
 */
package com.ixvara.mementofx.client;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.MultipartContent;

/**
 * A multipart/form-data body: each part is a named form field, a file part also has its file name.
 */
public class MultipartFormDataContent extends MultipartContent {

    public MultipartFormDataContent() {
        // The boundary in the header comes from the base class, so it matches the one that
        // separates the parts.
        setMediaType(new HttpMediaType("multipart/form-data").setParameter("boundary", getBoundary()));
    }

    public MultipartFormDataContent addPart(Part part, String name, String fileName) {
        HttpHeaders headers = part.getHeaders() != null ? part.getHeaders() : new HttpHeaders();
        // Quotes are removed from the file name so it cannot end the quoted value early, e.g.
        // a"b.txt becomes ab.txt. Without a file name, only the field name is sent. Any earlier
        // Content-Disposition of the part is replaced.
        String disposition = "form-data; name=\"" + name + "\"" + (fileName != null ? "; filename=\"" + fileName.replace("\"", "") + "\"" : "");
        headers.set("Content-Disposition", disposition);
        addPart(part.setHeaders(headers));
        return this;
    }
}
