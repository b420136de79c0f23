/*
 * Scans pages from a TWAIN scanner into a single A4 PDF, uploads the PDF to a servlet on the
 * applet's own server and reports the outcome to the hosting page through JavaScript functions.
 * Page script calls process() or findScanners(); each sets action and then raises bScriptCall. A
 * background thread started in init polls that flag every 100 ms and clicks the button, so the
 * work always runs in actionPerformed. Branch 0 reads its settings from CUF_getWebScanConfig,
 * scans, uploads and answers through CUF_webScanResults. Branch 1 lists the sources and answers
 * through CUF_showAvailableScanners.
 */
package com.talrarex.applets;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaException;
import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.UIManager;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * The applet is its own ActionListener, so user clicks and script requests both end up in
 * actionPerformed.
 */
public class CUFWebScan extends JApplet implements ActionListener {
    private static final long serialVersionUID = 1L;
    /**
     * Its enabled state also marks a scan in progress: actionPerformed disables it for the scan,
     * re-enables it in its finally block, and does no scan while it is disabled.
     */
    private JButton button;
    /**
     * Semicolon-separated list of accepted scanner names taken from the page configuration.
     */
    private String sDSNames;
    private String sURL;
    /**
     * Kept URL-encoded after it is read, so the result messages show the encoded form too, e.g.
     * "Doc Class" appears as "Doc+Class".
     */
    private String sDocClassName;
    private String sProcessId;
    private String sActivityId;
    /**
     * URL-encoded like the class name; an empty value makes actionPerformed use a timestamped
     * default file name.
     */
    private String sFileName;
    private String sDescription;
    private String sHmMapping;
    /**
     * Sent to the servlet as the text "true" or "false".
     */
    private boolean bNewVersion;
    private String sUploader;
    private boolean bEnableDuplex;
    private boolean bColor;
    /**
     * Clamped to the range 50..800 before it is applied to the source.
     */
    private int iResolution;
    /**
     * Passed to source.setVisible, so it decides whether the scanner's own dialog is shown.
     */
    private boolean bOpenMenu;
    /**
     * Ends the polling loop in init; nothing resets it, so requests made after breakApp() are
     * never carried out.
     */
    private boolean breakApp = false;
    /**
     * Not used by the applet itself; it is handed back unchanged as the fourth argument of
     * CUF_webScanResults.
     */
    private String sJsFunction;
    /**
     * Request flag. The polling thread clears it before clicking, so each raise gives at most one
     * click. Two requests inside one 100 ms sleep merge into one, and it runs with whichever
     * action was set last.
     */
    private boolean bScriptCall;
    private boolean scannersRetrived = false;
    /** 0 - skan, 1 - pobieranie liste skanerow */
    private int action = 0;
    /**
     * Source names from the latest getScanners call; findScanners clears it, and getScanners puts
     * a new list in it.
     */
    private List<String> scanners;

    /**
     * Konstruktor appletu
     * 
     * @throws HeadlessException
     */
    public CUFWebScan() throws HeadlessException {
    }

    /**
     * Wyswietla komunikat w konsoli
     * 
     * @param message
     */
    private void log(String message) {
        try {
            // Every message goes to standard output with a "log: " prefix.
            System.out.println("log: " + message);
        } catch (Throwable e) {
            log("bład11: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Metoda react na uruchomienie appletu przez przegladarke
     */
    public void init() {

        // Uses the Nimbus look and feel only if it is installed; any failure is logged and the
        // default look stays.
        try {
            for (UIManager.LookAndFeelInfo lookAndFeelInfo : UIManager.getInstalledLookAndFeels()) {
                String infoName = lookAndFeelInfo.getName();
                String nimbusName = "Nimbus";
                if (null != infoName && nimbusName.equals(infoName)) {
                    UIManager.setLookAndFeel(lookAndFeelInfo.getClassName());
                    break;
                }
            }
        } catch (Throwable e) {
            log(e.getMessage());
        }


        // Starts with no pending request, so the poller does not click as soon as it starts.
        bScriptCall = false;
        button = new JButton("Skanuj");
        button.setToolTipText("Skanuj dokument");
        button.addActionListener(this);

        setFocusable(true);

        add(button);

        // Polls the request flag every 100 ms. Clearing it before processInternal means a request
        // made during a long scan sets it again and runs after the current one.
        Thread javascriptListener = new Thread() {
            public void run() {
                while (!breakApp) {
                    if (bScriptCall) {
                        bScriptCall = false;
                        processInternal();
                    }
                    try {
                        sleep(100);
                    } catch (Throwable t) {
                        log(t.getMessage());
                        t.printStackTrace();
                    }
                }
            }
        };
        // One poller is started for each init call, and only breakApp stops it.
        javascriptListener.start();
    }

    /**
     * Metoda react na start appletu
     */
    public void start() {
        log("start");
    }

    /**
     * Metoda react na stop appletu
     */
    public void stop() {
        log("stop");
    }

    /**
     * Metoda react na zamkniecie appletu
     */
    public void destroy() {
        log("Destroy applet");
    }

    
    /**
     * Chooses the scan branch and then raises the flag; the poller picks the request up within
     * about one sleep period.
     */
    public void process() {
        action = 0;
        bScriptCall = true;
    }
    
    /**
     * Zakoncza dzialanie aplikacji
     */
    public void breakApp() {
        // Drops the cached source array, calls stop (which only logs) and sets the flag that ends
        // the poller after its current sleep.
        log("break");
        tSources = null;
        stop();
        breakApp = true;
    }

    /**
     * Wywoluje akcje zdefiniowana dla kliknieci przycisku
     */
    private void processInternal() {
        // doClick fires the listeners on the calling thread, so a script request runs
        // actionPerformed on the polling thread.
        button.doClick();
    }

    /**
     * The page's window: JSObject.getWindow(Applet) of the browser plug-in that hosts the applet
     * (the JDK's jdk.jsobject module no longer has that method).
     */
    private JSObject getWindow() {
        // The static getWindow method is looked up and called by reflection with this applet. Any
        // reflection failure becomes a JSException, which is thrown before actionPerformed enters
        // its try blocks.
        try {
            return (JSObject) JSObject.class.getMethod("getWindow", java.applet.Applet.class).invoke(null, this);
        } catch (ReflectiveOperationException e) {
            throw new JSException("No browser window for the applet: " + e);
        }
    }

    /**
     * Metoda React na kliknecie przycisku
     */
    public void actionPerformed(ActionEvent e) {
        log("version 1.7");

        JSObject win = null;
        //pobranie obiektu window (przegladarki)

        win = getWindow();

        // Action 0 scans and uploads; action 1 only reports the available scanner names.
        if (action == 0) {    
            log("rozpoczynam skanowanie2");
            
                Document document = null;
                ByteArrayOutputStream baos = null;
                ByteArrayOutputStream pdfBaos = null;
                byte[] bytes = null;
                boolean bExecuted = false; //wskazuje czy skanowanie zostalo wykonane po uruchomieniu appletu
                boolean bScannedOk = false; //wskazuje czy nie wystapil problem skanowania po wykonaniu petli w bloku do-while
                String orgFileName = ""; 
                String servletUrl = "";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                Date dDate = new Date();
                // Each branch below overwrites status and answerMsg; fileId stays empty unless an
                // upload was attempted.
                String status = "ok";
                String answerMsg = ""; //komunikat inforujacy o wykonaniu pracy appletu
                String fileId = "";
                JSObject config = null; //konfiguracja zawierajaca parametry skanowania
                TwainSource source = null;

                try {

                    //czy przycisk jest aktywny
                    if (button.isEnabled()) {

                        // Lets the finally block re-enable the button and report only when this
                        // call started a scan. A click while a scan is running reports nothing.
                        bExecuted = true; //skanowanie bedzie wykonane
                        button.setEnabled(false);

                        //pobranie konfiguracji do skanowania
                        config = (JSObject) win.call("CUF_getWebScanConfig");

                        log("pobralem konfigutracje");

                        // A member of an unexpected type makes its cast fail; the outer catch then
                        // reports the generic error.
                        sDSNames = (String) config.getMember("sDSNames");
                        sURL = (String) config.getMember("sURL");
                        sDocClassName = (String) config.getMember("sDocClassName");
                        sProcessId = (String) config.getMember("sProcessId");
                        sActivityId = (String) config.getMember("sActivityId");
                        sFileName = (String) config.getMember("sFileName");
                        sDescription = (String) config.getMember("sDescription");
                        sHmMapping = (String) config.getMember("sHmMapping");
                        bNewVersion = (Boolean) config.getMember("bNewVersion");
                        sUploader = (String) config.getMember("sUploader");
                        bEnableDuplex = (Boolean) config.getMember("bEnableDuplex");
                        bColor = (Boolean) config.getMember("bColor");
                        iResolution = (Integer) config.getMember("iResolution");
                        bOpenMenu = (Boolean) config.getMember("bOpenMenu");
                        sJsFunction = (String) config.getMember("sJsFunction");

                        // These four values are placed in the query string below. A null value
                        // makes encode throw, which also ends in the error status.
                        sDocClassName = URLEncoder.encode(sDocClassName, "UTF-8");
                        sFileName = URLEncoder.encode(sFileName, "UTF-8");
                        sDescription = URLEncoder.encode(sDescription, "UTF-8");
                        sHmMapping = URLEncoder.encode(sHmMapping, "UTF-8");

                        // Without any accepted names the scanner is never opened and the page gets
                        // a warning.
                        if (sDSNames == null || sDSNames.compareTo("") == 0) {
                            status = "warning";
                            answerMsg = "Nie podano akceptowanych nazw skanerów.";
                        } else {
                            // The names are lower-cased here, and findTwainSource lower-cases each
                            // source name too, so matching ignores case.
                            log("rozpoczynam wyszukiwanie skanerow, sdsnames=" + sDSNames);

                            //wyszukanie skanera
                            source = findTwainSource(sDSNames.toLowerCase());

                            log("wyszukiwanie zakonczone ");
                            // A null result means no listed source matched, or no sources were
                            // listed.
                            if (source == null) {
                                
                                log("nie znaleziono skanera");

                                status = "warning";
                                answerMsg = "Nie znaleziono akceptowanego skanera.";
                            } else {
                                log("skaner zostal znaleziony");
                                log("nazwa wybranego skanera to: " + source.toString());

                                // For example, a requested 30 dpi becomes 50 and 1200 dpi becomes
                                // 800.
                                if (iResolution < 50) {
                                    iResolution = 50;
                                } else if (iResolution > 800) {
                                    iResolution = 800;
                                }

                                //gui display
                                source.setVisible(bOpenMenu);

                                //set source settings
                                source.setResolution(iResolution);
                                source.setDuplexEnabled(bEnableDuplex);

                                // The mode is either colour or grayscale; no other mode is chosen
                                // here.
                                if (bColor) {
                                    source.setColorMode();
                                } else {
                                    source.setGrayScaleMode();
                                }

                                // A4 with zero margins, so a scaled page image can use the whole
                                // sheet.
                                document = new Document(PageSize.A4, 0, 0, 0, 0);

                                pdfBaos = new ByteArrayOutputStream();

                                // The writer streams the PDF into pdfBaos; the document must be
                                // open before images are added.
                                PdfWriter pdfWrit = PdfWriter.getInstance(document, pdfBaos);

                                document.open();

                                try {
                                    // Acquires at least one image and keeps going as long as the
                                    // source reports more, e.g. further sheets from a feeder.
                                    do {
                                        // MorenaImage acquires from the configured source, and the
                                        // toolkit turns it into an AWT image.
                                        MorenaImage morenaImage = new MorenaImage(source);

                                        Image image = Toolkit.getDefaultToolkit().createImage(morenaImage);

                                        BufferedImage bimg = new BufferedImage(image.getWidth(null), image
                                                .getHeight(null), BufferedImage.TYPE_INT_RGB);

                                        Graphics2D g2 = bimg.createGraphics();
                                        g2.drawImage(image, 0, 0, null);

                                        baos = new ByteArrayOutputStream();

                                        // scaleToFit resizes the image to fit the page's width and
                                        // height while keeping its proportions.
                                        com.lowagie.text.Image pdfImage = com.lowagie.text.Image.getInstance(pdfWrit, image, 1);
                                        pdfImage.scaleToFit(document.getPageSize().getWidth(), document.getPageSize()
                                                .getHeight());
                                        document.add(pdfImage);

                                        // Set after each page. A failure on a later page resets it
                                        // in the catch, so a partly scanned batch counts as an
                                        // error and is not uploaded.
                                        bScannedOk = true; //uazanie ze skanowanie przebieglo bez problemu
                                    } while (source.hasMoreImages());
                                } catch (Exception ex) {
                                    log(ex.getMessage());
                                    ex.printStackTrace();                                    
                                    bScannedOk = false;
                                } finally {
                                    try {
                                        // Closing the document completes the PDF in pdfBaos, which
                                        // must happen before its bytes are read below.
                                        if (document != null && document.isOpen()) {
                                            document.close();
                                        }
                                    } catch (Exception ex) {
                                        log(ex.getMessage());
                                    }

                                    try {
                                        if (baos != null) {
                                            baos.close();
                                        }
                                    } catch (Exception ex) {
                                        log(ex.getMessage());
                                    }
                                }

                                //czy skanowanie bylo zakonczone sukcesem
                                if (!bScannedOk) {
                                    status = "error";
                                    answerMsg = "Wystąpił błąd podczas skanowania dokumentu.";
                                } else {

                                    // Read only after the finally block has closed the document.
                                    bytes = pdfBaos.toByteArray();

                                    //okreslenie nazwy pliku ktory bedzie wsylany na serwer
                                    if (sFileName != null && sFileName.compareTo("") != 0) {
                                        // For example, a configured name "invoice" gives
                                        // "invoice.pdf".
                                        orgFileName = sFileName + ".pdf";
                                    } else {
                                        // Without a configured name the file is "Document - " plus
                                        // the click time in the yyyy-MM-dd HH-mm-ss pattern, then
                                        // ".pdf".
                                        orgFileName = "Document - " + sdf.format(dDate) + ".pdf";
                                    }

                                    String sOrgFileName = URLEncoder.encode(orgFileName, "UTF-8");

                                    //URL servletu CUF.StoreDocumentBytes
                                    servletUrl = sURL + "/CUF.StoreDocumentBytes.customServlet?" + "processId="
                                            + sProcessId + "&activityId=" + sActivityId + "&docClassName="
                                            + sDocClassName + "&fileName=" + sOrgFileName + "&description=" + sDescription
                                            + "&newVersion=" + String.valueOf(bNewVersion) + "&uploader=" + sUploader + "&hmMapping="
                                            + sHmMapping;

                                    // Only the parts that were not URL-encoded (base URL, process
                                    // id, activity id, uploader) can still contain spaces here.
                                    servletUrl = servletUrl.replaceAll(" ", "%20");

                                    //upload pliku na serwer, tylko ten, z ktorego pochodzi applet
                                    fileId = isCodeBaseServer(servletUrl) ? uploadOnServer(servletUrl, bytes) : "-1";

                                    // "-1" means the target is not the code-base server, the
                                    // servlet answered "-1", or its reply had no line at all.
                                    if (fileId.compareTo("-1") == 0) {
                                        status = "error";
                                        answerMsg = "Wystąpił błąd podczas dodawania dokumentu do archiwum do klasy dokumentów o nazwie "
                                                + sDocClassName + ".";
                                    } else {
                                        // The id returned by the servlet is passed on to the page
                                        // as the third result argument.
                                        status = "ok";
                                        answerMsg = "Zeskanowano dokument i dodano do archiwum do klasy dokumentów o nazwie "
                                                + sDocClassName + ".";
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Catches everything from the steps above, including upload exceptions, and
                    // reports the generic scan error.
                    log(t.getMessage());
                    t.printStackTrace();
                    status = "error";
                    answerMsg = "Wystąpił błąd podczas skanowania dokumentu.";
                } finally {
                    // Skipped when the button was already disabled, so a running scan keeps its
                    // state and its report.
                    if (bExecuted) {
                        button.setEnabled(true); //aktywuj przycisk
                        try {
                            // Releases the scanning session after every attempt, including ones
                            // that stopped at a warning.
                            Morena.close();
                        } catch (MorenaException ex) {                        
                            log(ex.getMessage());
                        }

                        try {
                            // If the page call fails, this is only logged.
                            win.call("CUF_webScanResults", status, answerMsg, fileId, sJsFunction);
                        } catch (JSException e1) {
                            log(e1.getMessage());
                        }
                    }
                }
        } else if (action == 1) {
            try {
                // If listing fails before the list is created, scanners stays null, the loop
                // throws, and the catch only logs, so the page is not called.
                getScanners();
                String sScanners = "";
                for (String name : scanners) {                
                    sScanners += name + ";";
                }
                // Removes the trailing separator: ["A", "B"] gives "A;B;" and then "A;B". An empty
                // list stays "".
                sScanners = sScanners.isEmpty() ? sScanners : sScanners.substring(0, sScanners.length()-1);
                log("sScanners: " + sScanners);
                
                win.call("CUF_showAvailableScanners", sScanners);
            } catch (Exception e1) {
                log("blad podczas pobierania skanerow" + e1.getMessage());
            }
        }
    }
    
    /**
     * Same request scheme as process(), but selects the listing branch and clears the previous
     * result first.
     */
    public void findScanners() {
        action = 1;
        scanners = null;
        bScriptCall = true;
    }

    /**
     * The last source array listed by getScanners or findTwainSource; each listing replaces it,
     * and breakApp clears it.
     */
    private TwainSource[] tSources = null;
    
    /**
     * Metoda zwraca liste skanerow od uzytkownika
     * @return
     */
    public List<String> getScanners() {
        // Also public, so page script can call it directly. On failure it logs and returns
        // whatever scanners holds at that point.
        log("version 1.4");
        log("rozpoczynam pobieranie skanerów");
        try {
            // Runs the TWAIN listing with the applet's own permissions, even when the call started
            // in page script.
            TwainSource source = (TwainSource) java.security.AccessController.doPrivileged(new PrivilegedExceptionAction<TwainSource>() {
                public TwainSource run() throws Exception {
                    TwainSource src = null;
                    List<String> acceptedScanners = null;
                    try {
                        log("tworze list skanerow");
                        tSources = TwainManager.listSources();
                        scanners = new ArrayList<String>();
                        if (tSources != null) {
                            log("Sources count: " + tSources.length);
                            for (TwainSource twainSource : tSources) {
                                // Null entries are logged and skipped, so the list can be shorter
                                // than the source count.
                                if (twainSource == null) {
                                    log("Source is null");
                                } else {
                                    String sourceName = twainSource.toString();
                                    log("Source name: " + sourceName);
                                    scanners.add(sourceName);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        log("blad podczas tworzenie listy skanerów" + t.getMessage());
                        // The original cause is only logged; the new exception carries no message.
                        throw new Exception();
                    }
                    
                    // src is never assigned, so this action always returns null, and its result is
                    // ignored.
                    return src;
                }
            });
        } catch (Exception ex) {
            log(ex.getMessage());
            ex.printStackTrace();
        }
        return scanners;
    }
    

    /**
     * Metoda zwraca obiekt TwainSource wybrany przez uzytkownika
     * @param sDSNames - nazwy skanerow, ktore beda akceptowane do wykorzystania
     * @return
     * @throws Exception
     */
    private TwainSource findTwainSource(final String sDSNames) throws Exception {

        // Returns the first source, in the order TWAIN lists them, whose lower-cased name is in
        // the list. The order of names in sDSNames does not matter.
        TwainSource source = (TwainSource) java.security.AccessController.doPrivileged(new PrivilegedExceptionAction<TwainSource>() {
            public TwainSource run() throws Exception {
                TwainSource src = null;
                List<String> acceptedScanners = null;

                try {
                    log("tworze list skanerow3");
                    log("sDSNames: " + sDSNames);
                    // Entries are not trimmed: in "a; b" the second entry is " b", which can only
                    // match a source whose name begins with a space.
                    acceptedScanners = Arrays.asList(sDSNames.split(";"));

                    log("acceptedScanners " + acceptedScanners);

                    log("tSources: " + tSources);
                    tSources = TwainManager.listSources();
                    log("pobrano listę skanerów");
                    
                    if (tSources != null) {
                        log("Sources count: " + tSources.length);
                        for (TwainSource twainSource : tSources) {
                            if (twainSource != null) {
                                String sourceName = twainSource.toString();
                                log("Source name: " + sourceName);
                                // Needs an exact match of the whole lower-cased name, not a prefix
                                // or substring.
                                if (acceptedScanners.contains(sourceName.toLowerCase())) {
                                    src = twainSource;
                                    break;
                                }
                            }
                        }
                    } else {
                        log("nie znaleziono skanerów");
                    }
                } catch (Throwable t) {
                    log("blad podczas tworzenie listy skanerów" + t.getMessage());
                    // Leaves doPrivileged wrapped as a checked exception and reaches
                    // actionPerformed's catch, which reports an error.
                    throw new Exception();
                }
                return src;
            }
        });

        return source;

    }
        
    /**
     * Whether the address is on the server the applet came from (its code base): the same protocol, host and port.
     */
    private boolean isCodeBaseServer(String address) throws Exception {
        URL codeBase = getCodeBase();
        URL target = new URI(address).toURL();
        return target.getProtocol().equalsIgnoreCase(codeBase.getProtocol()) && target.getHost().equalsIgnoreCase(codeBase.getHost())
                && (target.getPort() == -1 ? target.getDefaultPort() : target.getPort())
                        == (codeBase.getPort() == -1 ? codeBase.getDefaultPort() : codeBase.getPort());
    }

    /**
     * Metoda wysyla plik na serwer
     * 
     * @param servletUrl -
     *            url servletu (strony umieszczonej na serwerze)
     * @param bytes -
     *            tablica bajtow
     * @return - Id pliku znajdujacego sie na serwerze
     * @throws Exception
     */

    private static String uploadOnServer(final String servletUrl, final byte[] bytes) throws Exception {
        // Sends the PDF bytes as the raw request body and returns the first line of the reply as
        // the file id, or "-1" if the reply has no line.
        String response = (String) java.security.AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
            public String run() throws Exception {
                String ans = "-1";
                OutputStream outputStream = null;
                BufferedReader in = null;
                try {

                    URI uri = new URI(servletUrl);

                    URL url = uri.toURL();

                    URLConnection con = url.openConnection();
                    con.setDoInput(true);
                    // With output enabled, an HTTP connection sends the body as a POST.
                    con.setDoOutput(true);
                    con.setUseCaches(false);
                    con.setDefaultUseCaches(false);
                    // The body is the bare PDF, not a multipart form, so the servlet reads the
                    // request stream directly.
                    con.setRequestProperty("Content-Type", "application/octet-stream");
                    con.setRequestProperty("Accept-Charset", "UTF-8");
                    con.connect();

                    outputStream = con.getOutputStream();
                    outputStream.write(bytes);
                    outputStream.flush();

                    in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    ans = in.readLine();
                    if (ans == null) {
                        ans = "-1";
                    }
                } catch (Exception e) {
                    // Rethrown unchanged; doPrivileged wraps checked exceptions, and the caller's
                    // catch handles them.
                    throw e;
                } finally {
                    // Both streams are closed whether the exchange succeeded or failed.
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                }
                return ans;
            }
        });

        return response;

    }

}
