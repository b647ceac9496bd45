package se.zalrodex.documents.print;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.print.attribute.standard.PageRanges;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.Matrix;

import se.zalrodex.memory.staticvalue.eterminal.DocumentType;
import se.zalrodex.web.entity.Cloudprinting;

/**
 * Helper methods for PDFBox document manipulation.
 */
final class PdfboxHelper {
  private PdfboxHelper() {
  }

  /**
   * Association of DocumentType.A<x> to PDRectangle.A<x>
   */
  private static final Map<String, PDRectangle> PDFBOX_PAPER_FORMATS = Map.of(
      DocumentType.A0.getValue(), PDRectangle.A0,
      DocumentType.A1.getValue(), PDRectangle.A1,
      DocumentType.A2.getValue(), PDRectangle.A2,
      DocumentType.A3.getValue(), PDRectangle.A3,
      DocumentType.A4.getValue(), PDRectangle.A4,
      DocumentType.A5.getValue(), PDRectangle.A5,
      DocumentType.A6.getValue(), PDRectangle.A6,
      DocumentType.LETTER.getValue(), PDRectangle.LETTER,
      DocumentType.LEGAL.getValue(), PDRectangle.LEGAL
  );

  /**
   * Use document's actual pages formats and printer preferences to alter, if necessary, pages sizes in place.
   * Also adjust portrait/landscape issue, if any.
   *
   * @param document             pdf document to manipulate
   * @param cloudPrinting        printer preferences
   * @param pdfDirectPrinting    whether the pdf is printed directly
   * @throws IOException when an error occurs during document manipulation
   */
  static void formatDocumentPages(PDDocument document, Cloudprinting cloudPrinting,
                                  boolean pdfDirectPrinting) throws IOException {
    // The target size is computed once from the preferences and the first page, then applied to
    // every page of the document.
    PDRectangle desiredFormat = determinePDRectangle(document, cloudPrinting);
    PDPageTree pages = document.getPages();

    for (PDPage page : pages) {
      PDRectangle originalFormat = page.getMediaBox();
      // Scales are target over current size per axis: a Letter page (612 x 792 pt) going to
      // portrait A4 (595.28 x 841.89 pt) gives about 0.973 by 1.063.
      float pageXScale = desiredFormat.getWidth() / originalFormat.getWidth();
      float pageYScale = desiredFormat.getHeight() / originalFormat.getHeight();

      // is true portrait
      boolean isPortrait = (originalFormat.getWidth() < originalFormat.getHeight());

      // no need to do anything else with this page, we're good with this format...
      if (pageXScale == 1 && pageYScale == 1) {
        // Only exact scale matches skip a page, before any of its boxes are changed.
        continue;
      }

      // Both boxes are replaced so that a crop box sized for the old format does not clip the new
      // page.
      page.setMediaBox(desiredFormat);
      page.setCropBox(desiredFormat);

      // page rescale
      if (Boolean.TRUE.equals(cloudPrinting.getFitToPage())) {
        // prepend content stream with proper transformation
        try (PDPageContentStream contentStreamBefore = new PDPageContentStream(document, page,
            PDPageContentStream.AppendMode.PREPEND, true)) {
          // The scale is per axis, so the aspect ratio is not kept. Prepending it makes all
          // existing page content draw inside the new box.
          Matrix matrix = new Matrix();
          matrix.scale(pageXScale, pageYScale);
          contentStreamBefore.transform(matrix);
        }
      } else if (pdfDirectPrinting && !Objects.equals(cloudPrinting.getPortrait(), isPortrait)) {
        // else center horizontally and align to the top of the page
        try (PDPageContentStream contentStreamBefore = new PDPageContentStream(document, page,
            PDPageContentStream.AppendMode.PREPEND, true)) {
          // A null portrait preference never equals isPortrait, so this shift also runs when
          // orientation is unspecified. The PDF origin is bottom-left: landscape A4 (841.89 x
          // 595.28) into portrait A4 gives x = -123.3 and y = 246.6, lifting the content to the
          // top edge.
          Matrix matrix = new Matrix();
          matrix.translate(desiredFormat.getWidth() / 2 - originalFormat.getWidth() / 2,
              desiredFormat.getHeight() - originalFormat.getHeight());
          contentStreamBefore.transform(matrix);
        }
      }
    }
  }

  /**
   * Convert, if necessary, the paper format string to a proper PDRectangle.A<x>, PDRectangle.LETTER or
   * PDRectangle.LEGAL
   *
   * @param document      pdf document whose page we want to adapt
   * @param cloudPrinting printer parameters
   * @return corresponding paper format
   */
  private static PDRectangle determinePDRectangle(PDDocument document, Cloudprinting cloudPrinting) {
    Boolean isPrintToPortrait = cloudPrinting.getPortrait();
    // Without an explicit preference the first page decides, and a square page counts as
    // landscape. getPage(0) needs at least one page.
    if (Objects.isNull(isPrintToPortrait)) {
      PDRectangle firstPageFormat = document.getPage(0).getMediaBox();
      isPrintToPortrait = (firstPageFormat.getWidth() < firstPageFormat.getHeight());
    }
    String format = cloudPrinting.getFormat();
    // Use A4 by default if entry not found
    PDRectangle baseRectangle = PDFBOX_PAPER_FORMATS.getOrDefault(format, PDRectangle.A4);
    // Landscape swaps the base sides, so A4 becomes 841.89 x 595.28 pt.
    return isPrintToPortrait ? baseRectangle :
        // if landscape, simply set maximum size on the other scale for the width
        new PDRectangle(baseRectangle.getHeight(), baseRectangle.getWidth());
  }

  /**
   * Split given document, accordingly to "pageRanges" print job attribute (if provided only few pages from doc may
   * need to be printed.)
   *
   * @param document   document to split
   * @param pageRanges contains info about "PageRanges" print job attribute
   * @return splitted document if "PageRanges" requirements are good
   */
  static PDDocument splitPdf(PDDocument document, PageRanges pageRanges) {
    // Members are 1-based inclusive ranges, which matches the Splitter page numbering. A
    // one-element member stands for a single page.
    int[][] pages = pageRanges.getMembers();
    Splitter splitter = new Splitter();
    // map pages to single-page pdfs...
    List<PDDocument> documents = Arrays.stream(pages).map(page -> {
      try {
        int startPage = page[0];
        int endPage = page.length == 1 ? page[0] : page[1];
        // The same splitter is reconfigured for each range, which relies on this stream being
        // sequential.
        splitter.setStartPage(startPage);
        splitter.setEndPage(endPage);
        return splitter.split(document);
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }).flatMap(Collection::stream).collect(Collectors.toList());

    // then merge splitted pdfs into a new one.
    PDFMergerUtility merger = new PDFMergerUtility();
    // if only one page is to be printed, we do not need to merge
    PDDocument firstDocument = documents.get(0);
    // Each appended document is closed right after its pages are merged. The first document is
    // returned open and the caller must close it. If no pages resulted, get(0) throws
    // IndexOutOfBoundsException.
    documents.stream().skip(1).forEach(doc -> {
      try (doc) {
        merger.appendDocument(firstDocument, doc);
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    });
    return firstDocument;
  }
}
