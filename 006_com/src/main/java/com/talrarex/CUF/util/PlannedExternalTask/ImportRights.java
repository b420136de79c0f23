/*
 * Imports access rights for groups and users from the first sheet of an .xls workbook and applies
 * them through Authorization. readRights parses the workbook into one map per relevant row, keyed
 * by header text. The task method then picks the targets for each row: one named group, every
 * group except two system groups, one named user, or every user except "admin". For each target it
 * calls checkAndAddRight, which turns "T" and "N" cells into addRight and deleteRight calls over a
 * hierarchy of right names and skips child rights when the parent right is granted. Group and user
 * lists come from Shark's UserGroupAdministration. A failure in one row or one target is logged,
 * and processing continues.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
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
     * Runs as a scheduled task. Every exception raised inside the try block is caught and logged,
     * so the task itself only reports through its logs.
     */
    @AdvancedTask(name = "ImportRightsFromXLS", description = "ImportRightsFromXLS_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
    public void ImportRightsFromXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) {
        log.debug("************************ ImportRightsFromXLS(sXLSPath=" + sXLSPath + ") *************************");
        long startTime = (new Date()).getTime();
        List<HashMap<String, String>> rights = null;
        UserGroupAdministration uga = null;
        // This call is made before the try block, so a failure to reach the Shark admin interface
        // propagates out of the task instead of being logged here.
        uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        try {
            // Throws on a bad path, a missing file or a missing heading. Those exceptions are
            // caught by the outer handlers below.
            rights = readRights(sXLSPath);
            // A sheet with no usable rows becomes a CUFException. That handler only warns through
            // log4j and does not write to taskLog.
            if (rights == null || rights.size() == 0) {
                throw new CUFException("Brak uprawnien w pliku "+sXLSPath);
            }
            // Rows are applied in sheet order, each inside its own try block.
            for (int x = 0; x < rights.size(); x++) {
                try
                {
                    String sGroup = rights.get(x).get("Nazwa grupy");
                    String sUser = rights.get(x).get("Nazwa użytkownika");
                    // A group cell of "*" with an empty user cell applies the row to every
                    // existing group. If both cells are filled, for example group "G1" and user
                    // "u1", none of the four branches matches and the row does nothing.
                    if (!Tools.isNullOrEmpty(sGroup) && sGroup.compareToIgnoreCase("*") == 0 && Tools.isNullOrEmpty(sUser)) {
                        String[] tab = uga.getAllGroupnames();
                        for (int i = 0; i < tab.length; i++) {
                            // system groups are skipped when rights are applied to all groups
                            if (tab[i].compareToIgnoreCase("SharkGroup") != 0 && tab[i].compareToIgnoreCase("Administrators") != 0) {
                                checkAndAddRight(rights.get(x), tab[i], true);
                            }
                        }
                    } else if (!Tools.isNullOrEmpty(sGroup) && Tools.isNullOrEmpty(sUser) && uga.doesGroupExist(sGroup)) {
                        checkAndAddRight(rights.get(x), sGroup, true);
                    }
                    // This check is separate from the group branch, not an else. Each branch needs
                    // the other cell to be empty, so at most one target kind applies per row.
                    if (!Tools.isNullOrEmpty(sUser) && sUser.compareToIgnoreCase("*") == 0 && Tools.isNullOrEmpty(sGroup)) {
                        String[] tab = uga.getAllUsers();
                        for (int i = 0; i < tab.length; i++) {
                            // The "admin" account is excluded, compared without regard to case.
                            if (tab[i].compareToIgnoreCase("admin") != 0) {
                                checkAndAddRight(rights.get(x), tab[i], false);
                            }
                        }
                    } else if (!Tools.isNullOrEmpty(sUser) && Tools.isNullOrEmpty(sGroup) && uga.doesUserExist(sUser)) {
                        checkAndAddRight(rights.get(x), sUser, false);
                    }
                }
                catch(Exception e)
                {
                    this.taskLog.error(e.getMessage());
                    log.error(e.getMessage(), e);
                }
            }
        } catch (CUFException e) {
            log.warn(e.getMessage());
        } catch (Exception e) {
            this.taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        }
        // The duration is logged at debug level after every outcome that reached the try block.
        long stopTime = (new Date()).getTime();
        log.debug("Czas wykonywania zadania zaplanowanego ImportRightsFromXLS: " + CUFTools.plannedTaskDuration(stopTime - startTime));
    }


    /**
     * Checks the path in the same way as the process settings import, reads the first sheet and
     * returns one map per row that names a group or a user. Every failure is rethrown to the
     * caller after the workbook is closed.
     */
    private static List<HashMap<String, String>> readRights(String sXLSPath) throws CUFException, Exception {
        log.trace("********************* readRights(sXLSPath=" + sXLSPath + ") ***************");
        File xls = null;
        WorkbookSettings wbs = new WorkbookSettings();
        List<HashMap<String, String>> rights = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> oneRow = null;
        Workbook w = null;
        try {
            sXLSPath=CUFTools.convertBackslashesToSlashes(sXLSPath);
            if (!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS")) {
                throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
            }
            xls = new File(sXLSPath);
            if (xls == null || !xls.exists()) {
                throw new CUFException("Plik xls nie istnieje w lokalizacji " + sXLSPath);
            }
            wbs.setEncoding("ISO-8859-2");
            w = Workbook.getWorkbook(xls, wbs);
            // The sheet is taken by position, the first one, and not by name.
            Sheet sheet = w.getSheet(0);
            HashMap<String, Integer> header = new HashMap<String, Integer>();
            // Maps the text of the first fifteen header cells to column indices. Every heading
            // read below must appear among them. Otherwise unboxing a null index throws, and the
            // rethrows abort the whole import, not just one row.
            for (int i = 0; i < 15; i++) {
                String cell = sheet.getCell(i, 0).getContents();
                header.put(cell, Integer.valueOf(i));
            }
            for (int i = 1; i < sheet.getRows(); i++) {
                try {
                    // Rows whose group and user cells are both empty are skipped, so blank lines
                    // in the sheet are harmless.
                    if (!sheet.getCell(((Integer) header.get("Nazwa grupy")).intValue(), i).getContents().isEmpty() || !sheet.getCell(((Integer) header.get("Nazwa użytkownika")).intValue(), i).getContents().isEmpty()) {
                        // A new map is created for each row, so list entries do not share state.
                        // Each map holds the same fifteen keys, copied as raw cell text.
                        oneRow = new HashMap<String, String>();
                        oneRow.put("Nazwa grupy", sheet.getCell(((Integer) header.get("Nazwa grupy")).intValue(), i).getContents());
                        oneRow.put("Nazwa użytkownika", sheet.getCell(((Integer) header.get("Nazwa użytkownika")).intValue(), i).getContents());
                        oneRow.put("System", sheet.getCell(((Integer) header.get("System")).intValue(), i).getContents());
                        oneRow.put("Administracja", sheet.getCell(((Integer) header.get("Administracja")).intValue(), i).getContents());
                        oneRow.put("Archiwum", sheet.getCell(((Integer) header.get("Archiwum")).intValue(), i).getContents());
                        oneRow.put("Klasy dokumentów", sheet.getCell(((Integer) header.get("Klasy dokumentów")).intValue(), i).getContents());
                        oneRow.put("Zestawy dokumentów", sheet.getCell(((Integer) header.get("Zestawy dokumentów")).intValue(), i).getContents());
                        oneRow.put("Obieg dokumentów", sheet.getCell(((Integer) header.get("Obieg dokumentów")).intValue(), i).getContents());
                        oneRow.put("Tworzenie procesów", sheet.getCell(((Integer) header.get("Tworzenie procesów")).intValue(), i).getContents());
                        oneRow.put("Skrzynka zadań", sheet.getCell(((Integer) header.get("Skrzynka zadań")).intValue(), i).getContents());
                        oneRow.put("Wyszukiwanie procesów", sheet.getCell(((Integer) header.get("Wyszukiwanie procesów")).intValue(), i).getContents());
                        oneRow.put("Statystyki", sheet.getCell(((Integer) header.get("Statystyki")).intValue(), i).getContents());
                        oneRow.put("Kalendarz", sheet.getCell(((Integer) header.get("Kalendarz")).intValue(), i).getContents());
                        oneRow.put("Raporty", sheet.getCell(((Integer) header.get("Raporty")).intValue(), i).getContents());
                        oneRow.put("Konto użytkownika", sheet.getCell(((Integer) header.get("Konto użytkownika")).intValue(), i).getContents());
                        // The list keeps sheet order, and the task applies rights in that order. A
                        // later row for the same target can therefore undo an earlier one.
                        rights.add(oneRow);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (w != null) {
                w.close();
            }
        }
        return rights;
    }

    /**
     * Each column is read case-insensitively: "T" grants, "N" revokes, and any other text,
     * including an empty cell, leaves that right unchanged. IsGroup is passed through to
     * Authorization to say whether sWho names a group or a user.
     */
    private void checkAndAddRight(HashMap<String, String> rights, String sWho, boolean IsGroup) {
        log.trace("********************* checkAndAddRight(HashMap<String, String>, sWho=" + sWho + ", IsGroup=" + String.valueOf(IsGroup) + ") ***************");
        try {
            if (IsGroup) {
                log.debug("Przyznawanie/odbieranie praw dla grupy " + sWho);
            } else {
                log.debug("Przyznawanie/odbieranie praw dla uzytkownika " + sWho);
            }
            String sSystemRight = rights.get("System");
            // Granting "System" ends the method, and no other column is read. Example: with
            // System=T and Raporty=N, only "System" is added and "System.Reports" is not deleted.
            if (!Tools.isNullOrEmpty(sSystemRight) && sSystemRight.compareToIgnoreCase("T") == 0) {
                Authorization.addRight("System", sWho, IsGroup);
            } else {
                // "N" revokes "System" and then still processes every sub-right below. An empty or
                // other value also falls through to the sub-rights.
                if (!Tools.isNullOrEmpty(sSystemRight) && sSystemRight.compareToIgnoreCase("N") == 0) {
                    Authorization.deleteRight("System", sWho, IsGroup);
                }
                String sAdminRight = rights.get("Administracja");
                // The "Administracja" column is handled on its own and does not gate any other
                // column.
                if (!Tools.isNullOrEmpty(sAdminRight) && sAdminRight.compareToIgnoreCase("T") == 0) {
                    Authorization.addRight("System.Admin", sWho, IsGroup);
                } else if (!Tools.isNullOrEmpty(sAdminRight) && sAdminRight.compareToIgnoreCase("N") == 0) {
                    Authorization.deleteRight("System.Admin", sWho, IsGroup);
                }
                String sArchiveRight = rights.get("Archiwum");
                // Granting "System.Archive" skips the DocClasses and Links columns. "N" or any
                // other value lets them be processed.
                if (!Tools.isNullOrEmpty(sArchiveRight) && sArchiveRight.compareToIgnoreCase("T") == 0) {
                    Authorization.addRight("System.Archive", sWho, IsGroup);
                } else {
                    if (!Tools.isNullOrEmpty(sArchiveRight) && sArchiveRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight("System.Archive", sWho, IsGroup);
                    }
                    String sDocClassesRight = rights.get("Klasy dokumentów");
                    if (!Tools.isNullOrEmpty(sDocClassesRight) && sDocClassesRight.compareToIgnoreCase("T") == 0) {
                        Authorization.addRight("System.Archive.DocClasses", sWho, IsGroup);
                    } else if (!Tools.isNullOrEmpty(sDocClassesRight) && sDocClassesRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight("System.Archive.DocClasses", sWho, IsGroup);
                    }
                    String sLinksRight = rights.get("Zestawy dokumentów");
                    if (!Tools.isNullOrEmpty(sLinksRight) && sLinksRight.compareToIgnoreCase("T") == 0) {
                        Authorization.addRight("System.Archive.Links", sWho, IsGroup);
                    } else if (!Tools.isNullOrEmpty(sLinksRight) && sLinksRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight("System.Archive.Links", sWho, IsGroup);
                    }
                }
                String sWorkflowRight = rights.get("Obieg dokumentów");
                // Granting "System.Workflow" skips the five workflow sub-rights: Processes.create,
                // Tasks, Processes.view, Processes.stats and Calendar.
                if (!Tools.isNullOrEmpty(sWorkflowRight) && sWorkflowRight.compareToIgnoreCase("T") == 0) {
                    Authorization.addRight("System.Workflow", sWho, IsGroup);
                } else {
                    if (!Tools.isNullOrEmpty(sWorkflowRight) && sWorkflowRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight("System.Workflow", sWho, IsGroup);
                    }
                    String sProcessesCreateRight = rights.get("Tworzenie procesów");
                    if (!Tools.isNullOrEmpty(sProcessesCreateRight) && sProcessesCreateRight.compareToIgnoreCase("T") == 0) {
                        Authorization.addRight("System.Workflow.Processes.create", sWho, IsGroup);
                    } else if (!Tools.isNullOrEmpty(sProcessesCreateRight) && sProcessesCreateRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight("System.Workflow.Processes.create", sWho, IsGroup);
                    }
                    String sTasksRight = rights.get("Skrzynka zadań");
                    if (!Tools.isNullOrEmpty(sTasksRight) && sTasksRight.compareToIgnoreCase("T") == 0) {
                        Authorization.addRight("System.Workflow.Tasks", sWho, IsGroup);
                    } else if (!Tools.isNullOrEmpty(sTasksRight) && sTasksRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight("System.Workflow.Tasks", sWho, IsGroup);
                    }
                    String sProcessesViewRight = rights.get("Wyszukiwanie procesów");
                    if (!Tools.isNullOrEmpty(sProcessesViewRight) && sProcessesViewRight.compareToIgnoreCase("T") == 0) {
                        Authorization.addRight("System.Workflow.Processes.view", sWho, IsGroup);
                    } else if (!Tools.isNullOrEmpty(sProcessesViewRight) && sProcessesViewRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight("System.Workflow.Processes.view", sWho, IsGroup);
                    }
                    String sProcessesStatsRight = rights.get("Statystyki");
                    if (!Tools.isNullOrEmpty(sProcessesStatsRight) && sProcessesStatsRight.compareToIgnoreCase("T") == 0) {
                        Authorization.addRight("System.Workflow.Processes.stats", sWho, IsGroup);
                    } else if (!Tools.isNullOrEmpty(sProcessesStatsRight) && sProcessesStatsRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight("System.Workflow.Processes.stats", sWho, IsGroup);
                    }
                    String sCalendarRight = rights.get("Kalendarz");
                    if (!Tools.isNullOrEmpty(sCalendarRight) && sCalendarRight.compareToIgnoreCase("T") == 0) {
                        Authorization.addRight("System.Workflow.Calendar", sWho, IsGroup);
                    } else if (!Tools.isNullOrEmpty(sCalendarRight) && sCalendarRight.compareToIgnoreCase("N") == 0) {
                        Authorization.deleteRight("System.Workflow.Calendar", sWho, IsGroup);
                    }
                }
                // Reports and UserAccount are processed whenever System is not "T", whatever the
                // Archive and Workflow cells hold.
                String sReportsRight = rights.get("Raporty");
                if (!Tools.isNullOrEmpty(sReportsRight) && sReportsRight.compareToIgnoreCase("T") == 0) {
                    Authorization.addRight("System.Reports", sWho, IsGroup);
                } else if (!Tools.isNullOrEmpty(sReportsRight) && sReportsRight.compareToIgnoreCase("N") == 0) {
                    Authorization.deleteRight("System.Reports", sWho, IsGroup);
                }
                String sUserAccountRight = rights.get("Konto użytkownika");
                if (!Tools.isNullOrEmpty(sUserAccountRight) && sUserAccountRight.compareToIgnoreCase("T") == 0) {
                    Authorization.addRight("System.UserAccount", sWho, IsGroup);
                } else if (!Tools.isNullOrEmpty(sUserAccountRight) && sUserAccountRight.compareToIgnoreCase("N") == 0) {
                    Authorization.deleteRight("System.UserAccount", sWho, IsGroup);
                }
            }
        } catch (Exception e) {
            this.taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        }
    }
}
