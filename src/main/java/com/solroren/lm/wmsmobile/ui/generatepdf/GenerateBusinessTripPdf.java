/*
 * Builds a business-trip report as a PDF with iText 5 from one ShowBusinessTripResponse and writes
 * it to a file path. createPdf drives the whole build. It opens a Document on a file stream, then
 * appends a heading from addTitle before each section, the label/value summary from addContent,
 * and the tables returned by createDetailTable, createAllowanceTable, createVerificationTable,
 * createHistoryTable and createSignBox, always in that order. Every builder reads directly from
 * the same response object and uses the static fonts declared at the top. If any builder throws,
 * createPdf closes the stream, deletes the half-written file and rethrows; on success an optional
 * OnDocumentClose callback receives the finished file.
 */
package com.solroren.lm.wmsmobile.ui.generatepdf;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solroren.lm.wmsmobile.data.model_response.businesstrip.ShowBusinessTripResponse;
import com.solroren.lm.wmsmobile.utilities.AppInfo;
import com.solroren.lm.wmsmobile.utilities.DateUtils;
import com.solroren.lm.wmsmobile.utilities.PrefsHelperB;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Font.FontFamily;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.itextpdf.text.Font.BOLD;
import static com.itextpdf.text.Font.NORMAL;

/**
 * All members are static, so nothing carries over between calls except the Font fields below. Each
 * createPdf call gets its own Document, writer, stream and tables.
 */
public class GenerateBusinessTripPdf {

    private static final String TAG = "GenerateBusinessTripPdf";

    /**
     * The five Font fields are static and not final, so every PDF built in the process shares the
     * same Font objects. Reassigning or mutating one, for example changing its size, changes every
     * later document. All of them use Helvetica, one of the standard PDF fonts, so no font file
     * has to be loaded or embedded. FONT_TITLE (16 pt bold) is used only by addTitle for section
     * headings.
     */
    private static Font FONT_TITLE = new Font(FontFamily.HELVETICA, 16, BOLD);
    /**
     * 12 pt regular, used for every label and value in the addContent summary.
     */
    private static Font FONT_SUBTITLE = new Font(FontFamily.HELVETICA, 12, NORMAL);
    /**
     * 9 pt regular, used for the data cells of the detail, allowance, verification and history
     * tables, including the "No Data Available" placeholder.
     */
    private static Font FONT_CELL = new Font(FontFamily.HELVETICA, 9, NORMAL);
    /**
     * 10 pt bold, used only by createSignBox for the print-by and print-date lines.
     */
    private static Font FONT_COLUMN = new Font(FontFamily.HELVETICA, 10, BOLD);
    /**
     * 9 pt bold, used for the grey column headers and the allowance footer row. Headers therefore
     * differ from 9 pt data cells only in weight and background, not in size.
     */
    private static Font FONT_COLUMN_2 = new Font(FontFamily.HELVETICA, 9, BOLD);

    /**
     * Summary block: a borderless two-column table in which each row is a label cell followed by a
     * ": value" cell, all in FONT_SUBTITLE. Rows follow a fixed order: requester, code, route,
     * travel date, return date, description, verification status. A verification date row is
     * appended only in the case checked further down. Every value comes from
     * showBusinessTripDto.getData(), so a null data object throws at the first getter, and
     * createPdf then deletes the file and rethrows. The context parameter is not read.
     */
    private static void addContent(Context context, Document document, ShowBusinessTripResponse showBusinessTripDto) throws Exception {
            // Cells are always added in label/value pairs, so every row of this two-column table
            // is complete. An unpaired cell would leave an incomplete last row, which iText does
            // not draw.
            PdfPTable resume = new PdfPTable(2);
            resume.setWidthPercentage(100);
            // Relative widths 3:8 of the full page width give the label column 3/11, about 27%,
            // and the value column about 73%. On portrait A4 with the 24 pt side margins set in
            // createPdf, that is roughly 149 pt and 398 pt of the 547 pt text width.
            resume.setWidths(new float[]{3, 8});
            resume.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            resume.getDefaultCell().setVerticalAlignment(Element.ALIGN_LEFT);
            resume.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
            PdfPCell cell;
            {
                //requester
                cell = new PdfPCell();
                // Each cell is borderless with 10 pt of bottom padding. Every label and value cell
                // in the summary repeats this exact setup, so rows stay evenly spaced whether or
                // not the optional verification date row is present.
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(10f);
                // setUseAscender makes iText place the first text line using the font's ascender
                // rather than the full leading. Because it is set on every summary cell, labels
                // and values start at the same height in each row.
                cell.setUseAscender(true);
                Phrase orderName = new Phrase("Requested By", FONT_SUBTITLE);
                cell.addElement(new Paragraph(orderName));
                resume.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(10f);
                cell.setUseAscender(true);
                // The value is ": " concatenated with the raw getter result, so a null name prints
                // as ": null" rather than throwing. The same holds for the code, route and
                // description rows below.
                Phrase orderNumber = new Phrase(": " + showBusinessTripDto.getData().getU_name(), FONT_SUBTITLE);
                cell.addElement(new Paragraph(orderNumber));
                resume.addCell(cell);
            }
            {
                //code
                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(10f);
                cell.setUseAscender(true);
                Phrase orderName = new Phrase("Business Trip Code", FONT_SUBTITLE);
                cell.addElement(new Paragraph(orderName));
                resume.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(10f);
                cell.setUseAscender(true);
                Phrase orderNumber = new Phrase(": " + showBusinessTripDto.getData().getCode(), FONT_SUBTITLE);
                cell.addElement(new Paragraph(orderNumber));
                resume.addCell(cell);
            }
            {
                //route
                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(10f);
                cell.setUseAscender(true);
                Phrase orderName = new Phrase("Route", FONT_SUBTITLE);
                cell.addElement(new Paragraph(orderName));
                resume.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(10f);
                cell.setUseAscender(true);
                Phrase orderNumber = new Phrase(": " + showBusinessTripDto.getData().getBit_route(), FONT_SUBTITLE);
                cell.addElement(new Paragraph(orderNumber));
                resume.addCell(cell);
            }
            {
                //travel date
                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(10f);
                cell.setUseAscender(true);
                Phrase orderName = new Phrase("Travel Date", FONT_SUBTITLE);
                cell.addElement(new Paragraph(orderName));
                resume.addCell(cell);

                // The travel date goes to DateUtils.INSTANCE.parse with the stored pattern
                // yyyy-MM-dd and the display pattern EEE, dd MMM yyyy, and the returned string is
                // printed as is. The return date below uses the same two patterns; verification
                // and approval timestamps use yyyy-MM-dd HH:mm:ss as their input pattern instead.
                String startDate = DateUtils.INSTANCE.parse(showBusinessTripDto.getData().getBit_start(), "yyyy-MM-dd", "EEE, dd MMM yyyy");

                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(10f);
                cell.setUseAscender(true);
                Phrase orderNumber = new Phrase(": " + startDate, FONT_SUBTITLE);
                cell.addElement(new Paragraph(orderNumber));
                resume.addCell(cell);
            }
            {
                //return date
                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(10f);
                cell.setUseAscender(true);
                Phrase orderName = new Phrase("Return Date", FONT_SUBTITLE);
                cell.addElement(new Paragraph(orderName));
                resume.addCell(cell);

                String endDate = DateUtils.INSTANCE.parse(showBusinessTripDto.getData().getBit_end(), "yyyy-MM-dd", "EEE, dd MMM yyyy");

                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(10f);
                cell.setUseAscender(true);
                Phrase orderNumber = new Phrase(": " + endDate, FONT_SUBTITLE);
                cell.addElement(new Paragraph(orderNumber));
                resume.addCell(cell);
            }
            {
                //description
                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(10f);
                cell.setUseAscender(true);
                Phrase orderName = new Phrase("Description", FONT_SUBTITLE);
                cell.addElement(new Paragraph(orderName));
                resume.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(10f);
                cell.setUseAscender(true);
                Phrase orderNumber = new Phrase(": " + showBusinessTripDto.getData().getBit_description(), FONT_SUBTITLE);
                cell.addElement(new Paragraph(orderNumber));
                resume.addCell(cell);
            }
            {
                //Verifcation Status

                String verified = "";

                // The label cell is added before the value is worked out, so it still pairs with
                // the value cell in one row whichever branch below runs.
                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(10f);
                cell.setUseAscender(true);
                Phrase orderName = new Phrase("Verifcation Status", FONT_SUBTITLE);
                cell.addElement(new Paragraph(orderName));
                resume.addCell(cell);

                // equals is called on getVerified(), so the flag must be non-null. The comparison
                // is case-sensitive: only exactly "Y" prints "Verified", and anything else,
                // including "y", falls through to the show_status text.
                if (showBusinessTripDto.getData().getVerified().equals("Y")){
                    verified = "Verified";
                }else{
                    // Underscores become spaces; for example "WAITING_FOR_CHECK" becomes "WAITING
                    // FOR CHECK" here and "Waiting for check" after the two recasing lines below.
                    String show_status = showBusinessTripDto.getData().getShow_status().replace("_", " ");
                    verified = show_status.toLowerCase();
                    // Lowercasing everything and then uppercasing only the first character gives
                    // sentence case. substring(0,1) needs at least one character, so an empty
                    // show_status raises StringIndexOutOfBoundsException, and createPdf's catch
                    // then discards the whole PDF.
                    verified = verified.substring(0,1).toUpperCase() + verified.substring(1);
                }

                cell = new PdfPCell();
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(10f);
                cell.setUseAscender(true);
                Phrase orderNumber = new Phrase(": " + verified, FONT_SUBTITLE);
                cell.addElement(new Paragraph(orderNumber));
                resume.addCell(cell);
            }

            // The verification date row appears only when verify_data has entries and its last
            // entry's status, lowercased, equals "verified". Earlier entries are not consulted, so
            // a list ending in any other status writes no date row even if an earlier entry was
            // verified. An empty list skips both lookups below, which would otherwise ask for
            // index -1.
            if (showBusinessTripDto.getData().getVerify_data().size()>0){
                // size() - 1 is the last position; for example, three entries give index 2. The
                // list is used in the order the response delivers it, with no sorting by
                // created_at.
                final int index_verif = showBusinessTripDto.getData().getVerify_data().size() - 1;
                final String date_verif = showBusinessTripDto.getData().getVerify_data().get(index_verif).getCreated_at();
                String status = showBusinessTripDto.getData().getVerify_data().get(index_verif).getStatus().toLowerCase();
                if (status.equals("verified")){

                    cell = new PdfPCell();
                    cell.setBorder(Rectangle.NO_BORDER);
                    cell.setPaddingBottom(10f);
                    cell.setUseAscender(true);
                    Phrase orderName = new Phrase("Verifcation Date", FONT_SUBTITLE);
                    cell.addElement(new Paragraph(orderName));
                    resume.addCell(cell);

                    // created_at is read with yyyy-MM-dd HH:mm:ss, but the display pattern passed
                    // here has no time fields, so only the day of verification is printed.
                    String date = DateUtils.INSTANCE.parse(date_verif, "yyyy-MM-dd HH:mm:ss","EEE, dd MMM yyyy");

                    cell = new PdfPCell();
                    cell.setBorder(Rectangle.NO_BORDER);
                    cell.setPaddingBottom(10f);
                    cell.setUseAscender(true);
                    Phrase orderNumber = new Phrase(": " + date, FONT_SUBTITLE);
                    cell.addElement(new Paragraph(orderNumber));
                    resume.addCell(cell);
                }
            }

            // The table is added to the document in one call, after all its rows are built. An
            // exception in any row therefore stops before anything from the summary reaches the
            // document.
            document.add(resume);
        }

    /**
     * Adds vertical space by appending `number` paragraphs, each holding a single space. A number
     * of 0 or less skips the loop and adds nothing. createPdf passes 1 or 2 between sections.
     */
    private static void addEmptyLine(Document document, int number) throws DocumentException {
        for (int i = 0; i < number; i++) {
            Paragraph p = new Paragraph(" ");
            document.add(p);
        }
    }

    /**
     * Section heading: a borderless two-column table with the title in FONT_TITLE on the left and
     * a blank cell on the right, each with 16 pt of bottom padding to separate the heading from
     * the section below. createPdf calls it five times per document, once before each section. The
     * context parameter is not read.
     */
    private static void addTitle(Context context, Document document, String title) throws Exception {

        PdfPTable resume = new PdfPTable(2);
        resume.setWidthPercentage(100);
        // Widths 8:3 give the title about 73% of the row and leave roughly 27% empty on the right.
        resume.setWidths(new float[]{8, 3});
        resume.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        resume.getDefaultCell().setVerticalAlignment(Element.ALIGN_LEFT);
        resume.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
        PdfPCell cell;
        {

            //title text
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingBottom(16f);
            cell.setUseAscender(true);
            Phrase warehouse = new Phrase(title, FONT_TITLE);
            cell.addElement(new Paragraph(warehouse));
            resume.addCell(cell);

            //empty right column
            cell = new PdfPCell();
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setPaddingBottom(16f);
            cell.setUseAscender(true);
            // The right cell holds a single space in the same title font rather than being
            // omitted. It gives that cell a matching line height and completes the two-cell row,
            // which iText needs before it lays the row out.
            Phrase wmsTitle = new Phrase(" ", FONT_TITLE);
            cell.addElement(new Paragraph(wmsTitle));
            resume.addCell(cell);

        }

        document.add(resume);
    }

    /**
     * Allowance section: an outer single-column table holding two nested tables stacked
     * vertically. The first is a header whose Day and Night headings each span three sub-headings.
     * The second is a flat eight-column body with an optional domestic row, an optional
     * international row and a footer. Nesting is needed only for the two-level header, so the
     * header's relative widths must add up to the body's for the columns to line up.
     */
    private static PdfPTable createAllowanceTable(ShowBusinessTripResponse showDto) throws DocumentException {

        PdfPCell cell;
        PdfPTable tmpTable, tmpTable2, tmpTable3;
        // RGB 221,221,221 is the light grey used for every header and footer cell in this report's
        // tables. Each builder creates its own instance with the same values.
        BaseColor headBgColor = new BaseColor(221,221,221);

        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

        {
            //handle Day night row Column
            tmpTable = new PdfPTable(4);
            tmpTable.setWidthPercentage(100);
            // Header widths 1.5 + 5.5 + 5.5 + 2 = 14.5, matching the body's 1.5 + 1.5 + 2 + 2 +
            // 1.5 + 2 + 2 + 2 = 14.5. Each group's 5.5 equals its inner 1.5 + 2 + 2, so "Total",
            // "Allowance Per Day" and "Allowance Total" sit exactly above the count, rate and
            // product columns of the body. Changing one width without the matching ones shifts the
            // header off the data.
            tmpTable.setWidths(new float[]{1.5f, 5.5f, 5.5f, 2});
            tmpTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
            tmpTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

            cell = new PdfPCell(new Phrase("Type", FONT_COLUMN_2));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setBackgroundColor(headBgColor);
            cell.setPadding(12f);
            tmpTable.addCell(cell);

            //handle Day row column
            {
                // Day group: a single-column table that stacks the "Day" heading above the three
                // sub-headings. It is then wrapped into one cell of the four-column header. With
                // only one column, the width 5.5 is relative and simply means the full width of
                // that cell.
                tmpTable2 = new PdfPTable(1);
                tmpTable2.setWidthPercentage(100);
                tmpTable2.setWidths(new float[]{5.5f});
                tmpTable2.getDefaultCell().setBorder(Rectangle.NO_BORDER);

                cell = new PdfPCell(new Phrase("Day", FONT_COLUMN_2));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setBackgroundColor(headBgColor);
                cell.setPadding(12f);
                tmpTable2.addCell(cell);

                //Day Data
                {

                    // Three sub-headings with relative widths 1.5:2:2, the same proportions the
                    // body uses for count, per-unit allowance and product.
                    tmpTable3 = new PdfPTable(3);
                    tmpTable3.setWidthPercentage(100);
                    tmpTable3.setWidths(new float[]{1.5f, 2, 2});
                    tmpTable3.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
                    tmpTable3.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

                    cell = new PdfPCell(new Phrase("Total", FONT_COLUMN_2));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBackgroundColor(headBgColor);
                    cell.setPadding(12f);
                    tmpTable3.addCell(cell);

                    cell = new PdfPCell(new Phrase("Allowance Per Day", FONT_COLUMN_2));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBackgroundColor(headBgColor);
                    cell.setPadding(12f);
                    tmpTable3.addCell(cell);

                    cell = new PdfPCell(new Phrase("Allowance Total ", FONT_COLUMN_2));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBackgroundColor(headBgColor);
                    cell.setPadding(12f);
                    tmpTable3.addCell(cell);

                    // The sub-heading table is added as a borderless cell, so it fills the second
                    // row of the group table under "Day".
                    cell = new PdfPCell(tmpTable3);
                    cell.setBorder(Rectangle.NO_BORDER);
                    tmpTable2.addCell(cell);

                }
                // The Day group becomes the second of the four header cells. The Night group below
                // becomes the third and the plain "Total" cell the fourth, which completes the
                // header row.
                cell = new PdfPCell(tmpTable2);
                cell.setBorder(Rectangle.NO_BORDER);
                tmpTable.addCell(cell);
            }

            //handle night row column
            {
                // The Night group is built the same way, reusing the tmpTable2 and tmpTable3
                // variables. This works because the previous tables were already wrapped in
                // PdfPCells before the variables are reassigned.
                tmpTable2 = new PdfPTable(1);
                tmpTable2.setWidthPercentage(100);
                tmpTable2.setWidths(new float[]{5.5f});
                tmpTable2.getDefaultCell().setBorder(Rectangle.NO_BORDER);

                cell = new PdfPCell(new Phrase("Night", FONT_COLUMN_2));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setBackgroundColor(headBgColor);
                cell.setPadding(12f);
                tmpTable2.addCell(cell);
                {
                    //Night Data
                    tmpTable3 = new PdfPTable(3);
                    tmpTable3.setWidthPercentage(100);
                    tmpTable3.setWidths(new float[]{1.5f, 2, 2});
                    tmpTable3.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
                    tmpTable3.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

                    cell = new PdfPCell(new Phrase("Total", FONT_COLUMN_2));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBackgroundColor(headBgColor);
                    cell.setPadding(12f);
                    tmpTable3.addCell(cell);

                    cell = new PdfPCell(new Phrase("Allowance Per Night", FONT_COLUMN_2));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBackgroundColor(headBgColor);
                    cell.setPadding(12f);
                    tmpTable3.addCell(cell);

                    cell = new PdfPCell(new Phrase("Allowance Total ", FONT_COLUMN_2));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBackgroundColor(headBgColor);
                    cell.setPadding(12f);
                    tmpTable3.addCell(cell);

                    cell = new PdfPCell(tmpTable3);
                    cell.setBorder(Rectangle.NO_BORDER);
                    tmpTable2.addCell(cell);
                }

                cell = new PdfPCell(tmpTable2);
                cell.setBorder(Rectangle.NO_BORDER);
                tmpTable.addCell(cell);
            }

            {
                // The fourth header cell sits above the body's last column, which holds each row's
                // total in the default currency.
                cell = new PdfPCell(new Phrase("Total", FONT_COLUMN_2));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setBackgroundColor(headBgColor);
                cell.setPadding(12f);
                tmpTable.addCell(cell);
            }

            // The header table becomes the first row of the outer table.
            cell = new PdfPCell(tmpTable);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);
        }
        {

            //sec 2 data
            final int sec2Column = 8;
            // Body table with eight columns in this order: type, day count, allowance per day, day
            // total, night count, allowance per night, night total, row total. Every row added
            // below, the footer included, must contribute exactly eight cells to stay complete.
            tmpTable = new PdfPTable(sec2Column);
            tmpTable.setWidthPercentage(100);
            tmpTable.setWidths(new float[]{1.5f, 1.5f, 2, 2, 1.5f, 2, 2, 2});
            tmpTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
            tmpTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

            // The domestic row is written only when the domestic day count is positive. The night
            // columns are in the same row, so a trip with zero domestic days but some domestic
            // nights gets no domestic row.
            if (showDto.getTotal_allowance().getCount_day() > 0) {
                cell = new PdfPCell(new Phrase("DOM", FONT_CELL));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

                //sec 2 data column 2 (day count)
                cell = new PdfPCell(new Phrase(showDto.getTotal_allowance().getCount_day() + "", FONT_CELL));
                // The count becomes text by concatenation with "", so it prints as the getter's
                // value renders; an int 3 prints "3".
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

                //sec 2 data column 3 (allowance per day)
                final String currSecD3 = showDto.getTotal_allowance().getAllowance_day_currency();
                final Float valuSecD3 = showDto.getTotal_allowance().getAllowance_day();
                // The per-day allowance and its currency go through
                // AppInfo.INSTANCE.calculateAmount, which produces the cell text. The same helper
                // renders every money cell in this table.
                final String priceSecD3 = AppInfo.INSTANCE.calculateAmount(valuSecD3, currSecD3);
                cell = new PdfPCell(new Phrase(priceSecD3, FONT_CELL));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

                //sec 2 data column 4 (calculate total value)
                final String currSecD4 = showDto.getTotal_allowance().getAllowance_day_currency();
                // The day total is computed here rather than read from the response: rate times
                // day count, in float. For example, 150000 per day for 3 days gives 450000, passed
                // with the day allowance currency. The row's last column instead uses the
                // response's day_value with the default currency.
                final float valueSecD4 = showDto.getTotal_allowance().getAllowance_day() * showDto.getTotal_allowance().getCount_day();
                final String priceErrorSecD4 = AppInfo.INSTANCE.calculateAmount(valueSecD4, currSecD4);
                cell = new PdfPCell(new Phrase(priceErrorSecD4, FONT_CELL));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

                //sec 2 data column 5
                cell = new PdfPCell(new Phrase(showDto.getTotal_allowance().getCount_night() + "", FONT_CELL));
                // The night count is printed even when zero, because the whole row depends only on
                // the day count.
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

                //sec 2 data column 6
                final String currSecD6 = showDto.getTotal_allowance().getAllowance_night_currency();
                final String priceSecD6 = AppInfo.INSTANCE.calculateAmount(showDto.getTotal_allowance().getAllowance_night(), currSecD6);
                cell = new PdfPCell(new Phrase(priceSecD6, FONT_CELL));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

                //sec 2 data column 7
                final String currSecD7 = showDto.getTotal_allowance().getAllowance_night_currency();
                // The night total mirrors the day total: rate per night times night count, in the
                // night allowance currency. For example, 200000 per night for 2 nights gives
                // 400000.
                final float valueSecD7 = showDto.getTotal_allowance().getAllowance_night() * showDto.getTotal_allowance().getCount_night();
                final String priceErrorSecD7 = AppInfo.INSTANCE.calculateAmount(valueSecD7, currSecD7);
                cell = new PdfPCell(new Phrase(priceErrorSecD7, FONT_CELL));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

                //sec 2 data column 8
                final float valSecD8 = showDto.getTotal_allowance().getDay_value() + showDto.getTotal_allowance().getNight_value();
                // The row total uses the response's precomputed day_value plus night_value,
                // labelled with default_currency rather than the per-row currencies. These are two
                // of the four values the footer adds up.
                final String currSecD8 = showDto.getTotal_allowance().getDefault_currency();
                final String writedPriceSecD8 = AppInfo.INSTANCE.calculateAmount(valSecD8, currSecD8);
                cell = new PdfPCell(new Phrase(writedPriceSecD8, FONT_CELL));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

            }

            //international row
            if (showDto.getTotal_allowance().getInternational_count_day()>0){

                //3rd sec 1st column
                cell = new PdfPCell(new Phrase("INTL", FONT_CELL));
                // The international row uses the same eight-column layout and rules as the
                // domestic row, with the international_* getters, and is gated on its own day
                // count. Both rows, one or neither may appear; with neither, the body holds only
                // the footer.
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

                //3rd sec 2 column
                cell = new PdfPCell(new Phrase(showDto.getTotal_allowance().getInternational_count_day()+"", FONT_CELL));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

                //3rd sec 3 column
                final String currSecD3 = showDto.getTotal_allowance().getInternational_allowance_day_currency();
                final String priceSecD3 = AppInfo.INSTANCE.calculateAmount(showDto.getTotal_allowance().getInternational_allowance_day(), currSecD3);
                cell = new PdfPCell(new Phrase(priceSecD3, FONT_CELL));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

                //3rd sec 4 column
                final String currSecD4 = showDto.getTotal_allowance().getInternational_allowance_day_currency();
                // The international day total is again rate times count computed here, in the
                // international day currency.
                final String priceErroredSecD4 = AppInfo.INSTANCE.calculateAmount(showDto.getTotal_allowance().getInternational_allowance_day() * showDto.getTotal_allowance().getInternational_count_day(), currSecD4);
                cell = new PdfPCell(new Phrase(priceErroredSecD4, FONT_CELL));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

                //3rd sec 5 column
                cell = new PdfPCell(new Phrase(showDto.getTotal_allowance().getInternational_count_night()+"", FONT_CELL));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

                //3rd sec 6 column
                final String currSecD6 = showDto.getTotal_allowance().getInternational_allowance_night_currency();
                final String priceSecD6 = AppInfo.INSTANCE.calculateAmount(showDto.getTotal_allowance().getInternational_allowance_night(), currSecD6);
                cell = new PdfPCell(new Phrase(priceSecD6, FONT_CELL));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

                //3rd sec 7 column
                final String currSecD7 = showDto.getTotal_allowance().getInternational_allowance_night_currency();
                // The international night total is rate per night times night count, in the
                // international night currency.
                final String priceErroredSecD7 = AppInfo.INSTANCE.calculateAmount(showDto.getTotal_allowance().getInternational_allowance_night() * showDto.getTotal_allowance().getInternational_count_night(), currSecD7);
                cell = new PdfPCell(new Phrase(priceErroredSecD7, FONT_CELL));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

                //3rd sec 8 column
                final float valSecD8 = showDto.getTotal_allowance().getInternational_day_value() + showDto.getTotal_allowance().getInternational_night_value();
                // The international row total also uses default_currency, so both rows' last
                // columns and the footer share one currency.
                final String currSecD8 = showDto.getTotal_allowance().getDefault_currency();
                final String writedPriceSecD8 = AppInfo.INSTANCE.calculateAmount(valSecD8, currSecD8);
                cell = new PdfPCell(new Phrase(writedPriceSecD8, FONT_CELL));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                tmpTable.addCell(cell);

            }

            // blank footer cells before the "Total" label and the total value
            for (int i = 0; i < sec2Column-2; i++){
                // With sec2Column = 8, the loop adds 6 grey blank cells. Together with the "Total"
                // label and the amount after it, that makes exactly eight cells and one complete
                // footer row. The footer stays aligned after a column-count change as long as the
                // two trailing cells remain.
                cell = new PdfPCell(new Phrase("", FONT_COLUMN_2));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                cell.setBackgroundColor(headBgColor);
                tmpTable.addCell(cell);
            }
            {
                //foot 1
                cell = new PdfPCell(new Phrase("Total", FONT_COLUMN_2));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                cell.setBackgroundColor(headBgColor);
                tmpTable.addCell(cell);

                //foot 2
                final String currFoot2Col = showDto.getTotal_allowance().getDefault_currency();
                // The footer sums all four precomputed values whichever rows were shown. For
                // example, day_value 450000 and night_value 400000 with both international values
                // 0 give 850000. A value whose row was hidden by the count checks above still
                // counts here.
                final Float footTotalDayAllowance = showDto.getTotal_allowance().getDay_value() + showDto.getTotal_allowance().getInternational_day_value();
                final Float footTotalNightAllowance = showDto.getTotal_allowance().getNight_value() + showDto.getTotal_allowance().getInternational_night_value();
                final String footTotalPrice = AppInfo.INSTANCE.calculateAmount(footTotalDayAllowance + footTotalNightAllowance,currFoot2Col);
                cell = new PdfPCell(new Phrase(footTotalPrice, FONT_COLUMN_2));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setPaddingLeft(4f);
                cell.setPaddingRight(4f);
                cell.setPaddingTop(6f);
                cell.setPaddingBottom(6f);
                cell.setBackgroundColor(headBgColor);
                tmpTable.addCell(cell);

            }

            // The body becomes the second row of the outer table, directly under the header.
            cell = new PdfPCell(tmpTable);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);
        }

        return table;
    }

    /**
     * Detail section: one seven-column table with a header row, followed by one row per
     * getDetail() entry numbered from 1 in list order. The nested braces only group statements;
     * every cell goes into the same table in row-major order. The header is therefore seven cells,
     * and each detail entry adds exactly seven.
     */
    private static PdfPTable createDetailTable(ShowBusinessTripResponse showBusinessTripDto) throws DocumentException {

        //detail table
        PdfPCell cell;
        PdfPTable table;

        {
            // configure style table
            //col total = 7 Columns
            table = new PdfPTable(7);
            // Widths 1:2:2:2:2:2:2 total 13, so "No" gets about 7.7% of the width and each other
            // column about 15.4%.
            table.setWidthPercentage(100);
            table.setWidths(new float[]{1, 2, 2, 2, 2, 2, 2});
            // setHeaderRows(1) marks the first row as a header, which iText repeats at the top of
            // each page when detail rows run past a page break.
            table.setHeaderRows(1);
            table.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
            table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

            //cell background header
            final BaseColor headBgColor = new BaseColor(221,221,221);

            //detail table header
            cell = new PdfPCell(new Phrase("No", FONT_COLUMN_2));
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setBackgroundColor(headBgColor);
            cell.setPadding(8f);
            table.addCell(cell);
            {
                cell = new PdfPCell(new Phrase("Departure", FONT_COLUMN_2));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setBackgroundColor(headBgColor);
                cell.setPadding(8f);
                table.addCell(cell);
                {
                    cell = new PdfPCell(new Phrase("Destination", FONT_COLUMN_2));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBackgroundColor(headBgColor);
                    cell.setPadding(8f);
                    table.addCell(cell);
                    {
                        cell = new PdfPCell(new Phrase("Travel Date", FONT_COLUMN_2));
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setBackgroundColor(headBgColor);
                        cell.setPadding(8f);
                        table.addCell(cell);
                        {
                            cell = new PdfPCell(new Phrase("Return Date", FONT_COLUMN_2));
                            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            cell.setBackgroundColor(headBgColor);
                            cell.setPadding(8f);
                            table.addCell(cell);
                            {
                                cell = new PdfPCell(new Phrase("Transportation", FONT_COLUMN_2));
                                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                cell.setBackgroundColor(headBgColor);
                                cell.setPadding(8f);
                                table.addCell(cell);
                                {
                                    cell = new PdfPCell(new Phrase("Type", FONT_COLUMN_2));
                                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                    cell.setBackgroundColor(headBgColor);
                                    cell.setPadding(8f);
                                    table.addCell(cell);
                                    {

                                        // getDetail() must be non-null. With an empty list no body
                                        // rows are written, and the table shows only its header.
                                        if (showBusinessTripDto.getDetail().size()>0){
                                            for (int i = 0; i < showBusinessTripDto.getDetail().size(); i++){

                                                //No
                                                cell = new PdfPCell(new Phrase((i + 1)+"", FONT_CELL));
                                                // The number column is the 1-based position in the
                                                // list, not an identifier from the response.
                                                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                                                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                cell.setPaddingLeft(4f);
                                                cell.setPaddingRight(4f);
                                                cell.setPaddingTop(6f);
                                                cell.setPaddingBottom(6f);
                                                table.addCell(cell);
                                                {
                                                    //Departure
                                                    cell = new PdfPCell(new Phrase(showBusinessTripDto.getDetail().get(i).getBit_departure(), FONT_CELL));
                                                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                    cell.setPaddingLeft(4f);
                                                    cell.setPaddingRight(4f);
                                                    cell.setPaddingTop(6f);
                                                    cell.setPaddingBottom(6f);
                                                    table.addCell(cell);
                                                    {
                                                        //Destination
                                                        cell = new PdfPCell(new Phrase(showBusinessTripDto.getDetail().get(i).getBit_destination(), FONT_CELL));
                                                        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                        cell.setPaddingLeft(4f);
                                                        cell.setPaddingRight(4f);
                                                        cell.setPaddingTop(6f);
                                                        cell.setPaddingBottom(6f);
                                                        table.addCell(cell);
                                                        {
                                                            //Travel Date
                                                            cell = new PdfPCell(new Phrase(showBusinessTripDto.getDetail().get(i).getBit_travel_date(), FONT_CELL));
                                                            // Travel and return dates in this table are printed
                                                            // as delivered, without the DateUtils conversion the
                                                            // summary applies.
                                                            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                                            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                            cell.setPaddingLeft(4f);
                                                            cell.setPaddingRight(4f);
                                                            cell.setPaddingTop(6f);
                                                            cell.setPaddingBottom(6f);
                                                            table.addCell(cell);
                                                            {
                                                                //Return Date
                                                                cell = new PdfPCell(new Phrase(showBusinessTripDto.getDetail().get(i).getBit_return_date(), FONT_CELL));
                                                                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                                                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                                cell.setPaddingLeft(4f);
                                                                cell.setPaddingRight(4f);
                                                                cell.setPaddingTop(6f);
                                                                cell.setPaddingBottom(6f);
                                                                table.addCell(cell);
                                                                {
                                                                    //Transportation
                                                                    cell = new PdfPCell(new Phrase(showBusinessTripDto.getDetail().get(i).getTransportation_name(), FONT_CELL));
                                                                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                                    cell.setPaddingLeft(4f);
                                                                    cell.setPaddingRight(4f);
                                                                    cell.setPaddingTop(6f);
                                                                    cell.setPaddingBottom(6f);
                                                                    table.addCell(cell);
                                                                    {
                                                                        //Type
                                                                        String type = showBusinessTripDto.getDetail().get(i).getBit_type();
                                                                        // Type is recast to sentence case, so "DOMESTIC"
                                                                        // becomes "Domestic". Like the other recasing steps,
                                                                        // this needs a non-null, non-empty value, or the PDF
                                                                        // build fails.
                                                                        type = type.toLowerCase();
                                                                        type = type.substring(0,1).toUpperCase() + type.substring(1);
                                                                        cell = new PdfPCell(new Phrase(type, FONT_CELL));
                                                                        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                                                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                                        cell.setPaddingLeft(4f);
                                                                        cell.setPaddingRight(4f);
                                                                        cell.setPaddingTop(6f);
                                                                        cell.setPaddingBottom(6f);
                                                                        table.addCell(cell);
                                                                    }

                                                                }

                                                            }

                                                        }

                                                    }
                                                }

                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        return table;
    }

    /**
     * Approval history: an outer single-column table. Its first row is a five-column header table;
     * its second row is either a five-column body with one row per approver or a single full-width
     * "No Data Available" cell. Header and body are separate tables with the same 1:2:2:2:2
     * widths, which is what lines their columns up. No header row is set here, so unlike the
     * detail table the header is not repeated after a page break.
     */
    private static PdfPTable createHistoryTable(ShowBusinessTripResponse showBusinessTripDto) throws DocumentException {
        PdfPCell cell;
        final PdfPTable table;
        PdfPTable subTable;
        {
            //outer table
            table = new PdfPTable(1);
            table.setWidthPercentage(100);
            table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            BaseColor headBgColor = new BaseColor(221,221,221);
            {
                subTable = new PdfPTable(5);
                subTable.setWidthPercentage(100);
                // Relative widths sum to 9, giving "No" about 11% and each other column about 22%.
                subTable.setWidths(new float[]{1, 2, 2, 2, 2});
                subTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
                subTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

                cell = new PdfPCell(new Phrase("No", FONT_COLUMN_2));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setBackgroundColor(headBgColor);
                cell.setPadding(12f);
                subTable.addCell(cell);
                {
                    cell = new PdfPCell(new Phrase("Name", FONT_COLUMN_2));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBackgroundColor(headBgColor);
                    cell.setPadding(12f);
                    subTable.addCell(cell);
                    {
                        cell = new PdfPCell(new Phrase("Approval Date", FONT_COLUMN_2));
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setBackgroundColor(headBgColor);
                        cell.setPadding(12f);
                        subTable.addCell(cell);
                        {
                            cell = new PdfPCell(new Phrase("Status", FONT_COLUMN_2));
                            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            cell.setBackgroundColor(headBgColor);
                            cell.setPadding(12f);
                            subTable.addCell(cell);
                            {
                                cell = new PdfPCell(new Phrase("Remark", FONT_COLUMN_2));
                                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                cell.setBackgroundColor(headBgColor);
                                cell.setPadding(12f);
                                subTable.addCell(cell);
                            }
                        }
                    }
                }
            }
            cell = new PdfPCell(subTable);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);
            {
                subTable = new PdfPTable(5);
                subTable.setWidthPercentage(100);
                subTable.setWidths(new float[]{1, 2, 2, 2, 2});
                subTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
                subTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

                // One-column table used only for the empty case; its single relative width spans
                // the full row.
                PdfPTable subTable2 = new PdfPTable(1);
                subTable2.setWidthPercentage(100);
                subTable2.setWidths(new float[]{9});
                subTable2.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
                subTable2.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

                // Both branches add exactly one more row to the outer table, so the section always
                // has the header plus either the approver rows or the placeholder.
                if (showBusinessTripDto.getApprover().size()>0){

                    for (int i = 0; i < showBusinessTripDto.getApprover().size(); i++){

                        //no
                        cell = new PdfPCell(new Phrase((i + 1) + "", FONT_CELL));
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setPaddingLeft(4f);
                        cell.setPaddingRight(4f);
                        cell.setPaddingTop(6f);
                        cell.setPaddingBottom(6f);
                        subTable.addCell(cell);
                        {
                            //Name
                            cell = new PdfPCell(new Phrase(showBusinessTripDto.getApprover().get(i).getName(), FONT_CELL));
                            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            cell.setPaddingLeft(4f);
                            cell.setPaddingRight(4f);
                            cell.setPaddingTop(6f);
                            cell.setPaddingBottom(6f);
                            subTable.addCell(cell);
                            {
                                //Date
                                final String date = showBusinessTripDto.getApprover().get(i).getApproved_date();
                                // approved_date is read with yyyy-MM-dd HH:mm:ss and displayed
                                // with EEE, dd MMM yyyy, so only the day appears in the cell.
                                final String parsedDate = DateUtils.INSTANCE.parse(date, "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy");
                                cell = new PdfPCell(new Phrase(parsedDate, FONT_CELL));
                                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                cell.setPaddingLeft(4f);
                                cell.setPaddingRight(4f);
                                cell.setPaddingTop(6f);
                                cell.setPaddingBottom(6f);
                                subTable.addCell(cell);
                                {
                                    //Status
                                    final int status = showBusinessTripDto.getApprover().get(i).getApproved_status();
                                    // Maps the numeric status to a label: 0 Rejected, 3 Approved,
                                    // 4 Need Revision, 5 Verified, 6 Waiting Verification, 7
                                    // Pending Approval. Any other value, such as 1, 2 or a
                                    // negative number, shows "Pending". A new status needs its own
                                    // branch before the final else.
                                    String statusString;
                                    if (status == 0){
                                        statusString = "Rejected";
                                    } else if(status == 3) {
                                        statusString = "Approved";
                                    } else if(status == 4){
                                        statusString = "Need Revision";
                                    } else if(status == 5){
                                        statusString = "Verified";
                                    } else if(status == 6){
                                        statusString = "Waiting Verification";
                                    }else if(status == 7){
                                        statusString = "Pending Approval";
                                    } else{
                                        statusString = "Pending";
                                    }
                                    cell = new PdfPCell(new Phrase(statusString, FONT_CELL));
                                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                    cell.setPaddingLeft(4f);
                                    cell.setPaddingRight(4f);
                                    cell.setPaddingTop(6f);
                                    cell.setPaddingBottom(6f);
                                    subTable.addCell(cell);
                                    {

                                        //Remark
                                        cell = new PdfPCell(new Phrase(showBusinessTripDto.getApprover().get(i).getApproved_note(), FONT_CELL));
                                        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                        cell.setPaddingLeft(4f);
                                        cell.setPaddingRight(4f);
                                        cell.setPaddingTop(6f);
                                        cell.setPaddingBottom(6f);
                                        subTable.addCell(cell);

                                    }
                                }
                            }
                        }

                    }

                    // The body table is wrapped and added only after the loop, so all approver
                    // rows enter the outer table as one nested table.
                    cell = new PdfPCell(subTable);
                    cell.setBorder(Rectangle.NO_BORDER);
                    table.addCell(cell);

                }else{
                    // The placeholder is centred in FONT_CELL and spans the full width because it
                    // sits in the one-column subTable2 rather than the five-column body.
                    cell = new PdfPCell(new Phrase("No Data Available", FONT_CELL));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setPaddingLeft(4f);
                    cell.setPaddingRight(4f);
                    cell.setPaddingTop(6f);
                    cell.setPaddingBottom(6f);
                    subTable2.addCell(cell);

                    cell = new PdfPCell(subTable2);
                    cell.setBorder(Rectangle.NO_BORDER);
                    table.addCell(cell);
                }

            }
        }
        return table;
    }

    /**
     * Writes the whole PDF to savePath in a fixed order: heading, summary, detail, allowance,
     * verification, approval history, then the print-by/print-date box. The parent directory is
     * created when missing. Any exception stops the build and propagates to the caller, and the
     * callback is then not called.
     */
    public static void createPdf(@NonNull Context context, OnDocumentClose callBack, ShowBusinessTripResponse showBusinessTripDto, @NonNull String savePath, boolean portrait) throws Exception {
        // Only the empty string is rejected here, with a NullPointerException thrown before any
        // file work. @NonNull is not checked at runtime, but a null path makes equals throw the
        // same exception type.
        if (savePath.equals("")) {
            throw new NullPointerException("PDF File Name can't be null or blank. PDF File can't be created");
        }

        File file = new File(savePath);
        // mkdirs creates every missing parent directory. Its boolean result is not checked, so an
        // unusable directory shows up as an exception when the FileOutputStream below is opened.
        file.getParentFile().mkdirs();
        // An existing file at the path is removed, then the calling thread sleeps 50 ms before the
        // path is opened again for writing. Because the whole build blocks the caller, createPdf
        // belongs on a background thread.
        if (file.exists()) {
            file.delete();
            Thread.sleep(50);
        }

        Document document = new Document();
        // Document.setMargins takes left, right, top and bottom, so the sides get 24 pt and top
        // and bottom 32 pt. On portrait A4 (595 x 842 pt) that leaves a 547 x 778 pt text area,
        // the width every 100% table fills.
        document.setMargins(24f, 24f, 32f, 32f);
        // PageSize.A4.rotate() swaps width and height, giving an 842 pt wide landscape page. All
        // tables are set to 100% width, so they simply become wider.
        document.setPageSize(portrait ? PageSize.A4 : PageSize.A4.rotate());
        FileOutputStream outputStream = new FileOutputStream(savePath);
        // getInstance binds the writer to both the document and the stream, and must run before
        // document.open.
        PdfWriter writer = PdfWriter.getInstance(document, outputStream);
        // From here on, any exception from a builder reaches the catch below. Exceptions from
        // FileOutputStream or getInstance above occur before this try and do not pass through that
        // cleanup.
        try {
            writer.setFullCompression();
            // The PageNumeration instance is registered as the page event handler before open, so
            // it is in place from the first page.
            writer.setPageEvent(new PageNumeration());
            document.open();

            setMetaData(document);

            // Section order here is the page order of the output. Each section is a heading from
            // addTitle followed by its table, with one or two blank lines before the next heading.
            final String menuTitle = "Business Trip";
            addTitle(context, document, menuTitle);
            // The summary goes directly under the first heading, with no blank line between them.
            addContent(context, document, showBusinessTripDto);
            addEmptyLine(document, 1);
            addTitle(context, document, "Detail");
            document.add(createDetailTable(showBusinessTripDto));
            addEmptyLine(document,2);
            addTitle(context, document, "Allowance");
            document.add(createAllowanceTable(showBusinessTripDto));
            addEmptyLine(document, 2);
            addTitle(context, document, "Business Trip Request Verifcation");
            // The verification and approval sections always render, showing a "No Data Available"
            // row when their lists are empty.
            document.add(createVerificationTable(showBusinessTripDto));
            addEmptyLine(document,2);
            addTitle(context, document, "Approval History");
            document.add(createHistoryTable(showBusinessTripDto));
            addEmptyLine(document,1);
            // The print-by/print-date box comes last, one blank line after the approval history.
            document.add(createSignBox(showBusinessTripDto));
        } catch (Exception e) {
            // Failure path: the stream is closed (any exception from closing is ignored) to
            // release the file before the partial file is deleted. The original exception is then
            // rethrown unchanged, and document.close and the callback are skipped.
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
            file.delete();
            throw e;
        }

        // Closing the document flushes the remaining content and the PDF structure to the stream;
        // the file is complete only after this call.
        document.close();
        try {
            // writer.close is attempted separately, and any exception it throws is caught without
            // being rethrown, so the callback still runs.
            writer.close();
        }catch (Exception e){
            String message = "Error While Closing pdfWriter : " + e.toString();
        }

        // notify the caller, if any
        if (callBack != null){
            // The callback is optional. When present, it receives the File built from savePath
            // after the document has been closed, on the same thread that called createPdf.
            callBack.onPDFDocumentClose(file);
        }
    }

    /**
     * Footer box: a borderless two-column row, wrapped in an outer single-column table with 4 pt
     * padding. The left cell shows "Print By : " plus the full name from PrefsHelperB; the right
     * cell shows "Print Date : " plus the device's current time. The response parameter is not
     * read, so this part depends only on stored preferences and the clock.
     */
    private static PdfPTable createSignBox(ShowBusinessTripResponse showBusinessTripDto) throws DocumentException {
        PdfPTable table,tmptable;

        table = new PdfPTable(1);
        table.setWidthPercentage(100);
        table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

        tmptable = new PdfPTable(2);
        tmptable.setWidthPercentage(100);
        // Equal widths 1:1 split the row in half, about 273 pt per side on portrait A4.
        tmptable.setWidths(new float[]{1,1});
        tmptable.getDefaultCell().setBorder(Rectangle.NO_BORDER);


        // A null stored name is concatenated as the text "null".
        final String printByText = "Print By : "+ PrefsHelperB.INSTANCE.getUserFullname();
        PdfPCell cell = new PdfPCell(new Phrase(printByText, FONT_COLUMN));
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setBorder(Rectangle.NO_BORDER);
        tmptable.addCell(cell);

        // The pattern dd MMM yyyy HH:mm:ss includes the time to the second. No Locale is given, so
        // the month abbreviation follows the device's default locale, and the time zone is the
        // device default.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        Date d = new Date();
        String printDateText = "Print Date : "+sdf.format(d);
        cell = new PdfPCell(new Phrase(printDateText, FONT_COLUMN));
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setBorder(Rectangle.NO_BORDER);
        tmptable.addCell(cell);

        // The 4 pt padding on this wrapper cell insets both lines slightly from the edges of the
        // outer table.
        cell = new PdfPCell(tmptable);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(4f);
        table.addCell(cell);

        return table;
    }

    /**
     * Verification list with the same layout as createHistoryTable and the header labels No, Name,
     * Approval Date, Status and Remark. Its rows come from getData().getVerify_data(): the
     * verifier's name, the created_at day, the status in sentence case and the remark. An empty
     * list gives the single "No Data Available" cell instead of body rows.
     */
    private static PdfPTable createVerificationTable(ShowBusinessTripResponse showBusinessTripDto) throws DocumentException{

        //verification table
        PdfPCell cell;
        final PdfPTable table;
        PdfPTable subTable;
        {
            //outer table
            table = new PdfPTable(1);
            table.setWidthPercentage(100);
            table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
            BaseColor headBgColor = new BaseColor(221,221,221);
            {
                subTable = new PdfPTable(5);
                subTable.setWidthPercentage(100);
                subTable.setWidths(new float[]{1, 2, 2, 2, 2});
                subTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
                subTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

                cell = new PdfPCell(new Phrase("No", FONT_COLUMN_2));
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setBackgroundColor(headBgColor);
                cell.setPadding(12f);
                subTable.addCell(cell);
                {
                    cell = new PdfPCell(new Phrase("Name", FONT_COLUMN_2));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBackgroundColor(headBgColor);
                    cell.setPadding(12f);
                    subTable.addCell(cell);
                    {
                        cell = new PdfPCell(new Phrase("Approval Date", FONT_COLUMN_2));
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setBackgroundColor(headBgColor);
                        cell.setPadding(12f);
                        subTable.addCell(cell);
                        {
                            cell = new PdfPCell(new Phrase("Status", FONT_COLUMN_2));
                            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            cell.setBackgroundColor(headBgColor);
                            cell.setPadding(12f);
                            subTable.addCell(cell);
                            {
                                cell = new PdfPCell(new Phrase("Remark", FONT_COLUMN_2));
                                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                cell.setBackgroundColor(headBgColor);
                                cell.setPadding(12f);
                                subTable.addCell(cell);
                            }
                        }
                    }
                }
            }
            cell = new PdfPCell(subTable);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);
            {
                subTable = new PdfPTable(5);
                subTable.setWidthPercentage(100);
                subTable.setWidths(new float[]{1, 2, 2, 2, 2});
                subTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
                subTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

                PdfPTable subTable2 = new PdfPTable(1);
                subTable2.setWidthPercentage(100);
                subTable2.setWidths(new float[]{9});
                subTable2.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
                subTable2.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

                // addContent reads this same list for its verification date row, so both sections
                // see the same entries in the same order.
                if (showBusinessTripDto.getData().getVerify_data().size()>0){

                    for (int i = 0; i < showBusinessTripDto.getData().getVerify_data().size(); i++){

                        //no
                        cell = new PdfPCell(new Phrase((i + 1) + "", FONT_CELL));
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setPaddingLeft(4f);
                        cell.setPaddingRight(4f);
                        cell.setPaddingTop(6f);
                        cell.setPaddingBottom(6f);
                        subTable.addCell(cell);
                        {
                            //Name
                            cell = new PdfPCell(new Phrase(showBusinessTripDto.getData().getVerify_data().get(i).getU_name(), FONT_CELL));
                            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            cell.setPaddingLeft(4f);
                            cell.setPaddingRight(4f);
                            cell.setPaddingTop(6f);
                            cell.setPaddingBottom(6f);
                            subTable.addCell(cell);
                            {
                                //Date
                                final String date = showBusinessTripDto.getData().getVerify_data().get(i).getCreated_at();
                                // created_at uses the same yyyy-MM-dd HH:mm:ss input pattern as
                                // the approval dates, and only the day is displayed.
                                final String parsedDate = DateUtils.INSTANCE.parse(date, "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy");
                                cell = new PdfPCell(new Phrase(parsedDate, FONT_CELL));
                                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                cell.setPaddingLeft(4f);
                                cell.setPaddingRight(4f);
                                cell.setPaddingTop(6f);
                                cell.setPaddingBottom(6f);
                                subTable.addCell(cell);
                                {
                                    //Status
                                    final String status = showBusinessTripDto.getData().getVerify_data().get(i).getStatus();
                                    final String create_status = status.toLowerCase();
                                    // The status is shown in sentence case, so "VERIFIED" becomes
                                    // "Verified". Unlike the history table there is no
                                    // code-to-label mapping; any status string prints after
                                    // recasing, and an empty one throws in substring.
                                    final String format_status = create_status.substring(0,1).toUpperCase() + create_status.substring(1);
                                    cell = new PdfPCell(new Phrase(format_status, FONT_CELL));
                                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                    cell.setPaddingLeft(4f);
                                    cell.setPaddingRight(4f);
                                    cell.setPaddingTop(6f);
                                    cell.setPaddingBottom(6f);
                                    subTable.addCell(cell);
                                    {

                                        //Remark
                                        cell = new PdfPCell(new Phrase(showBusinessTripDto.getData().getVerify_data().get(i).getRemark(), FONT_CELL));
                                        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                        cell.setPaddingLeft(4f);
                                        cell.setPaddingRight(4f);
                                        cell.setPaddingTop(6f);
                                        cell.setPaddingBottom(6f);
                                        subTable.addCell(cell);

                                    }
                                }
                            }
                        }

                    }

                    cell = new PdfPCell(subTable);
                    cell.setBorder(Rectangle.NO_BORDER);
                    table.addCell(cell);

                }else{
                    cell = new PdfPCell(new Phrase("No Data Available", FONT_CELL));
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setPaddingLeft(4f);
                    cell.setPaddingRight(4f);
                    cell.setPaddingTop(6f);
                    cell.setPaddingBottom(6f);
                    subTable2.addCell(cell);

                    cell = new PdfPCell(subTable2);
                    cell.setBorder(Rectangle.NO_BORDER);
                    table.addCell(cell);
                }

            }
        }
        return table;

    }

    /**
     * Sets the document info on each generated PDF. addCreationDate stamps the time of the call,
     * while the author, creator and a custom "Developer" header entry carry fixed text that does
     * not depend on the trip.
     */
    private static void setMetaData(Document document) {
        document.addCreationDate();
        document.addAuthor("Acme Software");
        document.addCreator("Acme Software");
        document.addHeader("Developer", "Acme Software");
    }

    /**
     * Callback through which createPdf hands back the finished file once the document and writer
     * have been closed.
     */
    public interface OnDocumentClose {
        void onPDFDocumentClose(File file);
    }

}
