/*
 * Holds one fetched mail: sender, recipient, subject, temp folder and its list of saved documents.
 * The test reads these back from posted JSON under the property names fromAddress, toAddress,
 * subject, tmpFolder and jobs.
 */
package se.zalrodex.memory.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * A fetched mail, posted to the application server.
 */
public class EmailJobs {
    private String fromAddress;
    private String toAddress;
    private String subject;
    private String tmpFolder;
    /**
     * Starts as an empty list, so documents can be added through getJobs without calling a setter.
     * setJobs swaps in the caller's list itself.
     */
    private List<EmailDocList> jobs = new ArrayList<>();

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTmpFolder() {
        return tmpFolder;
    }

    public void setTmpFolder(String tmpFolder) {
        this.tmpFolder = tmpFolder;
    }

    public List<EmailDocList> getJobs() {
        return jobs;
    }

    public void setJobs(List<EmailDocList> jobs) {
        this.jobs = jobs;
    }
}
