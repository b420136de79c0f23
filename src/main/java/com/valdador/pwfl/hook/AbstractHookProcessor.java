package com.valdador.pwfl.hook;

import java.util.List;

/**
 * Provides common functionality of {@link HookProcessor} implementations. Extend it to add hook processing to your components.
 * 
 * @param <T>
 *            Type of objects that appear as arguments to hook execution.
 */
public abstract class AbstractHookProcessor<T> implements HookProcessor<T> {
	private List<T> hooks;

	@Override
	public void init(List<T> hooks) {
		this.hooks = hooks;
	}

	public List<T> getHooks() {
		return hooks;
	}
}
