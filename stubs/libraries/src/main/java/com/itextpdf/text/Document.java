// Stand-in for iText 5's com.itextpdf.text.Document written for this app: hands the document on to OpenPDF, which lays it out.
package com.itextpdf.text;

public class Document {
    private final com.lowagie.text.Document document = new com.lowagie.text.Document();

    public com.lowagie.text.Document openPdf() {
        return document;
    }

    public boolean setMargins(float left, float right, float top, float bottom) {
        return document.setMargins(left, right, top, bottom);
    }

    public boolean setPageSize(Rectangle pageSize) {
        return document.setPageSize(pageSize.openPdf());
    }

    public void open() {
        document.open();
    }

    public void close() {
        document.close();
    }

    public boolean isOpen() {
        return document.isOpen();
    }

    public boolean add(Element element) throws DocumentException {
        try {
            return document.add(element.openPdf());
        } catch (com.lowagie.text.DocumentException e) {
            throw new DocumentException(e);
        }
    }

    public boolean addCreationDate() {
        return document.addCreationDate();
    }

    public boolean addAuthor(String author) {
        return document.addAuthor(author);
    }

    public boolean addCreator(String creator) {
        return document.addCreator(creator);
    }

    public boolean addHeader(String name, String content) {
        return document.addHeader(name, content);
    }

    /** Page edges inside the margins, for page events that draw on the page. */
    public float left() {
        return document.left();
    }

    public float right() {
        return document.right();
    }

    public float bottom() {
        return document.bottom();
    }
}
