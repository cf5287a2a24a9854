// Stand-in for iText 5's com.itextpdf.text.Image written for this app: a picture handed on to OpenPDF.
package com.itextpdf.text;

import java.io.IOException;

public class Image implements Element {
    private final com.lowagie.text.Image image;

    public Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    /** Reads a PNG, JPEG or GIF from its bytes. */
    public static Image getInstance(byte[] bytes) throws IOException {
        return new Image(com.lowagie.text.Image.getInstance(bytes));
    }

    public void setWidthPercentage(float percentage) {
        image.setWidthPercentage(percentage);
    }

    @Override
    public com.lowagie.text.Image openPdf() {
        return image;
    }
}
