// Stand-in for the Aspose PDF class com.aspose.pdf.printing.PdfPrinterSettings, written from its callers.
package com.aspose.pdf.printing;

public class PdfPrinterSettings {

    private String printerName;
    private String printFileName;
    private boolean collate;
    private short copies;
    private int duplex;
    private int fromPage;
    private int toPage;
    private int printRange;
    private int[] selectedPages;
    private final PrintPageSettings defaultPageSettings = new PrintPageSettings();

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public void setPrintFileName(String printFileName) {
        this.printFileName = printFileName;
    }

    public void setCollate(boolean collate) {
        this.collate = collate;
    }

    public void setCopies(short copies) {
        this.copies = copies;
    }

    public void setDuplex(int duplex) {
        this.duplex = duplex;
    }

    public void setFromPage(int fromPage) {
        this.fromPage = fromPage;
    }

    public void setToPage(int toPage) {
        this.toPage = toPage;
    }

    public void setPrintRange(int printRange) {
        this.printRange = printRange;
    }

    public void setSelectedPages(int[] selectedPages) {
        this.selectedPages = selectedPages;
    }

    public PrintPageSettings getDefaultPageSettings() {
        return defaultPageSettings;
    }
}
