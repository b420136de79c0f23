/*
 * Gets, creates, drops, resets and checks database sequences, taking the SQL text for each
 * operation from the dialect object that NativeDatabase supplies and running it through the
 * injected QueryExecutor. Most operations run the dialect's SQL as a native Hibernate query.
 * Fetching the next value has a second route: when the dialect says its query is a procedure call,
 * the statement runs on the session's JDBC connection through an inner Work object that reads an
 * OUT parameter.
 */
package com.valdador.pwfl.database.internal;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.NativeSql;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.util.QueryExecutor;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.jdbc.Work;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SequenceServiceImpl implements SequenceService {
	
	@Autowired
	private QueryExecutor ex;
	
	/**
	 * Asks NativeDatabase on every call, so each method uses whatever implementation is current at
	 * that moment.
	 */
	NativeSql getNativeImpl(){
		return NativeDatabase.getImplementation();
	}

	public Long getCurrentSequenceValue(String seqName) {
		String query = getNativeImpl().getCurrentSequenceValueQuery(seqName);
		SQLQuery sql = ex.createSQLQuery(query);
		// The dialect query must return a column named currval, because addScalar binds the result
		// by that name and reads it as a Long.
		sql.addScalar("currval", StandardBasicTypes.LONG);
		Long val = (Long) sql.uniqueResult();

		return val;
	}

	public Long getNextSequenceValue(String seqName) {
		// A procedure call cannot be read as a scalar select, so only the plain-query case stays
		// in Hibernate; the other case goes to JDBC below.
		if (!NativeDatabase.getImplementation().isNextSequenceValueQueryAProcedureCall())
		{
			String query = getNativeImpl().getNextSequenceValueQuery(seqName);
			SQLQuery sql = ex.createSQLQuery(query);
			sql.addScalar("nextval", StandardBasicTypes.LONG);
			Long val = (Long) sql.uniqueResult();
			return val;
		}
		
		NextSequenceWork work = new NextSequenceWork(seqName);
		// doWork hands the Work the session's own connection, so the call shares the session's
		// transaction.
		ex.getSession().doWork(work);
		
		return work.getValue();
	}
	
	private class NextSequenceWork implements Work
	{
		private Long value;
		private String seqName;
		
		NextSequenceWork(String seqName)
		{
			this.seqName = seqName;
		}

		@Override
		public void execute(Connection connection) throws SQLException {
			String query = getNativeImpl().getNextSequenceValueQuery(seqName);
			CallableStatement callableStatement = connection.prepareCall(query);
			try {
				// The dialect's procedure-call text must have its first placeholder as the OUT
				// parameter that receives the value.
				callableStatement.registerOutParameter(1, Types.BIGINT);
				callableStatement.executeUpdate();
				this.setValue(callableStatement.getLong(1));
			} finally {
				callableStatement.close();
			}
		}

		public Long getValue() {
			return value;
		}

		public void setValue(Long value) {
			this.value = value;
		}
	}

	public void createSequence(String seqName,int initialValue,int incrementValue) {
		String query = getNativeImpl().getCreateSequenceQuery(seqName, initialValue, incrementValue);
		ex.createSQLQuery(query).executeUpdate();
	}

	public void deleteSequence(String seqName) {
		String query = getNativeImpl().getDropSequenceQuery(seqName);
		ex.createSQLQuery(query).executeUpdate();
	}

	public void resetSequence(String seqName) {
		String query = getNativeImpl().getResetSequenceValueQuery(seqName);
		// The dialect decides whether its reset text is executed as an update statement or as a
		// query.
		if(getNativeImpl().isResetSequenceValueQueryAnUpdate())
		{
			ex.createSQLQuery(query).executeUpdate();
		} else
		{
			ex.createSQLQuery(query).list(); //reset query is not an update here, so it is executed as a select
		}
		
	}



	public boolean sequenceExist(String seqName) {
		String query = getNativeImpl().getSequenceExistsQuery(seqName);
		// Any returned row counts as existing; the row contents are ignored, and an empty list
		// means the sequence is absent.
		List<?> list = ex.createSQLQuery(query).list();
		if(!list.isEmpty()){
			return true;
		}
		return false;
	}
}
