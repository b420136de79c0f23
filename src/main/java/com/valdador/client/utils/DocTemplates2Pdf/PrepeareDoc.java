/*
 * Fills a Word template and converts it to PDF with docx4j, optionally storing the PDF in the
 * document archive. prepeareWordDocument loads the .docx, appends rows to its tables, marshals the
 * main part to XML, replaces marker-delimited placeholders with escaped values, unmarshals it
 * back, saves an intermediate .docx with a millisecond suffix, converts that through XSL-FO in
 * doc2PdfWithoutOO and deletes the intermediate file. createPdfAndSaveInArchive derives the PDF
 * path, runs that pipeline, adds the PDF as a new document of the named class and deletes the
 * local copy, returning the archived file id. Most failures are logged and surface as a null File
 * or an id of 0.
 */
package com.valdador.client.utils.DocTemplates2Pdf;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.docx4j.XmlUtils;
import org.docx4j.Docx4J;
import org.docx4j.convert.out.FOSettings;
import org.docx4j.fonts.BestMatchingMapper;
import org.docx4j.fonts.Mapper;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Tr;

public class PrepeareDoc {
    public static Logger log = Logger.getLogger(PrepeareDoc.class);

    /**
     * Manual test driver: converts a fixed .docx path straight to PDF without filling any
     * template.
     */
    public static void main(String[] args) throws Exception {
        log.trace("************************* main(String[] args) ********************");
        String inputFilePathOldDocx = "D:\\Test.docx";
        String outputFilePathPdf = "D:\\Wynik.pdf";
        
        doc2PdfWithoutOO(inputFilePathOldDocx, outputFilePathPdf);
        
    }
    
    /**
     * Returns the generated PDF, or null when the template cannot be loaded, the table lookup or
     * unmarshalling fails, or the intermediate .docx is not on disk. mappings keys are placeholder
     * names without markers; tables holds one map per table in document order.
     */
    public static File prepeareWordDocument(String inputFilePathOldDocx, String outputFilePathPdf, HashMap<String, Object> mappings, List<Map<String, String>> tables, String variablesMarker) throws Exception{
        log.trace("************************* prepeareWordDocument() ********************");
        
        String outputFilePathNewDocx = "";
        try {
            log.debug("inputFilePathOldDocx " + inputFilePathOldDocx);
            WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(new File(inputFilePathOldDocx));
            log.debug("inputFilePathOldDocx end " + inputFilePathOldDocx);
            MainDocumentPart documentPart = wordMLPackage.getMainDocumentPart();
            Document wmlDoc = documentPart.getJaxbElement();
            
            try {
                // XPath returns tables in document order, nested ones included, so the i-th table
                // is filled from tables.get(i). Tables past the end of the list are left as they
                // are, and a map holding the key "no_process" keeps its table unchanged.
                List<Object> lNodes = documentPart.getJAXBNodesViaXPath("//w:tbl", true);
                for(int i= 0; i<lNodes.size(); i++) {
                    JAXBElement tableNode = ((JAXBElement)lNodes.get(i));
                    JAXBElement<Tbl> elem = null;
                    if(tableNode.getDeclaredType().toString().equalsIgnoreCase("class org.docx4j.wml.Tbl")) {
                        elem = (JAXBElement<Tbl>)lNodes.get(i);
                    }
                    
                    Tbl tbl = elem.getValue();
                    if(tables.size() > i) {
                        Map<String, String> val = tables.get(i);
                        if(!val.containsKey("no_process")) {
                            createTableWithValues(documentPart, i, tbl, tables.get(i));
                        }
                    }
                    
                }
                // Tables are filled before marshalling, so placeholders inside the added cell text
                // are replaced as well.
                String xml = XmlUtils.marshaltoString(
                        wmlDoc,
                        true);
                
                // Values are substituted as text in the XML, so the escaping in
                // replaceVariablesInTemplate is what keeps characters like < from breaking the
                // unmarshal that follows.
                String replacedXml = replaceVariablesInTemplate(xml, mappings, variablesMarker);
                Object replacedDocument = XmlUtils.unmarshalString(replacedXml);
                documentPart.setJaxbElement((Document) replacedDocument);

            SaveToZipFile saver = new SaveToZipFile( wordMLPackage );
            
            Calendar c = Calendar.getInstance();
            // Every ".docx" in the path is replaced by "_<millis>.docx" (or that suffix is appended
            // when the path has none), so each run writes a new intermediate file next to the template.
            outputFilePathNewDocx = inputFilePathOldDocx.replace(".docx", "_"+String.valueOf(c.getTimeInMillis())+".docx");
            if(outputFilePathNewDocx.equals(inputFilePathOldDocx)){
                outputFilePathNewDocx = inputFilePathOldDocx+"_"+String.valueOf(c.getTimeInMillis())+".docx";
            }
            Boolean isSave = saver.save(outputFilePathNewDocx);
            
            log.debug("Docx was generated properly:"+isSave);
            log.debug("Saved output to:"+outputFilePathNewDocx);
                
            File f = new File(outputFilePathNewDocx);
            // The boolean from save is only logged; whether the file exists on disk decides if
            // conversion goes ahead.
            if(!f.exists()){
                log.error("B\u0141\u0104D - nowy dokument si\u0119 nie utworzy\u0142.");
                return null;
            }
            File pdfFile = doc2PdfWithoutOO(outputFilePathNewDocx, outputFilePathPdf);
            log.debug("Temp file:"+(pdfFile != null ? pdfFile.getName() : null));
        
            // The intermediate .docx is removed whether or not a PDF was produced; a failed delete
            // is only logged.
            if(!f.delete()){
                log.error("B\u0141\u0104D - problem z usuni\u0119ciem pliku.");
            }
            
            return pdfFile;
            
            } catch (JAXBException e) {
                log.error(e.getMessage(), e);
                log.debug("B\u0141\u0104D - przy pobieraniu w\u0119z\u0142\u00f3w z tabelami (z pliku XML - XPath)");
            }
            
        } catch (Docx4JException e) {
            log.error(e.getMessage(), e);
            log.debug("B\u0141\u0104D - przy tworzeniu tworzeniu wordMLPackege");
        }
        return null;
    }
    /**
     * Appends one row per entry of the first column after any rows already in table. values must
     * hold only keys "t<tableNr+1>c<n>" for n from 1 to values.size(), each a ';'-separated list;
     * split with -1 keeps empty trailing cells. For tableNr 0 and {t1c1: "a;b", t1c2: "x;"} two
     * rows result: [a, x] and [b, ""]. Every column needs at least as many entries as the first.
     */
    public static void createTableWithValues(MainDocumentPart mdp, int tableNr, Tbl table, Map<String, String> values) {
        log.info("createTableWithValues(tableNr:"+tableNr+", values:"+values.toString()+","+values.toString()+")");
        int iSize = values.size();
        int iRowsNr = 0;
        ArrayList<String[]> alColumns = new ArrayList<String[]>();
        for(int i = 0; i<iSize; i++) {
            log.info("tableNr:"+tableNr+", i:"+i);
            alColumns.add(values.get("t"+String.valueOf(tableNr+1)+"c"+String.valueOf(i+1)).split(";", -1));
        }
        iRowsNr = alColumns.get(0).length;
        for(int i = 0; i<iRowsNr; i++) {
            Tr tr = Context.getWmlObjectFactory().createTr();
            table.getEGContentRowContent().add(tr);
            for(int j = 0; j<iSize; j++){
                Tc tc = Context.getWmlObjectFactory().createTc();
                tr.getEGContentCellContent().add(tc);
                
                TcPr tcPr = Context.getWmlObjectFactory().createTcPr();
                tc.setTcPr(tcPr);
                TblWidth cellWidth = Context.getWmlObjectFactory().createTblWidth();
                tcPr.setTcW(cellWidth);
                // Each cell gets a fixed width of 2 in dxa units, twentieths of a point.
                cellWidth.setType("dxa");
                cellWidth.setW(BigInteger.valueOf(2));
                
                
                P p =  mdp.createParagraphOfText(alColumns.get(j)[i]);
                tc.getEGBlockLevelElts().add(p);
            }
        }
        
    }
    
    /**
     * Works on the raw document XML. Values are escaped with & first, so the entities added for <
     * and > are not escaped a second time: "a<b&c" becomes "a&lt;b&amp;c". A null value replaces
     * its placeholder with "".
     */
    public static String replaceVariablesInTemplate(String template, Map<String, Object> variables, String variablesMarker){
        log.trace("************************* replaceVariablesInTemplate() ********************");
        String newTemplate = template;
        //Merge variables textNodes
        newTemplate = mergeVariablesTextNodes(newTemplate, variablesMarker);
        
        for (String s : variables.keySet()) {
            String sReplacement = "";
            Object oReplacement = variables.get(s);
            if(oReplacement!=null){
                sReplacement =oReplacement.toString();
                sReplacement = sReplacement.replace("&", "&amp;");
                sReplacement = sReplacement.replace("<", "&lt;").replace(">", "&gt;");
            }   
            // String.replace swaps every occurrence; a placeholder with no key in variables stays
            // in the output unchanged.
            newTemplate = newTemplate.replace(variablesMarker+s+variablesMarker, sReplacement);
        }
        return newTemplate;
    }
    
    /**
     * Pairs each marker with the next one and deletes every tag between them, keeping the text
     * outside tags, so the placeholder becomes contiguous. The marker must appear in the XML only
     * as placeholder delimiters and in pairs, since a stray one shifts the pairing for everything
     * after it.
     */
    public static String mergeVariablesTextNodes(String template, String variablesMarker){
        log.trace("************************* mergeVariablesTextNodes(String template, String variablesMarker) ********************");
        StringBuffer mergedString = new StringBuffer(template);
        int lastIndexOfMarker = 0;
        while(mergedString.indexOf(variablesMarker, lastIndexOfMarker) > 0){
            int startIndex = mergedString.indexOf(variablesMarker, lastIndexOfMarker);
            lastIndexOfMarker = startIndex + 1;
            int endIndex =  mergedString.indexOf(variablesMarker, lastIndexOfMarker);
            // endIndex + 1 takes in one character of the closing marker, which covers the whole
            // marker when it is one character long.
            StringBuffer variableText = new StringBuffer(mergedString.substring( startIndex, endIndex + 1));
            // strip XML tags that split the variable between text nodes
            while(variableText.indexOf("<")>0){
                int newStartIndex = variableText.indexOf("<");
                variableText.deleteCharAt(newStartIndex);
                int newEndIndex = variableText.indexOf(">");
                variableText.deleteCharAt(newEndIndex);
                variableText.delete(newStartIndex, newEndIndex);
            }         
            mergedString.replace(startIndex, endIndex + 1, variableText.toString());
            // continue after the closing marker
            lastIndexOfMarker = mergedString.indexOf(variablesMarker, lastIndexOfMarker) + 1;
        }
        return mergedString.toString();
    }
    
    /**
     * Returns a File for outputFilePathPdf without reading the input or writing anything; the
     * conversion itself is done by doc2PdfWithoutOO.
     */
    public static File doc2Pdf(String inputFilePathDocx, String outputFilePathPdf){
        log.trace("************************* doc2Pdf(String inputFilePathDocx, String outputFilePathPdf) ********************");
        new File(inputFilePathDocx);
        return new File(outputFilePathPdf);
    }
    /**
     * Loads the .docx, sets a best-matching font mapper and writes the result of Docx4J.toFO into
     * outputFilePathPdf, also dumping the intermediate XSL-FO as <input>.fo, deleted afterwards.
     * Returns the output File, returns null when loading fails or the output cannot be opened, and
     * throws when the conversion itself fails.
     */
    public static File doc2PdfWithoutOO(String inputFilePathDocx, String outputFilePathPdf) throws Exception{
        log.info("************************* doc2Pdf(String inputFilePathDocx, String outputFilePathPdf) ********************");
        //xsl-fo
        try {
            log.debug("inputFilePathOldDocx " + inputFilePathDocx);
            WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.load(new File(inputFilePathDocx));
            log.debug("inputFilePathOldDocx end " + inputFilePathDocx);
            FOSettings conversion = null;
            if (wordMLPackage != null) {
                conversion = Docx4J.createFOSettings();
                conversion.setWmlPackage(wordMLPackage);                
            }
            Mapper fontMapper = new BestMatchingMapper();
            try {
                // A font mapper failure is only logged; conversion still goes ahead.
                wordMLPackage.setFontMapper(fontMapper);                
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                log.debug("B\u0141\u0104D - problem z mapperem!");
            }
            if (conversion != null) {
                log.debug("create temp file" + inputFilePathDocx);
                File foFile = new File(inputFilePathDocx+".fo");
                if(foFile != null){
                    conversion.setFoDumpFile(foFile);
                    log.debug("create outputFilePdf" + outputFilePathPdf);
                    File outputFilePdf = new File(outputFilePathPdf);
                    try {
                        OutputStream os = new FileOutputStream( outputFilePdf );
                        try {
                            // The stream is closed in finally whether conversion succeeds or
                            // throws; a failure is rethrown wrapped, so the caller sees an
                            // exception rather than null.
                            Docx4J.toFO(conversion, os, Docx4J.FLAG_EXPORT_PREFER_XSL);
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            log.debug("B\u0141\u0104D - brak pliku, problem z utworzeniem pliku .pdf");
                            throw new Exception(e);
                        } finally {
                            os.close();
                        }
                        log.debug("Saved to " + outputFilePathPdf );
                    } catch (FileNotFoundException e) {
                        log.error(e.getMessage(), e);
                        log.debug("B\u0141\u0104D - brak pliku, problem z utworzeniem pliku .pdf");
                        return null;
                    }
                    log.debug("Usuwanie pliku .fo: " + foFile.getPath()+" " + foFile.getName());
                    // Failing to delete the .fo file is logged but the PDF is still returned.
                    if(!foFile.delete()){
                        log.debug("B\u0141\u0104D - problem z usuni\u0119ciem pliku .fo");
                    }
                    return outputFilePdf;
                } else {
                    log.error("B\u0141\u0104D - brak pliku, problem z utworzeniem pliku .fo");
                }
                
            } else {
                log.error("B\u0141\u0104D - przy tworzeniu PdfConversion");
            }
        } catch (Docx4JException e) {
            log.error(e.getMessage(), e);
            log.debug("B\u0141\u0104D - przy tworzeniu wordMLPackage z pliku .docx");
        }
        log.warn("return null");
        return null;
    }  
    
    //Create pdf from word template
    public static synchronized Long createPdfAndSaveInArchive(String inputFilePathOldDocx, String outputDocClassName, HashMap<String, Object> mappings,List<Map<String, String>> tables, Map<String, Object> optionalParameters) throws Exception{
        log.trace("************************* Long createPdfAndSaveInArchive() ********************");
        
        Map<String, Object> mOptionalParameters = new HashMap<String, Object>(optionalParameters);
        Calendar c = Calendar.getInstance();
        long archivePdfFileId = new Long(0);
        String variablesMarker =  optionalParameters.get("variablesMarker").toString();
        // The PDF path is derived the same way as the docx path, e.g. "a.docx" becomes
        // "a_<millis>.pdf", and "a.DOCX" becomes "a.DOCX_<millis>.pdf".
        String outputFilePathPdf = inputFilePathOldDocx.replace(".docx", "_"+String.valueOf(c.getTimeInMillis())+".pdf");
        if(outputFilePathPdf.equals(inputFilePathOldDocx)){
            outputFilePathPdf = inputFilePathOldDocx+"_"+String.valueOf(c.getTimeInMillis())+".pdf";
        }
        
        File f = prepeareWordDocument(inputFilePathOldDocx, outputFilePathPdf, mappings, tables, variablesMarker);
        // The class is looked up even when no PDF was produced.
        DocumentClass docClass = ServiceFactory.getDocumentClassService().getDocumentClass(outputDocClassName);
            
            if(f != null){
                log.debug("Dokumentu wygenerował się.");
                    
                String documentNewVersion = "FALSE";
                if(mOptionalParameters.containsKey("documentNewVersion")){
                    documentNewVersion = mOptionalParameters.get("documentNewVersion").toString();
                    log.debug("documentNewVersion znajduje się w mapie mOptionalParameters.");
                    log.debug(documentNewVersion);
                }
    
                String documentDescription = outputDocClassName;
                if(mOptionalParameters.containsKey("documentDescription")){
                    documentDescription = mOptionalParameters.get("documentDescription").toString();
                    log.debug("documentDescription znajduje się w mapie mOptionalParameters.");
                    log.debug(documentDescription);
                }
                    
                String[] asIndices = new String[]{};
                if(mOptionalParameters.containsKey("documentIndices")){
                    asIndices = (String[]) mOptionalParameters.get("documentIndices");
                    log.debug("documentIndices znajduje się w mapie mOptionalParameters.");
                    log.debug(asIndices);
                }
                    
                log.debug("Podłączanie dokumentu do archiwum.");
              
                // The document gets the class description plus a fixed suffix, user "admin", the
                // PDF's own file name and no indexes.
                DocumentDefinition definition = new DocumentDefinition();
                definition.setDocumentClassId(docClass.getId());
                definition.setDescription(docClass.getDescription()+" - Plik *.pdf utworzony automatycznie.");
                definition.setUserName("admin");
                definition.setFileName(f.getName());
                definition.setInputStream( new FileInputStream(f));
                definition.setIndexes(null);
    
                WfDocument document = ServiceFactory.getDocumentService().addDocument( definition );
                log.debug("Dokument "+document.getFile().getFileName()+ " zostal dodany do archiwum, id dokumentu: "+document.getFile().getId());
                
                archivePdfFileId = (long)document.getFile().getId();
                
                // A negative id is only logged; it is still returned to the caller.
                if(archivePdfFileId >= 0) {
                    log.debug("Podłączenie dokumentu powiodło się. Id = ".concat(String.valueOf(archivePdfFileId)));
                } else {
                    log.error("Problem z podłączeniem dokumentu do archiwum (id < 0)");
                }
                
                // The local PDF is removed once the archive holds it; a failed delete is logged.
                if(!f.delete()){
                    log.error("BŁĄD - Problem z usunięciem pliku - może jest otwarty");
                }
            } else {
                log.error("BŁĄD - Nie utworzył się plik .pdf");
            }
            // A second delete attempt, made only if the PDF still exists after the first.
            if(f != null && f.exists() && !f.delete()){
                log.error("BŁĄD - Problem z usunięciem pliku - może jest otwarty.");
            }
        return archivePdfFileId;     
    }  
    
}
