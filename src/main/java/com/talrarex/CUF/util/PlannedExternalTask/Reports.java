/*
 * Builds Excel reports from SQL queries defined in an INI file and mails each workbook as an
 * attachment. RunReportGenerator reads the ReportOptions section and handles the error report
 * first, then the regular report. For each one it builds the workbook and, only if that succeeded
 * and sending is enabled, calls prepareToSend, which tries sendEmail per recipient with retries.
 * The error report starts from an empty workbook, and the regular report copies a template
 * workbook. Both builders list numbered keys in the Actions section, look up each named action's
 * Type, Value, Location and CellType, run query actions through executeQuery and write the
 * returned columns with saveDataToExcel. The built file paths reach the sending step only through
 * two static fields.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.ini.INIFile;
import com.talrarex.util.Tools;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.CellFormat;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.log4j.Logger;

/**
 * Zadanie umozliwia tworzenie raportu na podstawie zapisanej szablonu
 */
public class Reports {

    public static Logger log = Logger.getLogger(Reports.class);
    /**
     * Path of the last regular report built by createReport; RunReportGenerator reads it
     * afterwards as the attachment path. Being static, it is shared by every caller of this class.
     */
    private static String sFilePathResults;
    /**
     * Path of the last error report built by createErrorReport; it is set before the workbook is
     * written, so it holds a path even when building later fails.
     */
    private static String sFilePathErrorResults;
    
    /**
     * Metoda uruchamia akcje zdefiniowane w pliku ini dla utworzenia raportu:
     * Jezeli w pliku ini wartosc EnableErrorReport ma wartosc true - tworzony jest 
     * raport bledow.
     * Jezeli w pliku ini wartosc EnableReport ma wartosc true - tworzony jest 
     * raport na podstawie szkicu.
     */
    public static void RunReportGenerator(String sIniPath, String sFilePath, String sRaportSzkic, String sRaportResults)
    {
        log.debug("************************ RunReportGenerator(sIniPath=" + sIniPath + ", sFilePath=" + sFilePath + ", sRaportSzkic=" + sRaportSzkic +", sRaportResults=" + sRaportResults + ") *************************");
        // Start time in milliseconds, used at the end to log how long the whole run took.
        long startTime = (new Date()).getTime();
        INIFile iniFile = null;

        try
        {
            // Surrounding spaces are stripped from the path before opening it; if opening throws,
            // iniFile stays null and the null check below logs the problem instead of continuing.
            sIniPath = CUFTools.cutSpaces(sIniPath);
            iniFile = new INIFile(sIniPath);
        }
        catch (Exception e)
        {
            log.debug("Blad podczas otwierania pliku konfiguracyjnego");
            log.error(e.getMessage(), e);
        }

        try
        {
            // Without a configuration nothing is built or sent; only the timing line at the end is
            // still logged.
            if(iniFile != null)
            {
                sFilePath = CUFTools.cutSpaces(sFilePath);
                sRaportSzkic = CUFTools.cutSpaces(sRaportSzkic);
                sRaportResults = CUFTools.cutSpaces(sRaportResults);

                String sMessage = null;
                String sErrorMessage = null;

                // The flag is compared case-insensitively, so "true", "TRUE" and "True" all enable
                // the error report; any other text disables it.
                if (iniFile.getStringProperty("ReportOptions", "EnableErrorReport").compareToIgnoreCase("TRUE") == 0) {
                    log.debug("Proba tworzenia raportu bledow");
                    boolean bSendReport = false;
                    //Tworzenie raportu excel
                    if(createErrorReport(sFilePath, iniFile)){
                        sErrorMessage = "Raport bledow utworzony pomyslnie.";
                        log.debug(sErrorMessage);
                        bSendReport = true;
                    }
                    else{
                        sErrorMessage = "Tworzenie raportu bledow zakonczone niepowodzeniem.";
                        log.debug(sErrorMessage);
                    }
                    // Mail goes out only when the workbook was actually written; a failed build is
                    // logged but never sent.
                    if(bSendReport && iniFile.getStringProperty("ReportOptions", "SendErrorReport").compareToIgnoreCase("TRUE") == 0) {
                        log.debug("Proba wyslania raportu bledow");
                        // The section name passed here equals the flag key, so the mail settings
                        // for the error report are read from an INI section named SendErrorReport.
                        prepareToSend(iniFile, "SendErrorReport", sErrorMessage, "Raport bledow", sFilePathErrorResults);
                    }
                }
                // Checked independently of the error report, so either report, both or neither can
                // run in one call.
                if (iniFile.getStringProperty("ReportOptions", "EnableReport").compareToIgnoreCase("TRUE") == 0) {
                    log.debug("Proba tworzenia raportu");
                    boolean bSendReport = false;
                    //Tworzenie raportu excel
                    if(createReport(sFilePath, sRaportSzkic, sRaportResults, iniFile)){
                        sMessage = "Raport utworzony pomyslnie.";
                        log.debug(sMessage);
                        bSendReport = true;
                    }
                    else{
                        sMessage = "Tworzenie raportu zakonczone niepowodzeniem.";
                        log.debug(sMessage);
                    }
                    if(bSendReport && iniFile.getStringProperty("ReportOptions", "SendReport").compareToIgnoreCase("TRUE") == 0) {
                        log.debug("Proba wyslania raportu");
                        // The attachment path comes from the static field that createReport set
                        // during this same call.
                        prepareToSend(iniFile, "SendReport", sMessage, "Raport", sFilePathResults);
                    }
                }
            }
            else
            {
                log.debug("Wystapil blad podczas otwierania lub plik konfiguracyjny nie istnieje w podanej lokalizacji " + sIniPath);
            }
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }

        long stopTime = (new Date()).getTime();
        log.debug("Czas wykonywania zadania zaplanowanego RunReportGenerator: " + com.talrarex.CUF.util.extension.CUFTools.plannedTaskDuration(stopTime - startTime));
    }

    /**
     * Reads the mail settings from the section named sSection and mails the file at sFilePath to
     * each address listed there. Nothing is sent if the address list or any of the six server
     * settings is null or empty. Every failure is logged rather than thrown, so RunReportGenerator
     * never learns whether any mail left.
     */
    private static void prepareToSend(INIFile iniFile, String sSection, String sMessage, String sSubject, String sFilePath) {
        log.trace("************ prepareToSend(INIFile, sSection="+sSection+", sMessage="+sMessage+", sSubject="+sSubject+", sFilePath="+sFilePath+") ************");

        try {
            //Bierzemy dane do wysyłki maili
            String sEmail = iniFile.getStringProperty(sSection, "Addresses");
            String SMTPMailServer = iniFile.getStringProperty(sSection, "SMTPMailServer");
            String SMTPPortNo = iniFile.getStringProperty(sSection, "SMTPPortNo");
            String User = iniFile.getStringProperty(sSection, "User");
            String UserPassword = iniFile.getStringProperty(sSection, "UserPassword");
            String SourceAddress = iniFile.getStringProperty(sSection, "SourceAddress");
            String SMTPAuth = iniFile.getStringProperty(sSection, "SMTPAuth");

            boolean isSend = false;

            // An empty address list stops here, before the server settings are checked.
            if (!Tools.isNullOrEmpty(sEmail)) {
                sEmail = CUFTools.cutSpaces(sEmail);
                // Addresses are separated by semicolons, e.g. "a@x;b@y" gives two recipients, each
                // sent its own message.
                String sEmailTable[] = sEmail.split(";");

                // All six settings must be present, even when SMTPAuth is false and the user and
                // password would not be used.
                if (!Tools.isNullOrEmpty(SMTPMailServer) && !Tools.isNullOrEmpty(SMTPPortNo) && !Tools.isNullOrEmpty(User) &&
                        !Tools.isNullOrEmpty(UserPassword) && !Tools.isNullOrEmpty(SourceAddress) && !Tools.isNullOrEmpty(SMTPAuth)) {

                    SMTPMailServer = CUFTools.cutSpaces(SMTPMailServer);
                    SMTPPortNo = CUFTools.cutSpaces(SMTPPortNo);
                    User = CUFTools.cutSpaces(User);
                    UserPassword = CUFTools.cutSpaces(UserPassword);
                    SourceAddress = CUFTools.cutSpaces(SourceAddress);
                    SMTPAuth = CUFTools.cutSpaces(SMTPAuth);

                    // Each recipient gets its own attempts, so one failing address does not stop
                    // the others.
                    for (int j = 0; j < sEmailTable.length; j++) {
                        //W kolejnym uruchomieniu na nowo
                        isSend = false;
                        // Up to five attempts per address; on success the loop breaks right away,
                        // so a first-try success takes no wait.
                        for (int i = 0; i < 5; i++) {
                    //5 prob wysylki w odstepie 10s

                            isSend = sendEmail(sEmailTable[j], SourceAddress, SMTPMailServer, SMTPPortNo, sFilePath, sMessage, sSubject, User, UserPassword,
                                    Boolean.valueOf(SMTPAuth));
                            if (isSend) {
                                sMessage.concat(" " + sSubject + " wyslany w " + (i + 1) + " probach.");
                                break;
                            }

                            try {
                                // The pause also follows the fifth failed attempt, so an address
                                // that never succeeds takes about 50 seconds.
                                TimeUnit.SECONDS.sleep(10);
                            } catch (Exception sleepe) {
                                log.error(sleepe.getMessage(), sleepe);
                            }
                        }

                        if (isSend) {
                            log.debug(sSubject + " zostal wyslany na adres " + sEmailTable[j]);
                        } else {
                            log.debug(sSubject + " nie zostal wyslany poprawnie na adres " + sEmailTable[j]);
                        }

                    }

                } else {
                    log.debug("Brak parametrow skrzynki pocztowej dla wychodzacych wiadomosci. Sprawdz sekcje " + sSection + " w pliku konfiguracyjnym");
                }
            } else {
                log.debug("Brak adresu odbiorcy maila. Sprawdz sekcje " + sSection + " w pliku konfiguracyjnym");

            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Sends one message to one recipient, with msgText1 as the text part and the file at filename
     * as an attachment. Returns true only after Transport.send completes; any exception while
     * building or sending is logged and gives false, which makes prepareToSend try again.
     */
    private static boolean sendEmail(
        String to, String from, String host, String SMTPPort, 
        String filename, String msgText1, 	String subject, 
        String user, String password, boolean authentication)
    {
        log.trace("************ sendEmail(to="+to+", from="+from+", host="+host+", SMTPPort="+SMTPPort+", filename="+filename+", msgText1="+msgText1+", subject="+subject+", user="+user+", password, authentication="+String.valueOf(authentication)+") ************");
        // The settings are written into the JVM-wide system properties object, so they remain set
        // after this method returns.
        Properties props = System.getProperties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", SMTPPort);
        props.put("mail.store.protocol", "pop3");
        props.put("mail.transport.protocol", "smtp");
        Session session = null;

        // With authentication the session gets an Authenticator that returns the given user and
        // password, and STARTTLS is turned on.
        if (authentication) {
            props.put("mail.user", user);
            props.put("mail.password", password);
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.starttls.enable","true");
            session = Session.getInstance(props,
                    new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password);
                }
            });
        } else {
            // Without authentication the session has no Authenticator, and the user and password
            // are ignored.
            session = Session.getInstance(props, null);
        }
        session.setDebug(false);

        try {
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(from));
            // Exactly one TO recipient per message; prepareToSend loops over the address list
            // itself.
            InternetAddress[] address = {new InternetAddress(to)};
            msg.setRecipients(Message.RecipientType.TO, address);
            msg.setSubject(subject);
            // create and fill the first message part
            MimeBodyPart mbp1 = new MimeBodyPart();
            mbp1.setText(msgText1);
            // create the second message part
            MimeBodyPart mbp2 = new MimeBodyPart();
            // attach the file to the message
            mbp2.attachFile(filename);
            // create the Multipart and add its parts to it
            Multipart mp = new MimeMultipart();
            mp.addBodyPart(mbp1);
            // The text part is added before the attachment, so mail clients show the message text
            // as the body.
            mp.addBodyPart(mbp2);
            // add the Multipart to the message
            msg.setContent(mp);
            // set the Date: header
            msg.setSentDate(new Date());
            // send the message
            Transport.send(msg);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Builds the error report as a new workbook with no template. Its sheets are created on demand
     * from each action's Location, and every query action's result is written into them. Returns
     * false when no usable query action exists or anything throws, including a failed query. In
     * those cases the workbook is neither written nor closed.
     */
    private static boolean createErrorReport(String sFilePath, INIFile iniFile) {
        log.trace("************ createErrorReport(sFilePath="+sFilePath+", INIFile) ************");
        HashMap results = null;
        try{
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // The date parts are not zero-padded and the month is made 1-based; for day 5 of March
            // the name ends in "-3-5.xls". sFilePath is used as a directory prefix as given, so it
            // needs its own trailing separator.
            sFilePathErrorResults = sFilePath + "ErrorReport_" + String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day) + ".xls";
            log.debug("Lokalizacja pliku z raportem bledow: " + sFilePathErrorResults);
            
            File xls = new File(sFilePathErrorResults);
            WorkbookSettings wbs = new WorkbookSettings();
            // Text in the new workbook is written using the ISO-8859-2 character encoding.
            wbs.setEncoding("ISO-8859-2");
            WritableWorkbook workbook = Workbook.createWorkbook(xls,wbs);
            
            //Brak szkicu udajemy ze workbook nie jest szkicem (nie ma szkicu)
            
                List<Integer> nrOfErrorActions =  new ArrayList<Integer>();
                // Every key in Actions is examined; only those whose first five letters are
                // "error" in any case are kept here.
                String[] propertyNames = iniFile.getPropertyNames("Actions");
                for (String property : propertyNames )
                {
                    try
                    {
                        if(property.substring(0,5).compareToIgnoreCase("error") == 0)
                        {
                            // The part after the 17-character prefix must be a number, e.g.
                            // "ErrorReportAction3" gives 3. A non-number, or a key shorter than
                            // five characters, throws and is logged and skipped.
                            nrOfErrorActions.add(Integer.valueOf(property.substring(17, property.length())));
                        }
                    }
                    catch (Exception exc)
                    {
                        log.debug("Nieznana definicja akcji o nazwie " + property);
                    }
                }

                log.debug("Ilosc akcji dla raportu bledow: " + nrOfErrorActions.size());

                // Without at least one numbered ErrorReportAction key there is nothing to build,
                // so no file is written.
                if(nrOfErrorActions.size() == 0)
                {
                    log.debug("Brak jakiejkolwiek akcji ErrorReportAction dla raportu bledow w sekcji Actions w pliku konfiguracyjnym");
                    return false;
                }

                String actionName = null;
                String sType = null;
                String sValue = null;
                String sLocation = null;
                String sCellType = null;
                String sSheetNumber = null;
                WritableSheet sheet = null;

                boolean anyEffect = false;
                // Index for the next new sheet; sheets are created in order 0, 1, 2 as actions
                // need them.
                int createdSheetNr = 0;
                for(int i=1; i<=nrOfErrorActions.size(); i++)
                {
                    // The key is rebuilt from the number, so the action's section name is whatever
                    // value ErrorReportActionN holds.
                    actionName = iniFile.getStringProperty("Actions", "ErrorReportAction" + nrOfErrorActions.get(i-1));
                    if(actionName != null)
                    {
                        actionName = CUFTools.cutSpaces(actionName);
                        log.debug("Wykonywana akcja dla raportu bledow: " + actionName);

                        sType = iniFile.getStringProperty(actionName, "Type");
                        sValue = iniFile.getStringProperty(actionName, "Value");
                        sLocation = iniFile.getStringProperty(actionName, "Location");
                        sCellType = iniFile.getStringProperty(actionName, "CellType");
                        sType = CUFTools.cutSpaces(sType);
                        sValue = CUFTools.cutSpaces(sValue);
                        sLocation = CUFTools.cutSpaces(sLocation);
                        sCellType = CUFTools.cutSpaces(sCellType);

                        // An action missing any of the four settings is skipped, and no sheet is
                        // created for it.
                        if(Tools.isNullOrEmpty(sType) || Tools.isNullOrEmpty(sValue) || Tools.isNullOrEmpty(sLocation) || Tools.isNullOrEmpty(sCellType))
                        {
                            log.debug("Brak definicji akcji " + actionName + " lub bledna definicja");
                            continue;
                        }
                        // The sheet number is the first dash-separated part of the first location,
                        // e.g. "1-0-2" gives sheet 1.
                        sSheetNumber = sLocation.split("-")[0];
                        sheet = null;
                        try
                        {
                            // In a fresh workbook asking for a sheet that does not exist yet
                            // throws, which falls through to creating one.
                            sheet = workbook.getSheet(Integer.valueOf(sSheetNumber));
                        }
                        catch (Exception exc)
                        {
                            sheet = null;
                        }
                        // The new sheet is named after the action and takes the next creation
                        // index, not the number from Location. saveDataToExcel later looks sheets
                        // up by the Location number, so Location numbers should follow creation
                        // order: the first action uses 0, the next new sheet 1.
                        if(sheet == null)
                        {
                            sheet = workbook.createSheet(actionName,createdSheetNr);
                            createdSheetNr++;
                        }
                        // Only "query" actions do work; other types still get a sheet but write
                        // nothing and do not count toward anyEffect.
                        if(sType.compareToIgnoreCase("query") == 0)
                        {
                            log.debug("Wykonywanie zapytania " + sValue);
                            anyEffect = true;
                            results = new HashMap<String, List<String>>();
                            // A failed query throws out of executeQuery, and the outer catch
                            // returns false before anything is written.
                            results = executeQuery(sValue);
                            if(workbook != null)
                                saveDataToExcel(results, workbook, sLocation, sCellType);
                            else
                                log.debug("Workbook jest null");
                        }
                    }
                    else
                        log.debug("Brak akcji przypisanej dla ErrorReportAction" + nrOfErrorActions.get(i-1));
                }
                // If no action was of type query, nothing was written and the file is not
                // produced.
                if(anyEffect == false)
                {
                    log.debug("Brak poprawnej definicji jakiejkolwiek akcji. Sprawdz definicje akcji");
                    return false;
                }
            // The workbook reaches disk only here, after all actions have run.
            if(workbook != null){
                workbook.write();
                workbook.close();
            }
        }
        catch (Exception exc)
        {
            log.error(exc.getMessage(), exc);
            return false;
        }
        return true;
    }
    
    /**
     * Builds the regular report by copying the template workbook named sFileSzkic into a dated
     * results file. Each ReportAction query's result is then written into the copied sheets.
     * Returns false if the template cannot be read, no usable query action exists, or any step
     * throws.
     */
    private static boolean createReport(String sFilePath, String sFileSzkic, String sFileResults, INIFile iniFile) {
        log.trace("************ createReport(sFilePath="+sFilePath+", sFileSzkic="+sFileSzkic+", sFileResults="+sFileResults+", INIFile) ************");
        HashMap results = null;

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The template path is the directory prefix, the template name and ".xls"; the template is
        // only read, never changed.
        String sFilePathSzkic = sFilePath + sFileSzkic + ".xls";
        // The results file is named like the error report: the name, an underscore and an unpadded
        // year-month-day, e.g. "Wyniki_<year>-3-5.xls" for a results name of Wyniki.
        sFilePathResults = sFilePath + sFileResults + "_" + String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day) + ".xls";

        File szkicFile = new File(sFilePathSzkic);
        File resultsFile = new File(sFilePathResults);

        Workbook szkicWorkbook = null;
        WritableWorkbook workbook = null;

        try {
            szkicWorkbook = Workbook.getWorkbook(szkicFile);
            // The writable copy keeps the template's sheets and formatting, so every sheet number
            // in a Location must already exist in the template.
            workbook = Workbook.createWorkbook(resultsFile, szkicWorkbook);
        } catch (Exception exc) {
            log.error(exc.getMessage(), exc);
            return false;
        }

        try
        {
            List<Integer> nrOfActions =  new ArrayList<Integer>();
            String[] propertyNames = iniFile.getPropertyNames("Actions");
            for (String property : propertyNames )
            {
                try
                {
                    // Every key not starting with "error" is treated as a regular action, whatever
                    // its first twelve characters are.
                    if(property.substring(0,5).compareToIgnoreCase("error") != 0)
                    {
                        // The number after the 12-character prefix is kept, e.g. "ReportAction4"
                        // gives 4. A key exactly twelve characters long yields an empty string,
                        // fails to parse, and is logged and skipped.
                        nrOfActions.add(Integer.valueOf(property.substring(12, property.length())));
                    }
                }
                catch (Exception exc)
                {
                    log.debug("Nieznana definicja akcji o nazwie " + property);
                }
            }
            log.debug("Ilosc akcji dla raportu: " + nrOfActions.size());
            if(nrOfActions.size() == 0)
            {
                log.debug("Brak jakiejkolwiek akcji ReportAction dla raportu w sekcji Actions w pliku konfiguracyjnym");
                return false;
            }

            String actionName = null;
            String sType = null;
            String sValue = null;
            String sLocation = null;
            String sCellType = null;


            boolean anyEffect = false;
            for(int i=1; i<=nrOfActions.size(); i++)
            {
                // Actions are processed in the order their keys appear in the Actions section, and
                // later writes to the same cells overwrite earlier ones.
                actionName = iniFile.getStringProperty("Actions", "ReportAction" + nrOfActions.get(i-1));
                if(actionName != null)
                {
                    actionName = CUFTools.cutSpaces(actionName);
                    log.debug("Wykonywana akcja dla raportu: " + actionName);

                    sType = iniFile.getStringProperty(actionName, "Type");
                    sValue = iniFile.getStringProperty(actionName, "Value");
                    sLocation = iniFile.getStringProperty(actionName, "Location");
                    sCellType = iniFile.getStringProperty(actionName, "CellType");
                    sType = CUFTools.cutSpaces(sType);
                    sValue = CUFTools.cutSpaces(sValue);
                    sLocation = CUFTools.cutSpaces(sLocation);
                    sCellType = CUFTools.cutSpaces(sCellType);
                    if(Tools.isNullOrEmpty(sType) || Tools.isNullOrEmpty(sValue) || Tools.isNullOrEmpty(sLocation) || Tools.isNullOrEmpty(sCellType))
                    {
                        log.debug("Brak definicji akcji " + actionName + " lub bledna definicja");
                        continue;
                    }
                    if(sType.compareToIgnoreCase("query") == 0)
                    {
                        log.debug("Wykonywanie zapytania " + sValue);
                        anyEffect = true;
                        results = new HashMap<String, List<String>>();
                        // Unlike the error report, no sheet is created here; a Location naming a
                        // missing sheet throws inside saveDataToExcel and fails the whole report.
                        results = executeQuery(sValue);
                        if(workbook != null)
                            saveDataToExcel(results, workbook, sLocation, sCellType);
                        else
                            log.debug("Workbook jest null");
                    }
                }
                else
                    log.debug("Brak akcji przypisanej dla ReportAction" + nrOfActions.get(i-1));
            }
            // If no action was of type query, nothing was written and the file is not produced.
            if(anyEffect == false)
            {
                log.debug("Brak poprawnej definicji jakiejkolwiek akcji. Sprawdz definicje akcji");
                return false;
            }
            // Writing happens once after all actions; both workbooks are then closed.
            if(workbook != null){
                workbook.write();
                workbook.close();
            }
            if(szkicWorkbook != null){
                szkicWorkbook.close();
            }
        }
        catch (Exception exc)
        {
            log.error(exc.getMessage(), exc);
            return false;
        }

        return true;
    }

    /**
     * Runs one SQL statement on a fresh connection and returns its columns as a map from column
     * name to that column's values, in query column order. Returns null when no open connection is
     * available or the result has no columns. Any failure is logged and rethrown. The statement
     * and connection are closed in every case.
     */
    private static HashMap executeQuery(String sQuerry) throws Exception
    {
        log.trace("************ executeQuery(sQuerry="+sQuerry+") ************");
        Connection conn=null;
        Statement st=null;
        ResultSet rs=null;
        HashMap resultMap = null;
        try
        {
            conn = DBManagement.ConnectToDB();
            // A missing or closed connection returns null without throwing; saveDataToExcel then
            // writes nothing.
            if (null == conn || conn.isClosed()) {
                return null;
            }
            st = conn.createStatement();
            log.debug(sQuerry);
            rs = st.executeQuery(sQuerry);

            ResultSetMetaData rsmd = rs.getMetaData();
            int numbColumn = rsmd.getColumnCount();
            log.debug("Ilosc kolumn: " + numbColumn);
            // With zero columns resultMap stays null, which the caller treats like an empty
            // result.
            if (numbColumn > 0) {
                List[] columnLists = new List[numbColumn];
                // A LinkedHashMap keeps columns in query order, which saveDataToExcel relies on to
                // pair columns with locations.
                resultMap = new LinkedHashMap<String, List<String>>();
                String columnName = null;
                String value = null;

                //inicjalizacja tablicy list
                for (int i = 0; i < numbColumn; i++) {
                    columnLists[i] = new ArrayList();
                }

                // Rows fill the lists in parallel, so every list ends with the same length, one
                // entry per row.
                while (rs.next()) {
                    for (int i = 1; i < numbColumn + 1; i++) {
                        columnName = rsmd.getColumnName(i);
                        // A SQL NULL is stored as an empty string; saveDataToExcel leaves empty
                        // values out in number mode.
                        value = rs.getString(columnName);
                        if(value == null)
                            value = "";
                        columnLists[i - 1].add(value);

                    }
                }

                //Zapisanie obiektow List do mapy
                for (int i = 0; i < numbColumn; i++) {
                    // Columns are keyed by their reported names, one map entry per column.
                    resultMap.put(rsmd.getColumnName(i + 1), columnLists[i]);
                }
            }
        }
        catch (Exception exc)
        {
            log.error(exc.getMessage(), exc);
            // A failed query fails the report, so no report without its data is sent.
            throw exc;
        }
        finally
        {
            try
            {
                if (st != null)
                    st.close();
                if (conn != null)
                    conn.close();
            }
            catch (Exception exc)
            {
                log.error(exc.getMessage(), exc);
            }
        }
        return resultMap;
    }
    
    /**
     * Writes each column of data into a sheet, top to bottom from its anchor cell. Location holds
     * semicolon-separated "sheet-column-row" anchors, e.g. "0-1-2;0-5-2". CellType holds matching
     * semicolon-separated "text" or "number" entries, paired with the columns in order. Errors in
     * parsing or sheet lookup propagate to the caller; only failures of addCell are logged and
     * skipped. The return value is always true.
     */
    private static boolean saveDataToExcel(HashMap data, WritableWorkbook workbook, String sLocation, String sTypeCells)
    {
        log.trace("************ saveDataToExcel(HashMap, WritableWorkbook, sLocation="+sLocation+", sTypeCells="+sTypeCells+") ************");
        // Separators are applied as given; cutSpaces in the callers has already stripped
        // surrounding spaces.
        String[] sLoc = sLocation.split(";");
        String[] sTypeCellTab = sTypeCells.split(";");
        String[] sOneLoc = null;
        String sSheetNumber;
        String sColNumber;
        String sRowNumber;
        String sTypeCell = null;
        WritableSheet excelSheet = null;
        // A null result (no connection) writes nothing and still returns true.
        if (data != null)
        {
            Set entries = data.entrySet();
            Iterator it = entries.iterator();

            // itemlocation and itemtypecell index the anchor and cell type for the current column;
            // difflocation shifts extra columns to the right.
            int itemlocation = 0;
            int difflocation = 0;
            int itemtypecell = 0;

            while (it.hasNext())
            {
                // Each anchor needs three dash-separated parts, or indexing throws; numbers are
                // 0-based sheet, column and row indices.
                sOneLoc = sLoc[itemlocation].split("-");
                sSheetNumber = sOneLoc[0];
                sColNumber = sOneLoc[1];
                sRowNumber = sOneLoc[2];
                sTypeCell = sTypeCellTab[itemtypecell]; //może być text lub number
                // Spaces are removed and the type is compared case-sensitively, so only lowercase
                // "number" stays number; empty, "Number" or anything else becomes "text".
                sTypeCell = sTypeCell.replace(" ", "");
                if(sTypeCell.compareTo("") == 0)
                    sTypeCell = "text";
                if(sTypeCell.compareTo("text") != 0 && sTypeCell.compareTo("number") != 0)
                    sTypeCell = "text";
                Label lblName = null;
                jxl.write.Number nb = null;
                // Entries are read in map order, so the first query column goes to the first
                // anchor, the second to the second, and so on.
                Map.Entry me = (Map.Entry) it.next();
                log.debug(me.getKey());
                List values = (List) me.getValue();

                for (int i = 0; i < values.size(); i++)
                {
                    // The sheet and anchor are looked up again for every row, with the same result
                    // each time.
                    excelSheet = workbook.getSheet(Integer.valueOf(sSheetNumber)); //nr arkusza
                    // The format is taken from the template's anchor cell and reused for every row
                    // of the column, even for shifted columns.
                    CellFormat cellform =  excelSheet.getCell(Integer.valueOf(sColNumber), Integer.valueOf(sRowNumber)).getCellFormat();
                    if(sTypeCell.compareToIgnoreCase("text") == 0)
                    {
                        if(cellform != null)
                        {
                            // Rows run downward from the anchor: value i goes to row anchor+i, in
                            // the anchor column plus difflocation.
                            lblName = new Label(Integer.valueOf(sColNumber) + difflocation, Integer.valueOf(sRowNumber) + i, (String) values.get(i), cellform);
                        }
                        else
                        {
                            lblName = new Label(Integer.valueOf(sColNumber) + difflocation, Integer.valueOf(sRowNumber) + i, (String) values.get(i));
                        }     
                    }
                    if(sTypeCell.compareToIgnoreCase("number") == 0)
                    {
                        String value = (String)values.get(i);
                        log.debug(value);
                        // In number mode every value must parse as a double. A null database value
                        // was stored as "", and its cell is left as the template has it.
                        if(value.isEmpty())
                            continue;
                        // A value that is not empty but not numeric throws here, and the exception
                        // fails the whole report.
                        Double valuedbl = Double.valueOf(value);
                        if(cellform != null)
                        {
                            nb = new jxl.write.Number(Integer.valueOf(sColNumber) + difflocation, Integer.valueOf(sRowNumber)+i, valuedbl, cellform);
                        }
                        else
                        {
                            nb = new jxl.write.Number(Integer.valueOf(sColNumber) + difflocation, Integer.valueOf(sRowNumber) + i, valuedbl);
                        }     
                    }
                    // A cell that cannot be added is logged and skipped, and the remaining rows
                    // are still written.
                    try
                    {
                        if(sTypeCell.compareToIgnoreCase("number") == 0)
                            excelSheet.addCell(nb);
                        if(sTypeCell.compareToIgnoreCase("text") == 0)
                            excelSheet.addCell(lblName);
                    }
                    catch(Exception exc)
                    {
                        log.error(exc.getMessage(), exc);
                    }
                }   
                // When anchors run out, the last one is reused and shifted one column right for
                // each extra column. With "0-1-2;0-5-2" and three columns, the columns land in
                // sheet 0 at columns 1, 5 and 6, all starting at row 2.
                itemlocation++;
                if(itemlocation >= sLoc.length)
                {
                    itemlocation = sLoc.length - 1;
                    difflocation++;
                }
                // When cell types run out, the last one is reused for the remaining columns with
                // no shift, e.g. CellType "number" alone applies to every column.
                itemtypecell++;
                if(itemtypecell >= sTypeCellTab.length)
                {
                    itemtypecell = sTypeCellTab.length - 1;
                }
            }    
        }
        // True even when data was null and nothing was written; callers ignore the result anyway.
        return true;
    }
}
