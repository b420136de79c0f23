/*
 * Draws a three-column header (description, user, export time) at the top of each PDF page. The
 * row is built once in the constructor and redrawn unchanged by onEndPage.
 */
package com.valdador.pwfl.util.export;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Klasa odpowiedzialna za generowanie nagłówka na dokumentach PDF.
 */
public class HeaderAndFooter extends PdfPageEventHelper {
    /**
     * The three cells are added left, centre, right. The date is read once at construction, so
     * every page shows the same timestamp.
     */
    protected PdfPTable header = new PdfPTable(3);

    public HeaderAndFooter(String description, String user, Document document, Font font) {

        // writeSelectedRows needs an absolute width. It is set to the content width between the
        // document margins.
        header.setTotalWidth(document.right() - document.left());
        header.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
        // Top, left and right are disabled, so only the bottom border is drawn as an underline.
        header.getDefaultCell().disableBorderSide(PdfPCell.TOP);
        header.getDefaultCell().disableBorderSide(PdfPCell.LEFT);
        header.getDefaultCell().disableBorderSide(PdfPCell.RIGHT);
        header.getDefaultCell().setPaddingBottom(5);
        // Each add changes the default cell's alignment first, so the description is left-aligned,
        // the user centred and the date right-aligned.
        header.addCell(new Phrase(description, font));
        header.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
        header.addCell(new Phrase(user, font));
        header.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        header.addCell(new Phrase(this.getCurrentDate(), font));
    }

    public void onEndPage(PdfWriter writer, Document document) {
        PdfContentByte cb = writer.getDirectContent();
        // Rows 0 to -1 means all rows. The y position is 35 points above the content top, so the
        // header sits in the top margin.
        header.writeSelectedRows(0, -1, document.leftMargin(), document.top() + 35, cb);
    }

    private String getCurrentDate() {
        // Example output is "2024-03-05 14:07:09"; the time zone is the JVM default.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(Calendar.getInstance().getTime());
    }
}
