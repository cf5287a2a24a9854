// Stand-in for iText 5's com.itextpdf.text.Font written for this app: a standard font handed on to OpenPDF.
package com.itextpdf.text;

public class Font {
    public static final int NORMAL = com.lowagie.text.Font.NORMAL;
    public static final int BOLD = com.lowagie.text.Font.BOLD;

    public enum FontFamily {
        HELVETICA(com.lowagie.text.Font.HELVETICA);

        final int openPdf;

        FontFamily(int openPdf) {
            this.openPdf = openPdf;
        }
    }

    private final com.lowagie.text.Font font;

    public Font(FontFamily family, float size, int style) {
        font = new com.lowagie.text.Font(family.openPdf, size, style);
    }

    public com.lowagie.text.Font openPdf() {
        return font;
    }
}
