package com.valdador.pwfl.database.sequence;

import com.valdador.pwfl.util.SpringContext;

/**
 * Static access to the database sequences for code that is not a Spring bean.
 */
public class SequenceUtils {

	private SequenceUtils() {
	}

	private static SequenceService service() {
		return SpringContext.getBean(SequenceService.class);
	}

	/** The next value of an existing sequence. */
	public static long getNextSequenceValue(String seqName) {
		return service().getNextSequenceValue(seqName);
	}

	/** The next value of the sequence, which is created starting at 1 by 1 if it does not exist yet. */
	public static Long nextValue(String seqName) {
		return nextValue(seqName, 1, 1);
	}

	/**
	 * The next value of the sequence; a sequence that does not exist yet is first created with the
	 * given initial value and increment.
	 */
	public static long nextValue(String seqName, int initialValue, int incrementValue) {
		SequenceService service = service();
		if (!service.sequenceExist(seqName)) {
			service.createSequence(seqName, initialValue, incrementValue);
		}
		return service.getNextSequenceValue(seqName);
	}
}
