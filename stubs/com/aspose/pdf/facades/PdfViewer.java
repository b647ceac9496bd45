// Stand-in for the Aspose PDF facade com.aspose.pdf.facades.PdfViewer, written from its callers: it
// prints the bound PDF with the printer and page settings, the pages picked with PDFBox and the
// settings handed on to javax.print as job attributes. Printing returns when the job is spooled and
// throws when the printer is unknown or the job fails.
package com.aspose.pdf.facades;

import com.aspose.pdf.printing.PdfPrinterResolution;
import com.aspose.pdf.printing.PdfPrinterSettings;
import com.aspose.pdf.printing.PrintPageSettings;
import com.aspose.pdf.printing.PrintPaperSize;

import java.io.File;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.Orientation;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * Prints the bound PDF file on the named javax.print service, importing the chosen pages into a
 * new PDFBox document and passing the page and printer settings as job attributes; an unknown
 * printer or a failed job throws. Page numbers outside the document are skipped, and print range 1
 * takes the selected pages before fromPage..toPage.
 */
public final class PdfViewer {

    private String file;

    public void bindPdf(String file) {
        this.file = file;
    }

    public void printDocumentWithSettings(PrintPageSettings pageSettings, PdfPrinterSettings printerSettings) {
        PrintService service = Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
                .filter(s -> s.getName().equalsIgnoreCase(printerSettings.getPrinterName())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No printer " + printerSettings.getPrinterName()));
        try (PDDocument doc = PDDocument.load(new File(file)); PDDocument part = new PDDocument()) {
            // print range 1: the selected pages, else fromPage..toPage; otherwise all pages
            int[] pages = printerSettings.getPrintRange() != 1 ? IntStream.rangeClosed(1, doc.getNumberOfPages()).toArray()
                    : printerSettings.getSelectedPages() != null ? printerSettings.getSelectedPages()
                    : IntStream.rangeClosed(printerSettings.getFromPage(), printerSettings.getToPage()).toArray();
            for (int p : pages) {
                if (p >= 1 && p <= doc.getNumberOfPages()) {
                    part.importPage(doc.getPage(p - 1));
                }
            }
            service.createPrintJob().print(new SimpleDoc(new PDFPageable(part, Orientation.AUTO),
                    DocFlavor.SERVICE_FORMATTED.PAGEABLE, null), attributes(pageSettings, printerSettings));
        } catch (Exception e) {
            throw new IllegalStateException("Printing " + file + " on " + service.getName() + " failed: " + e, e);
        }
    }

    /**
     * Only forgets the bound path, since each printDocumentWithSettings call opens and closes the
     * PDF itself.
     */
    public void close() {
        this.file = null;
    }

    /** Job name, copies and collation, duplex, colour, orientation, resolution and paper. */
    private static HashPrintRequestAttributeSet attributes(PrintPageSettings page, PdfPrinterSettings printer) {
        HashPrintRequestAttributeSet att = new HashPrintRequestAttributeSet();
        if (printer.getPrintFileName() != null) {
            att.add(new JobName(printer.getPrintFileName(), null));
        }
        if (printer.getCopies() > 1) {
            att.add(new Copies(printer.getCopies()));
            att.add(printer.isCollate() ? SheetCollate.COLLATED : SheetCollate.UNCOLLATED);
        }
        int duplex = printer.getDuplex();
        if (duplex > 0) {
            att.add(duplex == 1 ? Sides.ONE_SIDED : duplex == 2 ? Sides.TWO_SIDED_SHORT_EDGE : Sides.TWO_SIDED_LONG_EDGE);
        }
        att.add(page.isColor() ? Chromaticity.COLOR : Chromaticity.MONOCHROME);
        att.add(page.isLandscape() ? OrientationRequested.LANDSCAPE : OrientationRequested.PORTRAIT);
        PdfPrinterResolution res = page.getPrinterResolution();
        if (res != null && res.getX() > 0 && res.getY() > 0) {
            att.add(new PrinterResolution(res.getX(), res.getY(), PrinterResolution.DPI));
        }
        PrintPaperSize paper = page.getPaperSize();
        MediaSizeName media = paper == null ? null : MediaSize.findMedia(paper.getWidth() / 72f, paper.getHeight() / 72f, MediaSize.INCH);
        if (media != null) {
            att.add(media);
        }
        return att;
    }
}
