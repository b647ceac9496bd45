package se.zalrodex.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import se.zalrodex.helper.error.MobiPrintBadDocumentException;

public class Smbj {

    public void init(String user, String password, String smbUrl, String useDFS) throws MobiPrintBadDocumentException, IOException {
        throw new UnsupportedOperationException("Folder watch jobs");
    }

    public List<String> getList() {
        throw new UnsupportedOperationException("Folder watch jobs");
    }

    public boolean isFileInUse(String fileName) {
        throw new UnsupportedOperationException("Folder watch jobs");
    }

    public void doDeleteFile(String fileName) {
        throw new UnsupportedOperationException("Folder watch jobs");
    }

    public boolean renameTo(String fileName, String newName) {
        throw new UnsupportedOperationException("Folder watch jobs");
    }

    public InputStream getStream(String fileName) {
        throw new UnsupportedOperationException("Folder watch jobs");
    }

    public void closeStream() {
        throw new UnsupportedOperationException("Folder watch jobs");
    }
}
