package com.valdador.pwfl.hook;

import java.util.List;

/**
 * A component that processes hooks of one type: at start the hook registry hands it every hook of
 * that type found in the program.
 *
 * @param <T> the hook type
 */
public interface HookProcessor<T> {

	/** Receives the hooks this processor works with. */
	void init(List<T> hooks);
}
