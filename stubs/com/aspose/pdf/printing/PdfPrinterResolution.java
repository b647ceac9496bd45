// Stand-in for the Aspose PDF class com.aspose.pdf.printing.PdfPrinterResolution, written from its
// callers: a printer resolution in dots per inch.
package com.aspose.pdf.printing;

public class PdfPrinterResolution {

    private int x;
    private int y;
    private int kind;

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
