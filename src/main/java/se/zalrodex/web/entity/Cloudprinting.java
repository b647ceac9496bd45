/*
 * Carries one pending print job: its id, user, document and file names, target printer, receive
 * time, stage, and the page, copy, duplex, colour, orientation and paper settings. The tests build
 * a job through these setters and hand it to PrintAttribute, PrintAttributeAspose, PdfboxHelper
 * and Printing. Those classes turn the settings into printer attributes and print the file. The
 * nullable Boolean fields allow "not asked" as a third value besides true and false.
 */
package se.zalrodex.web.entity;

/**
 * A pending print job as the application server lists it.
 */
public class Cloudprinting {
    /**
     * Job id. The print tests look for cups-pdf output by "GM-" followed by this id and an
     * underscore, and they fill it from the current time.
     */
    private long cloudprintingOid;
    private String userId;
    private String docName;
    private String filename;
    /**
     * Printer queue name. The tests use the cups-pdf queue "PDF", and a name no printer has
     * ("srv/no-such-printer") makes printing return false.
     */
    private String printerDocDev;
    /** time the job was received, in the format of Tools.getTime */
    private String receivedTime;
    private int printStage;
    private int pages;
    /**
     * Page selection such as "1-4,7" or "3", or empty for all pages;
     * AttributeHelper.printRangeType sorts it into these kinds. In the tests, a range past the
     * end, such as "2-3" on a one-page job, prints the whole document.
     */
    private String printPages;
    /**
     * "odd" or "even" picks alternate pages; the tests show that any other value, such as "none",
     * keeps every page.
     */
    private String pageSet;
    /**
     * In the tests, a count of 1 adds no Copies attribute at all.
     */
    private int copies;
    /**
     * Becomes SheetCollate.COLLATED when true and UNCOLLATED when false in the print attributes.
     */
    private boolean printSorted;
    private int numPageInpage;
    /**
     * In the tests, "long" and "short" give two-sided long- or short-edge printing, and other
     * values such as "both" give one-sided printing.
     */
    private String duplex;
    private boolean color;
    /** null: orientation follows the document */
    private Boolean portrait;
    private Boolean fitToPage;
    /**
     * A DocumentType value string, such as "A4", "A5" or "A3", that selects the paper size.
     */
    private String format;

    public long getCloudprintingOid() {
        return cloudprintingOid;
    }

    public void setCloudprintingOid(long cloudprintingOid) {
        this.cloudprintingOid = cloudprintingOid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getPrinterDocDev() {
        return printerDocDev;
    }

    public void setPrinterDocDev(String printerDocDev) {
        this.printerDocDev = printerDocDev;
    }

    public String getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(String receivedTime) {
        this.receivedTime = receivedTime;
    }

    public int getPrintStage() {
        return printStage;
    }

    public void setPrintStage(int printStage) {
        this.printStage = printStage;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public String getPrintPages() {
        return printPages;
    }

    public void setPrintPages(String printPages) {
        this.printPages = printPages;
    }

    public String getPageSet() {
        return pageSet;
    }

    public void setPageSet(String pageSet) {
        this.pageSet = pageSet;
    }

    public int getCopies() {
        return copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public boolean getPrintSorted() {
        return printSorted;
    }

    public void setPrintSorted(boolean printSorted) {
        this.printSorted = printSorted;
    }

    public int getNumPageInpage() {
        return numPageInpage;
    }

    public void setNumPageInpage(int numPageInpage) {
        this.numPageInpage = numPageInpage;
    }

    public String getDuplex() {
        return duplex;
    }

    public void setDuplex(String duplex) {
        this.duplex = duplex;
    }

    public boolean getColor() {
        return color;
    }

    public void setColor(boolean color) {
        this.color = color;
    }

    public Boolean getPortrait() {
        return portrait;
    }

    public void setPortrait(Boolean portrait) {
        this.portrait = portrait;
    }

    public Boolean getFitToPage() {
        return fitToPage;
    }

    public void setFitToPage(Boolean fitToPage) {
        this.fitToPage = fitToPage;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
