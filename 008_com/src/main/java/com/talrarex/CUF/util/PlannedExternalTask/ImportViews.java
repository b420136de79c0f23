/*
 * Imports saved search views from the "Widoki" sheet of an Excel workbook as a scheduled task. The
 * first row maps column titles to indexes, and each later row is read by title. A row with a view
 * name creates a new view for its owner. Each row, including rows with an empty view name, can
 * then add a search variable, a display format rule and a sharing recipient to the most recently
 * created view. Failures are logged per row, so one bad row does not stop the import.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.distinction.VariableDistinguishTable;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/**
 * Scheduled-task class whose single annotated method performs the whole import. Any state lives in
 * that method's locals, not in fields.
 */
@Deprecated(since = "4.2", forRemoval = true)
public class ImportViews extends AbstractAdvancedTask
{
  /**
   * Static logger shared by every instance; gets both warnings for expected import errors and full
   * stack traces for unexpected ones.
   */
  public static Logger log = Logger.getLogger(ImportViews.class); 
  
  /**
   * The annotation registers the method as a task under the given name and description keys and
   * marks it as not cancelable, so it runs to the end once started.
   */
  @AdvancedTask(name = "ImportViewsFromXLS", description = "ImportViewsFromXLS_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
  @Deprecated(since = "4.2", forRemoval = true)
  public void ImportViewsFromXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) 
  {
    log.info("************ ImportViewsFromXLS(sXLSPath="+sXLSPath+") ************");
    //jesli skrypt wykonuje sie dlugo to robimy logi z czasow
    long startTime = new Date().getTime();
    // Declared before the try so the workbook can still be closed after every catch block has run.
    File                  xls                     = null;
    WorkbookSettings      wbs                     = null;
    Workbook              workbook                = null;
    // Column title to column index, filled from the first sheet row; if a title repeats, the later
    // column wins.
    HashMap<String, Integer> header               = new HashMap<String, Integer>();
    
    DBManagement dbm                              = new DBManagement();
    // User administration from the workflow engine, used only to check that a view owner exists.
    // It is obtained before the try, so a failure here is not handled by the task's catch blocks.
    UserGroupAdministration uga                   = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
    
    // Carried across rows: true only after the last named view was stored, so rows without a view
    // name attach their data to it; a failed view leaves it false and its continuation rows are
    // skipped.
    boolean bContinue                             = false; //zmienna informuje czy w trakcie wykonywania programu udalo sie dodac widok i czy mozna kontynuowac przypisywanie do niego zmiennych 
    // Name of the view currently receiving continuation rows, used in log and error messages.
    String helpViewName                           = ""; //pomocnicza zmienna na nazwe widoku 
    // Database id of the current view, or -1 when none was created.
    long viewId                                   = -1;
    
    try
    {
      //Lokalizacja arkusza .XLS jest podawana ze slashami, gdzie nie moze byc backslashy
      sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
      // Only paths ending in lowercase "xls" or uppercase "XLS" are accepted; a mixed-case ending
      // such as "Xls" is rejected with a warning.
      if(!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS"))
        throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
      
      xls  = new File(sXLSPath);
      if(xls == null || !xls.exists())
        throw new CUFException("Plik xls nie istnieje w lokalizacji "+sXLSPath);
      wbs = new WorkbookSettings();
      // Cell text is decoded as ISO-8859-2 (Latin-2), which covers the Polish letters in the
      // column titles and values.
      wbs.setEncoding("ISO-8859-2");
      workbook = Workbook.getWorkbook(xls, wbs);
      // The sheet must be named exactly "Widoki"; without it the task logs a warning and imports
      // nothing.
      Sheet sheet = workbook.getSheet("Widoki");
      if(sheet == null)
        throw new CUFException("Brak arkusza Widoki w pliku xls w lokalizacji "+sXLSPath);
      
      // Row 0 is the header, so columns may appear in any order as long as their titles match.
      for(int i=0;i<sheet.getColumns(); i++)
      {
        String cell = sheet.getCell(i, 0).getContents();
        header.put(cell, i);
      }
      
      log.info("Poprawne rozpoznanie arkusza z widokami");
      
      // Data starts at row 1. Each row has its own try, so an error skips only that row.
      for(int i=1; i<sheet.getRows(); i++)
      {
        try
        {
        
          // Every column read here, except "Pokaż w filtrach", must exist in the header. Otherwise
          // header.get returns null, the unboxing to int throws, and every row is logged as an
          // unexpected error.
          String viewName                             = sheet.getCell(header.get("Nazwa widoku"), i).getContents();
          String viewDescr                            = sheet.getCell(header.get("Opis"), i).getContents();
          String userId                               = sheet.getCell(header.get("Właściciel"), i).getContents();
          String accessLevel                          = sheet.getCell(header.get("Poziom dostępu"), i).getContents();
          String source                               = sheet.getCell(header.get("Źródło"), i).getContents();
          String formOnResult                         = sheet.getCell(header.get("Otwórz filtr wyników"), i).getContents();
          String searchResultsOn                      = sheet.getCell(header.get("Pokaż wyniki wyszukiwania"), i).getContents();
          String groupAcceptance                      = sheet.getCell(header.get("Akceptacja grupowa"), i).getContents();
          String acceptFromAllPages                   = sheet.getCell(header.get("Akceptuj zadania ze wszystkich stron"), i).getContents();
          String values                               = sheet.getCell(header.get("Wartości"), i).getContents();
          String variableId                           = sheet.getCell(header.get("Id zmiennej"), i).getContents();
          String active                               = sheet.getCell(header.get("Aktywna"), i).getContents();
          // When the "Pokaż w filtrach" column is missing, the raw "Aktywna" text is reused, so
          // the filter flag follows the active flag through the same "tak" test below.
          String showFilter                           = header.containsKey("Pokaż w filtrach") ? sheet.getCell(header.get("Pokaż w filtrach"), i).getContents() : active;
          String position                             = sheet.getCell(header.get("Pozycja"), i).getContents();
          String sortType                             = sheet.getCell(header.get("Sortuj"), i).getContents();
          String variableValueFrom                    = sheet.getCell(header.get("Od"), i).getContents();
          String variableValueTo                      = sheet.getCell(header.get("Do"), i).getContents();
          String ignoreCase                           = sheet.getCell(header.get("Pomijaj wielkość liter"), i).getContents();
          String formatVariableName                   = sheet.getCell(header.get("Nazwa zmiennej (format)"), i).getContents();
          String formatVariableId                     = sheet.getCell(header.get("Id zmiennej (format)"), i).getContents();
          String formatVariableValueFrom              = sheet.getCell(header.get("Wartość zmiennej od"), i).getContents();
          String formatVariableValueTo                = sheet.getCell(header.get("Wartość zmiennej do"), i).getContents();
          String imagePath                            = sheet.getCell(header.get("Ścieżka do obrazu"), i).getContents();
          String display                              = sheet.getCell(header.get("Sposób wyświetlania"), i).getContents();
          String format                               = sheet.getCell(header.get("Format wyświetlania"), i).getContents();
          String textColor                            = sheet.getCell(header.get("Kolor tekstu"), i).getContents();
          String isGroup                              = sheet.getCell(header.get("Grupa"), i).getContents();
          String resourceId                           = sheet.getCell(header.get("Login / Nazwa grupy"), i).getContents();
          
          // A non-empty view name starts a new view; an empty one marks a continuation row for the
          // previous view.
          if(!Tools.isNullOrEmpty(viewName))
          {//w xlsie moga wystapic puste wiersze i nie chcemy wtedy dodawac takich pustych widokow
            //dla kazdego widoku musimy okreslic czy mozna dodawac zmienne
            
            helpViewName = viewName;
            // Reset before validation so that, if any check below throws, the rows that follow
            // cannot attach to the previous view.
            viewId = -1;
            bContinue = false;
            if(Tools.isNullOrEmpty(userId))
            {
              bContinue = false;
              throw new CUFException("Nie podano wlasciciela widoku o nazwie "+viewName);
            }
            if(!uga.doesUserExist(userId))
            {
              bContinue = false;
              throw new CUFException("Uzytkownik "+userId+" nie istnieje w systemie. Nie mozna przypisac widoku");
            }
            // A user cannot get two views with the same name; a duplicate is rejected instead of
            // overwritten.
            if(CUFTools.doesViewExistForUser(userId, viewName))
            {
              bContinue = false;
              throw new CUFException("Widok o nazwie "+viewName+" istnieje juz dla uzytkownika "+userId);
            }
            
            // Polish access level labels are mapped to enum names, ignoring case: "Publiczny" to
            // PUBLIC, "Prywatny" to PRIVATE; any other value, empty included, rejects the view.
            if(accessLevel!= null && accessLevel.equalsIgnoreCase("Publiczny"))
              accessLevel = ViewAccessLevel.PUBLIC.name();
            else if(accessLevel!= null && accessLevel.equalsIgnoreCase("Prywatny"))
              accessLevel = ViewAccessLevel.PRIVATE.name();
            else
            {
              bContinue = false;
              throw new CUFException("Nieznany poziom dostepu dla widoku o nazwie "+viewName);
            }
            
            // The yes/no columns become "true" only for "tak" in any case; an empty cell or any
            // other text gives "false".
            if(formOnResult!= null && formOnResult.equalsIgnoreCase("tak"))
              formOnResult = "true";
            else
              formOnResult = "false";
            
            if(searchResultsOn!= null && searchResultsOn.equalsIgnoreCase("tak"))
              searchResultsOn = "true";
            else
              searchResultsOn = "false";
            
            if(groupAcceptance!= null && groupAcceptance.equalsIgnoreCase("tak"))
              groupAcceptance = "true";
            else
              groupAcceptance = "false";
            
            if(acceptFromAllPages!= null && acceptFromAllPages.equalsIgnoreCase("tak"))
              acceptFromAllPages = "true";
            else
              acceptFromAllPages = "false";
            
            
            UserSearchViewTable userSearchView = new UserSearchViewTable(
                viewName,
                viewDescr,
                ViewAccessLevel.valueOf(accessLevel),
                source,
                userId,
                values);
            
            userSearchView.setShowFormOnResult(formOnResult);
            userSearchView.setAcceptManyTasks(groupAcceptance);
            userSearchView.setShowSearchResultOnResult(searchResultsOn);
            userSearchView.setAcceptFromAllPages(acceptFromAllPages);
            // The database layer returns -1 when the view could not be stored, and that is treated
            // as a failure of this row.
            viewId = dbm.addUserSearchView(userSearchView);
            if(viewId==-1)
            {
              bContinue = false;
              throw new CUFException("Blad podczas dodawania do systemu widoku o nazwie "+viewName+" dla uzytkownika "+userId);
            }
            // Set only after a successful insert, which opens this view to the variable, format
            // and sharing data on this and later rows.
            bContinue = true;
            log.info("Poprawnie dodano do systemu widok o nazwie "+viewName+" dla uzytkownika "+userId);
          }
          if(bContinue)
          {//mozna przystapic do dodawania zmiennej do widoku
            // Separate try: a failed variable, format or recipient skips the remaining steps of
            // this row only, while the flag stays true so later rows still reach the same view.
            try
            {
              // A variable is added only when its id is given, so a row can carry just a format
              // rule or just a recipient.
              if(!Tools.isNullOrEmpty(variableId))
              {
                //dodajemy od razu zmienna
                if(active!= null && active.equalsIgnoreCase("tak"))
                  active = "on";
                else
                  active = null;
                
                if(showFilter!= null && showFilter.equalsIgnoreCase("tak"))
                  showFilter = "on";
                else
                  showFilter = null;
                
                // No position, or "brak", places the variable at 999. For example, a blank
                // position with variableId "status" is stored as "999".
                if(Tools.isNullOrEmpty(position) || position.equalsIgnoreCase("brak"))
                  position = "999";
                // These three variable ids never get a position, even one already set to 999
                // above. For example, "brak" with "procDefId" ends as null.
                if(variableId.equalsIgnoreCase("procDefId") || variableId.equalsIgnoreCase("onlyLoggedUserTask") || variableId.equalsIgnoreCase("onlyActiveTask"))
                  position = null;
                
                // Sort direction from the Polish labels: "Rosnąco" gives asc, "Malejąco" gives
                // desc, and anything else gives no sorting.
                if(sortType!= null && sortType.equalsIgnoreCase("Rosnąco"))
                  sortType = "asc";
                else if(sortType!= null && sortType.equalsIgnoreCase("Malejąco"))
                  sortType = "desc";
                else
                  sortType = null;
                
                // Empty range bounds are stored as null rather than as empty strings, so an open
                // bound means no limit on that side.
                if(Tools.isNullOrEmpty(variableValueFrom))
                  variableValueFrom = null;
                if(Tools.isNullOrEmpty(variableValueTo))
                  variableValueTo   = null;  
                
                if(ignoreCase!= null && ignoreCase.equalsIgnoreCase("tak"))
                  ignoreCase = "on";
                else
                  ignoreCase = null;
                // The view id is passed as text, linking the variable to the view created on this
                // or an earlier row.
                AdvanceSearchVariableTable advanceSearchVariableTable = new AdvanceSearchVariableTable(String.valueOf(viewId), variableId, variableValueFrom, variableValueTo, sortType, position,
                    active, ignoreCase);
                advanceSearchVariableTable.setShowFilter(showFilter);
                long advanceSearchVariableId = dbm.addAdvanceSearchVariable(advanceSearchVariableTable);
                if(advanceSearchVariableId==-1)
                  throw new CUFException("Blad podczas dodawania do widoku o nazwie "+helpViewName+" zmiennej "+variableId);
                log.info("Poprawnie dodano zmienna o identyfikatorze "+variableId+" do widoku o nazwie "+helpViewName);
              }
              // A format rule is started when either its variable name or its id is given, but
              // both are required; with only one, the rule is rejected and a warning is logged.
              if(!Tools.isNullOrEmpty(formatVariableName) || !Tools.isNullOrEmpty(formatVariableId))
              {
                if(Tools.isNullOrEmpty(formatVariableName))
                  throw new CUFException("Dla widoku o nazwie "+helpViewName+ " dla zmiennej o identyfikatorze "+formatVariableId+" podczas okreslania jej formatowania nie podano nazwy zmiennej");
                if(Tools.isNullOrEmpty(formatVariableId))
                  throw new CUFException("Dla widoku o nazwie "+helpViewName+ " dla zmiennej o nazwie "+formatVariableName+" podczas okreslania jej formatowania nie podano idenfytikatora zmiennej");
               
                if(Tools.isNullOrEmpty(formatVariableValueFrom))
                  formatVariableValueFrom = null;
                if(Tools.isNullOrEmpty(formatVariableValueTo))
                  formatVariableValueTo   = null;
                if(imagePath==null)
                  imagePath = "";
                // The display rule ties a variable in the view to a text colour, display mode and
                // format, applied within the optional value range.
                com.valdador.pwfl.view.distinction.VariableDistinguishTable variableDistinguish = new com.valdador.pwfl.view.distinction.VariableDistinguishTable(String.valueOf(viewId), formatVariableId, formatVariableName, textColor,  display,
                    format, formatVariableValueFrom, formatVariableValueTo);
                VariableDistinguishDB.addVariableDistinguish(variableDistinguish);
                //jesli poszlo tutaj zostanie dodane formatowanie dla zmiennej   
                log.info("Poprawnie dodano formatowanie zmiennej o nazwie "+formatVariableName+" do widoku o nazwie "+helpViewName);
              }     
              // A recipient is added only when a login or group name is given.
              if(!Tools.isNullOrEmpty(resourceId))
              {//jesli mamy cos dodawac
                // The group flag must be exactly "tak" or "nie" in any case; empty or other text
                // rejects the recipient.
                if(Tools.isNullOrEmpty(isGroup))
                  throw new CUFException("Dla widoku o nazwie "+helpViewName + " nie okreslono, czy odbiorca jest grupa czy uzytkownikiem");
                if(isGroup.equalsIgnoreCase("tak"))
                  isGroup = "true";
                else if(isGroup.equalsIgnoreCase("nie"))
                  isGroup = "false";
                else
                  throw new CUFException("Dla widoku o nazwie "+helpViewName + " nie okreslono poprawnie, czy odbiorca jest grupa czy uzytkownikiem");
                
                // Sharing entry for the current view, marking the recipient as a user or a group
                // through the "true"/"false" text.
                UserSearchViewProtectionTable userSearchViewProtectionTable = new UserSearchViewProtectionTable(viewId, resourceId, isGroup);
                long userShareId = dbm.addUserSearchViewProtection(userSearchViewProtectionTable);
                if(userShareId==-1)
                  throw new CUFException("Blad podczas dodawania do widoku o nazwie "+helpViewName+" odbiorcy "+resourceId);
                log.info("Poprawnie dodano odbiorce "+resourceId + " do widoku o nazwie "+helpViewName);
              }
            }
            catch(CUFException e)
            {
              // Expected validation errors are logged as warnings with the message only.
              log.warn(e.getMessage());
            }
            catch(Exception e)
            {
              // Unexpected errors go to the task's own log and, with the stack trace, to the class
              // logger.
              taskLog.error(e.getMessage());
              log.error(e.getMessage(), e);
            }
          }
        }
        catch(CUFException e)
        {
          // Errors while creating a view, or a missing column, land here and skip the row.
          log.warn(e.getMessage());
        }
        catch(Exception e)
        {
          taskLog.error(e.getMessage());
          log.error(e.getMessage(), e);
        }
      }
      log.info("Zakonczono import widokow");
    }
    catch(CUFException e)
    {
      // File-level problems (bad extension, missing file, missing sheet) end the task here with a
      // warning.
      log.warn(e.getMessage());
    }
    catch(Exception e)
    {
      taskLog.error(e.getMessage());
      log.error(e.getMessage(), e);
    }
    // Closed after all handlers, so the workbook is released whether or not the import failed; it
    // stays null if opening failed.
    if(workbook != null)
      workbook.close();
    
    long stopTime = new Date().getTime();
    // The elapsed milliseconds are turned into a readable duration and logged even when the import
    // stopped early.
    log.info("Czas wykonywania zadania zaplanowanego ImportViewsFromXLS: "+CUFTools.plannedTaskDuration(stopTime-startTime));
  }
}
