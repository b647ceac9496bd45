/*
 * Immutable holder for four print-related settings, built through the nested Builder whose setters
 * each return the same builder so calls can be chained before build(). The outer class exposes
 * only getters and has no public constructor, so instances come only from the builder.
 */
package se.zalrodex.gespagemobile.config;

public class GepsMobileParam {

  private final int forcePrintPDFInImage;
  private final float pdfboxDpiValue;
  private final boolean pdfboxDirectPrint;
  private final int pdfEngine;

  /**
   * Copies every builder field once; all are primitives, so later setter calls on the same builder
   * never change an already built instance.
   */
  private GepsMobileParam(Builder builder) {
    this.forcePrintPDFInImage = builder.forcePrintPDFInImage;
    this.pdfboxDpiValue = builder.pdfboxDpiValue;
    this.pdfboxDirectPrint = builder.pdfboxDirectPrint;
    this.pdfEngine = builder.pdfEngine;
  }

  public int getForcePrintPDFInImage() {
    return forcePrintPDFInImage;
  }

  public float getPdfboxDpiValue() {
    return pdfboxDpiValue;
  }

  public boolean isPdfboxDirectPrint() {
    return pdfboxDirectPrint;
  }

  public int getPdfEngine() {
    return pdfEngine;
  }

  /**
   * Builder for GepsMobileParam.
   */
  public static class Builder {
    /**
     * Any field left unset keeps the Java default (0, 0.0f or false), and build() passes it
     * through unchecked.
     */
    private int forcePrintPDFInImage;
    private float pdfboxDpiValue;
    private boolean pdfboxDirectPrint;
    private int pdfEngine;

    public Builder setForcePrintPDFInImage(int forcePrintPDFInImage) {
      this.forcePrintPDFInImage = forcePrintPDFInImage;
      return this;
    }

    public Builder setPdfboxDpiValue(float pdfboxDpiValue) {
      this.pdfboxDpiValue = pdfboxDpiValue;
      return this;
    }

    public Builder setPdfboxDirectPrint(boolean pdfboxDirectPrint) {
      this.pdfboxDirectPrint = pdfboxDirectPrint;
      return this;
    }

    public Builder setPdfEngine(int pdfEngine) {
      this.pdfEngine = pdfEngine;
      return this;
    }

    /**
     * Each call creates a new instance from the builder's current values, so one builder can
     * produce several variants.
     */
    public GepsMobileParam build() {
      return new GepsMobileParam(this);
    }
  }
}
