// Stand-in for the Aspose PDF class com.aspose.pdf.printing.PrintPageSettings, written from its
// callers: colour, orientation, resolution and paper of a job, which PdfViewer prints with.
package com.aspose.pdf.printing;

/**
 * Page options that PdfViewer turns into job attributes, starting as colour and portrait with no
 * resolution or paper set.
 */
public class PrintPageSettings {

    private boolean color = true;
    private boolean landscape;
    private PdfPrinterSettings printerSettings;
    private PdfPrinterResolution printerResolution;
    private PrintPaperSize paperSize;

    public boolean isColor() {
        return color;
    }

    public void setColor(boolean color) {
        this.color = color;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public void setPrinterSettings(PdfPrinterSettings printerSettings) {
        this.printerSettings = printerSettings;
    }

    public PdfPrinterResolution getPrinterResolution() {
        return printerResolution;
    }

    public void setPrinterResolution(PdfPrinterResolution printerResolution) {
        this.printerResolution = printerResolution;
    }

    public PrintPaperSize getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(PrintPaperSize paperSize) {
        this.paperSize = paperSize;
    }
}
