// Stand-in for the Aspose Email class com.aspose.email.MailQuery, written from its callers: the filter that
// ExchangeQueryBuilder builds for IEWSClient.listMessages.
package com.aspose.email;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class MailQuery {

    private final int noFlags;

    MailQuery(int noFlags) {
        this.noFlags = noFlags;
    }

    /** A message kept with an X-Message-Flag header counts as flagged, with every flag bit. */
    boolean matches(MimeMessage m) throws MessagingException {
        return noFlags == 0 || m.getHeader("X-Message-Flag") == null;
    }
}
