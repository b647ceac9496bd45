// Stand-in for the Aspose PDF class com.aspose.pdf.printing.PdfPrinterSettings, written from its
// callers: the printer, copies, duplex and page selection of a job, handed on to javax.print as
// print request attributes.
package com.aspose.pdf.printing;

import java.util.Arrays;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;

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

    /** The settings as javax.print job attributes. */
    public HashPrintRequestAttributeSet getAttributes() {
        HashPrintRequestAttributeSet att = new HashPrintRequestAttributeSet();
        if (printFileName != null) {
            att.add(new JobName(printFileName, null));
        }
        if (copies > 1) {
            att.add(new Copies(copies));
            att.add(collate ? SheetCollate.COLLATED : SheetCollate.UNCOLLATED);
        }
        if (duplex > 0) {
            att.add(duplex == 1 ? Sides.ONE_SIDED : duplex == 2 ? Sides.TWO_SIDED_SHORT_EDGE : Sides.TWO_SIDED_LONG_EDGE);
        }
        if (printRange == 1) {
            att.add(selectedPages != null
                    ? new PageRanges(Arrays.stream(selectedPages).mapToObj(p -> new int[]{p, p}).toArray(int[][]::new))
                    : new PageRanges(fromPage, toPage));
        }
        return att;
    }

    public String getPrinterName() {
        return printerName;
    }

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
}
