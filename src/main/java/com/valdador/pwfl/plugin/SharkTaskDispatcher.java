/*
 * Serves as the entry point for Shark tool-agent calls. It reads a class name and a plugin id from
 * the first two parameters and finds the plugin through the PluginFramework bean in the Spring
 * context. It then loads the class with the plugin's class loader, takes that class's bean from
 * the plugin's context and reflectively calls its execute method with the remaining non-null
 * parameters. Overloads with fewer parameters pad the missing ones with null and forward to the
 * eight-parameter form. Loading or invocation failures are logged and rethrown as
 * ServiceException.
 */
package com.valdador.pwfl.plugin;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharkTaskDispatcher {
	
	private static final Logger log = LoggerFactory.getLogger(SharkTaskDispatcher.class);
    
	public static void execute(AppParameter pClassName, AppParameter pPluginId, 
			AppParameter p1, AppParameter p2, AppParameter p3, AppParameter p4,
			AppParameter p5, AppParameter p6) {
		
		log.debug("Wywołuje SharkTaskDispatcher");
		
		// The class name comes first and the plugin id second; a the_value that is not a String
		// fails here, outside the try block.
		String pluginId = (String) pPluginId.the_value;
		String className = (String) pClassName.the_value;
		
		log.debug("PluginId: {}", pluginId);
		log.debug("ClassName: {}", className);
		
		AppParameter[] params = readParams(p1, p2, p3, p4, p5, p6);
		// The target must declare execute itself, since getDeclaredMethod ignores inherited
		// methods, with one AppParameter argument per non-null value. For example, p1 and p2 set
		// with p3 to p6 null selects execute(AppParameter, AppParameter).
		Class<?>[] paramTypes = getParamTypes(params.length);
		
		PluginFramework pf = SpringContext.getBean(PluginFramework.class);
		// Plugin lookup happens outside the try block, so failures here are not wrapped in
		// ServiceException.
		Plugin plugin = pf.getPlugin(pluginId); 
		
		try {
			Class<?> clazz = plugin.getClassLoader().loadClass(className);
	        Object bean = plugin.getContext().getBean(clazz);
	        Method method = clazz.getDeclaredMethod("execute", paramTypes);
	        // An exception thrown by the target arrives wrapped in InvocationTargetException and
	        // is then wrapped again in ServiceException.
	        method.invoke(bean, (Object[]) params);
		} catch (Exception e) {
			log.error("Błąd poczas ładowania klasy: {} z wtyczki: {}", 
					className, pluginId, e);
			throw new ServiceException(e);
		}
	}
	
	private static Class<?>[] getParamTypes(int length) {
		Class<?>[] types = new Class<?>[length];
		for (int i = 0; i < length; i++) {
			types[i] = AppParameter.class;
		}
		return types;
	}

	private static AppParameter[] readParams(AppParameter p1,
			AppParameter p2, AppParameter p3, AppParameter p4, AppParameter p5,
			AppParameter p6) {

		// Nulls are dropped wherever they appear, not only at the end. With p1 null and p2 set,
		// the target receives a single argument holding p2.
		List<AppParameter> params = new ArrayList<AppParameter>();
		if (p1 != null) { params.add(p1); }
		if (p2 != null) { params.add(p2); }
		if (p3 != null) { params.add(p3); }
		if (p4 != null) { params.add(p4); }
		if (p5 != null) { params.add(p5); }
		if (p6 != null) { params.add(p6); }
		
		return params.toArray(new AppParameter[params.size()]);
	}

	public static void execute(AppParameter className, AppParameter pluginId, 
			AppParameter p1, AppParameter p2, AppParameter p3, AppParameter p4,
			AppParameter p5) {
		execute(className, pluginId, p1, p2, p3, p4, p5, null);
	}

	public static void execute(AppParameter className, AppParameter pluginId, 
			AppParameter p1, AppParameter p2, AppParameter p3, AppParameter p4) {
		execute(className, pluginId, p1, p2, p3, p4, null, null);
	}
	
	public static void execute(AppParameter className, AppParameter pluginId, 
			AppParameter p1, AppParameter p2, AppParameter p3) {
		execute(className, pluginId, p1, p2, p3, null, null, null);
	}
	
	public static void execute(AppParameter className, AppParameter pluginId, 
			AppParameter p1, AppParameter p2) {
		execute(className, pluginId, p1, p2, null, null, null, null);
	}
	
	public static void execute(AppParameter className, AppParameter pluginId, 
			AppParameter p1) {
		execute(className, pluginId, p1, null, null, null, null, null);
	}
	
	public static void execute(AppParameter className, AppParameter pluginId) {
		execute(className, pluginId, null, null, null, null, null, null);
	}
}
