// Part of the stand-in for the Shark workflow engine (no class of the engine itself): see Shark.java.
package org.enhydra.shark.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.xpdl.XMLElement;
import org.enhydra.shark.xpdl.elements.Application;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.Tool;

/**
 * Part of the Shark workflow engine stand-in: the tool agent. For each Tool of a tool activity it
 * finds the Application, the Java class that the application's extended attribute AppName names
 * (else the application Id), and calls its static execute method by reflection with one
 * AppParameter per formal parameter. Each parameter's value is that of its actual parameter: a
 * process variable, a quoted or numeric literal, or one of the names processid / activityid /
 * transaction (the process key, the activity key, the running SharkTransaction). With the
 * JavaClassTransToolAgent (extended attribute ToolAgentClass) and an execute that takes three
 * parameters more, process id, activity id and transaction come first. After the call the OUT
 * and INOUT values are written to their process variables.
 */
final class ToolRunner {

    private ToolRunner() {
    }

    static void run(SharkTransaction t, ActivityImpl a) throws BaseException {
        SharkTransaction own = null;
        if (t == null) {
            try {
                t = own = Shark.getInstance().createTransaction();
            } catch (Exception e) {
                throw new BaseException("Cannot make a transaction for the tool of " + a.key, e);
            }
        }
        try {
            for (Object o : a.def.getTools().toElements()) runTool(t, a, (Tool) o);
            if (own != null) own.commit();
        } catch (Exception e) {
            if (own != null) {
                try {
                    own.rollback();
                } catch (Exception ignore) {
                    // the failure of the tool is what is reported
                }
            }
            if (e instanceof BaseException) throw (BaseException) e;
            throw new BaseException("Tool of activity " + a.def.getId() + " failed: " + e.getMessage(), e);
        } finally {
            if (own != null) {
                try {
                    own.release();
                } catch (Exception ignore) {
                    // released or not, nothing else holds it
                }
            }
        }
    }

    private static String ea(Application app, String name) {
        ExtendedAttribute ea = app.getExtendedAttributes().getFirstExtendedAttributeForName(name);
        return ea == null ? null : ea.getVValue().trim();
    }

    private static void runTool(SharkTransaction t, ActivityImpl a, Tool tool) throws Exception {
        ProcessImpl p = a.process;
        Application app = p.def.getApplication(tool.getId());
        if (app == null) throw new BaseException("No application " + tool.getId() + " for activity " + a.def.getId());
        String className = ea(app, "AppName");
        if (className == null || className.isEmpty()) className = app.getId();
        String agent = ea(app, "ToolAgentClass");
        List<?> formals = app.getApplicationTypes().getFormalParameters().toElements();
        List<?> actuals = tool.getActualParameters().toElements();
        List<AppParameter> params = new ArrayList<AppParameter>();
        for (int i = 0; i < formals.size(); i++) {
            FormalParameter fp = (FormalParameter) formals.get(i);
            String actual = i < actuals.size() ? ((XMLElement) actuals.get(i)).toValue() : fp.getId();
            Object value = value(t, a, actual);
            Class<?> cls = value != null ? value.getClass() : Class.forName(fp.getDataType().getJavaType());
            params.add(new AppParameter(actual, fp.getId(), fp.getMode(), value, cls));
        }
        Class<?> c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        Object[] args = null;
        Method method = null;
        for (Method m : c.getMethods()) {
            if (!"execute".equals(m.getName()) || !Modifier.isStatic(m.getModifiers())) continue;
            Class<?>[] types = m.getParameterTypes();
            if (types.length == 1 && types[0] == AppParameter[].class) {
                method = m;
                args = new Object[] {params.toArray(new AppParameter[0])};
            } else if (allAppParameters(types) && types.length == params.size()) {
                method = m;
                args = params.toArray();
            } else if (allAppParameters(types) && types.length == params.size() + 3 && agent != null && agent.endsWith("JavaClassTransToolAgent")) {
                List<AppParameter> all = new ArrayList<AppParameter>();
                all.add(new AppParameter("processid", "processid", "IN", p.key, String.class));
                all.add(new AppParameter("activityid", "activityid", "IN", a.key, String.class));
                all.add(new AppParameter("transaction", "transaction", "IN", t, SharkTransaction.class));
                all.addAll(params);
                method = m;
                args = all.toArray();
            }
            if (method != null) break;
        }
        if (method == null) {
            throw new BaseException("Class " + className + " has no static execute taking " + params.size() + " AppParameter(s)");
        }
        try {
            method.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw new BaseException("Application " + app.getId() + " (" + className + ") failed: " + cause, cause);
        }
        synchronized (p.engine) {
            for (AppParameter ap : params) {
                if (("OUT".equals(ap.the_mode) || "INOUT".equals(ap.the_mode)) && p.context.containsKey(ap.the_actual_name)) {
                    p.context.put(ap.the_actual_name, ap.the_value);
                }
            }
        }
    }

    private static boolean allAppParameters(Class<?>[] types) {
        for (Class<?> c : types) if (c != AppParameter.class) return false;
        return true;
    }

    /** The value of an actual parameter. */
    private static Object value(SharkTransaction t, ActivityImpl a, String actual) {
        String s = actual.trim();
        Object v = a.process.context.get(s);
        boolean known = a.process.context.containsKey(s);
        String lower = s.toLowerCase();
        if (!known || v == null || "".equals(v)) {
            if ("processid".equals(lower) || "procid".equals(lower) || "process_id".equals(lower)) return a.process.key;
            if ("activityid".equals(lower) || "actid".equals(lower) || "activity_id".equals(lower)) return a.key;
            if ("transaction".equals(lower) || "sharktransaction".equals(lower)) return t;
        }
        if (known) return v;
        if (s.length() >= 2 && ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'")))) return s.substring(1, s.length() - 1);
        try {
            return s.contains(".") ? (Object) Double.valueOf(s) : (Object) Long.valueOf(s);
        } catch (NumberFormatException e) {
            if ("true".equals(s) || "false".equals(s)) return Boolean.valueOf(s);
            return s;
        }
    }
}
