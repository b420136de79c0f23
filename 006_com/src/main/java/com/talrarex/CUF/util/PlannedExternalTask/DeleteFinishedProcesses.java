/*
 * Deletes closed workflow processes of one process definition whose finish time falls in a date
 * range, then moves the stored start-date parameter of the running scheduled task forward so the
 * next run resumes there. The two annotated entry points differ only in how they get the range:
 * one goes from a given date up to a number of days before now, the other between two given dates.
 * Both hand the range to ExecuteDeleteProcesses, which walks it in fixed minute windows. For each
 * window it finds processes by the advanced index search or by a direct SQL query, deletes them in
 * one Shark transaction, commits, and then removes their rows from the type's index table. A time
 * budget parsed from the whenFinish parameter is checked after every process and every window. The
 * progress field is shared between the run and getProgress.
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
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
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
 * Extends AbstractAdvancedTask, from which it inherits the taskLog used in every method, because
 * this class declares no such field. Each task run works on one instance, and the run's working
 * values are held in locals rather than fields.
 */
public class DeleteFinishedProcesses extends AbstractAdvancedTask
{
    /**
     * Per-instance log4j logger for the detailed debug and trace output. Messages meant for the
     * task's own log go to the inherited taskLog.
     */
    public Logger log = Logger.getLogger(DeleteFinishedProcesses.class);
    
    /**
     * Is written by the running task at fixed milestones and read through getProgress, which may
     * run on another thread; volatile makes each write visible to that reader. Every run ends by
     * setting it to 1.0, even when it fails.
     */
    private volatile double progress = 0;
 
    /**
     * Boxes the current progress value into a Double on each call.
     */
    public Double getProgress() {
        return progress;
    }
    
    /**
     * Scheduler entry point for the relative range. Its parameters are stored by position: the
     * process definition id at position 0 and the start date at position 1, as
     * isEntryForProcessDef and the parameter update rely on. It delegates with index search on and
     * one-minute windows.
     */
    @AdvancedTask(
        name="DeleteFinishedProcesses",
        description="DeleteFinishedProcesses_desc",
        cancelable=false,
        translator=AdvancedTask.Translator.I18N)
    public void DeleteProcesses(
        @TaskParam(name = "advancedTask.paramName.processDefId", description = "advancedTask.paramDesc.processDefIdDFP") String sProcessDefId,
        @TaskParam(name = "advancedTask.paramName.finishDateFrom", description = "advancedTask.paramDesc.finishDateFrom") String sFinishDateFrom,
        @TaskParam(name = "advancedTask.paramName.daysBeforeNow", description = "advancedTask.paramDesc.daysBeforeNow") String sDaysBeforeNow,
        @TaskParam(name = "advancedTask.paramName.allClosedStates", description = "advancedTask.paramDesc.allClosedStates") String sAllClosedStates,
        @TaskParam(name = "advancedTask.paramName.whenFinish", description = "advancedTask.paramDesc.whenFinish") String sWhenFinish)
    {   
        log.debug("************************ DeleteProcesses(sProcessDefId=" + sProcessDefId + ", sFinishDateFrom=" + sFinishDateFrom + ", sDaysBeforeNow=" + sDaysBeforeNow + ", sAllClosedStates=" + sAllClosedStates + ", sWhenFinish=" + sWhenFinish + ") *************************");
        // The overload keeps the name DeleteProcesses. That matters because the overload looks up
        // the scheduled task by the name of the method it runs in, and the stored entry is for
        // this annotated method.
        DeleteProcesses(sProcessDefId, sFinishDateFrom, sDaysBeforeNow, sAllClosedStates, sWhenFinish, "TRUE", "1");
    }
    
    /**
     * Validates the days count, the start date and the window length, then ends the range at now
     * minus the given days. It runs the deletion and writes the resume point back to the scheduled
     * task entry. All failures are caught and logged, so nothing is thrown to the caller.
     */
    public void DeleteProcesses(
        String sProcessDefId, String sFinishDateFrom, String sDaysBeforeNow, String sAllClosedStates, String sWhenFinish, String withIdx, String minuteIntervals)
    {   
        log.debug("************************ DeleteProcesses(sProcessDefId=" + sProcessDefId + ", sFinishDateFrom=" + sFinishDateFrom + ", sDaysBeforeNow=" + sDaysBeforeNow + ", sAllClosedStates=" + sAllClosedStates + ", sWhenFinish=" + sWhenFinish + ", withIdx=" + withIdx + ", minuteIntervals=" + minuteIntervals + ") *************************");
        // Taken once and used for two things: as "now" when the end date is computed, and as the
        // start of the time budget that ExecuteDeleteProcesses checks.
        long startTime = (new Date()).getTime();
        // Holds the value the stored parameter must still have in order to be replaced.
        String lastValueOfParam = sFinishDateFrom;
        // Starts at the start date, so a run that fails inside the deletion rewrites the parameter
        // with its own value. A run that fails validation never reaches the update.
        String lastCorrectDeleteTime = sFinishDateFrom;
        // SimpleDateFormat is lenient by default, so parse here rejects only text that doesn't fit
        // the pattern; out-of-range fields roll over into the next unit.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int iMinuteIntervals = 1;
        
        progress = 0.1;
        
        try
        {
            int iDaysBeforeNow = 0;
            
            try
            {
                // Integer.valueOf throws on null, empty or non-numeric text. Negative values are
                // accepted and push the end date into the future.
                iDaysBeforeNow = Integer.valueOf(sDaysBeforeNow);
            }
            catch(Exception e)
            {
                taskLog.error(e.getMessage());
                
                // Wrapping the error in CUFException sends it to the warn-level handler below, and
                // the task ends without deleting anything.
                throw new CUFException("Niepoprawny format danych trzeciego parametru okreslajacego ilosc dni wstecz. Parametr musi byc wartoscia liczbowa");
            }
            
            try
            {
                // The parsed date is discarded; the call only checks the format, and
                // ExecuteDeleteProcesses parses the string again itself.
                sdf.parse(sFinishDateFrom);
            }
            catch(Exception e)
            {
                taskLog.error(e.getMessage());
                
                throw new CUFException("Drugi parametr zadania okreslajacy poczatkowa wyszukiwania ma niepoprawny format. Wymagany format to yyyy-MM-dd HH:mm:ss");
            }
            
            if(Tools.isNullOrEmpty(minuteIntervals))
            {
                throw new CUFException("Nie podano parametru przedzialu minutowego");
            }
            else
            {
                try
                {
                    // The CUFException raised for a non-positive value is not a
                    // NumberFormatException, so it passes the inner catch and reaches the outer
                    // handler. A zero window would never advance the search and would make
                    // getTimeDifference divide by zero.
                    iMinuteIntervals = Integer.parseInt(minuteIntervals);
                    
                    if(iMinuteIntervals <= 0)
                    {
                        throw new CUFException("Parametr przedzialu minutowego musi byc wartoscia dodatnia");
                    }
                }
                catch(NumberFormatException e)
                {
                    taskLog.error(e.getMessage());
                    
                    throw new CUFException("Parametr przedzialu minutowego musi byc calkowita wartoscia liczbowa");
                }
            }
            
            // The current time is formatted and moved back by whole calendar days, keeping the
            // clock time. With a days value of 7, the range ends at this same time of day seven
            // days earlier.
            String sCurrentDate = sdf.format(new Date(startTime));
            String sFinishDateTo = changeDate(sCurrentDate, -1 * iDaysBeforeNow, true);
            
            // Returns the end of the last window whose processes were all deleted without error,
            // or the start date if no such window was reached.
            lastCorrectDeleteTime = ExecuteDeleteProcesses(sProcessDefId, sFinishDateFrom, sFinishDateTo, sAllClosedStates, sWhenFinish, withIdx, iMinuteIntervals, startTime);
            
            progress = 0.6;
            
            try
            {
                List<ScheduledTasksTable> ListOfScheduledTasksTable = ScheduledTasksMethods.getAllScheduledTasks();
                // A fresh instance is used only for its class and package names, so the task name
                // is built from DeleteFinishedProcesses itself.
                DeleteFinishedProcesses object = new DeleteFinishedProcesses();
                String thisFunctionName = "";
                // name of the currently running method, used to find this task among the scheduled tasks
                StackTraceElement[] e = Thread.currentThread().getStackTrace();
                
                // Element 1 of the stack trace is the method that called getStackTrace, here this
                // overload. If the array is shorter than two elements, the name stays empty and no
                // scheduled entry can match.
                if(e != null && e.length > 1)
                {
                    thisFunctionName = e[1].getMethodName();
                }
                
                String thisPackageName = object.getClass().getPackage().getName();
                String thisClassName = object.getClass().getName();
                
                // getName returns the fully qualified name, so the package plus the simple name
                // rebuilds that same qualified name. The stored class_name must therefore be fully
                // qualified to match.
                if(thisClassName.lastIndexOf('.') > 0)
                    thisClassName = thisClassName.substring(thisClassName.lastIndexOf('.')+1);
                
                // The result is package.DeleteFinishedProcesses.DeleteProcesses, compared without
                // regard to case with class_name + "." + method_name of each stored entry.
                String thisTask = thisPackageName + "." + thisClassName + "." + thisFunctionName;
                
                if(ListOfScheduledTasksTable != null)
                {
                    for(ScheduledTasksTable scheduledTasksTable : ListOfScheduledTasksTable)
                    {
                        if(scheduledTasksTable != null)
                        {
                            // The names are not checked here, so a null one concatenates as the
                            // text "null" and simply fails to match.
                            String className = scheduledTasksTable.getClass_name();
                            String methodName = scheduledTasksTable.getMethod_name();
                            String task = className + "." + methodName;
                            boolean processing = scheduledTasksTable.getIs_processing();
                            if(processing)
                            {
                                // Only the first task entry that is marked as processing, has a
                                // matching name and is for this process definition is updated.
                                // The outer break stops after it even when no parameter matched.
                                if(thisTask.equalsIgnoreCase(task))
                                {
                                    long taskId = scheduledTasksTable.getId();
                                    List<ScheduledTasksParametersTable> ListOfParams = getListOfParams(taskId);
                                    // Entries of the same task for other process definitions are
                                    // passed over with continue, so several scheduled instances
                                    // for different definitions can run side by side.
                                    if(!isEntryForProcessDef(ListOfParams, sProcessDefId)) continue;
                                    
                                    if(ListOfParams != null)
                                    {
                                        for(ScheduledTasksParametersTable scheduledTasksParametersTable : ListOfParams)
                                        {
                                            if(scheduledTasksParametersTable != null)
                                            {
                                                int pos = scheduledTasksParametersTable.getParameter_position();
                                                String value = scheduledTasksParametersTable.getParameter_value();
                                                
                                                // The value at position 1 is replaced only while it
                                                // still equals the start date this run began with,
                                                // ignoring case. For example, a stored start of
                                                // 10:00:00 whose windows succeeded up to 10:03:00
                                                // becomes 10:03:00.
                                                if(value != null && value.equalsIgnoreCase(lastValueOfParam) && pos == 1)
                                                {
                                                    scheduledTasksParametersTable.setParameter_value(lastCorrectDeleteTime);
                                                    // Persists the changed parameter row; the next
                                                    // scheduled run then reads the new start date.
                                                    ScheduledTasksMethods.changeScheduledTaskParameter(scheduledTasksParametersTable);
                                                    log.debug("Zmieniono parametr wykonywania zadania zaplanowanego DeleteProcesses. Parametr od kiedy szukac zakonczone procesy zmieniony na czas ostatniego poprawnego usuwania: " + lastCorrectDeleteTime);
                                                    
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    
                                    break;
                                }
                            }
                        }
                    }
                }
                
            }
            catch(Exception e)
            {
                taskLog.error(e.getMessage());
                
                log.error(e.getMessage(), e);
            }
        }
        catch (CUFException e)
        {
            taskLog.error(e.getMessage());
            
            log.warn(e.getMessage());
        }
        catch (Exception e)
        {
            taskLog.error(e.getMessage());
            
            log.error(e.getMessage(), e);
        }
        
        long stopTime = (new Date()).getTime();
        // Set on every path, including failed validation, so the scheduler's progress view always
        // reaches completion.
        progress = 1.0;
        
        log.debug("Czas wykonywania zadania zaplanowanego DeleteProcesses: " + CUFTools.plannedTaskDuration(stopTime - startTime));
    }
    
    /**
     * Scheduler entry point for an explicit range. Its start date also sits at position 1, and it
     * delegates with index search on and one-minute windows.
     */
    @AdvancedTask(
        name="DeleteProcessesBetweenDates",
        description="DeleteProcessesBetweenDates_desc",
        cancelable=false,
        translator = AdvancedTask.Translator.I18N)
    public void DeleteProcessesBetweenDates(
        @TaskParam(name = "advancedTask.paramName.processDefId", description = "advancedTask.paramDesc.processDefIdDFP") String sProcessDefId,
        @TaskParam(name = "advancedTask.paramName.finishDateFrom", description = "advancedTask.paramDesc.finishDateFrom") String sFinishDateFrom,
        @TaskParam(name = "advancedTask.paramName.finishDateTo", description = "advancedTask.paramDesc.finishDateTo") String sFinishDateTo,
        @TaskParam(name = "advancedTask.paramName.allClosedStates", description = "advancedTask.paramDesc.allClosedStates") String sAllClosedStates,
        @TaskParam(name = "advancedTask.paramName.whenFinish", description = "advancedTask.paramDesc.whenFinish") String sWhenFinish)
    {   
        log.debug("************************ DeleteProcessesBetweenDates(sProcessDefId=" + sProcessDefId + ", sFinishDateFrom=" + sFinishDateFrom + ", sFinishDateTo=" + sFinishDateTo + ", sAllClosedStates=" + sAllClosedStates + ", sWhenFinish=" + sWhenFinish + " ) *************************");
        // The overload keeps the annotated method's name so that its stack-trace lookup finds this
        // task's stored entry.
        DeleteProcessesBetweenDates(sProcessDefId, sFinishDateFrom, sFinishDateTo, sAllClosedStates, sWhenFinish, "TRUE", "1");
    }
    
    /**
     * Requires two valid dates, a positive span and a window no longer than that span. It then
     * deletes within the range and advances the stored start date, using the same
     * search-and-update pattern as DeleteProcesses.
     */
    public void DeleteProcessesBetweenDates(
        String sProcessDefId, String sFinishDateFrom, String sFinishDateTo, String sAllClosedStates, String sWhenFinish, String withIdx, String minuteIntervals)
    {   
        log.debug("************************ DeleteProcessesBetweenDates(sProcessDefId=" + sProcessDefId + ", sFinishDateFrom=" + sFinishDateFrom + ", sFinishDateTo=" + sFinishDateTo + ", sAllClosedStates=" + sAllClosedStates + ", sWhenFinish=" + sWhenFinish + ", withIdx=" + withIdx + ", minuteIntervals=" + minuteIntervals + ") *************************");
        long startTime = (new Date()).getTime();
        // Starts at 0.0, whereas DeleteProcesses starts at 0.1.
        progress = 0.0;
        
        String lastCorrectDeleteTime = sFinishDateFrom;
        String lastValueOfParam = sFinishDateFrom;
        int iMinuteIntervals = 1;
        
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A ParseException from either date skips the CUFException path and is logged at error
            // level by the generic handler.
            Date dateFrom = sdf.parse(sFinishDateFrom);
            Date dateTo = sdf.parse(sFinishDateTo);
            
            if(dateFrom != null && dateTo != null)
            {
                if(Tools.isNullOrEmpty(minuteIntervals))
                {
                    throw new CUFException("Nie podano parametru przedzialu minutowego");
                }
                else
                {
                    try
                    {
                        iMinuteIntervals = Integer.parseInt(minuteIntervals);
                        
                        if(iMinuteIntervals <= 0)
                        {
                            throw new CUFException("Parametr przedzialu minutowego musi byc wartoscia dodatnia");
                        }
                    }
                    catch(NumberFormatException e)
                    {
                        taskLog.error(e.getMessage());
                        
                        throw new CUFException("Parametr przedzialu minutowego musi byc calkowita wartoscia liczbowa");
                    }
                }

                Long timeFrom = dateFrom.getTime();
                Long timeTo = dateTo.getTime();
                // Starts at -1 so that the check below treats a missing time as an invalid range.
                Long durationCheck = new Long(-1);
                // The product is computed in int before boxing, so it stays exact only up to 35791
                // minutes.
                Long minuteIntervalsInMillis = new Long(iMinuteIntervals * 60 * 1000);

                if(timeFrom != null && timeTo != null)
                {
                    durationCheck = timeTo - timeFrom;
                }

                // For example, a range from 10:00:00 to 10:00:30 with a one-minute window has a
                // span of 30000 ms, which is below 60000 ms, so it is rejected. A span exactly
                // equal to the window is accepted.
                if(durationCheck > 0)
                {
                    if(minuteIntervalsInMillis <= durationCheck)
                    {
                        progress = 0.2;
                        
                        // Receives the original strings, not the parsed dates;
                        // ExecuteDeleteProcesses parses and windows them itself.
                        lastCorrectDeleteTime = ExecuteDeleteProcesses(sProcessDefId, sFinishDateFrom, sFinishDateTo, sAllClosedStates, sWhenFinish, withIdx, iMinuteIntervals, startTime);
                        
                        progress = 0.7;
                        
                        try
                        {
                            List<ScheduledTasksTable> ListOfScheduledTasksTable = ScheduledTasksMethods.getAllScheduledTasks();
                            DeleteFinishedProcesses object = new DeleteFinishedProcesses();
                            String thisFunctionName = "";
                            // name of the currently running method, used to find this task among the scheduled tasks
                            StackTraceElement[] e = Thread.currentThread().getStackTrace();

                            if(e != null && e.length > 1)
                            {
                                // Here the lookup yields DeleteProcessesBetweenDates, the name of
                                // this overload and of the annotated entry point.
                                thisFunctionName = e[1].getMethodName();
                            }

                            String thisPackageName = object.getClass().getPackage().getName();
                            String thisClassName = object.getClass().getName();

                            if(thisClassName.lastIndexOf('.') > 0)
                                thisClassName = thisClassName.substring(thisClassName.lastIndexOf('.')+1);

                            String thisTask = thisPackageName + "." + thisClassName + "." + thisFunctionName;

                            if(ListOfScheduledTasksTable != null)
                            {
                                for(ScheduledTasksTable scheduledTasksTable : ListOfScheduledTasksTable)
                                {
                                    if(scheduledTasksTable != null)
                                    {
                                        String className = scheduledTasksTable.getClass_name();
                                        String methodName = scheduledTasksTable.getMethod_name();
                                        // Unlike DeleteProcesses, this loop skips stored entries
                                        // with an empty class or method name before building the
                                        // name to compare.
                                        if(!Tools.isNullOrEmpty(className) && !Tools.isNullOrEmpty(methodName))
                                        {
                                            String task = className + "." + methodName;
                                            boolean processing = scheduledTasksTable.getIs_processing();
                                            if(processing)
                                            {
                                                if(thisTask.equalsIgnoreCase(task))
                                                {
                                                    long taskId = scheduledTasksTable.getId();
                                                    List<ScheduledTasksParametersTable> ListOfParams = getListOfParams(taskId);
                                                    // Skips entries whose position-0 parameter names
                                                    // another process definition.
                                                    if(!isEntryForProcessDef(ListOfParams, sProcessDefId)) continue;
                                                    
                                                    if(ListOfParams != null)
                                                    {
                                                        for(ScheduledTasksParametersTable scheduledTasksParametersTable : ListOfParams)
                                                        {
                                                            if(scheduledTasksParametersTable != null)
                                                            {
                                                                int pos = scheduledTasksParametersTable.getParameter_position();
                                                                String value = scheduledTasksParametersTable.getParameter_value();

                                                                // Position 1 holds the start date, which is replaced
                                                                // only if it still equals this run's start value.
                                                                if(value != null && value.equalsIgnoreCase(lastValueOfParam) && pos == 1)
                                                                {
                                                                    scheduledTasksParametersTable.setParameter_value(lastCorrectDeleteTime);
                                                                    ScheduledTasksMethods.changeScheduledTaskParameter(scheduledTasksParametersTable);
                                                                    log.debug("Zmieniono parametr wykonywania zadania zaplanowanego DeleteProcessesBetweenDates. Parametr od kiedy szukac zakonczone procesy zmieniony na czas ostatniego poprawnego usuwania: " + lastCorrectDeleteTime);

                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                        catch(Exception e)
                        {
                            taskLog.error(e.getMessage());
                            
                            log.error(e.getMessage(), e);
                        }
                    }
                    else
                    {
                        // Reached when the window is longer than the whole range.
                        throw new CUFException("Przedzial minutowy jest dluzszy niz przedzial czasowy okreslony za pomoca dat");
                    }
                }
                else
                {
                    // Also covers a zero span and the -1 default left when a time is missing.
                    throw new CUFException("Data koncowa wyszukiwania jest wczesniejsza lub taka sama jak data poczatkowa. Sprawdz parametry zadania");
                }
            }
            else
            {
                throw new CUFException("Niepoprawny format dat w parametrach zadania zaplanowanego");
            }
        }
        catch (CUFException e)
        {
            taskLog.error(e.getMessage());
            log.warn(e.getMessage());
        }
        catch (Exception e)
        {
            taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        }
        
        long stopTime = (new Date()).getTime();
        progress = 1.0;
        
        log.debug("Czas wykonywania zadania zaplanowanego DeleteProcessesBetweenDates: " + CUFTools.plannedTaskDuration(stopTime - startTime));
    }
    
    /**
     * Checks that the definition id is known and loads its workflow process. It counts the windows
     * and parses the time budget, then loops over the windows: search, delete in one transaction,
     * commit, then remove index rows. It returns the resume point and catches every exception, so
     * a failure ends the run early but still returns the point reached so far.
     */
    private String ExecuteDeleteProcesses(String sProcessDefId, String sFinishDateFrom, String sFinishDateTo, String sAllClosedStates, String sWhenFinish, String withIdx, int iMinuteIntervals, long startTime)
    {   
        log.debug("************************ ExecuteDeleteProcesses(sProcessDefId=" + sProcessDefId + ", sFinishDateFrom=" + sFinishDateFrom + ", sFinishDateTo=" + sFinishDateTo + ", sAllClosedStates=" + sAllClosedStates + ", sWhenFinish=" + sWhenFinish + ", withIdx=" + withIdx + ", iMinuteIntervals=" + iMinuteIntervals + ", startTime=" + String.valueOf(startTime) + ") *************************");
        // One transaction per window; it is reset to null at the top of each iteration and is only
        // created when that window found processes.
        SharkTransaction st = null;
        AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
        // Budget in seconds. The parsing block below always replaces this default, either with the
        // parsed value or with 3600 on any error.
        Long lWhenFinish = new Long(-1);
        // Counts delete calls that returned, so it includes deletions in a window whose commit
        // later failed.
        int howManyProcessesDeleted = 0;
        int oneCommitDeleted = 0;
        // Never reset between windows. After the first error, no later window can advance the
        // resume point, even if it succeeds.
        boolean errorDuringDeleting = false;
        boolean bWithIdx = true;
        String lastCorrectDeleteTime = sFinishDateFrom;
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dControlDate = null;
        
        
        try
        {
            // Upper bound used to clip each window's end to the requested end date.
            dControlDate = sdf.parse(sFinishDateTo);
            ProcessData processData = new ProcessData();
            
            Map<String, String> processDefIdsAndNamesMap = processData.getProcessDefIdsNames();
            
            if(processDefIdsAndNamesMap != null && processDefIdsAndNamesMap.size() != 0)
            {   
                Iterator<String> processDefIdIterator = processDefIdsAndNamesMap.keySet().iterator();
                
                boolean bProcDefIdExists = false;
                
                // A linear, case-sensitive search for the requested id among the keys of the
                // definition map.
                while (processDefIdIterator.hasNext())
                {
                    String oneProcDefId = processDefIdIterator.next();
                    
                    if(oneProcDefId.equals(sProcessDefId))
                    {
                        bProcDefIdExists = true;
                        break;
                    }
                }
                
                if(bProcDefIdExists)
                {
                    WorkflowProcess wp = null;
                    
                    org.enhydra.shark.xpdl.elements.Package pack =
                                                        SharkFunctions.getPackageManager()
                                                        .getPackageByProcessDefinitionId(sProcessDefId);
                    
                    HashMap<String, String> hmAdSearchVar = new HashMap<String, String>();
                    List<AdvanceSearchResult> processes = null;

                    wp = pack.getWorkflowProcess(sProcessDefId);
                    
                    if (wp != null)
                    {
                        log.debug("Proces o identyfikatorze definicji " + sProcessDefId + " istnieje");
                        
                        // Rounds the span up to whole minutes and then to whole windows. For
                        // example, 10:00:00 to 10:05:30 in 2-minute windows gives 330 s, which is
                        // 5.5 and then 6 minutes, so 3 windows. A span that is not positive gives
                        // -1.
                        int iIntervals = getTimeDifference(sFinishDateFrom, sFinishDateTo, iMinuteIntervals);
                        
                        if(iIntervals > 0)
                        {
                            try
                            {
                                // Reads the budget as H:M:S. Empty parts count as 0, and minutes
                                // and seconds above 59 are capped while hours are not, so
                                // "2:75:10" gives 2*3600+59*60+10 = 10750 seconds.
                                String[] whenFinishSplit = sWhenFinish.split(":");
                                Long[] whenFinishSplitValues = new Long[3];
                                int counterForTable = 0;

                                for(String oneTime : whenFinishSplit)
                                {
                                    if(Tools.isNullOrEmpty(oneTime)) oneTime = "0";

                                    Long value = Long.valueOf(oneTime);

                                    if(counterForTable != 0 && value > 59)
                                    {
                                        whenFinishSplitValues[counterForTable] = new Long(59);
                                    }
                                    else
                                    {
                                        whenFinishSplitValues[counterForTable] = value;
                                    }

                                    counterForTable++;
                                }

                                // Fewer than three parts leaves a null slot, and unboxing it
                                // throws. String.split also drops trailing empty parts, so "0:30:"
                                // yields two parts and falls back to 3600 rather than 1800.
                                lWhenFinish = 3600*whenFinishSplitValues[0] + 60*whenFinishSplitValues[1] + whenFinishSplitValues[2];
                            }
                            catch(Exception e)
                            {
                                taskLog.error(e.getMessage());

                                // Any parse failure, including more than three parts or a null
                                // sWhenFinish, falls back to one hour.
                                lWhenFinish = new Long(3600);
                                log.error(e.getMessage(), e);
                            }
                            
                            if(!Tools.isNullOrEmpty(withIdx))
                            {
                                // Boolean.parseBoolean is true only for "true" in any case. Any
                                // other non-empty value switches to the direct SQL search, while a
                                // null or empty value keeps the index search.
                                bWithIdx = Boolean.parseBoolean(withIdx);
                            }
                            
                            boolean bContinue = true;

                            log.debug("Zakonczone procesy wyszukiwane miedzy datami: od " + sFinishDateFrom + " do " + sFinishDateTo);
                            log.debug("Liczba przedzialow czasowych: " + iIntervals);
                            log.debug("Przyblizony maksymalny czas trwania zadania zaplanowanego: " + CUFTools.plannedTaskDuration(1000*lWhenFinish));

                            // The first window is the start date plus one interval, clipped to the end date.
                            String sActualFinishDateTo = changeDate(sFinishDateFrom, iMinuteIntervals, false);
                            // This clipping applies when the range is shorter than one window.
                            if(sdf.parse(sActualFinishDateTo).after(dControlDate)) sActualFinishDateTo = sFinishDateTo;
                            // Set once, because the definition id is the same for every window;
                            // the state and finish keys are overwritten on each pass.
                            hmAdSearchVar.put("procDefId", sProcessDefId);
                            
                            while(iIntervals > 0 && bContinue)
                            {
                                st = null;
                                oneCommitDeleted = 0;
                                processes = null;
                                // Maps each deleted process id to its index table so that the rows
                                // can be removed once the window's commit has succeeded.
                                HashMap<String, String> deletedIndexTables = new HashMap<String, String>();
                                
                                hmAdSearchVar.put("procStateSelect", "closed.completed");
                                // createSearch splits this value on ';' into the lower and upper
                                // finish bounds.
                                hmAdSearchVar.put("procFinish", sFinishDateFrom + ";" + sActualFinishDateTo);

                                log.debug("Trwa wyszukiwanie procesow zakonczonych od " + sFinishDateFrom + " do " + sActualFinishDateTo + " o identyfikatorze definicji " + sProcessDefId);
                                
                                if(bWithIdx)
                                {
                                    // An exception from createSearch is not caught inside this
                                    // loop. It ends the whole run at the outer handler, which
                                    // returns the resume point reached so far.
                                    processes = createSearch(hmAdSearchVar, wp);
                                    
                                    // A null sAllClosedStates throws here and ends the run in the
                                    // same way.
                                    if(sAllClosedStates.equalsIgnoreCase("TRUE"))
                                    {
                                        hmAdSearchVar.put("procStateSelect", "closed.terminated");

                                        List<AdvanceSearchResult> processesTerminated = createSearch(hmAdSearchVar, wp);

                                        if(processesTerminated != null && processesTerminated.size() > 0)
                                        {
                                            if(processes == null) processes = new ArrayList<AdvanceSearchResult>();

                                            for (AdvanceSearchResult oneTerminatedProcess : processesTerminated)
                                            {
                                                processes.add(oneTerminatedProcess);
                                            }
                                        }

                                        hmAdSearchVar.put("procStateSelect", "closed.aborted");

                                        List<AdvanceSearchResult> processesAborted = createSearch(hmAdSearchVar, wp);

                                        if(processesAborted != null && processesAborted.size() > 0)
                                        {
                                            if(processes == null) processes = new ArrayList<AdvanceSearchResult>();

                                            for (AdvanceSearchResult oneAbortedProcess : processesAborted)
                                            {
                                                processes.add(oneAbortedProcess);
                                            }
                                        }
                                    }
                                    
                                    // Merges repeats from the state searches. It returns null for
                                    // an empty list, so processes is either null or non-empty from
                                    // here on.
                                    processes = eliminateDuplicateProcesses(processes);
                                }
                                else
                                {
                                    Connection con = null;

                                    // Searches the processes table directly, joined to its
                                    // definition, and keeps only the process ids.
                                    String query = "SELECT proctab.id as processid from processes as proctab "; 
                                    query += "JOIN processdefinitions as procdeftab ON (procdeftab.objectid=proctab.processdefinition) ";
                                    query += "where procdeftab.processdefinitionid = '" + sProcessDefId + "'";

                                    ArrayList <HashMap<String, String>> results = null;

                                    try
                                    {
                                        con = InternalDataBase.connect();
                                        if (con != null)
                                        {
                                            // The state codes are literal values stored in the
                                            // processes table. "TRUE" widens the filter from one
                                            // code to three, matching the three state searches of
                                            // the index path.
                                            if(sAllClosedStates.equalsIgnoreCase("TRUE"))
                                            {
                                                query += " AND (proctab.state=1000006 OR proctab.state=1000008 OR proctab.state=1000010)";
                                            }
                                            else
                                            {
                                                query += " AND proctab.state=1000006";
                                            }

                                            Date d1 = sdf.parse(sFinishDateFrom);
                                            Date d2 = sdf.parse(sActualFinishDateTo);
                                            Long time1 = d1.getTime();
                                            Long time2 = d2.getTime();

                                            // Compares epoch milliseconds with both ends
                                            // inclusive, so a process whose last state time equals
                                            // a window boundary falls in both adjacent windows.
                                            query += " AND proctab.laststatetime >= " + time1.toString() + " AND proctab.laststatetime <= " + time2.toString();

                                            results = InternalDataBase.executeQuery(con, query);

                                            if(results != null && results.size() > 0)
                                            {
                                                // Each row becomes a result that carries only the
                                                // process id, which is all the deletion loop reads.
                                                processes = new ArrayList<AdvanceSearchResult>();
                                                for(HashMap<String, String> oneProcess : results)
                                                {
                                                    String oneProcessId = oneProcess.get("processid");
                                                    AdvanceSearchResult advanceSearchResult = new AdvanceSearchResult();
                                                    advanceSearchResult.setProcessId(oneProcessId);
                                                    processes.add(advanceSearchResult);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            log.warn("Brak polaczenia z wewnetrzna baza danych");
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        taskLog.error(e.getMessage());
                                        log.error(e.getMessage(), e);
                                        // A failed query leaves processes null but flags the
                                        // error, so the loop moves on to the next window without
                                        // advancing the resume point.
                                        errorDuringDeleting = true;
                                    }
                                    finally
                                    {
                                        InternalDataBase.distconnect(con);
                                    }
                                }
                                
                                // Windows with nothing to delete open no transaction. With no
                                // error so far, such a window still counts as done below.
                                if(processes != null && processes.size() > 0)
                                {
                                    log.debug("Znaleziono " + processes.size() + " procesow zakonczonych od " + sFinishDateFrom + " do " + sActualFinishDateTo + " o identyfikatorze definicji " + sProcessDefId);
                                    ExecutionAdministration ea = null;

                                    try
                                    {
                                        // If creating the transaction fails, st stays null, so
                                        // each process in this window takes the
                                        // skipped-and-flagged branch below.
                                        st = Shark.getInstance().createTransaction();
                                    }
                                    catch(Throwable throwable)
                                    {
                                        taskLog.error(throwable.getMessage());
                                        
                                        log.error(throwable.getMessage(), throwable);

                                        try
                                        {
                                            Shark.getInstance().emptyCaches(st);
                                        }
                                        catch(Exception e)
                                        {
                                            taskLog.error(e.getMessage());
                                            
                                            log.error(e.getMessage(), e);
                                        }

                                        try
                                        {
                                            st.rollback();
                                        }
                                        catch(Exception e)
                                        {
                                            taskLog.error(e.getMessage());
                                            
                                            log.error(e.getMessage(), e);
                                        }
                                    }

                                    try
                                    {
                                        // The configured administrator name has its double quotes
                                        // stripped before use.
                                        String username =
                                                Shark.getInstance().getProperties()
                                                .getProperty(
                                                        "DEFAULT_ADMINISTRATOR_USERNAME")
                                                .replaceAll("[\"]", "");
                                        String password =
                                            SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);

                                        ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
                                        // Binds the execution administration to this window's
                                        // transaction. If the lookup throws before ea is assigned,
                                        // every process in the window is skipped and flagged.
                                        ea.connect(st, username, password, "KlientTestowy", null);
                                    }
                                    catch(Exception e) 
                                    {
                                        taskLog.error(e.getMessage());
                                        
                                        log.error(e.getMessage(), e);
                                    }

                                    for(int i = 0; i < processes.size(); i++)
                                    {
                                        // Each process has its own try block, so one failure does
                                        // not stop the rest of the window.
                                        try
                                        {
                                            AdvanceSearchResult advanceSearchResult = processes.get(i);

                                            if(advanceSearchResult != null)
                                            {
                                                String processId = advanceSearchResult.getProcessId();

                                                if(st != null && ea != null && !Tools.isNullOrEmpty(processId))
                                                {
                                                    // The quoted placeholder appears in the log lines
                                                    // when the creation time can't be read.
                                                    String sProcessCreateTime = "'brak danych'";
                                                    Long processCreateTime = null;

                                                    try
                                                    {
                                                        try
                                                        {
                                                            // A failed creation-time lookup is only logged; the
                                                            // deletion is still attempted.
                                                            processCreateTime = adminMisc.getProcessCreatedTime(st, processId);
                                                        }
                                                        catch(BaseException e)
                                                        {
                                                            taskLog.error(e.getMessage());
                                                        }

                                                        if(processCreateTime != null)
                                                        {
                                                            sProcessCreateTime = sdf.format(new Date(processCreateTime));
                                                        }
                                                        
                                                        // The index table is read before the process is
                                                        // deleted; its rows are removed only after the
                                                        // window's commit.
                                                        String sIndecesTable = getProcessIndexTable(ea, adminMisc, processId);
                                                        // Runs inside st, so nothing is final until the
                                                        // window's commit.
                                                        ea.deleteClosedProcess(st, processId);
                                                        // Recorded only after the delete call returns. A
                                                        // null table, from a failed lookup, is skipped after
                                                        // the commit and logged as an error there.
                                                        deletedIndexTables.put(processId, sIndecesTable);
                                                        howManyProcessesDeleted++;
                                                        oneCommitDeleted++;
                                                        log.debug("Proces o identyfikatorze " + processId + " utworzony " + sProcessCreateTime + " zostal usuniety");
                                                    }
                                                    catch(Exception e)
                                                    {
                                                        taskLog.error(e.getMessage());
                                                        log.debug("Proces o identyfikatorze " + processId + " utworzony " + sProcessCreateTime + " nie zostal usuniety. Wystapil blad usuwania");
                                                        log.error(e.getMessage(), e);
                                                        
                                                        // A failed delete flags the run but still lets the
                                                        // remaining processes of this window proceed.
                                                        errorDuringDeleting = true;
                                                    }
                                                }
                                                else
                                                {
                                                    // Reached when there is no transaction, no
                                                    // administration interface or no process id. A null
                                                    // result entry is skipped without a flag, but it
                                                    // still keeps the window from counting as done.
                                                    log.debug("Proces o identyfikatorze " + processId + " nie zostanie usuniety. Brak uprawnien administratorskich");
                                                    
                                                    errorDuringDeleting = true;
                                                }
                                            }

                                            long currentTimeInternal = (new Date()).getTime();
                                            // The budget is checked after each process. Once it is
                                            // spent, the inner loop stops, this window is still
                                            // committed, and the outer loop ends.
                                            boolean bStillHasTimeInternal = stillHasTime(lWhenFinish, (currentTimeInternal - startTime));

                                            if(bStillHasTimeInternal == false)
                                            {
                                                bContinue = false;
                                                break;
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            taskLog.error(e.getMessage());
                                            
                                            log.error(e.getMessage(), e);
                                        }
                                    }
                                }

                                try
                                {
                                    if(st != null)
                                    {
                                        if(oneCommitDeleted > 0) log.debug("Komitowanie transakcji");
                                        // Commits even when every delete in the window failed,
                                        // because st exists whenever processes were found.
                                        st.commit();
                                        if(oneCommitDeleted > 0) log.debug("W transakcji usunieto " + oneCommitDeleted + " procesow");
                                        
                                        // A failure here is only logged and does not flag the
                                        // window, so it does not hold back the resume point.
                                        for(Map.Entry<String, String> deleted : deletedIndexTables.entrySet())
                                        {
                                            // Index rows are removed one process at a time through
                                            // a fresh connection, and only for processes whose
                                            // table name was found.
                                            if(deleted.getValue() != null && deleteProcessVariableValuesFromDB(deleted.getValue(), deleted.getKey()))
                                            {
                                                log.debug("Wartosci zmiennych procesu o identyfikatorze " + deleted.getKey() + " zostaly usuniete");
                                            }
                                            else
                                            {
                                                log.debug("Blad podczas usuwania wartosci zmiennych procesu o identyfikatorze " + deleted.getKey());
                                            }
                                        }
                                    }
                                }
                                catch(Throwable throwable) 
                                {
                                    taskLog.error(throwable.getMessage());
                                    
                                    log.error(throwable.getMessage(), throwable);
                                    // A commit that throws flags the run. The caches are then
                                    // emptied and the transaction rolled back, so none of this
                                    // window's deletions count.
                                    errorDuringDeleting = true;

                                    try
                                    {
                                        Shark.getInstance().emptyCaches(st);
                                    }
                                    catch(Exception e)
                                    {
                                        taskLog.error(e.getMessage());
                                        
                                        log.error(e.getMessage(), e);
                                    }

                                    try
                                    {
                                        if(st != null) st.rollback();
                                    }
                                    catch(Exception e)
                                    {
                                        taskLog.error(e.getMessage());
                                        
                                        log.error(e.getMessage(), e);
                                    }
                                }
                                finally
                                {
                                    try
                                    {
                                        // Runs after both commit and rollback, releasing this
                                        // window's transaction.
                                        if(st != null) SharkFunctions.ClearSharkTransaction(st);
                                    }
                                    catch(Exception e)
                                    {
                                        taskLog.error(e.getMessage());
                                        
                                        log.error(e.getMessage(), e);
                                    }
                                }

                                // A window counts as done if it found nothing, or if every process
                                // found was deleted, and in both cases only if no error has
                                // occurred so far. For example, 5 found and 5 deleted moves the
                                // resume point to this window's end, while 4 of 5 leaves it where
                                // it was.
                                if((processes == null && !errorDuringDeleting) || (processes != null && oneCommitDeleted == processes.size() && !errorDuringDeleting))
                                {
                                    lastCorrectDeleteTime = sActualFinishDateTo;
                                }

                                long currentTimeExternal = (new Date()).getTime();
                                // A spent budget ends the loop, so later windows wait for the next
                                // run.
                                boolean bStillHasTimeExternal = stillHasTime(lWhenFinish, (currentTimeExternal - startTime));

                                if(bStillHasTimeExternal)
                                {  
                                    iIntervals--;

                                    if(iIntervals > 0)
                                    {
                                        // Both ends move forward by one window. Because the window
                                        // count was rounded up, only the last window can pass the
                                        // end date, and that end is clipped below.
                                        sFinishDateFrom = changeDate(sFinishDateFrom, iMinuteIntervals, false);
                                        sActualFinishDateTo = changeDate(sActualFinishDateTo, iMinuteIntervals, false);

                                        Date dActualControlDate = sdf.parse(sActualFinishDateTo);

                                        // A changeDate failure returns "", whose parse throws and
                                        // ends the run at the outer handler.
                                        if(dActualControlDate.after(dControlDate))
                                        {
                                            sActualFinishDateTo = sFinishDateTo;
                                            log.warn("Przedzial minutowy spowodowal przekroczenie koncowej daty wyszukiwania procesow (data " + sActualFinishDateTo + ". Ustawiono date koncowa na " + sFinishDateTo);
                                        }
                                    }
                                }
                                else
                                {
                                    bContinue = false;
                                }
                            }

                            // Once the loop has counted down to zero the bounds are not advanced
                            // again, so these lines show the last window processed.
                            taskLog.info("Calkowita ilosc usunietych procesow: " + howManyProcessesDeleted);
                            taskLog.info("Ostatni weryfikowany przedzial czasowy poszukiwania zakonczonych procesow: od " + sFinishDateFrom + " do " + sActualFinishDateTo);
                            log.debug("Calkowita ilosc usunietych procesow: " + howManyProcessesDeleted);
                            log.debug("Ostatni weryfikowany przedzial czasowy poszukiwania zakonczonych procesow: od " + sFinishDateFrom + " do " + sActualFinishDateTo);
                        }
                        else
                        {
                            // Reached when getTimeDifference returns a value that is not positive,
                            // including the -1 from a parse failure.
                            throw new CUFException("Data zakonczenia wyszukiania zakonczonych procesow jest wczesniejsza lub taka sama jak data rozpoczecia wyszukiwania");
                        }
                    }
                    else
                    {
                       throw new CUFException( "Proces o identyfikatorze definicji " + sProcessDefId + " nie istnieje");
                    }
                }
                else
                {
                    throw new CUFException("W systemie nie istnieje proces o identyfikatorze definicji " + sProcessDefId);
                }
            }
            else
            {
                throw new CUFException("Brak identyfikatorow definicji procesow w systemie");
            }

        }
        catch (CUFException e)
        {
            taskLog.error(e.getMessage());
            
            log.warn(e.getMessage());
        }
        catch (Exception e)
        {
            taskLog.error(e.getMessage());
            
            log.error(e.getMessage(), e);
        }
        
        // Returned in every case; callers write it back as the next start date.
        return lastCorrectDeleteTime;
    }
    
    /**
     * Loads the stored parameter rows of one scheduled task through an HQL named parameter. It
     * opens its own session and transaction and closes the session in every case. A
     * HibernateException is logged and rethrown, and the callers' generic handler catches it.
     */
    private List<ScheduledTasksParametersTable> getListOfParams(long id)
    {
        log.trace("************ getListOfParams(id=" + String.valueOf(id) + ") ************");
        List<ScheduledTasksParametersTable> result = null;
        Session session = null;
        Transaction transaction = null;
        
        try
        {
            session = HibernateUtil.getSession();
            // A missing or closed session is turned into a HibernateException, so it is handled
            // like any other query failure.
            if(session == null || !session.isOpen())
                throw new HibernateException("Sesja jest null lub zamknieta!");
            
            transaction = session.beginTransaction();
            
            result = (List<ScheduledTasksParametersTable>) session
                                                            .createQuery("from ScheduledTasksParametersTable where scheduled_task_id=:ident")
                                                            .setParameter("ident", id)
                                                            .list();

            transaction.commit();
            return result;
        }
        catch(HibernateException e)
        {
            taskLog.error(e.getMessage());
            
            throw e;
        }
        finally
        {
            if((session != null) && (session.isOpen()))
                session.close();
        }
    }
    
    /**
     * The first non-null parameter at position 0 decides: it must equal sProcessDefId exactly. A
     * null list, a null id, or a task with no position-0 parameter yields false, so that entry is
     * never updated.
     */
    private boolean isEntryForProcessDef(List<ScheduledTasksParametersTable> params, String sProcessDefId)
    {
        if(params != null)
        {
            for(ScheduledTasksParametersTable param : params)
            {
                if(param != null && param.getParameter_position() == 0)
                    return sProcessDefId != null && sProcessDefId.equals(param.getParameter_value());
            }
        }
        return false;
    }
    
    /**
     * Keeps the first occurrence of each process id, comparing ids without regard to case and
     * searching the kept list for each entry. Null entries are dropped, and entries with an empty
     * id are never treated as duplicates. It returns null for null or empty input, and the partly
     * built list if an exception occurs.
     */
    private List<AdvanceSearchResult> eliminateDuplicateProcesses(List<AdvanceSearchResult> processes)
    {
        log.trace("************ eliminateDuplicateProcesses(List<AdvanceSearchResult>) ************");
        List<AdvanceSearchResult> newProcesses = null;
        
        try
        {
            if(processes != null && processes.size() > 0)
            {
                log.debug("Eliminowanie duplikatow procesow");
                newProcesses = new ArrayList<AdvanceSearchResult>();
                
                for (AdvanceSearchResult asr : processes)
                {
                    if(asr != null)
                    {
                        boolean bAdd = true;
                        
                        // The first non-null entry is added without comparison, even when its id
                        // is empty.
                        if(newProcesses.size() == 0)
                        {
                            newProcesses.add(asr);
                        }
                        else
                        {
                            String asrProcessId = asr.getProcessId();
                            
                            for (AdvanceSearchResult newASR : newProcesses)
                            {
                                if(newASR != null)
                                {
                                    String newASRProcessId = newASR.getProcessId();
                                    
                                    if(!Tools.isNullOrEmpty(asrProcessId) && !Tools.isNullOrEmpty(newASRProcessId) && asrProcessId.equalsIgnoreCase(newASRProcessId))
                                    {
                                        bAdd = false;
                                        break;
                                    }
                                }
                            }
                            
                            if(bAdd)
                            {
                                newProcesses.add(asr);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            taskLog.error(e.getMessage());
            
            log.error(e.getMessage(), e);
        }
        
        return newProcesses;
    }
    
    /**
     * Converts the elapsed milliseconds to whole seconds, truncating, and allows more work only
     * while that is strictly below the budget. With a budget of 3600, 3599999 ms gives 3599 and
     * true, while 3600000 ms gives false. A zero budget stops after the first process.
     */
    private boolean stillHasTime(Long lWhenFinish, Long duration)
    {
        log.trace("************ stillHasTime(lWhenFinish=" + String.valueOf(lWhenFinish) + ", duration=" + String.valueOf(duration) + ") ************");
        boolean res = false;
        try
        {
            // A null duration throws while unboxing here; the catch then leaves the result false.
            Long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
            
            if(lWhenFinish != null && duration != null && seconds < lWhenFinish)
            {
                    res = true;
            }
        }
        catch(Exception e)
        {
            taskLog.error(e.getMessage());
            log.error(e.getMessage(), e);
        }
        
        return res;
    }
    
    /**
     * This builds the 20-slot search form from the two maps. Every key in hmNameProcVar must also
     * have an index in hmIdxVariables, or unboxing the missing index throws. Indices must be
     * unique and below the map size. Any error is logged and rethrown.
     */
    private List<AdvanceSearchResult> createSearch(HashMap<String, String> hmAdSearchVar, WorkflowProcess wp) throws Exception
    {
        log.trace("************ createSearch(HashMap<String, String>, WorkflowProcess) ************");
        
        // The labels are used only as view names in the search form. The filtering relies on the
        // keys and the values from hmAdSearchVar.
        I18N oMessage = new I18N();
        HashMap<String, String> hmNameProcVar = new HashMap<String, String>();
        HashMap<String, Integer> hmIdxVariables = new HashMap<String, Integer>();
        AdvanceVariableForm searchVariableTab[] = null;
        ArrayList<AdvanceSearchResult> alResult = null;
        DBManagement dbm = new DBManagement();
        Vector vCountQuery = new Vector();
        Set set = null;
        Iterator iter = null;
        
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
        hmIdxVariables.put("taskUser",  11);
        hmIdxVariables.put("taskStart", 12);
        hmIdxVariables.put("taskFinish",  13);
        hmIdxVariables.put("taskDeadline",  14);
        hmIdxVariables.put("onlyActiveTask",  15);
        hmIdxVariables.put("onlyLoggedUserTask",  16);
        hmIdxVariables.put("procDefId",  17);
        hmIdxVariables.put("taskDeadlineName",  18);
        hmIdxVariables.put("resultsInOneRow",  19);
        
        try
        {
        // Every caller sets procDefId once before the window loop, so this check only guards
        // direct misuse.
        if( !hmAdSearchVar.containsKey("procDefId"))
            throw new Exception("Nie podano procDefid ");
        
        //inicjalizacja tablicy zmiennych i ich wartosci
       
        searchVariableTab = new AdvanceVariableForm[hmNameProcVar.size()];
        set = hmNameProcVar.entrySet();
        iter = set.iterator();
       
        while(iter.hasNext())
        {
            Map.Entry n = (Map.Entry)iter.next();
            String VarId = (String)n.getKey();
            int VarIdx = hmIdxVariables.get(VarId);
            String  VarName = (String)n.getValue();
                
            searchVariableTab[VarIdx] = new AdvanceVariableForm();
                
            if(hmAdSearchVar.containsKey(VarId))
            {
                //jesli parametrem jest przedzial dat
                if(VarId.equalsIgnoreCase("procFinish"))
                {
                    // The value must hold both bounds separated by ';'; with only one part,
                    // reading sDates[1] throws and the error reaches the catch below.
                    String[] sDates = hmAdSearchVar.get(VarId).split(";");
                                   
                    searchVariableTab[VarIdx].setName(VarId);
                    searchVariableTab[VarIdx].setActive("on");
                    searchVariableTab[VarIdx].setViewname(VarName);
                    searchVariableTab[VarIdx].setValue(sDates[0]);
                    searchVariableTab[VarIdx].setValue2(sDates[1]);

                }
                else
                {
                    searchVariableTab[VarIdx].setName(VarId);
                    searchVariableTab[VarIdx].setActive("on");
                    searchVariableTab[VarIdx].setViewname(VarName);
                    searchVariableTab[VarIdx].setValue(hmAdSearchVar.get(VarId));
                }
            }
            else
            {
                            
                // Slots without a requested value are left inactive, with an empty value.
                searchVariableTab[VarIdx].setName(VarId);
                searchVariableTab[VarIdx].setViewname(VarName);
                searchVariableTab[VarIdx].setValue("");
            }
        }
        
        // The filled form goes to the advanced process search, and its result list is returned
        // unchanged.
        alResult =  dbm.AdavanceProcessSearch( searchVariableTab, "admin",0, 0, 0, null, vCountQuery, false);
        
        return alResult;
        }
        catch(Exception e)
        {
            taskLog.error(e.getMessage());
            
            log.debug("Blad w funkcji createSearch " + e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Shifts a yyyy-MM-dd HH:mm:ss string by whole days or minutes through Calendar in the default
     * time zone and formats the result again. A shift of one minute from 23:59:30 gives 00:00:30
     * on the next day. On any failure it returns "", which callers' later parse then rejects.
     */
    private String changeDate(String sFinishDateFrom, int timeCount, boolean bIsDay)
    {
        log.trace("************ changeDate(sFinishDateFrom=" + sFinishDateFrom + ", timeCount=" + String.valueOf(timeCount) + ", bIsDay=" + String.valueOf(bIsDay) + ") ************");
        String sFinishDateTo = "";
        try
        {   
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d1 = sdf.parse(sFinishDateFrom);
            
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d1);

            if(bIsDay)
            {
                 // A negative count moves back, which is how DeleteProcesses reaches a date some
                 // days before now.
                 calendar.add(Calendar.DATE, timeCount);
            }
            else
            {
                calendar.add(Calendar.MINUTE, timeCount);
            }

            Date result = calendar.getTime();
            sFinishDateTo = sdf.format(result);
        }
        catch(Exception e)
        {
            taskLog.error(e.getMessage());
            
            log.error(e.getMessage(), e);
        }
        
        return sFinishDateTo;
    }
    
    /**
     * The index table of the process's type, found from the process manager's definition id, or
     * null when the process can't be read.
     */
    private String getProcessIndexTable(ExecutionAdministration ea, AdminMisc am, String sProcessId)
    {
        try
        {
            // Any failure along the chain, such as an unknown process, makes this return null, and
            // the caller then skips the index-row delete for that process.
            WfProcess wfProcess = ea.getProcess(sProcessId);
            return new DBManagement().GetProcessTypesTable(am.getProcessMgrProcDefId(wfProcess.manager().name()));
        }
        catch(Exception e)
        {
            taskLog.error(e.getMessage());
            
            log.error(e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * This removes the process's rows from its type's index table. It returns true only when the
     * delete statement ran.
     */
    private boolean deleteProcessVariableValuesFromDB(String sIndecesTable, String sProcessId)
    {
        log.trace("************ deleteProcessVariableValuesFromDB(sIndecesTable=" + sIndecesTable + ", sProcessId=" + sProcessId + ") ************");
        boolean bRet = false;
        
        if(!Tools.isNullOrEmpty(sProcessId))
        {
            try
            {
                // The table name is concatenated into the SQL because identifiers cannot be bound;
                // only the process id is a bound parameter.
                String sQuerry = "delete from " + sIndecesTable + " where processId = ?";
                
                Connection con = null;
                PreparedStatement st = null;
                
                try
                {
                    con = InternalDataBase.connect();
                    
                    // Returns false without touching the database when no open connection is
                    // available.
                    if(con != null && !con.isClosed())
                    {
                        st = con.prepareStatement(sQuerry);
                        st.setString(1, sProcessId);
                        st.execute();
                        // Set once the statement has run, whether or not any row was removed.
                        bRet = true;
                    }
                }
                catch (Exception e)
                {
                    taskLog.error(e.getMessage());
                    
                    log.error(e.getMessage(), e);
                }
                finally
                {
                    if(st != null)
                    {
                        try
                        {
                            st.close();
                        }
                        catch(SQLException sqle)
                        {
                            taskLog.error(sqle.getMessage());
                            
                            log.error(sqle.getMessage(), sqle);
                        }
                    }
                    
                    // Releases the connection after the statement is closed, on success and on
                    // failure.
                    InternalDataBase.distconnect(con);
                }
            }
            catch(Exception e)
            {
                taskLog.error(e.getMessage());
                
                log.error(e.getMessage(), e);
            }
        }
        else
        {
            bRet = false;
        }
        
        return bRet;
    }
    
    /**
     * Returns how many windows of the given length cover the span, rounding up at each step, or -1
     * on a parse failure or a span that is not positive.
     */
    private int getTimeDifference(String sFinishDateFrom, String sLastFinishDate, int iMinutesIntervals)
    {
        log.trace("************ getTimeDifference(sFinishDateFrom=" + sFinishDateFrom + ", sLastFinishDate=" + sLastFinishDate + ", iMinutesIntervals=" + String.valueOf(iMinutesIntervals) + ") ************");
        int iIntervals = -1;
        
        try
        {   
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d1 = sdf.parse(sFinishDateFrom);
            Date d2 = sdf.parse(sLastFinishDate);
            
            Long time1 = d1.getTime();
            Long time2 = d2.getTime();
            Long duration = time2 - time1;

            if(duration > 0)
            {
                // Milliseconds are truncated to seconds first. A 59.5 s span becomes 59 s and then
                // one minute, while a 500 ms span becomes 0 s and the method returns -1.
                long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
                double tempMinutes = Double.valueOf(String.valueOf(seconds))/(new Double(60));
                tempMinutes = Math.ceil(tempMinutes);
                
                long minutes = Math.round(tempMinutes);
                
                if(minutes > 0)
                {
                    String sIntervals = String.valueOf(minutes);
                    String sMinutesIntervals = String.valueOf(iMinutesIntervals);
                    // The round trip through strings keeps the exact values. With 6 minutes and
                    // 4-minute windows, 1.5 rounds up to 2.
                    double tempIntervals = Double.valueOf(sIntervals)/Double.valueOf(sMinutesIntervals);
                    tempIntervals = Math.ceil(tempIntervals);
                    
                    iIntervals = (int)Math.round(tempIntervals);
                }
            }
        }
        catch (Exception e)
        {
            taskLog.error(e.getMessage());
            
            log.error(e.getMessage(), e);
        }
        
        return iIntervals;
    }
}
