/*
 * Fills placeholders in Word XML templates and turns filled templates into archived documents for
 * workflow processes. replaceVariablesInTemplate first rejoins placeholders that Word split with
 * markup (mergeVariablesTextNodes with findNextTextNode, clearVariableTextNode and clearTextNode),
 * then adds user full-name entries, then escapes each mapped value and substitutes it for its
 * marked key. replaceVariablesAndSave applies that to a docx4j part by turning it into a string
 * and back. The createPdfAndSaveInArchive overloads gather String mappings from a map or from a
 * Shark process context and pass them to createDocAndSaveInArchive, which builds a file through
 * PrepeareDoc, adds it to the archive and deletes the local file. The archive methods catch
 * exceptions, log them and return -1.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.workflow;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.ServiceFactory;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

@Slf4j
public class WorkflowUtils {

    /**
     * Supplies the random number appended to each output file name, so files made from one
     * template in the same millisecond are unlikely to clash.
     */
    private final static SecureRandom random = new SecureRandom();

    /**
     * Runs inside a Shark transaction opened by SharkTransactionTemplate and returns the process
     * definition id the Shark admin interface reports for the given process instance id;
     * exceptions are not caught here and reach the caller.
     */
    public static String getProcessDefId(final String sProcessId) throws Exception
    {
        return new SharkTransactionTemplate().execute(new SharkTransactionCallback<String>() {

            @Override
            public String doInSharkTransaction(SharkTransaction t, TransactionStatus transactionStatus) throws Exception {
                return Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(t, sProcessId);
            }
        });
    }

    /**
     * Does nothing for a null part. Otherwise the part's JAXB content becomes pretty-printed XML
     * text, placeholders are replaced in that text, and the result is parsed back and set as the
     * part's content. If parsing fails, the error is logged and the part keeps its old content.
     */
    public static <E> void replaceVariablesAndSave(JaxbXmlPart<E> part, Map<String,Object> mappings, String sVariablesMarker) {

        if(part == null) return;
        String xmlContent = XmlUtils.marshaltoString(((E)part.getJaxbElement()), true);
        String hfPart = replaceVariablesInTemplate(xmlContent, mappings, sVariablesMarker);
        try {
            Object partElement = XmlUtils.unmarshalString(hfPart);
            ((JaxbXmlPart) part).setJaxbElement(partElement);
        } catch (JAXBException e) {
            log.error("Setting header/footer failed.", e);
        }
    }

    public static String replaceVariablesInTemplate(String template, Map<String,Object> mappings, String variablesMarker) {
        log.trace("************************* replaceVariablesInTemplate() ********************");
        String newTemplate = template;
        log.info("Scalanie wezłów tekstowych.");
        newTemplate = mergeVariablesTextNodes(newTemplate, variablesMarker, mappings);
        log.info("Scalanie węzłów tesktowych powiodło się.");
        log.info(mappings.toString());
        log.info("Dodawnie pelnych nazw uzytkownikow");
        // addFullUserNames returns the same map it was given, so fullusername# entries are also
        // added to the caller's map.
        mappings = addFullUserNames(newTemplate, variablesMarker, mappings);
        log.info("Podstawianie zmiennych. Szczególy pod zmianie poziomu logowania na TRACE dla loggera WorkflowUtils");
        for (String documentVariableKey : mappings.keySet()) {
            // A missing key and a null value both become an empty string, so the placeholder is
            // removed rather than left in the text.
            Object value = getDocVariableValue(documentVariableKey, mappings);
            String xmlValue = parseValue(value);
            // Characters XML 1.0 forbids are dropped before escaping; a blank value, including one
            // made only of spaces, comes back empty.
            xmlValue = stripNonValidXMLCharacters(xmlValue);
            // "&" is escaped first. Otherwise the "&" inside the "&lt;" and "&gt;" produced next
            // would be escaped a second time.
            xmlValue = xmlValue.replace("&", "&amp;") ;
            xmlValue = xmlValue.replace("<", "&lt;") ;
            xmlValue = xmlValue.replace(">", "&gt;") ;

            // Done after escaping so the inserted break markup stays real XML: it closes the
            // current w:t, adds a w:br and opens a new w:t that starts with a non-breaking space
            // (char 160). For "a\r\nb" the text becomes "a</w:t><w:br
            // w:type="textWrapping"/><w:t>" followed by char 160 and "b". A bare "\n" is left
            // unchanged.
            if(xmlValue.contains("\r\n")) {
                xmlValue = xmlValue.replace("\r\n",
                "</w:t><w:br w:type=\"textWrapping\"/><w:t>" +
                    String.valueOf((char)160));
            }
            // With marker "@" and key "name" the placeholder is "@name@"; replace swaps every
            // occurrence in the template.
            String documentVariableKeyWithTags = variablesMarker + documentVariableKey + variablesMarker;
            log.trace("Zmienna: '{}' ->  '{}'", documentVariableKeyWithTags, xmlValue);
            newTemplate = newTemplate.replace(documentVariableKeyWithTags, xmlValue);
        }
        log.info("Podstawianie zmiennych powiodlo sie.");
        // Runs after all substitution, so the "@" characters it produces are never seen by the
        // merging or substitution steps. The pattern has no regex special characters, so
        // replaceAll matches it literally.
        return newTemplate.replaceAll("Xsuncode-atX", "@");
    }

    /**
     * Scans for placeholders of the form <marker>fullusername#<key><marker>. For each key without
     * a fullusername#<key> entry yet, it looks up the user named by mappings.get(key) through the
     * user service and stores the full name, or the user name itself when no user is found.
     * Entries go into the given map, which is also returned.
     */
    public static Map<String, Object> addFullUserNames(String newTemplate, String variablesMarker, Map<String, Object> mappings) {
        log.info("Podstawianie zmiennych.");
        int i = 0;
        while (newTemplate.indexOf(variablesMarker + "fullusername#", i) >= 0) {
            // <marker>fullusername#<variable><marker>
            i = newTemplate.indexOf(variablesMarker + "fullusername#", i) + 13;
            int varEndIndex = newTemplate.indexOf(variablesMarker, i);
            String variableName = newTemplate.substring(i + 1, varEndIndex);
            // A key already resolved, by an earlier occurrence or supplied by the caller, is not
            // looked up again.
            if(mappings.get("fullusername#" + variableName) == null){
                // The cast means the mapped user name must be a String or null.
                String userName = (String) mappings.get(variableName);
                UserService us = ServiceFactory.getUserService();
                User user = us.getUser(userName, new String[] {});
                if (user != null) {
                    String fullName = user.getFullName();
                    mappings.put("fullusername#" + variableName, fullName);
                } else {
                    // With no matching user, the raw user name, possibly null, stands in as the
                    // full name; a null later substitutes as an empty string.
                    mappings.put("fullusername#" + variableName, userName);
                }
            }
        }
        return mappings;
    }

    /**
     * Same as createDocAndSaveInArchive with pdf set to true.
     */
    public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName, HashMap<String,String> hmMappings,
                                List<Map<String,String>> lTables, Map<String,Object> mOptionalParameters)  {
        return createDocAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, hmMappings, lTables, mOptionalParameters, true);
    }

    /**
     * Returns the archive id of a document built from the template, or -1 when no non-empty file
     * is produced or any exception occurs; a negative id from the archive call is passed through.
     * mOptionalParameters is read for variablesMarker, processId, whichTables, whichHeaders,
     * documentNewVersion, documentDescription and documentIndices.
     */
    public static Long createDocAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName, HashMap<String,String> hmMappings,
                                List<Map<String,String>> lTables, Map<String,Object> mOptionalParameters, boolean pdf) {
        log.trace("************************* Long createDocAndSaveInArchive() ********************");
        Calendar c = Calendar.getInstance();
        Long archivePdfFileId = new Long(-1L);
        File f = null;
        try
        {
            String sVariablesMarker="";
            log.info("Pobieranie znacznika zmiennych - variablesMarker");
            // A null map is replaced by an empty one so the lookups below need no null checks.
            if(mOptionalParameters==null)
            {
                mOptionalParameters= new HashMap<>();
            }
            Object variablesMarker=mOptionalParameters.get("variablesMarker");
            // A blank or missing marker falls back to "@". A non-String value fails the cast and
            // ends in the catch block with -1.
            sVariablesMarker = StringUtils.isNotBlank((String)variablesMarker) ? variablesMarker.toString() : "@";
            log.info("Znacznik zmiennych variablesMarker został ustawiony na : "+sVariablesMarker);
            log.info("Ustawianie nazwy pliku wyjściowego");
            // Each ".docx" in the path is replaced by "_" plus the current time in milliseconds
            // plus the absolute value of a random int, then the extension for the chosen output is
            // added: "report.docx" becomes "report_<millis><random>.pdf". A path without ".docx"
            // keeps its name and only gets the extension appended.
            String sOutputFilePath = sInputFilePathOldDocx
                .replace(".docx", "_"+String.valueOf(c.getTimeInMillis())+Math.abs(random.nextInt()));
            sOutputFilePath += pdf ? ".pdf" : ".docx";
            String sProcessId = "";
            if(mOptionalParameters.containsKey("processId"))
            {
                sProcessId=(String)mOptionalParameters.get("processId");
                log.info("ProcessId znajduje się w mapie mOptionalParameters.");
                log.info(sProcessId);
            }
            List<Boolean> lWhichTables=null;
            if(mOptionalParameters.containsKey("whichTables"))
            {
                lWhichTables=(List<Boolean>)mOptionalParameters.get("whichTables");
                log.info("lWhichTables znajduje się w mapie mOptionalParameters.");
                log.info(lWhichTables.toString());
            }
            List<Boolean> lWhichHeaders=null;
            if(mOptionalParameters.containsKey("whichHeaders"))
            {
                lWhichHeaders=(List<Boolean>)mOptionalParameters.get("whichHeaders");
                log.info("lWhichHeaders znajduje się w mapie mOptionalParameters.");
                log.info(lWhichHeaders.toString());
            }
            // Copies the String mappings into an Object-valued map, so entries added later, such
            // as full-name entries, do not reach hmMappings. A null hmMappings makes putAll throw,
            // which ends in -1.
            Map<String, Object> mMappingsTmp = new HashMap<>();
            mMappingsTmp.putAll(hmMappings);
            log.info(mMappingsTmp.toString());
            log.info("Generowanie dokumentu z szablonu .docx");
            // The returned file may be null or empty; both count as failure below.
            f = PrepeareDoc.prepareDocument(sInputFilePathOldDocx, sOutputFilePath, mMappingsTmp, lTables, sVariablesMarker, sProcessId, lWhichTables, lWhichHeaders, pdf);
            log.info("Generowanie dokumentu z szablonu .docx powiodło się.");
            if(f != null && f.length() > 0) {
                log.info("Dokumentu wygenerował się.");
                // Defaults used when the optional parameters say nothing: documentNewVersion
                // "FALSE", the class name as description, and no indices.
                String documentNewVersion = "FALSE";
                if(mOptionalParameters.containsKey("documentNewVersion")) {
                    documentNewVersion = mOptionalParameters.get("documentNewVersion").toString();
                    log.info("documentNewVersion znajduje się w mapie mOptionalParameters.");
                    log.info(documentNewVersion);
                }
                String documentDescription = sOutputDocClassName;
                if(mOptionalParameters.containsKey("documentDescription"))
                {
                    documentDescription = mOptionalParameters.get("documentDescription").toString();
                    log.info("documentDescription znajduje się w mapie mOptionalParameters.");
                    log.info(documentDescription);
                }
                String[] asIndices=new String[0];
                if(mOptionalParameters.containsKey("documentIndices"))
                {
                    asIndices=(String[])mOptionalParameters.get("documentIndices");
                    log.info("documentIndices znajduje się w mapie mOptionalParameters.");
                    log.info(asIndices.toString());
                }
                //--- dolaczanie do archiwum
                log.info("Podłączanie dokumentu do archiwum.");
                // The file is added under the class name as user "admin", and the number the
                // archive returns becomes this method's result.
                archivePdfFileId = new Long(ArchiveServices.AddFileToArchive(sOutputDocClassName,asIndices,f,documentDescription,documentNewVersion,"admin"));
                if(archivePdfFileId >= 0) {
                    log.info("Podłączenie dokumentu powiodło się. Id = ".concat(String.valueOf(archivePdfFileId)));
                } else {
                    log.error("Problem z podłączeniem dokumentu do archiwum (id < 0)");
                }
                //--- usuwanie pliku
                if(!f.delete()) {
                    // The local file is deleted after archiving whether the id is valid or not; a
                    // failed delete is only logged and does not change the returned id.
                    log.error("BŁĄD - Problem z usunięciem pliku - może jest otwarty");
                }
            } else {
                log.error("BŁĄD - Nie utworzył się plik .pdf");
                // An empty file is removed; archivePdfFileId stays -1.
                if(f != null) f.delete();
            }
        } catch(Exception e)
        {
            // deleteQuietly accepts a null file, which is the case when the failure came before
            // prepareDocument returned.
            FileUtils.deleteQuietly(f);
            archivePdfFileId = new Long(-1L);
            log.error(e.getMessage(), e);
        }
        return archivePdfFileId;
    }

    /**
     * Takes the mappings from the Shark process context of sProcessId, turning each value into
     * text with String.valueOf, so a null value becomes "null". Puts processId into
     * mOptionalParameters, which changes the caller's map when one is given. Returns -1 for a null
     * or empty process id, an empty context or any exception.
     */
    public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName,
                                                    final String sProcessId, Map<String,Object> mOptionalParameters)
    {
        HashMap<String,String> hmMappings = new HashMap<>();
        Long lDocId = new Long(-1L);
        try
        {
            if(!Tools.isNullOrEmpty(sProcessId)) {

                log.info("Dodawanie sProcessId do mapy mOptionalParameters. sProcessId = ".concat(sProcessId));
                if(mOptionalParameters == null) {
                    mOptionalParameters = new HashMap<>();
                }
                mOptionalParameters.put("processId",sProcessId);
                log.info("Pobieranie mapy kontekstowej procesu - GetProcessContextMap.");
                // The context map is read inside its own Shark transaction; exceptions from it are
                // caught below.
                Map<String, Object> mContextMap = new SharkTransactionTemplate().execute(new SharkTransactionCallback<Map<String, Object>>() {
                        @Override
                        public Map<String, Object> doInSharkTransaction(SharkTransaction t, TransactionStatus transactionStatus) throws Exception
                        {
                            return SharkClientFunctions.getProcessContextMap(t, sProcessId);
                        }
                    });

                if(mContextMap != null && mContextMap.size() > 0) {
                    for (String key : mContextMap.keySet()) {
                        hmMappings.put(key,String.valueOf(mContextMap.get(key)));
                    }
                    // No tables are passed. The cast on null is needed to select the overload
                    // whose fourth parameter is a List, since a bare null would also fit the
                    // overload taking a String there.
                    lDocId = createPdfAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, hmMappings, (List<Map<String, String>>) null, mOptionalParameters);
                } else {
                    log.error("BŁAD - problem z pobieraniem mapy konekstowej procesu - mapa jest równa null lub nie zawiera elementów.");
                }
            } else {
                log.error("BŁĄD - sProcessId jest równe null lub puste.");
            }
        } catch (Exception e) {
            lDocId = new Long(-1L);
            log.error(e.getMessage(), e);
        }
        //wyniki
        return lDocId;
    }

    /**
     * Like the process-context overload, but the mappings come from the caller, each value
     * becoming its String.valueOf text. The process id is still required and is passed on as
     * processId; a null mMappings throws inside the try and gives -1.
     */
    public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName,
                                                    Map<String,Object> mMappings, String sProcessId, Map<String,Object> mOptionalParameters)
    {
        HashMap<String,String> hmMappings = new HashMap<>();
        Long lDocId = new Long(-1L);
        try
        {
            if(!Tools.isNullOrEmpty(sProcessId)) {
                    log.info("Dodawanie sProcessId do mapy mOptionalParameters. sProcessId = ".concat(sProcessId));
                    if(mOptionalParameters == null) {
                        mOptionalParameters = new HashMap<>();
                    }
                    mOptionalParameters.put("processId",sProcessId);
                    for (String key : mMappings.keySet()) {
                        hmMappings.put(key,String.valueOf(mMappings.get(key)));
                    }
                    lDocId = createPdfAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, hmMappings, (List<Map<String, String>>) null, mOptionalParameters);
            } else {
                log.error("BŁĄD - sProcessId jest równe null lub puste.");
            }
        } catch (Exception e) {
            lDocId = new Long(-1L);
            log.error(e.getMessage(), e);
        }
        //wyniki
        return lDocId;
    }

    /**
     * Works on code points, so a valid surrogate pair reaches the filter as one code point at or
     * above 0x10000 and is kept. An unpaired surrogate arrives as its own code point below
     * 0x10000, matches no range in isValidXmlChar and is dropped. Null, empty or whitespace-only
     * input returns an empty string.
     */
    public static String stripNonValidXMLCharacters(String value) {
        if(StringUtils.isBlank(value)) {
            return "";
        }
        StringBuffer out = new StringBuffer(); // Used to hold the output.
        value.codePoints()
            .filter(c -> c >= 0x10000 || isValidXmlChar((char) c))
            .forEach(out::appendCodePoint);

        return out.toString();
    }

    /**
     * The argument is a 16-bit char, so the 0x10000–0x10FFFF test can never be true here.
     * Surrogate halves fall in no range; characters outside the BMP are kept by the caller.
     */
    private static boolean isValidXmlChar(char current)
    {
        if (current == 0x9
                || current == 0xA
                || current == 0xD
                || (current >= 0x20 && current <= 0xD7FF)
                || (current >= 0xE000 && current <= 0xFFFD)
                || (current >= 0x10000 && current <= 0x10FFFF)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Treats a missing key and a null value alike, returning an empty string.
     */
    private static Object getDocVariableValue(String mappingKey, Map<String, Object> mappings) {
        Object value = mappings.get(mappingKey);

        return value == null ? "" : value;
    }

    /**
     * Dates are written as yyyy-MM-dd HH:mm:ss in the JVM's default time zone. A Double goes
     * through BigDecimal so scientific notation is expanded: 1.0E7 becomes "10000000" and 1.5E-4
     * becomes "0.00015". A NaN or infinite Double makes the BigDecimal constructor throw
     * NumberFormatException. Any other value uses toString.
     */
    private static String parseValue(Object value) {
        if (value instanceof Date) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(value);
        } else if (value instanceof Double) {
            return new BigDecimal(value.toString()).toPlainString();
        }
        return value.toString();
    }

    public static String mergeVariablesTextNodes(String sTemplate, String sVariablesMarker, Map<String, Object> variables) {
        log.trace("************************* mergeVariablesTextNodes(String template, String variablesMarker) ********************");
        log.info("Wyszukiwanie i scalanie wezlow, które zostały podzielone.");
        StringBuffer mergedString = new StringBuffer(sTemplate);
        int searchingIndex = 0;
        Map<String, Object> foundTextNode = findNextTextNode(mergedString, sVariablesMarker, searchingIndex);
        while(foundTextNode != null){
            searchingIndex = clearVariableTextNode(mergedString, foundTextNode, variables);
            foundTextNode = findNextTextNode(mergedString, sVariablesMarker, searchingIndex);
        }
        log.info("Wyszukiwanie i scalanie wezlow, które zostały podzielone powiodlo sie.");
        return mergedString.toString();
    }

    /**
     * Returns where the next search starts. On a match, with the opening marker at s and cleaned
     * text of length n, the closing marker moves to s + 1 + n and the search resumes just after
     * it, at s + n + 2. Without a match the search resumes at the closing marker itself, which may
     * then open the next pair, so a stray marker character does not shift the pairing of all later
     * markers.
     */
    private static int clearVariableTextNode(StringBuffer mergedString, Map<String, Object> textNode, Map<String, Object> variables){
        int searchingIndex;
        int endIndex = (int) textNode.get("endIndex");
        String clearedTextNode = clearTextNode((String)textNode.get("content").toString());
        if(hasAnyVariableKeyOrVariableKeyWithLabel(clearedTextNode, variables)){
            // The +1 skips the opening marker, so the replace covers only the text between the
            // markers and keeps both markers.
            int startIndex = ((int) textNode.get("startIndex")) + 1;
            mergedString.replace(startIndex, endIndex, clearedTextNode);
            searchingIndex = startIndex + clearedTextNode.length() + 1;
        } else {
            searchingIndex = endIndex;
        }
        return searchingIndex;
    }

    /**
     * Finds the first marker at or after searchingIndex and the next marker after it, returning
     * their positions and the text between them, or null when either is missing. The +1 offsets
     * step over one character of marker.
     */
    private static Map<String, Object> findNextTextNode(StringBuffer mergedString, String sVariablesMarker, int searchingIndex) {
        int startIndex = mergedString.indexOf(sVariablesMarker, searchingIndex);
        if(startIndex == -1){
            return null;
        }
        int endIndex = mergedString.indexOf(sVariablesMarker, startIndex + 1);
        if(endIndex == -1){
            return null;
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("content", mergedString.substring(startIndex + 1, endIndex));
        result.put("startIndex", startIndex);
        result.put("endIndex", endIndex);
        return result;
    }

    /**
     * Strips a leading fullusername# (13 characters) so full-name placeholders match on the
     * underlying key, then requires an exact, case-sensitive match with a mapping key.
     */
    private static boolean hasAnyVariableKeyOrVariableKeyWithLabel(String textNode, Map<String, Object> variables){
        if(textNode.startsWith("fullusername#")){
            textNode = textNode.substring(13);
        }
        for(String key : variables.keySet()){
            if(textNode.equals(key)) return true;
        }
        return false;
    }

    /**
     * Removes one span per pass, from the first "<" to the first ">", until neither character is
     * left. A "<" with no ">" anywhere cuts to the end, and a ">" before any "<" cuts from the
     * start, which covers tag fragments cut off by the markers. For "a>b<c" the first pass removes
     * "a>" and the second removes "<c", leaving "b".
     */
    private static String clearTextNode(String stringToClear){
        StringBuffer text = new StringBuffer(stringToClear);
        boolean isClearingNecessary = true;
        while(isClearingNecessary){
            int startIndex  = text.indexOf("<");
            int endIndex = text.indexOf(">");
            if(startIndex > -1 && endIndex <= -1){
                endIndex = text.length() - 1;
            } else if(startIndex <= -1 && endIndex > -1){
                startIndex = 0;
            } else if(startIndex > -1 && endIndex > -1 && endIndex < startIndex){
                startIndex = 0;
            } 
            if(startIndex > -1 && endIndex > -1){
                text.delete(startIndex, endIndex + 1);
            } else {
                isClearingNecessary = false;
            }
        }
        return text.toString();
    }
}
