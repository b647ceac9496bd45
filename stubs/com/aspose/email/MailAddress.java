// Stand-in for the Aspose Email class com.aspose.email.MailAddress, written from its callers.
package com.aspose.email;

public class MailAddress {

    public String getAddress() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }
}
