// Stand-in for the Aspose Email class com.aspose.email.LinkedResource, written from its caller
// FetchMailHelperAspose: a part (such as an inline image) that the body links as cid:Content-ID.
package com.aspose.email;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LinkedResource {

    private final String contentId;
    private final byte[] data;

    LinkedResource(String contentId, byte[] data) {
        this.contentId = contentId;
        this.data = data;
    }

    /** The Content-ID without its angle brackets, as the body's cid: links name it. */
    public String getContentId() {
        return contentId;
    }

    public void save(String fileName) {
        try {
            Files.write(Paths.get(fileName), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
