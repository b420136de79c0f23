/*
 * Scheduled task that checks the free space at a configured local path against a threshold given
 * in megabytes. When the free space falls below that threshold, it emails a template filled with
 * the path, the current free space and the limit. The threshold string is parsed and checked
 * first, then the path must exist, and only then is the free space read. Validation failures end
 * in the CUFException handler and other exceptions are logged with their stack trace, so no
 * Exception reaches the scheduler. The run time is logged at the end.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.CUF.util.extension.SendTemplateEmail;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DiskSpaceNotification extends AbstractAdvancedTask 
{  
   public static Logger log = Logger.getLogger(DiskSpaceNotification.class);
   
   @AdvancedTask(name="DiskSpaceNotification", description="DiskSpaceNotification_desc", cancelable=false, translator=AdvancedTask.Translator.I18N)
   public void FreeDiskSpaceNotification (
           @TaskParam(name="advancedTask.paramName.diskPath", description="advancedTask.paramDesc.diskPath")
           String sDiskPath,
           @TaskParam(name="advancedTask.paramName.tresholdInMB", description="advancedTask.paramDesc.tresholdInMB")
           String sTresholdInMB, 
           @TaskParam(name="advancedTask.paramName.emails", description="advancedTask.paramDesc.emails")
           String sEmails,
           @TaskParam(name="advancedTask.paramName.templatePath", description="advancedTask.paramDesc.templatePath")
           String sTemplatePath,
           @TaskParam(name="advancedTask.paramName.subject", description="advancedTask.paramDesc.subject")
           String sSubject) 
   {
      // The value of the recipient list is not written to the trace line, only its parameter name.
      log.trace("************ FreeDiskSpaceNotification(sDiskPath=" + sDiskPath + ", sTresholdInMB=" + sTresholdInMB + ", sEmails=, sTemplatePath=" + sTemplatePath + ", sSubject=" + sSubject + ") ************");
      long startTime = new Date().getTime();      
      
      // The -1 values are placeholders that are only read after parsing and the path check have
      // succeeded.
      long lTresholdInMB = new Long(-1);
      long lTresholdInBytes = new Long(-1);
      long lFreeSpaceInBytes = new Long(-1);
      File fDiskPath = null;
      HashMap<String,String> putInTemplateMap = null;
      
      try
      {
        try
        {
            // Input such as "abc" raises NumberFormatException, which is rewrapped below as a
            // CUFException. Input of "0" or "-5" throws CUFException directly; that passes this
            // inner catch, which only handles NumberFormatException, and reaches the outer
            // handler.
            lTresholdInMB = Long.parseLong(sTresholdInMB);
            
            if (lTresholdInMB <= 0)
              throw new CUFException("Limit wolnego miejsca w MB nie jest wartoscia dodatnia");
        }
        catch (NumberFormatException e)
        {
           taskLog.error(e.getMessage());
           throw new CUFException("Limit wolnego miejsca w MB nie jest wartoscia liczbowa");
        }
        
        log.info("Weryfikacja lokalizacji " + sDiskPath + " na dysku lokalnym");
        fDiskPath = new File(sDiskPath);
        
        // The existence check matters because File.getFreeSpace returns 0 for a path that names no
        // partition, which would always fall below the threshold and send an alert.
        if (!fDiskPath.exists())
        {
           throw new CUFException("Lokalizacja " + sDiskPath + " nie istnieje na dysku lokalnym");
        }
        
        log.info("Lokalizacja " + sDiskPath + " istnieje na dysku lokalnym");
        
        lFreeSpaceInBytes = fDiskPath.getFreeSpace();
        // Converts megabytes to bytes, for example 500 gives 524,288,000.
        lTresholdInBytes = lTresholdInMB * 1024L * 1024L;
        
        if (lFreeSpaceInBytes < lTresholdInBytes)
        {
           log.info("W lokalizacji " + sDiskPath + " ilosc wolnego miejsca jest mniejsza niz " + lTresholdInMB + " MB. Wysylanie powiadomienia");
           
           putInTemplateMap = new HashMap<String, String>();           
           putInTemplateMap.put("@DISK_PATH@", sDiskPath);
           // The integer division truncates before Math.round runs, so the free space is floored
           // to whole megabytes: 1,572,863 bytes becomes 1 MB.
           putInTemplateMap.put("@DISK_FREE_SPACE@",String.valueOf(Math.round(new Double(lFreeSpaceInBytes / (1024L * 1024L)).doubleValue()))+" MB");           
           putInTemplateMap.put("@DISK_FREE_SPACE_LIMIT@",String.valueOf(lTresholdInMB)+" MB");
           
           // The map keys are the placeholders handed to SendTemplateEmail together with their
           // values.
           SendTemplateEmail.Send(sEmails, sTemplatePath, sSubject, putInTemplateMap);
        }
        else
           log.info("W lokalizacji " + sDiskPath + " ilosc wolnego miejsca jest wieksza niz " + lTresholdInMB + " MB");
      }
      catch(CUFException e)
      {
          // Validation failures are expected, so they are logged as a warning without a stack
          // trace.
          taskLog.error(e.getMessage());
          log.warn(e.getMessage());
      }
      catch(Exception e)
      {
         taskLog.error(e.getMessage());
         log.error(e.getMessage(), e);
      }
      
      long stopTime = new Date().getTime();
      // The duration is the wall-clock difference in milliseconds between the start and the end of
      // the task.
      log.debug("Czas wykonywania zadania zaplanowanego FreeDiskSpaceNotification: "+CUFTools.plannedTaskDuration(stopTime-startTime));
   }
   
}
