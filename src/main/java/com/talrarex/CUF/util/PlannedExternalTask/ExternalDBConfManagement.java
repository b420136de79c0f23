/*
 * Provides four scheduled tasks that add, update, delete by name, or delete all external database
 * connection configurations through ExternalDBConfManager. The add and update tasks take five
 * comma-separated lists, and the entries at the same position in each list describe one
 * configuration: name, URL, driver, login and password. The delete task takes only the name list.
 * Each task logs its call and catches any exception, so the task returns normally, then logs its
 * run time from timestamps taken at the start and end. The tasks share no state except the static
 * logger.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.database.externalDBConf.ExternalDBConf;
import com.talrarex.CUF.database.externalDBConf.ExternalDBConfManager;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * <p/>
 * Klasa zawierajaca zadania zaplanowane
 */
public class ExternalDBConfManagement extends AbstractAdvancedTask
{
		public static Logger log = Logger.getLogger(ExternalDBConfManagement.class);

		public ExternalDBConfManagement()
		{

		}

		/**
		 * Adds one configuration for each position in the lists and skips any whose parameters
		 * already match a stored one; for example, names "a,b" with URLs "u1,u2" give two records,
		 * a with u1 and b with u2.
		 */
		@AdvancedTask(
		name = "AddExternalDBConf",
		description = "AddExternalDBConf_desc",
		cancelable = false,
		translator = AdvancedTask.Translator.I18N)
		public void AddExternalDBConf(@TaskParam(
		name = "advancedTask.paramaterName.configurationNames",
		description = "advancedTask.paramaterDesc.configurationNames") String sNames,
		@TaskParam(
		name = "advancedTask.parameterName.URLs",
		description = "advancedTask.parameterDesc.URLs") String sURLs,
		@TaskParam(
		name = "advancedTask.paramaterName.drivers",
		description = "advancedTask.paramaterDesc.drivers") String sDrivers,
		@TaskParam(
		name = "advancedTask.parameterName.logins",
		description = "advancedTask.parameterDesc.logins") String sLogins,
		@TaskParam(
		name = "advancedTask.paremeterName.passwords",
		description = "advancedTask.paremeterDesc.passwords") String sPasswords)
		{
				// The password list is named but its value is left out of this log line, and the
				// "already exists" message below also omits it.
				log.info("************************ AddExternalDBConf(sNames=" + sNames + ", sURLs=" + sURLs
				+ ", sDrivers=" + sDrivers + ", sLogins=" + sLogins + ", sPasswords) "
				+ "*************************");

				// Pobierz czas poczatkowy
				long startTime = new java.util.Date().getTime();

				// A null parameter makes split throw NullPointerException, which lands in the
				// catch below, so nothing is saved.
				try
				{

						// split drops trailing empty entries and does not trim spaces, so "a,b,"
						// gives two names and "a, b" gives the second name " b" with a leading
						// space.
						String[] namesTable = sNames.split(",");
						String[] urlsTable = sURLs.split(",");
						String[] driversTable = sDrivers.split(",");
						String[] loginsTable = sLogins.split(",");
						String[] passwordsTable = sPasswords.split(",");

						// All five lists must have the same number of entries; on any mismatch no
						// configuration is added and only a warning is logged.
						if (namesTable.length == urlsTable.length && namesTable.length == driversTable.length
						&& namesTable.length == loginsTable.length && namesTable.length == passwordsTable.length)
						{

								// Inside the loop every $ in the URL becomes ; before the
								// existence check and the save, so an entry "x$y" is stored as
								// "x;y". Only a result of -1 from checkExistence leads to a save,
								// and any other result is logged as an existing configuration.
								for (int i = 0; i < namesTable.length; i++)
								{
										// zamien znak dolara na srednik
										urlsTable[i] = urlsTable[i].replaceAll("[$]", ";");

										// sprawdz, czy konfiguracja zewnetrzna zostala umieszczona w bazie

										if (ExternalDBConfManager.checkExistence(namesTable[i], urlsTable[i],
										driversTable[i], loginsTable[i], passwordsTable[i]) == -1)
										{
												// The new record is built from the i-th entry of
												// each list and saved right away; if an exception
												// occurs partway, entries saved earlier are not
												// undone here and later ones are not processed.
												ExternalDBConf externalDBConf = new ExternalDBConf();
												externalDBConf.setExternalDBConfName(namesTable[i]);
												externalDBConf.setUrl(urlsTable[i]);
												externalDBConf.setDriver(driversTable[i]);
												externalDBConf.setLogin(loginsTable[i]);
												externalDBConf.setPassword(passwordsTable[i]);
												ExternalDBConfManager.save(externalDBConf);

												log.debug("Konfiguracja polaczenia o nazwie " + namesTable[i] + " dodana");
										}
										else
										{
												log.debug("Konfiguracja polaczenia o parametrach: " + namesTable[i] + ", "
												+ urlsTable[i] + ", " + driversTable[i] + ", " + loginsTable[i]
												+ " i podanym hasle juz istnieje ");
										}
								}
						}
						else
						{
								log.warn("Niepoprawnie zdefiniowane parametry zadania zaplanowanego. Sprawdz ilosc "
								+ "poszczegolnych parametrow rozdzielonych przecinkami");
						}
				}
				catch (Exception e)
				{
						// Errors go only to the class logger and the task finishes without
						// rethrowing.
						log.error(e.getMessage(), e);
				}

				// pobierz czas koncowy i zapisz informacje do logu
				long stopTime = new java.util.Date().getTime();

				// CUFTools.plannedTaskDuration formats the elapsed milliseconds; this runs after
				// the try block, so the duration is logged on failure too.
				String taskDurationTime = com.talrarex.CUF.util.extension.CUFTools.plannedTaskDuration(stopTime - startTime);
				log.info("Czas wykonywania zadania zaplanowanego AddExternalDBConf: " + taskDurationTime);
		}

		/**
		 * Updates existing configurations by name with the URL, driver, login and password at the
		 * same list position; unlike AddExternalDBConf, a name with no match is only logged and
		 * nothing is created.
		 */
		@AdvancedTask(
		name = "UpdateExternalDBConf",
		description = "UpdateExternalDBConf_desc",
		cancelable = false,
		translator = AdvancedTask.Translator.I18N)
		public void UpdateExternalDBConf(@TaskParam(
		name = "advancedTask.paramaterName.configurationNames",
		description = "advancedTask.paramaterDesc.configurationNames") String sNames,
		@TaskParam(
		name = "advancedTask.parameterName.URLs",
		description = "advancedTask.parameterDesc.URLs") String sURLs,
		@TaskParam(
		name = "advancedTask.paramaterName.drivers",
		description = "advancedTask.paramaterDesc.drivers") String sDrivers,
		@TaskParam(
		name = "advancedTask.parameterName.logins",
		description = "advancedTask.parameterDesc.logins") String sLogins,
		@TaskParam(
		name = "advancedTask.paremeterName.passwords",
		description = "advancedTask.paremeterDesc.passwords") String sPasswords)
		{
				log.info("************************ UpdateExternalDBConf(sNames=" + sNames + ", sURLs=" + sURLs
				+ ", sDrivers=" + sDrivers + ", sLogins=" + sLogins + ", sPasswords) "
				+ "*************************");

				// Pobierz czas poczatkowy
				long startTime = new java.util.Date().getTime();

				// Each name's lookup reassigns this list, so it holds only the result for the
				// current name.
				List<ExternalDBConf> conParamsList = null;

				try
				{

						String[] namesTable = sNames.split(",");
						String[] urlsTable = sURLs.split(",");
						String[] driversTable = sDrivers.split(",");
						String[] loginsTable = sLogins.split(",");
						String[] passwordsTable = sPasswords.split(",");

						// The same length rule as in AddExternalDBConf applies, so one mismatched
						// list means no update at all.
						if (namesTable.length == urlsTable.length && namesTable.length == driversTable.length
						&& namesTable.length == loginsTable.length && namesTable.length == passwordsTable.length)
						{

								for (int i = 0; i < namesTable.length; i++)
								{
										// zamien znak dolara na srednik
										urlsTable[i] = urlsTable[i].replaceAll("[$]", ";");

										// Zaktualizuj konfiguracje o podanej nazwie (jesli istnieje oczywiscie)
										conParamsList = ExternalDBConfManager.getExternalDBConfForName(namesTable[i]);

										// A null or empty lookup result means no configuration is
										// stored under this name.
										if (conParamsList != null && conParamsList.size() > 0)
										{
												// Zaktualizuj wszystkie konfiguracje o podanej nazwie
												for (int j = 0; j < conParamsList.size(); j++)
												{

														// Every configuration returned for the name gets the
														// same four values and is updated one by one, while
														// its name stays unchanged; if two records share
														// name "a", both end with the same URL, driver,
														// login and password.
														conParamsList.get(j).setUrl(urlsTable[i]);
														conParamsList.get(j).setDriver(driversTable[i]);
														conParamsList.get(j).setLogin(loginsTable[i]);
														conParamsList.get(j).setPassword(passwordsTable[i]);
														ExternalDBConfManager.update(conParamsList.get(j));
												}
												log.debug("Konfiguracja polaczenia o nazwie " + namesTable[i]
												+ " zostala zaktualizowana");
										}
										else
										{
												log.debug("Konfiguracja polaczenia o nazwie " + namesTable[i]
												+ " nie istnieje ");
										}
								}
						}
						else
						{
								log.warn("Niepoprawnie zdefiniowane parametry zadania zaplanowanego. Sprawdz ilosc "
								+ "poszczegolnych parametrow rozdzielonych przecinkami");
						}
				}
				catch (Exception e)
				{
						// An exception stops the remaining names, and updates already made are not
						// reverted by this method.
						log.error(e.getMessage(), e);
				}

				// pobierz czas koncowy i zapisz informacje do logu
				long stopTime = new java.util.Date().getTime();

				String taskDurationTime = com.talrarex.CUF.util.extension.CUFTools.plannedTaskDuration(stopTime - startTime);
				log.info("Czas wykonywania zadania zaplanowanego UpdateExternalDBConf: " + taskDurationTime);
		}

		/**
		 * Deletes every configuration stored under each given name; the only input is the name
		 * list, so no length check applies.
		 */
		@AdvancedTask(
		name = "DeleteExternalDBConf",
		description = "DeleteExternalDBConf_desc",
		cancelable = false,
		translator = AdvancedTask.Translator.I18N)
		public void DeleteExternalDBConf(@TaskParam(
		name = "advancedTask.paramaterName.configurationNames",
		description = "advancedTask.paramaterDesc.configurationNames") String sNames)
		{

				log.info("************************ DeleteExternalDBConf(sNames=" + sNames + ") "
				+ "*************************");

				// Pobierz czas poczatkowy
				long startTime = new java.util.Date().getTime();

				List<ExternalDBConf> conParamsList = null;

				try
				{

						// With sNames "a,b" both names are looked up, and a name with several
						// stored configurations loses all of them in the inner loop.
						String[] namesTable = sNames.split(",");

						for (int i = 0; i < namesTable.length; i++)
						{

								// Pobierz konfiguracje zewnetrzne o podanej nazwie
								conParamsList = ExternalDBConfManager.getExternalDBConfForName(namesTable[i]);

								// jesli istnieje konfiguracja lub konfiguracje o podanej nazwie to
								// mozna usunac
								if (conParamsList != null && conParamsList.size() > 0)
								{
										// Usun wszystkie konfiguracje o podanej nazwie
										for (int j = 0; j < conParamsList.size(); j++)
										{

												ExternalDBConfManager.delete(conParamsList.get(j));
										}
										log.info("Konfiguracja polaczenia o nazwie " + namesTable[i] + " usunieta");
								}
								else
								{
										// Missing names are logged at warn level here, whereas the
										// update task logs them at debug level.
										log.warn("Konfiguracja polaczenia o nazwie " + namesTable[i] + " nie istnieje ");
								}
						}
				}
				catch (Exception e)
				{
						log.error(e.getMessage(), e);
				}

				// pobierz czas koncowy i zapisz informacje do logu
				long stopTime = new java.util.Date().getTime();

				String taskDurationTime = com.talrarex.CUF.util.extension.CUFTools.plannedTaskDuration(stopTime - startTime);
				log.info("Czas wykonywania zadania zaplanowanego DeleteExternalDBConf: " + taskDurationTime);
		}

		/**
		 * Removes all stored external configurations in one call on a manager instance, instead of
		 * the static methods the other tasks use.
		 */
		@AdvancedTask(
		name = "DeleteAllExternalDBConf",
		description = "DeleteAllExternalDBConf_desc",
		cancelable = false,
		translator = AdvancedTask.Translator.I18N)
		public void DeleteAllExternalDBConf()
		{
				log.info("************************ DeleteAllExternalDBConf() "
				+ "*************************");

				// Pobierz czas poczatkowy
				long startTime = new java.util.Date().getTime();

				ExternalDBConfManager manager = new ExternalDBConfManager();

				try
				{
						manager.deleteAll();
						log.info("Wszystkie konfiguracje polaczen z zewnetrzna baza danych usuniete");
				}
				catch (Exception e)
				{
						// Only the message goes to taskLog, inherited from AbstractAdvancedTask,
						// while the full stack trace goes to the class logger.
						taskLog.error(e.getMessage());
						log.error(e.getMessage(), e);
				}

				// pobierz czas koncowy i zapisz informacje do logu
				long stopTime = new java.util.Date().getTime();
				// The duration is logged whether deleteAll succeeded or failed.
				String taskDurationTime = com.talrarex.CUF.util.extension.CUFTools.plannedTaskDuration(stopTime - startTime);
				log.info("Czas wykonywania zadania zaplanowanego DeleteAllExternalDBConf: " + taskDurationTime);
		}
}
