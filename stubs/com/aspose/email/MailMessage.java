// Stand-in for the Aspose Email class com.aspose.email.MailMessage, written from its callers.
package com.aspose.email;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class MailMessage {

    public MailAddress getFrom() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public MailAddressCollection getTo() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public String getSubject() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public String getMessageId() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public HeaderCollection getHeaders() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public boolean isSigned() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public boolean isBodyHtml() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public String getHtmlBody() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public String getBody() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public Charset getBodyEncoding() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public LinkedResourceCollection getLinkedResources() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    public AttachmentCollection getAttachments() {
        throw new UnsupportedOperationException("EWS fetch-mail job");
    }

    /** The recipients of a message. */
    public static class MailAddressCollection extends ArrayList<MailAddress> {
        public MailAddress get_Item(int index) {
            return get(index);
        }
    }

    /** The headers of a message. */
    public static class HeaderCollection {
        public String[] getValues(String name) {
            throw new UnsupportedOperationException("EWS fetch-mail job");
        }
    }
}
