/*
 * Pairs argument values with the parameter types used to call a task method, taking the types
 * either as given or from each value's own class.
 */
package com.talrarex.util.scheduledTasks;

public class TaskMethodArgs {

    private final Object[] argsObjects;
    private final Class<?>[] argsClasses;

    public TaskMethodArgs(Object[] argsObjects, Class<?>[] argsClasses) {
        this.argsObjects = argsObjects;
        this.argsClasses = argsClasses;
    }

    /**
     * Each type is the value's runtime class, so a null value throws NullPointerException and a
     * passed 5 gives Integer.class, not int.class.
     */
    public TaskMethodArgs(Object... parameters) {
        this.argsClasses = new Class<?>[parameters.length];
        this.argsObjects = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            this.argsClasses[i] = parameters[i].getClass();
            argsObjects[i] = parameters[i];
        }
    }

    public Object[] getArgsObjects() {
        return argsObjects;
    }

    public Class<?>[] getArgsClasses() {
        return argsClasses;
    }
}
