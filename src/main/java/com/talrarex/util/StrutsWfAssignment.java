/*
 * Presents one workflow work item to the view layer in one of two modes chosen by the constructor.
 * In wrapper mode (bQuerry false) it holds a Shark WfAssignment and loads the activity and its
 * process on first need, caching them in wfActivity and wfProcess. In query mode (bQuerry true) it
 * holds plain values, usually read from the processes and activities tables by
 * getWfAssignmentByQuerr, and most getters return them directly. Some getters in wrapper mode read
 * wfActivity or wfProcess without loading them, so a loading getter such as getActivityName or
 * getProcesName must run first. The localized getters turn procid and activid into definition ids
 * and look up XPDL texts.
 */
package com.talrarex.util;

import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfEventAudit;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.common.DeadlineInfo;

public class StrutsWfAssignment
{
    /**
     * Message bundle used only for the localized "n_a" text that getProcessCreator returns in
     * wrapper mode.
     */
    private I18N oMessage = new I18N();
    /**
     * XPDL text lookup used by the three getLocalized* methods; setXpdl can replace it.
     */
    private I18Nxpdl xpdl = new I18Nxpdl();
    public static Logger log = Logger.getLogger(StrutsWfAssignment.class);
    /**
     * Source of the activity in wrapper mode; stays null in query mode.
     */
    private WfAssignment wfAssignment;
    public String procesNameVal;
    public String processDescrVal;
    public String activityNameVal;
    public String activityStartTimeVal;
    /**
     * Lazily filled cache shared by the getters, so the activity is fetched at most once per
     * loading path.
     */
    private WfActivity wfActivity=null;
    /**
     * Cached process; in wrapper mode it is filled from wfActivity.container(), in query mode by
     * getProcess from procid.
     */
    private WfProcess wfProcess=null;
    public String procid;
    public String activid;
    public String procname;
    public String procdescr;
    public long procpriority;
    public String procCreator;
    public String actname;
    public long actstarttime;
    public long actendtime;
    public long actlaststatetime;
    /**
     * Raw values copied from the activities table in query mode; the times are epoch milliseconds,
     * and actstate is the numeric state text.
     */
    public long actlimittime;
    public String actstate;

    public String sUserName;
    public String sPassword;
    /**
     * Mode flag: false wraps a live WfAssignment, true serves stored values; no method changes it
     * after construction.
     */
    private boolean bQuerry=false;

    /**
     * Wrapper mode: nothing is fetched here, so building many instances makes no Shark calls.
     */
    public StrutsWfAssignment(WfAssignment wfa)
    {
        wfAssignment=wfa;
        bQuerry=false;
    }
    /**
     * Query mode with basic fields only; procpriority, procCreator, the end, state and limit times
     * keep their defaults (0 or null).
     */
    public StrutsWfAssignment(String procid,String activid,String procname,
                               String procdescr,String actname,long actstarttime,
                               String username,String password)
    {
        this.procid=procid;
        this.activid=activid;
        this.sUserName=username;
        this.sPassword=password;
        this.procname=procname;
        this.procdescr=procdescr;
        this.actname=actname;
        this.actstarttime=actstarttime;
        bQuerry=true;

    }
    /**
     * Full query mode, filled from one joined row by getWfAssignmentByQuerr.
     */
    public StrutsWfAssignment(String procId,String activityId,String procname,
            String procdescr,long procpriority,String creator,
            String actname,long actstarttime,long actendtime, long actlaststatetime,
            long actlimittime,String actstate)
    {
        this.procid=procId;
        this.activid=activityId;
        this.procname=procname;
        this.procdescr=procdescr;
        this.procpriority=procpriority;
        this.procCreator=creator;
        this.actname=actname;
        this.actstarttime=actstarttime;
        this.actendtime=actendtime;
        this.actlaststatetime=actlaststatetime;
        this.actlimittime=actlimittime;
        this.actstate=actstate;
        bQuerry=true;

    }

    public String getActivityKey() throws BaseException
    {
        if(!bQuerry)
        {
            if(wfActivity==null)
            {
                // Fetches the activity straight from the assignment rather than through
                // getActivity, and caches it for later getters.
                wfActivity=wfAssignment.activity();
            }
            return wfActivity.key();
        }
        else
        {
            return activid;
        }
    }

    public String getActivityName() throws Exception
    {
        if(!bQuerry)
        {
            if(wfActivity==null)
            {
                log.debug("Start");
                wfActivity=this.getActivity();
                log.debug("End");
            }
            return wfActivity.name();
        }
        else
        {
            return actname;
        }
    }

    public String getProcessDescr() throws Exception
    {
        if(!bQuerry)
        {
            // The activity is loaded first because getProcess in wrapper mode reaches the process
            // through it.
            if(wfActivity==null)
            {
                wfActivity=this.getActivity();
            }
            if(wfProcess==null)
            {
                wfProcess=this.getProcess();
            }
            return wfProcess.description();
        }
        else
        {
            return procdescr;
        }
    }

    /**
     * Unlike the mode-aware getters, this one always goes through the Shark objects; in query mode
     * getProcess loads the process by procid.
     */
    public String getActivityContainerName() throws Exception
    {
        if(wfActivity==null)
        {
            wfActivity=this.getActivity();
        }
        if(wfProcess==null)
        {
            wfProcess=this.getProcess();
        }
        return wfProcess.name();
    }

    public String getActivityState() throws Exception
    {
    	// Also loaded in query mode, where getActivity resolves it from procid and activid.
    	if(wfActivity == null)
    	{
    		wfActivity = this.getActivity();
    	}
    	
    	return wfActivity.state();
    }
    
    public String getProcessKey() throws Exception
    {
        if(!bQuerry)
        {
            if(wfProcess==null)
            {
                wfProcess=this.getProcess();
            }
            return wfProcess.key();
        }
        else
        {
            return procid;
        }

    }

    /**
     * Wraps each assignment in wrapper mode; null input gives null and an empty array gives an
     * empty array. The debug line fires at indexes 0, 100, 200 and so on, so 250 items log three
     * times.
     */
    public static StrutsWfAssignment[]  convert(WfAssignment[] collection)
                                throws  BaseException
    {
        if (collection == null)
            return null;

        StrutsWfAssignment[] retCollection = new StrutsWfAssignment[collection.length];
        int i=0;
        while (i<collection.length){
            retCollection[i]=new StrutsWfAssignment(collection[i]);
            if(i%100==0)
            {
                log.debug("I:"+i);
            }
            i++;
        }
        return retCollection;
    }

    /**
     * Reads the cached activity only, so an earlier getter must have loaded wfActivity.
     */
    public String getLastStateTime() throws BaseException{
        return wfActivity.last_state_time().toString();
    }

    public String getProcesName() throws Exception{
        if(!bQuerry)
        {
            if(wfActivity==null)
            {
                log.debug("Start");
                wfActivity=this.getActivity();
                log.debug("End");
            }
            if(wfProcess==null)
            {
                wfProcess=this.getProcess();
            }
            return wfProcess.name();
        }
        else
        {
            return procname;
        }
    }

    /**
     * Resolves the process definition and its package from procid, which only the query-mode
     * constructors set. If the process name contains the token process_name_mask, only that token
     * is replaced by the localized mask text: a name "process_name_mask 17" becomes the mask text
     * followed by " 17". Otherwise the whole localized process name is returned. If loading the
     * process fails, procName stays empty and the second branch is taken.
     */
    public String getLocalizedProcessName() {
    	String procDefId = SharkFunctions.getProcessDefId(procid);
        String procName = "";
        try {
			procName = getProcess().name();
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
		}
        String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
        if(procName.contains("process_name_mask")) {
			String mainPart = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forProcessNameMask().getKey());
        	return procName.replace("process_name_mask", mainPart);
        } else {
        	return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).getKey());
        }
    }
    
    /**
     * Same definition and package lookup as above, but returns the localized process description.
     */
    public String getLocalizedProcessDesc() {
    	String procDefId = SharkFunctions.getProcessDefId(procid);
    	String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId); 
        return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).getKeyDesc());
    }
    
    
    public String getLocalizedActivityName() {
    	String procDefId = SharkFunctions.getProcessDefId(procid);
    	String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId); 
        // The activity definition id needs both the process instance and the activity instance
        // ids.
        String actDefId = SharkFunctions.getActivityDefId(procid, activid);
        return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forActivity(actDefId).getKey());
    }
    
    /**
     * The creator is known only from the database row; wrapper mode returns the localized "n_a"
     * text.
     */
    public String getProcessCreator() throws BaseException
    {
        if(bQuerry)
        {
            return procCreator;
        }
        else
        {
            return oMessage.getString("n_a");
        }
    }

    public String getPriority() throws BaseException
    {
        int iPr=0;
        if(bQuerry)
        {
            // Narrows the stored long to int before turning it into text.
            iPr=(int)procpriority;
        }
        else
        {
            // Wrapper mode reads the cached process, so a process-loading getter must have run
            // first.
            iPr=wfProcess.priority();
        }
        Integer iPr1 = new Integer(iPr);
        return iPr1.toString();
    }

    public String getActivityStartTime() throws BaseException
    {
        String sTime="";
        if(bQuerry)
        {
            // Query mode: activated is taken as epoch milliseconds and shown in the JVM default
            // time zone.
            Date date=new Date(actstarttime);
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sTime=sdf.format(date);
            return sTime;
        }
        try
        {
            // Wrapper mode takes the first of up to 100 history events as the start, using the
            // locale-dependent Date text. An empty history gives "", and any failure is logged and
            // also gives "".
            WfEventAudit wfEventAdit[] = wfActivity.get_sequence_history(100);
            if (wfEventAdit.length <= 0)
                return "";
            String time=wfEventAdit[0].time_stamp().getTimestamp().toLocaleString();
            log.debug("End:getActivityStartTime");
            return time;
        }
        catch (Exception e2)
        {
            log.error(e2.getMessage(), e2);
        }
        return sTime;
    }

    public String getActivityFinishTime() throws BaseException
    {
        String sTime="";
        if(bQuerry)
        {
            // actstate must hold only digits, otherwise new Long throws NumberFormatException.
            // For values above 1000006 the last state time is formatted as epoch milliseconds;
            // anything else yields "n/a".
            long lState= new Long(actstate).longValue();
            log.debug("State:"+actstate+"long:"+lState);
            if(lState > 1000006L)
            {
                Date date=new Date(actlaststatetime);
                SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sTime=sdf.format(date);
                return (sTime);
            }
            else
            {
                return("n/a");
            }
        }

        // Wrapper mode has no finish time and returns the empty string.
        return sTime;
    }
    /**
     * Same first-history-event rule as getActivityStartTime, but returns epoch milliseconds. It
     * has no query-mode branch and relies on wfActivity being loaded; both an empty history and an
     * error give 0.
     */
    public long getActivityStartTimeLong() throws BaseException
    {


        try
        {
            WfEventAudit wfEventAdit[] = wfActivity.get_sequence_history(100);
            if (wfEventAdit.length <= 0)
                return 0;
            return (wfEventAdit[0].time_stamp().getTimestamp().getTime());
        }
        catch (Exception e2)
        {
            log.error(e2.getMessage(), e2);
        }
        return 0;
    }

    public String getDeadline() throws BaseException
    {
        try
        {
            // In wrapper mode this call also loads and caches wfActivity.
            String activityId = this.getActivityKey();
            String sProcKey=this.getProcessKey();


            // Only the first deadline entry is checked. Its time limit is formatted only when that
            // entry belongs to this activity; otherwise, and on any error, the result is "".
            DeadlineInfo dl[]= Shark.getInstance().getAdminInterface().getDeadlineAdministration().getDeadlineInfo(sProcKey,activityId);
            if (dl.length <= 0)
                 return "";
            if(dl[0].actId.compareTo(activityId)==0)
            {
                long time=dl[0].timeLimit;
                Date date=new Date(time);
                SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return sdf.format(date);
            }
            else
            {
                return "";
            }
        }
        catch (Exception e2)
        {
            log.error(e2.getMessage(), e2);
        }
        return "";

    }


    /**
     * The *Val accessors hold values set by the caller; no other method here reads them.
     */
    public String getActivityNameVal()
    {
        return activityNameVal;
    }

    public void setActivityNameVal(String activityName)
    {
        this.activityNameVal = activityName;
    }

    public String getActivityStartTimeVal()
    {
        return activityStartTimeVal;
    }

    public void setActivityStartTimeVal(String activityStartTime)
    {
        this.activityStartTimeVal = activityStartTime;
    }

    public String getProcesNameVal()
    {
        return procesNameVal;
    }

    public void setProcesNameVal(String procesName)
    {
        this.procesNameVal = procesName;
    }

    public String getProcessDescrVal()
    {
        return processDescrVal;
    }

    public void setProcessDescrVal(String processDescr)
    {
        this.processDescrVal = processDescr;
    }

    /**
     * Wrapper mode returns a fresh fetch without caching, so callers assign the result themselves;
     * query mode resolves the activity from procid and activid and caches it.
     */
    public WfActivity getActivity()  throws Exception{
        if(!bQuerry)
        {
            return wfAssignment.activity();
        }
        else
        {
            WfActivity act=SharkFunctions.getWfActivity(procid, activid);
            wfActivity=act;
            return act;
        }
    }
    /**
     * In query mode the process is resolved from procid and cached; in wrapper mode it is reached
     * through the activity container.
     */
    public WfProcess getProcess()  throws Exception
    {
        if(!bQuerry)
        {
            if(wfActivity==null)
            {
                wfActivity=this.getActivity();
            }
            return wfActivity.container();
        }
        else
        {
            WfProcess proc=SharkFunctions.getWfProcess(procid);
            wfProcess=proc;
            return proc;
        }
    }

	/**
	 * Builds a full query-mode instance from one joined processes/activities row. The row is found
	 * by activity id alone; procId is only stored in the result. It returns null when there is no
	 * connection or no matching row, or when an error occurs before the instance is built.
	 */
	public static StrutsWfAssignment getWfAssignmentByQuerr(String procId,String activityId)
	{
	    StrutsWfAssignment assignments = null;
	    Connection con = null;
	    PreparedStatement st = null;
	    try 
	    {
	        con = DBUtils.connectToDB();
	        if (con != null)
	        {
	            ResultSet rs = null;
		        //Przefiltrowanie assignments
	            log.debug("Start querry");
	            String sQuerry="select processes.name as procname, " +
		                       "processes.description as description, " +
		                       "processes.priority as priority ," +
		                       "resourcerequesterid as creator, " +
		                       "activities.name as actname, " +
		                       "activities.activated as activated, " +
		                       "activities.accepted as accepted, " +
		                       "activities.laststatetime as laststatetime, " +
		                       "activities.limittime as limittime, " +
		                       "activities.state as actstate " +
		                       "from processes, " +
		                       " activities " +
		                       "where processes.id = activities.processid " +
		                       " and " +
		                       " activities.id = ?";

	            st = con.prepareStatement(sQuerry);
	            st.setString(1, activityId);
	            rs = st.executeQuery();
	            log.debug(sQuerry);
	            // Only the first matching row is used.
	            if(rs.next()) {
		            String activityid = activityId;
		            String procid = procId;
		            String procname=rs.getString("procname");
		            String procdescr=rs.getString("description");
		            long procpriority=rs.getLong("priority");
		            String creator=rs.getString("creator");
		            String actname=rs.getString("actname");
		            // The activated and accepted columns become the activity start and end times.
		            long actstarttime=rs.getLong("activated");
		            long actendtime=rs.getLong("accepted");
		            long actlaststatetime=rs.getLong("laststatetime");
	                long actlimittime=rs.getLong("limittime");
	                String actstate=rs.getString("actstate");

		            log.debug("assgid:"+activityid+"    procid:"+procid);
		            assignments = new StrutsWfAssignment(procId,
		                                                activityId,
		                                                procname,
		                                                procdescr,
		                                                procpriority,
		                                                creator,
		                                                actname,
		                                                actstarttime,
		                                                actendtime,
		                                                actlaststatetime,
	                                                    actlimittime,
	                                                    actstate);

	            }
	        }
	    }
	    catch (Exception e)
	    {
	        log.error(e.getMessage(), e);
	        return assignments;
	    }
	    finally
	    {
	        // The statement and connection are closed on every path, including the early return
	        // from the catch block.
	        if(st!=null)
	        {
	            try
	            {
	                st.close();
	            }
	            catch (SQLException sqle)
	            {
	                log.error(sqle.getMessage(), sqle);
	            }
	        }
	        DBUtils.closeConnection(con);
	    }
	    return assignments;
	}
	
    public I18Nxpdl getXpdl() {
		return xpdl;
	}

	/**
	 * Replacing the lookup changes what every getLocalized* method returns.
	 */
	public void setXpdl(I18Nxpdl xpdl) {
		this.xpdl = xpdl;
	}
}
