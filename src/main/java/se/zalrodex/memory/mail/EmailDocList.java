package se.zalrodex.memory.mail;

/**
 * One document of a mail or folder job: the saved file and the name it had.
 */
public class EmailDocList {
    /** full path of the saved file */
    private String fileName;
    private String documentName;
    private String charset;
    private String contentID;
    /** true for the mail body, false for an attachment */
    private boolean emailBody;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getContentID() {
        return contentID;
    }

    public void setContentID(String contentID) {
        this.contentID = contentID;
    }

    public boolean isEmailBody() {
        return emailBody;
    }

    public void setEmailBody(boolean emailBody) {
        this.emailBody = emailBody;
    }
}
