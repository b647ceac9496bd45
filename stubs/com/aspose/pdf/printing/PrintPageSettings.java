// Stand-in for the Aspose PDF class com.aspose.pdf.printing.PrintPageSettings, written from its callers.
package com.aspose.pdf.printing;

public class PrintPageSettings {

    private boolean color;
    private boolean landscape;
    private PdfPrinterSettings printerSettings;
    private PdfPrinterResolution printerResolution;
    private PrintPaperSize paperSize;

    public void setColor(boolean color) {
        this.color = color;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public void setPrinterSettings(PdfPrinterSettings printerSettings) {
        this.printerSettings = printerSettings;
    }

    public void setPrinterResolution(PdfPrinterResolution printerResolution) {
        this.printerResolution = printerResolution;
    }

    public void setPaperSize(PrintPaperSize paperSize) {
        this.paperSize = paperSize;
    }
}
