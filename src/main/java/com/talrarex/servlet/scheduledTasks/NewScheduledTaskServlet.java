/*
 * Lists the methods that can be scheduled and creates new scheduled tasks. GET gathers candidate
 * methods, taking either the declared methods of the class named by classname or everything
 * ScheduledTasksFinder finds, and keeps those isMethodValid accepts. It then appends matching
 * registered ScheduledTask components and returns {"methods", "results"}, with results as the
 * count. POST turns the form fields (first run, period value and unit, category and JSON
 * parameters) into a ScheduledTasksTable linked to its parameters. It passes that task to
 * ScheduledTaskService.addScheduledTask and answers {"success": true|false}.
 */
package com.talrarex.servlet.scheduledTasks;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.ScheduledTaskService;
import com.talrarex.util.scheduledTasks.ScheduledTasksUtils;
import com.talrarex.util.scheduledTasks.annotation.ScheduledTasksFinder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NewScheduledTaskServlet extends HttpServlet {
	
	private static Logger log = Logger.getLogger(NewScheduledTaskServlet.class);
	
	private static final long serialVersionUID = 7585307126351316890L;
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String classname = req.getParameter("classname");
		try {
			Method[] methods = null;
			if(StringUtils.isNotBlank(classname)){
				PlusClassLoader loader = new PlusClassLoader();
				// An unknown class name raises ClassNotFoundException here, and the request ends
				// with 400 rather than 500.
				Class<?> clazz = loader.forName(classname);
				// a component (@ScheduledTask) is offered below as one task, not by its methods
				methods = ScheduledTasksUtils.isComponent(classname) ? new Method[0] : clazz.getDeclaredMethods();
			}else{
				methods = ScheduledTasksFinder.findAll().toArray(new Method[0]);
			}
			
			List<Map<String, Object>> methodsInfo = new ArrayList<Map<String, Object>>();
			for(Method method : methods){
				if(isMethodValid(method)){
					Map<String, Object> methodInfo = ScheduledTasksUtils.getMethodInfo(method);
					methodsInfo.add(methodInfo);
				}
			}	
			// Registered components are added after the methods: all of them when no classname was
			// given, otherwise only those declared by that class.
			for (ScheduledTask component : SpringContext.getBean(WorkflowComponentRegistry.class).getScheduledTasks()) {
				if (StringUtils.isBlank(classname) || component.getDeclaringClass().getName().equals(classname)) {
					methodsInfo.add(component.info());
				}
			}
			Map<String, Object> result = new HashMap<String, Object>(2);
			result.put("methods", methodsInfo);
			// results repeats the list size, so the client gets a total alongside the rows.
			result.put("results", methodsInfo.size());
			Gson gson = GsonFactory.getGson();
			resp.getWriter().write(gson.toJson(result));
			
		} catch(ClassNotFoundException e){
			
			log.debug("Nie znaleziono szukanej klasy"); //TODO: czytelny komunikat
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		
		} catch(Exception e){
			
			log.error(e.getLocalizedMessage(), e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			
		}
	}
	
	/**
	 * Returns true only for a public method whose name differs from every public method of
	 * AbstractAdvancedTask. getMethods includes inherited methods, so names such as toString or
	 * equals are rejected too. The public test sits inside the loop, but that array always holds
	 * at least Object's methods, so the test still runs.
	 */
	private boolean isMethodValid(Method method) {
		Method[] taskMethods = AbstractAdvancedTask.class.getMethods();
		for(final Method taskMethod : taskMethods){
			if(method.getName().equals(taskMethod.getName())){
				return false;
			}
			if(!Modifier.isPublic(method.getModifiers())){
				return false;
			}
		}
		return true;
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		log.debug("Dodawanie nowego zadania zaplanowanego...");
		
		String name = req.getParameter("name");
		String description = req.getParameter("description");
		String method = req.getParameter("method");
		String classname = req.getParameter("classname");
		String categoryName = req.getParameter("categoryName");
		String categoryId = req.getParameter("categoryId");
		String params = req.getParameter("params");
		String firstRun = req.getParameter("firstRun");
		String periodValue = req.getParameter("periodValue");
		String periodUnit = req.getParameter("periodUnit");
		String active = req.getParameter("active");
		String saveHistory = req.getParameter("savehistory");
		
		Gson gson = GsonFactory.getGson();
		Map<String, Object> result = new HashMap<String, Object>(2);
		
		try{
			// firstRun must use a space between date and time; a value that fails to parse goes to
			// the catch and answers success false.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date firstRunDate = sdf.parse(firstRun);
			
			// A unit other than the four below leaves period at 0. A month counts as 30 days:
			// periodValue 2 with "month" gives 2 × 86,400,000 × 30 = 5,184,000,000 ms.
			long period = 0;
			if(periodUnit.equals("minute")){
				period = TimeUnit.MINUTES.toMillis(Long.valueOf(periodValue));
			}else if(periodUnit.equals("hour")){
				period = TimeUnit.HOURS.toMillis(Long.valueOf(periodValue));
			}else if(periodUnit.equals("day")){
				period = TimeUnit.DAYS.toMillis(Long.valueOf(periodValue));
			}else if(periodUnit.equals("month")){
				period = TimeUnit.DAYS.toMillis(Long.valueOf(periodValue)) * 30;
			}
			ScheduledTaskCategory taskCategory = null;
			
			// A category id takes precedence over a name. A name with no existing category creates
			// and saves one first. With neither given, the task has no category.
			if(StringUtils.isNotBlank(categoryId)){
				taskCategory = ScheduledTaskCategoryDAO.get(Long.valueOf(categoryId));
			}else if(StringUtils.isNotBlank(categoryName)){
				taskCategory = ScheduledTaskCategoryDAO.getByName(categoryName);
				if(taskCategory == null){
					taskCategory = new ScheduledTaskCategory(categoryName);
					ScheduledTaskCategoryDAO.save(taskCategory);
				}
			}
			
			Type parametersType = new TypeToken<ArrayList<ScheduledTasksParametersTable>>(){}.getType();
			// params is a JSON array of parameter rows. The same raw string is passed again below,
			// so component values can be rewritten from it.
			List<ScheduledTasksParametersTable> parameters = gson.fromJson(params, parametersType);
			if (ScheduledTasksUtils.isComponent(classname)) {
				// a component's values are kept with their parameter ids ({"id","value"}), each params entry naming its componentParamId
				ScheduledTasksUtils.replaceWithJsonValues(parameters, params);
			}
			
			Boolean isActive = false;
			if(active != null && active.equals("on"))
				isActive = true;
			
			Boolean logHistory = false;
			if(saveHistory != null && saveHistory.equals("on"))
				logHistory = true;
				
			ScheduledTasksTable task = new ScheduledTasksTable(name,description, isActive, classname, method, firstRunDate, firstRunDate, null, period, logHistory, taskCategory);
			task.setScheduled_tasks_parameters(parameters);
			// Each parameter gets a back-reference to the task, so both sides of the link are set
			// before the service stores it.
			for(ScheduledTasksParametersTable param: parameters){
				param.setScheduled_task(task);
			}
			
			
			ScheduledTaskService.addScheduledTask(task);
			
			log.debug("Zadanie zaplanowane zostało dodane.");
			
			result.put("success", true);
			req.setAttribute("auditSuccess", true);
			resp.getWriter().write(gson.toJson(result));
	
		} catch (Exception e) {
			// Failures keep the default status and answer {"success": false}, unlike GET, which
			// answers with an error status.
			log.error(e.getLocalizedMessage(), e);
			result.put("success", false);
			resp.getWriter().write(gson.toJson(result));
		} 
	}
}
