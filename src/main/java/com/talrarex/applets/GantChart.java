/*
 * Applet that fetches a process's history from the server once in init and draws it as a Gantt
 * chart on every paint. GetParameters fills the four string fields from applet parameters, with
 * fixed defaults, and must run first because getProcessHistory builds its request URLs from them.
 * The fetched GanttData array is kept in m_processHistory. Each paint rebuilds the JFreeChart
 * dataset from that array through createDataset and createChart. Records are grouped into one row
 * per task name or per performer, as chosen by the tasks parameter.
 */
package com.talrarex.applets;

import com.talrarex.util.GanttData;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.time.SimpleTimePeriod;

public class GantChart extends Applet 
{

	private String m_sProcessId ;
	/**
	 * Compared case-insensitively with TRUE: if equal, rows are keyed by task name, otherwise by
	 * performer; defaults to FALSE.
	 */
	private String m_sTasks ;
	/**
	 * Base URL tried first for GetProcessHistory.do; m_sContextPath1 is the base used only after
	 * the first request throws.
	 */
	private String m_sContextPath ;
	private String m_sContextPath1 ;
	public static Logger log = Logger.getLogger(GantChart.class);
	/** The classes of the history that GetProcessHistory.do writes; an answer holding any other class is not read. */
	static final ObjectInputFilter HISTORY_CLASSES = ObjectInputFilter.Config.createFilter("com.talrarex.util.GanttData;!*");
	/**
	 * Set once by init and stays null when both fetch attempts fail, in which case createDataset's
	 * loop throws and paint draws nothing.
	 */
	private GanttData [] m_processHistory;
	
	public void init() 
	{
		System.out.print("Getting Parameters") ;
		// Parameters must be read before the fetch, since the request URL is built from the
		// context path and process id.
		GetParameters();
		m_processHistory = getProcessHistory();
	}
	
	
	@Override
	public void stop()
	{
		
	}
	
	/**
     * Draws the chart with a Java 2D graphics context.
     *
     * @param g  the Java 2D graphics context.
     */
    public void paint(Graphics g) 
    {
    	JFreeChart chart = null;
        // create a dataset...
    	try
    	{
	        // The dataset is rebuilt from the stored history on each repaint; no request is made
	        // here.
	        IntervalCategoryDataset dataset = createDataset();
	     
	        // create a chart...
	        chart = createChart(dataset);
	        if(chart != null)
	        	chart.draw((Graphics2D)g, getBounds());
    	}
    	catch(Exception e)
    	{
    		// Any failure, such as a parse error that createDataset does not catch, only prints a
    		// stack trace and leaves the chart undrawn.
    		e.printStackTrace();
    	}
        
    }
	
	/**
     * Creates the Gantt chart.
     * 
     * @param dataset  the dataset.
     * 
     * @return The chart.
     */
    private JFreeChart createChart(IntervalCategoryDataset dataset) 
    {
        
        JFreeChart chart = ChartFactory.createGanttChart(        
            "",  // chart title
            "", // domain axis label
            "",         // range axis label
            dataset,            // data
            false,              // include legend
            true,               // tooltips
            false               // URLs
        );

            return chart;

    }
	
	/**
     * Creates the dataset from the process history.
     * 
     * @return The dataset.
     * @throws Exception 
     */
    public IntervalCategoryDataset createDataset() throws Exception 
    {
    	//Map used to store tasks that define current process structure
    	HashMap hmTasks = new HashMap();
    	
    	//Date format
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	
    	//Series of tasks that define the process
        TaskSeries taskSeries = new TaskSeries("Zadania");
        
        //representation of single task from process history
        Task mainTask = null;
        
        //representation of new task or added subtask
        Task subtask,earlierSubtask;
        
        //iteration through process history and creating new task or adding subtask if necessary
        for(int i=0;i<m_processHistory.length;i++)
        {
        	GanttData activity = m_processHistory[i];
        	
        	String sRowName;
        	
        	// Example: a tasks parameter of "true" makes compareToIgnoreCase return 0, so rows use
        	// the task name.
        	if(m_sTasks.compareToIgnoreCase("TRUE")==0)
        		sRowName = activity.getSTaskName();
        	else
        		sRowName = activity.getSPerformer();
        	
        	// Records whose chosen name is null are skipped and add no row.
        	if(sRowName != null)
        	{
	        	String sStartDate = activity.getSStartDate();
	        	String sEndDate = activity.getSEndDate();
	        	
	        	System.out.print("sStartDate:"+sStartDate) ;
	        	
	        	// Both dates must be present; a record with n/a in either is ignored, and the rest
	        	// are parsed with sdf's pattern.
	        	if((sStartDate.compareTo("n/a")!=0)&&(sEndDate.compareTo("n/a")!=0))
	        	{
		        	// A row already seen becomes a summary task, with one subtask per record.
		        	if(hmTasks.containsKey(sRowName))
		        	{
		        		Date dtEnd = null;
		        		mainTask = (Task)hmTasks.get(sRowName);
		        		if(sStartDate.compareToIgnoreCase("n/a")==0)
		        			continue;
		        		if(sEndDate.compareToIgnoreCase("n/a")==0)
		        			dtEnd = new Date();
		        		else
		        			dtEnd = sdf.parse(sEndDate);
		        		try
		        		{
			        		Date dtStart = sdf.parse(sStartDate);

			        		// Example for one row: a first record 08:00–09:00 creates the task. A
			        		// second record 10:00–11:00 takes the else branch, which adds subtasks
			        		// 10:00–11:00 and a copy of 08:00–09:00 and widens the task to
			        		// 08:00–11:00. A third record 12:00–13:00 adds one subtask and the
			        		// task becomes 08:00–13:00.
			        		if(mainTask.getSubtaskCount()>0)
			        		{
				        		subtask = new Task(sRowName, new SimpleTimePeriod(dtStart, dtEnd));
				        		mainTask.addSubtask(subtask);
				        		
			        			Date dtMainStart = mainTask.getDuration().getStart();
				        		// The start stays that of the first record; the end is replaced by
				        		// this record's end, not by the later of the two.
				        		mainTask.setDuration(new SimpleTimePeriod(dtMainStart,dtEnd));
			        		}
				        	else
				        	{
				        		subtask = new Task(sRowName, new SimpleTimePeriod(dtStart, dtEnd));
				        		// Copies the task's period before it is widened below, so the
				        		// first record keeps its own bar among the subtasks.
				        		earlierSubtask = new Task(sRowName,mainTask.getDuration());
				        		
				        		Date dtMainStart = mainTask.getDuration().getStart();
				        		mainTask.setDuration(new SimpleTimePeriod(dtMainStart,dtEnd));
				        		mainTask.addSubtask(subtask);
				        		mainTask.addSubtask(earlierSubtask);
				        	}
		        		}
		        		catch(Exception e)
		        		{
		        			// A start date that fails to parse drops only this record's subtask;
		        			// the series still receives the row's task below.
		        			System.out.print("Exception:"+e.getLocalizedMessage()) ;
		        		}
		        		
		        	}
		        	else
		        	{
		        		//Creating new task
		        		try
		        		{
			        		Date dtStart = sdf.parse(sStartDate);
			        		Date dtEnd = sdf.parse(sEndDate);
			        		mainTask = new Task(
			                		sRowName, new SimpleTimePeriod(dtStart, dtEnd)); 
			                // Keyed by row name, so later records with the same name land in this
			                // task.
			                hmTasks.put(sRowName, mainTask);
		        		}
		        		catch(Exception e)
		        		{
		        			// A date that fails to parse leaves no entry in hmTasks, so the row's
		        			// next record is treated as new again.
		        			System.out.print("Exception:"+e.getLocalizedMessage()) ;
		        		}
		        		
		        	}
		        	//adding task
		        	taskSeries.add(mainTask);
	        	}
        	}
        }

        // Wraps the single series in the IntervalCategoryDataset type that the Gantt chart factory
        // takes.
        TaskSeriesCollection collection = new TaskSeriesCollection();
        collection.add(taskSeries);
        
        return collection;
        
    }

    /**
     * Utility method for creating <code>java.util.Date</code> objects.
     * 
     * @param day  the day.
     * @param month  the month.
     * @param year  the year.
     * 
     * @return a date.
     */
	private static Date date(final int day, final int month, final int year) 
    {

        // Calendar.set keeps the current time of day and months are zero-based, so date(1, 0, y)
        // is the first of January of year y.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return calendar.getTime();

    }
    
    void GetParameters()
    {
    	System.out.print("GetParameters") ;
    	// Each missing parameter falls back to a fixed default.
    	String param = getParameter("processId");
    	System.out.println("GetParameters processId:" + param);
		if (param != null)		
			m_sProcessId = param;
		else
			m_sProcessId = "3201_newpkg_zatrudnienie";
		
		param = getParameter("tasks");
		System.out.println("GetParameters tasks:" + param);
		if(param!=null)
			m_sTasks = param;
		else
			m_sTasks = "FALSE";
		
		param = getParameter("contextPath");
		System.out.println("GetParameters contextPath:" + param);
		if(param!=null)
			m_sContextPath = param;
		else
			m_sContextPath = "http://workflow-host.example/PlusWorkflow";
		
		param = getParameter("contextPath1");
		System.out.println("GetParameters contextPath1:" + param);
		if(param!=null)
			m_sContextPath1 = param;
		else
			m_sContextPath1 = "http://workflow-host.example/PlusWorkflow";
    }
    
    /**
     * Requests the serialized history for m_sProcessId from the first context path and, on any
     * exception, repeats the same request against the second; returns null if both fail. The
     * process id goes into the query unencoded.
     */
    private GanttData[] getProcessHistory()
    {
    	GanttData[] procesHistory;
    	URL url;
    	System.out.println("getProcessHistory processId:" + m_sProcessId);
    	System.out.println("getProcessHistory m_sTasks:" + m_sTasks);
    	System.out.println("getProcessHistory m_sContextPath:" + m_sContextPath);
    	System.out.println("getProcessHistory m_sContextPath1:" + m_sContextPath1);
    	try 
    	{
    		// tu jest odwolywanie sie do servletu realizujacego pobranie
    		// historii na poziomie serwera i przekazanie jej do Appleta
			url = new URL(m_sContextPath+"/GetProcessHistory.do?"+
											"processId="+m_sProcessId);

			URLConnection con = url.openConnection();
			// Caching is off, so each load reads the current history from the server.
			con.setUseCaches(false);
						
			InputStream in = con.getInputStream();
			ObjectInputStream objStream = new ObjectInputStream(in);
			// The filter is set before readObject so it is consulted for every class in the
			// stream; a rejected class makes readObject throw and sends control to the fallback or
			// to null.
			objStream.setObjectInputFilter(HISTORY_CLASSES);
			// An answer that is not a GanttData array raises ClassCastException and is handled
			// like a failed request.
			procesHistory = (GanttData [])objStream.readObject();
			return procesHistory;
		} 
    	catch (Exception e) 
		{
    		try
    		{
    			url = new URL(m_sContextPath1+"/GetProcessHistory.do?"+
				"processId="+m_sProcessId);

				URLConnection con = url.openConnection();
				con.setUseCaches(false);
				
				InputStream in = con.getInputStream();
				ObjectInputStream objStream = new ObjectInputStream(in);
				objStream.setObjectInputFilter(HISTORY_CLASSES);
				procesHistory = (GanttData [])objStream.readObject();
				return procesHistory;
    		}
    		catch (Exception be)
    		{
    			be.printStackTrace();
    			return null;
    		}
		}
    }
    
}
