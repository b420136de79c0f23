/*
 * Imports user search views from the "Widoki" sheet of one XLS file. The header row is turned into
 * a map from column title to column index, and every later row is read by title. A row with a view
 * name validates the owner, the uniqueness of the name and the access level, then creates the
 * view. That row and the unnamed rows under it can each add a search variable, a variable
 * formatting and a recipient to the most recently created view. Three locals, bContinue, viewId
 * and helpViewName, carry the current view from row to row. Errors are caught per row so the loop
 * continues, and the workbook is closed at the end.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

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
 * <p>
 * Klasa <code>ImportViews</code> sluzy do importu widokow
 * z plikow xls
 * </p>
 * 
 */

public class ImportViews extends AbstractAdvancedTask{
    public static Logger log = Logger.getLogger(ImportViews.class);
                

    /**
     * Registered as a non-cancelable advanced task with I18N-translated name and description keys,
     * taking the XLS file path as its only parameter.
     */
    @AdvancedTask(
            name = "ImportViewsFromXLS",
            description = "ImportViewsFromXLS_desc",
	        cancelable = false,
	        translator = AdvancedTask.Translator.I18N)
	
	public void ImportViewsFromXLS(@TaskParam(
    		name = "pathXls",
    		description = "pathXls_desc"
    		)String sXLSPath)
	{
		log.info("************ ImportViewsFromXLS(sXLSPath="+sXLSPath+") ************");
		
		long startTime = new Date().getTime();
		
		File xls = null;
		WorkbookSettings wbs = null;
		Workbook workbook = null;
		// Filled once from row 0, so the columns may appear in any order. If the same title
		// appears twice, the later column wins.
		HashMap<String,Integer> header = new HashMap<String,Integer>();
		
		DBManagement dbm = new DBManagement();
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		// bContinue becomes true only after the current view has been inserted. Any failure on a
		// named row leaves it false, so the detail rows under it are skipped until the next named
		// row.
		boolean bContinue = false;
		String helpViewName = "";
		long viewId = -1;
		
		try
		{					
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);

			// The check is on the suffix alone and is case-sensitive, so "a.XLS" is accepted,
			// "a.Xls" is rejected, and a name ending in "xls" without a dot also passes.
			if( sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS") )
			{
				xls = new File(sXLSPath);
			
				if( xls == null || !xls.exists() )
				    throw new CUFException("Plik xls nie istnieje w lokalizacji "+sXLSPath);
			}
			else
			{
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
			}
			
			wbs = new WorkbookSettings();
			
			// Sets Latin-2 decoding so Polish labels such as "Właściciel" or "Rosnąco" match the
			// string literals compared below.
			wbs.setEncoding("ISO-8859-2");	

			workbook = Workbook.getWorkbook(xls,wbs);
			
			Sheet sheet = workbook.getSheet("Widoki");
			
			// A missing sheet is raised as a CUFException, so it is logged as a warning and no row
			// is read.
			if( sheet == null )
				throw new CUFException("Brak arkusza Widoki w pliku xls w lokalizacji "+sXLSPath);
			
			// Exactly the first 26 header cells are mapped, one for each title looked up below. If
			// a title is absent, header.get returns null, unboxing it in getCell throws a
			// NullPointerException, and the per-row generic handler logs that as an error for
			// every row.
			for(int i = 0;i< 26; i++)
			{
				String cell = sheet.getCell(i,0).getContents();
				
				header.put(cell,i);
			}
						
			log.info("Poprawne rozpoznanie arkusza z widokami");						
			
			// Row 0 is the header, so data starts at index 1 and runs to the last row reported by
			// the sheet.
			for(int i=1; i < sheet.getRows(); i++)
			{
		        // Per-row handler, so a bad row is logged and the loop moves on to the next one.
		        try
		        {
		        	String viewName = sheet.getCell(header.get("Nazwa widoku"),i).getContents();
		        	String viewDescr = sheet.getCell(header.get("Opis"),i).getContents();
		        	String userId = sheet.getCell(header.get("Właściciel"),i).getContents();
		        	String accessLevel = sheet.getCell(header.get("Poziom dostępu"),i).getContents();
		        	String source = sheet.getCell(header.get("Źródło"),i).getContents();
		        	String formOnResult = sheet.getCell(header.get("Otwórz filtr wyników"),i).getContents();
		        	String searchResultsOn = sheet.getCell(header.get("Pokaż wyniki wyszukiwania"),i).getContents();
		        	String groupAcceptance = sheet.getCell(header.get("Akceptacja grupowa"),i).getContents();
		        	String values = sheet.getCell(header.get("Wartości"),i).getContents();
		        	String variableId = sheet.getCell(header.get("Id zmiennej"),i).getContents();
		        	String active = sheet.getCell(header.get("Aktywna"),i).getContents();
		        	String position = sheet.getCell(header.get("Pozycja"),i).getContents();
		        	String sortType = sheet.getCell(header.get("Sortuj"),i).getContents();
		        	String variableValueFrom = sheet.getCell(header.get("Od"),i).getContents();
		        	String variableValueTo = sheet.getCell(header.get("Do"),i).getContents();
		        	String ignoreCase = sheet.getCell(header.get("Pomijaj wielkość liter"),i).getContents();
		        	String formatVariableName = sheet.getCell(header.get("Nazwa zmiennej (format)"),i).getContents();
		        	String formatVariableId = sheet.getCell(header.get("Id zmiennej (format)"),i).getContents();
		        	String formatVariableValueFrom = sheet.getCell(header.get("Wartość zmiennej od"),i).getContents();
		        	String formatVariableValueTo = sheet.getCell(header.get("Wartość zmiennej do"),i).getContents();
		        	String imagePath = sheet.getCell(header.get("Ścieżka do obrazu"),i).getContents();
		        	String display = sheet.getCell(header.get("Sposób wyświetlania"),i).getContents();
		        	String format = sheet.getCell(header.get("Format wyświetlania"),i).getContents();
		        	String textColor = sheet.getCell(header.get("Kolor tekstu"),i).getContents();
		        	String isGroup = sheet.getCell(header.get("Grupa"),i).getContents();
		        	String resourceId = sheet.getCell(header.get("Login / Nazwa grupy"),i).getContents();		        	
		        	
		        	// A non-empty view name opens a new view. viewId and bContinue are reset
		        	// before any check, so detail rows never attach to the previous view after a
		        	// failed header.
		        	if( !Tools.isNullOrEmpty(viewName) )
		        	{
		        		helpViewName = viewName;		        		
		        		viewId = -1;
		        		bContinue = false;
			        		
			        	if( Tools.isNullOrEmpty(userId) )
			        	{
			        		bContinue = false;
			        		
			        		throw new CUFException( "Nie podano wlasciciela widoku o nazwie "+viewName);
			        	}
			        	
			            if( !uga.doesUserExist(userId) )
			            {
			            	bContinue = false;
			            	
			            	throw new CUFException( "Uzytkownik "+userId+" nie istnieje w systemie. Nie mozna przypisac widoku");
			            }
			            
			            // An existing view with the same name for this owner is rejected, so
			            // rerunning the same file skips that view together with all of its detail
			            // rows.
			            if( CUFTools.doesViewExistForUser(userId,viewName) )
			            {
			            	bContinue = false;
			            	
			            	throw new CUFException( "Widok o nazwie "+viewName+" istnieje juz dla uzytkownika "+userId);			            	
			            }
			            		           
			            // The match ignores case, so "PUBLICZNY" becomes "public". An empty cell
			            // or any other label aborts the view.
			            if( accessLevel != null && accessLevel.equalsIgnoreCase("Publiczny") )
			            {
			            	accessLevel = "public";
			            }
			            else if( accessLevel != null && accessLevel.equalsIgnoreCase("Prywatny") )
			            {
			            	accessLevel = "private";
			            }
			            else
			            {
			            	bContinue = false;
			            	
			            	throw new CUFException("Nieznany poziom dostepu dla widoku o nazwie "+viewName);
			            }
			            			            
			            // These three flags are true only for "tak" in any case. Anything else,
			            // including an empty cell, becomes "false".
			            if( formOnResult != null && formOnResult.equalsIgnoreCase("tak") )
			            	formOnResult = "true";
			            else
			            	formOnResult = "false";
			            
			            if( searchResultsOn != null && searchResultsOn.equalsIgnoreCase("tak") )
			            	searchResultsOn = "true";
			            else
			            	searchResultsOn = "false";
			            
			            if( groupAcceptance != null && groupAcceptance.equalsIgnoreCase("tak") )
			            	groupAcceptance = "true";
			            else
			            	groupAcceptance = "false";
			            
		        		UserSearchViewTable userSearchView = new UserSearchViewTable(viewName, viewDescr, accessLevel, source, userId, values);
		        		
		        		userSearchView.setShowFormOnResult(formOnResult);
		        		userSearchView.setAcceptManyTasks(groupAcceptance);
		        		userSearchView.setShowSearchResultOnResult(searchResultsOn);
		        		
		        		// A return of -1 is treated as failure. Any other value is kept as the id
		        		// that the later rows of this view reference.
		        		viewId = dbm.addUserSearchView(userSearchView);
		        		
		        		if( viewId == -1 )
		        		{
		        			bContinue = false;
		        			
		        			throw new CUFException("Blad podczas dodawania do systemu widoku o nazwie "+viewName+" dla uzytkownika "+userId);
		        		}
		        		else
		        		{
		        			bContinue = true;
		        			
		        			log.info("Poprawnie dodano do systemu widok o nazwie "+viewName+" dla uzytkownika "+userId);
		        		}
		        	}
		        					        					        					        			        	
		        	// Also runs for the named row itself right after the view is created, because
		        	// a header row can carry its first variable, formatting and recipient.
		        	if( bContinue )
		        	{
		        		// A failure in one part skips the remaining parts of this row only.
		        		// bContinue stays true, so the following rows still attach to the same
		        		// view.
		        		try
		        		{
		        			if( !Tools.isNullOrEmpty(variableId) )
		    	        	{	        				        			
		        				// "tak" becomes "on" and anything else becomes null, the two
		        				// values stored for the active flag.
		        				if( active != null && active.equalsIgnoreCase("tak") )
		        					active = "on";
		        				else
		        					active = null;		        				
		        				
		        				// A blank position or "brak" becomes "999".
		        				if( Tools.isNullOrEmpty(position) || position.equalsIgnoreCase("brak") )
		        				{
		        					position = "999"; // normalnie rekodow ma byc duzo mniej - ale mozna pominac wszystkie
		        				}
		        				
		        				// For these three ids the position is always null, whatever the
		        				// sheet gives or the "999" default set above.
		        				if( variableId.equalsIgnoreCase("procDefId") || variableId.equalsIgnoreCase("onlyLoggedUserTask")
		        				    || variableId.equalsIgnoreCase("onlyActiveTask"))
		        				{
		        					position = null;
		        				}
		        				
		        				// "Rosnąco" becomes "asc", "Malejąco" becomes "desc", and any
		        				// other value, including blank, becomes null, meaning no sort
		        				// order is stored.
		        				if( sortType != null && sortType.equalsIgnoreCase("Rosnąco") )
		        				{
		        					sortType = "asc";
		        				}
		        				else if( sortType != null && sortType.equalsIgnoreCase("Malejąco") )
		        				{
		        					sortType = "desc";
		        				}
		        				else
		        				{
		        					sortType = null;
		        				}
		        				
		        				if( Tools.isNullOrEmpty(variableValueFrom) )
		        				{
		        					variableValueFrom = null;
		        				}
		        				
		        				if( Tools.isNullOrEmpty(variableValueTo) )
		        				{
		        					variableValueTo = null;
		        				}
		        				
		        				if( ignoreCase != null && ignoreCase.equalsIgnoreCase("tak") )
		        				{
		        					ignoreCase = "on";
		        				}
		        				else
		        				{
		        					ignoreCase = null;
		        				}
		        				
		        				// The view id and all other values are passed as strings, with
		        				// blank range bounds already turned into null.
		        				AdvanceSearchVariableTable advanceSearchVariableTable = new AdvanceSearchVariableTable(String.valueOf(viewId),variableId,variableValueFrom,variableValueTo, sortType,position, active, ignoreCase);
		        				
		        				long advanceSearchVariableId = dbm.addAdvanceSearchVariable(advanceSearchVariableTable);
       		        		
		        				if (advanceSearchVariableId == -1)
		        				{		       
		        					throw new CUFException ( "Blad podczas dodawania do widoku o nazwie "+helpViewName+" zmiennej "+variableId);			
			        			}
		        				else
		        				{   		
		        					log.info("Poprawnie dodano zmienna o identyfikatorze "+variableId+" do widoku o nazwie "+helpViewName);
		        				}
		    	        	}
		        					       		   
		    	        	// Formatting is attempted when either the name or the id is filled,
		    	        	// but both are required. For example, an id with no name raises the
		    	        	// first error below.
		    	        	if( !Tools.isNullOrEmpty(formatVariableName) || !Tools.isNullOrEmpty(formatVariableId) )
		    	        	{
		    	        		if( Tools.isNullOrEmpty(formatVariableName) )
		    	        		{
		    	        			throw new CUFException("Dla widoku o nazwie "+helpViewName+" dla zmiennej o identyfikatorze "+formatVariableId+" podczas okreslania jej formatowania nie podano nazwy zmiennej");
		    	        		}
		    	        		
		    	        		if( Tools.isNullOrEmpty(formatVariableId) )
		    	        		{
		    	        			throw new CUFException("Dla widoku o nazwie "+helpViewName+" dla zmiennej o nazwie "+formatVariableName+" podczas okreslania jej formatowania nie podano idenfytikatora zmiennej");
		    	        		}
		    	        		
		    					if( Tools.isNullOrEmpty(formatVariableValueFrom) )
		    					{
		    						formatVariableValueFrom = null;
		    					}
				        		
		    					if( Tools.isNullOrEmpty(formatVariableValueTo) )
		    					{
		    						formatVariableValueTo = null;
		    					}
		    					
		    					// A missing image path is stored as an empty string rather than
		    					// null.
		    					if( imagePath == null )
		    						imagePath = "";
		    					
		    	                VariableDistinguishTable variableDistinguish = new VariableDistinguishTable(String.valueOf(viewId),imagePath,formatVariableId,formatVariableName,textColor,display,format,formatVariableValueFrom,formatVariableValueTo);

		    	                // No return value is checked here, so the success message is
		    	                // logged whenever this call does not throw.
		    	                VariableDistinguishDB.addVariableDistinguish(variableDistinguish);
		    			        			    	
		    	            	log.info("Poprawnie dodano formatowanie zmiennej o nazwie "+formatVariableName+" do widoku o nazwie "+helpViewName);
		    	        	}
		    		   	        	
		    	        	if( !Tools.isNullOrEmpty(resourceId) )
		    	        	{
		    	        		// A recipient needs the group flag: "tak" means a group and "nie"
		    	        		// a user, in any case, and any other value aborts this row's
		    	        		// recipient.
		    	        		if( Tools.isNullOrEmpty(isGroup) )
		    	        			throw new CUFException("Dla widoku o nazwie "+helpViewName+" nie okreslono, czy odbiorca jest grupa czy uzytkownikiem");
		    	        					
		    		        	if( isGroup.equalsIgnoreCase("tak") )
		    		        	{
		    		        		isGroup = "true";
		    		        	}
		    		        	else if( isGroup.equalsIgnoreCase("nie") )
		    		        	{
		    		        		isGroup = "false";
		    		        	}
		    		        	else
		    		        	{
		    		        		throw new CUFException("Dla widoku o nazwie "+helpViewName+" nie okreslono poprawnie, czy odbiorca jest grupa czy uzytkownikiem");
		    		        	}
		    					UserSearchViewProtectionTable userSearchViewProtectionTable = new UserSearchViewProtectionTable(String.valueOf(viewId),resourceId,isGroup) ;
		    					
		    					long userShareId = dbm.addUserSearchViewProtection(userSearchViewProtectionTable);
		    	              			    		
		    			    	// As with the other inserts, -1 marks a failed insert.
		    			    	if(userShareId == -1)
		    			    	{			    		
		    			    		throw new CUFException ("Blad podczas dodawania do widoku o nazwie "+helpViewName+" odbiorcy "+resourceId);
		    			    	}
		    			    	else
		    			    	{
		    			    		log.info("Poprawnie dodano odbiorce "+resourceId+" do widoku o nazwie "+helpViewName);
		    			    	}
		    	        	}		    	        
		        		}				        		
		        		catch(CUFException e)
		        		{
		        			log.warn(e.getMessage());
		        		}
		        		catch(Exception e)
		        		{
		        			this.taskLog.error(e.getMessage());
		        			log.error(e.getMessage(), e);
		        		}
		        	}
		        }		       
		        catch(CUFException e)
		        {
		        	log.warn(e.getMessage());
		        }
		        catch(Exception e)
		        {
		        	this.taskLog.error(e.getMessage());
		        	log.error(e.getMessage(), e);
		        }					        
			}		
			
		    log.info("Zakonczono import widokow");
		}
		catch(CUFException e)
		{
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			this.taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		
		// The workbook is closed after the loop and also after a caught exception. It stays null
		// when opening failed, so close is then skipped.
		if( workbook != null )
			workbook.close();
		
		long stopTime = new Date().getTime();
		
		// Elapsed time since the start of the method, logged in the same format as the other
		// import tasks.
		log.info("Czas wykonywania zadania zaplanowanego ImportViewsFromXLS: "+CUFTools.plannedTaskDuration(stopTime - startTime));
				
	}
}
