// Stand-in for iText 5's com.itextpdf.text.PageSize written for this app: the page sizes the app uses, from OpenPDF.
package com.itextpdf.text;

public final class PageSize {
    public static final Rectangle A4 = new Rectangle(com.lowagie.text.PageSize.A4);

    private PageSize() {
    }
}
