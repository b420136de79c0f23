/*
 * Reflection and JSON helpers for scheduled tasks. Stored parameter rows, each holding a type
 * name, a string value and a position, are turned into argument and class arrays by getMethodArgs.
 * fillTaskAnnotations uses those arrays to find the target method by signature. Method and
 * parameter annotations are read into a map and into DTOs for display, with texts translated by an
 * I18N or I18NCustom instance that the method's AdvancedTask annotation selects. A class name that
 * matches a scheduled-task component in the Spring WorkflowComponentRegistry takes a separate
 * path. Its info comes from the component itself, and its parameter values are stored as JSON
 * objects with "id" and "value" keys.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.servlet.scheduledTasks.dto.ScheduledTaskDTO;
import com.talrarex.servlet.scheduledTasks.dto.ScheduledTaskParameterDTO;
import com.talrarex.util.CoreTools;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.reflection.PluginClassLoaderRegistry;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.context.i18n.LocaleContextHolder;

public class ScheduledTasksUtils {
    private static Logger log = Logger.getLogger(ScheduledTasksUtils.class);

    /**
     * A fresh PlusClassLoader resolves the type names, and any checked failure from loading or
     * parsing is rethrown wrapped in a RuntimeException.
     */
    public static TaskMethodArgs getMethodArgs(List<ScheduledTasksParametersTable> params) {
		try {
			PlusClassLoader loader = new PlusClassLoader();
			return getMethodArgs(params, loader);
		} catch (Exception e) {
            throw new RuntimeException(e);
		}
    }


    public static TaskMethodArgs getMethodArgs(List<ScheduledTasksParametersTable> params, PlusClassLoader loader) throws Exception {
		// With no parameters, both arrays in the result are null rather than empty.
		if (params == null || params.size() == 0) {
			return new TaskMethodArgs(null, null);
		} 
		Object[] methodArgs = new Object[params.size()];
		Class<?>[] methodArgsClasses = new Class<?>[params.size()];
		// Each row fills the slot given by its position, not by its place in the list, so rows may
		// arrive in any order. For example, rows (position 1, java.lang.Integer, "5") and
		// (position 0, java.lang.String, "a") give classes [String, Integer]. Positions must lie
		// between 0 and size-1, or an ArrayIndexOutOfBoundsException is thrown; a repeated
		// position overwrites its slot and leaves another slot null.
		for (ScheduledTasksParametersTable param : params) {
			String type = param.getParameter_type();
			String value = param.getParameter_value();

			Class<?> clazz = loader.forName(type);
			Object parsedValue = CoreTools.parseStringToObject(value, clazz);
			methodArgs[param.getParameter_position().intValue()] = parsedValue;
			methodArgsClasses[param.getParameter_position().intValue()] = clazz;
		}

		return new TaskMethodArgs(methodArgs, methodArgsClasses);
    }
    
    public static boolean validateParam(ScheduledTasksParametersTable param, String value) throws Exception {
    	// a component's parameter has the type of its definition (e.g. STRING), not a class: its run reads the value as that type
    	if (isComponent(param.getScheduled_task().getClass_name())) {
    		return true;
    	}
    	// For ordinary tasks the stored type name is loaded as a class, and the value must be
    	// parseable to it by CoreTools. A type name that cannot be loaded throws instead of
    	// returning false.
    	PlusClassLoader loader = new PlusClassLoader();
    	String paramType = param.getParameter_type();
    	Class<?> paramClass = loader.forName(paramType);
    	if (!CoreTools.isParseableToType(value, paramClass)) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * The trace is printed into an in-memory writer; null is returned only when printing throws.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter, true);
            throwable.printStackTrace(printWriter);
            return stringWriter.toString();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
        	printWriter.close();
            try {
				stringWriter.close();
			} catch (IOException ioe) {
				log.error(ioe.getMessage(), ioe);
			}
        }
        
        return null;
    }
    
        /**
	 * Zwraca adnotacje do parametrów zadania
	 * @param method metoda dla ktorej nastepuje pobranie adnotacji 
	 * @return tablica o dlugosci odpowiadajacej ilosci parametrów w metodzie, zawierajaca adnotacje lub null w miejscu jesli ich nie ma
	 */
	public static TaskParam[] getParametersAnnotations(Method method) {
		// The array has one slot per method parameter, and slots whose parameter carries no
		// TaskParam stay null.
		TaskParam[] annotations = new TaskParam[method.getParameterTypes().length];
		Annotation[][] paramAnnotations = method.getParameterAnnotations();
		for (int i = 0; i < annotations.length; i++ ) {
			Annotation[] annotation = paramAnnotations[i];
			if (annotation != null && annotation.length > 0) {
				for (Annotation anno : annotation) {
					if (anno instanceof TaskParam) {
						annotations[i] = (TaskParam)anno; 
					}
				}
			}
		}
		return annotations;
	}
	
	
	/**
	 * Zbiera informacje o metodzie i zwraca w postaci mapy
	 * @param method
	 * @return
	 */
	public static Map<String, Object> getMethodInfo(Method method) {
		// The annotationName, annotationDesc, category and cancelable keys are only put when the
		// method has AdvancedTask, so callers read null from them otherwise.
		AdvancedTask anno = method.getAnnotation(AdvancedTask.class);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("name", method.getName());
		result.put("classname", method.getDeclaringClass().getName());
		result.put("returns", method.getReturnType().getName());
		AbstractI18N i18n = null;
		if (anno != null) {
			if (anno.translator() == AdvancedTask.Translator.I18N) {
				i18n = new I18N(LocaleContextHolder.getLocale());
			} else {
				i18n = new I18NCustom(LocaleContextHolder.getLocale());
			}
			// An empty key is stored as "" without a lookup; any other key is translated through
			// getStringSilent.
			result.put("annotationName", anno.name().isEmpty() ? "" : i18n.getStringSilent(anno.name()));
			result.put("annotationDesc", anno.description().isEmpty() ? "" : i18n.getStringSilent(anno.description()));
			result.put("category", anno.category());
			result.put("cancelable", anno.cancelable());
		}
		Class<?>[] parameterTypes = method.getParameterTypes();
		if (parameterTypes.length > 0) {
			List<ScheduledTaskParameterDTO> params = new ArrayList<ScheduledTaskParameterDTO>(parameterTypes.length);
			TaskParam[] annotations = ScheduledTasksUtils.getParametersAnnotations(method);
			for (int i = 0; i < parameterTypes.length; i++) {
				Class<?> paramType = parameterTypes[i];
				TaskParam annotation = annotations[i];
				ScheduledTaskParameterDTO param = new ScheduledTaskParameterDTO();
				param.setType(paramType.getName());
				param.setPosition(i);
				// Parameter labels need the method's AdvancedTask as well, because i18n is only
				// created from that annotation and stays null without it.
				if (annotation != null && anno != null) {
					param.setAnnotationName(annotation.name().isEmpty() ? "" : i18n.getStringSilent(annotation.name()));
					param.setAnnotationDesc(annotation.description().isEmpty() ? "" : i18n.getStringSilent(annotation.description()));
				}
				params.add(param);
			}
			// A method with no parameters gets no "params" key, so fillTaskAnnotations receives
			// null parametersInfo and skips the position matching below.
			result.put("params", params);
		}
		return result;
	}
	
	
	/**
	 * Pobiera szczegoly z adnotacji zadania (lub komponentu) i parametrów i wrzuca do obiektu ScheduledTaskDTO
	 * @param task
	 */
	public static void fillTaskAnnotations(ScheduledTaskDTO task, List<ScheduledTasksParametersTable> parameters) {
		try{
			log.debug("Pobieram informacje o zadaniu z adnotacji");
			Map<String, Object> methodInfo = null;
			List<ScheduledTaskParameterDTO> parametersInfo = null;
			String className = task.getClassName();
			// A component supplies its own info map, whose "params" entry is a list of maps
			// converted one by one into DTOs.
			if (isComponent(className)) {
				ScheduledTask component = getComponent(className);
				methodInfo = component.info();
				parametersInfo = new LinkedList<ScheduledTaskParameterDTO>();
				List<Map<String, Object>> paramMapInfo = (List<Map<String, Object>>) methodInfo.get("params");
				for (Map<String, Object> paramMap : paramMapInfo) {
					ScheduledTaskParameterDTO paramDto = ScheduledTaskParameterDTO.valueOf(paramMap);
					parametersInfo.add(paramDto);
				}
			} else {
				// For a class, the signature is rebuilt from the stored parameter types, so the
				// right overload of the method name is found.
				PluginClassLoaderRegistry classLoaderService = getClassLoaderService();
				ClassLoader classLoader = classLoaderService.findClassLoader(className);
				Class<?> clazz = classLoader.loadClass(className);
				TaskMethodArgs args = ScheduledTasksUtils.getMethodArgs(parameters, new PlusClassLoader());
				Method method = clazz.getMethod(task.getMethodName(), args.getArgsClasses());
				methodInfo = ScheduledTasksUtils.getMethodInfo(method);
				parametersInfo = (List<ScheduledTaskParameterDTO>) methodInfo.get("params");
			}
			
			task.setAnnotationName((String)methodInfo.get("annotationName"));
			task.setAnnotationDesc((String)methodInfo.get("annotationDesc"));
			task.setCategory((String)methodInfo.get("category"));
			task.setCancelable((Boolean)methodInfo.get("cancelable"));
			
			
			//jesli zadanie ma uzupelnione parametry
			List<ScheduledTaskParameterDTO> taskParameters = task.getParameters();
			if (taskParameters != null && parametersInfo != null) {
				//wyszukaj dla kazdego parametru jego odpowiednik w parametersInfo
				for (ScheduledTaskParameterDTO parameter : taskParameters) {
					for (ScheduledTaskParameterDTO info : parametersInfo) {
						if (parameter.getPosition().equals(info.getPosition())) {
							parameter.setAnnotationDesc(info.getAnnotationDesc());
							parameter.setAnnotationName(info.getAnnotationName());
							break;
						}
					}
				}
			}
			
		}catch (Exception e){
			// Any failure here is only logged at debug level, which leaves the DTO with whatever
			// fields were set before the error.
			log.debug("Błąd podczas pobierania metody zadanie",e);
		}
	}
	

    public static boolean isComponent(String classname) {
        return getComponent(classname) != null;
    }
    /**
     * The row is loaded by id, and a missing row counts as not a component.
     */
    public static boolean isComponent(Long methodId) {
        ScheduledTasksTable method = ScheduledTasksTableDAO.getWithParameters(methodId);
        if (method == null)
            return false;
        return isComponent(method.getClass_name());
    }

    /**
     * Each call looks up the registry in the Spring context and scans its scheduled tasks in
     * order. It returns the first one whose declaring class name equals the argument, or null if
     * none does.
     */
    public static ScheduledTask getComponent(String classname) {
        for (ScheduledTask task : SpringContext.getBean(WorkflowComponentRegistry.class).getScheduledTasks()) {
            String name = task.getDeclaringClass().getName();
            if (name.equals(classname))
                return task;
        }
        return null;
    }

    /**
     * Component parameter values are stored as JSON objects; malformed JSON or a missing "id" key
     * is logged and rethrown as a RuntimeException.
     */
    public static String getComponentParameterId(ScheduledTasksParametersTable tableParameter) {
        try {
            JSONObject json = new JSONObject(tableParameter.getParameter_value());
            return json.getString("id");
        }
        catch (JSONException ex) {
            log.error("Cannot parse " + tableParameter.getParameter_value(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same storage format as above, reading the "value" key instead.
     */
    public static String getComponentValue(ScheduledTasksParametersTable tableParameter) {
        try {
            JSONObject json = new JSONObject(tableParameter.getParameter_value());
            return json.getString("value");
        }
        catch (JSONException ex) {
            log.error("Cannot parse " + tableParameter.getParameter_value(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Parameters and JSON elements are paired by index, so the array must have at least as many
     * elements as there are parameters, or get(i) throws JSONException. For example, a stored
     * value "10" paired with componentParamId "limit" becomes an object with id "limit" and value
     * "10".
     */
    public static void replaceWithJsonValues(List<ScheduledTasksParametersTable> parameters,
                                             String jsonParams) throws JSONException {
        JSONArray jsonData = new JSONArray(jsonParams);
        for (int i = 0; i < parameters.size(); i++) {
            JSONObject jsonParam = (JSONObject) jsonData.get(i);
            ScheduledTasksParametersTable tableParameter = parameters.get(i);
            String id =  jsonParam.getString("componentParamId");
            String value = tableParameter.getParameter_value();
            String jsonValue = createSingleJsonValue(id, value);
            tableParameter.setParameter_value(jsonValue);
        }
    }

    public static String createSingleJsonValue(String id, String value) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("value", value);
        return obj.toString();
    }

    /**
     * The registry is fetched from the Spring context on every call rather than cached.
     */
    public static PluginClassLoaderRegistry getClassLoaderService() {
        return SpringContext.getBean(PluginClassLoaderRegistry.class);
    }
}
