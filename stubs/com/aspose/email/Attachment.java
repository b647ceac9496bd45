// Stand-in for the Aspose Email class com.aspose.email.Attachment, written from its callers.
package com.aspose.email;

import java.nio.charset.Charset;

public class Attachment {

    public String getName() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public Charset getNameEncoding() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public Charset getPreferredTextEncoding() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public String getContentId() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public void save(String fileName) {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }
}
