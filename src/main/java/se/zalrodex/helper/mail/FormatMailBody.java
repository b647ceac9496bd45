package se.zalrodex.helper.mail;

import java.util.List;

import se.zalrodex.memory.mail.EmailDocList;

public class FormatMailBody {

    public FormatMailBody(String fileName, String charset, boolean debug) {
        throw new UnsupportedOperationException("POP3 and IMAP fetch-mail jobs");
    }

    public void setAddSubjectFromAndTime(String subject, String subjectLabel, String from, String fromLabel, String timeLabel) {
        throw new UnsupportedOperationException("POP3 and IMAP fetch-mail jobs");
    }

    public void setSubjectToTextFile(String subject, String subjectLabel, String from, String fromLabel, String timeLabel) {
        throw new UnsupportedOperationException("POP3 and IMAP fetch-mail jobs");
    }

    public boolean isHtmlDocumentVaild() {
        throw new UnsupportedOperationException("POP3 and IMAP fetch-mail jobs");
    }

    public void setFixBadHtmlDocument() {
        throw new UnsupportedOperationException("POP3 and IMAP fetch-mail jobs");
    }

    public List<EmailDocList> setSubjectAndCorrectImages(List<EmailDocList> files) {
        throw new UnsupportedOperationException("POP3 and IMAP fetch-mail jobs");
    }
}
