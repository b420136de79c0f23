/*
 * Imports document sets (links) from the "Zestawy dokumentów" sheet of an .xls workbook, creating
 * each set, its indexes, its connections to document-class indexes and access rights through
 * DBManagement and Authorization. The first row is read as column titles, and each later row is
 * one step of the import. A row with a set name starts a new set, and rows without one add to the
 * last set created, so linkId, helpLinkName and bContinue carry state from row to row. Validation
 * failures are thrown as CUFException and logged as warnings, while other exceptions also go to
 * taskLog; in both cases the rest of that row is skipped. The two private helpers turn name
 * lookups into ids, returning -1 when nothing is found.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.LinkConnectionTable;
import com.talrarex.database.LinkIndexTable;
import com.talrarex.database.LinkTable;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.HashMap;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class ImportLinks  extends AbstractAdvancedTask 
{
    /**
     * Static so the static lookup helpers below can log through it as well as the task method.
     */
    public static Logger log = Logger.getLogger(ImportLinks.class);
    
    /**
     * Runs the whole import for the workbook at pathXls. Every failure is caught inside, so the
     * method always returns normally and always logs the elapsed time at the end.
     */
    @AdvancedTask(name = "ImportLinksFromXLS",
                  description = "ImportLinksFromXLS_desc",
                  cancelable = false,
                  translator = AdvancedTask.Translator.I18N)
	public void ImportLinksFromXLS(@TaskParam(name = "pathXls", description = "pathXls_desc" ) String sXLSPath)
    {
        log.info("************ ImportLinksFromXLS(sXLSPath="+sXLSPath+") ************");
        // Taken before any work so the duration logged at the end covers file checks, parsing and
        // all database writes.
        long startTime = (new java.util.Date()).getTime();
        File xls = null;
        WorkbookSettings wbs = null;
        Workbook workbook = null;
        // Maps each column title in row 0 to its column index, so the sheet's columns may come in
        // any order among the first twelve. If two columns share a title, the later one wins. A
        // title missing from that range yields null, and unboxing it in getCell throws, so every
        // data row fails through the generic row catch.
        HashMap<String, Integer> header = new HashMap<String, Integer>();
        
        DBManagement dbm = new DBManagement();
        // Only used to check that a user or group named in the rights columns exists before a
        // right is granted to it.
        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        
        // True only after a set was created by the current or an earlier row. While it is false,
        // rows that don't start a new set are read but ignored.
        boolean bContinue = false;
        
        // Holds the current set's name so that error messages on continuation rows, whose name
        // cell is empty, can still say which set they belong to.
        String helpLinkName = ""; //pomocnicza, do bledow jak nie ma linkId
        // All three ids use -1 as "not created", the same value DBManagement and the helpers below
        // return on failure or absence.
        long linkId = -1;
        long linkIndexId = -1;
        long linkConnectionId = -1;
        
        try
        {
            // Normalised first, so the suffix check and the File below both see forward slashes.
            sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
            
            // The suffix test is case-sensitive on both spellings only: "a.xls" and "a.XLS" pass,
            // but "a.Xls" is rejected as not being an xls file.
            if(sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS"))
            {
                xls = new File(sXLSPath);
                
                // A missing file aborts the whole task through the outer CUFException catch, and
                // nothing is imported.
                if(xls==null || !xls.exists())
                    throw new CUFException("Plik xls nie istnieje w lokalizacji "+sXLSPath);
            }
            else
                throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
            
            wbs = new WorkbookSettings();
            // Sets the character encoding jxl uses when decoding text. The sheet name and header
            // titles are matched against literals containing Polish letters.
            wbs.setEncoding("ISO-8859-2");
            workbook = Workbook.getWorkbook(xls, wbs);
            
            // jxl returns null for an unknown sheet name, which the next check turns into a
            // task-level warning.
            Sheet sheet = workbook.getSheet("Zestawy dokumentów");
            if(sheet==null)
                throw new CUFException("Brak arkusza Zestawy dokumentów w pliku xls w lokalizacji "+sXLSPath);

            // Reads exactly columns 0 to 11 of row 0. This matches the twelve titles looked up for
            // every data row below.
            for(int i=0; i<12; i++)
            {
                String cell = sheet.getCell(i,0).getContents();
                header.put(cell, Integer.valueOf(i));
            }
            log.info("Poprawne rozpoznanie arkusza z zestawami dokumentow");
            
            // Starts at 1 because row 0 holds the titles.
            for(int i=1; i<sheet.getRows(); i++)
            {
                // Per-row guard: an exception here abandons only this row. The set state set by
                // earlier rows stays as it was.
                try
                {
                    // All twelve cells are read up front for every row, even when the row only
                    // continues an existing set.
                    String linkName = sheet.getCell(header.get("Nazwa zestawu"), i).getContents();
                    String linkDescr = sheet.getCell(header.get("Opis zestawu"), i).getContents();
                    
                    String indexName = sheet.getCell(header.get("Nazwa indeksu"), i).getContents();
                    String indexDescr = sheet.getCell(header.get("Opis indeksu"), i).getContents();
                    String indexType = sheet.getCell(header.get("Typ indeksu"), i).getContents();
                    String indexValues = sheet.getCell(header.get("Wartości"), i).getContents();
                    
                    String docClassName = sheet.getCell(header.get("Klasa dokumentów"), i).getContents();
                    String linkIndexName = sheet.getCell(header.get("Indeks z zestawu"), i).getContents();
                    String docClassIndexName = sheet.getCell(header.get("Powiązanie"), i).getContents();
                    
                    String resourceId = sheet.getCell(header.get("Nazwa użytkownika/grupy"), i).getContents();
                    String isGroup = sheet.getCell(header.get("Grupa"), i).getContents();
                    String rightLevel = sheet.getCell(header.get("Poziom uprawnienia"), i).getContents();
                    
                    /* sprawedzenie czy otrzymano nazwe zestawu z xls*/
                    if(!Tools.isNullOrEmpty(linkName))
                    {
                        // A non-empty set name starts a new set. All ids and the flag are reset
                        // before anything can fail, so if creation fails, later continuation rows
                        // are skipped instead of being attached to the previous set.
                        helpLinkName = linkName;
                        linkId = -1;
                        linkIndexId = -1;
                        linkConnectionId = -1;
                        bContinue = false;
                        
                        /* sprawdzenie czy w systemie istnieje podany zestaw dokumentow */
                        if(ArchiveServices.DoesLinkExist(linkName))
                        {
                            // If the set already exists, this row is dropped, and bContinue stays
                            // false. Every following row up to the next row with a set name is
                            // then ignored as well.
                            bContinue = false;
                            throw new CUFException("Zestaw dokumentow o nazwie "+linkName+" istnieje juz w systemie");
                        }
                        
                        if(linkDescr==null)
                            linkDescr="";
                        
                        /* obiekt zestawu dokumentu */
                        LinkTable linkTable = new LinkTable(linkName, linkDescr);

                        /* dodanie zestawu dokumentu do systemu */
                        linkId = dbm.addLink(linkTable);
                        
                        // DBManagement signals a failed insert with -1. The exception leaves
                        // bContinue false for the same reason as above.
                        if(linkId==-1)
                        {
                            bContinue = false;
                            throw new CUFException("Blad podczas dodawania zestawu dokumentow o nazwie "+linkName+" do systemu");
                        }
                        else
                        {
                            // From here on this row and later continuation rows may add indexes,
                            // connections and rights to the set with id linkId.
                            bContinue = true;
                            log.info("Poprawnie dodano zestaw dokumentow o nazwie "+linkName+" do systemu");
                        }
                    }
                    
                    /* Dodanie indexday z xls do zestawu jesli poprzednio dodano zestaw dokumentow do systemu*/
                    if(bContinue)
                    {
                        // Inner guard for the three optional parts of a row: index, connection and
                        // right. A failure skips the remaining parts of this row but leaves
                        // bContinue true, so later rows still extend the same set.
                        try
                        {
                            if(!Tools.isNullOrEmpty(indexName))
                            {
                                // Reset per index so a failure below never leaves the previous
                                // row's index id behind.
                                linkIndexId = -1;
                                /* sprawdzenie czy w systemie istnieje podany indesk dla zestawu dokumentow */
                                long checkLinkIndexId = getLinkIndexId(String.valueOf(linkId), indexName);
                                // Index names must be unique within one set. A repeat in the sheet
                                // is rejected, both for earlier rows and for indexes that already
                                // exist in the database.
                                if(checkLinkIndexId != -1)
                                {
                                    throw new CUFException("Indeks o nazwie "+indexName+" istnieje dla zestawu dokumentow o nazwie "+helpLinkName+" w systemie");
                                }

                                if(indexDescr == null)
                                    indexDescr ="";
                                
                                if(indexValues==null)
                                    indexValues = "";

                                if(Tools.isNullOrEmpty(indexType))
                                    throw new CUFException("Nie podano typu indeksu o nazwie "+indexName+" dla zestawu dokumentow o nazwie "+helpLinkName+" w pliku xls");
                                else if(indexType.equalsIgnoreCase("Całkowity"))
                                    indexType="integer";
                                else if(indexType.equalsIgnoreCase("Zmiennoprzecinkowy"))
                                    indexType="float";
                                else if(indexType.equalsIgnoreCase("Tekstowy"))
                                    indexType="string";
                                else if(indexType.equalsIgnoreCase("Data"))
                                    indexType="date";
                                else if(indexType.equalsIgnoreCase("Lista wartości"))
                                    indexType="list";
                                else
                                    throw new CUFException("Nieznany typ indeksu o nazwie "+indexName+" dla zestawu dokumentow o nazwie "+helpLinkName+" w pliku xls");

                                // By here indexType holds one of five internal names, mapped
                                // case-insensitively from the sheet label. For example, "TEKSTOWY"
                                // becomes "string", and "Lista wartości" becomes "list". The
                                // values cell is passed as read for every type.
                                LinkIndexTable linkIndexTable = new LinkIndexTable(linkId, indexName, indexDescr, indexType, indexValues);

                                linkIndexId = dbm.addLinkIndex(linkIndexTable);

                                // Same -1 failure convention as addLink.
                                if(linkIndexId == -1)
                                {
                                    throw new CUFException("Blad podczas dodawania indeksu o nazwie "+indexName+" do systemu");
                                }
                                else
                                    log.info("Poprawnie dodano indeks o nazwie "+indexName+" do systemu");
                            }

                            // Runs after the index step, so a single row may both define an index
                            // and connect that same index to a document class.
                            if(!Tools.isNullOrEmpty(docClassName))
                            {
                                linkConnectionId = -1;
                                /* sprawdzenie czy zostaly podane w xls dane dla powiazania zestawu dokumentow z klasa dokumentow */
                                if(Tools.isNullOrEmpty(linkIndexName) || Tools.isNullOrEmpty(docClassIndexName))
                                    throw new CUFException("Nie podano wszystkich danych dla powiazania zestawu dokumentow o nazwie "+helpLinkName+" z klasa dokumentow o nazwie "+docClassName+" w pliku xls");

                                /* sprawedzenie czy klasa dokumentow o podanej nazwie istnieje w systemie */
                                long docClassId = getDocClassId(docClassName);
                                // The document class must already exist; this import never creates
                                // classes.
                                if(docClassId == -1)
                                {
                                    throw new CUFException("Klasa dokumentow o nazwie "+docClassName+" nie istnieje w systemie, nie mozna utworzyc powiazania indeksow dla zestawu dokumentow "+helpLinkName);
                                }
                                
                                /* sprawdzenie czy indeks o podanej nazwie istnieje dla zestawu dokemntow */
                                long checkLinkIndexId = getLinkIndexId(String.valueOf(linkId), linkIndexName);
                                // The set index is looked up by name under the current linkId. It
                                // may come from this row or from any earlier row of the same set.
                                if(checkLinkIndexId==-1)
                                {
                                    throw new CUFException("Indeks o nazwie "+linkIndexName+" nie istnieje w zestawie dokumentow "+helpLinkName+", nie mozna utworzyc powiazania dla zestawu dokuemntow o nazwie "+helpLinkName);
                                }
                                
                                /* sprawdzenie czy dla podanej klasy dokumentow istnieje indeks o podanej nazwie */
                                long checkDocClassIndexId = ArchiveServices.GetIndexIdForDocClass(docClassName, docClassIndexName);
                                // ArchiveServices reports a missing class index with -1, the same
                                // sentinel as the local helpers.
                                if(checkDocClassIndexId==-1)
                                {
                                    throw new CUFException("Indeks o nazwie "+docClassIndexName+" nie istnieje w klasie dokumentow o nazwie "+docClassName+", nie mozna utworzyc powiazania dla zestawu dokuemntow o nazwie "+helpLinkName);
                                }
                                // A connection pairs one set index with one index of the document
                                // class, using the four ids resolved above.
                                LinkConnectionTable linkConnectionTable = new LinkConnectionTable(linkId, checkLinkIndexId, docClassId, checkDocClassIndexId);
                                linkConnectionId = dbm.addLinkConnection(linkConnectionTable);
                                
                                // Same -1 failure convention as the other inserts.
                                if(linkConnectionId==-1)
                                {
                                    throw new CUFException("Blad podczas dodawania powiazania dla zestawu dokumentow nazwie "+helpLinkName+" do systemu");
                                }
                            }

                            // Both the group flag and the right level are required whenever a user
                            // or group name is given.
                            if(!Tools.isNullOrEmpty(resourceId))
                            {
                                /* sprawedzenie czy cale dane dla praw do zestawu dokumentow istnieja w xls */
                                if(Tools.isNullOrEmpty(isGroup) || Tools.isNullOrEmpty(rightLevel))
                                    throw new CUFException("Nie podano wszystkich danych dla praw do zestawu dokumentow o nazwie "+helpLinkName+" w pliku xls");

                                /* sprawdzenie czy w kolumnie Grupa jest wartosc dozwolona: False lub True */
                                if(!isGroup.equalsIgnoreCase("false") && !isGroup.equalsIgnoreCase("true"))
                                    throw new CUFException("Niedozwolona wartosc w kolumnie Grupa dla prawa do zestawu dokumentow o nazwie "+helpLinkName+" dla zasobu "+resourceId);
                                else
                                    isGroup.toLowerCase();

                                /* sprawedzenie czy uzytkownik/grupa istnieje w systemie */
                                if(isGroup.equalsIgnoreCase("false"))
                                {
                                    // A false flag means resourceId names a user; true means a
                                    // group. The check uses the matching existence test.
                                    if(!uga.doesUserExist(resourceId))
                                        throw new CUFException("Uzytownik "+resourceId+" nie istnieje w systemie, przerwanie dodawania praw dla zestawu dokumentow o nazwie "+helpLinkName);
                                }
                                else
                                {
                                    if(!uga.doesGroupExist(resourceId))
                                        throw new CUFException("Grupa "+resourceId+" nie istnieje w systemie, przerwanie dodawania praw dla zestawu dokumentow o nazwie "+helpLinkName);
                                }

                                /* dodawanie praw do zestawu dokumentow */
                                if(rightLevel.equalsIgnoreCase("Odczyt"))
                                {
                                        // Right names embed the numeric set id; for linkId 42 this
                                        // gives "System.Archive.Links.42.read". Boolean.valueOf
                                        // ignores case, so "TRUE" grants to a group.
                                        Authorization.addRight("System.Archive.Links."+linkId+".read", resourceId, Boolean.valueOf(isGroup));
                                        log.info("Dodanie praw do odczytu zestawu dokumentow o nazwie "+helpLinkName+" dla "+resourceId);
                                }
                                else if(rightLevel.equalsIgnoreCase("Modyfikacja"))
                                {
                                        // The levels are cumulative: "Modyfikacja" grants read
                                        // plus modify.
                                        Authorization.addRight("System.Archive.Links."+linkId+".read", resourceId, Boolean.valueOf(isGroup));
                                        Authorization.addRight("System.Archive.Links."+linkId+".modify", resourceId, Boolean.valueOf(isGroup));
                                        log.info("Dodanie praw do odczytu i modyfikacji zestawu dokumentow o nazwie "+helpLinkName+" dla "+resourceId);
                                }
                                else if(rightLevel.equalsIgnoreCase("Usuwanie"))
                                {
                                        // "Usuwanie" grants read, modify and delete, one addRight
                                        // call each.
                                        Authorization.addRight("System.Archive.Links."+linkId+".read", resourceId, Boolean.valueOf(isGroup));
                                        Authorization.addRight("System.Archive.Links."+linkId+".modify", resourceId, Boolean.valueOf(isGroup));
                                        Authorization.addRight("System.Archive.Links."+linkId+".delete", resourceId, Boolean.valueOf(isGroup));
                                        log.info("Dodanie praw do odczytu, modyfikacji i usuwania zestawu dokumentow o nazwie "+helpLinkName+" dla "+resourceId);
                                }
                                else
                                    throw new CUFException("Niedozwolona wartosc w kolumnie Poziom uprawnienia dla prawa do zestawu dokumentu o nazwie "+helpLinkName+" dla zasobu "+resourceId);
                            }
                        }
                        catch(CUFException e)
                        {
                            // Expected validation problems are only warnings. Unexpected
                            // exceptions below are also written to taskLog so they show up in the
                            // task's own log.
                            log.warn(e.getMessage());
                        }
                        catch(Exception e)
                        {
                            taskLog.error(e.getMessage());
                            log.error(e.getMessage(), e);
                        }

                    }
                }
                catch(CUFException e)
                {
                    // Reached when set creation or cell reading fails. The loop moves on to the
                    // next row.
                    log.warn(e.getMessage());
                    continue;
                }
                catch(Exception e)
                {
                    taskLog.error(e.getMessage());
                    log.error(e.getMessage(), e);
                    continue;
                }
            }
            
            // Logged after all rows, however many of them failed.
            log.info("Zakonczono import zestawow dokumentow");
        }
        catch(CUFException e)
        {
            // Only file-level problems reach here: bad path, missing sheet, or an unreadable
            // workbook.
            log.warn(e.getMessage());
        }
        catch(Exception e)
        {
            taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        }
        finally
        {
            // The workbook is null when the path check or parsing failed. Otherwise it is closed
            // even after an exception.
            if(workbook != null)
            {
                workbook.close();
            }
        }
        
        // Because every exception is caught above, the duration is logged on success and on
        // failure alike.
        long stopTime = (new java.util.Date()).getTime();
        log.info("Czas wykonywania zadania zaplanowanego ImportLinksFromXLS: "+CUFTools.plannedTaskDuration(stopTime-startTime));
    }
    
    /**
     * Finds an index of the given set by name and returns its id, or -1 when no such index exists
     * or it has no id. The set id is passed as a string to match getLinkIndexByName. A new
     * DBManagement is created on each call.
     */
    private static long getLinkIndexId(String sLinkId, String sLinkIndexName) throws Exception
    {
        log.trace("************ getLinkIndexId(sLinkId="+sLinkId+", sLinkIndexName="+sLinkIndexName+") ************");
        long linkIndexId = -1;
        
        DBManagement dbm = new DBManagement();
        
        LinkIndexTable linkIndexTable = dbm.getLinkIndexByName(sLinkId, sLinkIndexName);
        
        if(linkIndexTable!=null)
        {
            Long id = linkIndexTable.getId();
            if(id!=null)
                linkIndexId = id.longValue();
        }
        
        return linkIndexId;
    }
    
    /**
     * Finds a document class by name and returns its id, or -1 when it is not found or has no id.
     * The caller treats -1 as "class missing".
     */
    private static long getDocClassId(String sDocClassName) throws Exception
    {
        log.trace("************ getDocClassId(sDocClassName="+sDocClassName+") ************");
        long docClassId = -1;
        
        DBManagement dbm = new DBManagement();
        
        DocClassTable docClassTable = dbm.getDocClassByName(sDocClassName);
        
        if(docClassTable!=null)
        {
            Long id = docClassTable.getId();
            if(id!=null)
                docClassId = id.longValue();
        }
        
        return docClassId;
    }
    
}
