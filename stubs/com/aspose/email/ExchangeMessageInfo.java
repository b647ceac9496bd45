// Stand-in for the Aspose Email class com.aspose.email.ExchangeMessageInfo, written from its callers.
package com.aspose.email;

public class ExchangeMessageInfo {

    public String getUniqueUri() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }
}
