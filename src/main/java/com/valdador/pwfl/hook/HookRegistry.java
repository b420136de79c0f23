package com.valdador.pwfl.hook;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.stereotype.Component;

/**
 * Calls the hooks of a type: the Spring beans that implement the hook interface. {@link #invoke}
 * returns an object of the hook type that passes each call to every such bean in order
 * ({@code @Order}/{@code Ordered}). A method with a result returns the first non-null result of the
 * hooks; with no hook, or none that answers, it returns null (false/0 for primitives), so the caller
 * falls back to its own behaviour.
 */
@Component
public class HookRegistry {

    private final ApplicationContext context;

    @Autowired
    public HookRegistry(ApplicationContext context) {
        this.context = context;
    }

    public <T> List<T> getHooks(Class<T> hookType) {
        List<T> hooks = new ArrayList<T>(context.getBeansOfType(hookType).values());
        AnnotationAwareOrderComparator.sort(hooks);
        return hooks;
    }

    @SuppressWarnings("unchecked")
    public <T> T invoke(final Class<T> hookType) {
        final List<T> hooks = getHooks(hookType);
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("equals") && method.getParameterTypes().length == 1) {
                        return proxy == args[0];
                    }
                    return method.invoke(this, args);
                }
                for (T hook : hooks) {
                    Object result;
                    try {
                        result = method.invoke(hook, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    if (result != null && method.getReturnType() != void.class) {
                        return result;
                    }
                }
                return method.getReturnType().isPrimitive() ? defaultValue(method.getReturnType()) : null;
            }
        };
        return (T) Proxy.newProxyInstance(hookType.getClassLoader(), new Class<?>[] { hookType }, handler);
    }

    private static Object defaultValue(Class<?> type) {
        if (type == void.class) return null;
        if (type == boolean.class) return Boolean.FALSE;
        if (type == char.class) return Character.valueOf((char) 0);
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        return 0;
    }
}
