/*
 * Exports every notification definition to a single-sheet Excel workbook, as a scheduled task with
 * one parameter, the target .xls path. A header row lists notification, recipient and activity
 * columns in three coloured groups. Each notification takes a block of rows: one row with its own
 * fields, then one row per recipient, then one row per linked process activity, each group in its
 * own columns so the rows step down diagonally. Notifications with no linked activities get no
 * rows at all. Errors are logged rather than thrown, and on unexpected failures the half-written
 * file is removed.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.NotificationDefTable;
import com.talrarex.database.NotificationProcActTable;
import com.talrarex.database.NotificationRecipientTable;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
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

/**
 * Klasa eksportu powiadomień
 * 
 */
public class ExportNotifications extends AbstractAdvancedTask
{
	/**
	 * Class-wide log4j logger; messages meant for the task's own run log go instead to taskLog,
	 * which this class does not declare and so inherits.
	 */
	public static Logger log = Logger.getLogger(ExportNotifications.class);
	
	/**
	 * Scheduled-task entry point whose name and description keys are resolved through the I18N
	 * translator; it cannot be cancelled once started. It returns nothing and throws nothing:
	 * every failure ends in one of the catch blocks below, and the elapsed time is logged either
	 * way.
	 */
	@AdvancedTask(name = "ExportNotificationsToXLS" , description = "ExportNotificationsToXLS_desc" , cancelable = false, translator=AdvancedTask.Translator.I18N)
	public void ExportNotificationsToXLS(
			@TaskParam(name = "pathXls", description="pathXls_desc") String sXLSPath){
		
		log.info("************ ExportNotificationsToXLS(sXLSPath="+sXLSPath+") ************");
		
		// Start time for the duration logged at the end, which is reached on both success and
		// failure.
		long startTime = new Date().getTime();
		
		// The File is built again below from the path with backslashes converted, so the
		// deleted file in the error path is the converted path.
		File xls = new File(sXLSPath);
		
		WorkbookSettings wbs = new WorkbookSettings();
		
		WritableWorkbook workbook = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		
		DBManagement dbm = new DBManagement();
		ArrayList<NotificationDefTable> notifications = null;
		ArrayList<NotificationRecipientTable> recipients = null;
		ArrayList<NotificationProcActTable> activities = null;
		ArrayList<String> activitiesNamesList = null;

		// Write cursor into the sheet: rowPos is the last row used, with row 0 holding the
		// headers, so each new block starts by incrementing it.
		int columnPos = 0;
		int rowPos = 0;
		
		try
		{
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			xls = new File(sXLSPath);
			// Only the two exact endings "xls" and "XLS" pass: "C:\out\n.xls" becomes
			// "C:/out/n.xls" and is accepted, while "n.Xls" is rejected. Nothing has been created
			// yet when this throws.
			if(!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS"))
			{
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
			}
			
			// Text in the workbook is encoded as ISO-8859-2.
			wbs.setEncoding("ISO-8859-2");
			// The workbook content reaches the file only when write() is called below.
			workbook = Workbook.createWorkbook(xls,wbs);
			
			WritableSheet notificationsSheet = workbook.createSheet("Powiadomienia",0);
			log.info("Utworzono arkusz do eksportu powiadomien");
			
			// Array lengths fix the column layout: notification fields in columns 0–7, recipients
			// in 8–10, activity names in 11; the offsets used further down are derived from these
			// lengths.
			String[] colIDsNotification = { "Nazwa procesu", "Nazwa powiadomienia", "Temat", "\u015acie\u017cka szablonu", "Typ warunku wys\u0142ania", "Warto\u015b\u0107 warunku wys\u0142ania", "Zmienna", "Tylko w\u0142asne zadania" };
			String[] colIDsRecipient = { "Typ odbiorcy", "Odbiorca", "Wykluczony" };
			String[] colIDsActivity = { "Nazwa zadania" };
			
			//Nagłówki informacji o powiadomieniu
			times12font  = new WritableFont(WritableFont.TIMES, 12);
			times12font.setBoldStyle(WritableFont.BOLD);
			times12font.setColour(Colour.BLACK);
			// The same autosizing CellView is passed with every cell added to the sheet.
			cellView = new CellView();
			cellView.setAutosize(true);
			
			// A new format object is built for each header group so that each group can carry its
			// own background colour while sharing the bold font.
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL,BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.AQUA);
			
			// Fills columns 0–7 of row 0; columnPos ends at 8, where the recipient headers
			// continue.
			for (int i = 0; i < colIDsNotification.length; i++)
			{
				CUFTools.addCellToXLSSheet(notificationsSheet,columnPos,0,colIDsNotification[i],times12format,cellView);
				columnPos++;	
			}
			
			//Nagłówki informacji o odbiorcach powiadomienia
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL,BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.YELLOW);
			
			for (int i = 0; i < colIDsRecipient.length; i++)
			{
				CUFTools.addCellToXLSSheet(notificationsSheet,columnPos,0,colIDsRecipient[i],times12format,cellView);
				columnPos++;	
			}
			
			//Nagłówki informacji o zadaniach procesow dla powiadomienia
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL,BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.ORANGE);
			
			// Column 11; columnPos is reset per notification afterwards.
			for (int i = 0; i < colIDsActivity.length; i++)
			{
				CUFTools.addCellToXLSSheet(notificationsSheet,columnPos,0,colIDsActivity[i],times12format,cellView);
				columnPos++;	
			}
			
			log.info("Pobieranie powiadomien z systemu");
			notifications = dbm.GetAllNotificationDefs();
			if(notifications != null && notifications.size() > 0)
			{			
				// Null entries are skipped before a row is taken, so they leave no gap.
				for(NotificationDefTable oneNotification : notifications)
				{
					if(oneNotification == null)
					{
						continue;
					}
					
					columnPos = 0;
					rowPos++;
					
					//Pobieranie danych o powiadomieniu	
					Long notificationId = oneNotification.getId();
					String notificationName = oneNotification.getName();
					String notificationSubject = oneNotification.getSubject();
					String notificationTemplatePath = oneNotification.getTemplatePath();
					String notificationCondType = oneNotification.getConditionType();
					String notificationCondVal = oneNotification.getConditionVal();
					String notificationCondVar = oneNotification.getConditionVarName();
					boolean bRecipientPerformer = oneNotification.getRecipientPerformer();
					
					String recipientPerformer = "";
					String processName = "";					
					
					// The linked process activities decide whether the notification is exported at
					// all; with none, the else branch gives the row back.
					activities = dbm.getNotificationProcActByNotificationDefId(notificationId.toString());
					if(activities != null && activities.size() > 0)
					{
						// A fresh list per exported notification, so activity names never carry
						// over from the previous one.
						activitiesNamesList = new ArrayList<String>();
						//Pobieranie nazw procesow i zadan dla powiadomienia
						for(NotificationProcActTable oneActivity : activities)
						{
							if(oneActivity == null)
							{
								continue;
							}
							
							String processDefId = oneActivity.getProcessDefId();
							String activityDefId = oneActivity.getActivityDefId();
							String activityName = "";
							
							// The process name comes from the first activity for which the lookup
							// yields a non-empty name; once set, later activities' process ids are
							// not looked up.
							if(Tools.isNullOrEmpty(processName))
							{
								processName = CUFTools.getProcessNameForProcDefId(processDefId);
							}
							
							if(!Tools.isNullOrEmpty(activityDefId))
							{
								activityName = CUFTools.getActivityNameForActDefId(processDefId, activityDefId);
							}
							else
							{
								// Activities without an activity definition id are listed under a
								// fixed placeholder label.
								activityName = "brak";
							}
							activitiesNamesList.add(activityName);
						}
						
						//Dodawanie do pliku xls danych o powiadomieniu
						CUFTools.addCellToXLSSheet(notificationsSheet,columnPos, rowPos,processName,null,cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(notificationsSheet,columnPos, rowPos,notificationName,null,cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(notificationsSheet,columnPos, rowPos,notificationSubject,null,cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(notificationsSheet,columnPos, rowPos,notificationTemplatePath,null,cellView);
						columnPos++;
						// Three known condition codes, matched ignoring case, are replaced by
						// display labels; any other value is written as stored.
						if(notificationCondType.equalsIgnoreCase("create"))
						{
							notificationCondType = "Utworzenie";
						}
						else if(notificationCondType.equalsIgnoreCase("end"))
						{
							notificationCondType = "Zako\u0144czenie";
						}
						else if(notificationCondType.equalsIgnoreCase("deadline"))
						{
							notificationCondType = "Przekroczenie terminu";
						}
						CUFTools.addCellToXLSSheet(notificationsSheet,columnPos, rowPos,notificationCondType,null,cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(notificationsSheet,columnPos, rowPos,notificationCondVal,null,cellView);
						columnPos++;
						CUFTools.addCellToXLSSheet(notificationsSheet,columnPos, rowPos,notificationCondVar,null,cellView);
						columnPos++;
						// The performer-only flag is shown as a yes/no label in column 7.
						if(bRecipientPerformer)
						{
							recipientPerformer = "tak";
						}
						else
						{
							recipientPerformer = "nie";
						}
						CUFTools.addCellToXLSSheet(notificationsSheet,columnPos, rowPos,recipientPerformer,null,cellView);
						columnPos++;
						
						//Dodawanie do pliku xls informacji o odbiorcach powiadomienia
						recipients = dbm.getNotificationRecipientByNotificationDefId(notificationId.toString());
						if(recipients != null && recipients.size() > 0)
						{							
							for(NotificationRecipientTable oneRecipient : recipients)
							{
								if(oneRecipient == null)
								{
									continue;
								}
								
								// Each recipient gets its own row below the previous one, starting
								// at column 8 (the notification header count).
								rowPos = rowPos + 1;
								columnPos = colIDsNotification.length;
								
								String recipientType = oneRecipient.getRecipientType();
								String recipientValue = oneRecipient.getRecipientVal();
								String recipientExcluded = oneRecipient.getRecipientExcluded();
								// Five recipient type codes, matched whole and ignoring case, are
								// mapped to display labels; any other type is written unchanged.
								if(recipientType.equalsIgnoreCase("user"))
								{
									recipientType = "U\u017cytkownik";
								}
								else if(recipientType.equalsIgnoreCase("group"))
								{
									recipientType = "Grupa";
								}
								else if(recipientType.equalsIgnoreCase("position"))
								{
									recipientType = "Stanowisko";
								}
								else if(recipientType.equalsIgnoreCase("participanthigherposition"))
								{
									recipientType = "Prze\u0142o\u017cony";
								}
								else if(recipientType.equalsIgnoreCase("participant"))
								{
									recipientType = "Wykonawca";
								}
								CUFTools.addCellToXLSSheet(notificationsSheet,columnPos, rowPos,recipientType,null,cellView);
								columnPos++;
								CUFTools.addCellToXLSSheet(notificationsSheet,columnPos, rowPos,recipientValue,null,cellView);
								columnPos++;
								// Only the strings "true" and "false" are translated; any other
								// exclusion value is copied as is.
								if(recipientExcluded.equalsIgnoreCase("true"))
								{
									recipientExcluded = "tak";
								}
								else if(recipientExcluded.equalsIgnoreCase("false"))
								{
									recipientExcluded = "nie";
								}
								CUFTools.addCellToXLSSheet(notificationsSheet,columnPos, rowPos,recipientExcluded,null,cellView);
								columnPos++;
							}
						}
						else
						{
							// Without recipients no rows are taken, so the activity rows follow
							// directly under the notification row.
							log.info("Brak odbiorcow dla powiadomienia "+notificationName);
						}
						
						//Dodawanie do pliku xls danych o zadaniach procesow powiazanych z powiadomieniem
						if(activitiesNamesList != null && activitiesNamesList.size() > 0)
						{
							for(String activityName : activitiesNamesList)
							{
								// Activity rows come after the recipient rows, in column 11 (8 +
								// 3). For a notification on row 1 with 2 recipients and 3
								// activities: recipients on rows 2–3, activities on rows 4–6, and
								// the next notification starts on row 7.
								rowPos = rowPos + 1;
								columnPos = colIDsNotification.length + colIDsRecipient.length;
								CUFTools.addCellToXLSSheet(notificationsSheet,columnPos, rowPos,activityName,null,cellView);
								columnPos++;
							}
						}
						else
						{
							log.info("Brak zadan dla powiadomienia "+notificationName);
						}
					}
					else
					{
						// No row was written, so the row taken above is given back.
						rowPos--;
						log.info("Brak zadan dla powiadomienia "+notificationName);
					}
				}
			}
			else
			{
				log.info("Brak powiadomien zdefiniowanych w systemie");
			}
			
			// Writing and closing happen only after the whole sheet is built; a failure in either
			// goes to the generic catch, which deletes the file.
			workbook.write();
			workbook.close();
			log.info("Eksport powiadomien do pliku "+sXLSPath+" zakonczony sukcesem");
		}
		catch(CUFException e)
		{
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
			
			try
			{
				// On other failures the partly written file is closed and deleted. If the failure
				// came from createWorkbook, workbook is still null and the file is left in place.
				if(workbook != null && xls != null && xls.exists())
				{
					log.warn("Blad podczas eksportowania powiadomien. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji "+sXLSPath);
					workbook.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");
				}
			}
			catch(Exception ex)
			{
				taskLog.error(ex.getMessage());
				log.error(e.getMessage(),ex);
			}
		}
		
		// The duration is computed and logged on every path, since no exception leaves the method.
		long stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego ExportNotificationsToXLS: "+
				CUFTools.plannedTaskDuration((stopTime - startTime)));
		
	}
}
