/*
 * Bean that holds the print-service settings as plain ints; any value left unset reads as 0.
 */
package se.zalrodex.memory.gespagemobile;

/**
 * Settings of the print service; the times are in hours.
 */
public class ParameterPrinting {
    /**
     * 0 when unset; there is no lower bound check here.
     */
    private int printingThreads;
    /**
     * Time in hours before documents are removed; the error variant below uses the same unit.
     */
    private int removeDocTime;
    private int removeDocErrorTime;
    /**
     * An int code whose values are not defined in this bean.
     */
    private int pdfEngine;
    /**
     * An int, not a boolean, so values other than 0 and 1 are stored as given.
     */
    private int forcePrintPDFInImage;

    public int getPrintingThreads() {
        return printingThreads;
    }

    public void setPrintingThreads(int printingThreads) {
        this.printingThreads = printingThreads;
    }

    public int getRemoveDocTime() {
        return removeDocTime;
    }

    public void setRemoveDocTime(int removeDocTime) {
        this.removeDocTime = removeDocTime;
    }

    public int getRemoveDocErrorTime() {
        return removeDocErrorTime;
    }

    public void setRemoveDocErrorTime(int removeDocErrorTime) {
        this.removeDocErrorTime = removeDocErrorTime;
    }

    public int getPdfEngine() {
        return pdfEngine;
    }

    public void setPdfEngine(int pdfEngine) {
        this.pdfEngine = pdfEngine;
    }

    public int getForcePrintPDFInImage() {
        return forcePrintPDFInImage;
    }

    public void setForcePrintPDFInImage(int forcePrintPDFInImage) {
        this.forcePrintPDFInImage = forcePrintPDFInImage;
    }
}
