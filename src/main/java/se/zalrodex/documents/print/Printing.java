package se.zalrodex.documents.print;

import com.aspose.pdf.facades.PdfViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.Orientation;
import org.apache.pdfbox.printing.PDFPageable;

import se.zalrodex.gespagemobile.config.GepsMobileParam;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;
import se.zalrodex.web.entity.Cloudprinting;

/**
 * Prints one downloaded job file on the printer the job names.
 */
public class Printing {

    /** Resolution of the page images when a PDF is printed as images. */
    private static final float IMAGE_DPI = 300;
    private final Log log = new Log(this.getClass().getName());
    private final Printers printers = new Printers();
    private final String userId;
    private final Cloudprinting cpData;
    private final int forcePrintPDFInImage;
    private final String file;
    private final String processID;

    public Printing(String userId, Cloudprinting cpData, int forcePrintPDFInImage, String file) {
        this.userId = userId;
        this.cpData = cpData;
        this.forcePrintPDFInImage = forcePrintPDFInImage;
        this.file = file;
        this.processID = "[id = " + cpData.getCloudprintingOid() + "]";
        log.setLogToConcole(RemoteCommon.staticSP.isDebug());
    }

    /**
     * Engine 2 prints through PDFBox, engine 4 hands the file to the printer unchanged, any other
     * engine prints with the Aspose PDF settings through its viewer. True when the printer reports
     * the job done (for the viewer: when it returns).
     */
    public boolean printPDF(int engine, int workMode) throws Exception {
        GepsMobileParam param = new GepsMobileParam.Builder()
                .setPdfEngine(engine)
                .setForcePrintPDFInImage(forcePrintPDFInImage)
                .setPdfboxDpiValue(IMAGE_DPI)
                .setPdfboxDirectPrint(forcePrintPDFInImage != 1)
                .build();
        log.setLogDebugData(processID + " Print PDF " + file + " for " + userId + ", engine = " + engine + ", work mode = " + workMode);
        if (param.getPdfEngine() == 4) {
            PrintService ps = getService(cpData.getPrinterDocDev());
            try (InputStream in = new FileInputStream(file)) {
                PrintAttribute pa = new PrintAttribute(cpData);
                return ps != null && send(ps, new SimpleDoc(in, DocFlavor.INPUT_STREAM.AUTOSENSE, pa.gettDocSettings()),
                        pa.getCustomPrintSettings(cpData));
            }
        }
        if (param.getPdfEngine() == 2) {
            PrintAttribute pa = new PrintAttribute(cpData);
            return printPdfbox(getService(cpData.getPrinterDocDev()), pa.getCustomPrintSettings(cpData), pa.gettDocSettings(), param);
        }
        PrintAttributeAspose paa = new PrintAttributeAspose();
        paa.doCustomPrintSettings(cpData);
        if (getService(paa.getPset().getPrinterName()) == null) {
            return false;
        }
        PdfViewer viewer = new PdfViewer();
        try {
            viewer.bindPdf(file);
            viewer.printDocumentWithSettings(paa.getSet(), paa.getPset());
        } finally {
            viewer.close();
        }
        return true;
    }

    /**
     * Prints the picture file as is: 1 JPG, 2 PNG, 3 GIF.
     */
    public boolean printImage(int imageType) throws Exception {
        DocFlavor flavor = imageType == 1 ? DocFlavor.INPUT_STREAM.JPEG
                : imageType == 2 ? DocFlavor.INPUT_STREAM.PNG : DocFlavor.INPUT_STREAM.GIF;
        PrintService ps = getService(cpData.getPrinterDocDev());
        try (InputStream in = new FileInputStream(file)) {
            PrintAttribute pa = new PrintAttribute(cpData);
            return ps != null && send(ps, new SimpleDoc(in, flavor, pa.gettDocSettings()), pa.getCustomPrintSettings(cpData));
        }
    }

    /**
     * Keeps only the pages of the PageRanges attribute, fits the pages to the paper and prints them,
     * as images at the configured resolution when forcePrintPDFInImage is 1.
     */
    private boolean printPdfbox(PrintService ps, PrintRequestAttributeSet att, DocAttributeSet docAtt,
                                GepsMobileParam param) throws Exception {
        if (ps == null) {
            return false;
        }
        PageRanges range = (PageRanges) att.get(PageRanges.class);
        // The pages are picked here, the printer gets the split document without a range.
        att.remove(PageRanges.class);
        try (PDDocument doc = PDDocument.load(new File(file));
             PDDocument part = range == null ? doc : PdfboxHelper.splitPdf(doc, range)) {
            PdfboxHelper.formatDocumentPages(part, cpData, param.isPdfboxDirectPrint());
            float dpi = param.getForcePrintPDFInImage() == 1 ? param.getPdfboxDpiValue() : 0;
            PDFPageable pageable = new PDFPageable(part, Orientation.AUTO, false, dpi);
            return send(ps, new SimpleDoc(pageable, DocFlavor.SERVICE_FORMATTED.PAGEABLE, docAtt), att);
        }
    }

    private boolean send(PrintService ps, Doc doc, PrintRequestAttributeSet att) throws Exception {
        DocPrintJob job = ps.createPrintJob();
        JobCompleteListner listner = new JobCompleteListner(processID);
        job.addPrintJobListener(listner);
        job.print(doc, att);
        listner.waitForJobCompletion();
        return listner.isSuccess();
    }

    private PrintService getService(String printer) {
        PrintService ps = printers.getPrintService(printer);
        if (ps == null) {
            log.setLogStandardErrorData(processID + " No printer found with name = " + printer);
        }
        return ps;
    }
}
