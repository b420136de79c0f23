/*
 * Exports, as a scheduled task, the user delegations returned by DBManagement into one sheet of an
 * .xls file: process, participant, user, delegate, and the start and end of each delegation. The
 * task method writes a bold aqua header row, then one row per non-null delegation. It shows "*"
 * ids as fixed labels and resolves other ids through CUFTools and through Shark's package manager
 * and AdminMisc. A CUFException is only logged, with no cleanup. Any other exception is logged
 * and, if the workbook was created, the partial file is closed and deleted; the run time is logged
 * at the end.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserDelegationsTable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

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
import org.enhydra.shark.api.client.wfservice.AdminMisc;

/**
 * <p>Klasa do wykonywania eksportu zastępstw do arkusza kalkulacyjnego 
 * jako zadanie zaplanowane standalone</p>
 *
 */
public class ExportDelegations extends AbstractAdvancedTask
{
	/**
	 * Static log4j logger for progress and errors; the taskLog used in the catch blocks comes from
	 * AbstractAdvancedTask.
	 */
	public static Logger log = Logger.getLogger(ExportDelegations.class);
	
	/**
	 * The annotation names the task and its path parameter by keys for the I18N translator and
	 * marks the run as not cancelable.
	 */
	@AdvancedTask(name = "ExportDelegationsToXLS", description = "ExportDelegationsToXLS_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void ExportDelegationsToXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath)
	{
		log.info("************ ExportDelegationsToXLS(sXLSPath="+sXLSPath+") ************");
		long startTime = new java.util.Date().getTime();
		
		// The File is recreated below from the backslash-converted path.
		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook workbook = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		// dbm supplies the delegation list and, like the date format, is created before the try
		// block.
		DBManagement dbm = new DBManagement();
		ArrayList<UserDelegationsTable> delegations = null;
		int colPos = 0;
		int rowPos = 0;
		// Delegation bounds are stored as epoch milliseconds and written as text in the JVM's
		// default time zone; 0L would read "1970-01-01 01:00:00" in a UTC+1 zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try
		{
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// Only an "xls" or "XLS" ending passes; any other path throws CUFException before a
			// file is opened.
			if (sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS"))
			{
				wbs.setEncoding("ISO-8859-2");
				workbook= Workbook.createWorkbook(xls, wbs);
				WritableSheet devicesSheet = workbook.createSheet("Zastępstwa", 0);
				log.info("Utworzono arkusz do eksportu zastepstw");
				
				//tworzenie naglowkow w arkuszu
				///////////////////////////////////////////////////////////////////////////////////////////////////////
				String[] colIDs = {"Nazwa procesu", "Uczestnik procesu", "Użytkownik", "Zastępca", "Od", "Do"};
				
				// One bold Times 12 aqua format covers the six header cells in columns 0 to 5;
				// data cells are written with no format and the shared autosizing CellView.
				times12font = new WritableFont(WritableFont.TIMES, 12);
				times12font.setBoldStyle(WritableFont.BOLD);
				times12font.setColour(Colour.BLACK);
				cellView = new CellView();
				cellView.setAutosize(true);
				times12format = new WritableCellFormat(times12font);
				times12format.setAlignment(Alignment.CENTRE);
				times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
				times12format.setBackground(Colour.AQUA);
				//naglowki dla zastepstw
				for (int i = 0;i < colIDs.length;i++)
				{
					CUFTools.addCellToXLSSheet(devicesSheet, colPos, 0, colIDs[i], times12format, cellView);
					colPos++;
				}
				log.info("Utworzono naglowki w arkuszu");
				///////////////////////////////////////////////////////////////////////////////////////////////////////
				
				//pobieranie zastepstw z systemu
				///////////////////////////////////////////////////////////////////////////////////////////////////////
				log.info("Pobieranie zastepstw");
				// All three filter arguments are empty strings. A null or empty result skips the
				// loop but still writes and closes the file, leaving a sheet with the header row
				// only.
				delegations = dbm.GetUsersDelegations("", "", "");
				if(delegations != null && delegations.size() > 0)
				{
					// AdminMisc is fetched once, only when there are delegations, and reused for
					// every participant lookup.
					AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
					for (UserDelegationsTable delegation : delegations)
					{
						if(delegation == null)
							continue;
						
						// A new row is started for every non-null delegation. Without a package
						// the participant column is left empty.
						colPos = 0;
						rowPos++;
						String procDefId = delegation.getSProcesId();
						String processName = "";
						String participantId = delegation.getSParticipantId();
						String participantName = "";
						String user = delegation.getSUser();
						String delegatedUser = delegation.getSDelegatedUser();
						Long lStartDate = delegation.getLStartDate();
						Date dStartDate = null;
						String startDate = "";
						Long lFinishDate = delegation.getLFinishDate();
						Date dFinishDate = null;
						String finishDate = "";
						
						// A process id of "*" is shown as "Wszystkie" without a lookup. procDefId
						// must be non-null, as equalsIgnoreCase is called on it.
						if(procDefId.equalsIgnoreCase("*"))
							processName = "Wszystkie";
						else
							processName = CUFTools.getProcessNameForProcDefId(procDefId);
						
						//dodanie nazwy procesu
						CUFTools.addCellToXLSSheet(devicesSheet, colPos, rowPos, processName, null, cellView);
						colPos++;
						// The package is needed to resolve the participant name. When it is
						// missing, the participant name stays empty.
						org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(procDefId);
						if(pack == null)
						{
							log.warn("Brak pakietu dla procesu o identyfikatorze definicji "+procDefId);
						}
						String packageId = (pack != null) ? pack.getId() : null;
						// This continue comes after rowPos was advanced and the process cell
						// written. The row therefore keeps only its column 0 value, and the next
						// delegation starts on the following row.
						if(pack != null && Tools.isNullOrEmpty(packageId))
						{
							log.warn("Brak identyfikatora pakietu dla procesu o identyfikatorze definicji "+procDefId);
							continue;
						}
						
						// A "*" participant needs no package. Otherwise the name is resolved only
						// when a package exists and stays empty without one.
						if(participantId.equalsIgnoreCase("*"))
							participantName = "Wszyscy";
						else if(pack != null)
							participantName = adminMisc.getParticipantName(packageId, procDefId, participantId);
						
						//dodanie nazwy uczestnika procesu
						CUFTools.addCellToXLSSheet(devicesSheet, colPos, rowPos, participantName, null, cellView);
						colPos++;
						//dodanie nazwy uzytkownika
						CUFTools.addCellToXLSSheet(devicesSheet, colPos, rowPos, user, null, cellView);
						colPos++;
						//dodanie nazwy zastępcy
						CUFTools.addCellToXLSSheet(devicesSheet, colPos, rowPos, delegatedUser, null, cellView);
						colPos++;
						//dodanie daty poczatkowej
						dStartDate = new Date(lStartDate.longValue());
						startDate = sdf.format(dStartDate);
						CUFTools.addCellToXLSSheet(devicesSheet, colPos, rowPos, startDate, null, cellView);
						colPos++;
						//dodanie daty koncowej
						dFinishDate = new Date(lFinishDate.longValue());
						finishDate = sdf.format(dFinishDate);
						CUFTools.addCellToXLSSheet(devicesSheet, colPos, rowPos, finishDate, null, cellView);
						colPos++;
					}
				}
				else
					log.info("Brak aktywnych zastepstw w systemie");
				///////////////////////////////////////////////////////////////////////////////////////////////////////
				
				workbook.write();
				// write() puts the rows into the file and close() ends it; a failure in either
				// goes to the generic catch and its cleanup.
				workbook.close();
				log.info("Eksport zastepstw do pliku "+sXLSPath+" zakonczony sukcesem");
			}
			else
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
		}
		catch(CUFException e)
		{
			// Only a warning is logged here. For a rejected extension, workbook is still null, so
			// there is no file to remove.
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			try
			{
				//usuwanie nie w pelni poprawnie utworzonego pliku xls
				if(workbook != null && xls != null && xls.exists())
				{
					log.warn("Blad podczas eksportowania zastepstw. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji "+sXLSPath);
					// Closing before delete releases the file handle. If createWorkbook itself
					// failed, workbook is null and the file stays.
					workbook.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			}
			catch(Exception ex)
			{
				taskLog.error(ex.getMessage());
				// The original message is logged with the stack trace of the cleanup failure.
				log.error(e.getMessage(), ex);
			}
		}
		long stopTime = new java.util.Date().getTime();
		// Elapsed time is logged after either outcome, since both catch blocks fall through to
		// here.
		log.info("Czas wykonywania zadania zaplanowanego ExportDelegationsToXLS: "+CUFTools.plannedTaskDuration((stopTime - startTime)));
	}
}
