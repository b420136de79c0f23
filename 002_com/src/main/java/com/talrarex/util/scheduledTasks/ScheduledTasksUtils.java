/*
 * Turns stored parameter rows into reflection arguments and describes task methods through their
 * annotations. getMethodArgs loads each row's type by name through a PlusClassLoader, parses the
 * stored string into that type, and places the value and class at the row's position.
 * fillTaskAnnotations uses those classes to find the exact method, and getMethodInfo reads its
 * AdvancedTask and TaskParam annotations and translates their texts for the current locale. The
 * results are copied onto DTOs, matched by parameter position. getStackTrace renders a throwable
 * as text for task history.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.servlet.scheduledTasks.dto.ScheduledTaskDTO;
import com.talrarex.servlet.scheduledTasks.dto.ScheduledTaskParameterDTO;
import com.talrarex.util.CoreTools;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class ScheduledTasksUtils {

    private static Logger log = Logger.getLogger(ScheduledTasksUtils.class);

    /**
     * Creates its own loader and wraps any checked failure, such as an unknown class name or an
     * unparseable value, in a RuntimeException, so callers need no throws clause.
     */
    public static TaskMethodArgs getMethodArgs(List<ScheduledTasksParametersTable> params) {
        try {
            PlusClassLoader loader = new PlusClassLoader();
            return getMethodArgs(params, loader);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The loader is a parameter so that fillTaskAnnotations can resolve the task class and the
     * argument classes with the same loader.
     */
    public static TaskMethodArgs getMethodArgs(List<ScheduledTasksParametersTable> params, PlusClassLoader loader) throws Exception {

        // A null or empty list gives two null arrays; Class.getMethod treats a null parameter-type
        // array as no parameters, so a no-argument method is still found.
        if (params == null || params.size() == 0) {
            return new TaskMethodArgs(null, null);
        }

        // Both arrays are sized by row count and filled by each row's stored position, not by list
        // order. Positions must be distinct and run from 0 to size minus one: a larger position
        // throws ArrayIndexOutOfBoundsException, and a duplicate overwrites one slot and leaves
        // another null. Example: rows with positions 2, 0, 1 fill slots 2, 0, 1.
        Object[] methodArgs = new Object[params.size()];
        Class<?>[] methodArgsClasses = new Class<?>[params.size()];

        for (ScheduledTasksParametersTable param : params) {
            String type = param.getParameter_type();
            String value = param.getParameter_value();
            // The stored type is a fully qualified class name, and CoreTools converts the stored
            // string into an instance of that class.
            Class<?> clazz = loader.forName(type);
            Object parsedValue = CoreTools.parseStringToObject(value, clazz);
            methodArgs[param.getParameter_position().intValue()] = parsedValue;
            methodArgsClasses[param.getParameter_position().intValue()] = clazz;
        }

        return new TaskMethodArgs(methodArgs, methodArgsClasses);
    }

    /**
     * Checks only that the value can be parsed into the parameter's declared type. It returns
     * false when it cannot, but an unknown type name throws.
     */
    public static boolean validateParam(ScheduledTasksParametersTable param, String value) throws Exception {
        PlusClassLoader loader = new PlusClassLoader();
        String paramType = param.getParameter_type();
        Class<?> paramClass = loader.forName(paramType);

        if (!CoreTools.isParseableToType(value, paramClass)) {
            return false;
        }
        return true;
    }

    /**
     * Prints the whole trace, causes included, into an in-memory writer and returns it as one
     * string; Task stores this as the result of a failed run. Returns null if printing fails.
     */
    public static String getStackTrace(final Throwable throwable) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter, true);
            throwable.printStackTrace(printWriter);
            return stringWriter.toString();
        } catch (final Exception e) {
            log.error(e.getMessage(), e);
            return null;
        } finally {
            printWriter.close();
            // StringWriter.close is declared to throw IOException, hence the separate catch.
            try {
                stringWriter.close();
            } catch (final IOException ioe) {
                log.error(ioe.getMessage(), ioe);
            }
        }

    }

    /**
     * Returns one slot per method parameter, indexed like getParameterTypes; a slot stays null
     * when that parameter has no TaskParam annotation.
     */
    public static TaskParam[] getParametersAnnotations(Method method) {
        TaskParam[] annotations = new TaskParam[method.getParameterTypes().length];

        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        Annotation[] annotation;
        for (int i = 0; i < annotations.length; i++) {
            annotation = paramAnnotations[i];
            if (annotation != null && annotation.length > 0) {
                for (Annotation annoTemp : annotation) {
                    if (annoTemp instanceof TaskParam) {
                        annotations[i] = (TaskParam) annoTemp;
                    }
                }
            }
        }

        return annotations;
    }

    /**
     * Builds a map read by fillTaskAnnotations. It always has name, classname and returns;
     * annotationName, annotationDesc, category and cancelable only when the method carries
     * AdvancedTask; params only when the method has parameters.
     */
    public static Map<String, Object> getMethodInfo(Method method) {
        AdvancedTask anno = method.getAnnotation(AdvancedTask.class);

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("name", method.getName());
        result.put("classname", method.getDeclaringClass().getName());
        result.put("returns", method.getReturnType().getName());
        AbstractI18N i18n = null;
        if (anno != null) {
            // The annotation picks which bundle resolves its keys, and both use the locale that
            // LocaleContextHolder holds for the current thread.
            if (anno.translator() == AdvancedTask.Translator.I18N) {
                i18n = new I18N(LocaleContextHolder.getLocale());
            } else {
                i18n = new I18NCustom(LocaleContextHolder.getLocale());
            }
            // An empty key becomes an empty string without any lookup.
            result.put("annotationName", anno.name().isEmpty() ? "" : i18n.getString(anno.name()));
            result.put("annotationDesc", anno.description().isEmpty() ? "" : i18n.getString(anno.description()));
            result.put("category", anno.category());
            result.put("cancelable", anno.cancelable());
        }

        Class<?>[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length > 0) {
            List<ScheduledTaskParameterDTO> params = new ArrayList<ScheduledTaskParameterDTO>(parameterTypes.length);
            TaskParam[] annotations = getParametersAnnotations(method);
            Class<?> paramType;
            TaskParam annotation;
            ScheduledTaskParameterDTO param;
            for (int i = 0; i < parameterTypes.length; i++) {
                paramType = parameterTypes[i];
                annotation = annotations[i];

                param = new ScheduledTaskParameterDTO();
                param.setType(paramType.getName());
                param.setPosition(i);
                // i18n is only built when anno is non-null, so parameter texts are translated only
                // for methods with AdvancedTask; otherwise the DTO keeps just type and position.
                if (annotation != null && anno != null) {
                    param.setAnnotationName(annotation.name().isEmpty() ? "" : i18n.getStringSilent(annotation.name()));
                    param.setAnnotationDesc(annotation.description().isEmpty() ? "" : i18n.getString(annotation.description()));
                }
                params.add(param);
            }
            result.put("params", params);
        }
        return result;
    }

    /**
     * Any failure, such as an unknown class, no method matching the argument classes or an
     * unparseable value, is logged at debug level, and the DTO is left unchanged or partly filled.
     */
    public static void fillTaskAnnotations(ScheduledTaskDTO task, List<ScheduledTasksParametersTable> parameters) {
        try {
            log.debug("Pobieram informacje o zadaniu z adnotacji");
            PlusClassLoader loader = new PlusClassLoader();
            Class<?> clazz = loader.forName(task.getClassName());
            TaskMethodArgs args = ScheduledTasksUtils.getMethodArgs(parameters, loader);
            // getMethod requires the stored parameter types to match the declared ones exactly,
            // otherwise it throws NoSuchMethodException.
            Method method = clazz.getMethod(task.getMethodName(), args.getArgsClasses());

            Map<String, Object> methodInfo = ScheduledTasksUtils.getMethodInfo(method);
            task.setAnnotationName((String) methodInfo.get("annotationName"));
            task.setAnnotationDesc((String) methodInfo.get("annotationDesc"));
            task.setCategory((String) methodInfo.get("category"));
            // Without AdvancedTask on the method these keys are absent, so all four setters
            // receive null.
            task.setCancelable((Boolean) methodInfo.get("cancelable"));

            List<ScheduledTaskParameterDTO> taskParameters = task.getParameters();
            List<ScheduledTaskParameterDTO> parametersInfo = (List<ScheduledTaskParameterDTO>) methodInfo.get("params");
            // Metadata is copied onto existing parameter DTOs matched by position; a DTO with no
            // matching position keeps its current annotation fields.
            if (taskParameters != null && parametersInfo != null) {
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
        } catch (Exception e) {
            log.debug("Błąd podczas pobierania metody zadanie", e);
        }
    }
}
