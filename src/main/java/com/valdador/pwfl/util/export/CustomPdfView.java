/*
 * Exports a displaytag table to a landscape A4 PDF with a page number centred in the footer. It
 * can also add a header on every page showing a description, the user's full name and the export
 * time. The table model's properties switch the header on and supply its text. The header itself
 * is drawn by a HeaderAndFooter page event. Any failure during export is rethrown as a displaytag
 * JSP exception.
 */
package com.valdador.pwfl.util.export;

import com.lowagie.text.Document;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.OutputStream;

import javax.servlet.jsp.JspException;

import org.displaytag.Messages;
import org.displaytag.exception.BaseNestableJspTagException;
import org.displaytag.exception.SeverityEnum;
import org.displaytag.export.PdfView;

/**
 * Rozszerzenie klasy DisplayTag odpowiedzialnej za generowanie plików PDF
 * o numerowanie stron i opcjonalny nagłówek na każdej stronie
 */
public class CustomPdfView extends PdfView {

    @Override
    public void doExport(OutputStream out) throws JspException {
        try {
            this.initTable();
            // Landscape A4 with 60-point side margins and 40-point top and bottom margins;
            // HeaderAndFooter draws its header 35 points above the content, inside the 40-point
            // top margin.
            Document document = new Document(PageSize.A4.rotate(), 60, 60, 40, 40);
            document.addCreationDate();

            // The numbered flag makes the footer print the page number after the empty phrase, so
            // the footer shows only the number.
            HeaderFooter footer = new HeaderFooter(new Phrase("", this.smallFont), true);
            footer.setBorder(Rectangle.NO_BORDER);
            footer.setAlignment(Image.ALIGN_CENTER);

            PdfWriter writer = PdfWriter.getInstance(document, out);

            // Boolean.valueOf yields true only for "true" in any letter case; a missing property
            // gives false and no header.
            boolean includeHeader = Boolean.valueOf(this.model.getProperties().getProperty("export.pdf.includeHeader"));
            if (includeHeader) {
                String description = this.model.getProperties().getProperty("export.pdf.description");
                String userName = this.model.getProperties().getProperty("export.pdf.user");
                userName = getFullUserName(userName);
                // The page event is registered before document.open so that it fires at the end of
                // every page, including the first.
                writer.setPageEvent(new HeaderAndFooter(description, userName, document, this.smallFont));
            }

            // The footer is also set before open, so the first page already carries it.
            document.setFooter(footer);

            // generatePDFTable fills tablePDF from the model; it must run before the table is
            // added to the document.
            this.generatePDFTable();

            document.open();
            document.add(this.tablePDF);
            document.close();
        } catch (Exception e) {
            // PdfGenerationException is a JspException subtype, so any failure fits the method's
            // throws clause.
            throw new PdfGenerationException(e);
        }
    }

    /**
     * Znajduje nazwę pełną (imię i nazwisko) dla podanego loginu
     *
     * @param idUser login użytkownika
     * @return nazwa pełna wraz z loginem lub null, gdy użytkownik nie istnieje
     */
    public String getFullUserName(String idUser) {
        User user = ServiceFactory.getUserService().getUser(idUser);
        if (user == null) {
            return null;
        }
        // A full name F and a login L give "F (L)"; an unknown login gives null instead.
        return user.getFullName() + " (" + idUser + ")";
    }

    static class PdfGenerationException extends BaseNestableJspTagException {

        private static final long serialVersionUID = 899149338534L;

        public PdfGenerationException(Throwable cause) {
            // The message is taken from displaytag's resource bundle, and PdfView is named as the
            // source class.
            super(PdfView.class, Messages.getString("PdfView.errorexporting"), cause);
        }

        /**
         * @see org.displaytag.exception.BaseNestableJspTagException#getSeverity()
         * @return SeverityEnum
         */
        public SeverityEnum getSeverity() {
            return SeverityEnum.ERROR;
        }
    }
}
