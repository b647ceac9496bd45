// Stand-in for the Aspose Email class com.aspose.email.LinkedResource, written from its callers.
package com.aspose.email;

public class LinkedResource {

    public String getContentId() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public void save(String fileName) {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }
}
