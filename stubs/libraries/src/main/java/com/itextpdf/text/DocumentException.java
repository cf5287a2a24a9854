// Stand-in for iText 5's com.itextpdf.text.DocumentException written for this app: carries OpenPDF's failures.
package com.itextpdf.text;

public class DocumentException extends Exception {
    public DocumentException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
