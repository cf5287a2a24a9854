// Stand-in for iText 5's com.itextpdf.text.pdf.Barcode128 written for this app: OpenPDF draws the Code 128 barcode.
package com.itextpdf.text.pdf;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Image;

public class Barcode128 {
    public static final int CODE128 = com.lowagie.text.pdf.Barcode.CODE128;

    private final com.lowagie.text.pdf.Barcode128 barcode = new com.lowagie.text.pdf.Barcode128();

    /** The font of the text under the bars; null leaves the text out. */
    public void setFont(com.lowagie.text.pdf.BaseFont font) {
        barcode.setFont(font);
    }

    public void setCode(String code) {
        barcode.setCode(code);
    }

    public void setCodeType(int codeType) {
        barcode.setCodeType(codeType);
    }

    public void setTextAlignment(int alignment) {
        barcode.setTextAlignment(alignment);
    }

    /** Draws the bars in barColor (the text in textColor) and returns them as an image. */
    public Image createImageWithBarcode(com.lowagie.text.pdf.PdfContentByte canvas, BaseColor barColor, BaseColor textColor) {
        return new Image(barcode.createImageWithBarcode(canvas,
                barColor == null ? null : barColor.openPdf(),
                textColor == null ? null : textColor.openPdf()));
    }
}
