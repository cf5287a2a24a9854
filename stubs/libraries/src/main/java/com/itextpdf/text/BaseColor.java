// Stand-in for iText 5's com.itextpdf.text.BaseColor written for this app: an RGB colour handed on to OpenPDF.
package com.itextpdf.text;

public class BaseColor {
    public static final BaseColor BLACK = new BaseColor(0, 0, 0);

    private final java.awt.Color color;

    public BaseColor(int red, int green, int blue) {
        color = new java.awt.Color(red, green, blue);
    }

    public java.awt.Color openPdf() {
        return color;
    }
}
