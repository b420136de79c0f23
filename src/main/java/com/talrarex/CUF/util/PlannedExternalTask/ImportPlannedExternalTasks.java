/*
 * Imports scheduled tasks and their parameters from the "Zadania zaplanowane" sheet of an .xls
 * workbook. Each row that has a task name is checked, saved through
 * ScheduledTasksMethods.addScheduledTask and, if active, given a timer. Each later row with a
 * parameter type and value adds one parameter to the task last saved, so the row order in the
 * sheet matters. addParameterForScheduledTask compares the declared parameter count with the
 * method's overloads before storing each parameter. If a parameter fails, the whole task is
 * deleted and the following parameter rows are skipped until the next task row.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.scheduledTasks.ScheduledTasksMethods;
import com.talrarex.util.Tools;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.ScheduledTasks;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;

@Deprecated(since = "4.2", forRemoval = true)
public class ImportPlannedExternalTasks extends AbstractAdvancedTask {
	
	public static Logger log = Logger.getLogger(ImportPlannedExternalTasks.class);
	
	/**
	 * Task rows and parameter rows share the local variables below across loop iterations, so a
	 * parameter row always belongs to the nearest task row above it.
	 */
	@AdvancedTask(
			name = "ImportScheduledTasksFromXLS",
			description = "ImportScheduledTasksFromXLS_desc",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N
	)
	public void ImportScheduledTasksFromXLS(@TaskParam(name = "pathXls", description = "pathXls_desc")String sXLSPath) {
		log.info("************ ImportScheduledTasksFromXLS(sXLSPath=" + sXLSPath + ") ************");
		long startTime = new Date().getTime();
		
		File xls = null; //plik xls
		WorkbookSettings wbs = null; //ustawienia pliku
		Workbook workbook = null; //plik xls
		// Maps each header text in row 0 to its column index, so the columns may appear in any
		// order among the first twelve.
		HashMap<String, Integer> header = new HashMap<String, Integer>();
		// Cleared whenever a task row fails validation or a parameter fails, so the parameter rows
		// after that task are ignored until a new task row sets it again.
		boolean bContinue = true; //czy dodawac parametry do biezacego zadania
		// Carry the last task's name, class, method and declared parameter count into the
		// parameter rows that follow it.
		String helpTaskName = ""; //zmienna pomocnicza
		String helpClassName = "";
		String helpMethodName = "";
		String helpNumberOfParams = "";
		// Stays at -1 until addScheduledTask returns an id; -1 also marks a failed insert.
		long taskId = -1;
		int actualParamNr = 0;
		// Both run dates must match this pattern exactly, including milliseconds, or parsing fails
		// and the row is rejected.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		try {
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath); //konwersja slashy
			
			// Only a lowercase or an uppercase extension passes; a mixed-case suffix such as "Xls"
			// is rejected.
			if( !sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS") ) {
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath + " nie odnosi sie do pliku xls");
			}
							
			xls = new File(sXLSPath);
			if(xls == null || !xls.exists()) {
				throw new CUFException("Plik xls nie istnieje w lokalizacji " + sXLSPath);
			}
			wbs = new WorkbookSettings();
			wbs.setEncoding("ISO-8859-2");
			workbook = Workbook.getWorkbook(xls, wbs);
			
			Sheet sheet = workbook.getSheet("Zadania zaplanowane");
			if( sheet == null) {
				throw new CUFException("Brak arkusza Zadania zaplanowane w pliku xls w lokalizacji " + sXLSPath );
			}
			
			// Only columns 0 to 11 are read as headers, so any column after the twelfth is never
			// looked up.
			for (int i=0; i < 12; i++) {
				
				String cell = sheet.getCell(i, 0).getContents();
				header.put(cell, i);
			}
			log.info("Poprawne rozpoznanie arkusza z zadaniami zaplanowanymi");

			//import zadan zaplanowanych
			for (int i=1; i < sheet.getRows(); i++) {
				
				// A CUFException skips only this row; the loop continues with the next row.
				try {
					// If a header text is missing from row 0, header.get returns null and unboxing
					// it throws, which the generic per-row catch logs.
					String taskName = sheet.getCell(header.get("Nazwa zadania"), i ).getContents(); 
					String taskDescr = sheet.getCell(header.get("Opis"), i ).getContents(); 
					String className = sheet.getCell(header.get("Klasa"), i ).getContents();
					String methodName = sheet.getCell(header.get("Metoda"), i ).getContents(); 
					String isActive = sheet.getCell(header.get("Aktywne"), i ).getContents();
					boolean bIsActive = false;
					String periodAmount = sheet.getCell(header.get("Okres - ilość"), i ).getContents();
					long lPeriodAmount = new Long(-1);
					String periodUnit = sheet.getCell(header.get("Okres - jednostka"), i ).getContents();
					Long lPeriod = null;
					String firstRun = sheet.getCell(header.get("Data pierwszego uruchomienia"), i ).getContents();
					Date dFirstRun = null;
					String nextRun = sheet.getCell(header.get("Data następnego uruchomienia"), i ).getContents();
					Date dNextRun = null;
					String numberOfParams = sheet.getCell(header.get("Liczba parametrów"), i ).getContents();
					String parameterType = sheet.getCell(header.get("Typ parametru"), i ).getContents();
					String parameterValue = sheet.getCell(header.get("Wartość parametru"), i ).getContents();
					
					// A non-empty task name starts a new task; the parameter counter restarts at
					// zero and the previous task id is dropped.
					if(!Tools.isNullOrEmpty(taskName)) {
						taskId = -1;
						actualParamNr = 0;
						//1. taskName
						helpTaskName = taskName;
						//taskDescr nie wymagane
						//2. className
						if(Tools.isNullOrEmpty(className)) {
							// Each validation failure clears bContinue before throwing, so the
							// parameter rows under a rejected task cannot attach to the previous
							// task.
							bContinue = false;
							throw new CUFException("Nie podano klasy dla zadania zaplanowanego o nazwie " + taskName);
						}
						helpClassName = className;
						//3. methodName
						if(Tools.isNullOrEmpty(methodName)) {
							bContinue = false;
							throw new CUFException("Nie podano metody dla zadania zaplanowanego o nazwie " + taskName);
						}
						helpMethodName = methodName;
						//4. isActive domyslnie brak
						if(isActive != null && isActive.equalsIgnoreCase("tak")) {
							bIsActive = true;
						}
						//5. nextRunDate czy wymagane - wymagane dla Active (ponizej)
						//6. period/periodAmount/periodUnit czy podano wszystkie te dane
						if (bIsActive && Tools.isNullOrEmpty(nextRun)) {
							bContinue = false;
							throw new CUFException("Zadanie zaplanowane o nazwie " + taskName + " jest zadaniem aktywnym, nalezy wiec zdefiniowac dla niego date nastepnego uruchomienia");
						}
						if (Tools.isNullOrEmpty(periodAmount) || Tools.isNullOrEmpty(periodUnit)) {
							bContinue = false;
							throw new CUFException("Nie podano wszystkich danych odnosnie okresu uruchamiania zadania zaplanowanego o nazwie " + taskName);
						}
						// The amount must parse as a long and be greater than zero; both failures
						// reject the row.
						try {
							lPeriodAmount = Long.parseLong(periodAmount);
							if(lPeriodAmount <= 0) {
								bContinue = false;
								throw new CUFException("Pole Okres - ilość dla zadania zaplanowanego o nazwie " + taskName + " nie zawiera oczekiwanej wartosci dodatniej");
							}
						}catch (NumberFormatException e) {
							bContinue = false;
							throw new CUFException("Pole Okres - ilość dla zadania zaplanowanego o nazwie " + taskName + " nie zawiera wartosci liczbowej");
						}
						//wyliczenie okresu wg jednostki, domyslnie jeden dzien
						if ( periodUnit.compareToIgnoreCase("minuty") == 0) {
							lPeriod = lPeriodAmount*1000*60;
						}
						else if ( periodUnit.compareToIgnoreCase("godziny") == 0) {
							lPeriod = lPeriodAmount*1000*3600;
						}
						else if ( periodUnit.compareToIgnoreCase("dni") == 0) {
							// Example: amount 2 with unit "dni" gives 2*1000*3600*24 = 172800000
							// ms. Unit names are compared without regard to case.
							lPeriod = lPeriodAmount*1000*3600*24;
						}
						else if ( periodUnit.compareToIgnoreCase("miesiące") == 0) {
							// A month is counted as a fixed 30 days.
							lPeriod = lPeriodAmount*1000*3600*24*30;
						}
						else {
							// Any unrecognised unit falls back to one day and ignores the amount
							// entirely.
							lPeriod = 1000*60*60*24L;
						}
						//7. firstRun
						if(Tools.isNullOrEmpty(firstRun)) {
							bContinue = false;
							throw new CUFException("Nie podano daty pierwszego uruchomienia dla zadania zaplanowanego o nazwie " + taskName);
						}
						try {
							// The first run date is always required, while the next run date is
							// required only for active tasks.
							dFirstRun = sdf.parse(firstRun);
						}catch(ParseException e) { //jesli niepoprawny format
							bContinue = false;
							throw new CUFException("Data pierwszego uruchomienia dla zadania zaplanowanego o nazwie " + taskName + " ma niepoprawny format");
						}
						//8. nextRun
						if( !Tools.isNullOrEmpty(nextRun)) { //jesli jest podana to parsuj ja
							try {
								dNextRun = sdf.parse(nextRun);
							}catch(ParseException e) { //jesli niepoprawny format
								bContinue = false;
								throw new CUFException("Data nastepnego uruchomienia dla zadania zaplanowanego o nazwie " + taskName + " ma niepoprawny format");
							}
						}
						//9. liczba parametrow oraz wartoscLiczbowa
						if(Tools.isNullOrEmpty(numberOfParams)) {
							bContinue = false;
							throw new CUFException("Nie podano ilosci parametrow dla zadania zaplanowanego o nazwie " + taskName);
						}
						try {
							// The count is only checked here; it is kept as text and parsed again
							// in addParameterForScheduledTask.
							int no = Integer.parseInt(numberOfParams);
							if(no < 0) { //jesli liczba ujemna
								bContinue = false;
								throw new CUFException("Ilosc parametrow dla zadania zaplanowanego o nazwie " + taskName + " nie przyjmuje oczekiwanej wartosci nieujemnej");
							}
						}
						catch(NumberFormatException e) {
							bContinue = false;
							throw new CUFException ("Ilosc parametrow dla zadania zaplanowanego o nazwie " + taskName + " nie przyjmuje wartosci liczbowej");
						}
						helpNumberOfParams = numberOfParams;
						//10. parameterType i value zostanie to sprawdzone w petli

						//jak nie wywalilo bledu to dodajemy zadanie
						taskId = ScheduledTasksMethods.addScheduledTask(taskName, taskDescr, bIsActive, className, 
								methodName, dFirstRun, dNextRun, null, lPeriod);
						// The timer is created only for an active task that was actually stored.
						if(bIsActive && taskId != -1) {
							ScheduledTasks.createScheduledTaskTimer(taskId);
						}
						if(taskId == -1) {
							bContinue = false;
							throw new CUFException("Blad podczas dodawania do systemu zadania zaplanowanego o nazwie " + taskName);
						}
						// Set only after a successful insert, which lets the parameter rows below
						// attach to this task.
						bContinue = true;

						log.info("Poprawnie dodano do systemu zadanie zaplanowane o nazwie " + taskName);
					}
					// Runs on task rows too, so a task row can carry the task's first parameter in
					// the same line.
					if(bContinue && !Tools.isNullOrEmpty(parameterType) && !Tools.isNullOrEmpty(parameterValue)) {
						//jesli bylo zadanie i uzupelniono kolejny parametr
						try {
							boolean res = addParameterForScheduledTask(taskId, parameterValue, parameterType, actualParamNr, helpClassName, helpMethodName, helpNumberOfParams);
							if(!res) {
								throw new Exception("Nie dodano parametru");
							}
							// Advances only after a parameter is stored, so parameter positions
							// stay contiguous from zero.
							actualParamNr++;
						}catch (Exception e) {
							//wylapujemy tutaj wyjatek pochodzacy z metody addParameterForScheduledTask
							log.warn(e.getMessage());
							log.info("Usuwanie zadania zaplanowanego o nazwie " + helpTaskName);
							// One bad parameter removes the whole task, including any parameters
							// already added to it.
							ScheduledTasksMethods.deleteScheduledTasksById(taskId);
							bContinue = false;
						}
					}
					
				} catch(CUFException e) {
					log.warn(e.getMessage());
				} catch (Exception e) {
					// Errors other than CUFException also go to taskLog, while validation messages
					// only reach the class logger.
					taskLog.error(e.getMessage());
					log.error(e.getMessage(), e);
				}
			}
			log.info("Zakonczono import zadan zaplanowanych");
		
		} catch(CUFException e) {
			log.warn(e.getMessage());
		} catch(Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		// Runs after both catch blocks, so the workbook is closed whether the import succeeded or
		// failed.
		if(workbook != null) {
			workbook.close();
		}
		
		long stopTime = new Date().getTime();
		// Elapsed time covers the whole import, including the rows that failed.
		log.info("Czas wykonywania zadania zaplanowanego ImportScheduledTasksFromXLS: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
	
	/**
	 * Returns false when no overload of the method has exactly sMethodOverride parameters, and
	 * throws when actualParamNr goes past the last position; in either case the caller deletes the
	 * task. sMethodOverride holds the declared parameter count as text.
	 */
	private static boolean addParameterForScheduledTask(Long scheduledTaskId, String sParameter, String sParameterType, 
			int actualParamNr, String sClassName, String sMethodName, String sMethodOverride) throws CUFException, Exception {
		log.trace("************ addParameterForScheduledTask(scheduledTaskId=" + scheduledTaskId + ", sParameter="
				+ sParameter + ", sParameterType=" + sParameterType + ", actualParamNr=" + String.valueOf(actualParamNr)
				+ ", sClassName=" + sClassName + ", sMethodName=" + sMethodName + ", sMethodOverride=" + sMethodOverride
				+ ") ************");
		
		boolean res = false;
		ArrayList<String[]> allMethodParametersTypes = null;
		PlusClassLoader plusClassLoader = new PlusClassLoader();
		
		try {
				// One String array per overload of the method, each holding that overload's
				// parameter types.
				allMethodParametersTypes = plusClassLoader.getClassMethodParametersTypes(sClassName, sMethodName);
				int howManyParams = Integer.valueOf(sMethodOverride);
				
				boolean equalParams = false;
				// Only the number of parameters is compared, not their types, so any overload with
				// the right count passes.
				for (String[] oneTable : allMethodParametersTypes) {
					
					if (howManyParams == oneTable.length) {
						
						equalParams = true;
						break;
					}
				}
				
				if(equalParams) {
					// Example: with a declared count of 2, positions 0 and 1 are stored, and a
					// third parameter row (actualParamNr 2 > 1) throws.
					if(actualParamNr > howManyParams - 1) {
						throw new Exception("Zbyt wiele argumentow dla podanej funkcji. Sprawdz plik xls");
					}
					// The type column must hold a class name that PlusClassLoader can resolve, or
					// an exception propagates to the caller.
					Class<?> parameterType = plusClassLoader.forName(sParameterType);
					ScheduledTasksMethods.addScheduledTaskParameter(scheduledTaskId, parameterType, sParameter, actualParamNr);
					res = true;
					log.info("Dodawanie parametru numer " + (actualParamNr + 1) + " o wartosci " + sParameter);
					
				}
				//zwracamy true jesli dodano parametr lub false jesli zadna wersja metody nie ma tylu parametrow
				return res;
			
		} catch (CUFException e) {
			// Both handlers rethrow unchanged, so every failure reaches the caller's catch, which
			// deletes the task.
			throw e;
		} catch (Exception e) {
			throw e;
		}
		
	}

}
