package com.valdador.pwfl.hook;

import java.util.List;

/**
 * A component that processes hooks of one type; it is handed the hooks it works with (such as
 * HookRegistry.getHooks(type) gives).
 *
 * @param <T> the hook type
 */
public interface HookProcessor<T> {

	/** Receives the hooks this processor works with. */
	void init(List<T> hooks);
}
