// Stand-in for iText 5's com.itextpdf.text.Rectangle written for this app: a page size or border set, handed on to OpenPDF.
package com.itextpdf.text;

public class Rectangle {
    public static final int NO_BORDER = com.lowagie.text.Rectangle.NO_BORDER;

    private final com.lowagie.text.Rectangle rectangle;

    Rectangle(com.lowagie.text.Rectangle rectangle) {
        this.rectangle = rectangle;
    }

    /** The same page turned a quarter: width and height swap. */
    public Rectangle rotate() {
        return new Rectangle(rectangle.rotate());
    }

    public com.lowagie.text.Rectangle openPdf() {
        return rectangle;
    }
}
