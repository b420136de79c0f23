/*
 * Checks free space at a local path against a limit given in megabytes. When the free space is
 * below that limit, it emails the listed recipients an HTML message built from a template file.
 * The limit is parsed and validated first, then the path must exist, then File.getFreeSpace is
 * compared with the limit in bytes. Every failure, whether a validation CUFException or any other
 * exception, is caught inside the method and written to both the task log and the logger, so the
 * scheduler never receives an exception. Run time is logged at the end on every path.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DiskSpaceNotification extends AbstractAdvancedTask 
{
	public static Logger log = Logger.getLogger(DiskSpaceNotification.class);
	
    @AdvancedTask(name = "DiskSpaceNotification", description = "DiskSpaceNotification_desc", 
			cancelable=false, translator=AdvancedTask.Translator.I18N)
	public void FreeDiskSpaceNotification(
								@TaskParam(name="advancedTask.paramName.diskPath", 
										description="advancedTask.paramDesc.diskPath")
										String sDiskPath, 
								@TaskParam(name="advancedTask.paramName.tresholdInMB", 
										description="advancedTask.paramDesc.tresholdInMB") 
										String sTresholdInMB, 
								@TaskParam(name="advancedTask.paramName.emails", 
										description="advancedTask.paramDesc.emails") 
										String sEmails, 
					 			@TaskParam(name="advancedTask.paramName.templatePath", 
					 					description="advancedTask.paramDesc.templatePath") 
					 					String sTemplatePath, 
					 			@TaskParam(name="advancedTask.paramName.subject", 
					 					description="advancedTask.paramDesc.subject") 
					 					String sSubject)
	{
		// The trace line prints an empty value for sEmails instead of the recipient addresses.
		log.trace("************ FreeDiskSpaceNotification(sDiskPath="+sDiskPath+", " +
				"sTresholdInMB="+sTresholdInMB+", " +
				"sEmails="+"" + ", sTemplatePath=" +sTemplatePath+ ", sSubject=" +sSubject+ ") ************"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		long startTime = new Date().getTime();
		// -1 marks a value that is not yet computed; each of these is assigned before it is read.
		long lTresholdInMB = new Long(-1);
		long lTresholdInBytes = new Long(-1);
		long lFreeSpaceInBytes = new Long(-1);
		File fDiskPath = null;
		HashMap<String, String> putInTemplateMap = null;
		try
		{			
			try
			{
				lTresholdInMB = Long.parseLong(sTresholdInMB);
				// Zero and negative limits are rejected here. A non-number such as "abc" raises
				// NumberFormatException instead, which the catch below turns into its own
				// CUFException.
				if(lTresholdInMB<=0)
					throw new CUFException("Limit wolnego miejsca w MB nie jest wartoscia dodatnia");
			}
			catch(NumberFormatException e)
			{
				taskLog.error(e.getMessage());
				throw new CUFException("Limit wolnego miejsca w MB nie jest wartoscia liczbowa");
			}
			log.info("Weryfikacja lokalizacji "+sDiskPath+" na dysku lokalnym");
			fDiskPath = new File(sDiskPath);
			if(!fDiskPath.exists())
			{
				throw new CUFException("Lokalizacja "+sDiskPath+" nie istnieje na dysku lokalnym");
			}
			log.info("Lokalizacja "+sDiskPath+" istnieje na dysku lokalnym");
			lFreeSpaceInBytes = fDiskPath.getFreeSpace();
			// lTresholdInMB is a long, so the product uses long arithmetic: 500 MB gives
			// 524,288,000 bytes.
			lTresholdInBytes = lTresholdInMB*1024*1024;			
			// Free space exactly equal to the limit counts as enough, and no mail is sent.
			if(lFreeSpaceInBytes<lTresholdInBytes)
			{
				log.info("W lokalizacji "+sDiskPath+" ilosc wolnego miejsca jest mniejsza niz "
						+lTresholdInMB+" MB. Wysylanie powiadomienia");
				putInTemplateMap = new HashMap<String, String>();
				putInTemplateMap.put("@DISK_PATH@", sDiskPath);
				// The division is on longs, so the result is truncated to whole MB before
				// Math.round sees it: 5,767,168 bytes (5.5 MB) is shown as 5 MB.
				putInTemplateMap.put("@DISK_FREE_SPACE@", String.valueOf((Math.round((new Double(lFreeSpaceInBytes/(1024*1024))).doubleValue())))+" MB");
				putInTemplateMap.put("@DISK_FREE_SPACE_LIMIT@", String.valueOf(lTresholdInMB)+" MB");
				//send an email (triggered by the task)
				EmailService emailService = SpringContext.getBean(EmailService.class);
				// Each comma-separated piece of sEmails becomes one recipient exactly as written,
				// so "a@x,b@y" gives two recipients. The three @...@ keys in the map are passed to
				// the template as its params.
				EmailMessage emailMessage = EmailMessage.builder().recipients(Arrays.asList(sEmails.split(",")))
						.subject(sSubject).
						template(new File(sTemplatePath)).params(putInTemplateMap).isHtml(true).build();
				emailService.send(emailMessage);
			}
			else
				log.info("W lokalizacji "+sDiskPath+" ilosc wolnego miejsca jest wieksza niz "
						+lTresholdInMB+" MB");			
		}
		catch(CUFException e)
		{
			// Validation messages are logged as warnings without a stack trace. Anything else,
			// such as a mail failure, is logged below as an error with its trace.
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		// This runs after either catch as well, so duration is logged even when the task failed.
		long stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego FreeDiskSpaceNotification: "+ CUFTools.plannedTaskDuration((stopTime - startTime)));	
	}
}
