package se.zalrodex.memory.gespagemobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An attachment of a mail received over SMTP, kept in memory as base64 lines until it is written.
 */
public class FileStore {
    private String fileName;
    private String charset;
    private String contentID;
    private List<String> fileData = new ArrayList<>();

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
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

    public List<String> getFileData() {
        return fileData;
    }

    /** Appends chunks (one base64 line per call; JSON gives them all at once). */
    public void setFileData(String... fileData) {
        Collections.addAll(this.fileData, fileData);
    }
}
