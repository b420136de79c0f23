/*
 * Lists scheduled tasks and performs actions on a single task. GET selects tasks by the category
 * parameter ("all" or a numeric id). It converts each task to a ScheduledTaskDTO, adds live
 * progress for tasks being processed plus parameter annotations, and returns {"tasks", "total"}.
 * POST needs an action and a numeric id. It forwards cancel, execute, remove and awaitcompletion
 * to the executor or ScheduledTaskService. update goes to updateTask, which edits one property in
 * a transaction and then reschedules or unschedules the task when its active flag or next run
 * changed.
 */
package com.talrarex.servlet.scheduledTasks;

import com.google.gson.Gson;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.servlet.scheduledTasks.dto.ScheduledTaskDTO;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.talrarex.util.scheduledTasks.PeriodicTask;
import com.talrarex.util.scheduledTasks.ScheduledTaskService;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.talrarex.util.scheduledTasks.ScheduledTasksUtils;
import com.talrarex.util.scheduledTasks.exception.TaskNotExecutingException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ScheduledTasksServlet extends HttpServlet {

	private static Logger log = Logger.getLogger(ScheduledTasksServlet.class);
	private static final long serialVersionUID = -3751829665978223107L;
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		String categoryParam = req.getParameter("category");
		
		Gson gson = GsonFactory.getGson();
		try{
			
			Long categoryId = null;
			// A missing or empty category leaves categoryId null, and "all" in any case skips
			// parsing. Any other non-numeric value ends the request with 400 and no body.
			if(categoryParam != null && !categoryParam.isEmpty() &&
					!"all".equalsIgnoreCase(categoryParam)) {
				try {
					categoryId = Long.valueOf(categoryParam);
				} catch (NumberFormatException e) {
					log.info("Niepoprawne parametry!", e);
					resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			}
			
			log.debug("Pobieranie wszystkich zadań z kategorii id: " + categoryId);
			List<ScheduledTasksTable> tasks = null;
			
			if( "all".equalsIgnoreCase(categoryParam) ) {
				tasks = ScheduledTasksTableDAO.getWithParameters();
			} else {
				// may be null
				tasks = ScheduledTaskCategoryDAO.getTasksWithParameters(categoryId);
			}
			
			List<ScheduledTaskDTO> result = new ArrayList<ScheduledTaskDTO>();
				for(ScheduledTasksTable task : tasks){
					ScheduledTaskDTO dto = ScheduledTaskDTO.valueOf(task);
					// The executor is asked for progress only for tasks the DTO marks as
					// processing; no progress is set here for the others.
					if(dto.getProcessing()){
						dto.setProgress(ScheduledTasksManager.getInstance().getExecutor().getTaskProgress(task.getId()));
					}
					ScheduledTasksUtils.fillTaskAnnotations(dto, task.getScheduled_tasks_parameters());
					result.add(dto);
				}
				
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("tasks", result);
			resultMap.put("total", result.size());

			log.debug("Znalezionych zadań: "+result.size());
			resp.getWriter().write(gson.toJson(resultMap));
			
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		Long taskId = null;
		String action = req.getParameter("action");
		
		Gson gson = GsonFactory.getGson();
		
		try{
			// Long.valueOf throws NumberFormatException for a missing id as well as a malformed
			// one. Both leave taskId null and lead to the 400 below.
			taskId = Long.valueOf(req.getParameter("id"));
		} catch (NumberFormatException ignore) {	}
			
		if(action!=null && taskId!=null ){
			
			Long id = taskId.longValue();
			
			Map<String, Object> result = new HashMap<String, Object>();
			
			try
			{
				if(action.equals("cancel")){
					
					// The response carries cancelTask's own result, while auditSuccess is set
					// whatever it returned.
					boolean success = ScheduledTasksManager.getInstance().getExecutor().cancelTask(id);
					result.put("success", success);
					req.setAttribute("auditSuccess", true);

				} 
				else if(action.equals("execute")){
					// executeTask gets a 5-second limit, and progress is added to the response
					// only when it reports success.
					boolean success = ScheduledTasksManager.getInstance().getExecutor().executeTask(id,5, TimeUnit.SECONDS);
					
					if(success){
						Double progress = ScheduledTasksManager.getInstance().getExecutor().getTaskProgress(id);
						result.put("progress", progress);
					}
					
					result.put("success", success);
					req.setAttribute("auditSuccess", true);
				}
				else  if(action.equals("remove")){
					// A running task is not deleted; the request answers success false instead of
					// an error status.
					if(!ScheduledTasksManager.getInstance().getExecutor().isTaskRunning(id)){
						ScheduledTaskService.deleteScheduledTask(id);
						result.put("success", true);
						req.setAttribute("auditSuccess", true);
					}else{
						result.put("success", false);
					}
				}
				else  if(action.equals("update")){
					String property = req.getParameter("property");
					String value = req.getParameter("value");
					boolean success = updateTask(id, property, value);
					result.put("success", success);
					// auditSuccess is set even when updateTask returns false.
					req.setAttribute("auditSuccess", true);
				} else if(action.equals("awaitcompletion")) {
					// FIXME move this parameter somewhere else
					boolean success = ScheduledTasksManager.getInstance().getExecutor().awaitCompletion(id, 28, TimeUnit.SECONDS);
					result.put("success", success);
				} else {
					
					log.warn("Nieznana akcja: " + action);
					resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				resp.getWriter().write(gson.toJson(result));
				
			} catch (TaskNotExecutingException e) {
				
				log.debug("Zadanie nie jest aktualnie wykonywane.");
				result.put("success", false);
				resp.getWriter().write(GsonFactory.getGson().toJson(result));
				
			} catch(Exception e){
				
				log.error(e.getLocalizedMessage(), e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			
		} else {
			log.warn("Brak wymaganych parametrów!");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
	
	/**
	 * Applies one edit to the task in its own transaction and reports whether it succeeded.
	 * Property names match case-insensitively, except the "param" prefix, which is case-sensitive.
	 * An unmatched name commits without changes and returns true. Any exception rolls back and
	 * returns false before the scheduler is touched.
	 */
	private boolean updateTask(Long id, String propertyName, String value) {

		Transaction transaction = null;
		ScheduledTasksTable task = null;
		boolean success = true;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			task = ScheduledTasksTableDAO.get(session, id);
			if(propertyName.equalsIgnoreCase("name")){
				task.setName(value);
			}else
			if(propertyName.equalsIgnoreCase("desc")){
				task.setDescription(value);
			}else
			if(propertyName.equalsIgnoreCase("nextRun")){
				// nextRun expects a T between date and time, unlike the space that task creation
				// uses.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				task.setNext_run(sdf.parse(value));
			}else
			if(propertyName.equalsIgnoreCase("active")){
				task.setIs_active(Boolean.valueOf(value));
			}else
			if(propertyName.equalsIgnoreCase("saveHistory")){
				task.setSaveHistory(Boolean.valueOf(value));
			}else if(propertyName.startsWith("param")){
				
				// The digits after "param" give the parameter position: "param2" selects the
				// parameter whose position is 2. A non-numeric suffix throws and rolls back.
				Integer position = new Integer(propertyName.substring(5));
				ScheduledTasksParametersTable param = null;
				for(ScheduledTasksParametersTable par : task.getScheduled_tasks_parameters()){
					if(par.getParameter_position().equals(position)){
						param = par;
						break;
					}
				}
				if(ScheduledTasksUtils.validateParam(param, value)){
					// a component's value is kept with its parameter id ({"id","value"}), which its run reads
					param.setParameter_value(ScheduledTasksUtils.isComponent(task.getClass_name())
							? ScheduledTasksUtils.createSingleJsonValue(ScheduledTasksUtils.getComponentParameterId(param), value) : value);
				}else{
					// A value that fails validation is not stored and makes the result false, yet
					// the transaction below still commits.
					success = false;
				}
			}else if(propertyName.equalsIgnoreCase("period")){
				// The value is stored as milliseconds exactly as given, with no unit conversion as
				// in task creation.
				Long period = Long.valueOf(value);
				task.setPeriod_miliseconds(period);
			}
			
			
			transaction.commit();
			
		} catch(Exception e){
			
			try {
				transaction.rollback();
			} catch (HibernateException he1){
				log.error(he1.getMessage(), he1);
			}
			log.error(e.getLocalizedMessage(), e);
			return false;
			
		}
		
		// Only active and nextRun edits reach the scheduler, and only after a successful commit,
		// since the catch returns early. Other properties change without rescheduling.
		if( task != null && (propertyName.equalsIgnoreCase("active") || propertyName.equalsIgnoreCase("nextRun")) )
		{
			// Ponowne zaplanowanie zadania lub usunięcie go z harmonogramu
			if(task.getIs_active())
			{
				PeriodicTask periodicTask = new PeriodicTask(task);
				ScheduledTasksManager.getInstance().getScheduler().schedule(periodicTask);
			}
			else
			{
				ScheduledTasksManager.getInstance().getScheduler().delete(task.getId());
			}
		}
		
		return success;
	}
}
