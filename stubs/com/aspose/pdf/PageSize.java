// Stand-in for the Aspose PDF class com.aspose.pdf.PageSize, written from its callers.
package com.aspose.pdf;

public class PageSize {

    public static PageSize getA3() {
        throw new UnsupportedOperationException("Print job");
    }

    public static PageSize getA4() {
        throw new UnsupportedOperationException("Print job");
    }

    public static PageSize getA5() {
        throw new UnsupportedOperationException("Print job");
    }

    public double getWidth() {
        throw new UnsupportedOperationException("Print job");
    }

    public double getHeight() {
        throw new UnsupportedOperationException("Print job");
    }
}
