package com.valdador.pwfl.database.sequence;

/**
 * Database sequences by name, in the SQL of the database the program runs on.
 */
public interface SequenceService {

	Long getCurrentSequenceValue(String seqName);

	Long getNextSequenceValue(String seqName);

	void createSequence(String seqName, int initialValue, int incrementValue);

	void deleteSequence(String seqName);

	void resetSequence(String seqName);

	boolean sequenceExist(String seqName);
}
