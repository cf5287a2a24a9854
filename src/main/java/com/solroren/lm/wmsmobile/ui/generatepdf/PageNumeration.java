package com.solroren.lm.wmsmobile.ui.generatepdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Font.FontFamily;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Page event of the claim and business-trip PDFs: writes "Page N" centred under the bottom margin
 * of every finished page.
 */
public class PageNumeration extends PdfPageEventHelper {

    private final Font font = new Font(FontFamily.HELVETICA, 8f, Font.NORMAL);

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        float x = (document.left() + document.right()) / 2f;
        float y = document.bottom() - 16f;
        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
                new Phrase("Page " + writer.getPageNumber(), font), x, y, 0f);
    }
}
