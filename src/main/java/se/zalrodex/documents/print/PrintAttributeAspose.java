/*
 * Translates a cloud print entity into Aspose PDF printer settings and default page settings.
 * doCustomPrintSettings builds a new PdfPrinterSettings on each call and sets printer name, file
 * name, collation and copies. For documents with more than one page it then picks duplex and a
 * page selection. Finally it fills the page settings with color, orientation, a fixed resolution
 * and A3, A4 or A5 paper. getPset and getSet return null until that method has run.
 */
package se.zalrodex.documents.print;

import com.aspose.pdf.PageSize;
import com.aspose.pdf.printing.PdfPrinterResolution;
import com.aspose.pdf.printing.PdfPrinterSettings;
import com.aspose.pdf.printing.PrintPageSettings;
import com.aspose.pdf.printing.PrintPaperSize;

import java.awt.print.PrinterException;

import se.zalrodex.helper.Tools;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.staticvalue.gespagmobile.AttributeHelper;
import se.zalrodex.web.entity.Cloudprinting;

public class PrintAttributeAspose {
    
    private PdfPrinterSettings pset;
    private PrintPageSettings set;
    private final Tools tool = new Tools();
    private Log log = new Log(this.getClass().getName());
    
    public void doCustomPrintSettings(Cloudprinting cpData) throws PrinterException, NullPointerException {
        this.pset = new PdfPrinterSettings();
        
        // A name such as "server/Printer1" becomes "Printer1"; only the second segment is kept, so
        // "a/b/c" becomes "b".
        if (cpData.getPrinterDocDev().contains("/")) {
            String[] tmpPrn = cpData.getPrinterDocDev().split("\\/");
            this.pset.setPrinterName(tmpPrn[1]);
        } else {
            this.pset.setPrinterName(cpData.getPrinterDocDev());
        }
        
        this.pset.setPrintFileName(cpData.getDocName());
        this.pset.setCollate(cpData.getPrintSorted());
        // The copy count is narrowed to short, so values above 32767 do not keep their value.
        this.pset.setCopies((short)cpData.getCopies());
        
        /*Set Print Settings START*/
        /*Set Print Attribute Settings START*/
        if (cpData.getPages() > 1) {
            // Every value other than "none" gives 3, so "long" and "short" set the same duplex
            // value.
            switch (cpData.getDuplex()) {
                case "none":
                    this.pset.setDuplex(-1);
                    break;
                default:
                    this.pset.setDuplex(3);
                    break;
            }
        
            int[] prange = null;
            AttributeHelper attHelp = new AttributeHelper();
            int pageRangeType = attHelp.printRangeType(cpData.getPrintPages());
			
            switch (pageRangeType) {
                case 0:
                    /* Odd or even pages only - no advanced combination */
                    if (!cpData.getPageSet().equalsIgnoreCase("none")) {
                        prange = this.tool.parseStringToIntegerArray(
                                                attHelp.printOddEvenPages(cpData.getPageSet(), cpData.getPages()));
                    }
                    break;
                case 1:
                    /* Advanced range with combination as "1-4,7,9,11-15" for example. */
                    if (cpData.getPageSet().equalsIgnoreCase("none") && cpData.getPrintPages().contains("-")) {                        
                        try {
                            String[] sp = cpData.getPrintPages().split("\\-");
                            int from = Integer.parseInt(sp[0]);
                            int to = Integer.parseInt(sp[1]);
                            
                            if (from <= cpData.getPages() &&
                                to <= cpData.getPages() && to >= from) {
                            
                                this.pset.setFromPage(from);
                                this.pset.setToPage(to);
                                this.pset.setPrintRange(1);
                            } else {
                                this.log.setLogStandardErrorData("Cant use input value for print range: " + cpData.getPrintPages());
                            }
                        } catch (NumberFormatException e) {
                            this.log.setLogStandardErrorData("Unable to parse and convert print range: " + cpData.getPrintPages());
                        }
                    } else {
                        /* Limit the odd/even selection to the document's page count */
                        if (attHelp.getCalculatedLastPage() > cpData.getPages()) {
                            prange = this.tool.parseStringToIntegerArray(
                                            attHelp.printOddEvenPages(cpData.getPageSet(), cpData.getPages()));
                        } else {
                            prange = this.tool.parseStringToIntegerArray(
                                            attHelp.printOddEvenPages(cpData.getPageSet(), attHelp.getCalculatedLastPage()));
                        }
                    }
                    break;
                case 2:
                    /* Single page print */
                    try {
                        // The string must be one number, surrounding spaces allowed: " 5 " prints
                        // page 5 only.
                        int from = Integer.parseInt(cpData.getPrintPages().trim());
                        this.pset.setFromPage(from);
                        this.pset.setToPage(from);
                        this.pset.setPrintRange(1);
                    } catch (NumberFormatException e) {
                        this.log.setLogStandardErrorData("Advanced print range not supported: " + cpData.getPrintPages());
                    }
                    break;
            }
            
            // Only a parsed page list is applied here; the from/to cases above already set the
            // print range themselves.
            if (prange != null) {
                this.pset.setSelectedPages(prange);
                this.pset.setPrintRange(1);
            }
        }
        
        // Page settings are taken from pset after the printer settings are complete and then
        // linked back to it.
        set = pset.getDefaultPageSettings();
        set.setColor(cpData.getColor());
        // Landscape only when portrait is exactly FALSE, so a null preference prints portrait.
        set.setLandscape(Boolean.FALSE.equals(cpData.getPortrait()));
        set.setPrinterSettings(pset);
        
        PdfPrinterResolution resolution = new PdfPrinterResolution();
        // A fixed 200 by 200 resolution is used for every job.
        resolution.setX(200);
        resolution.setY(200);
        resolution.setKind(-3);
        set.setPrinterResolution(resolution); 
        
        // Formats other than A5, A4 and A3 leave the default paper size untouched.
        if (cpData.getFormat().equalsIgnoreCase("A5") ||
            cpData.getFormat().equalsIgnoreCase("A4") ||
            cpData.getFormat().equalsIgnoreCase("A3")) {
            PrintPaperSize psize = new PrintPaperSize();

            if (cpData.getFormat().equalsIgnoreCase("A5")) {
                psize.setPaperName("A5");
                // PageSize dimensions are cast to int, dropping any fractional part.
                psize.setHeight((int)PageSize.getA5().getHeight());
                psize.setWidth((int)PageSize.getA5().getWidth());
            } else if (cpData.getFormat().equalsIgnoreCase("A3")) {
                psize.setPaperName("A3");
                psize.setHeight((int)PageSize.getA3().getHeight());
                psize.setWidth((int)PageSize.getA3().getWidth());
            } else {
                psize.setPaperName("A4");
                psize.setHeight((int)PageSize.getA4().getHeight());
                psize.setWidth((int)PageSize.getA4().getWidth());
            }
            
            set.setPaperSize(psize);
        }
        /*Set Print Attribute Settings END*/
    }

    public PdfPrinterSettings getPset() {
        return pset;
    }
    
    public PrintPageSettings getSet() {
        return set;
    }
}
