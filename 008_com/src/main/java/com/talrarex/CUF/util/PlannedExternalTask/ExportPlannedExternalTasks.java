/*
 * Writes the scheduled tasks loaded from the database into a new .xls workbook with one sheet,
 * whose row 0 holds the headers. ExportScheduledTasksToXLS validates the path and writes the
 * headers. For each task it then writes one row of ten task columns, followed by one row per
 * parameter in the two parameter columns to the right. getListOfParams loads a task's parameters
 * in its own Hibernate session, and sortParams orders them by position before they are written.
 * Errors other than a bad extension close and delete the partly written file. The elapsed time is
 * logged at the end.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.PeriodUnit;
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

@Deprecated(since = "4.2", forRemoval = true)
public class ExportPlannedExternalTasks extends AbstractAdvancedTask
{

	public static Logger log = Logger.getLogger(ExportPlannedExternalTasks.class);

	/**
	 * Task entry point. After backslashes are converted to slashes, sXLSPath must end in "xls" or
	 * "XLS". Otherwise a CUFException is thrown before any file is created, and only a warning is
	 * logged. Columns 0-9 hold task fields, and columns 10 and 11 hold parameter type and value.
	 * Example: a task with two parameters fills row 1 with its fields and rows 2 and 3 with its
	 * parameters, so the next task lands on row 4.
	 */
	@SuppressWarnings({ "rawtypes","unchecked"})
	@AdvancedTask(
			name="ExportScheduledTasksToXLS",
			description="ExportScheduledTasksToXLS_desc",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N
			)
	public void ExportScheduledTasksToXLS(
			@TaskParam(name="pathXls", description = "pathXls_desc") String sXLSPath
	)
	{
		log.info("************ ExportScheduledTasksToXLS(sXLSPath=" + sXLSPath + ") ************");

		// Start time in milliseconds, paired with stopTime after the try block so the duration is
		// logged whether or not the export succeeded.
		long startTime = new java.util.Date().getTime();

		// The File is built again from the path with backslashes converted, and that is the file
		// that is created and, on failure, deleted.
		File xls = new File(sXLSPath);
		WorkbookSettings wbs = new WorkbookSettings();
		WritableWorkbook workbook = null;
		WritableSheet scheduledTasksSheet;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		List<ScheduledTasksTable> scheduledTasks = null;
		String[] colIDsTask = null;
		String[] colIDsParameter = null;	
		// columnPos is the next column to write and is reset for each row. rowPos is the last row
		// written: it starts at the header row 0 and is incremented before each task or parameter
		// row.
		int columnPos = 0;
		int rowPos = 0;

		// Year-month-day and 24-hour time with milliseconds. A missing first or next run date
		// leaves its cell empty.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		try
		{	
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// This is a plain suffix test on the converted path, case-sensitive for the two
			// spellings, so a path ending in ".Xls" is rejected.
			if(!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS"))
			{
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
			}

			// The encoding goes into the settings object before createWorkbook, which takes those
			// settings when the workbook is made.
			wbs.setEncoding("ISO-8859-2");
			// Creates the workbook at the converted path. Cell data reaches the file only through
			// workbook.write() near the end.
			workbook = Workbook.createWorkbook(xls,wbs);

			scheduledTasksSheet = workbook.createSheet("Zadania zaplanowane",0);

			log.info("Utworzono arkusz do eksportu zadan zaplanowanych");

			// Ten task header labels. Their count fixes where the parameter columns start
			// (colIDsTask.length = 10) and puts the parameter count in the last task column (index
			// 9).
			colIDsTask = new String[]{
					"Nazwa zadania",
					"Opis",
					"Klasa",
					"Metoda",
					"Aktywne",
					"Okres - ilość",
					"Okres - jednostka",
					"Data pierwszego uruchomienia",
					"Data następnego uruchomienia",
					"Liczba parametrów"
			};

			colIDsParameter = new String[]{
					"Typ parametru",
					"Wartość parametru"
			};	

			times12font = new WritableFont(WritableFont.TIMES, 12);
			times12font.setBoldStyle(WritableFont.BOLD);
			times12font.setColour(Colour.BLACK);

			cellView = new CellView();
			cellView.setAutosize(true);

			times12format = new WritableCellFormat(times12font);	
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM); 
			times12format.setBackground(Colour.AQUA);

			//wstepnie ustawiam naglowki dla zadan zaplanowanych
			for(int i = 0 ; i < colIDsTask.length ; i++)
			{
				// columnPos runs from 0 to 9 here and is left at 10 for the parameter headers that
				// follow.
				CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, 0, colIDsTask[i], times12format, cellView);
				columnPos++;
			}

			// The parameter headers get a format that differs only in its yellow background, so
			// they stand apart from the aqua task headers. columnPos continues from 10.
			times12format = new WritableCellFormat(times12font);	
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM); 
			times12format.setBackground(Colour.YELLOW);

			//naglowki dla parametrow 
			for(int i = 0 ; i < colIDsParameter.length ; i++)
			{
				CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, 0, colIDsParameter[i], times12format, cellView);
				columnPos++;
			}

			log.info("Pobieranie zadan zaplanowanych z systemu");
			// A null or empty result only logs a message, which leaves a file holding just the
			// header row.
			scheduledTasks = ScheduledTasksMethods.getAllScheduledTasks();
			if(scheduledTasks != null && scheduledTasks.size() > 0)
			{
				for(ScheduledTasksTable scheduledTask : scheduledTasks)
				{
					if(scheduledTask == null)
					{
						continue;
					}
					String taskName = scheduledTask.getName();
					String taskDescr = scheduledTask.getDescription();
					String className = scheduledTask.getClass_name();
					String methodName = scheduledTask.getMethod_name();
					boolean bIsActive = scheduledTask.getIs_active();
					String isActive = "";
					PeriodUnit enumPeriodUnit = scheduledTask.getPeriodUnit();
					String periodAmount = String.valueOf(scheduledTask.getPeriodValue());
					String periodUnit = "";
					Date dFirstRun = scheduledTask.getFirst_run();
					String firstRun = "";
					Date dNextRun = scheduledTask.getNext_run();
					String nextRun = "";

					//pomijane sa zadania eksportu zadan zaplanowanych i eksportu ustawien systemowych
					if((className.equals("com.talrarex.CUF.util.PlannedExternalTask.ExportPlannedExternalTasks") && methodName.equals("ExportScheduledTasksToXLS")) || (className.equals("com.talrarex.CUF.util.PlannedExternalTask.ExportSystemSettings") && methodName.equals("ExportSystemSettingsToXLSFiles")))
					{
						// The skip happens before rowPos is advanced, so an excluded task leaves
						// no empty row.
						continue;
					}

					// Each task row starts at column 0, on the row after the last task or
					// parameter row.
					columnPos = 0;
					rowPos++;

					//wartosc nazwy zadania
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, taskName, null, cellView);
					columnPos++;

					//wartosc opisu zadania
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, taskDescr, null, cellView);
					columnPos++;

					//wartosc klasy
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, className, null, cellView);
					columnPos++;

					//wartosc metody
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, methodName, null, cellView);
					columnPos++;

					// The activity flag is written as "tak" or "nie".
					if(bIsActive)
					{
						isActive = "tak";
					}
					else
					{
						isActive = "nie";
					}

					//wartosc parametru is_active
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, isActive, null, cellView);
					columnPos++;

					// MINUTES, HOURS, DAYS and MONTHS each get their own label. Any other value,
					// including null, falls through to "lata".
					if(PeriodUnit.MINUTES.equals(enumPeriodUnit))
					{
						periodUnit = "minuty";
					}
					else if(PeriodUnit.HOURS.equals(enumPeriodUnit))
					{
						periodUnit = "godziny";
					}
					else if(PeriodUnit.DAYS.equals(enumPeriodUnit))
					{
						periodUnit = "dni";
					}
					else if(PeriodUnit.MONTHS.equals(enumPeriodUnit))
					{
						periodUnit = "miesiące"; 
					}
					else
					{
						periodUnit = "lata";
					}

					//wartosc czestotliwosci wykonywania
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, periodAmount, null, cellView);
					columnPos++;

					//wartosc jednostki dla czestotliwosci wykonywania
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, periodUnit, null, cellView);
					columnPos++;

					if(dFirstRun != null)
					{
						firstRun = sdf.format(dFirstRun);					
					}

					//wartosc daty pierwszego uruchomienia zadania
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, firstRun, null, cellView);
					columnPos++;

					if(dNextRun != null)
					{
						nextRun = sdf.format(dNextRun);			
					}

					//wartosc daty ponownego uruchomienia zadania
					CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, nextRun, null, cellView);
					columnPos++;

					//pobieram id zadania zaplanowanego, aby uzyskac parametry
					Long id = scheduledTask.getId();
					// Parameters are looked up only when the task has an id. With a null id, the
					// count column on the task row stays empty.
					if(id != null)
					{
						// One query per task. A HibernateException from it leaves the loop and
						// reaches the generic catch, which deletes the partly written file.
						List<ScheduledTasksParametersTable> scheduledTaskParameters = getListOfParams(id);
						if(scheduledTaskParameters != null && scheduledTaskParameters.size() > 0)
						{
							// sortParams drops null entries, so the count written next does not
							// include them.
							scheduledTaskParameters = sortParams(scheduledTaskParameters);

							//wartosc rozmiar kolekcji parametrow
							CUFTools.addCellToXLSSheet(scheduledTasksSheet, colIDsTask.length - 1, rowPos, String.valueOf(scheduledTaskParameters.size()), null, cellView);

							for(ScheduledTasksParametersTable scheduledTaskParameter : scheduledTaskParameters)
							{
								if(scheduledTaskParameter == null)
								{
									continue;
								}

								// Each parameter gets its own row, starting in column 10 right
								// after the task columns, with columns 0-9 left empty on that row.
								columnPos = colIDsTask.length;
								rowPos++;

								String parameterType = scheduledTaskParameter.getParameter_type();	
								String parameterValue = scheduledTaskParameter.getParameter_value();	

								//wartosc typu parametru
								CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, parameterType, null, cellView);
								columnPos++;		

								//wartosc parametru
								CUFTools.addCellToXLSSheet(scheduledTasksSheet, columnPos, rowPos, parameterValue, null, cellView);
								columnPos++;
							}
						}
						else
						{
							log.info("Brak parametrow dla zadania zaplanowanego o nazwie " + taskName);
							// With no parameters, the task row's count column receives "0" and no
							// parameter rows follow.
							CUFTools.addCellToXLSSheet(scheduledTasksSheet, colIDsTask.length - 1, rowPos, "0", null, cellView);
						}
					}		
				}
			}
			else
			{
				log.info("Brak zadan zaplanowanych zdefiniowanych w systemie");
			}

			// write must come before close for the cells to reach the file.
			workbook.write();
			workbook.close();

			log.info("Eksport zadan zaplanowanych do pliku " + sXLSPath + " zakonczony sukcesem");
		}
		catch(CUFException e)
		{
			// The extension check throws this before createWorkbook, so in that case no file
			// exists to remove.
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			// Any other failure is logged to both the task log and the class logger, with its
			// stack trace, before cleanup.
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
			try
			{
				// workbook is null if createWorkbook itself failed; the file is then not deleted.
				if(workbook != null && xls != null && xls.exists())
				{
					log.warn("Blad podczas eksportowania zadan zaplanowanych. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji " + sXLSPath);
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

		long stopTime = new java.util.Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ExportScheduledTasksToXLS: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}

	/**
	 * Loads every parameter row whose scheduled_task_id equals id, inside a transaction that is
	 * committed after the query. A null or closed session raises HibernateException. That
	 * exception, and any HibernateException from the query, is rethrown to the caller. The finally
	 * block closes the session if it is still open, on success and on failure.
	 */
	private static List<ScheduledTasksParametersTable> getListOfParams(long id)
	{
		log.trace("************ getListOfParams(id=" + String.valueOf(id) + ") ************");
		List<ScheduledTasksParametersTable> result = null;
		Session session = null;
		Transaction transaction = null;

		try
		{
			session = HibernateUtil.getSession();
			if (session == null
					|| ! session.isOpen())
				throw new HibernateException("Sesja jest null lub zamknieta!");
			transaction = session.beginTransaction();
			result = session
					.createQuery("from ScheduledTasksParametersTable where scheduled_task_id=:ident")
					.setParameter("ident", id)
					.list();
			transaction.commit();
			return result;
		}
		catch (HibernateException e)
		{
			throw e;
		}
		finally
		{
			if (session != null && session.isOpen())
			{
				session.close();
			}
		}
	}

	/**
	 * Insertion sort into a new list, ascending by getParameter_position. Each element goes before
	 * the first already-placed element with a strictly greater position, so equal positions keep
	 * their input order. Nulls are skipped. Example: positions 2, 0, 2, 1 build [2], then [0, 2],
	 * then [0, 2, 2], then [0, 1, 2, 2], with the two 2s in input order.
	 */
	private static List<ScheduledTasksParametersTable> sortParams(List<ScheduledTasksParametersTable> params) throws Exception
	{
		List<ScheduledTasksParametersTable> sortedParams = new ArrayList<ScheduledTasksParametersTable>();

		int paramPos = 0;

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
			}
			else
			{
				boolean bAdded = false;

				for(int i=0 ; i<sortedParams.size() ; i++)
				{
					ScheduledTasksParametersTable sortedParam = sortedParams.get(i);
					int sortedParamPos = sortedParam.getParameter_position();

					if(paramPos < sortedParamPos)
					{
						sortedParams.add(i,oneParam);
						bAdded = true;
						break;
					}
				}

				// No placed element had a greater position, so this one goes to the end.
				if(!bAdded)
				{
					sortedParams.add(oneParam);
				}
			}
		}

		return sortedParams;
	}
}
