package com.valdador.pwfl.administration.scheduledtask;

import com.talrarex.i18n.I18N;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder.ParameterDefinition;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.util.ClassUtils;

/**
 * A scheduled-task component: a class marked @ScheduledTask whose @Define method describes the task
 * and whose execute method does it, each argument bound by @Param to a defined parameter.
 */
public class ScheduledTask {

	private static final String EXECUTE = "execute";

	private final Class<?> declaringClass;

	private final ScheduledTaskDefinitionBuilder definition = new ScheduledTaskDefinitionBuilder();

	private final Method executeMethod;

	/**
	 * Reads the component: makes an instance, calls its @Define method and finds its execute
	 * method. A class that is not a component throws IllegalArgumentException.
	 */
	public ScheduledTask(Class<?> declaringClass) {
		if (!declaringClass.isAnnotationPresent(
				com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask.class)) {
			throw new IllegalArgumentException(declaringClass.getName() + " is not marked @ScheduledTask");
		}
		this.declaringClass = declaringClass;
		Method define = null;
		Method execute = null;
		for (Method m : declaringClass.getMethods()) {
			if (m.isAnnotationPresent(Define.class)) {
				define = m;
			} else if (EXECUTE.equals(m.getName()) && !Modifier.isStatic(m.getModifiers())) {
				execute = m;
			}
		}
		if (define == null || execute == null) {
			throw new IllegalArgumentException(declaringClass.getName() + " needs a @Define method and an execute method");
		}
		this.executeMethod = execute;
		try {
			define.invoke(newInstance(), definition);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("Cannot read the definition of " + declaringClass.getName(), e);
		}
	}

	private Object newInstance() {
		try {
			return declaringClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + declaringClass.getName(), e);
		}
	}

	public Class<?> getDeclaringClass() {
		return declaringClass;
	}

	public String getId() {
		return definition.getId();
	}

	public String getName() {
		return definition.getName();
	}

	public String getDescription() {
		return definition.getDescription();
	}

	public List<ParameterDefinition> getParameters() {
		return definition.getParameters();
	}

	/** The script that draws the parameters' form; null when the class names none. */
	public String getScript() {
		ScheduledTaskScript script = declaringClass.getAnnotation(ScheduledTaskScript.class);
		return script == null ? null : script.value();
	}

	/**
	 * The task as the scheduled-task administration lists it: "annotationName" and
	 * "annotationDesc" (translated), "category", "cancelable", "script", and "params", one map per
	 * parameter with "id", "position", "type", "annotationName" and "annotationDesc".
	 */
	public Map<String, Object> info() {
		com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask anno = declaringClass
				.getAnnotation(com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask.class);
		I18N i18n = new I18N();
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("name", EXECUTE);
		info.put("classname", declaringClass.getName());
		info.put("annotationName", translate(i18n, getName()));
		info.put("annotationDesc", translate(i18n, getDescription()));
		info.put("category", anno.category());
		info.put("cancelable", anno.cancelable());
		info.put("script", getScript());
		List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
		for (ParameterDefinition p : getParameters()) {
			Map<String, Object> param = new LinkedHashMap<String, Object>();
			param.put("id", null);
			param.put("componentParameterId", p.getId());
			param.put("position", Integer.valueOf(p.getPosition()));
			param.put("type", p.getType() == null ? null : String.valueOf(p.getType()));
			param.put("annotationName", translate(i18n, p.getName()));
			param.put("annotationDesc", translate(i18n, p.getDescription()));
			params.add(param);
		}
		info.put("params", params);
		return info;
	}

	private static String translate(I18N i18n, String key) {
		if (key == null || key.isEmpty()) {
			return "";
		}
		String text = i18n.getStringSilent(key);
		return text == null ? key : text;
	}

	/**
	 * Runs the task on a new instance, each argument of execute taken from the value of its
	 * @Param id, a stored text read as the argument's class through the parameter's defined type
	 * (e.g. "true" as boolean, "a;b" as String[]); a Logger argument gets the task class's logger.
	 * Exceptions of the task are thrown on unwrapped.
	 */
	public Object execute(Map<String, Object> values) throws Exception {
		Annotation[][] annotations = executeMethod.getParameterAnnotations();
		Object[] args = new Object[annotations.length];
		for (int i = 0; i < annotations.length; i++) {
			for (Annotation a : annotations[i]) {
				if (a instanceof Param) {
					args[i] = read(((Param) a).value(), values.get(((Param) a).value()), executeMethod.getParameterTypes()[i]);
				}
			}
			if (executeMethod.getParameterTypes()[i] == Logger.class) {
				args[i] = Logger.getLogger(declaringClass);
			}
			if (args[i] == null && executeMethod.getParameterTypes()[i].isPrimitive()) {
				args[i] = java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(executeMethod.getParameterTypes()[i], 1), 0);
			}
		}
		try {
			return executeMethod.invoke(newInstance(), args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw e;
		}
	}

	/** The value as the argument's class, read through the type of the parameter of that id; null stays null. */
	private Object read(String id, Object value, Class<?> argument) {
		Class<?> target = ClassUtils.resolvePrimitiveIfNecessary(argument);
		for (ParameterDefinition p : getParameters()) {
			if (p.getId().equals(id) && p.getType() != null && value != null && !target.isInstance(value)) {
				return p.getType().readAs(value, target);
			}
		}
		return value;
	}
}
