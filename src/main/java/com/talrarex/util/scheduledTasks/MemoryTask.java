/*
 * Holds a task's target class, method name, parameter types and arguments in fields, so
 * AbstractTask can run it from memory. Both hooks do nothing, and the id serves as both id and
 * name. Only the class name is kept, and it is resolved again by name at each run.
 */
package com.talrarex.util.scheduledTasks;

public class MemoryTask extends AbstractTask {
	private final String id;
	private final String className;
	private final String methodName;
	private final TaskMethodArgs arguments;

	public MemoryTask(String id, Class<?> clazz, String methodName,
			Class<?>[] types, Object[] instances) {
		this.id = id;
		this.className = clazz.getName();
		this.methodName = methodName;
		// Arguments are passed to TaskMethodArgs in the order instances, then types.
		this.arguments = new TaskMethodArgs(instances, types);
	}

	@Override
	protected void beforeExecute() {
	}

	@Override
	protected void afterExecute(Object result, Throwable error) {
	}

	@Override
	protected String getClassName() {
		return className;
	}

	@Override
	protected String getMethodName() {
		return methodName;
	}

	@Override
	protected TaskMethodArgs getTaskArguments() {
		return this.arguments;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		// The name equals the id, so the performance log labels this task by its id.
		return id;
	}

}
