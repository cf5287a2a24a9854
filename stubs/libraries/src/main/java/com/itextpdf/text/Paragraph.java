// Stand-in for iText 5's com.itextpdf.text.Paragraph written for this app: a block of text handed on to OpenPDF.
package com.itextpdf.text;

public class Paragraph extends Phrase {
    public Paragraph(String text) {
        super(new com.lowagie.text.Paragraph(text));
    }

    public Paragraph(String text, Font font) {
        super(new com.lowagie.text.Paragraph(text, font.openPdf()));
    }

    /** A paragraph of the phrase's text, in its font. */
    public Paragraph(Phrase phrase) {
        super(new com.lowagie.text.Paragraph(phrase.openPdf()));
    }
}
