// Stand-in for the Aspose Email class com.aspose.email.ExchangeMessageInfo, written from its caller
// FetchMailHelperAspose: one listed message, known by its unique URI.
package com.aspose.email;

public class ExchangeMessageInfo {

    private final String uniqueUri;

    ExchangeMessageInfo(String uniqueUri) {
        this.uniqueUri = uniqueUri;
    }

    public String getUniqueUri() {
        return uniqueUri;
    }
}
