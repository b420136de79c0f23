/*
 * Renders a parsed report as a PDF with iText and stores it as a workflow file.
 * addFileFromXMLTemplate gathers data from a Shark process and its activity and reads the template
 * file named by a DocumentTemplateTable row. It hands both to ReportParser, renders the result
 * through createRaport into a temporary file and passes that file to FileSaver. createRaport
 * writes a centered title, then tables with a header and footer, or Code39 barcodes. As a
 * page-event helper the class stamps a "page X/Y" label in the top margin: onOpenDocument creates
 * a template, onEndPage draws "X/" and places the template, and onCloseDocument fills in the total
 * once it is known. Page geometry is kept in points, while the margin getters and setters work in
 * centimetres.
 */
package com.talrarex.util.PlusReportGenerator;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.i18n.I18N;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.TempFile;
import com.valdador.pwfl.util.exception.ServiceException;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

public class ReportGenerator extends PdfPageEventHelper{

    public static Logger log = Logger.getLogger(ReportGenerator.class);
    /**
     * When true, the stored file is linked to the process and activity passed to
     * addFileFromXMLTemplate; when false it is stored without a process or activity id.
     */
    private boolean attachToProcess = true;
    private Rectangle pageSize;
    /**
     * Margins are held in points, as Document expects; the public accessors convert to and from
     * centimetres.
     */
    private float marginLeft;
    private float marginRight;
    private float marginTop;
    private float marginBottom;
    /**
     * Created for each document in onOpenDocument and written once in onCloseDocument; every
     * page's header references this same template, so all pages show the final page count.
     */
    private PdfTemplate pdfTemplate;
    private BaseFont fontType;
    private float fontSize;
    private Color fontColor;
    private Font font;

    //Domyslne ustawienia generatora PDF
    public ReportGenerator()
    {
         // Defaults are A4 with 1 cm margins (about 28.35 pt each) and 9 pt black Helvetica in the
         // Cp1250 encoding, not embedded. If font creation throws, the error is only logged: page
         // size and margins are already set, but fontType and font stay null.
         try 
         {
           pageSize = PageSize.A4;

           marginLeft = convertCmToPoints(1);
           marginRight = convertCmToPoints(1);
           marginTop = convertCmToPoints(1);
           marginBottom = convertCmToPoints(1);

           fontType = BaseFont.createFont("Helvetica", "Cp1250",false);
           fontSize=9;
           fontColor=new Color(0,0,0);
           font = new Font(fontType, fontSize, Font.NORMAL, fontColor);

         }
         catch (Exception ex) {
           log.error(ex.getMessage(),ex);
         }
    }

    public BaseFont getFontType() {
        return fontType;
    }

    public void setFontType(BaseFont fontType) {
        this.fontType = fontType;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public Color getFontColor() {
        return fontColor;
    }

    public void setFontColor(Color fontColor) {
        this.fontColor = fontColor;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Rectangle getPageSize() {
        return pageSize;
    }

    /**Ustawia format strony raportu
     *@param pageSize Format strony
     */
    public void setPageSize(Rectangle pageSize) {
        this.pageSize = pageSize;
    }

    public double getMarginLeft() {
        return convertPointsToCm(marginLeft);
    }

    /**Ustawia margines lewy (wartość w cm)
     *@param marginLeft Margines lewy w cm
     */
    public void setMarginLeft(double marginLeft) {
        // The value is converted at once, so getMarginLeft returns it after a round trip through
        // float, e.g. 2.0 cm is stored as about 56.69 pt and reads back as approximately 2.0.
        this.marginLeft = convertCmToPoints(marginLeft);
    }

    public double getMarginRight() {
        return convertPointsToCm(marginRight);
    }

    /**Ustawia margines prawy (wartość w cm)
     *@param marginRight Margines prawy w cm
     */
    public void setMarginRight(double marginRight) {
        this.marginRight = convertCmToPoints(marginRight);
    }

    public double getMarginTop() {
        return convertPointsToCm(marginTop);
    }

    /**Ustawia margines gorny (wartość w cm)
     *@param marginTop Margines gorny w cm
     */
    public void setMarginTop(double marginTop) {
        this.marginTop = convertCmToPoints(marginTop);
    }

    public double getMarginBottom() {
        return convertPointsToCm(marginBottom);
    }

    /**Ustawia margines dolny (wartość w cm)
     *@param marginBottom Margines dolny w cm
     */
    public void setMarginBottom(double marginBottom) {
        this.marginBottom = convertCmToPoints(marginBottom);
    }

    /**Przelicza wartość parametru z cm na punkty
     *@param sizeInCm Wartosc w cm
     *@return Wartosc przeliczona na punkty
     */

    public static final float convertCmToPoints(double sizeInCm)
    {
        // One inch is 2.54 cm and 72 points, so 1 cm gives 1 / 2.54 * 72 ≈ 28.35 pt, and A4's 21
        // cm width gives about 595 pt.
        Double  calculate = sizeInCm / 2.54 * 72;
        return calculate.floatValue();
    }


    /**Przelicza wartość parametru z punktow na cm
     *@param sizeInPoints Wartosc w punktach
     *@return Wartosc przeliczona na cm
     */

    public static final double convertPointsToCm(float sizeInPoints)
    {
        // Inverse of convertCmToPoints, e.g. 28.35 pt / 72 * 2.54 ≈ 1.0 cm; the division by 72 is
        // done in float before widening, so results carry float precision.
        Double calculate = new Double(sizeInPoints / 72F * 2.54);
        return calculate;
    }

    public void onOpenDocument(PdfWriter writer, Document document)
    {
        // The template is a placeholder for the total page count, which is unknown until the
        // document closes; pages reference it now and its content is written later.
        pdfTemplate = writer.getDirectContent().createTemplate(100,100);  
        // The bounding box starts at -20 so glyphs drawn around the template's origin, such as
        // descenders below the baseline, are not clipped.
        pdfTemplate.setBoundingBox(new Rectangle(-20, -20, 100, 100));  
    }

    public void onCloseDocument(PdfWriter writer, Document document)
    {
        pdfTemplate.beginText();
        pdfTemplate.setFontAndSize(fontType, fontSize-1);
        pdfTemplate.setTextMatrix(0,0);
        // When the document closes, the writer's page number already points one past the last
        // page, so subtracting 1 gives the total, e.g. 3 after a three-page report.
        pdfTemplate.showText("" + (writer.getPageNumber() - 1));
        pdfTemplate.endText();
    }

    public void onEndPage(PdfWriter writer, Document document)
    {
        // The label text is looked up for the current locale on every page.
        I18N oMessage = new I18N(LocaleContextHolder.getLocale());
        
        PdfContentByte cb = writer.getDirectContent();

        cb.saveState();

        // Numer strony "Strona X/", liczba stron uzupelniana w szablonie przy zamknieciu dokumentu
        String text = "" + oMessage.getString("Strona") + " " + writer.getPageNumber() + "/";

        // The label is right-aligned, so its width at one point below the body size (8 pt with
        // defaults) decides where it starts.
        float textSize = fontType.getWidthPoint(text, fontSize-1);
        // The baseline sits 2 points above the top margin line, so the header is drawn in the
        // margin area above the body.
        float textBase = document.top() + 2;

        cb.beginText();
        cb.setFontAndSize(fontType, fontSize-1);  
        // The width of one "0" is reserved to the right of "X/" for the total: the label ends at
        // right() - adjust and the template is placed there, so a one-digit total ends near the
        // right margin and longer totals extend into the margin.
        float adjust = fontType.getWidthPoint("0", fontSize-1);
        cb.setTextMatrix(document.right() - textSize - adjust, textBase);  
        cb.showText(text);  
        cb.endText();  
        cb.addTemplate(pdfTemplate, document.right()-adjust, textBase);  
        // saveState and restoreState keep the font and text state set here from carrying over into
        // content drawn afterwards.
        cb.restoreState();
    }

    /**
     * Tworzy i zapisuje raport do strumienia wyjscia
     *@param reportParsedData Dane do wyświetlenia w raporcie
     *@param fileOutputStream Strumien wyjscia
     */
    public void createRaport(ReportParsedData reportParsedData, OutputStream fileOutputStream) throws DocumentException{

        try 
        {
            // The list must not be null; a null list throws NullPointerException, which is logged
            // and rethrown like any other failure.
            List<ReportElement> reportElements = reportParsedData.getElementList();
            
            // With an empty element list no Document is opened, so nothing at all is written to
            // the stream, not even an empty PDF.
            if(reportElements.size()>0)
            {
                                
                Document document = new Document(pageSize,marginLeft,marginRight, marginTop,marginBottom);

                PdfWriter pdfWriter = PdfWriter.getInstance(document, fileOutputStream);
                // The page-event handler is a new instance with default settings, so page
                // numbering uses the default 9 pt Helvetica and that instance's own template,
                // whatever setters were called on this one.
                pdfWriter.setPageEvent(new ReportGenerator()); 
                // The writer is bound to the document before it is opened, so all added content
                // goes to fileOutputStream.
                document.open();

                //Wstawiam tytuł dokumentu
                Paragraph documentTitle = new Paragraph(reportParsedData.getSTitle(),new Font(fontType, fontSize+4, Font.BOLD, fontColor) );
                // The title is bold and 4 points larger than the body font, 13 pt with defaults.
                documentTitle.setAlignment(Element.ALIGN_CENTER);
                documentTitle.setSpacingAfter(10); //10 pkt odstepu
                document.add(documentTitle);
                
                
                // Only TABLE elements are rendered and all others are skipped. A blank subtype
                // means a table with a header and footer; a non-blank subtype means the header
                // text is drawn as a barcode.
                for (int i = 0; i < reportElements.size(); i++) 
                {
                    if(reportElements.get(i).getType().compareTo(ReportElementType.TABLE)==0)
                    {
                        if(StringUtils.isBlank(reportElements.get(i).getSubType()))
                        {
                            //Wstawiam nagłówek
                            Paragraph erg= new Paragraph(reportElements.get(i).getHeader(),font);
                            erg.setAlignment(Element.ALIGN_CENTER);
                            erg.setSpacingBefore(1);
                            erg.setSpacingAfter(1);
                            document.add(erg);
                            

                            //Wstawiam właściwą tabele
                            document.add((PdfPTable)(reportElements.get(i).getElement()));

                            //Wstawiam stopke
                            Paragraph footer= new Paragraph(reportElements.get(i).getFooter(),font);
                            footer.setAlignment(Element.ALIGN_CENTER);
                            document.add(footer);
                        }else if(!StringUtils.isBlank(reportElements.get(i).getSubType()))
                        {
                            //Tworzy kod kreskowy Code39 z danych
                            PdfContentByte cb = pdfWriter.getDirectContent();
                   
                            Barcode39 code39 = new Barcode39();
                            code39.setCode(reportElements.get(i).getHeader());
                            // Start/stop asterisks are shown in the human-readable text, bars are
                            // 40 pt tall, the narrow bar is 1.1 pt wide and wide bars are 4 times
                            // that.
                            code39.setStartStopText(true);
                            code39.setBarHeight(40);
                            code39.setX(1.1f);

                            code39.setN(4);

                            // Null bar and text colours leave the barcode in the default black;
                            // the image is added inline, so it flows with the document instead of
                            // sitting at a fixed position.
                            Image image39 = code39.createImageWithBarcode(cb, null, null);
                            document.add(image39); 
                        }
                    }
                }
                            
                // Closing triggers onCloseDocument, which writes the page total, and finishes the
                // PDF; an exception earlier in the loop skips this and propagates to the caller.
                document.close();
                    
            }
           
        } 
        catch (Exception ex) {
           // The error is logged here and then rethrown, so callers still see the failure.
           log.error(ex.getMessage(),ex);
           throw ex;
        }

        
    }
    
    public long addFileFromXMLTemplate(SharkTransaction t, String processId, String activityId, Long dcId, Long templateId, String description, Map<String,Map<String,Object>> mapAdditionalSourcesMap, String userName )throws IOException,Exception
    {
        // Uses portrait A4.
        return addFileFromXMLTemplate(t, processId, activityId, dcId, templateId, description, mapAdditionalSourcesMap, userName, false);
    }

    public long addFileFromXMLTemplate(
        SharkTransaction t, String processId, String activityId, Long dcId, Long templateId, String description, 
        Map<String,Map<String,Object>> mapAdditionalSourcesMap, String userName, boolean horizontalOrientation)throws IOException,Exception
    {
        // Admin credentials come from the engine's SchedulerToolAgent properties with every double
        // quote removed, so quoted values are used without their quotes; a missing property throws
        // NullPointerException at replaceAll.
        String username = Shark.getInstance().getProperties()
                .getProperty("SchedulerToolAgent.sharkUsername")
                .replaceAll("[\"]", "");
        String password = Shark.getInstance().getProperties()
                .getProperty("SchedulerToolAgent.sharkPassword")
                .replaceAll("[\"]", "");
        
        ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();        
        // The admin connection is held only while the extended attributes, process and activity
        // are fetched; it is closed before the contexts are read.
        ea.connect(t, username, password, "KlientTestowy", null);
        // pobieram parametry
        String[][] ValName = Shark.getInstance().getAdminInterface().getAdminMisc().getActivitiesExtendedAttributeNameValuePairs(t, processId, activityId);
        
        //Mapa parametrow
        HashMap<String, String> hmVariable = new HashMap<String, String>();
        
        //wrzucam pobrana z Enhydry tablice do HashMap
        for (int j = 0; j < ValName.length; j++)
        {
            // Each row of the attribute array is a name/value pair; a repeated name keeps its last
            // value.
            hmVariable.put(ValName[j][0], ValName[j][1]);
        }
                
        WfProcess wfProcess = ea.getProcess( t, processId);
        WfActivity wfActivity = ea.getActivity(t, processId, activityId);
        ea.disconnect(t);
        
        //pobieram kontekst procesu
        Map<String,Object> activityContextMap = wfActivity.process_context(t);
        // Two maps are taken: the activity's own context and the context of the process that
        // contains it.
        Map<String,Object> processContextMap = wfActivity.container(t).process_context(t);
        
        //mapa dla kontekstu activity
        Map<String,Object> reportContextMap = new HashMap<String,Object>();

        //iteruje po wszystkich mapach
        for(Map.Entry<String, Object> entry : activityContextMap.entrySet())
        {
            // Float and Double values are replaced by text with exactly two decimals and a dot
            // separator whatever the locale, e.g. 3.14159 becomes "3.14" and 2.5 becomes "2.50";
            // other values are copied unchanged. Only the activity map is formatted, and the
            // process map keeps its raw numbers.
            if( (entry.getValue() instanceof Float) || (entry.getValue() instanceof Double))
            {
                Double temp = ((Number)entry.getValue()).doubleValue();
                DecimalFormat df = new DecimalFormat ("0.00");
                DecimalFormatSymbols decimalFormatSymbols = 
                    DecimalFormatSymbols.getInstance(LocaleContextHolder.getLocale());
                decimalFormatSymbols.setDecimalSeparator('.');
                df.setDecimalFormatSymbols(decimalFormatSymbols);
                Object newValue = df.format(temp);
                reportContextMap.put(entry.getKey(), newValue);
                log.debug("Replace value: " + temp + " to: " + newValue);
            }
            else  
            {
                reportContextMap.put(entry.getKey(), entry.getValue());
            }              
        }
                       
        String sProcName = wfProcess.manager(t).name(t);
        // The manager's name yields the process definition id, which later selects the XPDL
        // package and its data fields.
        String sProcessDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessMgrProcDefId(t, sProcName);

        //Pobieram schemat
        String pdfSchema=hmVariable.get("PDF_SCHEMA");
        CustomService<DocumentTemplateTable, Long> dts =
                ServiceFactory.getCustomService(DocumentTemplateTable.class, Long.class);
        DocumentTemplateTable documentTemplate = dts.get(templateId);

        // A missing template id fails the whole call, as does an unreadable template file.
        if(documentTemplate == null) {
            throw new ServiceException("Nie można pobrać definicji szablonu o id:" + templateId);
        }

        String sPdfSchemePath = documentTemplate.getTemplatePath();

        //Wczytuje plik ze schematem PDF o podanej nazwie
        try {
            // The file is read as UTF-8 line by line, and each line is trimmed and ended with
            // "\n", so indentation and trailing blanks are lost; an empty file yields an empty
            // schema. Whatever pdfSchema held before is replaced.
            FileInputStream fis = new FileInputStream(sPdfSchemePath);
            try {
            BufferedInputStream bis = new BufferedInputStream(fis);
            BufferedReader reader = new BufferedReader(new InputStreamReader(bis,"UTF8"));

            String sLine = null;
            pdfSchema="";
            while ((sLine = reader.readLine()) != null)
            {
                sLine = sLine.trim() ;
                pdfSchema+=sLine+"\n";

            }
            } finally {
                // Closing the underlying stream in finally releases the file even when reading
                // fails.
                fis.close();
            }
        } 
        catch (FileNotFoundException e) 
        {
            log.error(e.getMessage(),e);
            // Reading errors fail the whole call, so no report is generated or stored.
            pdfSchema="";
            throw e;
        } 
        catch (IOException e) 
        {     
            pdfSchema="";
            log.error(e.getMessage(),e);
            throw e;
        }
          
        
        //Pobieramy nazwy wszystkich parametrów procesu
        org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sProcessDefId);
        // Each XPDL data field contributes its id mapped to its name; the map reaches the parser
        // as the "processVariableNames" source.
        WorkflowProcess wp = pack.getWorkflowProcess(sProcessDefId);

        Map<String,Object> processVariableIdNameMap = new HashMap<String,Object>();
        
        DataFields dataFields = wp.getDataFields();
        for (int no = 0; no < dataFields.size(); no++) 
        {
            DataField dataField = (DataField)dataFields.get(no);
            processVariableIdNameMap.put(dataField.getId(), dataField.getName());
        }        

        Map<String,Map<String,Object>> dataSourcesMap = new HashMap<String, Map<String,Object>>();        
        dataSourcesMap.put("activityContext", reportContextMap);
        dataSourcesMap.put("processContext", processContextMap);
        dataSourcesMap.put("processVariableNames", processVariableIdNameMap);
        // Extra sources are added last, so one using any of the three fixed keys replaces the
        // built-in map.
        if(mapAdditionalSourcesMap!=null)
            dataSourcesMap.putAll(mapAdditionalSourcesMap);

        //Parsuje schemat
        ReportParser reportParser = new ReportParser();
        ReportParsedData reportParsedData = reportParser.parsePdfSchema(dataSourcesMap, pdfSchema);

        //Tworze i zapisuje raport PDF
        ReportGenerator reportGenerator = new ReportGenerator();

        // Rendering uses a fresh generator with default margins and fonts; only the orientation is
        // chosen here, by rotating A4 to landscape.
        if(horizontalOrientation)
            reportGenerator.setPageSize(PageSize.A4.rotate());

        //Dodaje raport do Enhydry
        FileService fs =
            SpringContext.getBean(FileService.class);

        FileSaver saver = fs.getFileSaver();

        DocumentDefinition fd = new DocumentDefinition();
        fd.setDocumentClassId(dcId);
        fd.setFileName("pdf");
        fd.setDescription(description);
        fd.setUserName(userName);
        // The link is decided by this instance's flag, not by the rendering instance's.
        if(isAttachToProcess())
        {
            fd.setProcessId(processId);
            fd.setActivityId(activityId);
        }

        // The PDF is rendered into a temporary file first, because the saver takes its content as
        // an input stream.
        TempFile tmp = new TempFile();
        try
        {
            // A rendering error in createRaport fails the call, so no empty or partial file is
            // stored.
            OutputStream tmpOut = new FileOutputStream(tmp.getFile());
            try {
                reportGenerator.createRaport(reportParsedData, tmpOut);
            } finally {
                // The output is closed before the temporary file is reopened for reading, so the
                // saver gets the finished PDF.
                tmpOut.close();
            }
            fd.setInputStream(tmp.getInputStream());
            WfFile file = saver.addFile(fd);
            return file.getId();
        } finally
        {
            // The temporary file is deleted whether saving succeeds or throws.
            tmp.delete();
        }

        
    }

    /**
     * @return the attachToProcess
     */
    public boolean isAttachToProcess() {
        return attachToProcess;
    }

    /**
     * @param attachToProcess the attachToProcess to set
     */
    public void setAttachToProcess(boolean attachToProcess) {
        this.attachToProcess = attachToProcess;
    }
}
