/*
 * Scheduled task that walks every activity assigned to a user named in the Shark properties and,
 * for those whose definition id matches sActivityDefId, runs a database query built from the
 * activity's context. When the query returns rows, they are mapped to context values and the
 * activity is accepted with sAction. A failure on one activity is logged and the loop moves on to
 * the next; a failure before the loop ends the run with only a log entry. Progress is published
 * through a volatile field that getProgress reads.
 */
package com.valdador.client.invoices.plannedTasks;

import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.client.utils.DBTools;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class BookingTools extends AbstractAdvancedTask{
	/**
	 * Volatile so that getProgress, when called from another thread, sees the latest value written
	 * by the running task.
	 */
	private volatile double progress = 0;
	public static Logger log = Logger.getLogger(BookingTools.class);

	@AdvancedTask(name = "Sprawdzanie statusu ksi\u0119gowania w systemie FK", description = "Sprawdzanie statusu ksi\u0119gowania w systemie FK", cancelable = false, translator = AdvancedTask.Translator.I18N)
	public void checkBookingInFK(String queryId,String sActivityDefId,String sAction,String inputJSONParams,String outputJSONParams)
	{
		taskLog.info("******************* checkBookingInFK ********************");
		log.info("******************* checkBookingInFK ********************");
		try
		{
			ActivityFinder activityFinder = FinderFactory.getActivityFinder();
			ActivityService activityService = ServiceFactory.getActivityService();
			// The same credentials both select the activities and open them; a missing property
			// yields null.
			String userName = Shark.getInstance().getProperties().getProperty("Bufor.username");
			String userPwd = Shark.getInstance().getProperties().getProperty("Bufor.password");
			
			List<Activity> activities =activityFinder.findActivitiesAssignedToUser(userName,new String[]{"process"});
			log.info("No task for user:"+userName+" is:"+activities.size());
			taskLog.info("No task for user:"+userName+" is:"+activities.size());
			
			// go and check status of booking in FK system
			int counter=0;
			for(Activity activity:activities)
			{
				// Computed before counter is incremented, so with 4 activities it takes the values
				// 0, 0.25, 0.5 and 0.75 and never reaches 1 inside the loop; an empty list skips
				// the loop, so there is no division by zero.
				progress = (double) counter/activities.size();
				counter++;
				if(activity.getActivityDefinitionId().compareToIgnoreCase(sActivityDefId)==0)
				{
					try
					{
					String activityId = activity.getActivityId();
					String processId = activity.getProcessId();
					// The activity is opened before its context is read and before any acceptance.
					activityService.openActivity(userName, userPwd, processId, activityId);
					Map<String,Object> activityContext = activityService.getActivityContext(processId,activityId);
					taskLog.info("Akceptuje zadanie o id:"+activityId);
					log.info("Akceptuje zadanie o id:"+activityId);
					
					Map<String,Object> map = new HashMap<String,Object>();
					Map<String,String> criteria = DBTools.GetCriteriaFromJSON(inputJSONParams,activityContext);
					List<Map<String,String>> lResult = DBTools.GetDataFromDB(queryId, criteria);
					taskLog.info("Result for task:"+activityId+" is "+lResult.size());
					// With no rows the activity is opened but not accepted.
					if(lResult.size()>0)
					{
						Map<String, Object> hmResult = DBTools.GetResultsFromJSON(outputJSONParams,lResult);
						taskLog.info("Set context for task:"+activityId+" :"+hmResult.toString());
						AcceptationDefinition acceptation = new AcceptationDefinition(processId,activityId,userName,sAction);
						// The mapped results become the context sent with the acceptance.
						map.putAll(hmResult);
						acceptation.setContextMap(map);
						activityService.acceptActivity(acceptation);
					}
					}
					catch(Exception e)
					{
						// Caught per activity so that one failing activity does not stop the rest.
						log.error("Error in plannedTask for task:"+activity.getActivityId()+" "+e.getLocalizedMessage(),e);
						taskLog.error("Error in plannedTask for task:"+activity.getActivityId()+" "+e.getLocalizedMessage(),e);
					}
				}
			}
		}
		catch(Exception ex)
		{
			log.error("Error in plannedTask:" +ex.getLocalizedMessage(),ex);
			taskLog.error("Error in plannedTask:" +ex.getLocalizedMessage(),ex);
		}
	}
	
	@Override
	public Double getProgress() 
    {
	        return progress;
    }
}
