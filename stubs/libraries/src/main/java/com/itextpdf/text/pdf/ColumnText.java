// Stand-in for iText 5's com.itextpdf.text.pdf.ColumnText written for this app: places one line of text on a page through OpenPDF.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Phrase;

public final class ColumnText {
    private ColumnText() {
    }

    /** Writes the phrase as one line at (x, y), aligned on x by the Element.ALIGN_* value. */
    public static void showTextAligned(com.lowagie.text.pdf.PdfContentByte canvas, int alignment, Phrase phrase,
                                       float x, float y, float rotation) {
        com.lowagie.text.pdf.ColumnText.showTextAligned(canvas, alignment, phrase.openPdf(), x, y, rotation);
    }
}
