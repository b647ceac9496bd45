// Stand-in for the Aspose PDF class com.aspose.pdf.printing.PdfPrinterSettings, written from its
// callers: the printer, copies, duplex and page selection of a job, which PdfViewer prints with.
package com.aspose.pdf.printing;

public class PdfPrinterSettings {

    private String printerName;
    private String printFileName;
    private boolean collate;
    private short copies = 1;
    /** -1 printer default, 1 one-sided, 2 two-sided on the short edge, 3 on the long edge. */
    private int duplex = -1;
    private int fromPage;
    private int toPage;
    /** 0 all pages, 1 the selected pages or fromPage..toPage. */
    private int printRange;
    private int[] selectedPages;

    public PrintPageSettings getDefaultPageSettings() {
        PrintPageSettings set = new PrintPageSettings();
        set.setPrinterSettings(this);
        return set;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public String getPrintFileName() {
        return printFileName;
    }

    public void setPrintFileName(String printFileName) {
        this.printFileName = printFileName;
    }

    public boolean isCollate() {
        return collate;
    }

    public void setCollate(boolean collate) {
        this.collate = collate;
    }

    public short getCopies() {
        return copies;
    }

    public void setCopies(short copies) {
        this.copies = copies;
    }

    public int getDuplex() {
        return duplex;
    }

    public void setDuplex(int duplex) {
        this.duplex = duplex;
    }

    public int getFromPage() {
        return fromPage;
    }

    public void setFromPage(int fromPage) {
        this.fromPage = fromPage;
    }

    public int getToPage() {
        return toPage;
    }

    public void setToPage(int toPage) {
        this.toPage = toPage;
    }

    public int getPrintRange() {
        return printRange;
    }

    public void setPrintRange(int printRange) {
        this.printRange = printRange;
    }

    public int[] getSelectedPages() {
        return selectedPages;
    }

    public void setSelectedPages(int[] selectedPages) {
        this.selectedPages = selectedPages;
    }
}
