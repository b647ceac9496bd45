/*
 * Finds local print services by name and lists the attribute values a job's service supports.
 * Names of the form "host/name" are reduced to the second segment, then matched case-insensitively
 * against every service returned by an unfiltered lookup.
 */
package se.zalrodex.documents.print;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;

public class Printers {
	
	public DocPrintJob getDocPrintJob(String printer) {
		
		DocPrintJob job = null;
		
		// Example: "srv/Office" is looked up as "Office".
		if (printer.contains("/")) {
			String[] tmpPrn = printer.split("\\/");
			printer = tmpPrn[1];
		}
		
		PrintService[] printService = 
				PrintServiceLookup.lookupPrintServices(null, null);

		// The loop does not stop at a match, so createPrintJob runs for each matching service and
		// the last one is returned; without a match the result is null.
		for (PrintService service : printService) {
			if (service.getName().equalsIgnoreCase(printer)) {
				job = service.createPrintJob();
			}
		}
		
		return job;
	}
	
	public PrintService getPrintService(String printer) {
		
		PrintService found = null;
		
		if (printer.contains("/")) {
			String[] tmpPrn = printer.split("\\/");
			printer = tmpPrn[1];
		}
		
		PrintService[] printService = 
				PrintServiceLookup.lookupPrintServices(null, null);

		// The last case-insensitive match wins, and null is returned when no service has the name.
		for (PrintService service : printService) {
			if (service.getName().equalsIgnoreCase(printer)) {
				found = service;
			}
		}
		
		return found;
	}
	
	@SuppressWarnings("unchecked")
	public void getPrinterOptions(DocPrintJob job) {
		
		// The linked set drops equal values reported for several flavors and keeps the order in
		// which they were first seen.
		Set<Attribute> attribSet = new LinkedHashSet<Attribute>();
		
		Class<? extends Attribute>[] supportedAttributeCategories = 
				(Class[]) job.getPrintService().getSupportedAttributeCategories();
		
		/*
		 * Some, but not all, DocFlavors and Attributes only work together in certain combinations,
		 * so the supported values are collected per category and doc flavor.
		 */
		for (Class<? extends Attribute> category : supportedAttributeCategories) {

			DocFlavor[] flavors = job.getPrintService().getSupportedDocFlavors();
			for (DocFlavor flavor : flavors) {
				
				Object supportedAttributeValues = 
						job.getPrintService().getSupportedAttributeValues(
													category, 
													flavor, 
													job.getPrintService().getAttributes());
				
				// The lookup yields a single attribute, an array of them, or null for an
				// unsupported category and flavor pair, which is skipped.
				if (supportedAttributeValues instanceof Attribute) {
					Attribute attr = (Attribute)supportedAttributeValues;
					attribSet.add(attr);
				} else if (supportedAttributeValues != null) {
					Attribute[] attrs = (Attribute[])supportedAttributeValues;
					for (Attribute attr : attrs) {
						attribSet.add(attr);
					}
				}
			}
		}
		
		// Writes each value's name and its category default to standard output, so the default
		// repeats once for every supported value in a category.
		for (Attribute attr : attribSet) {
			System.out.println(attr.getName());
			System.out.println(job.getPrintService().getDefaultAttributeValue(attr.getCategory()));
		}
	}
}
