package se.zalrodex.helper.mail;

public class ContentAndCharset {

    public String formatCharset(String contentType) {
        throw new UnsupportedOperationException("POP3 and IMAP fetch-mail jobs");
    }

    public String formatContentID(String contentId) {
        throw new UnsupportedOperationException("POP3 and IMAP fetch-mail jobs");
    }
}
