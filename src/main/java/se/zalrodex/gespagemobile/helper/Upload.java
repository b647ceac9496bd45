package se.zalrodex.gespagemobile.helper;

public class Upload {

    public boolean uploadFile(String documentName, String fileName) {
        throw new UnsupportedOperationException("Folder watch jobs");
    }
}
