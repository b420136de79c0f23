/*
 * Deletes closed workflow processes of one process definition whose finish time falls in a range,
 * walking the range in fixed minute windows under a time budget. It then moves the stored start
 * date of the matching scheduled task forward so the next run resumes there. DeleteProcesses sets
 * the range end to now minus a number of days, while DeleteProcessesBetweenDates takes the end as
 * a parameter. Both validate, call ExecuteDeleteProcesses and then rewrite the task parameter.
 * ExecuteDeleteProcesses finds each window's processes with createSearch or a direct SQL query,
 * deletes them in one Shark transaction per window, and cleans up after each commit.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTasksMethods;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.talrarex.util.workflowData.ProcessData;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * The task methods run synchronously and report through the progress field. progress is the only
 * instance field the methods write; date formats, sessions and connections are created per call
 * inside the helpers.
 */
@Deprecated(since = "4.2", forRemoval = true)
public class DeleteFinishedProcesses extends AbstractAdvancedTask {

	/**
	 * Detailed log with stack traces; most failures are also written to the inherited taskLog.
	 */
	public Logger log = Logger.getLogger(DeleteFinishedProcesses.class);

	/**
	 * Set by the running task at fixed milestones and read through getProgress: 0.1, 0.6 and 1 for
	 * DeleteProcesses, and 0, 0.2, 0.7 and 1 for DeleteProcessesBetweenDates. volatile makes each
	 * write visible to a reader on another thread.
	 */
	private volatile double progress = Double.valueOf(0);

	@Override
	public Double getProgress() {
		// Boxes the current value; after a finished run it stays at 1 until the next run writes
		// its first milestone.
		return progress;
	}
	
	/**
	 * Zadanie zaplanowane - usuwanie wszystkich procesow o podanym identyfikatorze definicji, ktore zakonczyly sie pomiedzy data
	 * podana w drugim parametrze a data wyznaczona podana liczba dni wstecz od "teraz".
	 * Wyszukiwanie odbywa sie przez wyszukiwarke zaawansowana w przedzialach jednominutowych.
	 * 
	 * Parametry:
	 * @param sProcessDefId - identyfikator definicji procesu
	 * @param sFinishDateFrom - poczatkowa data wyszukiwania zakonczonych procesow w formacie "yyyy-MM-dd HH:mm:ss"
	 * @param sDaysBeforeNow - ilosc dni od "teraz" wstecz dla okreslenia czasu koncowego wyszukiwania
	 * @param sAllClosedStates - jesli TRUE: usunie procesy ze wszystkimi zakonczonymi stanami (completed, aborted, terminated) dla podanej definicji procesu.
	 * 							 Jesli FALSE: usunie tylko procesy ze stanem oznaczajacym zakonczony sukcesem (completed) dla podanej definicji procesu.
	 * @param sWhenFinish - maksymalny dostepny czas na wykonanie zadania zaplanowanego (format: hh:mm:ss), przeliczany na sekundy.
	 * 							Wartosci minut i sekund wieksze niz 59 sa ograniczane do 59. Przy niepoprawnej wartosci przyjmowana jest jedna godzina.
	 */
	@AdvancedTask(name = "DeleteFinishedProcesses", description = "DeleteFinishedProcesses_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void DeleteProcesses(
			@TaskParam(name = "advancedTask.paramName.processDefId", description = "advancedTask.paramDesc.processDefIdDFP") String sProcessDefId,
			@TaskParam(name = "advancedTask.paramName.finishDateFrom", description = "advancedTask.paramDesc.finishDateFrom") String sFinishDateFrom,
			@TaskParam(name = "advancedTask.paramName.daysBeforeNow", description = "advancedTask.paramDesc.daysBeforeNow") String sDaysBeforeNow,
			@TaskParam(name = "advancedTask.paramName.allClosedStates", description = "advancedTask.paramDesc.allClosedStates") String sAllClosedStates,
			@TaskParam(name = "advancedTask.paramName.whenFinish", description = "advancedTask.paramDesc.whenFinish") String sWhenFinish) {
		// The scheduler entry point fixes the search mode to the advanced search (withIdx TRUE)
		// and the window length to one minute. It then delegates to the seven-argument overload,
		// which does all validation and the parameter rewrite.
		log.info("************************ DeleteProcesses(sProcessDefId="+sProcessDefId+", sFinishDateFrom="+sFinishDateFrom+", sDaysBeforeNow="+sDaysBeforeNow+", sAllClosedStates="+sAllClosedStates+", sWhenFinish="+sWhenFinish+") *************************");
		String withIdx = "TRUE";
		String minuteIntervals = "1";
		
		DeleteProcesses(sProcessDefId, sFinishDateFrom, sDaysBeforeNow, sAllClosedStates, sWhenFinish, withIdx, minuteIntervals);
	}
	
	
	/**
	 * Zadanie zaplanowane - usuwanie wszystkich procesow o podanym identyfikatorze definicji, ktore zakonczyly sie pomiedzy data
	 * podana w drugim parametrze a data wyznaczona podana liczba dni wstecz od "teraz". Po zakonczeniu parametr z data poczatkowa
	 * zadania zaplanowanego jest ustawiany na czas ostatniego poprawnego usuwania.
	 * 
	 * Parametry:
	 * @param sProcessDefId - identyfikator definicji procesu
	 * @param sFinishDateFrom - data rozpoczecia wyszukiwania procesow w formacie "yyyy-MM-dd HH:mm:ss"
	 * @param sDaysBeforeNow - ilosc dni od "teraz" wstecz dla okreslenia czasu koncowego wyszukiwania
	 * @param sAllClosedStates - TRUE - usuniecie procesow z okreslonym identyfikatorem definicji procesu ze wszystkimi zakonczonymi stanami (completed, aborted, terminated),
	 * 							 FALSE - usuniecie tylko procesow ze stanem oznaczajacym zakonczony sukcesem (completed).
	 * @param sWhenFinish - maksymalny dostepny czas (format: hh:mm:ss), przeliczany na sekundy.
	 * 							Wartosci minut i sekund wieksze niz 59 sa ograniczane do 59. Przy niepoprawnej wartosci przyjmowana jest jedna godzina.
	 * @param withIdx - TRUE - wyszukiwanie procesow do usuniecia przez wyszukiwarke zaawansowana, FALSE - wyszukiwanie bezposrednim zapytaniem sql
	 * do tabeli procesow.
	 * @param minuteIntervals - parametr okreslajacy przedzial czasowy w minutach dla jednorazowego wyszukiwania procesow.
	 */
	public void DeleteProcesses(
			String sProcessDefId,
			String sFinishDateFrom,
			String sDaysBeforeNow,
			String sAllClosedStates,
			String sWhenFinish,
			String withIdx,
			String minuteIntervals) {
		
		// Flow: validate the day count, the start date and the window length, compute the end
		// date, delete, then rewrite the stored start date. A validation failure throws
		// CUFException, which the outer catch only logs, so neither the deletion nor the parameter
		// rewrite happens.
		log.info("************************ DeleteProcesses(sProcessDefId="+sProcessDefId+", sFinishDateFrom="+sFinishDateFrom+", sDaysBeforeNow="+sDaysBeforeNow+", sAllClosedStates="+sAllClosedStates+", sWhenFinish="+sWhenFinish+", withIdx="+withIdx+", minuteIntervals="+minuteIntervals+") *************************");
		
		// startTime is also the reference for the time budget inside ExecuteDeleteProcesses, so
		// time spent here on validation counts against sWhenFinish.
		long startTime = (new Date()).getTime();
		// lastValueOfParam picks the scheduled-task parameter to rewrite: only a stored start date
		// equal to this run's start is replaced. lastCorrectDeleteTime keeps the start unchanged
		// if deletion never runs.
		String lastValueOfParam = sFinishDateFrom;
		String lastCorrectDeleteTime = sFinishDateFrom;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int iMinuteIntervals = 1;
		
		progress=0.1;
		
		try {
					
			int iDaysBeforeNow = 0;        
			
			try {
				// Null, blank and non-integer text all fail here and become the CUFException
				// below. Negative values are accepted and put the end date after now.
				iDaysBeforeNow = Integer.valueOf(sDaysBeforeNow);
			}
			catch (Exception e) {
				taskLog.error(e.getMessage());
				throw new CUFException("Niepoprawny format danych trzeciego parametru okreslajacego ilosc dni wstecz. Parametr musi byc wartoscia liczbowa");
			}
			
			try {
				// Only parsing is checked here; the parsed value is discarded and
				// ExecuteDeleteProcesses parses the string again. SimpleDateFormat is lenient by
				// default, so out-of-range fields such as a minute of 75 roll over instead of
				// failing.
				sdf.parse(sFinishDateFrom);
			}
			catch (Exception e) {
				taskLog.error(e.getMessage());
				throw new CUFException("Drugi parametr zadania okreslajacy poczatkowa wyszukiwania ma niepoprawny format. Wymagany format to yyyy-MM-dd HH:mm:ss");
			}
			
			if (Tools.isNullOrEmpty(minuteIntervals)) {				
				throw new CUFException("Nie podano parametru przedzialu minutowego");
			}
			else {
				try {
					// A non-positive value throws CUFException from inside this try. That is not a
					// NumberFormatException, so it passes this catch and reaches the outer
					// CUFException handler.
					iMinuteIntervals = Integer.parseInt(minuteIntervals);
					if (iMinuteIntervals <= 0) {
						throw new CUFException("Parametr przedzialu minutowego musi byc wartoscia dodatnia");
					}
				}
				catch(NumberFormatException e) {
					taskLog.error(e.getMessage());
					throw new CUFException("Parametr przedzialu minutowego musi byc calkowita wartoscia liczbowa");
				}
			}
			
			// The end date is now minus iDaysBeforeNow days at the same clock time; with 30 and a
			// current time of 12:00:00 it is 12:00:00 thirty days earlier. Nothing here checks
			// that it lies after sFinishDateFrom. ExecuteDeleteProcesses rejects an empty range
			// through getTimeDifference and then returns the unchanged start.
			String sCurrentDate = sdf.format(new Date(startTime));  
			String sFinishDateTo = changeDate(sCurrentDate, -1*iDaysBeforeNow, true);	
			
			// Receives the end of the last window that finished before the first error with all
			// its candidates deleted, or sFinishDateFrom if no window qualified. Because the end
			// date follows the clock, later runs keep getting a fresh range to work on.
			lastCorrectDeleteTime = ExecuteDeleteProcesses(sProcessDefId,sFinishDateFrom, sFinishDateTo, sAllClosedStates, sWhenFinish, withIdx, iMinuteIntervals, startTime);
			
			progress=0.6;
			
			try {
				// Finds the scheduled-task row running this method and stores
				// lastCorrectDeleteTime as its start-date parameter. Any failure here, including a
				// HibernateException from getListOfParams, is caught by the inner catch, so the
				// deletions already committed stand even if the rewrite fails.
				List<ScheduledTasksTable> ListOfScheduledTasksTable = ScheduledTasksMethods.getAllScheduledTasks();
				
				
				DeleteFinishedProcesses object = new DeleteFinishedProcesses();
				String thisFunctionName = "";
				// The method name comes from the second stack frame, the frame of the running
				// method. Both overloads share the name DeleteProcesses, so either entry point
				// yields the same task key.
				StackTraceElement[] e = Thread.currentThread().getStackTrace();
				if (e != null && e.length > 1) {
					thisFunctionName = e[1].getMethodName();					
				}
				
				// A fresh instance is used only to read the package and class names. The key is
				// package, simple class name and method name joined with dots, and it is compared
				// case-insensitively with each row's class_name and method_name joined the same
				// way.
				String thisPackageName = object.getClass().getPackage().getName();	        
		        String thisClassName = object.getClass().getName();
		        if (thisClassName.lastIndexOf('.') > 0) {
		        	thisClassName = thisClassName.substring(thisClassName.lastIndexOf('.') + 1);
		        }
				
		        
					
				String thisTask = thisPackageName + "." + thisClassName + "." + thisFunctionName;
				if (ListOfScheduledTasksTable != null) {
					for (ScheduledTasksTable scheduledTasksTable : ListOfScheduledTasksTable) {
						if (scheduledTasksTable != null) {
							String className = scheduledTasksTable.getClass_name();
							String methodName = scheduledTasksTable.getMethod_name();
							
							String task = className + "." + methodName;
							boolean processing = scheduledTasksTable.getIs_processing();
							
							// Only rows for which getIs_processing is true and whose key matches
							// are considered; all other rows are passed over.
							if (processing == true && thisTask.equalsIgnoreCase(task)) {
								long taskId = scheduledTasksTable.getId();
								List<ScheduledTasksParametersTable> ListOfParams = getListOfParams(taskId);
								// Rows whose position-0 parameter names a different process
								// definition are skipped, so scheduled entries for different
								// definitions do not overwrite one another's start dates.
								if (!isEntryForProcessDef(ListOfParams, sProcessDefId)) {
									continue;
								}
								if (ListOfParams != null) {
									for (ScheduledTasksParametersTable scheduledTasksParametersTable : ListOfParams) {
										if (scheduledTasksParametersTable != null) {
											int pos = scheduledTasksParametersTable.getParameter_position();
											String value = scheduledTasksParametersTable.getParameter_value();
										
											// Position 1 holds the start date. It is replaced only
											// while its stored value still equals this run's start
											// (ignoring case), and only the first such parameter
											// is changed. Example: a run that started from a value
											// ending in 10:00:00 and completed windows through
											// 10:45:00 writes the value ending in 10:45:00, and
											// the next run starts there.
											if (value != null && value.equalsIgnoreCase(lastValueOfParam) && pos == 1) {
												scheduledTasksParametersTable.setParameter_value(lastCorrectDeleteTime);
												ScheduledTasksMethods.changeScheduledTaskParameter(scheduledTasksParametersTable);
												log.info("Zmieniono parametr wykonywania zadania zaplanowanego DeleteProcesses. Parametr od kiedy szukac zakonczone procesy zmieniony na czas ostatniego poprawnego usuwania: " + lastCorrectDeleteTime); 
												break;
											}
										}
										
									}
								}
								// Stops after the first matching task that is marked as
								// processing and is for this process definition. Other scheduled
								// entries for the same method keep their parameters.
								break;
							}
						}					
					}
				}
			}
			catch (Exception e) {
				// Errors in the rewrite are only logged; the method still sets progress to 1 and
				// logs the duration below.
				taskLog.error(e.getMessage());
				log.error(e.getMessage(),e);
			}
		}
		catch (CUFException cufe) {
			// CUFException marks an expected validation or lookup problem and is logged as a
			// warning; any other exception is logged with its stack trace. In both cases the
			// method returns normally.
			taskLog.error(cufe.getMessage());
			log.warn(cufe.getMessage());
		}
		catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}	
		// The duration is measured from startTime however the run ended.
		long stopTime = (new Date()).getTime();
		progress=1;
		log.info("Czas wykonywania zadania zaplanowanego DeleteProcesses: " + CUFTools.plannedTaskDuration(stopTime-startTime));
	}
	
	/**
	 * Zadanie zaplanowane - usuwanie wszystkich procesow o podanym identyfikatorze definicji, ktore zakonczyly sie w przedziale pomiedzy podanymi datami.
	 * Wyszukiwanie odbywa sie przez wyszukiwarke zaawansowana w przedzialach jednominutowych.
	 * 
	 * Parametry:
	 * @param sProcessDefId - identyfikator definicji procesu
	 * @param sFinishDateFrom - poczatkowa data wyszukiwania zakonczonych procesow w formacie "yyyy-MM-dd HH:mm:ss"
	 * @param sFinishDateTo - koncowa data wyszukiwania zakonczonych procesow w formacie "yyyy-MM-dd HH:mm:ss"
	 * @param sAllClosedStates - jesli TRUE: usunie procesy ze wszystkimi zakonczonymi stanami (completed, aborted, terminated) dla podanej definicji procesu.
	 * 							 Jesli FALSE: usunie tylko procesy ze stanem oznaczajacym zakonczony sukcesem (completed) dla podanej definicji procesu.
	 * @param sWhenFinish - maksymalny dostepny czas na wykonanie zadania zaplanowanego (format: hh:mm:ss), przeliczany na sekundy.
	 *                       Wartosci minut i sekund wieksze niz 59 sa ograniczane do 59. Przy niepoprawnej wartosci przyjmowana jest jedna godzina.
	 */
	@AdvancedTask(name = "DeleteProcessesBetweenDates", description = "DeleteProcessesBetweenDates_desc", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void DeleteProcessesBetweenDates(
			@TaskParam(name = "advancedTask.paramName.processDefId", description = "advancedTask.paramDesc.processDefIdDFP") String sProcessDefId,
			@TaskParam(name = "advancedTask.paramName.finishDateFrom", description = "advancedTask.paramDesc.finishDateFrom") String sFinishDateFrom,
			@TaskParam(name = "advancedTask.paramName.finishDateTo", description = "advancedTask.paramDesc.finishDateTo") String sFinishDateTo,
			@TaskParam(name = "advancedTask.paramName.allClosedStates", description = "advancedTask.paramDesc.allClosedStates") String sAllClosedStates,
			@TaskParam(name = "advancedTask.paramName.whenFinish", description = "advancedTask.paramDesc.whenFinish") String sWhenFinish) {
		// Like DeleteProcesses, this entry point forces the advanced search and one-minute
		// windows, then delegates to the seven-argument overload.
		log.info("************************ DeleteProcessesBetweenDates(sProcessDefId="+sProcessDefId+", sFinishDateFrom="+sFinishDateFrom+", sFinishDateTo="+sFinishDateTo+", sAllClosedStates="+sAllClosedStates+", sWhenFinish="+sWhenFinish+" ) *************************");
		String withIdx = "TRUE";
		String minuteIntervals = "1";
		
		DeleteProcessesBetweenDates(sProcessDefId, sFinishDateFrom, sFinishDateTo, sAllClosedStates, sWhenFinish, withIdx, minuteIntervals);
	}
	
	/**
	 * Zadanie zaplanowane - usuwanie wszystkich procesow o podanym identyfikatorze definicji, ktore zakonczyly sie w przedziale pomiedzy podanymi datami.
	 * Po zakonczeniu parametr z data poczatkowa zadania zaplanowanego jest ustawiany na czas ostatniego poprawnego usuwania.
	 * 
	 * Parametry:
	 * @param sProcessDefId - identyfikator definicji procesu
	 * @param sFinishDateFrom - poczatkowa data wyszukiwania zakonczonych procesow w formacie "yyyy-MM-dd HH:mm:ss"
	 * @param sFinishDateTo - koncowa data wyszukiwania zakonczonych procesow w formacie "yyyy-MM-dd HH:mm:ss"
	 * @param sAllClosedStates - TRUE - usuniecie procesow z okreslonym identyfikatorem definicji procesu ze wszystkimi zakonczonymi stanami (completed, aborted, terminated),
	 * 							 FALSE - usuniecie tylko procesow ze stanem oznaczajacym zakonczony sukcesem (completed).
	 * @param sWhenFinish - maksymalny dostepny czas (format: hh:mm:ss), przeliczany na sekundy.
	 * 							Wartosci minut i sekund wieksze niz 59 sa ograniczane do 59. Przy niepoprawnej wartosci przyjmowana jest jedna godzina.
	 * @param withIdx - TRUE - wyszukiwanie procesow do usuniecia przez wyszukiwarke zaawansowana, FALSE - wyszukiwanie bezposrednim zapytaniem sql
	 * do tabeli procesow.
	 * @param minuteIntervals - parametr okreslajacy przedzial czasowy w minutach dla jednorazowego wyszukiwania procesow.
	 */
	public void DeleteProcessesBetweenDates(
			String sProcessDefId,
			String sFinishDateFrom,
			String sFinishDateTo,
			String sAllClosedStates,
			String sWhenFinish,
			String withIdx,
			String minuteIntervals) {
		
		// Flow: parse both dates, validate the window length against the range, delete, then
		// rewrite the stored start date of the matching scheduled task. Any validation error skips
		// both the deletion and the rewrite.
		log.info("************************ DeleteProcessesBetweenDates(sProcessDefId="+sProcessDefId+", sFinishDateFrom="+sFinishDateFrom+", sFinishDateTo="+sFinishDateTo+", sAllClosedStates="+sAllClosedStates+", sWhenFinish="+sWhenFinish+", withIdx="+withIdx+", minuteIntervals="+minuteIntervals+") *************************");
		
		// startTime also starts the budget clock used in ExecuteDeleteProcesses.
		long startTime = (new Date()).getTime();
		progress=0;
		
		
		String lastCorrectDeleteTime = sFinishDateFrom;
		String lastValueOfParam = sFinishDateFrom;
		int iMinuteIntervals = 1;
		
		try {
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    
			// Both dates must parse with the pattern yyyy-MM-dd HH:mm:ss. A ParseException is not
			// a CUFException, so it reaches the generic catch and is logged with a stack trace.
			Date dateFrom = sdf.parse(sFinishDateFrom);
		    Date dateTo = sdf.parse(sFinishDateTo);
		    
		    if (dateFrom == null || dateTo == null) {
		    	throw new CUFException("Niepoprawny format dat w parametrach zadania zaplanowanego");
		    }
		    
		    if (Tools.isNullOrEmpty(minuteIntervals)) {				
				throw new CUFException("Nie podano parametru przedzialu minutowego");
			}
			else {
				try {
					iMinuteIntervals = Integer.parseInt(minuteIntervals);
					if (iMinuteIntervals <= 0) {
						throw new CUFException("Parametr przedzialu minutowego musi byc wartoscia dodatnia");
					}
				}
				catch(NumberFormatException e) {
					taskLog.error(e.getMessage());
					throw new CUFException("Parametr przedzialu minutowego musi byc calkowita wartoscia liczbowa");
				}
			}
		    
		    Long timeFrom = dateFrom.getTime();
		    Long timeTo = dateTo.getTime();
		    

		    Long durationCheck = new Long(-1L);
		    // Window length in milliseconds, e.g. 5 minutes give 300,000 ms.
		    Long minuteIntervalsInMillis = new Long(iMinuteIntervals*60*1000);
		    
		    if (timeFrom != null && timeTo != null) {
		    	durationCheck = (timeTo.longValue() - timeFrom.longValue());
		    }
		    
		    
		    
		    
		    // Both checks run before any deletion. Example: 10:00:00 to 10:30:00 is 1,800,000 ms;
		    // a 60-minute window (3,600,000 ms) is rejected, while a 30-minute window equals the
		    // range and runs as one window. A remaining range shorter than one window is also
		    // rejected, e.g. 30 s left with one-minute windows.
		    if (durationCheck <= 0) {
		    	throw new CUFException("Data koncowa wyszukiwania jest wczesniejsza lub taka sama jak data poczatkowa. Sprawdz parametry zadania");
		    }
		    else {
		    	
		    	if (minuteIntervalsInMillis > durationCheck) {
		    		throw new CUFException("Przedzial minutowy jest dluzszy niz przedzial czasowy okreslony za pomoca dat");
		    	}
		    }
		    
		    
		    progress=0.2;
		    
		    // The end date here is a fixed parameter. Once the stored start has been moved up to
		    // sFinishDateTo, later runs fail the duration check above and change nothing.
		    lastCorrectDeleteTime = ExecuteDeleteProcesses(sProcessDefId,sFinishDateFrom, sFinishDateTo, sAllClosedStates, sWhenFinish, withIdx, iMinuteIntervals, startTime);
		    
		    progress=0.7;
		    
		    try {
				List<ScheduledTasksTable> ListOfScheduledTasksTable = ScheduledTasksMethods.getAllScheduledTasks();
				
				
				DeleteFinishedProcesses object = new DeleteFinishedProcesses();
				String thisFunctionName = "";
				// Resolves to DeleteProcessesBetweenDates, the name both overloads share, so the
				// key is the same for either entry point.
				StackTraceElement[] e = Thread.currentThread().getStackTrace();
				if (e != null && e.length > 1) {
					thisFunctionName = e[1].getMethodName();					
				}
				
				String thisPackageName = object.getClass().getPackage().getName();	        
		        String thisClassName = object.getClass().getName();
		        if (thisClassName.lastIndexOf('.') > 0) {
		        	thisClassName = thisClassName.substring(thisClassName.lastIndexOf('.') + 1);
		        }
				
		        
					
				String thisTask = thisPackageName + "." + thisClassName + "." + thisFunctionName;
				if (ListOfScheduledTasksTable != null) {
					for (ScheduledTasksTable scheduledTasksTable : ListOfScheduledTasksTable) {
						if (scheduledTasksTable != null) {
							String className = scheduledTasksTable.getClass_name();
							String methodName = scheduledTasksTable.getMethod_name();
							// Rows without a class or method name are skipped before the key is
							// built.
							if (Tools.isNullOrEmpty(className) || Tools.isNullOrEmpty(methodName)) {
								continue;
							}
							String task = className + "." + methodName;
							boolean processing = scheduledTasksTable.getIs_processing();
							
							if (processing == true && thisTask.equalsIgnoreCase(task)) {
								long taskId = scheduledTasksTable.getId();
								List<ScheduledTasksParametersTable> ListOfParams = getListOfParams(taskId);
								if (!isEntryForProcessDef(ListOfParams, sProcessDefId)) {
									continue;
								}
								if (ListOfParams != null) {
									for (ScheduledTasksParametersTable scheduledTasksParametersTable : ListOfParams) {
										if (scheduledTasksParametersTable != null) {
											int pos = scheduledTasksParametersTable.getParameter_position();
											String value = scheduledTasksParametersTable.getParameter_value();
										
											if (value != null && value.equalsIgnoreCase(lastValueOfParam) && pos == 1) {
												scheduledTasksParametersTable.setParameter_value(lastCorrectDeleteTime);
												ScheduledTasksMethods.changeScheduledTaskParameter(scheduledTasksParametersTable);
												log.info("Zmieniono parametr wykonywania zadania zaplanowanego DeleteProcessesBetweenDates. Parametr od kiedy szukac zakonczone procesy zmieniony na czas ostatniego poprawnego usuwania: " + lastCorrectDeleteTime); 
												break;
											}
										}
										
									}
								}
								// Only the first matching row for this process definition is
								// updated.
								break;
							}
						}					
					}
				}
			}
			catch (Exception e) {
				taskLog.error(e.getMessage());
				log.error(e.getMessage(),e);
			}
		    
			
		}
		catch (CUFException cufe) {
			// Validation problems are logged as warnings and no exception leaves the method.
			taskLog.error(cufe.getMessage());
			log.warn(cufe.getMessage());
		}
		catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}
		long stopTime = (new Date()).getTime();
		progress = 1;
		log.info("Czas wykonywania zadania zaplanowanego DeleteProcessesBetweenDates: " + CUFTools.plannedTaskDuration(stopTime-startTime));
	}
	
	
	private String ExecuteDeleteProcesses(
			String sProcessDefId,
			String sFinishDateFrom,
			String sFinishDateTo,
			String sAllClosedStates,
			String sWhenFinish,
			String withIdx,
			int iMinuteIntervals,
			long startTime) {
		
		// Core loop shared by both tasks. It checks the definition, derives the number of windows
		// and the time budget, then for each window searches, deletes in one transaction, commits
		// and cleans up. It returns the end of the last window whose candidates were all deleted
		// before any error occurred; on an exception it returns the value reached so far.
		log.info("************************ ExecuteDeleteProcesses(sProcessDefId="+sProcessDefId+", sFinishDateFrom="+sFinishDateFrom+", sFinishDateTo="+sFinishDateTo+", sAllClosedStates="+sAllClosedStates+", sWhenFinish="+sWhenFinish+", withIdx="+withIdx+", iMinuteIntervals="+iMinuteIntervals+", startTime="+String.valueOf(startTime)+") *************************");
		
		SharkTransaction st = null;
		
		// Fetched outside the try, so a failure to obtain the admin interface propagates to the
		// calling task's generic catch, which then also skips the parameter rewrite.
		AdminMisc adminMisc = Shark.getInstance().getAdminInterface()
				.getAdminMisc();
		
		// Budget in seconds. Before the loop starts, -1 is replaced by the parsed sWhenFinish, or
		// by 3600 when parsing fails.
		Long lWhenFinish = new Long(-1L);
		int howManyProcessesDeleted = 0;
		int oneCommitDeleted = 0;
		// errorDuringDeleting is never reset, so after the first failure no later window can
		// advance lastCorrectDeleteTime. The resume point therefore stays before the failed
		// window.
		boolean errorDuringDeleting = false;
		boolean bWithIdx = true;
		String lastCorrectDeleteTime = sFinishDateFrom;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dControlDate = null;
		
		
		try {
					
			// dControlDate is the hard end of the range, and every window end is clipped to it.
			dControlDate = sdf.parse(sFinishDateTo);
			
			ProcessData processData = new ProcessData();
			Map<String, String> processDefIdsAndNamesMap = processData.getProcessDefIdsNames();
			
			// The definition id must be one of the keys returned by ProcessData, compared
			// case-sensitively. A null or empty map ends the run with a CUFException.
			if (processDefIdsAndNamesMap != null && processDefIdsAndNamesMap.size() != 0)	{
				Iterator<String> processDefIdIterator = processDefIdsAndNamesMap.keySet().iterator();
				
				
				boolean bProcDefIdExists = false;
				
				while(processDefIdIterator.hasNext()) {
					String oneProcDefId = processDefIdIterator.next();
					if (oneProcDefId.equals(sProcessDefId)) {
						bProcDefIdExists = true;
						break;
					}
				}				
				
				if(bProcDefIdExists == false) {
					throw new CUFException("W systemie nie istnieje proces o identyfikatorze definicji " + sProcessDefId );
				}
				else {
					
					WorkflowProcess wp = null;
					org.enhydra.shark.xpdl.elements.Package pack = null;
					HashMap<String, String> hmAdSearchVar = new HashMap<String, String>();					
					List<AdvanceSearchResult> processes = null;
					
					// The XPDL package and process are looked up through the Shark package
					// manager, and wp is passed to every advanced search.
					pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sProcessDefId);
					wp = pack.getWorkflowProcess(sProcessDefId);
					if(wp != null) {
						log.info("Proces o identyfikatorze definicji " + sProcessDefId + " istnieje");
						
						// Number of windows. Example: 10:00:00 to 10:05:30 with 2-minute windows
						// is 330 s, rounded up to 6 minutes, and 6 / 2 gives 3 windows.
						int iIntervals = getTimeDifference(sFinishDateFrom, sFinishDateTo, iMinuteIntervals);
						
						if (iIntervals <= 0) {
							throw new CUFException("Data zakonczenia wyszukiania zakonczonych procesow jest wczesniejsza lub taka sama jak data rozpoczecia wyszukiwania");
						}
						else {
							
							
							try {
								// Converts hh:mm:ss into seconds. Example: 01:30:75 gives 3600 +
								// 1800 + 59 = 5459 s because the seconds are clamped; hours are
								// never clamped. Empty parts count as 0, so ::30 gives 30 s. With
								// fewer than three parts a slot stays unset, and with more than
								// three the array overflows; both throw and fall back to 3600 s,
								// as a null value does.
								String[] whenFinishSplit = sWhenFinish.split(":");
								Long[] whenFinishSplitValues = new Long[3];
								int counterForTable = 0;
								for (String oneTime : whenFinishSplit) {	
									if (Tools.isNullOrEmpty(oneTime)) {
										oneTime = "0";
									}
									Long value = Long.valueOf(oneTime);
									if (counterForTable != 0 && value > 59L) {
										whenFinishSplitValues[counterForTable] = new Long(59L); 
									}
									else {
										whenFinishSplitValues[counterForTable] = value;
									}
									counterForTable++;															
								}
								lWhenFinish = 3600L * whenFinishSplitValues[0] + 60L * whenFinishSplitValues[1] + whenFinishSplitValues[2];
							}
							catch(Exception e) {
								taskLog.error(e.getMessage());
								lWhenFinish = new Long(3600L);
								log.error(e.getMessage(),e);
							}
							
							// Boolean.parseBoolean accepts only true, in any letter case. Any
							// other non-empty value selects the direct SQL search, while null or
							// empty keeps the advanced search.
							if (Tools.isNullOrEmpty(withIdx) == false) {
								bWithIdx = Boolean.parseBoolean(withIdx);
							}
							
							boolean bContinue = true;
							log.info("Zakonczone procesy wyszukiwane miedzy datami: od " + sFinishDateFrom + " do " + sFinishDateTo);
							log.info("Liczba przedzialow czasowych: " + iIntervals);
							// A budget of 0 still searches the first window and deletes at most
							// one process, because time is checked only after each candidate and
							// after each window.
							log.info("Przyblizony maksymalny czas trwania zadania zaplanowanego: " + CUFTools.plannedTaskDuration(1000*lWhenFinish));
							// The first window's end is start plus the window length, clipped to
							// the end date. Later windows shift both ends by the same amount.
							String sActualFinishDateTo = changeDate(sFinishDateFrom, iMinuteIntervals, false);
							if (sdf.parse(sActualFinishDateTo).after(dControlDate)) {
								sActualFinishDateTo = sFinishDateTo;
							}
							// procDefId stays fixed, while procStateSelect and procFinish are
							// overwritten before every search, so the same map is reused across
							// windows.
							hmAdSearchVar.put("procDefId", sProcessDefId);
							
							// Each pass handles one window from sFinishDateFrom to
							// sActualFinishDateTo. Per-window state (transaction, counter, found
							// list and index tables) is reset at the top so nothing carries over
							// from the previous window.
							while (iIntervals > 0 && bContinue == true) {
								st = null;
								oneCommitDeleted = 0;	
								processes = null;
								// Maps each process deleted in this window to its index table
								// name, which may be null; the map is used only after the commit
								// succeeds.
								HashMap<String, String> deletedIndexTables = new HashMap<String, String>();
								hmAdSearchVar.put("procStateSelect", "closed.completed");								
								hmAdSearchVar.put("procFinish", sFinishDateFrom + ";" + sActualFinishDateTo);
								
								log.info("Trwa wyszukiwanie procesow zakonczonych od " + sFinishDateFrom + " do " + sActualFinishDateTo + " o identyfikatorze definicji " + sProcessDefId);
								
								// The advanced search runs once for completed processes. When
								// sAllClosedStates is TRUE in any case it runs again for
								// terminated and aborted ones, appending the results. An exception
								// from createSearch is not caught in this loop: it ends the whole
								// run through the outer catch, which returns the resume point
								// reached so far.
								if(bWithIdx == true) {									
									processes = createSearch(hmAdSearchVar, wp);									
																	
									if(sAllClosedStates.equalsIgnoreCase("TRUE")) {	
										hmAdSearchVar.put("procStateSelect", "closed.terminated");
										List<AdvanceSearchResult> processesTerminated = createSearch(hmAdSearchVar, wp);										
										if (processesTerminated != null && processesTerminated.size() > 0) {
											if(processes == null) {
												processes = new ArrayList<AdvanceSearchResult>();
											}
											for (AdvanceSearchResult oneTerminatedProcess : processesTerminated) {
												processes.add(oneTerminatedProcess);
											}
										}
										
										hmAdSearchVar.put("procStateSelect", "closed.aborted");
										List<AdvanceSearchResult> processesAborted = createSearch(hmAdSearchVar, wp);										
										if (processesAborted != null && processesAborted.size() > 0) {
											if(processes == null) {
												processes = new ArrayList<AdvanceSearchResult>();
											}
											for (AdvanceSearchResult oneAbortedProcess : processesAborted) {
												processes.add(oneAbortedProcess);
											}
										}
									}
									// Merging up to three searches can list a process more than
									// once, so duplicates are dropped by process id; an empty
									// merge becomes null.
									processes = eliminateDuplicateProcesses(processes); 
								}
								else {	
								//zapytanie sql wyszukujace zakonczone procesy	
									
									Connection con = null;
									
									// Reads process ids directly from the Shark processes table
									// joined to its definitions. The conditions added below filter
									// by state code and by laststatetime within the window.
									String query= "SELECT proctab.id as processid from processes as proctab " +
											"JOIN processdefinitions as procdeftab ON (procdeftab.objectid=proctab.processdefinition) " +
											"where procdeftab.processdefinitionid = '" + sProcessDefId + "'";
									ArrayList<HashMap<String, String>> results = null;
									
									try {
										con = InternalDataBase.connect();
										
										if (con != null) {
											// With TRUE three state codes are accepted; otherwise
											// only the one code that also appears first in that
											// list.
											if(sAllClosedStates.equalsIgnoreCase("TRUE")) {
												query = query + " AND (proctab.state=1000006 " +
														"OR proctab.state=1000008 " +
														"OR proctab.state=1000010)";
											}
											else {
												query = query + " AND proctab.state=1000006";
											}				
											
											// The window bounds are parsed in the JVM default time
											// zone and compared as epoch milliseconds with
											// laststatetime. Both bounds are inclusive.
											Date d1 = sdf.parse(sFinishDateFrom);
											Date d2 = sdf.parse(sActualFinishDateTo);
											Long time1 = d1.getTime();
											Long time2 = d2.getTime();
											query = query + " AND proctab.laststatetime >= " + time1.toString() + " AND proctab.laststatetime <= " + time2.toString();
											results = InternalDataBase.executeQuery(con, query);
											
											// Only the process id is filled into each result,
											// since deletion needs nothing else. A query returning
											// no rows leaves processes null.
											if (results != null && results.size() > 0) {														
												processes = new ArrayList<AdvanceSearchResult>();											
												for (HashMap<String, String> oneProcess : results) {
													String oneProcessId = oneProcess.get("processid");
													AdvanceSearchResult advanceSearchResult = new AdvanceSearchResult();
													advanceSearchResult.setProcessId(oneProcessId);
													processes.add(advanceSearchResult);		
												}
											}
										}
										else {
											log.warn("Brak polaczenia z wewnetrzna baza danych");
										}
									}
									catch (Exception e) {
										taskLog.error(e.getMessage());
										log.error(e.getMessage(),e);
										// A failed query marks the run as failed, so neither this
										// window nor any later one moves the resume point.
										errorDuringDeleting = true;
									}
									finally {
										// The connection is released whether or not the query
										// succeeded.
										InternalDataBase.distconnect(con);
									}
								}
								
								// A search that finds nothing leaves processes null, which counts
								// as an empty window at the resume check below. An error in the
								// direct SQL search marks the run as failed instead.
								if (processes != null && processes.size() > 0) {
									log.info("Znaleziono " + processes.size() + " procesow zakonczonych od " + sFinishDateFrom + " do " + sActualFinishDateTo + " o identyfikatorze definicji " + sProcessDefId);
									ExecutionAdministration ea = null;
									
									try {												
										// One Shark transaction is opened per non-empty window,
										// and all deletions of the window are committed together
										// below. If it cannot be created, st stays null and every
										// candidate in this window is logged as not deleted.
										st = Shark.getInstance().createTransaction();										
									} catch (Throwable e) {
										taskLog.error(e.getMessage());
										log.error(e.getMessage(),e);
										try {
											Shark.getInstance().emptyCaches(st);
										} catch (Exception e1) {
											taskLog.error(e1.getMessage());
											log.error(e1.getMessage(),e1);
										}
										try {
											st.rollback();
										} catch (Exception e1) {
											taskLog.error(e1.getMessage());
											log.error(e1.getMessage(),e1);
										}
									}
									
									//polaczenie z interfejsem administracyjnym jako domyslny administrator
									try {
										// The administrator name comes from the Shark property
										// DEFAULT_ADMINISTRATOR_USERNAME with double quotes
										// removed, and the connection is made inside the window's
										// transaction. If an exception occurs before ea is
										// assigned, ea stays null and no candidate of the window
										// is deleted. If connect itself fails, ea is already set
										// and deletion is still attempted.
										String username = Shark.getInstance().getProperties()
												.getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
										ea = Shark.getInstance().getAdminInterface()
												.getExecutionAdministration();
										ea.connect(st, username, null, "KlientTestowy", null);
									} catch (Exception e) {
										taskLog.error(e.getMessage());
										log.error(e.getMessage(),e);
									}
									
									
									// Candidates are deleted one at a time. A failure on one is
									// logged and marks the run as failed, and the loop goes on to
									// the next.
									for(int i=0; i<processes.size(); i++) {
										try {
											AdvanceSearchResult advanceSearchResult = processes.get(i);			
											if (advanceSearchResult != null) {
												String processId = advanceSearchResult.getProcessId();
												
												if (st != null && ea != null && Tools.isNullOrEmpty(processId) != true) {
													// The creation time is used only in log lines; the
													// placeholder is printed when it cannot be read.
													String sProcessCreateTime = "'brak danych'";
													Long processCreateTime = null;	
													try {
														
														try {
															processCreateTime = adminMisc.getProcessCreatedTime(st, processId);
														} catch (BaseException e1) {
															taskLog.error(e1.getMessage());															
														}
														if (processCreateTime != null) {
															sProcessCreateTime = sdf
																	.format(new Date(
																			processCreateTime.longValue()));
														}
														
														// The index table is read before the Shark process is
														// deleted. Activity statuses and index rows are removed
														// only after the window's commit. If the index cleanup
														// fails, only a log line is written and the process
														// still counts as deleted.
														String sIndecesTable = getProcessIndexTable(ea, adminMisc, processId);
														ea.deleteClosedProcess(st, processId);
														// Recorded only after deleteClosedProcess returns,
														// so the post-commit cleanup touches only processes
														// deleted in this transaction.
														deletedIndexTables.put(processId, sIndecesTable);
														howManyProcessesDeleted++;
														oneCommitDeleted++;
														log.info("Proces o identyfikatorze " + processId + " utworzony "
																+ sProcessCreateTime + " zostal usuniety");
													}
													catch (Exception e) {
														taskLog.error(e.getMessage());
														log.info("Proces o identyfikatorze " + processId + " utworzony "
																+ sProcessCreateTime + " nie zostal usuniety. Wystapil blad usuwania");
														log.error(e.getMessage(),e);
														errorDuringDeleting = true;
													}	
												}												
												else {													
													// Reached when the transaction or the admin
													// interface is missing, or the id is empty. Each
													// such candidate marks the run as failed.
													log.info("Proces o identyfikatorze " + processId + " nie zostanie usuniety. Brak uprawnien administratorskich");
													errorDuringDeleting = true;
												}
											}
											
											// The budget is checked after every candidate,
											// including null entries. Example with a 3600 s
											// budget: at 3599.9 s stillHasTime truncates to 3599
											// and the loop goes on; at 3600.0 s it stops and
											// leaves the rest of the window for the next run.
											long currentTimeInternal = (new Date()).getTime();
											boolean bStillHasTimeInternal = stillHasTime(lWhenFinish, currentTimeInternal - startTime);
											
											if (bStillHasTimeInternal == false) {
												bContinue = false;
												break;
											}
										}
										catch (Exception ex) {
											taskLog.error(ex.getMessage());
											log.error(ex.getMessage(),ex);
										}
										
									}
								}
								
								// The commit runs for every window that opened a transaction, even
								// if nothing was deleted. Activity statuses and index rows are
								// removed only after it succeeds, so a failed commit leaves both
								// untouched.
								try {
									if (st != null) {
										if (oneCommitDeleted > 0) {
											log.info("Komitowanie transakcji");
										}
										st.commit();
										if (oneCommitDeleted > 0 ) {
											log.info("W transakcji usunieto " + oneCommitDeleted + " procesow");
										}
										for (Map.Entry<String, String> deleted : deletedIndexTables.entrySet()) {
											try {
												// A failure removing activity statuses is logged and
												// does not stop the index-row cleanup for the same
												// process.
												ActivityStatusManagerExtended.removeAllActivitiesStatusesForProcess(deleted.getKey());
											} catch (Exception e) {
												taskLog.error(e.getMessage());
												log.error(e.getMessage(),e);
											}
											//kasowanie danych procesu z tabel indeksow
											if (deleted.getValue() != null && deleteProcessVariableValuesFromDB(deleted.getValue(), deleted.getKey())) {
												log.info("Wartosci zmiennych procesu o identyfikatorze " + deleted.getKey() + " zostaly usuniete");
											}
											else {
												log.info("Blad podczas usuwania wartosci zmiennych procesu o identyfikatorze " + deleted.getKey());
											}
										}
										
									}
								} catch (Throwable e) {
									// Any Throwable from this block marks the run as failed. The
									// caches are then emptied and the transaction rolled back,
									// each step guarded separately.
									taskLog.error(e.getMessage());
									log.error(e.getMessage(),e);
									errorDuringDeleting = true;
									try {
										Shark.getInstance().emptyCaches(st);
									} catch (Exception e1) {
										taskLog.error(e1.getMessage());
										log.error(e1.getMessage(),e1);
									}
									try {
										if (st != null)
											st.rollback();
									} catch (Exception e1) {
										taskLog.error(e1.getMessage());
										log.error(e1.getMessage(),e1);
									}
								} finally {
									// The transaction is released through
									// SharkFunctions.ClearSharkTransaction whether it was
									// committed or rolled back.
									try {
										if (st != null)
											SharkFunctions
													.ClearSharkTransaction(st);
									} catch (Exception e) {
										taskLog.error(e.getMessage());
										log.error(e.getMessage(),e);
									}
								}
								
								
								// The resume point moves to this window's end only if no error has
								// occurred so far in this run and the window either had no
								// candidates or had all of them deleted. Example: 10 candidates
								// and the budget runs out after 4 deletions; 4 differs from 10, so
								// the resume point stays at the previous window end and the next
								// run searches this window again, finding the remaining 6.
								if ((processes == null && errorDuringDeleting == false) || ((processes != null && (oneCommitDeleted == processes.size()) && errorDuringDeleting == false))) {
									lastCorrectDeleteTime = sActualFinishDateTo;
								}
								
								
								// The window counter is decremented only while time remains.
								// Running out of time ends the loop without shifting the window.
								long currentTimeExternal = (new Date()).getTime();
								boolean bStillHasTimeExternal = stillHasTime(lWhenFinish, currentTimeExternal - startTime);
								
								if (bStillHasTimeExternal == true) {									
									iIntervals = iIntervals - 1;
									
									if (iIntervals > 0) {
										// Both ends move by the window length. Continuing the
										// 10:00:00 to 10:05:30 example with 2-minute windows, the
										// next windows are 10:02 to 10:04 and then 10:04 to 10:06,
										// whose end is clipped to 10:05:30.
										sFinishDateFrom = changeDate(sFinishDateFrom, iMinuteIntervals, false);
										sActualFinishDateTo = changeDate(sActualFinishDateTo, iMinuteIntervals, false);
										
										
										//kontrola przekraczania koncowej daty wyszukiwania
										Date dActualControlDate = sdf.parse(sActualFinishDateTo);
										if (dActualControlDate.after(dControlDate) == true) {
											sActualFinishDateTo = sFinishDateTo;
											log.warn("Przedzial minutowy spowodowal przekroczenie koncowej daty wyszukiwania procesow (data " + sActualFinishDateTo + ". Ustawiono date koncowa na " + sFinishDateTo);
										}
									}
								}
								else {
									bContinue = false;
								}
							}	
							
							// The window logged is always the last one processed, because the
							// window is shifted only when another pass follows.
							taskLog.info("Calkowita ilosc usunietych procesow: " + howManyProcessesDeleted);
							taskLog.info("Ostatni weryfikowany przedzial czasowy poszukiwania zakonczonych procesow: od " + sFinishDateFrom + " do " + sActualFinishDateTo);
							log.info("Calkowita ilosc usunietych procesow: " + howManyProcessesDeleted);
							log.info("Ostatni weryfikowany przedzial czasowy poszukiwania zakonczonych procesow: od " + sFinishDateFrom + " do " + sActualFinishDateTo);
						}
					}
					else {
						throw new CUFException("Proces o identyfikatorze definicji " + sProcessDefId + " nie istnieje");
					}
				}
			}
			else {
				throw new CUFException("Brak identyfikatorow definicji procesow w systemie");
			}			
		}
		catch (CUFException cufe) {
			// Expected problems, such as an unknown definition or an empty range, are logged as
			// warnings. In every case the method returns lastCorrectDeleteTime instead of
			// throwing.
			taskLog.error(cufe.getMessage());
			log.warn(cufe.getMessage());
		}
		catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}
		
		return lastCorrectDeleteTime;
		
	}
	
	/**
	 * Whether the task's first parameter (position 0) is the given process definition id.
	 */
	private boolean isEntryForProcessDef(List<ScheduledTasksParametersTable> params, String sProcessDefId) {
		// Only the first parameter with position 0 is checked. A task without one, or a null id,
		// never matches.
		if (params != null) {
			for (ScheduledTasksParametersTable param : params) {
				if (param != null && param.getParameter_position() == 0) {
					return sProcessDefId != null && sProcessDefId.equals(param.getParameter_value());
				}
			}
		}
		return false;
	}
	
	private List<ScheduledTasksParametersTable> getListOfParams(long id) {
		// Loads all parameters of one scheduled task in a short Hibernate transaction, and the
		// session is closed on every path. A null or closed session, or any HibernateException, is
		// logged and rethrown, so the caller abandons the rewrite.
		log.trace("************ getListOfParams(id="+String.valueOf(id)+") ************");
		List<ScheduledTasksParametersTable> result = null;
		Session session = null;
		Transaction transaction = null;
		try {			
			session = HibernateUtil.getSession();

			if (session == null || !session.isOpen()) {
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			transaction = session.beginTransaction();

			// The list is read in full before commit and close, so the session is already closed
			// when the caller edits the entities. Changes are saved through
			// ScheduledTasksMethods.changeScheduledTaskParameter rather than through this session.
			result = session.createQuery("from ScheduledTasksParametersTable where scheduled_task_id=:ident").setParameter(
					"ident", id).list();
			transaction.commit();
		} catch (HibernateException e) {
			taskLog.error(e.getMessage());
			throw e;
		} finally {
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
		return result;
	}
	
	private List<AdvanceSearchResult> eliminateDuplicateProcesses(List<AdvanceSearchResult> processes) {
		// Keeps the first occurrence of each process id in the original order, comparing ids
		// case-insensitively. Null entries are dropped and entries with an empty id are always
		// kept. Returns null for null or empty input, and on an exception whatever list was built
		// so far. Each item is compared with every kept item, so the cost grows with the square of
		// the count.
		log.trace("************ eliminateDuplicateProcesses(List<AdvanceSearchResult>) ************");
		List<AdvanceSearchResult> newProcesses = null;
		
		try {
			
			if (processes != null && processes.size() > 0) {
				log.info("Eliminowanie duplikatow procesow");
				newProcesses = new ArrayList<AdvanceSearchResult>();			
				for(AdvanceSearchResult asr : processes) {
					if (asr != null) {
						boolean bAdd = true;
						if (newProcesses.size() == 0) {
							newProcesses.add(asr);
						}
						else {
							String asrProcessId = asr.getProcessId();
							for(AdvanceSearchResult newASR : newProcesses) {
								if (newASR != null) {
									String newASRProcessId = newASR.getProcessId();
									if (Tools.isNullOrEmpty(asrProcessId) == false && Tools.isNullOrEmpty(newASRProcessId) == false) {
										if (asrProcessId.equalsIgnoreCase(newASRProcessId) == true) {
											bAdd = false;
											break;
										}
									}
								}
							}
							if (bAdd == true) {
								newProcesses.add(asr);
							}
						}
					}
				}				
			}
		} 
		catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}
		
		return newProcesses;		
	}
	
	private boolean stillHasTime(Long lWhenFinish, Long duration) {
		// Truncates the elapsed milliseconds to whole seconds and returns true only while that is
		// strictly below the budget. A null argument or an exception gives false.
		log.trace("************ stillHasTime(lWhenFinish="+lWhenFinish+", duration="+duration+") ************");
		boolean res = false;		
		
		try {
			Long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
				
						
			if (lWhenFinish != null && duration != null && seconds < lWhenFinish) {
				res = true;
			}
		}
		catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}
		
		return res;
		
	}
	private List<AdvanceSearchResult> createSearch(HashMap<String, String> hmAdSearchVar, WorkflowProcess wp) throws Exception {
		// Builds the twenty-slot criteria array the advanced search expects and runs it for the
		// definition, state and finish range given in hmAdSearchVar.
		log.trace("************ createSearch(HashMap<String, String>, WorkflowProcess) ************");
		
	    I18N oMessage = new I18N();
	    HashMap<String, String> hmNameProcVar = new HashMap<String, String>();
	    HashMap<String, Integer> hmIdxVariables = new HashMap<String, Integer>();
	    AdvanceVariableForm[] searchVariableTab = null;
	    ArrayList<AdvanceSearchResult> alResult = null;
	    DBManagement dbm = new DBManagement();
	    Vector vCountQuery = new Vector();
	    Set set = null;
	    Iterator iter = null;
	    
	    // Display labels for each criterion key, resolved through I18N; the slot each key fills
	    // comes from hmIdxVariables. Both maps must hold the same keys and the indices must cover
	    // 0 to size-1, otherwise the lookup below fails or a slot stays null.
	    hmNameProcVar.put("procDefId", oMessage.getString("n_a"));
        hmNameProcVar.put("processType", oMessage.getString("Typ_procesu"));
        hmNameProcVar.put("procName", oMessage.getString("Nazwa_procesu"));
        hmNameProcVar.put("procDescr", oMessage.getString("Opis_procesu"));
        hmNameProcVar.put("procInitiator", oMessage.getString("Inicjator"));
        hmNameProcVar.put("procStateSelect", oMessage.getString("Status_procesu"));
        hmNameProcVar.put("realizationPercent", oMessage.getString("Procent_realizacji"));
        hmNameProcVar.put("procStart", oMessage.getString("Data_rozpoczecia"));
        hmNameProcVar.put("procFinish", oMessage.getString("Data_zakonczenia"));
        hmNameProcVar.put("processDeadline", oMessage.getString("Przekroczenie_terminu_w_dn"));
        hmNameProcVar.put("taskName", oMessage.getString("Nazwa_zadania"));
        hmNameProcVar.put("taskStateSelect", oMessage.getString("Status_zadania"));
        hmNameProcVar.put("taskUser", oMessage.getString("Uzytkownik"));
        hmNameProcVar.put("taskStart", oMessage.getString("Data_rozpoczecia"));
        hmNameProcVar.put("taskFinish", oMessage.getString("Data_zakonczenia"));
        hmNameProcVar.put("taskDeadline", oMessage.getString("Przekroczenie_terminu_zadania_w_dn"));
        hmNameProcVar.put("onlyActiveTask", oMessage.getString("Tylko_zadania_do_wykonania"));
        hmNameProcVar.put("onlyLoggedUserTask", oMessage.getString("Tylko_moje_zadania"));
        hmNameProcVar.put("taskDeadlineName", oMessage.getString("Nazwa_terminu_ostatecznego"));
        hmNameProcVar.put("resultsInOneRow", oMessage.getString("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu"));
        
        hmIdxVariables.put("processType", 0);
        hmIdxVariables.put("procName", 1);
        hmIdxVariables.put("procDescr", 2);
        hmIdxVariables.put("procInitiator", 3);
        hmIdxVariables.put("procStateSelect", 4);
        hmIdxVariables.put("realizationPercent", 5);
        hmIdxVariables.put("procStart", 6);
        hmIdxVariables.put("procFinish", 7);
        hmIdxVariables.put("processDeadline", 8);
        hmIdxVariables.put("taskName", 9);
        hmIdxVariables.put("taskStateSelect", 10);
        hmIdxVariables.put("taskUser", 11);
        hmIdxVariables.put("taskStart", 12);
        hmIdxVariables.put("taskFinish", 13);
        hmIdxVariables.put("taskDeadline", 14);
        hmIdxVariables.put("onlyActiveTask", 15);
        hmIdxVariables.put("onlyLoggedUserTask", 16);
        hmIdxVariables.put("procDefId", 17);
        hmIdxVariables.put("taskDeadlineName", 18);
        hmIdxVariables.put("resultsInOneRow",19);
        
        
        try
        {
          // procDefId is required; without it an exception is thrown and reaches the caller
          // through the rethrow below.
          if(!hmAdSearchVar.containsKey("procDefId"))
          {
            throw new Exception("Nie podano procDefid ");
          }
          
          // The array size equals the number of labels, so each key fills exactly one slot by its
          // index.
          searchVariableTab = new AdvanceVariableForm[hmNameProcVar.size()];
          set = hmNameProcVar.entrySet();
          iter = set.iterator();
          
          
          while (iter.hasNext()) 
          {
            Map.Entry n = (Map.Entry) iter.next();
            String VarId = (String) n.getKey();
            int VarIdx = hmIdxVariables.get(VarId).intValue();
            String VarName = (String) n.getValue();
            searchVariableTab[VarIdx] = new AdvanceVariableForm();
            
            // Keys present in hmAdSearchVar become active criteria carrying their values. All
            // other keys are sent inactive with an empty value, so in this class's calls only the
            // definition, state and finish range restrict the result.
            if (hmAdSearchVar.containsKey(VarId)) {
            	
            	if (VarId.equalsIgnoreCase("procFinish")) {	            	
	            	// procFinish is expected as "from;to". A value without ';' throws, and
	            	// createSearch then rethrows the exception.
	            	String[] sDates = hmAdSearchVar.get(VarId).split(";");
	            	searchVariableTab[VarIdx].setName(VarId);
	            	searchVariableTab[VarIdx].setActive("on");
	            	searchVariableTab[VarIdx].setViewname(VarName);
	            	// The text before ';' becomes the lower bound in value and the text after it
	            	// the upper bound in value2, for example the 10:00:00 and 10:02:00 ends of a
	            	// window.
	            	searchVariableTab[VarIdx].setValue(sDates[0]);
	            	searchVariableTab[VarIdx].setValue2(sDates[1]);
            	}
            	else {
            		searchVariableTab[VarIdx].setName(VarId);
            		searchVariableTab[VarIdx].setActive("on");
            		searchVariableTab[VarIdx].setViewname(VarName);
            		searchVariableTab[VarIdx].setValue(hmAdSearchVar.get(VarId));
            	}
            }
            else 
            {
              searchVariableTab[VarIdx].setName(VarId);
              searchVariableTab[VarIdx].setViewname(VarName);
              searchVariableTab[VarIdx].setValue("");
            }
          }
      
          // The search runs as "admin". Any failure is logged and the exception is
          // propagated.
          alResult = dbm.AdavanceProcessSearch(searchVariableTab, "admin", 0, 0, 0,
                  null, vCountQuery, false);
          
        }
        catch (Exception tex) {
        	// Logged at info level with the stack trace, then rethrown unchanged.
        	taskLog.error(tex.getMessage());
          log.info("Blad w funkcji createSearch " + tex.getMessage(),tex);
          throw tex;
        }
		
		return alResult;
	}
	
	private String changeDate(String sFinishDateFrom, int timeCount, boolean bIsDay) {
		// Adds timeCount days when bIsDay is true, or minutes otherwise, to a yyyy-MM-dd HH:mm:ss
		// string and formats the result back; negative counts move backwards. Example: 10:59:00
		// plus 2 minutes gives 11:01:00, rolling the date when needed. On a parse failure the
		// empty string is returned, so the caller's next parse fails.
		log.trace("************ changeDate(sFinishDateFrom="+sFinishDateFrom+", timeCount="+String.valueOf(timeCount)+", bIsDay="+String.valueOf(bIsDay)+") ************");
		
		String sFinishDateTo = "";
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date d1 = sdf.parse(sFinishDateFrom);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(d1);
			
			if (bIsDay == true) {
				calendar.add(Calendar.DATE, timeCount);				
			}
			else {
				calendar.add(Calendar.MINUTE, timeCount);	
			}
			
			Date result = calendar.getTime();
			sFinishDateTo = sdf.format(result);
		}
		catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}
		
		return sFinishDateTo;
	}
	
	private boolean deleteProcessVariableValuesFromDB(String sIndecesTable, String sProcessId) {
		// Returns true once the delete statement executes without an exception, whether or not any
		// row matched. Returns false for an empty process id, when no open connection is
		// available, or on failure.
		log.trace("************ deleteProcessVariableValuesFromDB(sIndecesTable="+sIndecesTable+", sProcessId="+sProcessId+") ************");
		
		boolean bRet = false;
		
		if (Tools.isNullOrEmpty(sProcessId) == false) {
			try {
				// Removes the process's rows from the index table of its process type, read by
				// getProcessIndexTable before the process was deleted.
				String sQuerry = "delete from " + sIndecesTable + " where processId = '" + sProcessId +"'";
				Connection con = null;
	 			Statement st = null;
	 			
	 			try {
					
					// The statement and the connection are released in the finally block even
					// after a failed execute.
					con = InternalDataBase.connect();
					if (con != null && con.isClosed() == false) {
						st = con.createStatement();
						st.execute(sQuerry);
						bRet = true;
					}					
				}
				catch(Exception e){
					taskLog.error(e.getMessage());
					log.error(e.getMessage(),e);
				}
	    		
	    		finally{
	    					    			    			
	    			if(st != null){
	    				try{
	    					st.close();
	    				}
	    				catch(SQLException sqle){
	    					taskLog.error(sqle.getMessage());
	    					log.error(sqle.getMessage(),sqle);
	    				}
	    			}
	    			    			
	    			InternalDataBase.distconnect(con);			
	    		}
			}
			catch (Exception e) {
				taskLog.error(e.getMessage());
				log.error(e.getMessage(),e);
			}
		}
		else {
			bRet = false;
		}
		
		return bRet;	
	}
	
	
	private String getProcessIndexTable(ExecutionAdministration ea, AdminMisc am, String sProcessId) {
		// The WfProcess's manager name gives the process definition id through AdminMisc, and
		// DBManagement maps that id to the index table. Returns null on any failure, which later
		// makes the index-row cleanup skip this process.
		try {
			WfProcess wfProcess = ea.getProcess(sProcessId);
			return new DBManagement().GetProcessTypesTable(am.getProcessMgrProcDefId(wfProcess.manager().name()));
		}
		catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
			return null;
		}
	}
	
	// liczba przedzialow minutowych pomiedzy datami, zaokraglona w gore; -1 gdy przedzial jest pusty lub daty sa niepoprawne
	private int getTimeDifference(String sFinishDateFrom, String sLastFinishDate, int iMinutesIntervals) {
		// Example: 10:00:00 to 10:05:30 with 2-minute windows is 330,000 ms, 330 s and 5.5
		// minutes, rounded up to 6, and 6 / 2 gives 3 windows. With 4-minute windows, 6 / 4 = 1.5
		// rounds up to 2.
		log.trace("************ getTimeDifference(sFinishDateFrom="+sFinishDateFrom+", sLastFinishDate="+sLastFinishDate+", iMinutesIntervals="+String.valueOf(iMinutesIntervals)+") ************");
		
		int iIntervals = -1;
		
		try {			

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			Date d1 = sdf.parse(sFinishDateFrom);
			Date d2 = sdf.parse(sLastFinishDate);
			Long time1 = d1.getTime();
			Long time2 = d2.getTime();
			Long duration = time2-time1;
						
			// Seconds are rounded up to whole minutes before dividing, so 61 s count as 2 minutes.
			// With 1-minute windows that gives 2 windows, and the second is clipped to the end
			// date.
			if (duration > 0) {
				long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
				double tempMinutes = Double.valueOf(String.valueOf(seconds)) / new Double(60L);
				tempMinutes = Math.ceil(tempMinutes);
				long minutes = Math.round(tempMinutes);
			
				if (minutes > 0) {
					String sIntervals = String.valueOf(minutes);
					String sMinutesIntervals = String.valueOf(iMinutesIntervals);
					double tempIntervals = Double.valueOf(sIntervals)/Double.valueOf(sMinutesIntervals);
					tempIntervals = Math.ceil(tempIntervals);
					iIntervals = (int)Math.round(tempIntervals);					
				}
			}
		}
		
		catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}
		
		return iIntervals;
		
		
	}
}
