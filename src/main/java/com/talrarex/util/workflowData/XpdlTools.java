/*
 * Helpers for Shark XPDL packages and for the per-process index tables named "pm_idx_" plus the
 * process definition id. Extended-attribute values written as one "key=value" per line are parsed
 * into ordered maps. A synchronized scheduled task walks one package, or every package the Shark
 * package manager lists, and for each process creates its index table if absent and then adds a
 * column for each data field that has none. The session-based checks below report whether a table
 * or column exists, whether a table is empty, and which Java class a column holds, and a
 * kind-based rule decides whether that class can store a variable's type. Each table or column
 * name put into SQL text here first passes identifier.
 */
package com.talrarex.util.workflowData;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcesses;

public class XpdlTools {

	public static Logger log = Logger.getLogger(XpdlTools.class);
	public static String basePath;
	
	/**
	 * 	"stawka_vat=100
    		nr_mpk=200"
	 */
	public static String[] parseExtendedAttributeLineToKeyValue(String sExtendedAttributeLine){
		
		// The limit of 2 splits only at the first '=', so "a=b=c" gives key "a" and value "b=c". A
		// line with no '=' yields one element and falls through to null.
		String[] sSplitLine=sExtendedAttributeLine.split("=",2);
		
		if(sSplitLine!=null&&sSplitLine.length==2){
			String[] sResult={sSplitLine[0],sSplitLine[1]};
			return sResult;
		}
		
		// Lines without '=', such as an empty line, give null, and the map builder below skips
		// them. Keys and values are not trimmed.
		return null;
		
	}
	
	
	public static Map<String,String> parseExtendedAttributeValueToMap(String sExtendedAttributeValue){
		
		// Lines are split on "\n" only, so with "\r\n" endings each value keeps a trailing '\r'. A
		// null argument throws NullPointerException here.
		String[] sEAValueLines=sExtendedAttributeValue.split("\n");
		
		if(sEAValueLines!=null&&sEAValueLines.length>0){
			
			// LinkedHashMap keeps the line order. A repeated key keeps its first position but
			// takes the last line's value. For example, "stawka_vat=100\nnr_mpk=200" gives
			// {stawka_vat=100, nr_mpk=200}.
			Map<String,String> mResult=new LinkedHashMap<String,String>(sEAValueLines.length);
			
			for(String sEAValueLine:sEAValueLines){
				
				String[] sEALineKeyValue=parseExtendedAttributeLineToKeyValue(sEAValueLine);
				
				if(sEALineKeyValue!=null){
					mResult.put(sEALineKeyValue[0], sEALineKeyValue[1]);
				}
				
			}
			
			return mResult;
			
		}
		
		return null;
		
	}
	
	
	public static Map<String,String> parseExtendedAttributesToMap(String[] sExtendedAttributeNames,ExtendedAttributes workflowVariableEAs)
		{

		// Entries follow the order of sExtendedAttributeNames. A name with no attribute, or whose
		// first attribute has a null value, is left out rather than mapped to null.
		Map<String,String> mResultMap= new LinkedHashMap<String,String>();

		for(String sExtendedAttributeName:sExtendedAttributeNames){
			ExtendedAttribute workflowVariableEA=workflowVariableEAs.getFirstExtendedAttributeForName(sExtendedAttributeName);
			if(workflowVariableEA!=null&& workflowVariableEA.getVValue()!=null){
				mResultMap.put(sExtendedAttributeName, workflowVariableEA.getVValue());
			}
		}

		return mResultMap;
	
	}
	
	
	public static void updateDataBaseAfterSharkPackageUpdate(){
		// Null means "scan every package known to the package manager".
		updateDataBaseAfterSharkPackageUpdate(null);
	}
	
	/**
	 * Synchronized on XpdlTools.class, so concurrent runs in this JVM are serialised and cannot
	 * both find the same column missing and both try to add it.
	 */
	@SuppressWarnings("unchecked")
	@AdvancedTask(name = "Aktualizacja_bazy_danych", description = "Aktualizacja_bazy_danych_po_zmianie_pakietu", category = "System", cancelable = false,translator = AdvancedTask.Translator.I18N)
	public static synchronized void updateDataBaseAfterSharkPackageUpdate(@TaskParam(name = "packageId", description = "Id_pakietu") String packageId){
		// jesli mamy nullIdPakietu to nalezy zeskanowac wszystkie pakiety
		log.trace("****************************** XpdlTools.updateDataBaseAfterSharkPackageUpdate ********************");
		List<String>packageIds = null;
		
		//Wypelniam liste identyfikatorow pakietow
		if (packageId == null)
		{
			packageIds = SharkFunctions.getPackageManager().getPackageIds();
		}
		else
		{
			packageIds = new ArrayList<String>();
			packageIds.add(packageId);
		}
		
		
		for(String packId : packageIds )
		{
			org.enhydra.shark.xpdl.elements.Package pack = 
					SharkFunctions.getPackageManager().getPackage(packId);
			// An id whose package cannot be loaded is logged and skipped, and the remaining
			// packages are still processed.
			if (pack==null){
				log.info("Nie znaleziono pakietu: przechodze do następnego.");
				continue;
			}
			WorkflowProcesses workflowProcesses= pack.getWorkflowProcesses();
			for(int i=0; i<workflowProcesses.size(); i++)
			{
				WorkflowProcess workflowProcess=(WorkflowProcess) workflowProcesses.get(i);
				String sWorkflowProcessId = workflowProcess.getId();
				// identifier throws IllegalArgumentException for a process id that is not a plain
				// identifier (for example "my-proc"). The exception ends the whole run here, so
				// later processes and packages are not visited.
				String sWorkflowProcessTabelName = identifier("pm_idx_".concat(sWorkflowProcessId));
				SimpleQuery tableExistsQuery = new SimpleQuery(
						NativeDatabase.getImplementation().getTableExistsQuery(sWorkflowProcessTabelName)); 
				Object teqResult =tableExistsQuery.uniqueResult();  
				// A null unique result means the existence query returned no row, so the table is
				// absent.
				if (teqResult==null){
					log.info("Tabela: " + sWorkflowProcessTabelName + " nie istnieje, zostanie utworzona.");
					org.enhydra.shark.xpdl.elements.Package sharkPackage = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(sWorkflowProcessId);
					DBUtils.createIndecesTable(sharkPackage, sWorkflowProcessId, sWorkflowProcessTabelName);
				}
				else
					log.info("Tabela: " + sWorkflowProcessTabelName + " istnieje, nie tworze.");
				
								
				// Columns are checked whether the table was just created or already existed. This
				// is how a data field added to the XPDL after the table was made gets its column.
				DataFields dataFields = workflowProcess.getDataFields();
				for(int j=0; j<dataFields.size(); j++)
				{
					DataField dataField = (DataField)dataFields.get(j);
					DataType dataType = dataField.getDataType();
					
					String sWorkflowVariableId = identifier(dataField.getId());
					SimpleQuery columnExistsQuery =new SimpleQuery(
							NativeDatabase.getImplementation().getColumnExistsQuery(sWorkflowProcessTabelName, sWorkflowVariableId));
					Object ceqResult = columnExistsQuery.uniqueResult();
					if (ceqResult == null)
					{
						log.info("Kolumna: " + sWorkflowVariableId + " w tabeli: " 
								+ sWorkflowProcessTabelName + " nie istnieje, zostanie utworzona.");
						String sWorkflowVariableDataType = dataType.getDataTypes().getBasicType().getType().toString();
						// The default is the dialect's VARCHAR at the database's configured
						// length. Only the basic types INTEGER and FLOAT, compared
						// case-insensitively with "Integer" and "Float", switch to BIGINT and
						// DOUBLE. For example, FLOAT becomes the dialect's DOUBLE name, while
						// DATETIME or BOOLEAN stay text.
						String sWorkflowVariableDBType = HibernateUtil.getDialect().
								getTypeName(Types.VARCHAR, NativeDatabase.getImplementation().getVarcharLength(), 0, 0);

						if (sWorkflowVariableDataType.compareToIgnoreCase(Integer.class.getSimpleName()) == 0)
							sWorkflowVariableDBType = HibernateUtil.getDialect().getTypeName(Types.BIGINT);
						else if (sWorkflowVariableDataType.compareToIgnoreCase(Float.class.getSimpleName()) == 0 )
								sWorkflowVariableDBType = HibernateUtil.getDialect().getTypeName(Types.DOUBLE);

						// This produces "ALTER TABLE pm_idx_<process> <dialect add-column string>
						// <field id> <db type>". The table and column names were already validated
						// by identifier.
						StringBuilder sbQuery = new StringBuilder();
						sbQuery.append("ALTER TABLE ");
						sbQuery.append(sWorkflowProcessTabelName);
						sbQuery.append(' ');
						sbQuery.append(HibernateUtil.getDialect().getAddColumnString());
						sbQuery.append(' ');
						sbQuery.append(sWorkflowVariableId);
						sbQuery.append(' ');
						sbQuery.append(sWorkflowVariableDBType);

						// Stworzy kolumne 
						SimpleQuery addColumnQuery = new SimpleQuery(sbQuery.toString());
						int acResult = addColumnQuery.executeUpdate();
						log.info( "Wynik wykonanego zapytania: " + acResult);
						
						 
					}
					else
						log.info("Kolumna: " + sWorkflowVariableId + " w tabeli: " 
								+ sWorkflowProcessTabelName + " istnieje, nie tworze.");
				
				}
				
			}
		}
	
	}
	
	

	// ---- the index tables (pm_idx_<process id>) as they stand in the database

	private static final java.util.regex.Pattern IDENTIFIER = java.util.regex.Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/**
	 * A name must start with a letter or underscore, followed by letters, digits or underscores.
	 * So "pm_idx_invoice" passes, while null, "" or "pm_idx_a.b" throw IllegalArgumentException
	 * before any SQL is built.
	 */
	private static String identifier(String name) {
		if (name == null || !IDENTIFIER.matcher(name).matches()) {
			throw new IllegalArgumentException("Not a table or column name: " + name);
		}
		return name;
	}

	/** The index table of a process definition. */
	public static String getTableName(String processDefId) {
		// The result is not validated here. The check methods below validate it when they put it
		// into SQL.
		return "pm_idx_".concat(processDefId);
	}

	public static boolean checkTableExists(String tableName, org.hibernate.Session session) {
		// Existence is a non-null unique result. The native query must return at most one row, or
		// Hibernate's uniqueResult throws.
		return session.createSQLQuery(NativeDatabase.getImplementation().getTableExistsQuery(identifier(tableName)))
				.uniqueResult() != null;
	}

	public static boolean checkColumnExists(String tableName, String columnName, org.hibernate.Session session) {
		return session.createSQLQuery(NativeDatabase.getImplementation().getColumnExistsQuery(identifier(tableName),
				identifier(columnName))).uniqueResult() != null;
	}

	/** True when the table has no row. */
	public static boolean isTableEmpty(String tableName, org.hibernate.Session session) {
		// setMaxResults(1) keeps uniqueResult from failing on tables with many rows. No row comes
		// back as null, which means empty.
		return session.createSQLQuery("select 1 from " + identifier(tableName)).setMaxResults(1).uniqueResult() == null;
	}

	/** The Java class (JDBC's name) of the values of a column. */
	public static String getColumnClassName(final String tableName, final String columnName, org.hibernate.Session session) {
		// "where 1 = 0" returns no rows, but the result metadata still describes the single
		// selected column, which getColumnClassName(1) reads. The statement and result set are
		// closed by try-with-resources, while the connection stays with the session.
		final String sql = "select " + identifier(columnName) + " from " + identifier(tableName) + " where 1 = 0";
		return session.doReturningWork(connection -> {
			try (java.sql.Statement st = connection.createStatement(); java.sql.ResultSet rs = st.executeQuery(sql)) {
				return rs.getMetaData().getColumnClassName(1);
			}
		});
	}

	/**
	 * Whether an index table column whose values are of the first class can keep a variable of the
	 * second (Java type of the XPDL data type): the same kind of value, a whole number in a
	 * floating-point column, or any value but a number in a text column (as the index tables keep
	 * dates, booleans and the other types).
	 */
	public static boolean isPmidxClassCompatibleWithClass(String columnClassName, String variableClassName) {
		// Both classes are reduced to INTEGER, FLOAT, DATE, BOOLEAN or TEXT. For example, a
		// java.math.BigDecimal column (FLOAT) accepts java.lang.Long (INTEGER), giving true. A
		// java.lang.Long column rejects java.lang.Double. A java.lang.String column accepts
		// java.util.Date but not java.lang.Integer.
		String column = valueKind(columnClassName);
		String variable = valueKind(variableClassName);
		if (column.equals(variable)) {
			return true;
		}
		if (column.equals("FLOAT") && variable.equals("INTEGER")) {
			return true;
		}
		return column.equals("TEXT") && !variable.equals("INTEGER") && !variable.equals("FLOAT");
	}

	private static String valueKind(String className) {
		// A null class name, and any class not listed (such as java.lang.String), counts as TEXT.
		if (className == null) {
			return "TEXT";
		}
		switch (className) {
		case "java.lang.Long":
		case "java.lang.Integer":
		case "java.lang.Short":
		case "java.math.BigInteger":
			return "INTEGER";
		case "java.lang.Double":
		case "java.lang.Float":
		case "java.math.BigDecimal":
			return "FLOAT";
		case "java.util.Date":
		case "java.sql.Date":
		case "java.sql.Timestamp":
		case "java.sql.Time":
			return "DATE";
		case "java.lang.Boolean":
			return "BOOLEAN";
		default:
			return "TEXT";
		}
	}
}
