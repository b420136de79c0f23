package com.talrarex.util.form;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.enhydra.shark.Shark;

/**
 * Klasa obsługująca zewnętrzne skrypty JavaScript.
 */
public class ExternalJavaScripts {

    /**
     * Względna ścieżka do katalogu zawierającego skrypty JavaScript.
     */
    private static final String S_SCRIPTS_ROOT = "scripts/external/desktop";
    /**
     * Ten parametr określa, w jaki sposób należy obsługiwać cache'owanie plików
     * skryptów podczas ich ładowania.
     */
    private static String cachingType = Shark.getInstance().getProperties().getProperty("ClientScripts.Caching", "NONE");
    
    /**
     * Zwraca parametr dołączany do adresu skryptu, zależny od ustawienia
     * ClientScripts.Caching.
     * 
     * @return Parametr "?_dc=..." lub pusty napis dla NONE.
     */
    public static String getCachingParameter(){
        // TIMESTAMP gives a new value on every call, which defeats browser caching. NONE, in any
        // case, gives nothing. Any other setting is used verbatim as a fixed version, so "v3"
        // gives "?_dc=v3". cachingType is read once at class load, so a changed property takes
        // effect only after reload.
        String parameter = "";
        if (cachingType.equalsIgnoreCase("TIMESTAMP")) {
            parameter = "?_dc=" + System.currentTimeMillis();
        }else if( !cachingType.equalsIgnoreCase("NONE")){
            parameter = "?_dc=" + cachingType;
        }
        return parameter;
    }
    /**
     * Utworzenie deklaracji SCRIPT JavaScript, które dołączyć należy do
     * dokumentu HTML (zwykle globalnego).
     * 
     * @param bRecursively
     *            Informacja o tym, czy szukać skryptów JavaScript w podkatalogach?
     * @return Deklaracje potrzebne do zdefiniowania i załadowania skryptów
     *         JavaScript na stronie.
     * @throws URISyntaxException 
     *             W sytuacji, gdy jest niezgodność pomiędzy ścieżką URI
     *             zasobu aplikacji a ścieżką pliku na dysku serwera.
     */
    public static String getScriptDeclarations(boolean bRecursively) throws URISyntaxException {
        StringBuilder sbResult = new StringBuilder();
        sbResult.append("<!-- Dynamicznie wstawione skrypty JavaScript. Początek. -->\n");
        File fScriptsRootDir = getScriptsRootDir();
        // A missing or unreadable root directory puts an alert script on the page instead of
        // failing the render.
        if (fScriptsRootDir.isDirectory() && fScriptsRootDir.canRead()) {
            String[] sScriptURIs = getScriptsURIs(fScriptsRootDir.getAbsolutePath(), bRecursively);
            for (String sScriptURI : sScriptURIs) {
                sbResult.append("<script type=\"text/javascript\" src=\"");
                sbResult.append(sScriptURI);
                sbResult.append("\"></script>\n");
            }
        } else {
            sbResult.append("<script type=\"text/javascript\"><!--");
            sbResult.append("alert('Nie udało się dodać skryptów JavaScript z katalogu scripts/external');");
            sbResult.append("//--></script>");
        }
        sbResult.append("<!-- Dynamicznie wstawione skrypty JavaScript. Koniec. -->\n");

        return sbResult.toString();
    }

    /**
     * Uzyskanie listy ścieżek plików ze skryptami JavaScript.
     * 
     * @param sScriptsDirPath Ścieżka do katalogu, w którym szukane są skrypty.
     * @param bRecursively Informacja o tym, czy szukać skryptów JavaScript w podkatalogach?
     * @return Wynikowa lista ścieżek.
     */
    public static List<String> getScriptsPaths(String sScriptsDirPath, boolean bRecursively) {
        File fScriptsDir = new File(sScriptsDirPath);
        // list() returns null when the path is not a directory, so callers must pass one.
        // File.list guarantees no order, so script load order is unspecified.
        String[] sScriptFilePaths = fScriptsDir.list();

        List<String> lScriptFilePaths = new ArrayList<String>(sScriptFilePaths.length);
        // Same rule as getCachingParameter, but computed once per directory. Files in one
        // directory share a timestamp, while subdirectories get their own.
        String parameter = "";
        if (cachingType.equalsIgnoreCase("TIMESTAMP")) {
            parameter = "?_dc=" + System.currentTimeMillis();
        }else if( !cachingType.equalsIgnoreCase("NONE")){
            parameter = "?_dc=" + cachingType;
        }
        for (String sScriptFilePath : sScriptFilePaths) {
            StringBuilder sbScriptFilePath = new StringBuilder(sScriptsDirPath);
            // A separator is added only when missing, so "dir" and "dir/" both give "dir/name".
            if (sbScriptFilePath.charAt(sbScriptFilePath.length() - 1) != File.separatorChar) {
                sbScriptFilePath.append(File.separatorChar);
            }
            sbScriptFilePath.append(sScriptFilePath);
            File fScript = new File(sbScriptFilePath.toString());
            if (fScript.isDirectory() && bRecursively) {
                lScriptFilePaths.addAll(getScriptsPaths(fScript.getAbsolutePath(), bRecursively));
            } else if (fScript.getName().endsWith(".js")) {
                // The cache parameter is appended to the filesystem path and carried through into
                // the URI built by getScriptsURIs.
                lScriptFilePaths.add(fScript.getAbsolutePath() + parameter);
            }
        }
        return lScriptFilePaths;
    }

    /**
     * Uzyskanie obiektu klasy <code>File</code> dla głównego katalogu
     * zawierającego skrypty JavaScript.
     * 
     * @return Obiekt <code>File</code> pozwalający manipulować głównym
     *         katalogiem skryptów.
     * @throws URISyntaxException 
     *             W sytuacji, gdy jest niezgodność pomiędzy ścieżką URI
     *             zasobu aplikacji a ścieżką pliku na dysku serwera.
     */
    private static File getScriptsRootDir() throws URISyntaxException {
        // Cuts the class's own location from the first "WEB-INF/" onward, leaving the web app
        // root. For example, /srv/app/WEB-INF/classes/com/talrarex/util/form/ becomes
        // /srv/app/scripts/external/desktop. Without "WEB-INF/", indexOf returns -1 and delete
        // throws StringIndexOutOfBoundsException.
        StringBuilder sbScriptsDirPath = new StringBuilder(ExternalJavaScripts.class.getResource("").toURI().getPath());
        sbScriptsDirPath.delete(sbScriptsDirPath.indexOf("WEB-INF/"), sbScriptsDirPath.length());
        sbScriptsDirPath.append(S_SCRIPTS_ROOT);

        // Converts to the platform separator. quoteReplacement keeps a backslash separator literal
        // in the replacement.
        File fScriptsRoot = new File(sbScriptsDirPath.toString().replaceAll(Matcher.quoteReplacement("/"),
                Matcher.quoteReplacement(File.separator)));
        return fScriptsRoot;
    }

    /**
     * Uzyskanie listy ścieżek URI (jako atrybutów <code>src</code> w tagach
     * <code>&lt;script...&gt;</code> z rozszerzeniem .js - zgodnie z ogólnie
     * akceptowaną praktyką).
     * 
     * @param sScriptsDirPath Ścieżka do katalogu, w którym szukane są skrypty.
     * @param bRecursively Informacja o tym, czy szukać skryptów JavaScript w podkatalogach?
     * @return Wynikowa lista ścieżek URI.
     */
    public static String[] getScriptsURIs(String sScriptsDirPath, boolean bRecursively) {
        List<String> lScriptFilePaths = getScriptsPaths(sScriptsDirPath, bRecursively);
        String[] sScriptURIs = new String[lScriptFilePaths.size()];
        for (int i = 0; i < lScriptFilePaths.size(); i++) {
            String sScriptFilePath = lScriptFilePaths.get(i);
            // Switches back to forward slashes for URLs, then cuts everything before the scripts
            // root so src is relative to the web app. For example,
            // C:\app\scripts\external\desktop\a\b.js?_dc=1 gives
            // scripts/external/desktop/a/b.js?_dc=1.
            sScriptFilePath = sScriptFilePath.replaceAll(Matcher.quoteReplacement(File.separator), "/");
            sScriptURIs[i] = sScriptFilePath.substring(sScriptFilePath.indexOf(S_SCRIPTS_ROOT));
        }
        return sScriptURIs;
    }
}
