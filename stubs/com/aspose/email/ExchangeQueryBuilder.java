// Stand-in for the Aspose Email class com.aspose.email.ExchangeQueryBuilder, written from its caller
// FetchMailHelperAspose: it builds the MailQuery for listing messages.
package com.aspose.email;

public class ExchangeQueryBuilder {

    private int noFlags;

    /** Only messages carrying none of these flags are to be listed. */
    public void hasNoFlags(int flags) {
        this.noFlags |= flags;
    }

    public MailQuery getQuery() {
        return new MailQuery(noFlags);
    }
}
