// Stand-in for iText 5's com.itextpdf.text.pdf.PdfPCell written for this app: a table cell handed on to OpenPDF.
package com.itextpdf.text.pdf;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Element;
import com.itextpdf.text.Phrase;

/**
 * In this stub PdfPCell extends nothing and only wraps an OpenPDF cell, unlike iText 5, where
 * PdfPCell extends Rectangle, so it cannot be passed where a Rectangle is expected.
 */
public class PdfPCell {
    private final com.lowagie.text.pdf.PdfPCell cell;

    public PdfPCell() {
        this(new com.lowagie.text.pdf.PdfPCell());
    }

    public PdfPCell(Phrase phrase) {
        this(new com.lowagie.text.pdf.PdfPCell(phrase.openPdf()));
    }

    /** A cell holding a nested table. */
    public PdfPCell(PdfPTable table) {
        this(new com.lowagie.text.pdf.PdfPCell(table.openPdf()));
    }

    PdfPCell(com.lowagie.text.pdf.PdfPCell cell) {
        this.cell = cell;
    }

    public com.lowagie.text.pdf.PdfPCell openPdf() {
        return cell;
    }

    /** Puts the cell in composite mode: the element brings its own alignment and font. */
    public void addElement(Element element) {
        cell.addElement(element.openPdf());
    }

    public void setBorder(int border) {
        cell.setBorder(border);
    }

    public void setBackgroundColor(BaseColor color) {
        cell.setBackgroundColor(color == null ? null : color.openPdf());
    }

    public void setHorizontalAlignment(int alignment) {
        cell.setHorizontalAlignment(alignment);
    }

    public void setVerticalAlignment(int alignment) {
        cell.setVerticalAlignment(alignment);
    }

    public void setPadding(float padding) {
        cell.setPadding(padding);
    }

    public void setPaddingLeft(float padding) {
        cell.setPaddingLeft(padding);
    }

    public void setPaddingRight(float padding) {
        cell.setPaddingRight(padding);
    }

    public void setPaddingTop(float padding) {
        cell.setPaddingTop(padding);
    }

    public void setPaddingBottom(float padding) {
        cell.setPaddingBottom(padding);
    }

    public void setUseAscender(boolean useAscender) {
        cell.setUseAscender(useAscender);
    }
}
