package com.talrarex.util;

import static org.junit.Assert.assertTrue;

import com.talrarex.util.scheduledTasks.MemoryTask;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * How the program starts the jobs that are no request: a scheduled task by class, method and string
 * parameters (the scheduled-task runner), an automatic task by its static execute with the activity's parameters
 * (the engine's tool agent); and services answered by a lambda.
 */
public final class JobRunner {

	private JobRunner() {
	}

	public interface Answer {
		Object answer(String method, Object[] args);
	}

	/** The interface answered by {@code answer} (method name and arguments, never null). */
	public static <T> T proxy(Class<T> type, Answer answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> answer.answer(method.getName(), args == null ? new Object[0] : args)));
	}

	/** The beans the scheduled-task runner itself takes from the context (name, bean, …), then the given ones. */
	public static Object[] runnerBeans(Object... more) {
		Object[] runner = { "workflowComponentRegistry", new com.valdador.pwfl.workflow.component.WorkflowComponentRegistry(),
				"pluginClassLoaderRegistry", new com.valdador.pwfl.reflection.PluginClassLoaderRegistry() };
		Object[] all = Arrays.copyOf(runner, runner.length + more.length);
		System.arraycopy(more, 0, all, runner.length, more.length);
		return all;
	}

	/** Runs the task method as the scheduled-task runner does; what it returned. */
	public static Object runTask(Class<?> task, String method, String... params) {
		Class<?>[] types = new Class<?>[params.length];
		Arrays.fill(types, String.class);
		return runTask(task, method, types, (Object[]) params);
	}

	/** As above, for a method whose parameters are of the given types. */
	public static Object runTask(Class<?> task, String method, Class<?>[] types, Object... params) {
		MemoryTask t = new MemoryTask(method, task, method, types, params);
		t.start();
		Throwable error = t.getStatus().getError();
		assertTrue(String.valueOf(error != null && error.getCause() != null ? error.getCause() : error), t.getStatus().isSuccess());
		return t.getStatus().getResult();
	}

	/** An IN parameter of a tool-agent call, as the engine hands it to an application. */
	public static AppParameter in(String name, Object value) {
		return new AppParameter(name, name, "IN", value, value == null ? String.class : value.getClass());
	}
}
