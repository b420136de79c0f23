/*
 * Writes the document sets returned by the database layer into one sheet of a new jxl XLS
 * workbook. Each set is written with its indexes, its connections between set indexes and
 * document-class indexes, and the delete, modify and read rights held by users and groups. The
 * single annotated method checks the path and builds a four-coloured header row. It then walks the
 * sets one by one, asking DBManagement and Authorization for details and placing them with a
 * shared row/column cursor. The workbook is written and closed at the end, an unexpected failure
 * removes the partly written file, and the run time is logged after success and after handled
 * failures.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.LinkConnectionTable;
import com.talrarex.database.LinkIndexTable;
import com.talrarex.database.LinkTable;
import com.talrarex.util.Authorization;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Colour;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.log4j.Logger;

/**
 * Extends AbstractAdvancedTask, which supplies the taskLog used in the error handlers; failures go
 * both to that task log and to the class logger.
 */
public class ExportLinks extends AbstractAdvancedTask {
    /**
     * Class-wide log4j logger for progress messages, separate from the taskLog that receives only
     * error messages.
     */
    public static Logger log = Logger.getLogger(ExportLinks.class);

    /**
     * Registers the method with the task framework as ExportLinksToXLS, marked not cancelable,
     * with pathXls as its one parameter bound to sXLSPath. Nothing is returned and no Exception
     * escapes, so outcomes are reported only through the two logs.
     */
    @AdvancedTask(name = "ExportLinksToXLS", description = "ExportLinksToXLS_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
    public void ExportLinksToXLS(
            @TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) {

        log.info("************************ ExportLinksToXLS(sXLSPath=" + sXLSPath + ") *************************");
        
        // Wall-clock start in milliseconds, paired with stopTime after the try block. The logged
        // duration therefore covers validation, database reads and writing, also when the run ends
        // in one of the catch blocks.
        long startTime = (new Date()).getTime(); 
        // The File is built again from the path after the slash conversion below. That object is
        // used to create the workbook and to delete it on failure.
        File xls = new File(sXLSPath);
        // Holds only the output encoding, which is set once the path has been validated.
        WorkbookSettings wbs = new WorkbookSettings();
        WritableWorkbook workbook = null;
        WritableFont times12font = null;
        WritableCellFormat times12format = null;
        jxl.CellView cellView = null;
        // Shared cursor for cell placement. columnPos is reset for each row to the first column of
        // the block being written: 0 for a set, 2 for an index, 6 for a connection and 9 for a
        // right.
        int columnPos = 0;
        // Row 0 holds the headers, so data starts at row 1. While a set is written, rowPos points
        // at its name row or its last detail row; the increment at the end of each set moves it to
        // the next free row.
        int rowPos = 1;
        
        // One DBManagement instance serves the link, link-index and connection lookups, while
        // getDocClass and getIndex are called statically on the class.
        DBManagement dbm = new DBManagement();
        // The three lists are declared outside the loop and reassigned for every set, so each
        // holds only the current set's data.
        ArrayList<LinkTable> allDocLinksList = null;
        ArrayList<LinkIndexTable> indexesForDocLinkList = null;
        ArrayList<LinkConnectionTable> connectionsForDocLinkList = null;
        
        try {
            // Normalises the separators before the File is rebuilt and the extension is tested, so
            // Windows-style paths reach jxl with forward slashes.
            sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
            xls = new File(sXLSPath);
            // XLS moze zakonczyc sie przyrostkiem xls, XLS
            if (!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS")) {
                throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
            } 
            // ISO-8859-2 is the Latin-2 character set, which covers the Polish letters used in the
            // sheet name, the headers and the exported values.
            wbs.setEncoding("ISO-8859-2");
            // Creates the target file. From here on, any failure other than CUFException leads to
            // closing and deleting this file.
            workbook = Workbook.createWorkbook(xls, wbs);
            // The only sheet, at index 0. Set, index, connection and right rows all go into it and
            // are told apart by column range.
            WritableSheet docLinksSheet = workbook.createSheet("Zestawy dokumentów",0);
            log.info("Utworzono arkusz do eksportu zestawów dokumentów");
            
            //Postac naglowka do zestawow dokumentow
            String colIDsLink[] = {
                    "Nazwa zestawu",
                    "Opis zestawu"
            };
            //Postac naglowka do indeksow zestawow dokumentow
            String colIDsIndex[] = {
                    "Nazwa indeksu",
                    "Opis indeksu",
                    "Typ indeksu",
                    "Wartości",
            };
            //Postac naglowka do powiazan indeksow zestawow i klas dokumentow
            String colIDsDocClass[] = {
                    "Klasa dokumentów",
                    "Indeks z zestawu",
                    "Powiązanie",
            };
            //Postac naglowka praw do zestawu dokumentu (admin pomijany)
            String colIDsProtection[] = {
                    "Nazwa użytkownika/grupy",
                    "Grupa",
                    "Poziom uprawnienia",
            };
            //Tworzenie naglowkow arkusza
            times12font = new WritableFont(WritableFont.TIMES, 12);
            // One bold 12-point Times font is shared by all four header formats; only the
            // background differs between the groups.
            times12font.setBoldStyle(WritableFont.BOLD);
            times12font.setColour(Colour.BLACK);
            //Autodopasowywanie rozmiaru komórki (globalne)
            cellView = new CellView();
            // The same autosizing CellView is passed with every header and data cell, so column
            // widths follow their content.
            cellView.setAutosize(true);
            //Ustawianie kolorowania naglowka zestawow
            times12format = new WritableCellFormat(times12font);
            // A fresh WritableCellFormat is created for each header group, so each group keeps its
            // own background while sharing the font. Header layout: columns 0-1 aqua for the set,
            // 2-5 yellow for indexes, 6-8 orange for connections and 9-11 light green for rights.
            times12format.setAlignment(jxl.format.Alignment.CENTRE);
            times12format.setBorder(jxl.format.Border.ALL,jxl.format.BorderLineStyle.MEDIUM);
            times12format.setBackground(jxl.format.Colour.AQUA);
            //Tworzenie naglowka
            for(int i=0; i < colIDsLink.length; i++) {
                // columnPos is not reset between header groups, so each loop continues where the
                // previous one stopped. Two set headers, four index headers, three connection
                // headers and three right headers leave columnPos at 12.
                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, 0, colIDsLink[i], times12format, cellView);
                columnPos++;
            }
            //Ustawianie kolorowania naglowka indeksow
            times12format = new WritableCellFormat(times12font);
            times12format.setAlignment(jxl.format.Alignment.CENTRE);
            times12format.setBorder(jxl.format.Border.ALL,jxl.format.BorderLineStyle.MEDIUM);
            times12format.setBackground(jxl.format.Colour.YELLOW);
            //Tworzenie naglowka
            for(int i=0; i < colIDsIndex.length; i++) {
                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, 0, colIDsIndex[i], times12format, cellView);
                columnPos++;
            }
            //Ustawianie kolorowania naglowka powiazan
            times12format = new WritableCellFormat(times12font);
            times12format.setAlignment(jxl.format.Alignment.CENTRE);
            times12format.setBorder(jxl.format.Border.ALL,jxl.format.BorderLineStyle.MEDIUM);
            times12format.setBackground(jxl.format.Colour.ORANGE);
            //Tworzenie naglowka
            for(int i=0; i < colIDsDocClass.length; i++) {
                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, 0, colIDsDocClass[i], times12format, cellView);
                columnPos++;
            }
            //Ustawianie kolorowania naglowka praw
            times12format = new WritableCellFormat(times12font);
            times12format.setAlignment(jxl.format.Alignment.CENTRE);
            times12format.setBorder(jxl.format.Border.ALL,jxl.format.BorderLineStyle.MEDIUM);
            times12format.setBackground(jxl.format.Colour.LIGHT_GREEN);
            //Tworzenie naglowka
            for(int i=0; i < colIDsProtection.length; i++) {
                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, 0, colIDsProtection[i], times12format, cellView);
                columnPos++;
            }
            
            log.info("Utworzono naglowki w arkuszu");
            
            //Pobieranie wszystkich zestawow dokumentow z bazy danych
            log.info("Pobieranie zestawow dokumentow");
            // Reads all document sets in one call. Each set then triggers its own queries for
            // indexes and connections, plus six rights lookups.
            allDocLinksList = dbm.GetAllLinks();
            
            // A null or empty result skips straight to writing, so the file still gets a sheet
            // containing only the header row.
            if(allDocLinksList != null && allDocLinksList.size() > 0) {
                
                    for(LinkTable oneLink : allDocLinksList) {
                        //ustawienie pozycji dla komorek
                        columnPos = 0;
                        
                        // A null entry is skipped before anything is written or rowPos changes, so
                        // the next set takes the same row.
                        if(oneLink == null)
                            continue;

                        // The id is used in string form both for the database queries and inside
                        // the right names.
                        Long linkId = oneLink.getId();
                        String linkName = oneLink.getLinkName();
                        String linkDescr = oneLink.getLinkDescription();
                        
                        log.info("Eksportowanie danych o zestawie dokumentow "+linkName);
                        
                        // The set's own row gets only its name and description in columns 0 and 1.
                        // Its details begin on the following rows and leave columns 0-1 empty
                        // there.
                        CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, linkName, null, cellView);
                        columnPos++;
                        
                        CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, linkDescr, null, cellView);
                        columnPos++;
                        
                        //pobieranie indeksow dla linkow
                        log.info("Pobieranie indeksow dla zestawu dokumentow "+linkName);
                        indexesForDocLinkList = dbm.GetAllLinkIndecies(linkId.toString());
                        
                        // A null or empty index list only logs a message and consumes no row.
                        if(indexesForDocLinkList != null && indexesForDocLinkList.size() > 0) {
                            //wszystkie indeksy z zestawow dokumentow
                            for(LinkIndexTable oneIndex : indexesForDocLinkList) {
                                if(oneIndex == null)
                                    continue;
                                
                                // Each index gets its own row below the set row or the previous
                                // detail row, filling columns 2 to 5 with name, description, type
                                // name and values. Example: a set at row 1 with two indexes writes
                                // them to rows 2 and 3.
                                rowPos++;
                                columnPos = 2;
                                
                                String indexName = oneIndex.getIndexName();
                                String indexDescr = oneIndex.getIndexDescription();
                                String indexType = oneIndex.getIndexTypeName();
                                String indexDefaultValues = oneIndex.getIndexValues();
                                
                                log.info("Eksportowanie danych o indeksie "+indexName);
                                
                                //Dodanie do pliku XLS dokladnosci do zestawu dokumentow
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, indexName, null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, indexDescr, null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, indexType, null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, indexDefaultValues, null, cellView);
                                columnPos++;
                            }
                        } else {
                            log.info("Brak indeksow dla zestawu dokumentow "+linkName);
                        }

                        //pobieranie powiazan do linkow
                        log.info("Pobieranie powiazan dla zestawu dokumentow "+linkName);
                        // Connections are written after all indexes of the set, so their rows
                        // start below the last index row.
                        connectionsForDocLinkList = dbm.GetAllLinkConnectionForLink(linkId.toString());
                        
                        if(connectionsForDocLinkList != null && connectionsForDocLinkList.size() > 0) { 
                            //wszystkie powiazania w zestawie dokumentow
                            for(LinkConnectionTable oneLinkConnection : connectionsForDocLinkList) {
                                if(oneLinkConnection == null)
                                    continue;
                                
                                // Each connection takes a new row and starts at column 6, under
                                // the document-class header.
                                rowPos++;
                                columnPos = 6;
                                
                                Long docClassId = oneLinkConnection.getDocClassId();
                                // The three names start empty, so a missing id or a failed lookup
                                // leaves cell text empty rather than skipping the row.
                                String docClassName = "";
                                
                                Long linkIndexId = oneLinkConnection.getLinkIndexId();
                                String linkIndexName = "";
                                
                                Long docClassIndexId = oneLinkConnection.getIndexId();
                                String docClassIndexName = "";

                                log.info("Eksportowanie danych o powiazaniu indeksow dla zestawu dokumentow "+linkName);
                                //Dodanie do pliku XLS powiazan dla zestawow dokumentow
                                
                                if (docClassId != null){
                                    // The document-class cell in column 6 is always written; it
                                    // holds an empty name when the class id is null or getDocClass
                                    // returns null.
                                    DocClassTable docClassTable = DBManagement.getDocClass(docClassId.toString());
                                    if (docClassTable != null){
                                        docClassName = docClassTable.getDocClassName();
                                    }
                                }

                                //umieszczenie komorki o nazwie klasy dokumentu
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, docClassName, null, cellView);
                                columnPos++;
                                
                                //umieszczanie nazwy indeksu zestawu
                                if (linkIndexId != null && docClassIndexId != null){
                                    // Columns 7 and 8 are filled only when both ids are present
                                    // and both lookups return a row; otherwise the connection row
                                    // holds the class name alone.
                                    LinkIndexTable linkIndexTable = dbm.getLinkIndex(linkIndexId.toString());
                                    IndexTable docClassIndexTable = DBManagement.getIndex(docClassIndexId.toString());

                                    if(linkIndexTable != null && docClassIndexTable != null) {
                                        linkIndexName = linkIndexTable.getIndexName();
                                        docClassIndexName = docClassIndexTable.getIndexName();
                                        // Column 7 holds the set index name and column 8 the
                                        // document-class index name, under the "Indeks z zestawu"
                                        // and "Powiązanie" headers.
                                        CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, linkIndexName, null, cellView);
                                        columnPos++;
                                        
                                        //umieszczenie komorki o nazwie indeksu klasy dokumentu
                                        CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, docClassIndexName, null, cellView);
                                        columnPos++;
                                    }
                                }
                            }
                        } else {
                            log.info("Brak powiazan dla zestawu dokumentow "+linkName);
                        }
                        
                        
                        //pobieranie uprawnien do linkow
                        log.info("Pobieranie praw dla zestawu dokumentow "+linkName);
                        // Rights are read in six lookups: delete, modify and read for users, then
                        // the same three for groups. Each right name has the form
                        // System.Archive.Links.<id>.<level>, and each returned resource id that is
                        // not skipped becomes one row.
                        Set<String> resourceIdsForRight = null;
                        // The flag chooses between user and group lookups and is also written as
                        // text into column 10, so user rows show "false" and group rows show
                        // "true".
                        boolean bIsGroup = false;
                        //prawa dla uzytkownikow
                        resourceIdsForRight = Authorization.listRights("System.Archive.Links."+linkId.toString()+".delete",bIsGroup);

                        // A user holding several levels gets one row per level. For example, a
                        // user with delete and read rights on a set appears twice, labelled
                        // "Usuwanie" and "Odczyt". Rows within one level follow the returned set's
                        // iteration order.
                        if(resourceIdsForRight != null && resourceIdsForRight.size() > 0) {
                            //omijanie uprawnienia admina
                            for(String resourceId : resourceIdsForRight) {
                                //pomijanie praw dla admina
                                if(resourceId.equalsIgnoreCase("admin"))
                                    continue;

                                // Right rows fill columns 9 to 11 with the resource id, the group
                                // flag and a fixed level label.
                                rowPos++;
                                columnPos = 9;

                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, resourceId, null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, String.valueOf(bIsGroup), null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, "Usuwanie", null, cellView);
                                columnPos++;   
                            }
                        }

                        // Same row layout as the delete block, labelled "Modyfikacja".
                        resourceIdsForRight = Authorization.listRights("System.Archive.Links."+linkId.toString()+".modify",bIsGroup);

                        if(resourceIdsForRight != null && resourceIdsForRight.size() > 0) {
                            //omijanie uprawnienia admina
                            for(String resourceId : resourceIdsForRight) {
                                //pomijanie praw dla admina
                                if(resourceId.equalsIgnoreCase("admin"))
                                    continue;

                                rowPos++;
                                columnPos = 9;

                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, resourceId, null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, String.valueOf(bIsGroup), null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, "Modyfikacja", null, cellView);
                                columnPos++;
                            }
                        }

                        // Same row layout, labelled "Odczyt".
                        resourceIdsForRight = Authorization.listRights("System.Archive.Links."+linkId.toString()+".read",bIsGroup);
                        if(resourceIdsForRight != null && resourceIdsForRight.size() > 0) {
                            //omijanie uprawnienia admina
                            for(String resourceId : resourceIdsForRight) {
                                //pomijanie praw dla admina
                                if(resourceId.equalsIgnoreCase("admin"))
                                    continue;

                                rowPos++;
                                columnPos = 9;

                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, resourceId, null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, String.valueOf(bIsGroup), null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, "Odczyt", null, cellView);
                                columnPos++;
                            }
                        }
                        
                        // From here the lookups ask for group rights, and column 10 shows "true".
                        bIsGroup = true;
                        //prawa dla grup
                        resourceIdsForRight = Authorization.listRights("System.Archive.Links."+linkId.toString()+".delete",bIsGroup);

                        // For groups, entries named SharkGroup and Administrators are skipped,
                        // compared case-insensitively, in place of the user entry admin.
                        if(resourceIdsForRight != null && resourceIdsForRight.size() > 0) {
                            //omijanie uprawnien 'Administrators', 'SharkGroup'
                            for(String resourceId : resourceIdsForRight) {
                                //pomijanie praw dla grup administracyjnych
                                if(resourceId.equalsIgnoreCase("SharkGroup")
                                        || resourceId.equalsIgnoreCase("Administrators"))
                                    continue;

                                rowPos++;
                                columnPos = 9;

                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, resourceId, null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, String.valueOf(bIsGroup), null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, "Usuwanie", null, cellView);
                                columnPos++;
                            }
                        }

                        // Group modify rights, with the same skip list and the label
                        // "Modyfikacja".
                        resourceIdsForRight = Authorization.listRights("System.Archive.Links."+linkId.toString()+".modify",bIsGroup);
                        if(resourceIdsForRight != null && resourceIdsForRight.size() > 0) {
                            //omijanie uprawnien 'Administrators', 'SharkGroup'
                            for(String resourceId : resourceIdsForRight) {
                                //pomijanie praw dla grup administracyjnych
                                if(resourceId.equalsIgnoreCase("SharkGroup")
                                        || resourceId.equalsIgnoreCase("Administrators"))
                                    continue;


                                rowPos++;
                                columnPos = 9;

                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, resourceId, null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, String.valueOf(bIsGroup), null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, "Modyfikacja", null, cellView);
                                columnPos++;

                            }
                        }

                        // Group read rights, with the same skip list and the label "Odczyt".
                        resourceIdsForRight = Authorization.listRights("System.Archive.Links."+linkId.toString()+".read",bIsGroup);
                        if(resourceIdsForRight != null && resourceIdsForRight.size() > 0) {
                            //omijanie uprawnien 'Administrators', 'SharkGroup'
                            for(String resourceId : resourceIdsForRight) {
                                //pomijanie praw dla grup administracyjnych
                                if(resourceId.equalsIgnoreCase("SharkGroup")
                                        || resourceId.equalsIgnoreCase("Administrators"))
                                    continue;

                                rowPos++;
                                columnPos = 9;

                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, resourceId, null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, String.valueOf(bIsGroup), null, cellView);
                                columnPos++;
                                CUFTools.addCellToXLSSheet(docLinksSheet, columnPos, rowPos, "Odczyt", null, cellView);
                                columnPos++;
                            }
                        }

                        // Moves past the set's last written row. Example: a set at row 1 with two
                        // indexes on rows 2-3, one connection on row 4 and no rights leaves rowPos
                        // at 5 for the next set. A set with no details moves from its own row to
                        // the next.
                        rowPos++;
                    }
                
            } else {
                log.info("Brak zestawow dokumentow w systemie");
            }

            //Zapisanie wprowadzonych danych do arkusza
            workbook.write();
            //Zamkniecie strumienia do pliku
            workbook.close();
            // Reached only after write and then close succeed; write must come first, and close
            // finishes the file and releases it.
            log.info("Eksport zestawow dokumentow do pliku "+sXLSPath+" zakonczony sukcesem");
        
        } catch (CUFException e) {
            // A CUFException is treated as an expected rejection. Its message goes to the task log
            // and as a warning, and no file is deleted in this branch.
            taskLog.error(e.getMessage());
            log.warn(e.getMessage());
        } catch (Exception e) {
            // Any other exception, whether from jxl, the database or the authorization calls, is
            // logged with its stack trace before the cleanup below runs.
            taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
            // Cleanup runs only for unexpected errors after the workbook was created; a file that
            // this run did not open stays. It closes the workbook before deleting so the file
            // handle is released. Any failure here is logged with its own message.
            try {
                // workbook is non-null only after createWorkbook succeeded, which ties the
                // deletion to a file created by this run.
                if (workbook != null && xls != null && xls.exists()) {
                    log.warn("Blad podczas eksportowania zestawow dokumentow. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji " + sXLSPath);
                    workbook.close();
                    xls.delete();
                    log.info("Niepoprawnie utworzony plik xls zostal usuniety");
                }
            } catch (Exception ex) {
                taskLog.error(ex.getMessage());
                log.error(e.getMessage(), ex);
            }
        } 
        
        long stopTime = (new Date()).getTime(); 
        // The elapsed milliseconds are passed to plannedTaskDuration for a readable form. This
        // line runs after success and after either handled failure.
        log.info("Czas wykonywania zadania zaplanowanego ExportLinksToXLS: "+CUFTools.plannedTaskDuration(stopTime-startTime));
    }
}
