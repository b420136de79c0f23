/*
 * Grants and revokes application rights for groups and users from the first sheet of an .xls
 * workbook. readRights turns each data row that names a group or a user into a map from header
 * text to cell text. The task method then decides, row by row, which existing groups or users the
 * row targets, with "*" meaning all of them, and calls checkAndAddRight for each target.
 * checkAndAddRight walks a fixed tree of rights in which "T" grants, "N" revokes and any other
 * value leaves a right untouched, and a granted parent right skips the cells of its children.
 * Failures are logged per row or per target so processing goes on.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class ImportRights extends AbstractAdvancedTask {

    public static Logger log = Logger.getLogger(ImportRights.class);

    /**
     * Exposed as a task taking only the workbook path; its outcomes are visible only through log
     * and taskLog.
     */
    @AdvancedTask(name = "ImportRightsFromXLS",
            description = "ImportRightsFromXLS_desc",
            cancelable = false,
            translator = AdvancedTask.Translator.I18N
            )
    public void ImportRightsFromXLS(
            @TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) {
        log.info("************************ ImportRightsFromXLS(sXLSPath=" + sXLSPath + ") *************************");
        long startTime = new Date().getTime();
        List<HashMap<String, String>> rights = null;
        UserGroupAdministration uga = null;

        // Fetched outside the try block, so an exception here propagates to the caller instead of
        // being logged by the handlers below, and no duration line is written.
        uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        try {
            rights = readRights(sXLSPath);
            // An empty list means no data row named a group or a user; this is logged only as a
            // warning and not to taskLog.
            if (rights == null || rights.size() == 0) {
                throw new CUFException("Brak uprawnien w pliku " + sXLSPath);
            }
            try {
                // Rows are applied in sheet order, so when two rows target the same group or user,
                // the later row's "T" or "N" wins for any right both rows set.
                for (int x = 0; x < rights.size(); x++) {
                    try {
                        String sGroup = rights.get(x).get("Nazwa grupy");
                        String sUser = rights.get(x).get("Nazwa użytkownika");
                        // Group targets: "*" (any case) with an empty user cell means every group
                        // except SharkGroup and Administrators, compared ignoring case; a named
                        // group with an empty user cell is applied only if doesGroupExist confirms
                        // it, otherwise the row does nothing for groups. If both the group and
                        // user cells are filled, neither this branch nor the user branch below
                        // runs, so the row changes nothing.
                        if (Tools.isNullOrEmpty(sGroup) == false && sGroup.compareToIgnoreCase("*") == 0 && Tools.isNullOrEmpty(sUser) == true) {
                            String[] tab = uga.getAllGroupnames();
                            for (int i = 0; i < tab.length; i++) {
                                if (tab[i].compareToIgnoreCase("SharkGroup") != 0 && tab[i].compareToIgnoreCase("Administrators") != 0) {
                                    checkAndAddRight(rights.get(x), tab[i], true);
                                }
                            }
                        } else if (Tools.isNullOrEmpty(sGroup) == false && Tools.isNullOrEmpty(sUser) == true) {
                            if (uga.doesGroupExist(sGroup) == true) {
                                checkAndAddRight(rights.get(x), sGroup, true);
                            }
                        }

                        // User targets mirror the group case: "*" with an empty group cell means
                        // every user except admin, and a named user is applied only when
                        // doesUserExist confirms it.
                        if (Tools.isNullOrEmpty(sUser) == false && sUser.compareToIgnoreCase("*") == 0 && Tools.isNullOrEmpty(sGroup) == true) {
                            String[] tab = uga.getAllUsers();
                            for (int i = 0; i < tab.length; i++) {
                                if (tab[i].compareToIgnoreCase("admin") != 0) {
                                    checkAndAddRight(rights.get(x), tab[i], false);
                                }
                            }
                        } else if (Tools.isNullOrEmpty(sUser) == false && Tools.isNullOrEmpty(sGroup) == true) {
                            if (uga.doesUserExist(sUser) == true) {
                                checkAndAddRight(rights.get(x), sUser, false);
                            }
                        }
                    } catch (Exception e) {
                        taskLog.error(e.getMessage());
                        log.error(e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                throw e;
            }

        } catch (CUFException cudex) {
            // A CUFException here comes from the empty-rights check or from the path checks in
            // readRights, and is logged only as a warning.
            log.warn(cudex.getMessage());
        } catch (Exception ex) {
            taskLog.error(ex.getMessage());
            log.error(ex.getMessage(), ex);
        }
        // Reached after success and after any handled failure.
        long stopTime = new Date().getTime();
        log.info("Czas wykonywania zadania zaplanowanego ImportRightsFromXLS: " + CUFTools.plannedTaskDuration(stopTime - startTime));
    }

    /**
     * Opens the workbook, maps header text to column indexes from row 0 of the first sheet, and
     * returns one map per data row whose group or user cell is non-empty, keyed by header name.
     * Values are stored as raw cell text, with no trimming or case change. Any exception,
     * including one caused by a required header missing from the map, is rethrown after the
     * workbook is closed, so a single bad row discards the whole list.
     */
    private static List<HashMap<String, String>> readRights(String sXLSPath) throws CUFException, Exception {
        log.trace("********************* readRights(sXLSPath=" + sXLSPath + ") ***************");
        File xls = null;
        WorkbookSettings wbs = new WorkbookSettings();
        List<HashMap<String, String>> rights = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> oneRow = null;
        Workbook w = null;
        try {
            sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
            // Only the exact endings "xls" and "XLS" pass; "a.Xls" is rejected.
            if ((sXLSPath.endsWith("xls") == false) && (sXLSPath.endsWith("XLS") == false)) {
                throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
            }
            xls = new File(sXLSPath);
            if (xls == null || xls.exists() == false) {
                throw new CUFException("Plik xls nie istnieje w lokalizacji " + sXLSPath);
            }
            // Character encoding jxl uses to decode the cell text, which the Polish header names
            // are matched against.
            wbs.setEncoding("ISO-8859-2");

            w = Workbook.getWorkbook(xls, wbs);
            // Only the first sheet is read, whatever its name.
            Sheet sheet = w.getSheet(0);
            HashMap<String, Integer> header = new HashMap<String, Integer>();
            String cell;

            // At least 15 header cells are scanned, or every column if the sheet is wider. When
            // two header cells hold the same text, the later put keeps the rightmost column for
            // that text.
            for (int i = 0; i < Math.max(15, sheet.getColumns()); i++) {
                cell = sheet.getCell(i, 0).getContents();
                header.put(cell, Integer.valueOf(i));
            }
            // Rows where both the group and user cells are empty are skipped, so blank lines
            // produce no entries.
            for (int i = 1; i < sheet.getRows(); i++) {//i = 0 to nagłówek
                try {
                    if (sheet.getCell(header.get("Nazwa grupy").intValue(), i).getContents().isEmpty() == false
                            || sheet.getCell(header.get("Nazwa użytkownika").intValue(), i).getContents().isEmpty() == false) {

                        // A new map per row, because each one is kept in the returned list.
                        oneRow = new HashMap<String, String>();

                        oneRow.put("Nazwa grupy", sheet.getCell(header.get("Nazwa grupy").intValue(), i).getContents());
                        oneRow.put("Nazwa użytkownika", sheet.getCell(header.get("Nazwa użytkownika").intValue(), i).getContents());
                        // The "Ukryj pulpit systemowy" column is optional and is copied into the
                        // row map only when the header contains it.
                        if (header.containsKey("Ukryj pulpit systemowy")) {
                            oneRow.put("Ukryj pulpit systemowy", sheet.getCell(header.get("Ukryj pulpit systemowy").intValue(), i).getContents());
                        }
                        // Each of these right columns must be present in the header: header.get
                        // returns null for a missing one, and the exception from intValue ends the
                        // whole read.
                        oneRow.put("System", sheet.getCell(header.get("System").intValue(), i).getContents());
                        oneRow.put("Administracja", sheet.getCell(header.get("Administracja").intValue(), i).getContents());
                        oneRow.put("Archiwum", sheet.getCell(header.get("Archiwum").intValue(), i).getContents());
                        oneRow.put("Klasy dokumentów", sheet.getCell(header.get("Klasy dokumentów").intValue(), i).getContents());
                        oneRow.put("Zestawy dokumentów", sheet.getCell(header.get("Zestawy dokumentów").intValue(), i).getContents());
                        oneRow.put("Obieg dokumentów", sheet.getCell(header.get("Obieg dokumentów").intValue(), i).getContents());
                        oneRow.put("Tworzenie procesów", sheet.getCell(header.get("Tworzenie procesów").intValue(), i).getContents());
                        oneRow.put("Skrzynka zadań", sheet.getCell(header.get("Skrzynka zadań").intValue(), i).getContents());
                        oneRow.put("Wyszukiwanie procesów", sheet.getCell(header.get("Wyszukiwanie procesów").intValue(), i).getContents());
                        oneRow.put("Statystyki", sheet.getCell(header.get("Statystyki").intValue(), i).getContents());
                        oneRow.put("Kalendarz", sheet.getCell(header.get("Kalendarz").intValue(), i).getContents());
                        oneRow.put("Raporty", sheet.getCell(header.get("Raporty").intValue(), i).getContents());
                        oneRow.put("Konto użytkownika", sheet.getCell(header.get("Konto użytkownika").intValue(), i).getContents());

                        rights.add(oneRow);
                    }
                } catch (Exception e) {
                    throw e;
                }
            } //end rows for
            return rights;
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Runs whether the read succeeded or threw; w is null if getWorkbook failed.
            if (w != null) {
                w.close();
            }
        }
    }

    /**
     * Applies one row's right cells to a single group (IsGroup true) or user. The nesting follows
     * the rights tree: Archiwum, Obieg dokumentów, Administracja, Raporty, Konto użytkownika and
     * Ukryj pulpit systemowy sit under System; Klasy and Zestawy dokumentów sit under Archiwum;
     * and the five process and task rights sit under Obieg dokumentów. A "T" grants a node and
     * skips all cells beneath it, while "N" revokes it and still processes its children. For
     * example, System "N", Archiwum "T" and Klasy dokumentów "N" revoke System, grant the archive
     * right and leave document classes unchanged.
     */
    private void checkAndAddRight(HashMap<String, String> rights, String sWho, boolean IsGroup) {
        log.trace("********************* checkAndAddRight(HashMap<String, String>, sWho=" + sWho + ", IsGroup=" + String.valueOf(IsGroup) + ") ***************");
        try {
            if (IsGroup) {
                log.info("Przyznawanie/odbieranie praw dla grupy " + sWho);
            } else {
                log.info("Przyznawanie/odbieranie praw dla uzytkownika " + sWho);
            }

            String sSystemRight = rights.get("System");
            // Matching ignores case, so "t" and "n" work, but other text such as "Tak" or "1"
            // leaves the right unchanged. System "T" grants only the top right and skips every
            // other cell of the row, including Ukryj pulpit systemowy.
            if (Tools.isNullOrEmpty(sSystemRight) == false && sSystemRight.compareToIgnoreCase("T") == 0) {
                Authorization.addRight("System", sWho, IsGroup);
            } else {
                if (Tools.isNullOrEmpty(sSystemRight) == false && sSystemRight.compareToIgnoreCase("N") == 0) {
                    Authorization.deleteRight("System", sWho, IsGroup);
                }

                String sAdminRight = rights.get("Administracja");
                if (Tools.isNullOrEmpty(sAdminRight) == false && sAdminRight.compareToIgnoreCase("T") == 0) {
                    Authorization.addRight(RightTreeBuilder.builder().system().admin().build(), sWho, IsGroup);
                } else if (Tools.isNullOrEmpty(sAdminRight) == false && sAdminRight.compareToIgnoreCase("N") == 0) {
                    Authorization.deleteRight(RightTreeBuilder.builder().system().admin().build(), sWho, IsGroup);
                }

                // Archiwum follows the same pattern as System: "T" grants the archive right and
                // skips Klasy dokumentów and Zestawy dokumentów; otherwise those two are applied
                // one by one.
                String sArchiveRight = rights.get("Archiwum");
                if (Tools.isNullOrEmpty(sArchiveRight) == false && sArchiveRight.compareToIgnoreCase("T") == 0) {
                    Authorization.addRight(RightTreeBuilder.builder().system().archive().build(), sWho, IsGroup);
                } else {
                    if (Tools.isNullOrEmpty(sArchiveRight) == false && sArchiveRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight(RightTreeBuilder.builder().system().archive().build(), sWho, IsGroup);
                    }

                    String sDocClassesRight = rights.get("Klasy dokumentów");
                    if (Tools.isNullOrEmpty(sDocClassesRight) == false && sDocClassesRight.compareToIgnoreCase("T") == 0) {
                        Authorization.addRight(RightTreeBuilder.builder().system().archive().docClasses().build(), sWho, IsGroup);
                    } else if (Tools.isNullOrEmpty(sDocClassesRight) == false && sDocClassesRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight(RightTreeBuilder.builder().system().archive().docClasses().build(), sWho, IsGroup);
                    }

                    String sLinksRight = rights.get("Zestawy dokumentów");
                    if (Tools.isNullOrEmpty(sLinksRight) == false && sLinksRight.compareToIgnoreCase("T") == 0) {
                        Authorization.addRight(RightTreeBuilder.builder().system().archive().links().build(), sWho, IsGroup);
                    } else if (Tools.isNullOrEmpty(sLinksRight) == false && sLinksRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight(RightTreeBuilder.builder().system().archive().links().build(), sWho, IsGroup);
                    }
                }

                String sWorkflowRight = rights.get("Obieg dokumentów");
                // Likewise, the process creation, task box, search, statistics and calendar rights
                // are processed only when Obieg dokumentów is not "T".
                if (Tools.isNullOrEmpty(sWorkflowRight) == false && sWorkflowRight.compareToIgnoreCase("T") == 0) {
                    Authorization.addRight(RightTreeBuilder.builder().system().workflow().build(), sWho, IsGroup);
                } else {
                    if (Tools.isNullOrEmpty(sWorkflowRight) == false && sWorkflowRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight(RightTreeBuilder.builder().system().workflow().build(), sWho, IsGroup);
                    }

                    String sProcessesCreateRight = rights.get("Tworzenie procesów");
                    if (Tools.isNullOrEmpty(sProcessesCreateRight) == false && sProcessesCreateRight.compareToIgnoreCase("T") == 0) {
                        Authorization.addRight(RightTreeBuilder.builder().system().workflow().processes().create().build(), sWho, IsGroup);
                    } else if (Tools.isNullOrEmpty(sProcessesCreateRight) == false && sProcessesCreateRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight(RightTreeBuilder.builder().system().workflow().processes().create().build(), sWho, IsGroup);
                    }

                    String sTasksRight = rights.get("Skrzynka zadań");
                    if (Tools.isNullOrEmpty(sTasksRight) == false && sTasksRight.compareToIgnoreCase("T") == 0) {
                        Authorization.addRight(RightTreeBuilder.builder().system().workflow().tasks().build(), sWho, IsGroup);
                    } else if (Tools.isNullOrEmpty(sTasksRight) == false && sTasksRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight(RightTreeBuilder.builder().system().workflow().tasks().build(), sWho, IsGroup);
                    }

                    String sProcessesViewRight = rights.get("Wyszukiwanie procesów");
                    if (Tools.isNullOrEmpty(sProcessesViewRight) == false && sProcessesViewRight.compareToIgnoreCase("T") == 0) {
                        Authorization.addRight(RightTreeBuilder.builder().system().workflow().processes().view().build(), sWho, IsGroup);
                    } else if (Tools.isNullOrEmpty(sProcessesViewRight) == false && sProcessesViewRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight(RightTreeBuilder.builder().system().workflow().processes().view().build(), sWho, IsGroup);
                    }

                    String sProcessesStatsRight = rights.get("Statystyki");
                    if (Tools.isNullOrEmpty(sProcessesStatsRight) == false && sProcessesStatsRight.compareToIgnoreCase("T") == 0) {
                        Authorization.addRight(RightTreeBuilder.builder().system().workflow().processes().stats().build(), sWho, IsGroup);
                    } else if (Tools.isNullOrEmpty(sProcessesStatsRight) == false && sProcessesStatsRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight(RightTreeBuilder.builder().system().workflow().processes().stats().build(), sWho, IsGroup);
                    }

                    String sCalendarRight = rights.get("Kalendarz");
                    if (Tools.isNullOrEmpty(sCalendarRight) == false && sCalendarRight.compareToIgnoreCase("T") == 0) {
                        Authorization.addRight(RightTreeBuilder.builder().system().workflow().calendar().build(), sWho, IsGroup);
                    } else if (Tools.isNullOrEmpty(sCalendarRight) == false && sCalendarRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight(RightTreeBuilder.builder().system().workflow().calendar().build(), sWho, IsGroup);
                    }
                }

                // Raporty, Konto użytkownika and Ukryj pulpit systemowy are evaluated whenever
                // System is not "T", whatever the Archiwum and Obieg dokumentów values are.
                String sReportsRight = rights.get("Raporty");
                if (Tools.isNullOrEmpty(sReportsRight) == false && sReportsRight.compareToIgnoreCase("T") == 0) {
                    Authorization.addRight(RightTreeBuilder.builder().system().reports().build(), sWho, IsGroup);
                } else if (Tools.isNullOrEmpty(sReportsRight) == false && sReportsRight.compareToIgnoreCase("N") == 0) {
                    Authorization.deleteRight(RightTreeBuilder.builder().system().reports().build(), sWho, IsGroup);
                }

                String sUserAccountRight = rights.get("Konto użytkownika");
                if (Tools.isNullOrEmpty(sUserAccountRight) == false && sUserAccountRight.compareToIgnoreCase("T") == 0) {
                    Authorization.addRight(RightTreeBuilder.builder().system().userAccount().build(), sWho, IsGroup);
                } else if (Tools.isNullOrEmpty(sUserAccountRight) == false && sUserAccountRight.compareToIgnoreCase("N") == 0) {
                    Authorization.deleteRight(RightTreeBuilder.builder().system().userAccount().build(), sWho, IsGroup);
                }

                // The key is absent when the sheet has no such header, so rights.get returns null
                // and nothing changes; this right is built from the builder root rather than under
                // system().
                String hideSystemDashboard = rights.get("Ukryj pulpit systemowy");
                if (Tools.isNullOrEmpty(hideSystemDashboard) == false && hideSystemDashboard.compareToIgnoreCase("T") == 0) {
                    Authorization.addRight(RightTreeBuilder.builder().hideSystemDashboard().build(), sWho, IsGroup);
                } else if (Tools.isNullOrEmpty(hideSystemDashboard) == false && hideSystemDashboard.compareToIgnoreCase("N") == 0) {
                    Authorization.deleteRight(RightTreeBuilder.builder().hideSystemDashboard().build(), sWho, IsGroup);
                }
            }
        } catch (Exception ex) {
            // An exception stops the remaining cells for this target only; it is logged to both
            // logs, and the caller continues with the next group or user.
            taskLog.error(ex.getMessage());
            log.error(ex.getMessage(), ex);
        }
    }
}
