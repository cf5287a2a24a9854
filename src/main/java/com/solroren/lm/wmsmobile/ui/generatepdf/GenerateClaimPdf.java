/*
 * Builds a claim report as a PDF file on disk with iText, then hands the finished file to an
 * optional callback. createPdf opens an A4 document and appends sections in a fixed order: a
 * titled two-column summary, the detail line items with a total footer, the verification entries,
 * the approval history, and a printed-by line. Each section helper builds a PdfPTable from the
 * Claim's getters. It either adds the table to the open document itself or returns it for
 * createPdf to add, so every helper must run between document.open() and document.close(). Four
 * static fonts are only read and give all sections a shared look.
 */
package com.solroren.lm.wmsmobile.ui.generatepdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.annotation.NonNull;

import com.solroren.lm.wmsmobile.data.model.Claim;
import com.solroren.lm.wmsmobile.data.model.ClaimApprover;
import com.solroren.lm.wmsmobile.data.model_response.claim.Detail;
import com.solroren.lm.wmsmobile.data.model_response.claim.VerifyData;
import com.solroren.lm.wmsmobile.utilities.AppInfo;
import com.solroren.lm.wmsmobile.utilities.DateUtils;
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Every member is static, so callers use createPdf without an instance. The only shared state is
 * the font fields, which nothing here assigns after class initialisation.
 */
public class GenerateClaimPdf {

    private static final String TAG = "GenerateClaimPdf";

    /**
     * @param onDocumentClose Interface to trigger once document generation is complete
     * @param fileName PDF File Name, Name with which PDF will be saved into storage.
     * @param isPortraitMode if true: {@link PageSize#A4} else {@link PageSize#A4} rotated
     * @throws Exception
     */
    public static void createPdf(@NonNull Context context, OnDocumentClose onDocumentClose, Claim claim, @NonNull String fileName,
                                 boolean isPortraitMode) throws Exception {

        // Only the empty string is rejected here. A null name fails earlier with a
        // NullPointerException from equals itself. Both cases throw before any file is touched.
        if (fileName.equals("")) {
            throw new NullPointerException("PDF File Name can't be null or blank. PDF File can't be created");
        }
        // An older file at the same path is removed before writing starts. The boolean result of
        // delete() is not checked.
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
            // Pauses 50 ms after the delete, before the new output stream is opened at the same
            // path.
            Thread.sleep(50);
        }

        Document document = new Document();
        // Margins are in PDF points (1/72 inch), in the order left, right, top, bottom: 24 pt at
        // each side and 32 pt at top and bottom.
        document.setMargins(24f, 24f, 32f, 32f);
        // A4 is 595 x 842 points, and rotate() swaps these to 842 x 595 for landscape. Every
        // 100%-width table below then gets wider.
        Rectangle pageSize = isPortraitMode ? PageSize.A4 : PageSize.A4.rotate();
        document.setPageSize(pageSize);
        // The stream is opened outside the try, so a path that cannot be opened throws straight
        // out of createPdf with nothing to clean up. Once it is opened, the catch block below is
        // responsible for closing it.
        FileOutputStream outputStream = new FileOutputStream(fileName);
        PdfWriter pdfWriter;
        try {
        // Binds the writer to the document. Content added to the document is laid out into this
        // stream only after open().
        pdfWriter = PdfWriter.getInstance(document, outputStream);
        // Full compression turns on compressed cross-reference and object streams, which require a
        // PDF 1.5 reader.
        pdfWriter.setFullCompression();
        // The page event handler is registered before open(), so it also receives the events of
        // the first page.
        pdfWriter.setPageEvent(new PageNumeration());
        // Page size, margins, writer and page event must all be set before this call, since they
        // apply from the first page. Adding content before open() would throw.
        document.open();
        setMetaData(document);

        //TITLE ===============================
        addTitle(context, document, "Claim");
        //CONTENT =============================
        addContent(context,  document,claim);
        //TITLE ===============================
        addEmptyLine(document,1);
        addTitle(context, document, "Detail");
        //CONTENT =============================
        document.add(createDetailTable(claim));
        //TITLE ===============================
        addEmptyLine(document,2);
        addTitle(context, document, "Claim Request Verifcation");
        //CONTENT =============================
        document.add(createVerificationTable(claim));
        //TITLE ===============================
        addEmptyLine(document,2);
        addTitle(context, document, "Approval History");
        //CONTENT =============================
        document.add(createHistoryTable(claim));
        //SIGNATURE [PRINT BY]=======================
        addEmptyLine(document,1);
        // The sign box is the last element added. It follows the history table on whichever page
        // that table ends.
        document.add(createSignBox(claim));
        } catch (Exception e) {
            // Any failure tears down the partial output. The document is closed if it was opened
            // (ignoring any error from that), the stream is closed, the file is deleted, and the
            // original exception is rethrown. The callback never fires in this case.
            try {
                if (document.isOpen()) document.close();
            } catch (Exception ignored) {
            }
            // This close matters when open() was never reached. In that case document.close() is
            // skipped, and nothing else would release the file handle.
            outputStream.close();
            file.delete();
            throw e;
        }

        // Closing the document flushes the last page and closes the attached writer, which in turn
        // closes outputStream.
        document.close();
        try {
            // A second close on the writer. Any exception from it is caught and only turned into a
            // local string, so it cannot stop the callback below.
            pdfWriter.close();
        } catch (Exception e) {
            String msg = "Error While Closing pdfWriter : "+e.toString();
        }
        // The callback is optional. It runs on the calling thread only after a successful close
        // and receives the File built from fileName.
        if (onDocumentClose != null)
            onDocumentClose.onPDFDocumentClose(file);
    }

    /**
     * Records the creation timestamp, fixed author and creator strings, and a custom "Developer"
     * header entry. It is called right after open() from createPdf.
     */
    private static void setMetaData(Document document) {
        document.addCreationDate();
        document.addAuthor("Solroren Systems");
        document.addCreator("Solroren Systems");
        document.addHeader("Developer", "Solroren Systems");
    }

    /**
     * Implemented by createPdf's caller. It is invoked at most once per call, and only when the
     * whole document was written and closed without an exception escaping.
     */
    public interface OnDocumentClose {
        void onPDFDocumentClose(File file);
    }

    //CONTENT
    private static void addContent(Context context, Document document, Claim claim) throws Exception {
        // The summary block holds label/value pairs in two borderless columns. Widths 3 and 8 out
        // of 11 parts give about 27% and 73% of the width.
        PdfPTable table = new PdfPTable(2);
        // Here 100% means across whole page.
        table.setWidthPercentage(100f);
        float[] pointColumnWidths = {3f, 8f};
        table.setWidths(pointColumnWidths);

        //Table.DEFAULTCELL.* STYLE WILL SET TO ALL CELL
        {
            table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            table.getDefaultCell().setVerticalAlignment(Element.ALIGN_LEFT);
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
        }

        // Cells are added in label-then-value pairs. iText renders only complete rows, so a lone
        // label would leave an incomplete last row that never appears.
        PdfPCell c = new PdfPCell();
        c.setBorder(Rectangle.NO_BORDER);
        c.setPaddingBottom(10f);
        // With composite content added through addElement, the ascender setting places the first
        // line's top at the top padding instead of leaving leading space above it.
        c.setUseAscender(true);
        c.addElement(new Paragraph("Requested By", FONT_SUBTITLE));
        table.addCell(c);

        c = new PdfPCell();
        c.setBorder(Rectangle.NO_BORDER);
        c.setPaddingBottom(10f);
        c.setUseAscender(true);
        c.addElement(new Paragraph(": "+claim.getNameUser(), FONT_SUBTITLE));
        table.addCell(c);
        //=============================
        c = new PdfPCell();
        c.setBorder(Rectangle.NO_BORDER);
        c.setPaddingBottom(10f);
        c.setUseAscender(true);
        c.addElement(new Paragraph("Claim Code", FONT_SUBTITLE));
        table.addCell(c);

        c = new PdfPCell();
        c.setBorder(Rectangle.NO_BORDER);
        c.setPaddingBottom(10f);
        c.setUseAscender(true);
        c.addElement(new Paragraph(": "+claim.getClaimCode(), FONT_SUBTITLE));
        table.addCell(c);
        //=============================
        c = new PdfPCell();
        c.setBorder(Rectangle.NO_BORDER);
        c.setPaddingBottom(10f);
        c.setUseAscender(true);
        c.addElement(new Paragraph("Submit Date", FONT_SUBTITLE));
        table.addCell(c);

        c = new PdfPCell();
        c.setBorder(Rectangle.NO_BORDER);
        c.setPaddingBottom(10f);
        c.setUseAscender(true);
        c.addElement(new Paragraph(": "+claim.getDate(), FONT_SUBTITLE));
        table.addCell(c);
        //=============================
        //=============================
        c = new PdfPCell();
        c.setBorder(Rectangle.NO_BORDER);
        c.setPaddingBottom(10f);
        c.setUseAscender(true);
        c.addElement(new Paragraph("Verifcation Status", FONT_SUBTITLE));
        table.addCell(c);

        // Only the exact string "Y" counts as verified. "y", "N", an empty string or any other
        // value shows "Waiting Verification".
        String verificationStatus = claim.getClaimVerified().equals("Y") ? "Verified" : "Waiting Verification";
        c = new PdfPCell();
        c.setBorder(Rectangle.NO_BORDER);
        c.setPaddingBottom(10f);
        c.setUseAscender(true);
        c.addElement(new Paragraph(": "+verificationStatus, FONT_SUBTITLE));
        table.addCell(c);
        //=============================
        if (claim.getListVerify().size() > 0) {
        // The last element in list order is treated as the latest entry; with three entries,
        // max_id is 2.
        int max_id = claim.getListVerify().size() -1;
        String date_set = claim.getListVerify().get(max_id).getCreatedAt();

        // The match is case-insensitive: "VERIFIED" and "Verified" both lower-case to "verified"
        // and pass.
        if (claim.getListVerify().get(max_id).getStatus().toLowerCase().equals("verified")) {
            c = new PdfPCell();
            c.setBorder(Rectangle.NO_BORDER);
            c.setPaddingBottom(10f);
            c.setUseAscender(true);
            c.addElement(new Paragraph("Verifcation Date", FONT_SUBTITLE));
            table.addCell(c);

            // Reparses the stored timestamp from the pattern "yyyy-MM-dd HH:mm:ss" into a weekday,
            // two-digit day, short month name and four-digit year, dropping the time of day. What
            // comes back for an unparsable value is up to DateUtils.
            String newFormat = DateUtils.INSTANCE.parse(date_set, "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy");
            c = new PdfPCell();
            c.setBorder(Rectangle.NO_BORDER);
            c.setPaddingBottom(10f);
            c.setUseAscender(true);
            c.addElement(new Paragraph(": "+newFormat, FONT_SUBTITLE));
            table.addCell(c);
        }
        }

        // The summary table is added to the document here, while the other section builders return
        // their tables for createPdf to add.
        document.add(table);
    }

    //DETAIL
    private static PdfPTable createDetailTable(Claim claim) throws DocumentException {
        // Six columns: row number, date, category, description and two amounts. Widths
        // {1,2,2,2,2,2} sum to 11, so the number column is about 9% and each other column about
        // 18%.
        PdfPTable table = new PdfPTable(6);
        // Here 100% means across whole page.
        table.setWidthPercentage(100f);
        float[] pointColumnWidths = {1f, 2f, 2f, 2f, 2f, 2f};
        table.setWidths(pointColumnWidths);
        // The first row, the six grey header cells, repeats at the top of every page the table
        // continues onto.
        table.setHeaderRows(1);

        //Table.DEFAULTCELL.* STYLE WILL SET TO ALL CELL
        {
            table.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        }
        //=============================================
        //DETAIL
        //HEADER==============================
        //header_color = '#dddddd'
        BaseColor color = new BaseColor(221, 221, 221);
        // Header cells use bold 10 pt text on light grey with 8 pt padding on all sides. The data
        // rows below use 9 pt text with 4 pt side and 6 pt vertical padding.
        PdfPCell c = new PdfPCell(new Phrase("No", FONT_COLUMN));
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setBackgroundColor(color);
        c.setPadding(8);
        table.addCell(c);

        c = new PdfPCell(new Phrase("Date", FONT_COLUMN));
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setBackgroundColor(color);
        c.setPadding(8);
        table.addCell(c);

        c = new PdfPCell(new Phrase("Category", FONT_COLUMN));
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setBackgroundColor(color);
        c.setPadding(8);
        table.addCell(c);

        c = new PdfPCell(new Phrase("Description", FONT_COLUMN));
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setBackgroundColor(color);
        c.setPadding(8);
        table.addCell(c);

        c = new PdfPCell(new Phrase("Actual Submission", FONT_COLUMN));
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setBackgroundColor(color);
        c.setPadding(8);
        table.addCell(c);

        c = new PdfPCell(new Phrase("Default Conversion", FONT_COLUMN));
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setBackgroundColor(color);
        c.setPadding(8);
        table.addCell(c);
        //ROWS================================
        if (claim.getClaimDetail().size() > 0) {
            for (int i = 0; i < claim.getClaimDetail().size(); i++) {
                // Row numbers are 1-based for display, so the item at index 0 shows as "1".
                c = new PdfPCell(new Phrase((i + 1) + "", FONT_CELL));
                c.setHorizontalAlignment(Element.ALIGN_CENTER);
                c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                c.setPaddingLeft(4f);
                c.setPaddingRight(4f);
                c.setPaddingTop(6f);
                c.setPaddingBottom(6f);
                table.addCell(c);

                c = new PdfPCell(new Phrase(claim.getClaimDetail().get(i).getDetailDate(), FONT_CELL));
                c.setHorizontalAlignment(Element.ALIGN_LEFT);
                c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                c.setPaddingLeft(4f);
                c.setPaddingRight(4f);
                c.setPaddingTop(6f);
                c.setPaddingBottom(6f);
                table.addCell(c);

                c = new PdfPCell(new Phrase(claim.getClaimDetail().get(i).getClaimCategory(), FONT_CELL));
                c.setHorizontalAlignment(Element.ALIGN_LEFT);
                c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                c.setPaddingLeft(4f);
                c.setPaddingRight(4f);
                c.setPaddingTop(6f);
                c.setPaddingBottom(6f);
                table.addCell(c);

                c = new PdfPCell(new Phrase(claim.getClaimDetail().get(i).getDetailDescription(), FONT_CELL));
                c.setHorizontalAlignment(Element.ALIGN_LEFT);
                c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                c.setPaddingLeft(4f);
                c.setPaddingRight(4f);
                c.setPaddingTop(6f);
                c.setPaddingBottom(6f);
                table.addCell(c);

                //CURRENCY_ACTUAL
                String actual_currency = claim.getClaimDetail().get(i).getCurrencyCode();
                Double actual_amount = claim.getClaimDetail().get(i).getDetailValue();
                // AppInfo.calculateAmount turns the raw value and its currency code into display
                // text. The same helper formats the converted amount and the total, so the three
                // amount cells read alike.
                String actual_submit = AppInfo.INSTANCE.calculateAmount(actual_amount, actual_currency);

                c = new PdfPCell(new Phrase(actual_submit, FONT_CELL));
                c.setHorizontalAlignment(Element.ALIGN_RIGHT);
                c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                c.setPaddingLeft(4f);
                c.setPaddingRight(4f);
                c.setPaddingTop(6f);
                c.setPaddingBottom(6f);
                table.addCell(c);

                //CURRENCY_DEFAULT
                String default_currency = claim.getClaimDetail().get(i).getDefaultCurrency();
                Double default_amount = claim.getClaimDetail().get(i).getDetailValueDefault();
                String default_conversion = AppInfo.INSTANCE.calculateAmount(default_amount, default_currency);

                c = new PdfPCell(new Phrase(default_conversion, FONT_CELL));
                c.setHorizontalAlignment(Element.ALIGN_RIGHT);
                c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                c.setPaddingLeft(4f);
                c.setPaddingRight(4f);
                c.setPaddingTop(6f);
                c.setPaddingBottom(6f);
                table.addCell(c);
            }
            //FOOTER==============================
            c = new PdfPCell(new Phrase("", FONT_COLUMN));
            // Four empty grey cells fill the first four columns of the footer row. This puts
            // "Total" in the fifth column and the total amount under the sixth, Default
            // Conversion, column.
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            c.setBackgroundColor(color);
            c.setPadding(4);
            table.addCell(c);

            c = new PdfPCell(new Phrase("", FONT_COLUMN));
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            c.setBackgroundColor(color);
            c.setPadding(4);
            table.addCell(c);

            c = new PdfPCell(new Phrase("", FONT_COLUMN));
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            c.setBackgroundColor(color);
            c.setPadding(4);
            table.addCell(c);

            c = new PdfPCell(new Phrase("", FONT_COLUMN));
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            c.setBackgroundColor(color);
            c.setPadding(4);
            table.addCell(c);

            c = new PdfPCell(new Phrase("Total", FONT_COLUMN));
            c.setHorizontalAlignment(Element.ALIGN_LEFT);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            c.setBackgroundColor(color);
            c.setPadding(4);
            table.addCell(c);

            // The total comes from claim-level fields and is not summed from the rows above.
            String total_currency = claim.getCurrency();
            Double total_amount = claim.getTotalAmountIDR();
            String total_submission = AppInfo.INSTANCE.calculateAmount(total_amount, total_currency);

            c = new PdfPCell(new Phrase(total_submission, FONT_COLUMN));
            c.setHorizontalAlignment(Element.ALIGN_RIGHT);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            c.setBackgroundColor(color);
            c.setPadding(4);
            table.addCell(c);
        }

        return table;
    }

    //VERIFICTION
    private static PdfPTable createVerificationTable(Claim claim) throws DocumentException {
        // The verification section is a one-column outer table whose cells hold nested tables. The
        // first cell holds the header table, and the second holds either the entry rows or a
        // single "No Data Available" row.
        PdfPTable maintable = new PdfPTable(1);
        // Here 100% means across whole page.
        maintable.setWidthPercentage(100f);

        //Table.DEFAULTCELL.* STYLE WILL SET TO ALL CELL
        {
            maintable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        }

            //=============================================
            //VERIFICTION
            //HEADER==============================
            //header_color = '#dddddd'
            PdfPTable table = new PdfPTable(5);
            // Here 100% means across whole page.
            table.setWidthPercentage(100f);
            // Columns are No, Name, Approval Date, Status and Remark, with widths {1,2,2,2,2} out
            // of 9 parts: about 11% for No and 22% for each other column. The rows table reuses
            // this array so its columns line up under the header.
            float[] pointColumnWidths = {1f, 2f, 2f, 2f, 2f};
            table.setWidths(pointColumnWidths);

            //Table.DEFAULTCELL.* STYLE WILL SET TO ALL CELL
            {
                table.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
                table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
            }
            BaseColor color = new BaseColor(221, 221, 221);
            PdfPCell c = new PdfPCell(new Phrase("No", FONT_COLUMN));
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            c.setBackgroundColor(color);
            c.setPadding(12);
            table.addCell(c);

            c = new PdfPCell(new Phrase("Name", FONT_COLUMN));
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            c.setBackgroundColor(color);
            c.setPadding(12);
            table.addCell(c);

            c = new PdfPCell(new Phrase("Approval Date", FONT_COLUMN));
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            c.setBackgroundColor(color);
            c.setPadding(12);
            table.addCell(c);

            c = new PdfPCell(new Phrase("Status", FONT_COLUMN));
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            c.setBackgroundColor(color);
            c.setPadding(12);
            table.addCell(c);

            c = new PdfPCell(new Phrase("Remark", FONT_COLUMN));
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            c.setBackgroundColor(color);
            c.setPadding(12);
            table.addCell(c);


            //cell setter
            PdfPCell cell = new PdfPCell(table);
            // The header table sits in a borderless outer cell, so only the nested table's own
            // cell borders show.
            cell.setBorder(0);
            maintable.addCell(cell);

            //ROWS================================
            PdfPTable table_rows = new PdfPTable(5);
            // The rows go in a separate five-column table rather than under the header in the same
            // table. The outer table sets no header rows, so the header is not repeated on later
            // pages.
            table_rows.setWidthPercentage(100f);
            table_rows.setWidths(pointColumnWidths);
            table_rows.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
            table_rows.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

            // A fallback one-column table for the empty case. Its single width of 9 just means one
            // full-width column.
            PdfPTable table_rows_no = new PdfPTable(1);
            table_rows_no.setWidthPercentage(100f);
            float[] pointColumnWidthsNo = {9f};
            table_rows_no.setWidths(pointColumnWidthsNo);
            table_rows_no.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
            table_rows_no.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
            // Exactly one of the two nested tables is added to the outer table. The section
            // therefore always has two outer rows: the header, then either the data or the empty
            // message.
            if (claim.getListVerify().size() > 0) {
                for (int i = 0; i < claim.getListVerify().size(); i++) {
                    c = new PdfPCell(new Phrase((i + 1) + "", FONT_CELL));
                    c.setHorizontalAlignment(Element.ALIGN_CENTER);
                    c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    c.setPaddingLeft(4f);
                    c.setPaddingRight(4f);
                    c.setPaddingTop(6f);
                    c.setPaddingBottom(6f);
                    table_rows.addCell(c);

                    c = new PdfPCell(new Phrase(claim.getListVerify().get(i).getUsername(), FONT_CELL));
                    c.setHorizontalAlignment(Element.ALIGN_LEFT);
                    c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    c.setPaddingLeft(4f);
                    c.setPaddingRight(4f);
                    c.setPaddingTop(6f);
                    c.setPaddingBottom(6f);
                    table_rows.addCell(c);

                    //DATE
                    String date_set = claim.getListVerify().get(i).getCreatedAt();
                    // Uses the same reformat as the summary's verification date: the time of day
                    // is dropped, and a weekday and short month name are shown.
                    String newFormat = DateUtils.INSTANCE.parse(date_set, "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy");
                    c = new PdfPCell(new Phrase(newFormat, FONT_CELL));
                    c.setHorizontalAlignment(Element.ALIGN_LEFT);
                    c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    c.setPaddingLeft(4f);
                    c.setPaddingRight(4f);
                    c.setPaddingTop(6f);
                    c.setPaddingBottom(6f);
                    table_rows.addCell(c);

                    //STATUS
                    String status = claim.getListVerify().get(i).getStatus();
                    String status_ = status.toLowerCase();
                    // Shows the status with only its first letter capitalised. "VERIFIED" becomes
                    // "verified" and then "Verified", and a one-letter status such as "x" becomes
                    // "X" because substring(1) is empty.
                    String result = status_.substring(0, 1).toUpperCase() + status_.substring(1);
                    c = new PdfPCell(new Phrase(result, FONT_CELL));
                    c.setHorizontalAlignment(Element.ALIGN_LEFT);
                    c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    c.setPaddingLeft(4f);
                    c.setPaddingRight(4f);
                    c.setPaddingTop(6f);
                    c.setPaddingBottom(6f);
                    table_rows.addCell(c);

                    c = new PdfPCell(new Phrase(claim.getListVerify().get(i).getRemark(), FONT_CELL));
                    c.setHorizontalAlignment(Element.ALIGN_LEFT);
                    c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    c.setPaddingLeft(4f);
                    c.setPaddingRight(4f);
                    c.setPaddingTop(6f);
                    c.setPaddingBottom(6f);
                    table_rows.addCell(c);
                }

                //cell setter
                PdfPCell cell_rows = new PdfPCell(table_rows);
                // All entry rows go into one nested table, which then fills one borderless outer
                // cell.
                cell_rows.setBorder(0);
                maintable.addCell(cell_rows);
            } else {
                c = new PdfPCell(new Phrase("No Data Available", FONT_CELL));
                c.setHorizontalAlignment(Element.ALIGN_CENTER);
                c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                c.setPaddingLeft(4f);
                c.setPaddingRight(4f);
                c.setPaddingTop(6f);
                c.setPaddingBottom(6f);
                table_rows_no.addCell(c);

                //cell setter NODATA
                PdfPCell cell_rows_no = new PdfPCell(table_rows_no);
                cell_rows_no.setBorder(0);
                maintable.addCell(cell_rows_no);
            }
        return maintable;
    }

    //HISTORY
    private static PdfPTable createHistoryTable(Claim claim) throws DocumentException {
        // Same layout as the verification table: a header table and then a rows or no-data table
        // nested in a one-column outer table. Here the rows come from the approver list, and the
        // status is a numeric code turned into text.
        PdfPTable maintable = new PdfPTable(1);
        // Here 100% means across whole page.
        maintable.setWidthPercentage(100f);

        //Table.DEFAULTCELL.* STYLE WILL SET TO ALL CELL
        {
            maintable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        }

        //=============================================
        //HISTORY
        //HEADER==============================
        //header_color = '#dddddd'
        PdfPTable table = new PdfPTable(5);
        // Here 100% means across whole page.
        table.setWidthPercentage(100f);
        float[] pointColumnWidths = {1f, 2f, 2f, 2f, 2f};
        table.setWidths(pointColumnWidths);

        //Table.DEFAULTCELL.* STYLE WILL SET TO ALL CELL
        {
            table.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        }
        BaseColor color = new BaseColor(221, 221, 221);
        PdfPCell c = new PdfPCell(new Phrase("No", FONT_COLUMN));
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setBackgroundColor(color);
        c.setPadding(12);
        table.addCell(c);
        c = new PdfPCell(new Phrase("Name", FONT_COLUMN));
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setBackgroundColor(color);
        c.setPadding(12);
        table.addCell(c);

        c = new PdfPCell(new Phrase("Approval Date", FONT_COLUMN));
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setBackgroundColor(color);
        c.setPadding(12);
        table.addCell(c);

        c = new PdfPCell(new Phrase("Status", FONT_COLUMN));
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setBackgroundColor(color);
        c.setPadding(12);
        table.addCell(c);

        c = new PdfPCell(new Phrase("Remark", FONT_COLUMN));
        c.setHorizontalAlignment(Element.ALIGN_CENTER);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        c.setBackgroundColor(color);
        c.setPadding(12);
        table.addCell(c);

        //cell setter
        PdfPCell cell = new PdfPCell(table);
        cell.setBorder(0);
        maintable.addCell(cell);

        //ROWS================================
        PdfPTable table_rows = new PdfPTable(5);
        table_rows.setWidthPercentage(100f);
        table_rows.setWidths(pointColumnWidths);
        table_rows.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
        table_rows.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

        PdfPTable table_rows_no = new PdfPTable(1);
        table_rows_no.setWidthPercentage(100f);
        float[] pointColumnWidthsNo = {9f};
        table_rows_no.setWidths(pointColumnWidthsNo);
        table_rows_no.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
        table_rows_no.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
        // Rows are numbered from 1 in list order. The empty case shows "No Data Available"
        // instead.
        if (claim.getListApprovers().size() > 0) {
            for (int i = 0; i < claim.getListApprovers().size(); i++) {
                c = new PdfPCell(new Phrase((i + 1) + "", FONT_CELL));
                c.setHorizontalAlignment(Element.ALIGN_CENTER);
                c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                c.setPaddingLeft(4f);
                c.setPaddingRight(4f);
                c.setPaddingTop(6f);
                c.setPaddingBottom(6f);
                table_rows.addCell(c);

                c = new PdfPCell(new Phrase(claim.getListApprovers().get(i).getNameApprover(), FONT_CELL));
                c.setHorizontalAlignment(Element.ALIGN_LEFT);
                c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                c.setPaddingLeft(4f);
                c.setPaddingRight(4f);
                c.setPaddingTop(6f);
                c.setPaddingBottom(6f);
                table_rows.addCell(c);

                //DATE
                String date_set = claim.getListApprovers().get(i).getDateApprover();
                // Approver dates get the same reformat as verification dates, dropping the time of
                // day.
                String newFormat = DateUtils.INSTANCE.parse(date_set, "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy");
                c = new PdfPCell(new Phrase(newFormat, FONT_CELL));
                c.setHorizontalAlignment(Element.ALIGN_LEFT);
                c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                c.setPaddingLeft(4f);
                c.setPaddingRight(4f);
                c.setPaddingTop(6f);
                c.setPaddingBottom(6f);
                table_rows.addCell(c);

                //STATUS
                int id = claim.getListApprovers().get(i).getStatusApprover();
                String status;
                // Code mapping: 0 Rejected, 3 Approved, 4 Revision, 5 Verified, 6 Waiting
                // Verification, 7 Pending Approval. Any other value, including 1, 2 or a negative
                // code, shows "Pending".
                if (id == 0) {
                    status = "Rejected";
                } else if (id == 3) {
                    status = "Approved";
                } else if (id == 4) {
                    status = "Revision";
                } else if (id == 5) {
                    status = "Verified";
                } else if (id == 6) {
                    status = "Waiting Verification";
                } else if (id == 7) {
                    status = "Pending Approval";
                } else {
                    status = "Pending";
                }

                c = new PdfPCell(new Phrase(status, FONT_CELL));
                c.setHorizontalAlignment(Element.ALIGN_LEFT);
                c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                c.setPaddingLeft(4f);
                c.setPaddingRight(4f);
                c.setPaddingTop(6f);
                c.setPaddingBottom(6f);
                table_rows.addCell(c);

                c = new PdfPCell(new Phrase(claim.getListApprovers().get(i).getNoteApprover(), FONT_CELL));
                c.setHorizontalAlignment(Element.ALIGN_LEFT);
                c.setVerticalAlignment(Element.ALIGN_MIDDLE);
                c.setPaddingLeft(4f);
                c.setPaddingRight(4f);
                c.setPaddingTop(6f);
                c.setPaddingBottom(6f);
                table_rows.addCell(c);
            }

            //cell setter
            PdfPCell cell_rows = new PdfPCell(table_rows);
            cell_rows.setBorder(0);
            maintable.addCell(cell_rows);
        } else {
            c = new PdfPCell(new Phrase("No Data Available", FONT_CELL));
            c.setHorizontalAlignment(Element.ALIGN_CENTER);
            c.setVerticalAlignment(Element.ALIGN_MIDDLE);
            c.setPaddingLeft(4f);
            c.setPaddingRight(4f);
            c.setPaddingTop(6f);
            c.setPaddingBottom(6f);
            table_rows_no.addCell(c);

            //cell setter NODATA
            PdfPCell cell_rows_no = new PdfPCell(table_rows_no);
            cell_rows_no.setBorder(0);
            maintable.addCell(cell_rows_no);
        }
        return maintable;
    }


    //SIGNATURE
    private static PdfPTable createSignBox(Claim claim) throws DocumentException {
        // Builds the footer line stating who printed the report and when. It is a borderless
        // two-cell row nested in a one-column outer table.
        PdfPTable maintable = new PdfPTable(1);
        // Here 100% means across whole page.
        maintable.setWidthPercentage(100f);

        //Table.DEFAULTCELL.* STYLE WILL SET TO ALL CELL
        {
            maintable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        }
        //=============================================
        //PRINT-BY
        //ROWS================================
        PdfPTable table_rows = new PdfPTable(2);
        table_rows.setWidthPercentage(100f);
        // Equal widths {1,1} give each half 50% of the width: the name left-aligned, the timestamp
        // right-aligned.
        float[] pointColumnWidthsNo = {1f,1f};
        table_rows.setWidths(pointColumnWidthsNo);
        table_rows.getDefaultCell().setBorder(Rectangle.NO_BORDER);

        //Name
        String nameUser = PrefsHelperB.INSTANCE.getUserFullname();
        // The name comes from PrefsHelperB at print time, not from the Claim object.
        PdfPCell cell = new PdfPCell(new Phrase("Print By : " + nameUser, FONT_COLUMN));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setBorder(Rectangle.NO_BORDER);
        table_rows.addCell(cell);

        //Date
        String PATTERN = "dd MMM yyyy HH:mm:ss";
        // Formats with the device's default locale and time zone, using 24-hour time. The
        // timestamp is the moment this method runs during generation.
        SimpleDateFormat formatter = new SimpleDateFormat(PATTERN);
        Date date = new Date();
        cell = new PdfPCell(new Phrase("Print Date : " + formatter.format(date), FONT_COLUMN));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setBorder(Rectangle.NO_BORDER);
        table_rows.addCell(cell);

        //cell setter
        cell = new PdfPCell(table_rows);
        // The wrapping cell adds 4 pt of padding around the printed-by row and draws no border.
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(4);
        maintable.addCell(cell);

        return maintable;
    }

    /**
     * Description: Add Blank Lines in Document
     */
    private static void addEmptyLine(Document document, int number) throws DocumentException {
        // Each iteration adds a paragraph holding one space in the default font, which produces
        // one blank line. A number of 0 or less adds nothing.
        for (int i = 0; i < number; i++) {
            document.add(new Paragraph(" "));
        }
    }

    //TITLE
    private static void addTitle(Context context, Document document, String Content) throws Exception {
        // Section heading row: the bold 16 pt title sits in the wider of two borderless columns,
        // and the other cell is blank.
        PdfPTable table = new PdfPTable(2);
        // Here 100% means across whole page.
        table.setWidthPercentage(100f);
        // Widths {8,3} give the title about 73% of the width, the mirror image of the summary's
        // 3:8 split.
        float[] pointColumnWidths = {8f, 3f};
        table.setWidths(pointColumnWidths);

        //Table.DEFAULTCELL.* STYLE WILL SET TO ALL CELL
        {
            table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            table.getDefaultCell().setVerticalAlignment(Element.ALIGN_LEFT);
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
        }

        PdfPCell c = new PdfPCell();
        c.setBorder(Rectangle.NO_BORDER);
        c.setPaddingBottom(16f);
        c.setUseAscender(true);
        c.addElement(new Paragraph(Content, FONT_TITLE));
        table.addCell(c);

        c = new PdfPCell();
        c.setBorder(Rectangle.NO_BORDER);
        c.setPaddingBottom(16f);
        c.setUseAscender(true);
        // The blank second cell completes the two-column row. Without it, iText would not render
        // the row and the title would not appear.
        c.addElement(new Paragraph(" ", FONT_TITLE));
        table.addCell(c);
        document.add(table);
    }

    //==============================================================================================
    //
    /**
     * Description: Fonts used throughout the document
     */
    private static Font FONT_TITLE = new Font(Font.FontFamily.HELVETICA, 16, Font.BOLD);
    /**
     * All four fonts are Helvetica, one of the standard PDF fonts, in sizes from 16 pt bold titles
     * down to 9 pt cell text.
     */
    private static Font FONT_SUBTITLE = new Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL);
    private static Font FONT_CELL = new Font(Font.FontFamily.HELVETICA, 9, Font.NORMAL);
    private static Font FONT_COLUMN = new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD);

    /**
     * Turns encoded image bytes into an iText Image. It redraws the decoded bitmap onto a fresh
     * ARGB bitmap and re-encodes it as PNG, and with isSignature it tints every visible pixel
     * blue.
     */
    private static Image getImage(byte[] bytes, boolean isSignature) throws Exception {
        Image image;
        Paint paint = new Paint();
        if (isSignature) {
            // SRC_IN keeps each source pixel's alpha and replaces its colour with blue. Dark
            // strokes on a transparent background become blue strokes, while an opaque background
            // turns solid blue as well.
            paint.setColorFilter(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN));
        }
        // decodeByteArray returns null for bytes it cannot decode, so such input ends in a
        // NullPointerException on the next line.
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // ARGB_8888 keeps an alpha channel, which the tint relies on to leave transparent areas
        // clear.
        Bitmap icon = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        canvas.drawBitmap(bmp, 0f, 0f, paint);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect and the alpha channel carries
        // into the PDF image.
        icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
        image = Image.getInstance(stream.toByteArray());
        // Asks iText to size the image to 80% of the width of the container it is placed in.
        image.setWidthPercentage(80);
        return image;
    }

    /**
     * Builds a Code 128 barcode image for the given text. It draws through the writer's direct
     * content, so it needs a writer whose document is open.
     */
    private static Image getBarcodeImage(PdfWriter writer, String barcode) {
        Image img = null;
        Barcode128 barcode128 = new Barcode128();
        // A null font suppresses the human-readable text normally printed under the bars.
        barcode128.setFont(null);
        barcode128.setCode(barcode);
        barcode128.setCodeType(Barcode128.CODE128);
        barcode128.setTextAlignment(Element.ALIGN_BASELINE);
        // Bars are drawn in black, and the text colour argument is null. With no font set, there
        // is no text to colour.
        img = barcode128.createImageWithBarcode(writer.getDirectContent(), BaseColor.BLACK, null);
        return img;
    }

}
