// Stand-in for iText 5's com.itextpdf.text.Phrase written for this app: text in one font, handed on to OpenPDF.
package com.itextpdf.text;

public class Phrase implements Element {
    private final com.lowagie.text.Phrase phrase;

    public Phrase(String text, Font font) {
        this(new com.lowagie.text.Phrase(text, font.openPdf()));
    }

    Phrase(com.lowagie.text.Phrase phrase) {
        this.phrase = phrase;
    }

    @Override
    public com.lowagie.text.Phrase openPdf() {
        return phrase;
    }
}
