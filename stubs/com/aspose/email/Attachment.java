// Stand-in for the Aspose Email class com.aspose.email.Attachment, written from its caller FetchMailHelperAspose.
package com.aspose.email;

/** A part saved and named like a linked resource, with its file name and charsets. */
public class Attachment extends LinkedResource {

    private final String name;
    private final String nameEncoding;
    private final String textEncoding;

    Attachment(String name, String nameEncoding, String textEncoding, String contentId, byte[] data) {
        super(contentId, data);
        this.name = name;
        this.nameEncoding = nameEncoding;
        this.textEncoding = textEncoding;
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
}
