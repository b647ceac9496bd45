/*
 * Checks how a Cloudprinting job turns into a printout. It covers page selection parsing in
 * AttributeHelper, the javax.print attribute set built by PrintAttribute, and the Aspose printer
 * settings built by PrintAttributeAspose. It also covers PDFBox splitting and page reformatting,
 * and real printing through Printing to the CUPS queue "PDF", whose cups-pdf output file is polled
 * from disk. Every test starts from job(), which fills a fixed set of defaults that each test then
 * overrides. A default standard parameter set is placed in the shared static once, before any test
 * runs.
 */
package se.zalrodex.documents.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;

import com.aspose.pdf.printing.PdfPrinterSettings;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import se.zalrodex.memory.gespagemobile.ParameterStandard;
import se.zalrodex.memory.staticvalue.gespagmobile.AttributeHelper;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;
import se.zalrodex.web.entity.Cloudprinting;

/** The rules of the print job. The image print needs CUPS with the cups-pdf queue "PDF". */
public class PrintRulesTest {

    /**
     * JUnit gives each test its own temporary folder; the Printing tests write the documents they
     * print into it.
     */
    @TempDir
    Path temp;

    @BeforeAll
    static void standardParameters() {
        // Fills the shared static with a default ParameterStandard so that code reading
        // RemoteCommon.staticSP finds an object instead of null.
        RemoteCommon.staticSP = new ParameterStandard();
    }

    /** A document of Letter pages, each saying "Page n". */
    public static PDDocument pdf(int pages) throws IOException {
        // The caller owns the returned document and must close it; the tests do so with
        // try-with-resources.
        PDDocument doc = new PDDocument();
        for (int i = 1; i <= pages; i++) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            doc.addPage(page);
            // Each page's content stream is closed before the next page is added. The text at
            // (100, 500) lets PDFTextStripper read "Page n" back.
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 40);
                cs.newLineAtOffset(100, 500);
                cs.showText("Page " + i);
                cs.endText();
            }
        }
        return doc;
    }

    /** Waits for the PDF that cups-pdf writes for job "[GM-id] ..." (home of the spooling user, or ANONYMOUS). */
    public static Path printed(long id) throws Exception {
        // Polls 120 rounds with a 500 ms pause each, about a minute in all. Each round checks the
        // spooling user's ~/PDF folder and the cups-pdf ANONYMOUS folder.
        for (int i = 0; i < 120; i++) {
            for (Path dir : new Path[]{Paths.get(System.getProperty("user.home"), "PDF"), Paths.get("/var/spool/cups-pdf/ANONYMOUS")}) {
                if (Files.isDirectory(dir)) {
                    try (Stream<Path> s = Files.list(dir)) {
                        // The trailing underscore keeps ids apart: for id 12, "GM-12_" is not
                        // contained in "GM-123_doc.pdf", so that file is not taken.
                        Optional<Path> f = s.filter(p -> p.getFileName().toString().contains("GM-" + id + "_")).findFirst();
                        // A zero-size file is still being written, so only a non-empty match
                        // counts. The extra half second gives cups-pdf time to finish before the
                        // caller loads the file.
                        if (f.isPresent() && Files.size(f.get()) > 0) {
                            Thread.sleep(500);
                            return f.get();
                        }
                    }
                }
            }
            Thread.sleep(500);
        }
        // fail throws, so this return is never reached; it only satisfies the method's return type
        // through fail's generic result.
        return fail("No cups-pdf output for job " + id);
    }

    private static Cloudprinting job(int pages, String printPages, String pageSet) {
        Cloudprinting cp = new Cloudprinting();
        // The current time in milliseconds gives each job its own id, so printed() does not pick
        // up files from earlier runs. Two jobs built in the same millisecond would share an id.
        cp.setCloudprintingOid(System.currentTimeMillis());
        cp.setUserId("anna");
        cp.setDocName("doc.pdf");
        cp.setPrinterDocDev("PDF");
        cp.setPages(pages);
        cp.setPrintPages(printPages);
        cp.setPageSet(pageSet);
        cp.setCopies(1);
        cp.setDuplex("none");
        cp.setColor(true);
        cp.setPortrait(true);
        cp.setFormat("A4");
        return cp;
    }

    @Test
    void attributeHelperRanges() {
        AttributeHelper h = new AttributeHelper();
        // An empty selection is kind 0. For 7 pages, "odd" gives 1,3,5,7 and "even" gives 2,4,6.
        // "none" is neither, so every page is listed.
        assertEquals(0, h.printRangeType(""));
        assertEquals("1,3,5,7", h.printOddEvenPages("odd", 7));
        assertEquals("2,4,6", h.printOddEvenPages("even", 7));
        assertEquals("1,2,3", h.printOddEvenPages("none", 3));
        // "1-4,7" splits on commas and dashes into 1, 4 and 7, so it is kind 1 with last page 7; a
        // lone "3" is kind 2.
        assertEquals(1, h.printRangeType("1-4,7"));
        assertEquals(7, h.getCalculatedLastPage());
        assertEquals(2, h.printRangeType("3"));
    }

    /**
     * The pages sent with the PDFBox engine (PrintAttribute) and the Aspose printer settings'
     * selected pages or from-to range ("-": no print range, all pages).
     */
    @ParameterizedTest
    @CsvSource({"5, '', odd, '1,3,5', '1,3,5'", "5, '', none, 1-5, -", "3, 2-3, none, 2-3, 2-3",
        "9, '1-4,7', even, '2,4,6', '2,4,6'", "3, 3, none, 3, 3-3", "1, 2-3, none, 1, -"})
    void pageRanges(int pages, String printPages, String pageSet, String pdfbox, String aspose) throws Exception {
        // Example rows: 5 pages with no range and "none" gives 1-5 for PDFBox but no Aspose range.
        // A lone page 3 gives 3 for PDFBox and the from-to range 3-3 for Aspose. A one-page job
        // asking for "2-3" gives page 1 for PDFBox and no Aspose range.
        Cloudprinting cp = job(pages, printPages, pageSet);
        assertEquals(pdfbox, new PrintAttribute(cp).getCustomPrintSettings(cp).get(PageRanges.class).toString());
        PrintAttributeAspose paa = new PrintAttributeAspose();
        paa.doCustomPrintSettings(cp);
        PdfPrinterSettings ps = paa.getPset();
        // Turns the Aspose settings into one comparable string. Any print range other than 1 is
        // written "-"; otherwise the selected page list is used when set, else "from-to".
        assertEquals(aspose, ps.getPrintRange() != 1 ? "-" : ps.getSelectedPages() != null
                ? Arrays.stream(ps.getSelectedPages()).mapToObj(String::valueOf).collect(Collectors.joining(","))
                : ps.getFromPage() + "-" + ps.getToPage());
    }

    @Test
    void formatDuplexAndCopies() throws Exception {
        Cloudprinting cp = job(3, "", "none");
        cp.setFormat("A5");
        cp.setDuplex("long");
        cp.setCopies(2);
        cp.setPrintSorted(true);
        // A5, long-edge duplex and 2 sorted copies must come out as ISO A5, two-sided long edge,
        // Copies 2 and collated.
        PrintRequestAttributeSet a = new PrintAttribute(cp).getCustomPrintSettings(cp);
        assertEquals(MediaSizeName.ISO_A5, a.get(Media.class));
        assertEquals(Sides.TWO_SIDED_LONG_EDGE, a.get(Sides.class));
        assertEquals(new Copies(2), a.get(Copies.class));
        assertEquals(SheetCollate.COLLATED, a.get(SheetCollate.class));
        cp.setFormat("A3");
        cp.setDuplex("short");
        cp.setPrintSorted(false);
        // Changing to A3, short-edge duplex and unsorted must change media, sides and collation to
        // match.
        a = new PrintAttribute(cp).getCustomPrintSettings(cp);
        assertEquals(MediaSizeName.ISO_A3, a.get(Media.class));
        assertEquals(Sides.TWO_SIDED_SHORT_EDGE, a.get(Sides.class));
        assertEquals(SheetCollate.UNCOLLATED, a.get(SheetCollate.class));
        cp.setFormat("LETTER");
        cp.setDuplex("both");
        cp.setCopies(1);
        // With one copy the Copies attribute is absent, not set to 1. The unrecognised duplex
        // "both" falls back to one-sided, and the test expects ISO A4 media for the LETTER format.
        a = new PrintAttribute(cp).getCustomPrintSettings(cp);
        assertEquals(MediaSizeName.ISO_A4, a.get(Media.class));
        assertEquals(Sides.ONE_SIDED, a.get(Sides.class));
        assertNull(a.get(Copies.class));
        cp.setPortrait(null); // no orientation asked: none is requested, and Aspose keeps portrait
        assertNull(new PrintAttribute(cp).getCustomPrintSettings(cp).get(OrientationRequested.class));
        PrintAttributeAspose paa = new PrintAttributeAspose();
        paa.doCustomPrintSettings(cp);
        assertFalse(paa.getSet().isLandscape());
    }

    @Test
    void pdfboxSplitAndPageFormat() throws Exception {
        // "1,3-4" keeps pages 1, 3 and 4 of four, and the extracted text confirms which pages
        // survived. Both documents are closed by the try.
        try (PDDocument doc = pdf(4); PDDocument part = PdfboxHelper.splitPdf(doc, new PageRanges("1,3-4"))) {
            assertEquals("Page 1 Page 3 Page 4", new PDFTextStripper().getText(part).trim().replaceAll("\\s+", " "));
            Cloudprinting cp = job(3, "", "none");
            cp.setPortrait(null);
            PdfboxHelper.formatDocumentPages(part, cp, true);
            // no orientation asked: the first page's (portrait) on the job's format
            assertEquals(PDRectangle.A4.getWidth(), part.getPage(2).getMediaBox().getWidth());
            // Asking for landscape on A5 swaps the box sides: the media box width equals A5's
            // height, and the crop box height equals A5's width.
            cp.setPortrait(false);
            cp.setFormat("A5");
            PdfboxHelper.formatDocumentPages(part, cp, true);
            assertEquals(PDRectangle.A5.getHeight(), part.getPage(0).getMediaBox().getWidth());
            assertEquals(PDRectangle.A5.getWidth(), part.getPage(0).getCropBox().getHeight());
        }
    }

    /** Any engine but 2 and 4 prints through the Aspose viewer: pages "2-3" of 3, and false for an unknown printer. */
    @Test
    void asposeEnginePrintsThePageRange() throws Exception {
        Path file = temp.resolve("doc.pdf");
        try (PDDocument doc = pdf(3)) {
            // Printing takes a file path, so the generated PDF is saved into the test's temporary
            // folder first.
            doc.save(file.toFile());
        }
        Cloudprinting cp = job(3, "2-3", "none");
        // the viewer's job name is the document name, which cups-pdf names its file after
        cp.setDocName("GM-" + cp.getCloudprintingOid() + "_doc.pdf");
        // The "2-3" range must reach the printer, so the cups-pdf file has exactly 2 of the 3
        // pages.
        assertTrue(new Printing("anna", cp, 0, file.toString()).printPDF(1, 1));
        try (PDDocument out = PDDocument.load(printed(cp.getCloudprintingOid()).toFile())) {
            assertEquals(2, out.getNumberOfPages());
        }
        cp.setPrinterDocDev("srv/no-such-printer");
        // A printer name that does not exist makes printPDF return false rather than throw.
        assertFalse(new Printing("anna", cp, 0, file.toString()).printPDF(1, 1));
    }

    @Test
    void imagePrintAndUnknownPrinter() throws Exception {
        Path png = temp.resolve("pic.png");
        // A blank 300 by 200 RGB image; the document name stays "doc.pdf", yet the test still
        // finds its output by "GM-" and the job id.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        Cloudprinting cp = job(1, "", "none");
        assertTrue(new Printing("anna", cp, 0, png.toString()).printImage(2));
        try (PDDocument out = PDDocument.load(printed(cp.getCloudprintingOid()).toFile())) {
            assertEquals(1, out.getNumberOfPages());
        }
        cp.setPrinterDocDev("srv/no-such-printer");
        // As with the PDF, an unknown printer makes printImage return false.
        assertFalse(new Printing("anna", cp, 0, png.toString()).printImage(2));
    }
}
