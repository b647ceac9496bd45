// Stand-in for the Aspose Email class com.aspose.email.ExchangeQueryBuilder, written from its callers.
package com.aspose.email;

public class ExchangeQueryBuilder {

    public void hasNoFlags(int flags) {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public MailQuery getQuery() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }
}
