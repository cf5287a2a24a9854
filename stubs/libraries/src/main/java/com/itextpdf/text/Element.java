// Stand-in for iText 5's com.itextpdf.text.Element written for this app: alignment constants, and the OpenPDF element each wrapper hands on.
package com.itextpdf.text;

public interface Element {
    int ALIGN_LEFT = com.lowagie.text.Element.ALIGN_LEFT;
    int ALIGN_CENTER = com.lowagie.text.Element.ALIGN_CENTER;
    int ALIGN_RIGHT = com.lowagie.text.Element.ALIGN_RIGHT;
    int ALIGN_MIDDLE = com.lowagie.text.Element.ALIGN_MIDDLE;
    int ALIGN_BASELINE = com.lowagie.text.Element.ALIGN_BASELINE;

    /** The OpenPDF element that does the work. */
    com.lowagie.text.Element openPdf();
}
