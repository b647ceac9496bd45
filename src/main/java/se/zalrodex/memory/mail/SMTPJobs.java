/*
 * Holds one mail received over SMTP: the connecting client, sender, recipients, subject, body text
 * with its charset and transfer encoding, temp folder and saved documents. Most setters replace
 * their field. setToAddresses and setBody accumulate instead, so repeated calls during one session
 * build up the recipient list and the body. A new mail therefore needs a new object rather than a
 * reused one.
 */
package se.zalrodex.memory.mail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A mail received by the SMTP service, posted to the application server.
 */
public class SMTPJobs {
    private String connectingClient;
    private String connectingClientHostName;
    private int connectingID;
    private String fromAddress;
    /**
     * Starts empty and only grows through setToAddresses; getToAddresses hands out this same list,
     * so changes made through it show here.
     */
    private List<String> toAddresses = new ArrayList<>();
    private String subject;
    private String body;
    private String bodyCharset;
    private int bodyTransferEncoding;
    private String tmpFolder;
    private List<EmailDocList> jobs = new ArrayList<>();

    public String getConnectingClient() {
        return connectingClient;
    }

    public void setConnectingClient(String connectingClient) {
        this.connectingClient = connectingClient;
    }

    public String getConnectingClientHostName() {
        return connectingClientHostName;
    }

    public void setConnectingClientHostName(String connectingClientHostName) {
        this.connectingClientHostName = connectingClientHostName;
    }

    public int getConnectingID() {
        return connectingID;
    }

    public void setConnectingID(int connectingID) {
        this.connectingID = connectingID;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public List<String> getToAddresses() {
        return toAddresses;
    }

    /** Adds recipients (one per RCPT TO; JSON gives them all at once). */
    public void setToAddresses(String... toAddresses) {
        // Appends rather than replaces: a call with "a" followed by a call with "b", "c" leaves
        // [a, b, c]. Duplicates are kept as given.
        Collections.addAll(this.toAddresses, toAddresses);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    /** Appends decoded body text; SmtpHelper.parseBody hands the body on as one text. */
    public void setBody(String body) {
        // The first call stores the text as given; later calls append to it, so "Hel" then "lo"
        // gives "Hello". By Java string concatenation, a null passed after earlier text adds the
        // letters "null".
        this.body = this.body == null ? body : this.body + body;
    }

    public String getBodyCharset() {
        return bodyCharset;
    }

    public void setBodyCharset(String bodyCharset) {
        this.bodyCharset = bodyCharset;
    }

    public int getBodyTransferEncoding() {
        return bodyTransferEncoding;
    }

    public void setBodyTransferEncoding(int bodyTransferEncoding) {
        this.bodyTransferEncoding = bodyTransferEncoding;
    }

    public String getTmpFolder() {
        return tmpFolder;
    }

    public void setTmpFolder(String tmpFolder) {
        this.tmpFolder = tmpFolder;
    }

    /**
     * Like the recipients, the document list starts empty rather than null. setJobs replaces the
     * list reference without copying it.
     */
    public List<EmailDocList> getJobs() {
        return jobs;
    }

    public void setJobs(List<EmailDocList> jobs) {
        this.jobs = jobs;
    }
}
