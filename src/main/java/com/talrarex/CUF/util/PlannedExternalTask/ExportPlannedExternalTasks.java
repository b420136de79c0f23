/*
 * Writes every scheduled task in the system, with its parameters, to one sheet of an xls file. The
 * header row has ten task columns with an aqua background, followed by two parameter columns with
 * a yellow one. Each task gets one row: name, description, class, method, active flag, period as
 * an amount and unit, first and next run, and parameter count. Below it comes one row per
 * parameter, sorted by position, using only columns 10 and 11. getListOfParams loads a task's
 * parameters through Hibernate, and sortParams orders them. Tasks that run this export or the
 * system settings export are left out.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTasksMethods;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.text.SimpleDateFormat;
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
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ExportPlannedExternalTasks extends AbstractAdvancedTask {

	public static Logger log = Logger.getLogger(ExportPlannedExternalTasks.class);
	
	/**
	 * Metoda odpowiedzialna za eksport zadan zaplanowanych zdefiniowanych w systemie do formatu XLS
	 * @param sXLSPath - sciezka do pliku XLS, do ktorego maja zostac wyeksportowane zadania zaplanowane
	 */
	@AdvancedTask(name = "ExportScheduledTasksToXLS", description = "ExportScheduledTasksToXLS_desc", cancelable = false,
			translator=AdvancedTask.Translator.I18N)
	public void ExportScheduledTasksToXLS(@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) {
		
		log.info("************ ExportScheduledTasksToXLS(sXLSPath=" + sXLSPath + ") ************");
		
		long startTime = new Date().getTime();

		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook workbook = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		List<ScheduledTasksTable> scheduledTasks = null;
		int columnPos = 0;
		int rowPos = 0;
		String taskName = "";
		String taskDescr = "";
		String className = "";
		String methodName = "";
		boolean bIsActive = false;
		String isActive = "";
		Long lPeriod;
		String periodAmount = "";
		String periodUnit = "";
		Date dFirstRun = null;
		String firstRun = "";
		Date dNextRun = null;
		String nextRun = "";
		// Run dates are written with millisecond precision in this fixed pattern, and a null date
		// is written as an empty cell.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		
		try{

			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// Same suffix check as the other exports. A path ending in anything but "xls" or "XLS"
			// is only logged by the CUFException catch.
			if(!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS"))
			{
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
			}
					
			//tworzenie strony xls i definiowanie jej wygladu
			wbs.setEncoding("ISO-8859-2");
			workbook = Workbook.createWorkbook(xls, wbs);
			WritableSheet scheduledTasksSheet = workbook.createSheet("Zadania zaplanowane", 0);
			log.info("Utworzono arkusz do eksportu zadan zaplanowanych");
			String colIDsTask[] = {"Nazwa zadania", "Opis", "Klasa", "Metoda", "Aktywne", "Okres - ilość",
					"Okres - jednostka", "Data pierwszego uruchomienia", "Data następnego uruchomienia", "Liczba parametrów"};
			String colIDsParameter[] = {"Typ parametru", "Wartość parametru"};
			times12font = new WritableFont(WritableFont.TIMES, 12);
			times12font.setBoldStyle(WritableFont.BOLD);
			times12font.setColour(Colour.BLACK);
			cellView = new CellView();
			cellView.setAutosize(true);
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.AQUA);		
			//tworzenie naglowkow
			for(int i = 0; i < colIDsTask.length; i++)
			{
				CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, 0, colIDsTask[i], times12format, cellView);
				columnPos++;
			}
			// A second format object is built so the parameter headers get a yellow background
			// while the task headers keep the aqua one.
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.YELLOW);
			// columnPos is still 10 after the task headers, so the parameter headers land in
			// columns 10 and 11.
			for(int i = 0; i < colIDsParameter.length; i++)
			{
				CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, 0, colIDsParameter[i], times12format, cellView);
				columnPos++;
			}
			
			log.info("Pobieranie zadan zaplanowanych z systemu");
			scheduledTasks = ScheduledTasksMethods.getAllScheduledTasks();
			if(scheduledTasks != null && scheduledTasks.size() > 0)
			{
				for(ScheduledTasksTable scheduledTask : scheduledTasks)
				{
					if(scheduledTask == null)
					{
						continue;
					}
					
					taskName = scheduledTask.getName();
					taskDescr = scheduledTask.getDescription();
					className = scheduledTask.getClass_name();
					methodName = scheduledTask.getMethod_name();
					bIsActive = scheduledTask.getIs_active().booleanValue();
					isActive = "";
					lPeriod = scheduledTask.getPeriod_miliseconds();
					periodAmount = "";
					periodUnit = "";
					dFirstRun = scheduledTask.getFirst_run();
					firstRun = "";
					dNextRun = scheduledTask.getNext_run();
					nextRun = "";
					
					// Tasks running this export or the system settings export are skipped before
					// rowPos moves, so they leave no gap in the sheet.
					if((className.equals("com.talrarex.CUF.util.PlannedExternalTask.ExportPlannedExternalTasks") &&
							methodName.equals("ExportScheduledTasksToXLS")) ||
							(className.equals("com.talrarex.CUF.util.PlannedExternalTask.ExportSystemSettings") &&
									methodName.equals("ExportSystemSettingsToXLSFiles")))
					{
						continue;
					}
					
					columnPos = 0;
					// rowPos is advanced before writing, so the first task goes on row 1.
					// Parameter rows also advance it, so each task starts below the previous
					// task's parameters.
					rowPos++;
					
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, taskName, null, cellView);
					columnPos++;
					
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, taskDescr, null, cellView);
					columnPos++;
					
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, className, null, cellView);
					columnPos++;
					
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, methodName, null, cellView);
					columnPos++;
					
					if(bIsActive)
					{
						isActive = "tak";
					}
					else
					{
						isActive = "nie";
					}
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, isActive, null, cellView);
					columnPos++;
					
					// The period in milliseconds is cut to whole seconds, then to one whole unit.
					// One minute up to under an hour gives minutes; one hour up to under 24 hours
					// gives hours; one day up to under 30 days gives days; anything else gives
					// 30-day months. For example, 7,200,000 ms becomes 7200 s, which fails the
					// first test (7200/3600 = 2) and passes the second: "2", "godziny". 5,400,000
					// ms gives "1" hour. Under 60 s falls through to "0", "miesiące".
					lPeriod = lPeriod/1000;
					if(((lPeriod / 60) > 0) && (((lPeriod / 3600) == 0)))
					{
						periodAmount = String.valueOf(lPeriod / 60);
						periodUnit = "minuty";
					}
					else if(((lPeriod / 3600) > 0) && ((((lPeriod / 3600) / 24) == 0)))
					{
						periodAmount = String.valueOf(lPeriod / 3600);
						periodUnit = "godziny";
					}
					else if(((lPeriod / 3600/24) > 0) && ((((lPeriod / 3600) / 24 / 30) == 0)))
					{
						periodAmount = String.valueOf(lPeriod / 3600/24);
						periodUnit = "dni";
					}
					else
					{
						periodAmount = String.valueOf(lPeriod / 3600/24/30);
						periodUnit = "miesiące";
					}
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, periodAmount, null, cellView);
					columnPos++;
					
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, periodUnit, null, cellView);
					columnPos++;
					
					if(dFirstRun != null)
					{
						firstRun = sdf.format(dFirstRun);
					}
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, firstRun, null, cellView);
					columnPos++;
					
					if(dNextRun != null)
					{
						nextRun = sdf.format(dNextRun);
					}
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, nextRun, null, cellView);
					columnPos++;
					
					// With a null id, no parameters are looked up and the count cell stays empty.
					Long id = scheduledTask.getId();
					if(id != null)
					{
						List<ScheduledTasksParametersTable> scheduledTaskParameters = getListOfParams(id);
						if(scheduledTaskParameters == null || scheduledTaskParameters.size() <= 0)
						{
							log.info("Brak parametrow dla zadania zaplanowanego o nazwie " + taskName);
							// The count goes in column 9, the last task column. continue then
							// moves to the next task, because there are no parameter rows to
							// write.
							CUFTools.addCellToXLSSheet(scheduledTasksSheet, colIDsTask.length - 1, rowPos, "0", null, cellView);
							continue;
						}
						// After sorting, the rows follow parameter_position, and null entries are
						// already dropped, so the count written next covers only real parameters.
						scheduledTaskParameters = sortParams(scheduledTaskParameters);
						
						//ustawiam liczbe wszystkich parametrow przypisanych do zadania zaplanowanego
						CUFTools.addCellToXLSSheet(scheduledTasksSheet, colIDsTask.length - 1, rowPos, String.valueOf(scheduledTaskParameters.size()), null, cellView);
						
						String parameterType = "";
						String parameterValue = "";
						for(ScheduledTasksParametersTable scheduledTaskParameter : scheduledTaskParameters)
						{
							if(scheduledTaskParameter == null)
							{
								continue;
							}
							
							// Each parameter row starts at column 10, leaving the task columns of
							// that row empty.
							columnPos = colIDsTask.length;
							rowPos++;
							parameterType = scheduledTaskParameter.getParameter_type();
							parameterValue = scheduledTaskParameter.getParameter_value();
							CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, parameterType, null, cellView);
							columnPos++;
							CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, parameterValue, null, cellView);
							columnPos++;
						}
					}
				}
			}
			else
			{
				log.info("Brak zadan zaplanowanych zdefiniowanych w systemie");
			}
			
			// The workbook's contents are written out to the file before it is closed.
			workbook.write();
			workbook.close();
			log.info("Eksport zadan zaplanowanych do pliku " + sXLSPath + " zakonczony sukcesem");
		}
		catch(CUFException e)
		{
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			try
			{
				// workbook is null if createWorkbook failed, and the file is then left in place.
				if(workbook != null && xls != null && xls.exists())
				{
					log.warn("Blad podczas eksportowania zadan zaplanowanych. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji " + sXLSPath );
					workbook.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			}
			catch(Exception ex)
			{
				taskLog.error(ex.getMessage());
				log.error(ex.getMessage(), ex);
			}
		}
		
		// This is reached after both success and failure, so the duration is always logged.
		long stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ExportScheduledTasksToXLS: " +
				CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
	/**
	 * Metoda pobiera z bazy lista parametrow zadania zaplanowanego
	 * 
	 * @param id - id danego zadania zaplanowanego
	 */
	private static List<ScheduledTasksParametersTable> getListOfParams(long id)
	{
		// Opens a Hibernate session, selects within a transaction the parameter rows whose
		// scheduled_task_id equals id, commits, and closes the session in finally. A null or
		// closed session is reported as a HibernateException. That exception and any Hibernate
		// error are rethrown, and the caller's catch(Exception) handles them.
		log.trace("************ getListOfParams(id=" + String.valueOf(id) + ") ************");
		List <ScheduledTasksParametersTable> result = null;
		Session session = null;
		Transaction transaction = null;
		try
		{
			session = HibernateUtil.getSession();
			if(session == null || !session.isOpen())
	        {
	        	throw new HibernateException("Sesja jest null lub zamknieta!");
	        }
	         transaction = session.beginTransaction();
	         // The id is bound as the named parameter "ident", not joined into the query text.
	         String hql = "from ScheduledTasksParametersTable where scheduled_task_id=:ident";
	         result  = (List<ScheduledTasksParametersTable>)session.createQuery(hql).setParameter("ident", id).list();
	        
	         transaction.commit();
		 } 
		catch(HibernateException e) 
		    { 
		        throw e; 
		    } 
		    finally 
		    { 
		    	// The session is closed on both the normal and the exception path.
		    	if(session != null && session.isOpen())
		    	{
		    		session.close(); 
		    	}
		    }
		return result;
	}
	
	/**
	 * Metoda sortuje liste obiektow typu ScheduledTasksParametersTable
	 * rosnaco po kluczu parameter_position
	 * 
	 * @param params - lista zawierajaca obiekty ScheduledTasksParametersTable
	 * @return lista posortowanych elementow lub pusta lista
	 */
	private static List<ScheduledTasksParametersTable> sortParams(List<ScheduledTasksParametersTable> params) throws Exception
	{
		// Insertion sort: each parameter goes in before the first sorted element with a strictly
		// greater position, or at the end if there is none. For example, positions 2, 0, 1 give
		// [2], then [0, 2], then [0, 1, 2]. Null entries are dropped. An empty or all-null input
		// gives an empty list.
		List<ScheduledTasksParametersTable> sortedParams = new ArrayList<ScheduledTasksParametersTable>();
		boolean bAdded = false;
		int paramPos;
		int sortedParamPos;
		
		for(ScheduledTasksParametersTable oneParam : params)
		{
			if(oneParam == null)
			{
				continue;
			}
			
			paramPos = oneParam.getParameter_position();
			
			if(sortedParams.size() == 0)
			{
				sortedParams.add(oneParam);
				continue;
			}
			
			bAdded = false;
			ScheduledTasksParametersTable sortedParam;
			for(int i = 0; i < sortedParams.size(); i++)
			{
				sortedParam = sortedParams.get(i);
				sortedParamPos = sortedParam.getParameter_position();
				// Because the comparison is strict, parameters with equal positions keep their
				// input order.
				if(paramPos < sortedParamPos)
				{
					sortedParams.add(i, oneParam);
					bAdded = true;
					break;
				}			
			}
			// No sorted element has a greater position, so the parameter belongs last.
			if(!bAdded)
			{
				sortedParams.add(oneParam);
			}
		}
		
		return sortedParams;
	}

}
