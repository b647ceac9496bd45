package se.zalrodex.documents.print;

import se.zalrodex.web.entity.Cloudprinting;

public class Printing {

    public Printing(String userId, Cloudprinting cpData, int forcePrintPDFInImage, String file) {
        throw new UnsupportedOperationException("Print job");
    }

    public boolean printPDF(int engine, int workMode) {
        throw new UnsupportedOperationException("Print job");
    }

    public boolean printImage(int type) {
        throw new UnsupportedOperationException("Print job");
    }
}
