/*
 * Builds Java Print Service attribute sets for one cloud print document: a request set with job
 * name and requesting user, and a document set carrying the same name. Each preset getter adds its
 * attributes to the same request set and returns it. An attribute set keeps one value per
 * category, so calling a second getter replaces overlapping categories but keeps the rest.
 * getCustomPrintSettings derives color, orientation, duplex, paper, printable area, page range,
 * N-up and copies from the entity. close clears and drops both sets, so it has to be the last
 * call.
 */
package se.zalrodex.documents.print;

import java.util.Locale;

import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.DocumentName;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.MultipleDocumentHandling;
import javax.print.attribute.standard.NumberUp;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.RequestingUserName;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;

import se.zalrodex.memory.staticvalue.gespagmobile.AttributeHelper;
import se.zalrodex.web.entity.Cloudprinting;

public class PrintAttribute {
	
    /**
     * One request set is shared and returned by every getter, so callers receive a live set rather
     * than a copy.
     */
    private HashPrintRequestAttributeSet prnAtt = new HashPrintRequestAttributeSet();
	private DocAttributeSet docAtt = new HashDocAttributeSet();
	private final MultipleDocumentHandling multi_doc_collated = MultipleDocumentHandling.SEPARATE_DOCUMENTS_COLLATED_COPIES;
	private final MultipleDocumentHandling multi_doc_uncollated = MultipleDocumentHandling.SEPARATE_DOCUMENTS_UNCOLLATED_COPIES;

	public PrintAttribute(Cloudprinting cpData) {
		String jobName = cpData.getDocName();
		// Example: oid 42 and document name "invoice.pdf" give the job and document name "[GM-42]
		// invoice.pdf".
		jobName = "[GM-" + cpData.getCloudprintingOid() + "] " + jobName;

		this.prnAtt.add(new JobName(jobName, Locale.getDefault()));
		this.prnAtt.add(new RequestingUserName(cpData.getUserId(), Locale.getDefault()));
		this.docAtt.add(new DocumentName(jobName, Locale.getDefault()));
	}
	
	public void close() {
		try {
            this.prnAtt.clear();
        } catch (Exception e) {
            // Do Nothing
        }
		
		try {
            this.docAtt.clear();
        } catch (Exception e) {
            // Do Nothing
        }
		
		// After this, any getter dereferences null, so no getter may follow close.
		this.prnAtt = null;
		this.docAtt = null;
	}
	
	/**
	 * Economical print settings.
	 */
	public HashPrintRequestAttributeSet getEcoPrintSettings() {
		// Only sides and quality are set, so values such as tray or orientation added by an
		// earlier getter on this instance stay in the set.
		this.prnAtt.add(Sides.TWO_SIDED_LONG_EDGE);
	    this.prnAtt.add(PrintQuality.DRAFT);
	    
	    return this.prnAtt;
    }
	
	/**
	 * Even more economical print settings to save toner.
	 */
	public HashPrintRequestAttributeSet getEconomicPrintSettings() {
		this.prnAtt.add(Sides.TWO_SIDED_LONG_EDGE);
	    this.prnAtt.add(PrintQuality.DRAFT);
	    this.prnAtt.add(Chromaticity.MONOCHROME);
	    
	    return this.prnAtt;
    }
    
    public HashPrintRequestAttributeSet getStandardPrintSettings() {
    	// Set default print settings
        this.prnAtt.add(MediaTray.MAIN);
        this.prnAtt.add(Sides.ONE_SIDED);
        this.prnAtt.add(PrintQuality.NORMAL);
        this.prnAtt.add(Chromaticity.COLOR);
        this.prnAtt.add(OrientationRequested.PORTRAIT);
        
        return this.prnAtt;
    }
    
    public HashPrintRequestAttributeSet getImageOptimizedPrintSettings() {
    	this.prnAtt.add(MediaTray.MAIN);                            // Paper pick source
    	this.prnAtt.add(Sides.ONE_SIDED);                           // Single-sided print
    	this.prnAtt.add(PrintQuality.HIGH);
    	this.prnAtt.add(Chromaticity.COLOR);
    	this.prnAtt.add(OrientationRequested.LANDSCAPE);
    	this.prnAtt.add(MediaName.ISO_A4_WHITE);                    // Paper name
    	this.prnAtt.add(MediaSizeName.ISO_A4);                      // Paper size
    	
    	// MediaName and MediaSizeName share the Media category, so ISO_A4 replaced ISO_A4_WHITE
    	// and this cast holds; adding them in the other order would return a MediaName here and
    	// the cast would fail.
    	MediaSizeName media = (MediaSizeName) this.prnAtt.get(Media.class);
    	MediaSize mediaSize = MediaSize.getMediaSizeForName(media);
    	
    	float width = mediaSize.getX(MediaSize.MM);
    	float height = mediaSize.getY(MediaSize.MM);
    	
    	// A 1 mm margin on each side: for A4 at 210 x 297 mm this gives an area starting at (1, 1)
    	// that is 208 x 295 mm.
    	MediaPrintableArea area = new MediaPrintableArea(1, 1, 
    					width - 1 - 1, height - 1 - 1, MediaPrintableArea.MM);
    	this.prnAtt.add(area);
    	
    	return this.prnAtt;
    }
    
    /**
     * Custom print settings taken from the document entity.
     * 
     * @param cpData Cloudprinting document entity
     * @return HashPrintRequestAttributeSet
     */
    public HashPrintRequestAttributeSet getCustomPrintSettings(Cloudprinting cpData) {
        
        /*Set Print Settings START*/
        this.prnAtt.add(PrintQuality.HIGH);
        this.prnAtt.add(MediaTray.MAIN);
        
        // A false color flag requests monochrome output.
        if (cpData.getColor()) {
            this.prnAtt.add(Chromaticity.COLOR);
        } else {
            this.prnAtt.add(Chromaticity.MONOCHROME);
        }

        // Without an orientation preference no orientation is requested.
        if (Boolean.TRUE.equals(cpData.getPortrait())) {
            this.prnAtt.add(OrientationRequested.PORTRAIT);
        } else if (cpData.getPortrait() != null) {
            this.prnAtt.add(OrientationRequested.LANDSCAPE);
        }

        // matches needs the whole string to fit the pattern, so only exactly "long" or "short"
        // select duplex; "Long", "none" or any other value print one-sided.
        if (cpData.getDuplex().matches("long")) {
            this.prnAtt.add(Sides.TWO_SIDED_LONG_EDGE);
        } else if (cpData.getDuplex().matches("short")) {
            this.prnAtt.add(Sides.TWO_SIDED_SHORT_EDGE);
        } else {
            this.prnAtt.add(Sides.ONE_SIDED);
        }

        // Format is compared case-insensitively, and any value other than A5 or A3, including
        // null, falls back to A4.
        if ("A5".equalsIgnoreCase(cpData.getFormat())) {
            this.prnAtt.add(MediaSizeName.ISO_A5);
        } else if ("A3".equalsIgnoreCase(cpData.getFormat())) {
            this.prnAtt.add(MediaSizeName.ISO_A3);
        } else {
            this.prnAtt.add(MediaName.ISO_A4_WHITE);
            this.prnAtt.add(MediaSizeName.ISO_A4);
        }
        
        /*Set Print Settings END*/
        /*Set Print Attribute Settings START*/
        MediaSizeName media = (MediaSizeName) this.prnAtt.get(Media.class);
        // The A5 and A3 branches add only a MediaSizeName, and the A4 branch adds it after
        // MediaName, so the Media entry read back is always a MediaSizeName.
        MediaSize mediaSize = MediaSize.getMediaSizeForName(media);
        
        float width = mediaSize.getX(MediaSize.MM);
        float height = mediaSize.getY(MediaSize.MM);
        
        MediaPrintableArea area = new MediaPrintableArea(1, 1, 
        		width - 1 - 1, height - 1 - 1, MediaPrintableArea.MM);
        this.prnAtt.add(area);
        
        PageRanges range = null;
        // Only documents with more than one page get a computed range; AttributeHelper classifies
        // the requested page string into the cases below.
        if (cpData.getPages() > 1) {
            AttributeHelper attHelp = new AttributeHelper();
            int pageRangeType = attHelp.printRangeType(cpData.getPrintPages());
            
			switch (pageRangeType) {
				case 0:
					// Odd or even pages only - no advanced combination
                    if (cpData.getPageSet().equalsIgnoreCase("none") || cpData.getPageSet().isEmpty()) {
                        // No page set means every page: a 5-page document gives "1-5".
                        range = new PageRanges("1" + "-" + cpData.getPages());
                    } else {
                        range = new PageRanges(attHelp.printOddEvenPages(cpData.getPageSet(), cpData.getPages()));
                    }
					break;
				case 1:
					// Advanced range with combination as "1-4,7,9,11-15" for example.
                    if (cpData.getPageSet().equalsIgnoreCase("none") || cpData.getPageSet().isEmpty()) {
                        // Without a page set the requested string goes to PageRanges as typed, for
                        // example "1-4,7,9".
                        range = new PageRanges(cpData.getPrintPages());
                    } else {
                        // Limit the odd/even selection to the document's page count
                        if (attHelp.getCalculatedLastPage() > cpData.getPages()) {
                            range = new PageRanges(attHelp.printOddEvenPages(cpData.getPageSet(), cpData.getPages()));
                        } else {
                            range = new PageRanges(attHelp.printOddEvenPages(cpData.getPageSet(), attHelp.getCalculatedLastPage()));
                        }
                    }
					break;
				case 2:
					range = new PageRanges(cpData.getPrintPages());
					break;
			}
        } else {
            range = new PageRanges("1");  // Only print page #1
        }
        this.prnAtt.add(range);
        
        // Values of 0 or 1 add nothing, leaving N-up to the printer default.
        if (cpData.getNumPageInpage() > 1) {
            this.prnAtt.add(new NumberUp(cpData.getNumPageInpage()));
        }

        // A count of 1 or less adds no copies or collation attributes; otherwise sheet collation
        // and multi-document handling are set as a matching pair.
        if (cpData.getCopies() > 1) {
            this.prnAtt.add(new Copies(cpData.getCopies()));
            if (cpData.getPrintSorted()) {
            	this.prnAtt.add(SheetCollate.COLLATED);
            	this.prnAtt.add(this.multi_doc_collated);
            } else {
            	this.prnAtt.add(SheetCollate.UNCOLLATED);
            	this.prnAtt.add(this.multi_doc_uncollated);
            }
        }
        /*Set PrintAttributeSet Settings END*/
        
        return this.prnAtt;
    }
    
    /**
     * Holds only the document name set in the constructor.
     */
    public DocAttributeSet gettDocSettings() {
        return this.docAtt;
    }
}
