/*
 * Bean that wraps the list of mailbox settings; it starts empty and setMailList replaces the list
 * reference.
 */
package se.zalrodex.memory.gespagemobile;

import java.util.ArrayList;
import java.util.List;

/**
 * The mailboxes the fetch mail service polls.
 */
public class ParameterMailList {
    /**
     * getMailList returns this list itself, so callers can add to it directly.
     */
    private List<ParameterMail> mailList = new ArrayList<>();

    public List<ParameterMail> getMailList() {
        return mailList;
    }

    public void setMailList(List<ParameterMail> mailList) {
        this.mailList = mailList;
    }
}
