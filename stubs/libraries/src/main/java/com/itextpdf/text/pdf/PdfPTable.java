// Stand-in for iText 5's com.itextpdf.text.pdf.PdfPTable written for this app: a table handed on to OpenPDF, which lays it out.
package com.itextpdf.text.pdf;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;

public class PdfPTable implements Element {
    private final com.lowagie.text.pdf.PdfPTable table;

    public PdfPTable(int numColumns) {
        table = new com.lowagie.text.pdf.PdfPTable(numColumns);
    }

    @Override
    public com.lowagie.text.pdf.PdfPTable openPdf() {
        return table;
    }

    public void setWidthPercentage(float percentage) {
        table.setWidthPercentage(percentage);
    }

    /** Relative column widths; there must be one per column. */
    public void setWidths(float[] relativeWidths) throws DocumentException {
        try {
            table.setWidths(relativeWidths);
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    /** The cell whose settings style cells that the table makes from text. */
    public PdfPCell getDefaultCell() {
        return new PdfPCell(table.getDefaultCell());
    }

    public void addCell(PdfPCell cell) {
        table.addCell(cell.openPdf());
    }

    /** The first rows, repeated at the top of each page the table runs over. */
    public void setHeaderRows(int headerRows) {
        table.setHeaderRows(headerRows);
    }
}
