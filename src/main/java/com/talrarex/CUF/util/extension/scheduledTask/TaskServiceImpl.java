/*
 * Creates periodic scheduled tasks, one at a time or in bulk from a spreadsheet, and looks up a
 * stored task by name. The import groups rows by task name. The first row of a task supplies its
 * fields, and every row of that task supplies a parameter. Parameter positions are found by
 * reflection: the parameter types select the task method, and the helper's annotation names are
 * matched to the parameter names in the sheet. addTask stores nothing on a slave instance.
 */
package com.talrarex.CUF.util.extension.scheduledTask;

import com.talrarex.CUF.util.extension.ExcelReader;
import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodHelper;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

public class TaskServiceImpl implements TaskService {
	private SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
	private static Logger log = Logger.getLogger(TaskServiceImpl.class);
	
	private TomcatService tomcatService = SpringContext.getBean(TomcatService.class);
	
	@Override
	public void addTask(String taskName, String description, String className, 
			String methodName, Date firstRunDate, String categoryName, 
			boolean active, boolean saveHistory, long interval, List<ScheduledTasksParametersTable> params
			) {
		// Slave instances return silently, so an import run on a slave adds nothing and reports no
		// error.
		if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE){
			return;
		}
		
		// The category is looked up by name and created on first use, so tasks with the same
		// category name share one row.
		ScheduledTaskCategory taskCategory = ScheduledTaskCategoryDAO.getByName(categoryName);
		if(taskCategory == null){
			taskCategory = new ScheduledTaskCategory(categoryName);
			ScheduledTaskCategoryDAO.save(taskCategory);
		}
		// Every task built here is PERIODIC, firstRunDate fills two constructor arguments, and
		// interval is the period in milliseconds.
		ScheduledTasksTable task = new ScheduledTasksTable(
				taskName, description, active, className, methodName, PlanMode.PERIODIC,
				firstRunDate, firstRunDate, null, interval, saveHistory, taskCategory);
		task.setScheduled_tasks_parameters(params);
		// Each parameter gets a back-reference to its task, so both sides of the relation are set
		// before saving. params must not be null; an empty list gives a task with no parameters.
		for (ScheduledTasksParametersTable param : params) {
			param.setScheduled_task(task);
		}
		ScheduledTaskService scheduledTaskService = SpringContext.getBean(ScheduledTaskService.class);
		scheduledTaskService.addScheduledTask(task);
	}

	
	/**
	 * @param unitName - {minute, hour, day, month}
	 */
	@Override
	public long calculateInterval(String unitName, int value) {
		// Unknown unit names match no branch and return 0. English names match only in lower case;
		// the Polish forms match in any case. For example, ("hour", 2) gives 2 * 3,600,000 =
		// 7,200,000 ms.
		long period = 0;
		if (unitName.equals("minute") || unitName.equalsIgnoreCase("minuty") || unitName.equalsIgnoreCase("minuta")) {
			period = TimeUnit.MINUTES.toMillis(value);
		}
		else if (unitName.equals("hour") || unitName.equalsIgnoreCase("godziny") || unitName.equalsIgnoreCase("godzina")) {
			period = TimeUnit.HOURS.toMillis(value);
		}
		else if (unitName.equals("day") || unitName.equalsIgnoreCase("dni") || unitName.equalsIgnoreCase("dzień")) {
			period = TimeUnit.DAYS.toMillis(value);
		}
		else if (unitName.equals("month") || unitName.equalsIgnoreCase("miesiące") || unitName.equalsIgnoreCase("miesiąc")) {
			// A month counts as 30 days, computed in long: ("month", 2) gives 2 * 86,400,000 * 30
			// = 5,184,000,000 ms.
			period = TimeUnit.DAYS.toMillis(value) * 30;
		}
		return period;
	}


	@Override
	public void importTasksFromExcel(String path) throws Exception {	
		ExcelReader er = new ExcelReader();
		List<Map<String, Object>> data = er.readExcel(path);
		
		// Holds the names already added; only the first row of a task becomes a task, and its
		// later rows are skipped.
		Set<String> processed = new HashSet<>();
		for(Map<String, Object> row : data){
			String taskName = (String) row.get("Nazwa zadania");
			if (processed.contains(taskName)){
				continue;//zadanie juz przetworzone
			}

			/* Odczyt danych zadania */			
			String className = (String) row.get("Nazwa klasy");
			String description = (String) row.get("Opis zadania");
			String methodName = (String) row.get("Nazwa metody");
			Date firstRunDate = readDate(row.get("Data pierwszego uruchomienia"));
			String categoryName = (String) row.get("Kategoria");
			boolean active = readBoolean(row.get("Zadanie aktywne"));
			boolean saveHistory = readBoolean(row.get("Zapisuj historię wykonywania"));
			// A missing period gives null here; a missing period or unit leaves the interval at 0,
			// as an unknown unit does.
			Integer interval = readInt(row.get("Okres powtórzeń"));
						
			String unitName = (String) row.get("Jednostka powtórzeń");	
		
			/* Odczyt parametrów zadania */
			List<ScheduledTasksParametersTable> params = readParams(taskName, className, methodName, data);
			
			long intervalMillis = (interval == null || unitName == null) ? 0 : calculateInterval(unitName, interval);
			
			// readParams gathers parameters from every row with this name anywhere in the sheet.
			// An exception on any row stops the import, and tasks added for earlier names are not
			// undone here.
			addTask(taskName, description, className, methodName, firstRunDate,
					  categoryName, active, saveHistory, intervalMillis, params
					);
			processed.add(taskName);
		}
	
	}
	
	@Override
	public ScheduledTasksTable getByName(String name) throws Exception {
		Session hs = null;
		Transaction tx = null; 	      
		try {
			hs = HibernateUtil.getSession();				
			tx = hs.beginTransaction(); 
			Criteria crit = hs.createCriteria(ScheduledTasksTable.class);
			crit.add(Restrictions.eq("name", name));		
			// The JOIN fetch loads the parameters inside the session, so they can be read after it
			// closes. The join may return the task once per parameter; only the first entry is
			// returned.
			crit.setFetchMode("scheduled_tasks_parameters", FetchMode.JOIN);		    
			List<ScheduledTasksTable> list = crit.list();   
			tx.commit();			
			if (list.isEmpty()){
				return null;
			}
			return list.get(0);
		} catch (Exception e) {
			// On failure, an active transaction is rolled back and the exception is logged and
			// rethrown; the finally block closes the session on both paths.
			if(tx!=null && tx.isActive()) {
				tx.rollback();     		      
			}
			log.error(e, e); 
			throw e;
		} finally {
			if(hs!=null && hs.isOpen()) hs.close();
		}
	}
	
	
	private Integer readInt(Object object) {
		if (object == null){
			return null;
		}
		// The cell must be a Double; intValue truncates, so 2.9 becomes 2.
		Double d = (Double) object;
		return d.intValue();
	}

	private boolean readBoolean(Object object) {
		if (object == null){
			return false;
		}
		String val = (String) object;
		// Only "tak", "t" or "true" in any case give true; other text or an empty cell gives
		// false.
		if (val.equalsIgnoreCase("tak") || val.equalsIgnoreCase("t")
				|| val.equalsIgnoreCase("true")){
			return true;
		}
		return false;
	}
	
	private Date readDate(Object object) throws ParseException {
		if (object == null){
			return null;
		}
		Date date = null;
		// A Date cell is used as is. Text is parsed with sdf, blank text gives null, and a bad
		// format throws ParseException out of the import.
		if (object instanceof Date){
			date = (Date) object;
		}
		else{
			String val = (String) object;
			if(StringUtils.isBlank(val)){
				return null;
			}
			
			date = sdf.parse(val);
		}
		
		return date;
	}
	
	private List<ScheduledTasksParametersTable> readParams(String name, String className, String methodName, 
			List<Map<String, Object>> data) 
					throws ClassNotFoundException, SecurityException, NoSuchMethodException {
		List<ScheduledTasksParametersTable> params = new ArrayList<>();
		
		// Maps each parameter name to its index in params; a repeated name keeps only the last
		// index, so the earlier parameter gets no position.
		Map<String, Integer> paramNameIdx = new HashMap<>();
		for(Map<String, Object> row : data){
			String taskName = (String) row.get("Nazwa zadania");
			// name must not be null. Every row of the task adds a parameter in sheet order,
			// including the row that carries the task fields.
			if (name.equals(taskName)){
				
				String paramName = (String) row.get("Nazwa parametru");
				String paramValue = (String) row.get("Wartość parametru");
				String paramType = readParamType(row.get("Typ parametru"));
				
				ScheduledTasksParametersTable p = new ScheduledTasksParametersTable();
				p.setParameter_value(paramValue);
				p.setParameter_type(paramType);
				params.add(p);
				
				paramNameIdx.put(paramName, params.size() - 1);
			}
		}
		
		setParamsPosition(paramNameIdx, params, className, methodName);
		
		return params;
	}

	/**
	 * Funkcja ustawia pozycję dla parametrów zadania harmonogramowanego
	 * wczytywanych z pliku excel na podstawie wartości tzw. AnnotationName,
	 * które są ustawione w metodzie zadania.
	 */
	private void setParamsPosition(Map<String, Integer> paramNameIdx, List<ScheduledTasksParametersTable> params,
			String className, String methodName) 
					throws SecurityException, ClassNotFoundException, NoSuchMethodException {
		
		// Types follow sheet order, and getDeclaredMethod matches that exact sequence. Parameter
		// rows must therefore appear in the order the method declares them, or
		// NoSuchMethodException is thrown.
		Class<?>[] types = getTypes(params);
		
		Map<String, Integer> namePositionMap = getTaskNamePositionMap(className, methodName, types);
		
		for(String pn : paramNameIdx.keySet()){
			Integer idx = paramNameIdx.get(pn);
			ScheduledTasksParametersTable pt = params.get(idx);
			// A sheet name with no matching annotation name gets a null position.
			pt.setParameter_position(namePositionMap.get(pn));
		}	
	}

	/**
	 * Funkcja zwraca tablicę typów parametrów metody na podstawie
	 * nazw typów zapisanych w parametrach zadania.
	 */
	private Class<?>[] getTypes(List<ScheduledTasksParametersTable> params) 
			throws ClassNotFoundException {
		Class<?>[] types = new Class<?>[params.size()];
		int idx = 0;
		for(ScheduledTasksParametersTable p : params){
			// Each type must be a fully qualified class name; Class.forName cannot load primitive
			// names such as int.
			Class<?> taskClass = Class.forName(p.getParameter_type());
			types[idx] = taskClass;
			idx++;
		}
		return types;
		
	}

	private Map<String, Integer> getTaskNamePositionMap(String className, String methodName, Class<?>[] types) 
			throws ClassNotFoundException, SecurityException, NoSuchMethodException {
		ScheduledTaskMethodHelper methodHelper = SpringContext.getBean(ScheduledTaskMethodHelper.class);
		
		Map<String, Integer> namePos = new HashMap<>();
		
		Class<?> taskClass = Class.forName(className);
		Method method = taskClass.getDeclaredMethod(methodName, types);
		
		ScheduledTaskMethodDto methodInfo = methodHelper.getMethodInfo(method);
		List<ScheduledTaskMethodDto.Parameter> params = methodInfo.getParameters();
		
		for(ScheduledTaskMethodDto.Parameter param : params){
			String paramName = param.getAnnotationName();
			Integer paramPos = param.getPosition();
			
			namePos.put(paramName, paramPos);
		}
		
		return namePos;
	}

	private String readParamType(Object object) {
		if (object == null){
			// A missing type or the alias "string", "tekst" or "text" gives java.lang.String; any
			// other value is returned unchanged for Class.forName.
			return String.class.getName();
		}
		String val = (String) object;
		if (val.equalsIgnoreCase("string") || val.equalsIgnoreCase("tekst") 
				|| val.equalsIgnoreCase("text")){
			return String.class.getName();
		}
		return val;
	}
	
}
