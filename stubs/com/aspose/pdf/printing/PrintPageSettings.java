// Stand-in for the Aspose PDF class com.aspose.pdf.printing.PrintPageSettings, written from its
// callers: colour, orientation, resolution and paper of a job, handed on to javax.print together
// with the printer settings they belong to.
package com.aspose.pdf.printing;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterResolution;

public class PrintPageSettings {

    private boolean color = true;
    private boolean landscape;
    private PdfPrinterSettings printerSettings;
    private PdfPrinterResolution printerResolution;
    private PrintPaperSize paperSize;

    /** The printer settings' attributes with this page's colour, orientation, resolution and paper. */
    public HashPrintRequestAttributeSet getAttributes() {
        HashPrintRequestAttributeSet att = printerSettings != null
                ? printerSettings.getAttributes() : new HashPrintRequestAttributeSet();
        att.add(color ? Chromaticity.COLOR : Chromaticity.MONOCHROME);
        att.add(landscape ? OrientationRequested.LANDSCAPE : OrientationRequested.PORTRAIT);
        if (printerResolution != null && printerResolution.getX() > 0 && printerResolution.getY() > 0) {
            att.add(new PrinterResolution(printerResolution.getX(), printerResolution.getY(), PrinterResolution.DPI));
        }
        if (paperSize != null) {
            MediaSizeName media = MediaSize.findMedia(paperSize.getWidth() / 72f, paperSize.getHeight() / 72f, MediaSize.INCH);
            if (media != null) {
                att.add(media);
            }
        }
        return att;
    }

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
