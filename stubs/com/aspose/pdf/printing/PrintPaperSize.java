// Stand-in for the Aspose PDF class com.aspose.pdf.printing.PrintPaperSize, written from its
// callers: a named paper size, width and height in points as PageSize gives them.
package com.aspose.pdf.printing;

public class PrintPaperSize {

    private String paperName;
    private int width;
    private int height;

    public void setPaperName(String paperName) {
        this.paperName = paperName;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
