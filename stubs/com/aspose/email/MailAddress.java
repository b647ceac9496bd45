// Stand-in for the Aspose Email class com.aspose.email.MailAddress, written from its caller FetchMailHelperAspose.
package com.aspose.email;

public class MailAddress {

    private final String address;

    MailAddress(String address) {
        this.address = address;
    }

    /** The bare address, without display name. */
    public String getAddress() {
        return address;
    }
}
