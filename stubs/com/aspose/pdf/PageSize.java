// Stand-in for the Aspose PDF class com.aspose.pdf.PageSize, written from its callers: the ISO
// paper sizes A3, A4 and A5 in points (1/72 inch).
package com.aspose.pdf;

public class PageSize {

    private final double width;
    private final double height;

    private PageSize(double widthMm, double heightMm) {
        this.width = widthMm * 72 / 25.4;
        this.height = heightMm * 72 / 25.4;
    }

    public static PageSize getA3() {
        return new PageSize(297, 420);
    }

    public static PageSize getA4() {
        return new PageSize(210, 297);
    }

    public static PageSize getA5() {
        return new PageSize(148, 210);
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
