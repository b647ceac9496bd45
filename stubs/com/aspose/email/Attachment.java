// Stand-in for the Aspose Email class com.aspose.email.Attachment, written from its caller FetchMailHelperAspose.
package com.aspose.email;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Attachment {

    private final String name;
    private final String nameEncoding;
    private final String textEncoding;
    private final String contentId;
    private final byte[] data;

    Attachment(String name, String nameEncoding, String textEncoding, String contentId, byte[] data) {
        this.name = name;
        this.nameEncoding = nameEncoding;
        this.textEncoding = textEncoding;
        this.contentId = contentId;
        this.data = data;
    }

    /** The decoded file name, "" when the part names none. */
    public String getName() {
        return name;
    }

    /** The charset the name was encoded in (RFC 2047), null for a plain name. */
    public String getNameEncoding() {
        return nameEncoding;
    }

    /** The charset the part's Content-Type declares, null if none. */
    public String getPreferredTextEncoding() {
        return textEncoding;
    }

    /** The Content-ID without angle brackets, "" if none. */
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
