/*
 * Fills DOCX templates with values taken from a map or from a Shark process context, passes
 * generation to PrepeareDoc, and stores the resulting PDF or DOCX in the archive, returning its
 * archive id or -1. The createPdfAndSaveInArchive overloads turn their input into a String map and
 * an optional "processId" entry, then call createDocAndSaveInArchive. That method picks the
 * variable marker and output path, generates the file, archives it and deletes the local copy.
 * replaceVariablesInTemplate works on XML text in three steps: it strips tags between marker
 * pairs, adds "fullusername#" entries, then escapes and substitutes each value. The only shared
 * state is the static logger and SecureRandom.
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

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;

public class WorkflowUtils {

    private static final Logger log = LoggerFactory.getLogger(WorkflowUtils.class);
    /**
     * Supplies the random suffix of generated file names, so that two calls in the same
     * millisecond still get different output paths.
     */
    private static final SecureRandom random = new SecureRandom();
    
    
    /**
     * Funkcja zwraca id definicji procesu.
     * 
     * @param sProcessId Id procesu, dla którego zostanie zwrócone id definicji procesu.
     * @return String Id definicji procesu.
     * @throws Exception 
     */
    public static String getProcessDefId(final String sProcessId) throws Exception {
        String sProcessDefId = "";

        // The admin lookup needs a Shark transaction, so it runs inside the template callback, and
        // the callback's result becomes the return value.
        sProcessDefId = new SharkTransactionTemplate().execute(new SharkTransactionCallback<String>() {
        @Override
            public String doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception {
                
                return Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(transaction, sProcessId);
            }
        });
        
        return sProcessDefId;
    }
    
    /**
     * Podmienia w headerach i footerach zmienne
     *
     * @param <E>
     * @param part
     * @param mappings
     */
    public static <E> void replaceVariablesAndSave(JaxbXmlPart<E> part, Map<String, Object> mappings, String sVariablesMarker) {
        // A null part is skipped silently, so callers can pass optional headers or footers without
        // checking them first.
        if (part == null) {
            return;
        }

        // The part is edited as marshalled XML text, because substitution is plain string
        // replacement over the whole element.
        String content = org.docx4j.XmlUtils.marshaltoString(part.getJaxbElement(), true);

        String hfPart = replaceVariablesInTemplate(content, mappings, sVariablesMarker);

        try {
            // If the edited XML no longer unmarshals, the error is only logged and the part keeps
            // its previous element.
            Object o = org.docx4j.XmlUtils.unmarshalString(hfPart);
            part.setJaxbElement((E) o);
        } catch (JAXBException ex) {
            log.error("Setting header/footer failed.", ex);
        }
    }
    
     /**
     * 
     * @param template - XML szablonu
     * @param mappings - Mapa zmiennych
     * @param variablesMarker - Znacznik, który znajduje się przed i po zmiennej
     * @return 
     */
    public static String replaceVariablesInTemplate(String template, Map<String, Object> mappings, String variablesMarker) {       
        log.trace("************************* replaceVariablesInTemplate() ********************");
        
        String newTemplate = template;
        
        //Scalanie węzłów, które zostały podzielone. 
        log.debug("Scalanie wezłów tekstowych."); 
        // Merging must run first, so that addFullUserNames and the replace loop below see whole
        // "@name@" tokens rather than tokens split by tags.
        newTemplate = mergeVariablesTextNodes(newTemplate, variablesMarker, mappings);  
        log.debug("Scalanie węzłów tesktowych powiodło się.");
         
        //Dodawanie pełnych nazw użytkowników
        log.debug(mappings.toString());       
        log.debug("Dodawnie pelnych nazw uzytkownikow");
        // Adds entries to the caller's map itself, so they remain in it after this call returns.
        mappings = addFullUserNames(newTemplate, variablesMarker, mappings);
        
        //podstawianie zmiennych
        for(String documentVariableKey : mappings.keySet()) {
            Object value = getDocVariableValue(documentVariableKey, mappings);
            
            // A null value becomes "" here, a Date becomes "yyyy-MM-dd HH:mm:ss" and anything else
            // uses toString().
            String xmlValue = parseValue(value);
            
            /* String usuwający znaki niedozwolone w XML*/
            xmlValue = stripNonValidXMLCharacters(xmlValue);
            
            /* Znaki specjalne */
            xmlValue = xmlValue.replace("&", "&amp;");
            // '&' was escaped just above, before '<' and '>', so the ampersands that these two
            // replacements add are not escaped a second time.
            xmlValue = xmlValue.replace("<", "&lt;");
            xmlValue = xmlValue.replace(">", "&gt;");
            
            /* zastąpienie symbolu nowej lini elementem w pliku .docx i .xml */ 
            if (xmlValue.contains("\r\n")) {
                // Only CRLF pairs become line breaks: the value closes the current text element,
                // inserts a break and opens a new text element. A lone "\n" is left as it is.
                xmlValue = xmlValue.replace("\r\n", "</w:t><w:br/><w:t>");
            }
            
            // Plain (non-regex) replacement of every occurrence of marker + key + marker. With
            // marker "@" and key "name", each "@name@" gets the escaped value.
            newTemplate = newTemplate.replace(variablesMarker + documentVariableKey + variablesMarker, xmlValue);
        }        
        log.debug("Podstawianie zmiennych powiodlo sie.");
        
        // After substitution, every literal "Xsuncode-atX" in the result is turned into "@". This
        // is a regex replaceAll, but the pattern has no special characters.
        return newTemplate.replaceAll("Xsuncode-atX", "@");
    }
    
    public static Map<String, Object> addFullUserNames(String newTemplate, String variablesMarker, Map<String, Object> mappings){

        log.debug("Podstawianie zmiennych.");
         
        int i = 0;
        // Each pass restarts the search at i, which is already past the previous match, so the
        // loop ends when no further token exists.
        while(newTemplate.indexOf(variablesMarker+"fullusername#", i) >= 0){
            i = newTemplate.indexOf(variablesMarker+"fullusername#", i) + 13;
            int varEndIndex = newTemplate.indexOf(variablesMarker, i);
            String variableName = newTemplate.substring(i + 1, varEndIndex);
            
            // A "fullusername#" entry that already exists, from the caller or an earlier token, is
            // kept, and the user service is not called again.
            if(mappings.get("fullusername#"+variableName)==null){
                String userName = (String) mappings.get(variableName);
                UserService us = ServiceFactory.getUserService();
                User user = us.getUser(userName);
                if(user != null){
                    String fullName = user.getFullName();
                    mappings.put("fullusername#"+variableName, fullName);
                } else {
                    // When no user is found, the mapped login itself is used. If the name has no
                    // mapping, the stored value is null, and substitution later treats it as "".
                    mappings.put("fullusername#"+variableName, userName);
                }
            }
        }
       
        return mappings;
    
    }
   
    
    /**
     *
     *
     * @param sInputFilePathOldDocx - ścieżka do szablonu DOCX
     * @param sOutputDocClassName
     * @param hmMappings
     * @param lTables
     * @param mOptionalParameters - Jest to mapa parametrów opcjonalnych
     * @return
     */
    public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName, HashMap<String, String> hmMappings, List<Map<String, String>> lTables, Map<String, Object> mOptionalParameters) {
        // Same as createDocAndSaveInArchive with pdf = true.
        return createDocAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, hmMappings, lTables, mOptionalParameters, true);
    }
            
            
    /**
     * Returns the archive id, or -1 when the input map is null, the file is empty or missing, or
     * any exception occurs. The local output file is deleted on every path where it was created.
     */
    public static Long createDocAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName, HashMap<String, String> hmMappings, List<Map<String, String>> lTables, Map<String, Object> mOptionalParameters, boolean pdf) {
        log.trace("************************* Long createDocAndSaveInArchive() ********************");
        
        Calendar c = Calendar.getInstance();
        Long archivePdfFileId = new Long(-1);
        File f = null;
        try {            
            String sVariablesMarker = "";
            
            //Pobieranie znacznika zmiennych
            log.debug("Pobieranie znacznika zmiennych - variablesMarker");
            // A local map replaces a null argument, so the lookups below need no null checks. The
            // caller's reference stays null.
            if(mOptionalParameters == null){
                mOptionalParameters = new HashMap<>();
            }
            Object variablesMarker = mOptionalParameters.get("variablesMarker");
            // A missing or blank "variablesMarker" falls back to "@". A non-String value fails the
            // cast, ends in the catch block and gives -1.
            sVariablesMarker = StringUtils.isNotBlank((String) variablesMarker) ? variablesMarker.toString() : "@";           
            log.debug("Znacznik zmiennych variablesMarker został ustawiony na : "+ sVariablesMarker);
                       
            //Ustawianie nazwy pliku wyjściowego 
            log.debug("Ustawianie nazwy pliku wyjściowego");
            // Every ".docx" in the input path is replaced by "_" + current millis + a random
            // number. For example, "/t/a.docx" becomes "/t/a_<millis><rand>", and the extension is
            // added next. A path without ".docx" just gets the extension appended.
            String sOutputFilePath = sInputFilePathOldDocx.replace(".docx", ("_" + String.valueOf(c.getTimeInMillis()) + Math.abs(random.nextInt())));
            sOutputFilePath = sOutputFilePath + (pdf ? ".pdf" :  ".docx");
            
            String sProcessId = "";
            if (mOptionalParameters.containsKey("processId")) {
                sProcessId = (String) mOptionalParameters.get("processId");
                log.debug("ProcessId znajduje się w mapie mOptionalParameters.");
                log.debug(sProcessId);
            }
            List<Boolean> lWhichTables = null;
            if (mOptionalParameters.containsKey("whichTables")) {
                lWhichTables = (List<Boolean>) mOptionalParameters.get("whichTables");
                log.debug("lWhichTables znajduje się w mapie mOptionalParameters.");
                log.debug(lWhichTables.toString());
            }
            List<Boolean> lWhichHeaders = null;
            if (mOptionalParameters.containsKey("whichHeaders")) {
                lWhichHeaders = (List<Boolean>) mOptionalParameters.get("whichHeaders");
                log.debug("lWhichHeaders znajduje się w mapie mOptionalParameters.");
                log.debug(lWhichHeaders.toString());
            }
            
            // The String map is copied into a fresh Object map, so the caller's map is not passed
            // on. A null map throws in putAll, ends in the catch block and gives -1.
            Map<String, Object> mMappingsTmp = new HashMap<>();
            mMappingsTmp.putAll(hmMappings);
            
            log.debug(mMappingsTmp.toString());

            log.debug("Generowanie dokumentu z szablonu .docx");
            f = PrepeareDoc.prepareDocument(sInputFilePathOldDocx, sOutputFilePath, mMappingsTmp, lTables, sVariablesMarker, sProcessId, lWhichTables, lWhichHeaders, pdf);
           

            log.debug("Generowanie dokumentu z szablonu .docx powiodło się.");

            // A zero-length file counts as a failed generation, the same as null.
            if (f != null && f.length() > 0) {
                log.debug("Dokumentu wygenerował się.");
                //Pobieranie parametrów archiwum
                
                //Parametr documentNewVersion przekazywany do archiwum przy dodawaniu dokumentu
                String documentNewVersion = "FALSE";
                if (mOptionalParameters.containsKey("documentNewVersion")) {
                    documentNewVersion = mOptionalParameters.get("documentNewVersion").toString();
                    log.debug("documentNewVersion znajduje się w mapie mOptionalParameters.");
                    log.debug(documentNewVersion);
                }

                //Parametr documentDescription odpowiada za opis dokumentu
                String documentDescription = sOutputDocClassName;
                if (mOptionalParameters.containsKey("documentDescription")) {
                    documentDescription = mOptionalParameters.get("documentDescription").toString();
                    log.debug("documentDescription znajduje się w mapie mOptionalParameters.");
                    log.debug(documentDescription);
                }

                //Parametr documentIndices przechowuje indeksy dokumentu
                String[] asIndices = new String[0];
                if (mOptionalParameters.containsKey("documentIndices")) {
                    asIndices = (String[]) mOptionalParameters.get("documentIndices");
                    log.debug("documentIndices znajduje się w mapie mOptionalParameters.");
                    log.debug(asIndices.toString());
                }
                //Po wygenerowaniu pliku - załącza go do archiwum.
                log.debug("Podłączanie dokumentu do archiwum.");
                // The file is archived as user "admin". Defaults are version flag "FALSE", the
                // class name as description and no indices, unless the optional map supplies them.
                archivePdfFileId = new Long(ArchiveServices.AddFileToArchive(sOutputDocClassName, asIndices, f, documentDescription, documentNewVersion, "admin"));

                if (archivePdfFileId >= 0) {
                    log.debug("Podłączenie dokumentu powiodło się. Id = ".concat(String.valueOf(archivePdfFileId)));
                } else {
                    log.error("Problem z podłączeniem dokumentu do archiwum (id < 0)");
                }

                // The local file is removed once the archive has its copy, whether or not the
                // archive returned a valid id.
                if (!f.delete()) {
                    log.error("BŁĄD - Problem z usunięciem pliku - może jest otwarty");
                }
            } else {
                log.error("BŁĄD - Nie utworzył się plik .pdf");
                if (f != null) {
                    f.delete();
                }
            }

        } catch (Exception e) {
            // deleteQuietly accepts the null f left when the failure happened before generation.
            FileUtils.deleteQuietly(f);
            archivePdfFileId = new Long(-1);            
            log.error(e.getMessage(), e);
        }

        return archivePdfFileId;
    }
    
    /**
     * Builds the mapping from the process context. It requires a non-empty process id and a
     * non-empty context map; otherwise it logs and returns -1.
     */
    public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName, String sProcessId, Map<String, Object> mOptionalParameters) {
        // A final copy of the id, so the anonymous callback below can capture it.
        final String sProcessIdFinal = sProcessId;
        
        HashMap<String, String> hmMappings = new HashMap<>();
        Long lDocId = new Long(-1);
        try {
            if (!Tools.isNullOrEmpty(sProcessId)) {
                log.debug("Dodawanie sProcessId do mapy mOptionalParameters. sProcessId = ".concat(sProcessId));
                if(mOptionalParameters == null){
                    mOptionalParameters = new HashMap<>();
                }
                // Puts the id into the caller's optional map when one is given, so the change is
                // visible to the caller afterwards.
                mOptionalParameters.put("processId", sProcessId);
                
                log.debug("Pobieranie mapy kontekstowej procesu - GetProcessContextMap.");
                Map<String, Object> mContextMap = new SharkTransactionTemplate().execute(new SharkTransactionCallback<Map<String, Object>>() {
                @Override
                    public Map<String, Object> doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception {
                        return SharkClientFunctions.getProcessContextMap(transaction, sProcessIdFinal);
                    }
                });

                if (mContextMap != null && mContextMap.size() > 0) {
                    for (String key : mContextMap.keySet()) {
                        // String.valueOf turns a null context value into the text "null", which is
                        // then substituted literally rather than as "".
                        hmMappings.put(key, String.valueOf(mContextMap.get(key)));
                    }

                    lDocId = createPdfAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, hmMappings, (List<Map<String, String>>) null, mOptionalParameters);
                } else {
                    log.error("BŁAD - problem z pobieraniem mapy konekstowej procesu - mapa jest równa null lub nie zawiera elementów.");
                }

            } else {
                log.error("BŁĄD - sProcessId jest równe null lub puste.");
            }
        } catch (Exception e) {
            lDocId = new Long(-1);
            log.error(e.getMessage(), e);
        }

        return lDocId;
    }

    /**
     * Uses the caller's mappings, but still returns -1 without generating anything when the
     * process id is empty. A null mMappings throws, ends in the catch block and gives -1.
     */
    public static Long createPdfAndSaveInArchive(String sInputFilePathOldDocx, String sOutputDocClassName, Map<String, Object> mMappings, String sProcessId, Map<String, Object> mOptionalParameters) {
        HashMap<String, String> hmMappings = new HashMap<>();
        Long lDocId = new Long(-1);
        try {            
            if (!Tools.isNullOrEmpty(sProcessId)) {
                log.debug("Dodawanie sProcessId do mapy mOptionalParameters. sProcessId = ".concat(sProcessId));
                if(mOptionalParameters == null){
                    mOptionalParameters = new HashMap<>();
                }
                mOptionalParameters.put("processId", sProcessId);
                
                // Each value is stringified here, so a Date arrives as its toString() form, not in
                // the "yyyy-MM-dd HH:mm:ss" format that parseValue uses.
                for (String key : mMappings.keySet()) {
                    hmMappings.put(key, String.valueOf(mMappings.get(key)));
                }
                
                lDocId = createPdfAndSaveInArchive(sInputFilePathOldDocx, sOutputDocClassName, hmMappings, (List<Map<String, String>>) null, mOptionalParameters);
            } else {
                log.error("BŁĄD - sProcessId jest równe null lub puste.");
            }
            
        } catch (Exception e) {
            lDocId = new Long(-1);
            log.error(e.getMessage(), e);
        }
        
        return lDocId;
    }

    private static String stripNonValidXMLCharacters(String value) {
        // Blank covers whitespace-only values, so a value of only spaces is substituted as an
        // empty string.
        if (StringUtils.isBlank(value)) {
            return "";
        }
        
        StringBuffer out = new StringBuffer(); 
        // Works on code points: supplementary characters (0x10000 and above) are kept as they are.
        // Unpaired surrogates arrive as values in D800–DFFF, fail the check and are dropped, as
        // are control characters other than tab, LF and CR.
        value.codePoints()
            .filter(c -> c >= 0x10000 || isValidXmlChar((char) c))
            .forEach(out::appendCodePoint);
        
        return out.toString();
    }
    
    private static boolean isValidXmlChar(char current) {
       return (
           current == 0x9 ||
           current == 0xA ||
           current == 0xD ||
           (current >= 0x20 && current <= 0xD7FF) ||
           (current >= 0xE000 && current <= 0xFFFD) ||
           (current >= 0x10000 && current <= 0x10FFFF)           
       );        
    }
    
    /**
     * Absent keys and null values both give "", so parseValue never receives null from this path.
     */
    private static Object getDocVariableValue(String mappingKey, Map<String, Object> mappings) {
        Object value = mappings.get(mappingKey);
        return value == null ? "" : value;
    }
    
    private static String parseValue(Object value) {
        if (value instanceof Date) {
            // A new formatter is created per call and uses the JVM default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(value);
        } else {
            return value.toString();
        }
    }
    
    /**
     * 
     * @param sTemplate - XML dokumentu
     * @param sVariablesMarker - Znacznik, który znajduje się przed i po zmiennej
     * @param variables
     * @return 
     */
    public static String mergeVariablesTextNodes(String sTemplate, String sVariablesMarker, Map<String, Object> variables) {
        // Walks marker pairs from left to right over a mutable copy of the template.
        // clearVariableTextNode rewrites a pair when its tag-free text names a variable and
        // returns the position where the next search starts.
        log.trace("************************* mergeVariablesTextNodes(String template, String variablesMarker) ********************");
        log.debug("Wyszukiwanie i scalanie wezlow, które zostały podzielone."); 
        
        StringBuffer mergedString = new StringBuffer(sTemplate);
        int searchingIndex = 0;
        
        Map<String, Object> foundTextNode = findNextTextNode(mergedString, sVariablesMarker, searchingIndex);
        while (foundTextNode != null) {
            searchingIndex = clearVariableTextNode(mergedString, foundTextNode, variables);
            foundTextNode = findNextTextNode(mergedString, sVariablesMarker, searchingIndex);
        }
        
        log.debug("Wyszukiwanie i scalanie wezlow, które zostały podzielone powiodlo sie.");
        return mergedString.toString();
    }

    /**
     * Non-matching pairs are left untouched, so tags between two unrelated markers are preserved.
     */
    private static int clearVariableTextNode(StringBuffer mergedString, Map<String, Object> textNode, Map<String, Object> variables) {
        int searchingIndex;
        int endIndex = (Integer) textNode.get("endIndex");

        String clearedTextNode = clearTextNode(textNode.get("content").toString());

        if (hasAnyVariableKeyOrVariableKeyWithLabel(clearedTextNode, variables)) {
            int startIndex = (Integer) textNode.get("startIndex") + 1;
            // Only the text between the markers is replaced; both markers stay in place.
            mergedString.replace(startIndex, endIndex, clearedTextNode);
            // Skips past the closing marker. For cleared "name", start 5 gives the next search at
            // 5 + 4 + 1 = 10.
            searchingIndex = startIndex + clearedTextNode.length() + 1;
        } else {
            // The closing marker is reused as a possible opening marker. In "a@b @x@", the pair at
            // 1 and 4 holds "b " and does not match, so the search resumes at 4 and finds "x".
            searchingIndex = endIndex;
        }
        return searchingIndex;
    }
 
    /**
     * Returns null when fewer than two markers remain after searchingIndex, which ends the merge
     * loop. The +1 offsets assume a one-character marker.
     */
    private static Map<String, Object> findNextTextNode(StringBuffer mergedString, String sVariablesMarker, int searchingIndex) {
        int startIndex = mergedString.indexOf(sVariablesMarker, searchingIndex);
        if (startIndex == -1) {
            return null;
        }

        int endIndex = mergedString.indexOf(sVariablesMarker, startIndex + 1);
        if (endIndex == -1) {
            return null;
        }
        
        Map<String, Object> result = new HashMap<>();
        // The content excludes both markers. The stored startIndex is the opening marker's
        // position and endIndex is the closing marker's position.
        result.put("content", mergedString.substring(startIndex + 1, endIndex));
        result.put("startIndex", startIndex);
        result.put("endIndex", endIndex);
        return result;
    }

    private static boolean hasAnyVariableKeyOrVariableKeyWithLabel(String textNode, Map<String, Object> variables) {
        // Strips the 13-character prefix, so "fullusername#author" matches when "author" is a key.
        if (textNode.startsWith("fullusername#")) {
            textNode = textNode.substring(13);
        }
        
        for (String key : variables.keySet()) {
            if (textNode.equals(key)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Repeatedly deletes a span from '<' through the next '>' until neither bracket remains. Every
     * pass deletes at least one character, so the loop ends. For example, "na</w:t><w:t>me"
     * becomes "name".
     */
    private static String clearTextNode(String stringToClear) {
        StringBuffer text = new StringBuffer(stringToClear);
        
        int stringFrom, stringTo;
        boolean isClearingNecessary = true; 
        while (isClearingNecessary) {
            stringFrom = text.indexOf("<");                    
            stringTo = text.indexOf(">");

            // A '<' with no '>' after it is the start of a tag cut off by the closing marker, so
            // everything from it to the end is removed.
            if ( (stringFrom > -1) && (stringTo <= -1) ) {
                stringTo = text.length() - 1;
            } else if ( (stringFrom <= -1)  && (stringTo > -1) ) {
                // A '>' with no '<' is the end of a tag cut off by the opening marker, so
                // everything up to and including it is removed.
                stringFrom = 0;
            } else if ((stringFrom > -1) && (stringTo > -1) && (stringTo < stringFrom) ) {
                // A '>' before the first '<' is handled the same way: in "a>b<c" the first pass
                // removes "a>", and the next pass removes "<c", leaving "b".
                stringFrom = 0;
            }

            if ((stringFrom > -1) && (stringTo > -1) ) {
                text.delete(stringFrom, stringTo + 1);
            } else {
                isClearingNecessary = false;
            }
        }
        
        return text.toString();
    }
    
}
