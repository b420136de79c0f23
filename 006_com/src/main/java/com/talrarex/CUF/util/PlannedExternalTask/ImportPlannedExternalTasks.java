/*
 * Imports scheduled tasks from the "Zadania zaplanowane" sheet of an xls workbook, walking the
 * data rows in order. A row with a task name is validated and stored through
 * ScheduledTasksMethods.addScheduledTask, and gets a timer if it is active. A row with a parameter
 * type and value adds the next parameter to the task stored most recently. taskId, actualParamNr,
 * bContinue and the help* values carry over from row to row, so parameter rows must follow their
 * task row, and a task row's own parameter columns give its first parameter. A failure in one row
 * is logged and the loop moves on to the next row.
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

/**
 * Klasa uruchamiana w systemie za pomocą zadań zaplanowanych, implementuje zadanie
 * importu zadań zaplanowanych do systemu z pliku xls
 */
public class ImportPlannedExternalTasks extends AbstractAdvancedTask {
	public static Logger log = Logger.getLogger(ImportPlannedExternalTasks.class);

	/**
	 * 
	 * Metoda odczytująca z pliku xls dane dotyczące zadań zaplanowanych i dodająca
	 * to zadań do systemu
	 * 
	 * @param sXLSPath - pełna ściezka do pliku xls z danymi
	 */
	@AdvancedTask(
			name = "ImportScheduledTasksFromXLS",
			description = "ImportScheduledTasksFromXLS_desc",
			cancelable = false,
			translator = AdvancedTask.Translator.I18N)
	public void ImportScheduledTasksFromXLS(
			@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) {
		log.info("************ ImportScheduledTasksFromXLS(sXLSPath=" + sXLSPath + ") ************");

		// The start time feeds the duration logged at the end of the method.
		long startTime = (new Date()).getTime();
		File xls = null;
		WorkbookSettings wbs = null;
		Workbook workbook = null;
		// Maps each header text to its column index, so the data columns may appear in any order
		// among the first twelve.
		HashMap<String, Integer> header = new HashMap<String, Integer>();
		// bContinue, taskId, actualParamNr and the help* values outlive a single row: a task row
		// sets them and the parameter rows after it read them.
		boolean bContinue = true;
		String helpTaskName = "";
		String helpClassName = "";
		String helpMethodName = "";
		String helpNumberOfParams = "";
		long taskId = -1;
		int actualParamNr = 0;
		// Both run dates must match this pattern, milliseconds included; any other text fails
		// parsing and rejects the task.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		try {
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);

			// Only the exact suffixes "xls" and "XLS" pass; a mixed-case suffix is rejected.
			if (!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS")) {
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath
						+ " nie odnosi sie do pliku xls");
			} else {
				xls = new File(sXLSPath);

				if (xls == null || !xls.exists()) {
					throw new CUFException("Plik xls nie istnieje w lokalizacji " + sXLSPath);
				}
			}

			wbs = new WorkbookSettings();
			// Cell text is decoded as ISO-8859-2 so that the Polish header names used below match.
			wbs.setEncoding("ISO-8859-2");

			workbook = Workbook.getWorkbook(xls, wbs);
			Sheet sheet = workbook.getSheet("Zadania zaplanowane");

			if (sheet == null) {
				throw new CUFException(
						"Brak arkusza Zadania zaplanowane w pliku xls w lokalizacji " + sXLSPath);
			} else {
				// Only columns 0 to 11 of row 0 are read as headers. A header name not found there
				// makes header.get return null, and the unboxing in the row loop then throws,
				// which the row's generic handler logs.
				for (int i = 0; i < 12; i++) {
					String cell = sheet.getCell(i, 0).getContents();
					header.put(cell, i);
				}

				log.info("Poprawne rozpoznanie arkusza z zadaniami zaplanowanymi");

				// Row 0 holds the headers, so data starts at row 1.
				for (int i = 1; i < sheet.getRows(); i++) {
					try {
						String taskName = sheet.getCell(header.get("Nazwa zadania"), i)
								.getContents();
						String taskDescr = sheet.getCell(header.get("Opis"), i).getContents();
						String className = sheet.getCell(header.get("Klasa"), i).getContents();
						String methodName = sheet.getCell(header.get("Metoda"), i).getContents();
						String isActive = sheet.getCell(header.get("Aktywne"), i).getContents();
						boolean bIsActive = false;

						String periodAmount = sheet.getCell(header.get("Okres - ilość"), i)
								.getContents();
						long lPeriodAmount = new Long(-1);
						String periodUnit = sheet.getCell(header.get("Okres - jednostka"), i)
								.getContents();
						Long lPeriod = null;

						String firstRun = sheet.getCell(
								header.get("Data pierwszego uruchomienia"), i).getContents();
						Date dFirstRun = null;
						String nextRun = sheet.getCell(
								header.get("Data następnego uruchomienia"), i).getContents();
						Date dNextRun = null;

						String numberOfParams = sheet.getCell(header.get("Liczba parametrów"), i)
								.getContents();
						String parameterType = sheet.getCell(header.get("Typ parametru"), i)
								.getContents();
						String parameterValue = sheet.getCell(header.get("Wartość parametru"), i)
								.getContents();

						// A non-empty task name starts a new task, and the per-task state is reset
						// so the previous task's parameter numbering does not continue.
						if (!Tools.isNullOrEmpty(taskName)) {
							taskId = -1;
							actualParamNr = 0;
							helpTaskName = taskName;

							// Clearing bContinue before each validation throw makes the parameter
							// rows that follow this failed task skip their parameters, since no
							// task was stored for them.
							if (Tools.isNullOrEmpty(className)) {
								bContinue = false;
								throw new CUFException(
										"Nie podano klasy dla zadania zaplanowanego o nazwie "
												+ taskName);
							} else {
								helpClassName = className;
							}

							if (Tools.isNullOrEmpty(methodName)) {
								bContinue = false;
								throw new CUFException(
										"Nie podano metody dla zadania zaplanowanego o nazwie "
												+ taskName);
							} else {
								helpMethodName = methodName;
							}

							// Only "tak", in any letter case, makes the task active; any other
							// text, including empty, leaves it inactive.
							if (isActive != null && isActive.equalsIgnoreCase("tak")) {
								bIsActive = true;
							}

							// An active task without a next run date is rejected; an inactive one
							// may leave it empty, and dNextRun then stays null.
							if (bIsActive && Tools.isNullOrEmpty(nextRun)) {
								bContinue = false;
								throw new CUFException(
										"Zadanie zaplanowane o nazwie "
												+ taskName
												+ " jest zadaniem aktywnym, nalezy wiec zdefiniowac dla niego date nastepnego uruchomienia");
							}

							if (Tools.isNullOrEmpty(periodAmount)
									|| Tools.isNullOrEmpty(periodUnit)) {
								bContinue = false;
								throw new CUFException(
										"Nie podano wszystkich danych odnosnie okresu uruchamiania zadania zaplanowanego o nazwie "
												+ taskName);
							} else {
								try {
									// A zero, negative or non-numeric amount rejects the task.
									lPeriodAmount = Long.parseLong(periodAmount);
									if (lPeriodAmount <= 0) {
										bContinue = false;
										throw new CUFException(
												"Pole Okres - ilość dla zadania zaplanowanego o nazwie "
														+ taskName
														+ " nie zawiera oczekiwanej wartosci dodatniej");
									}
								} catch (NumberFormatException e) {
									bContinue = false;
									throw new CUFException(
											"Pole Okres - ilość dla zadania zaplanowanego o nazwie "
													+ taskName
													+ " nie zawiera wartosci liczbowej");
								}

								// The period is converted to milliseconds, with units compared
								// ignoring case; for example 5 "minuty" gives 5*1000*60 = 300000,
								// and 2 "godziny" gives 7200000.
								if (periodUnit.compareToIgnoreCase("minuty") == 0) {
									lPeriod = lPeriodAmount * 1000l * 60l;
								} else if (periodUnit.compareToIgnoreCase("godziny") == 0) {
									lPeriod = lPeriodAmount * 1000l * 3600l;
								} else if (periodUnit.compareToIgnoreCase("dni") == 0) {
									lPeriod = lPeriodAmount * 1000l * 3600l * 24l;
								} else if (periodUnit.compareToIgnoreCase("miesiące") == 0) {
									// A month counts as 30 days, so an amount of 1 gives
									// 2592000000.
									lPeriod = lPeriodAmount * 1000l * 3600l * 24l * 30l;
								} else {
									// An unrecognised unit falls back to 86400000 ms, one day,
									// whatever the amount.
									lPeriod = 86400000l;
								}
							}

							if (Tools.isNullOrEmpty(firstRun)) {
								bContinue = false;
								throw new CUFException(
										"Nie podano daty pierwszego uruchomienia dla zadania zaplanowanego o nazwie "
												+ taskName);
							} else {
								try {
									dFirstRun = sdf.parse(firstRun);
								} catch (ParseException e) {
									bContinue = false;
									throw new CUFException(
											"Data pierwszego uruchomienia dla zadania zaplanowanego o nazwie "
													+ taskName + " ma niepoprawny format");
								}
							}

							// The next run date is optional for inactive tasks, but when present
							// it must still parse.
							if (!Tools.isNullOrEmpty(nextRun)) {
								try {
									dNextRun = sdf.parse(nextRun);
								} catch (ParseException e) {
									bContinue = false;
									throw new CUFException(
											"Data nastepnego uruchomienia dla zadania zaplanowanego o nazwie "
													+ taskName + " ma niepoprawny format");
								}
							}

							if (Tools.isNullOrEmpty(numberOfParams)) {
								bContinue = false;
								throw new CUFException(
										"Nie podano ilosci parametrow dla zadania zaplanowanego o nazwie "
												+ taskName);
							} else {
								try {
									// The number is parsed only to check that it is a non-negative
									// integer; the original text is kept and parsed again in
									// addParameterForScheduledTask.
									int no = Integer.parseInt(numberOfParams);

									if (no < 0) {
										bContinue = false;
										throw new CUFException(
												"Ilosc parametrow dla zadania zaplanowanego o nazwie "
														+ taskName
														+ " nie przyjmuje oczekiwanej wartosci nieujemnej");
									}

								} catch (NumberFormatException e) {
									bContinue = false;
									throw new CUFException(
											"Ilosc parametrow dla zadania zaplanowanego o nazwie "
													+ taskName
													+ " nie przyjmuje wartosci liczbowej");
								}
							}

							// Saved for the parameter rows that follow, which all check against
							// this task's declared parameter count.
							helpNumberOfParams = numberOfParams;
							// A returned id of -1 is treated below as a failed insert.
							taskId = ScheduledTasksMethods.addScheduledTask(taskName, taskDescr,
									bIsActive, className, methodName, dFirstRun, dNextRun, null,
									lPeriod);

							// The timer is created only for an active task whose insert
							// succeeded.
							if (bIsActive && taskId != -1) {
								ScheduledTasks.createScheduledTaskTimer(taskId);
							}

							// On failure bContinue stays false, so no parameters are attached. On
							// success it is reset to true, which opens the following rows to
							// parameters for this task.
							if (taskId == -1) {
								bContinue = false;
								throw new CUFException(
										"Blad podczas dodawania do systemu zadania zaplanowanego o nazwie "
												+ taskName);
							} else {
								bContinue = true;
								log.info("Poprawnie dodano do systemu zadanie zaplanowane o nazwie "
										+ taskName);
							}
						}

						// Runs both for the task row itself and for rows with an empty task name.
						// Both type and value must be non-empty, otherwise the row adds nothing.
						if (bContinue && !Tools.isNullOrEmpty(parameterType)
								&& !Tools.isNullOrEmpty(parameterValue)) {

							try {
								boolean res = addParameterForScheduledTask(taskId, parameterValue,
										parameterType, actualParamNr, helpClassName,
										helpMethodName, helpNumberOfParams);
								// A false result means no overload of the method has the declared
								// parameter count, and it is handled like any other parameter
								// failure.
								if (!res) {
									throw new Exception("Nie dodano parametru");
								} else {
									// Only a stored parameter advances the index, so the next
									// parameter takes the following position.
									actualParamNr++;
								}
							} catch (Exception e) {
								log.warn(e.getMessage());
								log.info("Usuwanie zadania zaplanowanego o nazwie " + helpTaskName);
								// Any parameter failure removes the whole task and clears
								// bContinue, so its remaining parameter rows are ignored until a
								// new task row is stored.
								ScheduledTasksMethods.deleteScheduledTasksById(taskId);
								bContinue = false;
							}
						}
					} catch (CUFException e) {
						log.warn(e.getMessage());
					} catch (Exception e) {
						// Other errors go to both the task log and the class log.
						taskLog.error(e.getMessage());
						log.error(e.getMessage(), e);
					}
				}

				log.info("Zakonczono import zadan zaplanowanych");
			}

		} catch (CUFException e) {
			log.warn(e.getMessage());
		} catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}

		// The workbook is closed after the try and its handlers have run, whether or not the
		// import stopped early.
		if (workbook != null) {
			workbook.close();
		}

		long stopTime = (new Date()).getTime();
		log.info("Czas wykonywania zadania zaplanowanego ImportScheduledTasksFromXLS: "
				+ CUFTools.plannedTaskDuration((stopTime - startTime)));
	}

	/**
	 * 
	 * Metoda dodająca parametry do zadań zaplanowanych
	 * 
	 * @param scheduledTaskId - identyfikator zadania zaplanowanego
	 * @param sParameter - wartosc parametru
	 * @param sParameterType - typ parametru
	 * @param actualParamNr - numer parametru
	 * @param sClassName - nazwa klasy zadanie zaplanowanego
	 * @param sMethodName - nazwa metody zadanie zaplanowanego
	 * @param sMethodOverride - ilosc parametrow metody
	 * @return true jesli dodano poprawnie, false w przeciwnym razie
	 * @throws CUFException
	 * @throws Exception
	 */
	private static boolean addParameterForScheduledTask(Long scheduledTaskId, String sParameter,
			String sParameterType, int actualParamNr, String sClassName, String sMethodName,
			String sMethodOverride) throws CUFException, Exception {
		// Checks that the target method has an overload with exactly sMethodOverride parameters
		// and, if so, stores one parameter at position actualParamNr.
		log.trace("************ addParameterForScheduledTask(scheduledTaskId="
				+ String.valueOf(scheduledTaskId) + ", sParameter=" + sParameter
				+ ", sParameterType=" + sParameterType + ", actualParamNr="
				+ String.valueOf(actualParamNr) + ", sClassName=" + sClassName
				+ ", sMethodName=" + sMethodName + ", sMethodOverride=" + sMethodOverride + ") ************");

		boolean res = false;
		ArrayList<String[]> allMethodParametersTypes = null;
		// A new loader is created for each call; it resolves both the task class and the parameter
		// type.
		PlusClassLoader plusClassLoader = new PlusClassLoader();

		try {

			// Each array lists the parameter types of one overload of sMethodName.
			allMethodParametersTypes = plusClassLoader.getClassMethodParametersTypes(sClassName,
					sMethodName);

			// The caller has already checked that this text is a non-negative integer.
			int howManyParams = Integer.valueOf(sMethodOverride);

			boolean equalParams = false;

			// Example: with overloads taking 1 and 2 parameters and sMethodOverride "2", the
			// second overload matches. With "3" none matches, and the method returns false without
			// storing anything.
			for (String[] oneTable : allMethodParametersTypes) {
				if (howManyParams == oneTable.length) {
					equalParams = true;
					break;
				}
			}

			if (equalParams) {
				// Positions run from 0 to howManyParams-1, so with 2 declared parameters a third
				// parameter row (actualParamNr 2) throws.
				if (actualParamNr > (howManyParams - 1)) {
					throw new Exception("Zbyt wiele argumentow dla podanej funkcji. Sprawdz plik xls");
				}

				// The type cell must hold a class name the loader can resolve; otherwise the
				// exception reaches the caller, which deletes the task.
				Class<?> parameterType = plusClassLoader.forName(sParameterType);
				ScheduledTasksMethods.addScheduledTaskParameter(scheduledTaskId, parameterType,
						sParameter, actualParamNr);
				res = true;
				// The position is logged 1-based.
				log.info("Dodawanie parametru numer " + (actualParamNr + 1) + " o wartosci "
						+ sParameter);
			}

			return res;
		} catch (CUFException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}
}
