// Stand-in for iText 5's com.itextpdf.text.pdf.PdfPageEventHelper written for this app: page events that PdfWriter hands on from OpenPDF.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Document;

public class PdfPageEventHelper {
    /** Called as each page is finished, before the next one starts. */
    public void onEndPage(PdfWriter writer, Document document) {
    }
}
