// Stand-in for the Aspose Email class com.aspose.email.MailMessage, written from its caller FetchMailHelperAspose:
// one message of the mailbox, parsed with javax.mail into sender, recipients, subject, headers,
// body (html and/or text, with its charset), linked resources and attachments.
package com.aspose.email;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

public class MailMessage {

    private final MimeMessage mime;
    private final MailAddress from;
    private final MailAddressCollection to = new MailAddressCollection();
    private final LinkedResourceCollection linked = new LinkedResourceCollection();
    private final AttachmentCollection attachments = new AttachmentCollection();
    private String html, text;
    private Charset htmlCharset, textCharset = StandardCharsets.US_ASCII;

    MailMessage(MimeMessage mime) throws MessagingException, IOException {
        this.mime = mime;
        Address[] f = mime.getFrom();
        this.from = f == null || f.length == 0 ? null : new MailAddress(((InternetAddress) f[0]).getAddress());
        Address[] t = mime.getRecipients(Message.RecipientType.TO);
        for (Address a : t == null ? new Address[0] : t) to.add(new MailAddress(((InternetAddress) a).getAddress()));
        walk(mime);
    }

    /** The first unnamed html and text parts are the body; other parts with a Content-ID that are
     *  not attachments are linked resources, the rest attachments. */
    private void walk(Part p) throws MessagingException, IOException {
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) walk(mp.getBodyPart(i));
            return;
        }
        boolean attached = Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || p.getFileName() != null;
        String charset = new ContentType(p.getContentType()).getParameter("charset");
        byte[] data = p.getInputStream().readAllBytes();
        if (!attached && html == null && p.isMimeType("text/html")) {
            htmlCharset = charset(charset);
            html = new String(data, htmlCharset);
        } else if (!attached && text == null && p.isMimeType("text/plain")) {
            textCharset = charset(charset);
            text = new String(data, textCharset);
        } else {
            String[] cid = p.getHeader("Content-ID");
            String id = cid == null ? "" : cid[0].trim().replaceAll("^<|>$", "");
            String name = p.getFileName();
            if (!id.isEmpty() && !Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition())) {
                linked.add(new LinkedResource(id, data));
            } else {
                String enc = name != null && name.matches("=\\?[^?]+\\?.*") ? name.substring(2, name.indexOf('?', 2)) : null;
                attachments.add(new Attachment(name == null ? "" : MimeUtility.decodeText(name), enc, charset, id, data));
            }
        }
    }

    private static Charset charset(String name) {
        return name == null ? StandardCharsets.US_ASCII : Charset.forName(MimeUtility.javaCharset(name));
    }

    public MailAddress getFrom() {
        return from;
    }

    public MailAddressCollection getTo() {
        return to;
    }

    public String getSubject() throws MessagingException {
        String s = mime.getSubject();
        return s == null ? "" : s;
    }

    public String getMessageId() throws MessagingException {
        return mime.getMessageID();
    }

    public HeaderCollection getHeaders() {
        return new HeaderCollection();
    }

    /** A signed message: multipart/signed or S/MIME (application/pkcs7-mime). */
    public boolean isSigned() throws MessagingException {
        return mime.isMimeType("multipart/signed") || mime.isMimeType("application/pkcs7-mime")
                || mime.isMimeType("application/x-pkcs7-mime");
    }

    public boolean isBodyHtml() {
        return html != null;
    }

    public String getHtmlBody() {
        return html;
    }

    /** The text body, "" when the message has none. */
    public String getBody() {
        return text == null ? "" : text;
    }

    /** The charset of the body that isBodyHtml picks. */
    public Charset getBodyEncoding() {
        return html != null ? htmlCharset : textCharset;
    }

    public LinkedResourceCollection getLinkedResources() {
        return linked;
    }

    public AttachmentCollection getAttachments() {
        return attachments;
    }

    /** The message's header lines. */
    public class HeaderCollection {
        /** All values of the header name, null if the message has none. */
        public String[] getValues(String name) throws MessagingException {
            return mime.getHeader(name);
        }
    }

    /** The To recipients, in order. */
    public static class MailAddressCollection extends ArrayList<MailAddress> {
        public MailAddress get_Item(int index) {
            return get(index);
        }
    }
}
