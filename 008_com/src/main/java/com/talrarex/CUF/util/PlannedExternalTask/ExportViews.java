/*
 * Exports every user's saved search views into one spreadsheet sheet, using the jxl library. Row 0
 * holds a header in four coloured bands: view columns, then variable columns, then formatting
 * columns, then protection columns. For each user returned by the workflow user administration,
 * each view gets one row that starts at column 0. Rows for that view's variables, formattings and
 * protections follow, each starting at the first column of its own band. The row counter is shared
 * by all users and only moves down, so each view forms a block of rows. On success the workbook is
 * written and closed; on a failure after it was created, it is closed and the file is deleted.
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
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.distinction.VariableDistinguishTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

@Deprecated( since = "4.2", forRemoval = true )
public class ExportViews extends AbstractAdvancedTask {
	
	public static Logger log = Logger.getLogger(ExportViews.class);
	/**
	 * Resolved once, when the class loads, so a Spring context must already be running by then.
	 * The feature flag it answers decides whether the variable band has 8 or 7 columns.
	 */
	public static Experimental experimental = SpringContext.getBean( Experimental.class );
	
	/**
	 * The task has no result. Errors are never rethrown; they are reported to taskLog and log, and
	 * the task still ends by logging its duration.
	 */
	@AdvancedTask(
		name = "ExportViewsToXLS",
		description = "ExportViewsToXLS_desc",
		cancelable = false,
		translator = AdvancedTask.Translator.I18N
	)
	@Deprecated( since = "4.2", forRemoval = true )
	public void ExportViewsToXLS( @TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath )
	{
		log.info("************ ExportViewsToXLS(sXLSPath=" + sXLSPath + ") ************");
		
		// Start time in milliseconds; it is paired with stopTime at the end to log how long the
		// whole export took.
		long startTime = (new Date()).getTime();
		
		// Built from the raw parameter only so that xls is not null before the try; it is rebuilt
		// once the path is normalised.
		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook workbook = null;
		WritableSheet viewsSheet = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		// columnPos and rowPos are the write cursor. Every block resets columnPos to its band
		// offset and advances rowPos before it writes, so row 0 stays the header.
		int columnPos = 0, rowPos = 0;
		DBManagement dbm = new DBManagement();
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		String userId = null;
		ArrayList<UserSearchViewTable> userViews = null;
		
		String[] colIDsView = null,
				 colIDsVariable = null,
				 colIDsVariableFormat = null,
				 colIDsProtection = null;
		
		try
		{			
			// Backslashes become forward slashes before the File is rebuilt, so the logged path
			// and the deleted file both use the normalised path.
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			
			// Only the last three characters are tested, and only in all-lowercase or
			// all-uppercase form. A mixed-case ending is rejected. The throw happens before the
			// workbook exists, so the CUFException handler has nothing to close or delete.
			if(!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS"))
			{
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
			}
			
			// Sets the character encoding that jxl uses for strings, given to createWorkbook
			// together with the target file.
			wbs.setEncoding("ISO-8859-2");
			workbook = Workbook.createWorkbook(xls, wbs);
			viewsSheet = workbook.createSheet("Widoki", 0);
			
			log.info("Utworzono arkusz do eksportu zadan zaplanowanych");
			
			colIDsView = new String[]{"Nazwa widoku","Opis","Właściciel","Poziom dostępu","Źródło","Otwórz filtr wyników","Pokaż wyniki wyszukiwania","Akceptacja grupowa","Akceptuj zadania ze wszystkich stron","Wartości"};

			// Adds a show-in-filters column to the variable band. Each variable row below checks
			// the same flag so that its cells line up with this header.
			if ( experimental.hasFeature( ExperimentalFeature.NEW_ADVANCED_SEARCH_RESULTS ) )
				colIDsVariable = new String[]{"Id zmiennej", "Aktywna", "Pokaż w filtrach", "Pozycja", "Sortuj", "Od", "Do", "Pomijaj wielkość liter"};
			else
				colIDsVariable = new String[]{"Id zmiennej", "Aktywna", "Pozycja", "Sortuj", "Od", "Do", "Pomijaj wielkość liter"};

			colIDsVariableFormat = new String[]{"Nazwa zmiennej (format)","Id zmiennej (format)","Wartość zmiennej od","Wartość zmiennej do","Ścieżka do obrazu","Sposób wyświetlania","Format wyświetlania","Kolor tekstu"};
			colIDsProtection = new String[]{"Grupa","Login / Nazwa grupy"};
			
			// One bold 12-point font is shared by all header bands. Only the background colour
			// differs between the bands.
			times12font = new WritableFont(WritableFont.TIMES, 12);
			times12font.setBoldStyle(WritableFont.BOLD);
			times12font.setColour(Colour.BLACK);
			
			cellView = new CellView();
			// Autosize is passed with every cell, including data cells, so each column can widen
			// to fit its content.
			cellView.setAutosize(true);
			
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.AQUA);
			
			for(int i = 0; i < colIDsView.length; i++)
			{
				CUFTools.addCellToXLSSheet(viewsSheet, columnPos, 0, colIDsView[i], times12format, cellView);
				columnPos++;
			}
			
			// A fresh format object is built for each band rather than changing the old one,
			// because jxl does not allow changes to a format that cells already reference.
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.YELLOW);
			
			for(int i = 0; i < colIDsVariable.length; i++)
			{
				CUFTools.addCellToXLSSheet(viewsSheet, columnPos, 0, colIDsVariable[i], times12format, cellView);
				columnPos++;
			}
			
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.ORANGE);
			
			for(int i = 0; i < colIDsVariableFormat.length; i++)
			{
				CUFTools.addCellToXLSSheet(viewsSheet, columnPos, 0, colIDsVariableFormat[i], times12format, cellView);
				columnPos++;
			}
			
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.LIGHT_GREEN);
			
			for(int i = 0; i < colIDsProtection.length; i++)
			{
				CUFTools.addCellToXLSSheet(viewsSheet, columnPos, 0, colIDsProtection[i], times12format, cellView);
				columnPos++;
			}
			
			log.info("Utworzono naglowki w arkuszu");
			
			log.info("Pobieranie widokow z systemu");
			
			// The user list comes from the workflow engine's user administration, not from the
			// database that holds the views.
			String userTable[] = uga.getAllUsers();
			
			// With no users, nothing is exported and the task ends through the CUFException path,
			// which logs the message and closes and deletes the file.
			if(userTable == null || userTable.length == 0)
			{
				throw new CUFException("Brak uzytkownikow w systemie");
			}
			
			for(String currentUserId : userTable)
			{
				// Kept outside the loop so that the later log line and the owner column both use
				// the user currently being processed.
				userId = currentUserId;
				
				log.info("Pobieranie widokow dla uzytkownika " + userId);
				
				userViews = dbm.GetAllUserSearchViewsForUser(userId);
				
				// A null or empty list only produces a log line and the loop moves on to the next
				// user.
				if(userViews != null && userViews.size() > 0)
				{
					for(UserSearchViewTable userView : userViews)
					{
						// Null entries are skipped before rowPos advances, so they leave no blank
						// row.
						if(userView == null)
						{
							continue;
						}
						
						// Each view starts a new row at column 0. For example, with one view that
						// has two variables, one formatting and no protections, the rows are 1
						// (view), 2 and 3 (variables) and 4 (formatting), and the next view starts
						// at row 5.
						columnPos = 0;
						rowPos++;
						
						String viewName = userView.getViewName(),
							   viewDescr = userView.getViewDescr(),
							   accessLevel = userView.getAccessLevelName(),
							   source = userView.getSourceName(),
							   formOnResult = userView.getShowFormOnResult(), 
							   searchResultsOn = userView.getShowSearchResultOnResult(),
							   groupAcceptance = userView.getAcceptManyTasks(),
							   acceptFromAllPages = userView.getAcceptFromAllPages(),
							   values = userView.getValues(),
							   viewId = userView.getId().toString();
						
						CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, viewName, null, cellView);
						columnPos++;
						
						CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, viewDescr, null, cellView);
						columnPos++;
						
						// The owner cell is the user from the outer loop, because views are
						// fetched per user.
						CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, userId, null, cellView);
						columnPos++;
						
						CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, accessLevel, null, cellView);
						columnPos++;
						
						CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, source, null, cellView);
						columnPos++;
						
						// Each of these flag columns becomes "tak" only when the stored text
						// equals "true" in any case. Null or any other value becomes "nie".
						if(formOnResult != null && formOnResult.equalsIgnoreCase("true"))
						{
							formOnResult = "tak";
						}
						else
						{
							formOnResult = "nie";
						}
						
						CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, formOnResult, null, cellView);
						columnPos++;
						
						if(searchResultsOn != null && searchResultsOn.equalsIgnoreCase("true"))
						{
							searchResultsOn = "tak";
						}
						else
						{
							searchResultsOn = "nie";
						}
						
						CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, searchResultsOn, null, cellView);
						columnPos++;
						
						if(groupAcceptance != null && groupAcceptance.equalsIgnoreCase("true"))
						{
							groupAcceptance = "tak";
						}
						else
						{
							groupAcceptance = "nie";
						}
						
						if(acceptFromAllPages != null && acceptFromAllPages.equalsIgnoreCase("true"))
						{
							acceptFromAllPages = "tak";
						}
						else
						{
							acceptFromAllPages = "nie";
						}
						
						// The two acceptance cells are written only after both are converted, in
						// the same order as their header columns.
						CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, groupAcceptance, null, cellView);
						columnPos++;
						
						CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, acceptFromAllPages, null, cellView);
						columnPos++;
						
						CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, values, null, cellView);
						columnPos++;
						
						
						// Looks up the search variables by view id. Each one gets its own row
						// inside the variable band.
						ArrayList<AdvanceSearchVariableTable> variablesInView = dbm.GetAllAdvanceSearchVariableInView(viewId);
						
						if(variablesInView != null && variablesInView.size() > 0)
						{
							log.info("Eksport informacji o zmiennych widoku o nazwie " + viewName);
							for(AdvanceSearchVariableTable oneVariableInView : variablesInView)
							{
								if(oneVariableInView == null)
								{
									continue;
								}
								
								// The variable band starts right after the 10 view columns, so
								// columnPos is 10 here.
								columnPos = colIDsView.length;
								rowPos++;
								
								// variableId must not be null, because it is compared with
								// equalsIgnoreCase below. A null name would throw and send the
								// task to the general handler, which deletes the file.
								String variableId = oneVariableInView.getName(),
									   active = oneVariableInView.getActive(),
									   showFilter = oneVariableInView.getShowFilter(),
									   position = oneVariableInView.getPosition(),
									   sortType = oneVariableInView.getSortType(),
									   valueFrom = oneVariableInView.getValue(),
									   valueTo = oneVariableInView.getValue2(),
									   ignoreCase = oneVariableInView.getUppercase();
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, variableId, null, cellView);
								columnPos++;
								
								// For the three ids procDefId, onlyLoggedUserTask and
								// onlyActiveTask, active, showFilter, position and sortType are
								// written exactly as stored. For every other variable they are
								// turned into display words.
								if(!variableId.equalsIgnoreCase("procDefId") && !variableId.equalsIgnoreCase("onlyLoggedUserTask") && !variableId.equalsIgnoreCase("onlyActiveTask"))
								{
									// Any non-empty value counts as active, whatever the text is.
									if(!Tools.isNullOrEmpty(active))
									{
										active = "tak";
									}
									else
									{
										active = "nie";
									}
								}
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, active, null, cellView);
								columnPos++;

								if ( experimental.hasFeature( ExperimentalFeature.NEW_ADVANCED_SEARCH_RESULTS ) ) {
									if(!variableId.equalsIgnoreCase("procDefId") && !variableId.equalsIgnoreCase("onlyLoggedUserTask") && !variableId.equalsIgnoreCase("onlyActiveTask"))
									{
										if(!Tools.isNullOrEmpty(showFilter))
										{
											showFilter = "tak";
										}
										else
										{
											showFilter = "nie";
										}
									}
	
									// Written only when the flag is on, so with the flag off the
									// position value lands one column further left. This matches
									// the shorter header.
									CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, showFilter, null, cellView);
									columnPos++;
								}
								
								if(!variableId.equalsIgnoreCase("procDefId") && !variableId.equalsIgnoreCase("onlyLoggedUserTask") && !variableId.equalsIgnoreCase("onlyActiveTask"))
								{
									// An empty position or the literal "999" is shown as "brak".
									if(Tools.isNullOrEmpty(position) || position.equalsIgnoreCase("999"))
									{
										position = "brak";
									}
								}
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, position, null, cellView);
								columnPos++;
								
								if(!variableId.equalsIgnoreCase("procDefId") && !variableId.equalsIgnoreCase("onlyLoggedUserTask") && !variableId.equalsIgnoreCase("onlyActiveTask"))
								{
									// Only "asc" and "desc" (in any case) get a named direction.
									// Empty or any other value becomes "brak".
									if(!Tools.isNullOrEmpty(sortType) && sortType.equalsIgnoreCase("asc"))
									{
										sortType = "Rosnąco";
									}
									else if(!Tools.isNullOrEmpty(sortType) && sortType.equalsIgnoreCase("desc"))
									{
										sortType = "Malejąco";
									}
									else
									{
										sortType = "brak";
									}
								}
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, sortType, null, cellView);
								columnPos++;
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, valueFrom, null, cellView);
								columnPos++;
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, valueTo, null, cellView);
								columnPos++;
								
								// Here the stored marker for yes is "on", not "true" as with the
								// view flags.
								if(ignoreCase != null && ignoreCase.equalsIgnoreCase("on"))
								{
									ignoreCase = "tak";
								}
								else
								{
									ignoreCase = "nie";
								}
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, ignoreCase, null, cellView);
								columnPos++;
								
							}
						}
						else
						{
							log.info("Brak zmiennych w widoku o nazwie " + viewName);
						}
						
						// Formatting rules are read by view id through a separate static accessor,
						// not through dbm.
						List<VariableDistinguishTable> variablesFormatting = VariableDistinguishDB.getAllVariablesDistinguish(viewId);
						
						if(variablesFormatting != null && variablesFormatting.size() > 0)
						{
							log.info("Eksport formatow zmiennych widoku o nazwie " + viewName);
							for(VariableDistinguishTable variableFormatting : variablesFormatting)
							{	
								if(variableFormatting == null)
								{
									continue;
								}
								
								// Offset = 10 view columns plus 8 or 7 variable columns, so with
								// the flag on this is 18 and with it off it is 17.
								columnPos = colIDsView.length + colIDsVariable.length;
								rowPos++;
								
								String variableName = variableFormatting.getVariableName(),
									   variableId = variableFormatting.getVariableId(),
									   valueFrom = variableFormatting.getVariableValue(),
									   valueTo = variableFormatting.getVariableValue2(),
									   display = variableFormatting.getVariableViewType() != null ? variableFormatting.getVariableViewType().getAlias() : "",
									   format = variableFormatting.getVariableFormat() != null ? variableFormatting.getVariableFormat().getAlias() : "",
									   textColor = variableFormatting.getColor();
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, variableName, null, cellView);
								columnPos++;
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, variableId, null, cellView);
								columnPos++;
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, valueFrom, null, cellView);
								columnPos++;
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, valueTo, null, cellView);
								columnPos++;
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, display, null, cellView);
								columnPos++;
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, format, null, cellView);
								columnPos++;
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, textColor, null, cellView);
								columnPos++;
							}
						}
						else
						{
							log.info("Brak formatowania zmiennych dla widoku o nazwie " + viewName);
						}
						
						// Sharing entries for the view. Each one gets a row with a group flag and
						// the login or group name.
						ArrayList<UserSearchViewProtectionTable> viewProtections = dbm.getUserSearchViewProtection(viewId);
						if(viewProtections != null && viewProtections.size() > 0)
						{
							log.info("Eksport informacji o dostepie do widoku o nazwie " + viewName);
							for(UserSearchViewProtectionTable viewProtection : viewProtections)
							{	
								if(viewProtection == null)
								{
									continue;
								}
								
								// Offset = 10 + 8 + 8 = 26 with the flag on, or 25 with it off.
								// These are the last two header columns.
								columnPos = colIDsView.length + colIDsVariable.length + colIDsVariableFormat.length;
								rowPos++;
								
								String isGroup = viewProtection.getIsGroup(),
									   resourceId = viewProtection.getShareUserId();
								
								// Same rule as the view flags: only "true" in any case gives
								// "tak".
								if(isGroup != null && isGroup.equalsIgnoreCase("true"))
								{
									isGroup = "tak";
								}
								else
								{
									isGroup = "nie";
								}
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, isGroup, null, cellView);
								columnPos++;
								
								CUFTools.addCellToXLSSheet(viewsSheet, columnPos, rowPos, resourceId, null, cellView);
								columnPos++;
							}
						}
						else
						{
							log.info("Widok o nazwie " + viewName + " nie zostal udostepniony");
						}
					}
				}
				else
				{
					log.info("Uzytkownik " + userId + " nie posiada zadnych widokow");
				}
			}
			
			// write must come before close; the sheet contents are stored to the file only by
			// write.
			workbook.write();
			workbook.close();
			
			log.info("Eksport widokow do pliku " + sXLSPath + " zakonczony sukcesem");
		}
		catch(CUFException e)
		{
			// The expected-condition message goes to the task's own log as an error, while the
			// class logger records it only as a warning, without a stack trace.
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
			
			// Unlike the general handler, this one does not check that the file exists before
			// closing and deleting. The empty-user case reaches here after createWorkbook, so its
			// file is removed.
			if(workbook != null)
			{
				try
				{
					workbook.close();
					xls.delete();
				}
				catch(Exception ex)
				{
					log.error(ex.getMessage(), ex);
				}
			}
		}
		catch(Exception e)
		{	taskLog.error(e.getMessage());

			// Unexpected errors are logged with their stack trace.
			log.error(e.getMessage(), e);
			
			try
			{
				// On failure, a file that was already created is closed and removed, so no
				// half-written workbook is left at the path. If the failure happened before
				// createWorkbook, workbook is still null, and the file is left in place.
				if(workbook != null && xls != null && xls.exists())
				{
					log.warn("Blad podczas eksportowania widokow. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji " + sXLSPath);
					workbook.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			}
			catch(Exception ex)
			{	taskLog.error(ex.getMessage());

				// The message of the original failure is logged with the stack trace of the
				// cleanup failure.
				log.error(e.getMessage(), ex);
			}
		}
		
		// Runs on every path, because both handlers swallow their exceptions.
		long stopTime = (new Date()).getTime();
		log.info("Czas wykonywania zadania zaplanowanego ExportViewsToXLS: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}
}
