/*
 * Reads and writes index rows for documents and workflow processes, and seeds and converts
 * workflow variable values. Document classes keep their indexes in a table named "pm_idx000" plus
 * the class id, with one column per index named "idx000" plus the index id. Process types keep
 * theirs in the table that ProcessTypesTable maps them to, with one column per process variable.
 * Index definitions come through Hibernate from IndexTable, and the index type decides how each
 * value is written and read back. Hibernate reads run in their own short transactions, and JDBC
 * writes open and close their own DBUtils connection, so the only shared state is the logger.
 */
package com.talrarex.util;

import com.talrarex.database.ActionTable;
import com.talrarex.database.ActivatedTimeTable;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.ProcessTypesTable;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.PositionalParametersQuery;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.language.LanguageUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class CoreTools {
	private static Logger log = Logger.getLogger(CoreTools.class);

	/**
	 * Returns null when no row has this fileid and throws NonUniqueResultException when several
	 * do. Otherwise it returns one DocumentData that carries an IndexData for each index of the
	 * class, in indexOrderId order, with every value turned into a string.
	 */
	public static DocumentData GetDocumentByFileId(String sDocClassId, String sFileId) {
		log.debug("GetDocumentByFileId:" + sDocClassId + "," + sFileId);
		DocumentData documentData = null;

		// For docClassId "7" and index id 12, the table is pm_idx0007 and the column is idx00012.
		String sColumnNamePrefix = "idx000";
		String sIndecesTable = "pm_idx000" + sDocClassId;

		// The full timestamp format is used only for the expiration date. Date indexes are shown
		// with the date-only format.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdfsmall = new SimpleDateFormat("yyyy-MM-dd");
	
		ArrayList alIndecies;
	    
	    	// The index definitions are used twice: first to type the query's scalar columns and
	    	// then to read the values back. Both loops walk the same list, so their order matches.
	    	alIndecies = GetAllIndecies(sDocClassId);
		
	    	// The row id is selected a second time under the alias idxid so it can be registered
	    	// as a scalar of its own. The fileid is written into the SQL text as a quoted literal.
	    	String sQuerry = "select "+sIndecesTable+".id as idxid, "+sIndecesTable+".* from "+sIndecesTable+" where fileid = '" + sFileId + "'";
	    	
	    	// The fixed columns get fixed Hibernate types here. The loop below adds one scalar per
	    	// index column, using that index's configured type.
	    	Map<String, Type> scalars = new HashMap<String, Type>();
	    	scalars.put("idxid", StandardBasicTypes.LONG);
	    	scalars.put("fileid", StandardBasicTypes.LONG);
	    	scalars.put("expiretion_date", StandardBasicTypes.TIMESTAMP);
	    	scalars.put("expired", StandardBasicTypes.INTEGER);	    	
	    	
		for (int i = 0; i < alIndecies.size(); i++) {
			IndexTable indexTable = (IndexTable) alIndecies.get(i);

			String sName = indexTable.getId().toString();
			String sType = indexTable.getIndexType();
			// A null type stops the loop, so the indexes after it also get no scalar.
			if (sName == null || sType == null)
				break;
			
			// Type names are compared without regard to case. string and list map to STRING, float
			// to DOUBLE, integer to LONG and date to TIMESTAMP. An index of any other type gets no
			// scalar.
			if (sType.compareToIgnoreCase("string") == 0 
			|| sType.compareToIgnoreCase("list") == 0)
				scalars.put(sColumnNamePrefix+sName, StandardBasicTypes.STRING);
			else if (sType.compareToIgnoreCase("float") == 0) 
				scalars.put(sColumnNamePrefix+sName, StandardBasicTypes.DOUBLE);			
			else if (sType.compareToIgnoreCase("integer") == 0) 
				scalars.put(sColumnNamePrefix+sName, StandardBasicTypes.LONG);
			else if (sType.compareToIgnoreCase("date") == 0) 
				scalars.put(sColumnNamePrefix+sName, StandardBasicTypes.TIMESTAMP);
	
		}
	    
		SimpleQuery simpleQuery = new SimpleQuery(sQuerry, scalars);
		List<Map<String,Object>> resultList = simpleQuery.list(-1,-1);
		
		// Exactly one row is expected per file, so more than one is reported as an error rather
		// than picking one.
		if(resultList.size() > 1) {
			 throw new NonUniqueResultException( resultList.size() );
		}
		if(resultList.size() < 1) {
			return null;
		}
		
		Map<String,Object> resultRow = resultList.get(0);
		
		// These casts unbox the LONG and INTEGER scalars registered above, so idxid, fileid and
		// expired must not be null in the row.
		long id = (long)resultRow.get("idxid");
		long fileId = (long)resultRow.get("fileid");
		Date expiretionDate = (Date)resultRow.get("expiretion_date");

		int expired = (int) resultRow.get("expired");
		
		// A missing expiration date becomes an empty string, not null.
		String sExpiretionDate = expiretionDate!=null ? sdf.format(expiretionDate) : "";
		
		documentData = new DocumentData(id, fileId, sExpiretionDate, "", expired);
		documentData.setLDocClassId(Long.valueOf(sDocClassId));
		
		// Each value is cast to the Java type that matches the scalar registered for it. For
		// example, a float index holding 2.5 gives "2.5", and a date index gives its yyyy-MM-dd
		// form. A null value, or an index of an unknown type, gives "".
		for (int i = 0; i < alIndecies.size(); i++) {
			IndexTable indexTable = (IndexTable) alIndecies.get(i);

			String sName = indexTable.getId().toString();
			String sType = indexTable.getIndexType();
			String sValue = "";

			if (sName == null || sType == null)
				break;
						
			Object value = resultRow.get(sColumnNamePrefix+sName);
			
			if (sType.compareToIgnoreCase("string") == 0 
			|| sType.compareToIgnoreCase("list") == 0)
				sValue = value!=null ? (String) value : "";
			else if (sType.compareToIgnoreCase("float") == 0) 
				sValue = value!=null ? ((Double) value).toString() : "";			
			else if (sType.compareToIgnoreCase("integer") == 0) 
				sValue = value!=null ? ((Long) value).toString() : "";
			else if (sType.compareToIgnoreCase("date") == 0) 
				sValue = value!=null ? sdfsmall.format((Date) value) : "";
			
			// The IndexData is keyed by the numeric index id and carries the index's display name.
			IndexData indexData = new IndexData(new Long(sName), sValue);
				indexData.setName(indexTable.getIndexName());
					documentData.getAlIndecies().add(indexData);
		}
			
		
		return documentData;
	}

	/**
	 * Loads the IndexTable rows of one document class, ordered by indexOrderId, inside a
	 * transaction of its own. It returns null when docClassId is null, because no query runs, and
	 * also when any exception occurs, after rolling back.
	 */
	public static ArrayList GetAllIndecies(String docClassId) {
		log.trace("******************** GetAllIndecies( String docClassId ) ********************");
		
		Session session = null;
		Transaction tx = null;
		try {
			List<IndexTable> records = null;
			if (docClassId != null)
			{
				// docClassId is placed into the HQL text as a quoted literal.
				String sQuerry = "select z from IndexTable as z where docclassId = '" + docClassId + "' order by indexOrderId";
				log.debug("sQuerry: " + sQuerry);
				session = HibernateUtil.getSession();
				tx = session.beginTransaction();
				records = (List<IndexTable>)session.createQuery(sQuerry).list();
	
				session.flush();
				tx.commit();
			}

			return (ArrayList) records;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
			return null;
		}

	}

	/*
	 * Metoda zwraca mape ktora reprezentuje mapowanie zapisane w akcji
	 * przychodzacej z dokumentu do procesu. Format mapowania:
	 * "na_names_xml=docClass_xml&dsf=s&xml2.xml.imie1=xml2imie"
	 */
	public static HashMap<String, String> getReverseMappingForAction(String sValues) {
		// The string is split on "&" and each pair on "=". For "a=b&c&d=e=f" the result is {a=b,
		// d=e}: "c" has no "=" and is dropped, and only the first two parts of "d=e=f" are kept. A
		// repeated key keeps its last value, and null or empty input gives an empty map.
		HashMap<String, String> map = new HashMap<String, String>();

		if (!StringUtils.isEmpty(sValues)) {

			String[] sSets = sValues.split("&");

			for (int i = 0; i < sSets.length; i++) {
				String[] sSet = sSets[i].split("=");
				if (sSet.length > 1)
					map.put(sSet[0], sSet[1]);
			}
		}

		return map;
	}
	
	/**
	 * Builds one UPDATE that sets a column "idx000"+key for each map key, where each key must be a
	 * numeric index id, for the row whose id is sDocumentId. It then runs the UPDATE on a new JDBC
	 * connection. String-like values are bound as parameters, while numbers and dates are written
	 * into the SQL as literals. It returns false on a bad numeric value, before any database
	 * access, and on any SQL error.
	 */
	public static boolean UpdateIndeciesToDB(HashMap<String, Object> hmIndecies, String sDocClassId, String sDocumentId) {
		
		String sQuerry = "";
		String sIndecesTable = "pm_idx000" + sDocClassId;
		
		log.debug("hmIndecies.keySet():"+hmIndecies.keySet().size());
		
		// deklaracja formatow daty
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
		
		sQuerry = "UPDATE " + sIndecesTable + "  ";
		
		List<String> stringParameters = new ArrayList<String>();
		
		// Columns and the stringParameters list are filled in the same key order, so the "?"
		// placeholders line up with setString positions 1 to n.
		Object[] aObj = hmIndecies.keySet().toArray();
		for (int y = 0; y < aObj.length ; y++)
		{
			String sVariableName = (String)aObj[y];
			
			// The first assignment is preceded by SET and each later one by a comma.
			if(y == 0)
				sQuerry += " SET  ";
			else
				sQuerry += " , ";
			
			Object objValue = hmIndecies.get(aObj[y]); 
			
			String sVariableValue = "";
			
			// Each value is first turned into text. Double, Float and Long use toString, and a
			// Date is formatted as yyyy-MM-dd HH:mm:ss. A Boolean leaves the text empty, and any
			// other object is cast to String.
			if(objValue instanceof Double)
			{
				log.debug("double");
				sVariableValue = ((Double)objValue).toString();
				if(sVariableValue!=null)
					sVariableValue = sVariableValue.replaceAll(",", ".");
			}
			else if(objValue instanceof Float)
			{
				log.debug("float");
				sVariableValue = ((Float)objValue).toString();
				if(sVariableValue!=null)
					sVariableValue = sVariableValue.replaceAll(",", ".");
			}
			else if(objValue instanceof Long)
			{
				log.debug("Long");
				sVariableValue = ((Long)objValue).toString();
			}
			else if(objValue instanceof Boolean)
			{
				log.debug("bool");
			}
			else if(objValue instanceof Date)
			{
				log.debug("Date1");
				Date dt = (Date) objValue;
				log.debug(dt.toLocaleString());
				sVariableValue = sdf.format(new Date(dt.getTime()));				
			}
			else
			{
				log.debug("string");
				sVariableValue = (String)objValue; 
			}
			
			// getIndex parses the key with new Long, so a key that is not a number, or has no
			// IndexTable row, gets null and is logged.
			IndexTable idx = getIndex(sVariableName);
			
			if(idx==null)
			{
				log.error("Index o nazwie "+sVariableName+" nie istnieje! Spradz konfiguracje systemu!");
			}
			else
			{
				// For date indexes, backslashes and dots become dashes before splitting. A value
				// of the form dd.mm.yyyy is reordered to yyyy-mm-dd. Three parts whose last part
				// is not four characters long are kept unchanged; a formatted Date such as
				// "yyyy-MM-dd HH:mm:ss" splits into "yyyy", "MM" and "dd HH:mm:ss" and stays as it
				// is. Any other number of parts writes null.
				if(idx!=null && idx.getIndexType().compareToIgnoreCase("date")==0)
				{                                                                      
					if(sVariableValue==null) sVariableValue = "";

					sVariableValue = sVariableValue.replaceAll("[\\\\]", "-");
					sVariableValue = sVariableValue.replaceAll("[.]", "-");

					String[] sTempDate = sVariableValue.split("[-]");           
                                
					if(sTempDate.length==3)                                         
					{                                                               
						if(sTempDate[2].length()==4)                                
						{                                                           
							sVariableValue = sTempDate[2]+"-"+sTempDate[1]+"-"+sTempDate[0]; 
						}                                                           
					}                                                               
					else                                                            
						sVariableValue = "";                                        
                                
					log.debug("date string:"+sVariableName+"type:"+idx.getIndexType());
					
					// Single quotes inside the value are doubled so they stay part of the SQL
					// string literal.
					if(sVariableValue != null  && sVariableValue.compareToIgnoreCase("")!=0)
						sQuerry += "idx000"+sVariableName+" = '" + sVariableValue.replace("'", "''") + "' ";
					else
						sQuerry += "idx000"+sVariableName+" = null ";
				}
				else if(idx.getIndexType().compareToIgnoreCase("float")==0 || idx.getIndexType().compareToIgnoreCase("integer")==0)
				{
					if(sVariableValue!=null) sVariableValue= sVariableValue.replaceAll(",", ".");
					if(sVariableValue != null  && sVariableValue.compareToIgnoreCase("")!=0)
					{
						String sNumericValue;
						try {
							sNumericValue = toNumericLiteral(sVariableValue);
						} catch (NumberFormatException nfe) {
							log.error(nfe.getMessage(), nfe);
							return false;
						}
						sQuerry += "idx000"+sVariableName+" = " + sNumericValue + " ";
					}
					else
						sQuerry += "idx000"+sVariableName+" = 0 ";
				}
				else
				{
					// Every other type, including string, list and unknown types, is bound later
					// with setString in the order collected here.
					sQuerry += "idx000"+sVariableName+" = ? ";
					stringParameters.add(sVariableValue);
				}
				
				log.debug("sVariableName:"+sVariableName);			
			} 
									
		}
		// The document id goes into the WHERE clause as a quoted literal, not as a parameter.
		sQuerry += " WHERE id = '" + sDocumentId + "'";

		log.debug(sQuerry);

		
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = DBUtils.connectToDB();
			statement = connection.prepareStatement(sQuerry);
			
			for(int i = 0; i < stringParameters.size(); i++) {
				statement.setString(i+1, stringParameters.get(i));
			}
			
			statement.executeUpdate();
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			// The statement is closed before the connection is handed back to DBUtils, and a
			// failure to close is only logged.
			if(statement!=null)
			try{ statement.close(); }
			catch (SQLException sqle) { log.error(sqle.getMessage(), sqle); }
			DBUtils.closeConnection(connection);
		}
		
	}
	
	/**
	 * Loads an IndexTable by primary key in its own transaction. The id must parse as a long;
	 * otherwise the NumberFormatException is caught and logged, and null is returned. Null is also
	 * returned when no row has that key.
	 */
	public static IndexTable getIndex(String id) {
		log.trace("******************** getIndex( String id ) ********************");
		
		IndexTable indexTable = null;		
		
		Session session = null;
		Transaction tx = null;
		try {
							
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			indexTable = (IndexTable) session.get(IndexTable.class, new Long(id));

			session.flush();
			tx.commit();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		
		return indexTable;
	}
	
	/**
	 * Returns every ActionTable row of the document class, or null after rolling back if the query
	 * fails. docClassId is placed into the HQL text as a quoted literal.
	 */
	public static ArrayList<ActionTable> GetAllActions(String docClassId) {
		Session session = null;
		Transaction tx = null;
		try {
			String sQuerry = "select z from ActionTable as z where docclassId = '" + docClassId + "'";
			log.debug("sQuerry: " + sQuerry);
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			ArrayList<ActionTable> records = (ArrayList<ActionTable>)session.createQuery(sQuerry).list();
			session.flush();
			tx.commit();
			return records;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
			return null;
		}
	}
	
	/**
	 * Delegates the lookup, including any translation through the I18Nxpdl argument, to
	 * LanguageUtils.
	 */
	public static String getProcessName(I18Nxpdl xpdl, String processName, String processDefId) {
		return LanguageUtils.getProcessName( xpdl, processName, processDefId );
	}
			
	/**
	 * Funkcja zwraca pełną nazwę użytkownika.
	 * @param sUserName identyfikator użytkownika
	 * @return zwraca pełną nazwę użytkownika
	 */
	public static String GetRealUserName(String sUserName)
	{
		String sRet = "";
		try
		{
			// If the lookup throws, the method falls back to the user id it was given, so the
			// result is never the empty initial value unless the lookup itself returns that.
			sRet = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(sUserName);
		}
		catch(Exception ex)
		{
			log.warn("B\u0142\u0105d pobierania pe\u0142nej nazwy u\u017cytkownika:"+ex.getMessage());
			sRet = sUserName;
		}
		
		return sRet; 
	}
	
	/**
	 * Funkcja parsuje String do odpowiedniego typu.
	 * @param stringToParse Parsowany string
	 * @param cType Typ, do którego chcemy sparsować string 
	 * @return Zwraca obiekt typu cType bądź null dla nieobsługiwanego typu
	 * @throws NumberFormatException 
	 * @throws NullPointerException 
	 */
	public final static Object parseStringToObject( String stringToParse, Class<?> cType ) throws NumberFormatException, NullPointerException {
		// Returns stringToParse unchanged for String, so a null string yields null only for this
		// type.
		if(cType.equals(String.class)) {
			return stringToParse;
		} else if (cType.equals(Long.class) || cType.equals(long.class)) {
			// Spaces are removed before numeric parsing, so "1 000" parses as 1000. For Double and
			// Float a comma is also accepted as the decimal separator, so "1,5" gives 1.5. A null
			// string makes replaceAll throw NullPointerException for the numeric types.
			stringToParse = stringToParse.replaceAll(" ", "");
			return Long.parseLong( stringToParse );
		} else if (cType.equals(Integer.class)  || cType.equals(int.class)) {
			stringToParse = stringToParse.replaceAll(" ", "");
			return Integer.parseInt( stringToParse );
		} else if (cType.equals(Double.class)  || cType.equals(double.class)) {
			stringToParse = stringToParse.replaceAll(",", ".").replaceAll(" ", "");
			return Double.parseDouble( stringToParse );
		} else if (cType.equals(Float.class)  || cType.equals(float.class)) {
			stringToParse = stringToParse.replaceAll(",", ".").replaceAll(" ", "");
			return Float.parseFloat( stringToParse );
		} else if (cType.equals(Short.class)  || cType.equals(short.class)) {
			stringToParse = stringToParse.replaceAll(" ", "");
			return Short.parseShort( stringToParse );
		} else if (cType.equals(Byte.class)  || cType.equals(byte.class)) {
			stringToParse = stringToParse.replaceAll(" ", "");
			return Byte.parseByte( stringToParse );
		} else if (cType.equals(Boolean.class) || cType.equals(boolean.class)) {
			// Boolean.parseBoolean never throws: only "true", in any case, gives true, and null or
			// any other text gives false.
			return Boolean.parseBoolean( stringToParse );
		}
		
		return null;
	} 
	/**
	 * Funkcja sprawdza czy zadany String jest parsowalny do podanego typu
	 * @param sTest Parsowany String
	 * @param cType Oczekiwany typ 
	 * @return Zwraca true jeśli String sTest można parsować do typu cType, w przeciwnym wypadku false. 
	 * @throws NullPointerException 
	 */
	public final static boolean isParseableToType(String sTest, Class<?> cType) throws NullPointerException {
		// Unlike parseStringToObject, no spaces are removed and no commas are replaced, so "1 000"
		// and "1,5" are reported as not parseable even though parseStringToObject accepts them.
		if ((cType.equals(Long.class) || cType.equals(long.class))) {
			try {
				Long.parseLong(sTest);
				return true;
			} catch (NumberFormatException nfe) {
				return false;
			}
		} else if (cType.equals(Integer.class) || cType.equals(int.class)) {
			try {
				Integer.parseInt(sTest);
				return true;
			} catch (NumberFormatException nfe) {
				return false;
			}
		} else if (cType.equals(Double.class) || cType.equals(double.class)) {
			try {
				// Double.parseDouble and Float.parseFloat throw NullPointerException for null, and
				// that exception propagates. The integer parsers throw NumberFormatException
				// instead, which gives false.
				Double.parseDouble(sTest);
				return true;
			} catch (NumberFormatException nfe) {
				return false;
			}
		} else if (cType.equals(Float.class) || cType.equals(float.class)) {
			try {
				Float.parseFloat(sTest);
				return true;
			} catch (NumberFormatException nfe) {
				return false;
			}
		} else if (cType.equals(Short.class) || cType.equals(short.class)) {
			try {
				Short.parseShort(sTest);
				return true;
			} catch (NumberFormatException nfe) {
				return false;
			}
		} else if (cType.equals(Byte.class) || cType.equals(byte.class)) {
			try {
				Byte.parseByte(sTest);
				return true;
			} catch (NumberFormatException nfe) {
				return false;
			}
		} else if (cType.equals(Boolean.class) || cType.equals(boolean.class) || cType.equals(String.class)) {
			// Boolean and String always report true, because any text converts to them. Types not
			// listed report false.
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Runs the transactional overload in a Shark transaction of its own and commits it. Any
	 * Throwable empties the Shark caches, rolls back and leads to false. In every case the locked
	 * processes are unlocked and the transaction is released, each step in its own try so one
	 * failure does not skip the next.
	 */
	public static boolean SetDefaultVariablesForCreateProcess(
			String sUserName, WfProcess proc, String sProcDefId, org.enhydra.shark.xpdl.elements.Package pack) {
		boolean bRet = false;
		
		SharkTransaction sharkTransaction = null;
		try {
			
			sharkTransaction = Shark.getInstance().createTransaction();

			boolean bSet = SetDefaultVariablesForCreateProcess(sharkTransaction, sUserName, proc, sProcDefId, pack);

			sharkTransaction.commit();
			// bRet is set only after the commit succeeds, so a failed commit returns false even
			// when the variables were set.
			bRet = bSet;
		} catch (Throwable e) {
			log.error(e.getMessage(), e);

			try {
				// emptying caches
				Shark.getInstance().emptyCaches(sharkTransaction);
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}

			try {
				sharkTransaction.rollback();
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
		} finally {
			try {
				Shark.getInstance().unlockProcesses(sharkTransaction);
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
			try {
				sharkTransaction.release();
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
		}

		return bRet;
		
	}
	/**
	 * Makes up to five attempts; the try/catch below is the whole loop body. Each attempt rebuilds
	 * the process context: it sets Initiator and ProccessId, resolves keyword initial values for
	 * every variable of the definition, writes the context back, then names the process from the
	 * PROCESS_NAME_MASK extended attribute. The first attempt that gets through breaks out and
	 * returns true. An exception escaping to the outer catch starts the next attempt, and a fifth
	 * failure returns false.
	 */
	public static boolean SetDefaultVariablesForCreateProcess(SharkTransaction st,
			String sUserName, WfProcess proc, String sProcDefId, org.enhydra.shark.xpdl.elements.Package pack)
	{
		for (int i = 0; i<5;i++)
		try{
			log.debug("SetDefaultVariablesForCreateProcess for:"+i+" procsess:"+proc.key(st));
			Map processContextMap = proc.process_context(st);
			// The map is cleared so the context written back holds only the entries this method
			// puts in. The key checks below call process_context again instead of reading this
			// map.
			processContextMap.clear();
			
			
			// ustalamy inicjatora
			try
			{
				Map tempProcessContextMap = proc.process_context(st);
				// Initiator is set only when the process context already has that key.
				if(tempProcessContextMap.containsKey("Initiator") == true)
				{
					Object c = processContextMap.get( "Initiator" );
					c = sUserName;
					processContextMap.put("Initiator", c);
				}
				else
					log.debug("Zmienna initiator nie zosta\u0142a ustawiona gdy\u017c nie ma jej w definicji procesu.");
			}
			catch(Exception ex)
			{
				log.debug("Zmienna initiator nie zosta\u0142a ustawiona gdy\u017c nie ma jej w definicji procesu." , ex);
			}
			
			try
			{
				Map tempProcessContextMap = proc.process_context(st);
				// The key is spelled ProccessId, as it is looked up in the context; it receives
				// the process key.
				if(tempProcessContextMap.containsKey("ProccessId") == true)
				{
					Object c = processContextMap.get( "ProccessId" );
					c = proc.key(st);
					processContextMap.put("ProccessId", c);
				}
				else
					log.debug("Zmienna ProccessId nie zosta\u0142a ustawiona gdy\u017c nie ma jej w definicji procesu.");
			}
			catch(Exception ex)
			{
				log.debug("Zmienna ProccessId nie zosta\u0142a ustawiona gdy\u017c nie ma jej w definicji procesu." , ex);
			}
				
					
			
			// If the package has no definition with this id, the failure lands in the outer catch
			// and counts as a failed attempt.
			WorkflowProcess wp = pack.getWorkflowProcess(sProcDefId);
			int iVarSetLength = wp.getAllVariables().size();
			
			try
			{	
				Map tempProcessContextMap = proc.process_context(st);
				
				for( int y = 0; y < iVarSetLength; y++ )
				{
					// The variable names are taken from the key set of the definition's variable
					// map, converted to an array again on every iteration.
					String sVariableName = (String)(wp.getAllVariables().keySet().toArray())[y];
					
					DataField dataField = wp.getDataField(sVariableName);
					if(dataField != null)
					{
						String sInitialValue = dataField.getInitialValue();
						
						log.debug("sInitialValue: "+ sInitialValue);
						
						//Stringi - slowa kluczowe
						// <INITIATOR> - id inicjatora
						// <INITIATORFULLNAME> - pelna nazwa inicjatora
						// <CURRENTDATE> - biezaca data
						// <CURRENTTIME> - biezacy czas
						// <RRRR> - rok (4 cyfry)
						// <RR> - rok (2 cyfry)
						// <MM> - miesiac
						// <DD> - dzien
						// <N...N> - numer z sekwencji, uzupelniany zerami do liczby znakow N
						
						Object c = tempProcessContextMap.get( sVariableName );
						// sValue starts as the variable's current context value only when that
						// value is a String. Otherwise it is "", and the substitutions below work
						// on "".
						String sValue = "";
						if(c instanceof String)
							sValue = (String)c;
						
						
						// <INITIATOR>, <CURRENTDATE> and <CURRENTTIME> are compared with the whole
						// initial value and replace the value outright. <CURRENTTIME> is compared
						// with case, the others without. <INITIATORFULLNAME> is compared with the
						// current context value, not the initial value.
						if(sInitialValue.compareToIgnoreCase("<INITIATOR>") == 0)
							c = sUserName;
						
						if(sValue.compareToIgnoreCase("<INITIATORFULLNAME>") == 0)
							c = GetRealUserName(sUserName);
						
						if(sInitialValue.compareToIgnoreCase("<CURRENTDATE>") == 0)
						{
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							String sDate = sdf.format(new Date());
							c = sDate;
						}
						
						if(sInitialValue.compareTo("<CURRENTTIME>") == 0)
						{
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							String sDate = sdf.format(new Date());
							c = sDate;							
						}
						
						// The date parts are replaced inside the current value, so the tokens must
						// be present there. For example "DOC/<RRRR>/<MM>" becomes "DOC/" plus the
						// four-digit year, "/" and the two-digit month. "<RRRR>" does not contain
						// "<RR>", so the two branches do not overlap.
						if(sInitialValue.contains("<RRRR>"))
						{
							String sDate = (new Date().getYear() + 1900)+"";
							sValue = sValue.replaceAll("(<RRRR>)", sDate);
							c = sValue;
							log.info("sValue:"+sValue);
						}
						
						if(sInitialValue.contains("<RR>"))
						{
							SimpleDateFormat sdf = new SimpleDateFormat("yy");
							String sDate = sdf.format(new Date());
							sValue = sValue.replaceAll("(<RR>)", sDate);
							c = sValue;
							log.info("sValue: "+sValue);							
						}
						
						if(sInitialValue.contains("<MM>"))
						{
								SimpleDateFormat sdf = new SimpleDateFormat("MM");
								String sDate = sdf.format(new Date());
								sValue = sValue.replaceAll("(<MM>)", sDate);
								c = sValue;
								log.info("sValue:"+sValue);							
						}
						
						if(sInitialValue.contains("<DD>"))
						{
								SimpleDateFormat sdf = new SimpleDateFormat("dd");
								String sDate = sdf.format(new Date());
								sValue =  sValue.replaceAll("(<DD>)", sDate);
								c = sValue;
								log.info("sValue:"+sValue);							
						}
						
						if( sInitialValue.matches(".*<N+>.*") )
						{
							log.debug( "sInitialValue: "+sInitialValue );
							String sSequencer;
							
							// The sequence is named seq_<procDefId>_<variable>. It gets a _<year>
							// suffix when the mask has a year token, so each year counts in a
							// sequence of its own.
							sSequencer = "seq_"+ sProcDefId + "_" + sVariableName;
							if(sInitialValue.contains("<RR>") || sInitialValue.contains("<RRRR>"))
								sSequencer += "_" + Calendar.getInstance().get(Calendar.YEAR);
							
							long lValue 	=  SequenceUtils.getNextSequenceValue(sSequencer);
							// The value returned by getNextSequenceValue is incremented once more
							// before it is used.
							lValue++;
							// c may already hold the result of the date substitutions above, so
							// the number is inserted into that text.
							sValue = (String)c;
							
							log.info("sValue:"+sValue);
							
							//Obliczamy ile musimy wrzucic zer do stringa
							int iStartPos = sInitialValue.indexOf("<N");
							int iEndPos = sInitialValue.indexOf("N>");
							String sNumber = lValue + "";
							
							int iNumLen = sNumber.length();
							
							for(int g = 0; g <= iEndPos - iStartPos - iNumLen - 1; g++)
								sNumber = "0"+sNumber;
							
							// Every run of <N...N> is replaced with the same padded number.
							sValue = sValue.replaceAll("(<[N]+>)", sNumber);
							c = sValue;
							
							log.info("sValue: "+sValue);
						}
						
						// Every defined variable with a non-null result is put back. Variables
						// without a keyword therefore keep their current value instead of staying
						// cleared.
						if(c != null)
							processContextMap.put( sVariableName, c );
					}
				}
			}
			catch(Exception ex)
			{
				// A failure in keyword resolution is only logged, and the context is still written
				// with the entries collected so far.
				log.error(ex.getMessage(), ex);
			}		
		 
			SharkFunctions.SetProcessContext(st, proc, processContextMap);
			log.debug("SetProcessContext OK");
			
			String procName = "";
			try{
				// A missing PROCESS_NAME_MASK attribute, or a mask without "_", throws here and is
				// caught below, so the process keeps its name.
				procName = wp.getExtendedAttributes().getFirstExtendedAttributeForName("PROCESS_NAME_MASK").getVValue();
				
				log.debug("maskName:"+procName);
				
				String sVersion = proc.manager(st).version(st);
				
				//Wygeneruj ID procesu
				String sSequencer = sProcDefId + "_" + sVersion;
				// The counter sequence is named after the definition id and the manager version,
				// so each version numbers its processes separately. The value is incremented once
				// before use.
				long lProcCnt =  SequenceUtils.nextValue(sSequencer, 0, 1);
			
				lProcCnt++;
				Integer iProcCnt = new Integer(lProcCnt+"");
				
				log.debug("ok21a");
								
				// Only the text between the first and second "_" of the mask is used; procName is
				// replaced below.
				String[] sTemp = procName.split("_");
				
				procName = sTemp[0];
				log.debug("ok23");
				
				
				procName += "";
				log.debug("procName:"+procName);
				//Poprzez wyliczenie skokow utworzymy maske nazwy i podmienimy tutaj, reprezentuje
				//ilosc cyfr ktora jest potrzebna w wynikowym stringu. Konczymy procName numerem
				int iPos = sTemp[1].indexOf("#",0);
				int iLastPos = sTemp[1].lastIndexOf("#");
				String sNumber = iProcCnt.toString();
				int iNumLen = sNumber.length();
				for(int g = 0; g <= iLastPos - iPos - iNumLen; g++)
					sNumber = "0"+sNumber;
				sTemp[1] = sTemp[1].replaceAll("[#]+", sNumber);
				
				//Podmianka dla wersji (jesli oczywiscie wersja zostala w mask name zdefiniowana w
				//postaci: ...#...#...#...#...#...#[VER]...)
				sTemp[1] = sTemp[1].replaceAll("[V][E][R]", sVersion);
				
				procName = "process_name_mask "+sTemp[1].trim();
				
				proc.set_name(st, procName);
			}
			catch(Exception ex){log.error("",ex);}
		log.debug("SetDefaultVariablesForCreateProcess OK for:"+i+" procsess:"+proc.key(st));
		break;
		}
		catch(Exception ex)
		{
			log.error("Exception in SetDefaultVariablesForCreateProcess:"+ex.getLocalizedMessage(), ex);
			// i is zero-based, so i >= 4 means the fifth attempt has failed.
			if(i>= 4)
			{
				return false;
			}
			
			log.error("Tring again", ex);
		}
		return true;
	}
	
	
	
	/**
	 * Runs the activity overload in a Shark transaction of its own and commits it. On any
	 * Throwable it empties the caches, rolls back and rethrows, wrapping anything that is not a
	 * RootException in one. ClearSharkTransaction runs in every case.
	 */
	public static boolean SaveVariableValuesToDB(HttpServletRequest request, WfActivity currentActivity, Map processContextMap) throws Exception
	{
		SharkTransaction st = Shark.getInstance().createTransaction();

		boolean bRet = false;
		try {
			bRet = SaveVariableValuesToDB(st, request, currentActivity, processContextMap);
			st.commit();

		} catch (Throwable t) {
			Shark.getInstance().emptyCaches(st);
			st.rollback();

			if (t instanceof RootException)
				throw (RootException) t;
			else
				throw new RootException(t);
		} finally {
			SharkFunctions.ClearSharkTransaction(st);
		}

		return bRet;
	}
	
	/**
	 * Removes a process's row from its definition's pm idx table (the row SaveVariableValuesToDB writes),
	 * when creating the process failed after it was written.
	 */
	public static void rollbackPmIdxData(String processId, String pmIdxTable) {
		Connection connection = null;
		try {
			connection = DBUtils.connectToDB();
			// The table name is placed into the SQL text, and the process id is bound. Every row
			// of the process is deleted, including the extra rows written for semicolon-split
			// values. Only an SQLException is turned into IllegalStateException.
			try (PreparedStatement ps = connection.prepareStatement("delete from " + pmIdxTable + " where processId = ?")) {
				ps.setString(1, processId);
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot remove process " + processId + " from " + pmIdxTable, e);
		} finally {
			DBUtils.closeConnection(connection);
		}
	}

	/**
	 * Returns the index table name registered for a process type. When no row matches, it
	 * registers "pm_idx_" plus the id and returns that name, so "orders" gives pm_idx_orders. With
	 * several matches the first is used. The query failing leaves records null and raises
	 * IllegalStateException.
	 */
	public static String GetProcessTypesTable( String sProcId ) {
		log.trace("******************** GetProcessTypesTable( String sProcId ) ********************");
		List<ProcessTypesTable> records = null;
		Session session = null;
		Transaction tx = null;
		try {	
			String sQuerry = "select z from ProcessTypesTable as z where SProcessTypeName = :processTypeName";
			log.debug("sQuerry: " + sQuerry);
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			records = (List<ProcessTypesTable>)session.createQuery( sQuerry ).setParameter("processTypeName", sProcId).list();
			session.flush();
			tx.commit();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		
		ProcessTypesTable procesType = null;
		if(records == null)
			throw new IllegalStateException("Cannot read process type " + sProcId);
		if(records.size()>0)
			procesType = records.get(0);
		
		String sProcessTypeTable = "";
		if(procesType!=null)
		{
			sProcessTypeTable = procesType.getSProcessIndecesTable();
		}
		else
		{
			// If registering the default name fails, the error is only logged inside
			// SaveProcessTapesTable, and the default name is still returned.
			CoreTools.SaveProcessTapesTable(sProcId);
			sProcessTypeTable = "pm_idx_"+sProcId;
		}
		
		return sProcessTypeTable;
	}
	
	/**
	 * Saves a ProcessTypesTable row that maps the type name to "pm_idx_" plus the name. Errors are
	 * logged after a rollback and are not rethrown.
	 */
	private static void SaveProcessTapesTable(String processTypeName) {
		
		log.trace("******************** SaveProcessTapesTable( String processTypeName ) ********************");

		Session session = null;
		Transaction tx = null;
		try {

			ProcessTypesTable processType = new ProcessTypesTable(); 
			processType.setSProcessTypeName(processTypeName);
			processType.setSProcessIndecesTable("pm_idx_"+processTypeName);
			
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();

			session.save(processType);

			session.flush();
			tx.commit();

		} catch (Exception e) {
			log.error(e.getMessage(), e);

			try {
				tx.rollback();
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
			}
		}
		
	}
	
	/**
	 * Copies the process's context variables that are defined in the package's process definition
	 * into rows of the process index table, one column per variable name. It creates the table
	 * first if it does not exist. It returns false only when the package lacks the definition;
	 * otherwise it returns true, also when wfProcess is null. The outer loop body ends in break,
	 * so it runs once.
	 */
	public static boolean SaveVariableValuesToDB(SharkTransaction ti,org.enhydra.shark.xpdl.elements.Package pack, WfProcess wfProcess, Map processContextMap) throws Exception
	{
		for(int p=0;p<5;p++){
		log.debug("SaveVariableValuesToDB for:"+p);
		Connection con = null;
		boolean bRet = false;
		
		//zbadaj czy możesz zrobic zapytanie
		boolean bCanMakeQuerry = false;

		
		if(wfProcess!=null)
		{
			if(processContextMap == null)
				processContextMap = wfProcess.process_context(ti);
		
			String sQuerry = "";
			boolean bProcessExist = false;
			
			String sProcMgrName = wfProcess.manager(ti).name(ti);
			String sProcKey = wfProcess.key(ti);
			
			AdminMisc am = Shark.getInstance().getAdminInterface().getAdminMisc();
			String procId = am.getProcessMgrProcDefId(ti, sProcMgrName);
			
			// The table name comes from ProcessTypesTable through the definition id, not the
			// process key.
			String sIndecesTable = CoreTools.GetProcessTypesTable( procId );
			
			if ( !HibernateUtil.tableExists(sIndecesTable) ) {
				log.debug("tworzymy tabele dla podanego procesu ");
				DBUtils.createIndecesTable(pack, procId, sIndecesTable);
			}
			
			String sName = "";
			
			WorkflowProcess wp = pack.getWorkflowProcess(procId);
			
			log.debug("OK2");
			if(wp == null)
			{
				return false;
			}
			
			sName = wp.getName();
			
			// Ile wartości mamy do zapisania
			wp.getAllVariables().size();
			
			Vector<String> vProcessId = new Vector<String>();
			
			// Collects the ids of the rows that already belong to this process. Row i of the split
			// values below updates the i-th id, in the order the query returns them.
			sQuerry = "Select id, processId from "+sIndecesTable+" where processId = '" + sProcKey + "'";
			
			Connection con2 = null;
			Statement st2 = null;
			try
			{
				con2 = DBUtils.connectToDB();
				if ( !con2.isClosed() )
				{
					st2 = con2.createStatement();
					ResultSet rs = null;
					
					log.debug("Start querry");
					log.debug("Querry: "+sQuerry);
					
					// ExecuteQuery returns null on failure, and rs.next() then throws into the
					// catch below. The result is an empty list of ids, so every row is inserted
					// anew.
					rs = ExecuteQuery(sQuerry, st2);
					
					log.debug("Querry completed");

					while(rs.next())
					{
						bProcessExist = true;
						rs.getString( "processId" );
						long lId = rs.getLong("id");
						vProcessId.add(lId+"");
					}
					log.debug("End Querry");
				}
			}
			catch(Exception eN)
			{
				log.error(eN.getMessage(), eN);
			}
			finally {
				if(st2!=null)
				try{ st2.close(); }
				catch (SQLException sqle) { log.error(sqle.getMessage(), sqle); }
				DBUtils.closeConnection(con2);
			}
			
			// A String value of a non-array field with a ";" is spread over several rows. For
			// A="x;y;z", B="p;q" and C="c", three rows are written: (x,p,c), (y,q,c) and (z,q,c).
			// A shorter list repeats its last part, and other values repeat unchanged. The split
			// keeps trailing empties, so "a;" gives two rows, the second with "".
			HashMap<String, String[]> hmVariable = new HashMap<String, String[]>();
			int iMaxArraySize = 1;
			Object[] aTempObj = processContextMap.keySet().toArray();
			for(int z=0 ; z < aTempObj.length ; z++)
			{
				String sVariableName = (String)aTempObj[z];
				
				DataField dataField = wp.getDataField(sVariableName);
				
				if( dataField != null)
				{
					Object objValue = processContextMap.get(sVariableName);
					if(objValue instanceof String)
					{
						String sTempVal = (String)objValue;
						String[] asTempVal = sTempVal.split(";", -1);
						if(!dataField.getIsArray() && asTempVal.length > 1)
						{
							hmVariable.put( sVariableName, asTempVal );
							if(iMaxArraySize < asTempVal.length)
								iMaxArraySize = asTempVal.length;
						}
					}
				}
			}				
			
			
			for(int i = 0; i< iMaxArraySize; i++)
			{
				List<Object> queryParameters = new ArrayList<Object>(); // parametry zapytania
				
				// Rows past the existing ones are inserted, and the others are updated in place.
				if(i >= vProcessId.size())
				{
					//Jesli jeszcze nie istnieje wpis to najpierw go dodajemy.
					sQuerry = "INSERT INTO " + sIndecesTable+" ( processId ," ;
					
					// Inserts after the first merge the full process context with the given
					// values, the given values winning. The extra row therefore carries every
					// defined variable, and the merged entries are also added to
					// processContextMap.
					if(i!=0)
					{
						
						//Skoro to nie nasz pierwszy INSERT to do zmiennych wstawimy zmienne z poprzedniego inserta.
						HashMap<String, Object> hmAllProcessContextMap = (HashMap<String, Object>)SharkFunctions.GetProcessContext(ti,wfProcess);
						
						hmAllProcessContextMap.putAll(processContextMap);
						
						processContextMap.putAll(hmAllProcessContextMap);
					}					
										
					// The column list and the value list iterate the same key array and skip the
					// same undefined variables, so the columns and the "?" placeholders stay
					// aligned; processId is always the first of each.
					Object[] aObj = processContextMap.keySet().toArray();
					boolean bCanAdd = false;
					for( int y = 0; y < aObj.length ; y++ )
					{
						String sVariableName = (String)aObj[y];
						
						DataField dataField = wp.getDataField(sVariableName);
						
						if( dataField != null)
						{
							if(bCanAdd) sQuerry += ", ";
							sQuerry += sVariableName + " ";
							bCanAdd = true;
						}
					}
					
					sQuerry += ") VALUES (?,";
					queryParameters.add(sProcKey);
					
					bCanAdd = false;
						
					for( int y = 0; y < aObj.length ; y++ )
					{
						String sVariableName = (String)aObj[y];
						
						DataField dataField = wp.getDataField(sVariableName);
						
						if( dataField != null)
						{
							Object objValue = null;
							if(hmVariable.containsKey(sVariableName))
							{
								String[] sVal = hmVariable.get(sVariableName);
								if(sVal.length > i)
									objValue = sVal[i]; 
								else
									objValue = sVal[sVal.length-1]; 
							}
							else
								objValue = processContextMap.get(aObj[y]);
	
							if(bCanAdd) sQuerry += ", ";
							sQuerry += "?";
							queryParameters.add(objValue);
							bCanAdd=true;
							bCanMakeQuerry = true;
						}
					}
					
					sQuerry += ")";
				}
				else
				{
					//Jesli wpis już istnieje to go aktualizujemy.
					sQuerry = "UPDATE " + sIndecesTable +" SET ";
					
					Object[] aObj = processContextMap.keySet().toArray();
					boolean bCanAdd = false;
					for( int y = 0; y < aObj.length ; y++ )
					{
						String sVariableName = (String)aObj[y];
						DataField dataField = wp.getDataField(sVariableName);
						
						if(dataField != null)
						{
							Object objValue = null;
							if(hmVariable.containsKey(sVariableName))
							{
								String[] sVal = hmVariable.get(sVariableName);
								if(sVal.length > i)
									objValue = sVal[i]; 
								else
									objValue = sVal[sVal.length-1]; 
							}
							else
								objValue = processContextMap.get(aObj[y]);
	
							
							if(bCanAdd) sQuerry += " , ";
							sQuerry += sVariableName + "=?";
							queryParameters.add(objValue);
							bCanAdd=true;
							bCanMakeQuerry = true;
						}
					}
					
					// The existing row is matched by both process key and row id.
					sQuerry += " WHERE processId=? AND id=?";
					queryParameters.add(sProcKey);
					queryParameters.add(Long.valueOf(vProcessId.get(i)));
					
				}
				
				// bCanMakeQuerry stays true once any defined variable has been written. When none
				// exists, the statement is only logged and not run.
				if(bCanMakeQuerry)
				{
					PositionalParametersQuery positionalParametersQuery = new PositionalParametersQuery(sQuerry, queryParameters.toArray());
					positionalParametersQuery.executeUpdate();
					bRet = true;
				}else{
					log.warn("Cant make empty querry: " + sQuerry);
				}
			}
			
			//Usuwamy wpisy, które nie są nam już potrzebne.
			for (int j = iMaxArraySize; j < vProcessId.size(); j ++)
			{
				sQuerry = "DELETE FROM " + sIndecesTable;
				sQuerry += " WHERE processId = '" + sProcKey + "' AND id = " + vProcessId.get(j);

				Connection con4 = null;
				Statement st4 = null;
				try
				{
					if(bCanMakeQuerry)
					{
						con4 = DBUtils.connectToDB();
						if ( !con4.isClosed() )
						{
							st4 = con4.createStatement();
							
							log.debug("Start querry");
							log.debug("Querry: "+sQuerry);
							
							st4.execute(sQuerry);
							bRet = true;
							log.debug("End Querry");
						}
					}else{
						log.warn("Cant make empty querry: " + sQuerry);
					}
				}
				catch(Exception eN)
				{
					// A failed delete is only logged and does not stop the other deletes.
					log.error(eN.getMessage(), eN);
					log.debug("End SaveVariableValuesToDB failed.Try once again:"+p);
				}
				finally {
					if(st4!=null)
					try{ st4.close(); }
					catch (SQLException sqle) { log.error(sqle.getMessage(), sqle); }
					DBUtils.closeConnection(con4);
				log.debug("End SaveVariableValuesToDB OK in:"+p);
				}
			}
		}
		log.debug("End SaveVariableValuesToDB for:"+p);
		break;
		}
	return true;
	}
	
	/**
	 * Works like the package overload but starts from an activity. It reads the context from the
	 * activity, the process key and manager from the activity's container process, and the
	 * definition through SharkFunctions. The package is looked up only when the table must be
	 * created, and extra inserted rows merge the activity context. There is no retry loop, and it
	 * returns true unless the definition is not found.
	 */
	public static boolean SaveVariableValuesToDB(SharkTransaction ti,HttpServletRequest request, WfActivity currentActivity, Map processContextMap) throws Exception
	{
		boolean bRet = false;
		
		//zbadaj czy możesz zrobic zapytanie
		boolean bCanMakeQuerry = false;

		
		if(currentActivity!=null)
		{
			if(processContextMap == null)
				processContextMap = currentActivity.process_context(ti);
		
			String sQuerry = "";
			boolean bProcessExist = false;
			
			String sProcMgrName = currentActivity.container(ti).manager(ti).name(ti);
			String sProcKey = currentActivity.container(ti).key(ti);
			
			AdminMisc am = Shark.getInstance().getAdminInterface().getAdminMisc();
			String procId = am.getProcessMgrProcDefId(ti, sProcMgrName);
			
			String sIndecesTable = CoreTools.GetProcessTypesTable( procId );
			
			if ( !HibernateUtil.tableExists(sIndecesTable) ) {
				log.debug("tworzymy tabele dla podanego procesu.");
				// The package is found by definition id through the package manager, because this
				// overload is not given one.
				org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(procId);
				DBUtils.createIndecesTable(pack, procId, sIndecesTable);
			}
			
			String sName = "";
			
			// The definition is resolved from the running process's key.
			WorkflowProcess wp = SharkFunctions.getWorkflowProcessById(ti, sProcKey);
			
			log.debug("***SaveVariableValuesToDB***");
			log.debug("ProcessId ="+procId);
			if(wp == null)
			{
				return false;
			}
			
			sName = wp.getName();
			
			// Ile wartości mamy do zapisania
			wp.getAllVariables().size();
			
			Vector<String> vProcessId = new Vector<String>();
			
			sQuerry = "Select id, processId from "+sIndecesTable+" where processId = '" + sProcKey + "'";
			
			Connection con = null;
			Statement st = null;
			try
			{
				con = DBUtils.connectToDB();
				if ( !con.isClosed() )
				{
					st = con.createStatement();
					ResultSet rs = null;
					
					log.debug("Start querry");
					log.debug("Querry: "+sQuerry);
					
					rs = ExecuteQuery(sQuerry, st);
					
					log.debug("Querry completed");

					while(rs.next())
					{
						bProcessExist = true;
						long lId = rs.getLong("id");
						vProcessId.add(lId+"");
					}
					log.debug("End Querry");
				}
			}
			catch(Exception eN)
			{
				log.error(eN.getMessage(), eN);
			}
			finally {
				if(st!=null)
				try{ st.close(); }
				catch (SQLException sqle) { log.error(sqle.getMessage(), sqle); }
				DBUtils.closeConnection(con);
			}
			
			HashMap<String, String[]> hmVariable = new HashMap<String, String[]>();
			int iMaxArraySize = 1;
			Object[] aTempObj = processContextMap.keySet().toArray();
			for(int z=0 ; z < aTempObj.length ; z++)
			{
				String sVariableName = (String)aTempObj[z];
				
				DataField dataField = wp.getDataField(sVariableName);
				
				if( dataField != null)
				{
					Object objValue = processContextMap.get(sVariableName);
					if(objValue instanceof String)
					{
						String sTempVal = (String)objValue;
						String[] asTempVal = sTempVal.split(";", -1);
						if(!dataField.getIsArray() && asTempVal.length > 1)
						{
							hmVariable.put( sVariableName, asTempVal );
							if(iMaxArraySize < asTempVal.length)
								iMaxArraySize = asTempVal.length;
						}
					}
				}
			}				
			
			
			for(int i = 0; i< iMaxArraySize; i++)
			{
				List<Object> queryParameters = new ArrayList<Object>(); // parametry zapytania
				
				if(i >= vProcessId.size())
				{
					//Jesli jeszcze nie istnieje wpis to najpierw go dodajemy.
					sQuerry = "INSERT INTO " + sIndecesTable+" ( processId ," ;
					
					if(i!=0)
					{
						
						//Skoro to nie nasz pierwszy INSERT to do zmiennych wstawimy zmienne z poprzedniego inserta.
						HashMap<String, Object> hmAllProcessContextMap = (HashMap<String, Object>)SharkFunctions.GetActivityContext(ti,currentActivity);
						
						hmAllProcessContextMap.putAll(processContextMap);
						
						processContextMap.putAll(hmAllProcessContextMap);
					}					
										
					Object[] aObj = processContextMap.keySet().toArray();
					boolean bCanAdd = false;
					for( int y = 0; y < aObj.length ; y++ )
					{
						String sVariableName = (String)aObj[y];
						
						DataField dataField = wp.getDataField(sVariableName);
						
						if( dataField != null)
						{
							if(bCanAdd) sQuerry += ", ";
							sQuerry += sVariableName + " ";
							bCanAdd = true;
						}
					}
					
					sQuerry += ") VALUES (?,";
					queryParameters.add(sProcKey);
					
					bCanAdd = false;
						
					for( int y = 0; y < aObj.length ; y++ )
					{
						String sVariableName = (String)aObj[y];
						
						
						DataField dataField = wp.getDataField(sVariableName);
						
						if( dataField != null)
						{
							Object objValue = null;
							if(hmVariable.containsKey(sVariableName))
							{
								String[] sVal = hmVariable.get(sVariableName);
								if(sVal.length > i)
									objValue = sVal[i]; 
								else
									objValue = sVal[sVal.length-1]; 
							}
							else
								objValue = processContextMap.get(aObj[y]);
	
							if(bCanAdd) sQuerry += ",";
							sQuerry += "?";
							queryParameters.add(objValue);
							bCanAdd=true;
							bCanMakeQuerry = true;
						}
					}
					
					sQuerry += ")";
				}
				else
				{
					//Jesli wpis już istnieje to go aktualizujemy.
					sQuerry = "UPDATE " + sIndecesTable +" SET ";
					
					Object[] aObj = processContextMap.keySet().toArray();
					boolean bCanAdd = false;
					for( int y = 0; y < aObj.length ; y++ )
					{
						String sVariableName = (String)aObj[y];
						DataField dataField = wp.getDataField(sVariableName);
						
						if(dataField != null)
						{
							Object objValue = null;
							if(hmVariable.containsKey(sVariableName))
							{
								String[] sVal = hmVariable.get(sVariableName);
								if(sVal.length > i)
									objValue = sVal[i]; 
								else
									objValue = sVal[sVal.length-1]; 
							}
							else
								objValue = processContextMap.get(aObj[y]);
	
							
							if(bCanAdd) sQuerry += ",";
							sQuerry += sVariableName + "=?";
							queryParameters.add(objValue);
							bCanAdd=true;
							bCanMakeQuerry = true;
						}
					}
					
					sQuerry += " WHERE processId=? AND id=?";
					queryParameters.add(sProcKey);
					queryParameters.add(Long.valueOf(vProcessId.get(i)));
					
				}

				if(bCanMakeQuerry)
				{
					PositionalParametersQuery positionalParametersQuery = new PositionalParametersQuery(sQuerry, queryParameters.toArray());
					positionalParametersQuery.executeUpdate();
					bRet = true;
				}else{
					log.warn("Cant make empty querry: " + sQuerry);
				}
			}

			//Usuwamy wpisy, które nie są nam już potrzebne.
			for (int j = iMaxArraySize; j < vProcessId.size(); j ++)
			{
				sQuerry = "DELETE FROM " + sIndecesTable;
				sQuerry += " WHERE processId = '" + sProcKey + "' AND id = " + vProcessId.get(j);

				Connection con2 = null;
				Statement st2 = null;
				try
				{
					if(bCanMakeQuerry)
					{
						con2 = DBUtils.connectToDB();
						if ( !con2.isClosed() )
						{
							st2 = con2.createStatement();
							
							log.debug("Start querry");
							log.debug("Querry: "+sQuerry);
							
							st2.execute(sQuerry);
							bRet = true;
							log.debug("End Querry");
						}
					}else{
						log.warn("Cant make empty querry: " + sQuerry);
					}
				}
				catch(Exception eN)
				{
					log.error(eN.getMessage(), eN);
				}
				finally {
					if(st2!=null)
					try{ st2.close(); }
					catch (SQLException sqle) { log.error(sqle.getMessage(), sqle); }
					DBUtils.closeConnection(con2);
				}
			}
		}
		return true;
	}


	/**
	 * BigDecimal accepts plain and exponent forms and toPlainString writes no exponent: "1e3"
	 * gives "1000" and "-0.50" stays "-0.50". Empty or non-numeric text throws
	 * NumberFormatException.
	 */
	private static String toNumericLiteral(String sValue) throws NumberFormatException
	{
		return new BigDecimal(sValue).toPlainString();
	}

	/**
	 * Runs a query and logs its duration in milliseconds. Durations over 3, 5, 10, 30 and 60
	 * seconds are tagged with warning levels 1 to 5, all at debug level; for example 12000 ms logs
	 * level 3. On failure it logs and returns null.
	 */
	private static ResultSet ExecuteQuery(String sQuery, java.sql.Statement statement)
	{
		ResultSet retSet = null;
		
		try
		{
			Date dt = new Date();
			log.debug("Query:"+sQuery);
			retSet = statement.executeQuery(sQuery);
			Date dt2 = new Date();
			
			long lTime = dt2.getTime()-dt.getTime();
			
			log.debug("Execute in:"+(lTime));
			
			
			if(lTime > 3000)
			{
				if(lTime>60000)
				{	
					log.debug("WARNNING 5");
				}
				else if(lTime > 30000)
				{	
					log.debug("WARNNING 4");
				}
				else if(lTime > 10000)
				{	
					log.debug("WARNNING 3");
				}
				else if(lTime > 5000)
				{	
					log.debug("WARNNING 2");
				}
				else if(lTime > 3000)
				{	
					log.debug("WARNNING 1");
				}		
			}
			
		}
		catch(Exception ex)
		{
			log.error("Error in ExecuteQuery:"+ex.getMessage(), ex);
		}
		
		return retSet;
	}
		
	/**
	 * Funkcja zapisze w bazie informacje o czasie zapisu zadania do bazy danych.
	 * @param sActivityId aktywnosc ktora akceptujemy
	 * @param bUpdateExist jesli true to sprawdzi czy istnieje taka rejestracja w bazie i zaktualizuje 
	 * @return true jesli zapis sie powiodl, w przeciwnym wypadku false
	 */
	public static boolean SaveAcceptedTime( String sActivityId, boolean bUpdateExist )
	{
		log.trace ( "********************** SaveAcceptedTime( String sActivityId, boolean bUpdateExist ) ********************");
		
		Session session = null;
		Transaction tx = null;
		try
		{
			boolean check = false;
			
			ActivatedTimeTable activityTime = null;
			
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			
			// Only with bUpdateExist is an existing row looked up, and the first match is reused.
			// Otherwise each call saves a new row, so one activity can have several.
			if(bUpdateExist)
			{
				String sQuerry = "select z from ActivatedTimeTable as z where activityId = :activityId";
				log.debug("sQuerry: " + sQuerry);
				List<ActivatedTimeTable> records = (List<ActivatedTimeTable>)session.createQuery(sQuerry).setParameter("activityId", sActivityId).list();
				
				if(records.size() > 0 )
					activityTime = records.get(0);
			}
			
			if(activityTime == null)
			{
				activityTime = new ActivatedTimeTable();
				activityTime.setActivityId(sActivityId);
				check = true;
			}
			
			Date dt = new Date();
			// The time is stored as epoch milliseconds.
			activityTime.setActivatedtime(dt.getTime());
			
			if(check)
				session.save(activityTime);
			else
				session.update(activityTime);
			
			session.flush();
			tx.commit();
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			try 
			{
				tx.rollback();
			}
			catch(HibernateException he)
			{
				log.error(he.getMessage(), he);
			}
			
			return false;
		}
		return true;
		
	}
	
	/**
	 * Builds one INSERT into the document class's index table. It writes fileid, the expiration
	 * date and an "idx000" column for each map key except fileID. In one JDBC transaction it
	 * deletes the file's existing rows, inserts the new one and commits, then returns the
	 * generated id. Any failure rolls back both steps and rethrows.
	 */
	public static long SaveIndeciesToDB(SharkTransaction sharkTransaction, HashMap<String, Object> hmIndecies, DocClassTable docClassTable, long fileId) throws Exception {
		log.debug("Starting SaveIndeciesToDB.......");

		String expireTime;
		try{
			// A missing expiration date throws inside this try and is written as SQL null.
			// Otherwise it is written as the Timestamp's quoted text.
			Date expirationDate = docClassTable.getExpirationTime();
			Timestamp timestamp = new Timestamp(expirationDate.getTime());
			expireTime = "'" + timestamp.toString() + "'";
		}catch(Exception e){
			expireTime = "null";
		}

		String sIndecesTable = "pm_idx000" + docClassTable.getId();
		
		
		// deklaracja formatow daty
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
		
		String sQuerry = "INSERT INTO " + sIndecesTable+" ( fileid , expiretion_date " ;
		
		Object[] aObj = hmIndecies.keySet().toArray();
		for (int y = 0; y < aObj.length; y++)
		{
			String sVariableName = (String)aObj[y];
			
			// "fileID" is compared with case and skipped in both loops, so the column and value
			// lists stay aligned.
			if(sVariableName.compareTo("fileID") != 0)
			{
				sQuerry += ", ";
				sQuerry += "idx000" + sVariableName + " ";
				
				log.debug("sVariableName:"+sVariableName);
			}
		}
		
		List<String> stringParameters = new ArrayList<String>();
		
		// fileId and the expiration literal are written into the SQL text. Only index values of
		// the string branch below are bound as parameters.
		sQuerry += ") VALUES (" + fileId + ","+expireTime;
		
		for (int y = 0; y < aObj.length; y++)
		{
			String sVariableName = (String)aObj[y];
			
			if(sVariableName.compareTo("fileID") != 0)
			{
				sQuerry += ", ";
				Object objValue = hmIndecies.get(aObj[y]); 
				
				String sVariableValue;
				
				if(objValue instanceof Double)
				{
					sVariableValue = ((Double)objValue).toString();
					log.debug("double:"+sVariableName+"val:"+sVariableValue);
					if(sVariableValue.compareToIgnoreCase("") == 0)
						sQuerry += " 0 ";
					else
						sQuerry += " "+ sVariableValue + "  ";
				}
				else if(objValue instanceof Float)
				{
					sVariableValue = ((Float)objValue).toString();
					
					sVariableValue = sVariableValue.replaceAll("[\\\\]", "");
					sVariableValue = sVariableValue.replaceAll("[,]", ".");
					sVariableValue = sVariableValue.replaceAll("[ ]", "");
				
					log.debug("float:"+sVariableName+"val:"+sVariableValue);

					if(sVariableValue.compareToIgnoreCase("") == 0)
						sQuerry += " 0 ";
					else
						sQuerry += " "+ sVariableValue + " ";
				}
				else if(objValue instanceof Long)
				{
					sVariableValue = ((Long)objValue).toString();
					
					log.debug("long:"+sVariableName+"val:"+sVariableValue);
					if(sVariableValue.compareToIgnoreCase("") == 0)
						sQuerry += " 0 ";
					else
						sQuerry += " "+ sVariableValue + " ";
				}
				else if(objValue instanceof Boolean)
				{
					log.debug("bool");
				}
				else if(objValue instanceof Date)
				{
					log.debug("Date1");
					Date dt = (Date) objValue;
					log.debug(dt.toLocaleString());
					sVariableValue = sdf.format(new Date(dt.getTime()));
					// A Date at epoch zero is written as null. putContextValue stores that value
					// when a date cannot be parsed.
					if(dt.getTime()==0)
						sQuerry += " null ";
					else
						sQuerry += "'" + sVariableValue + "' ";						
				}
				else
				{
					sVariableValue = (String)objValue; 
					
					log.debug("string:"+sVariableName+"val:"+sVariableValue);
					
					IndexTable idx = getIndex(sVariableName);
					
					// A known index of any type other than string, list or date is treated as
					// numeric. Backslashes and spaces are removed and a comma becomes a dot, so "1
					// 234,5" is written as 1234.5. Empty text writes 0, and text that is not a
					// number throws and rolls nothing back because nothing has run yet.
					if(idx!=null && idx.getIndexType().compareToIgnoreCase("string")!=0 && idx.getIndexType().compareToIgnoreCase("list")!=0 && idx.getIndexType().compareToIgnoreCase("date")!=0)
					{
						sVariableValue = sVariableValue.replaceAll("[\\\\]", "");
						sVariableValue= sVariableValue.replaceAll("[,]", ".");			
						sVariableValue = sVariableValue.replaceAll("[ ]", "");
						log.debug("string:"+sVariableName+"type:"+idx.getIndexType());
						if(sVariableValue != null && sVariableValue.compareToIgnoreCase("")!=0)
							sQuerry += " "+ toNumericLiteral(sVariableValue) + " ";
						else
							sQuerry += " 0 ";
					}
					else if(idx!=null && idx.getIndexType().compareToIgnoreCase("date")==0)
					{
						if(sVariableValue==null) sVariableValue = "";
						
						// czyscimy date :
						sVariableValue = sVariableValue.replaceAll("[\\\\]", "/");
						sVariableValue = sVariableValue.replaceAll("[-]", "/");
						sVariableValue = sVariableValue.replaceAll("[.]", "/");
	
						String[] sTempDate = sVariableValue.split("[/]");
	
						if(sTempDate.length==3)
						{
							if(sTempDate[2].length()==4)
							{
								sVariableValue = sTempDate[2]+"/"+sTempDate[1]+"/"+sTempDate[0];
							}
						}
						else
							sVariableValue = "";
	
						log.debug("date string:"+sVariableName+"type:"+idx.getIndexType());

						if(sVariableValue != null  && sVariableValue.compareToIgnoreCase("")!=0)
						{
							//data po validacji i parsowaniu
							SimpleDateFormat sdfValidation = new SimpleDateFormat("yyyy/MM/dd");
							Date testDate = null;
							try {
								// SimpleDateFormat is lenient by default, so out-of-range parts
								// roll over; for example, month 13 moves into the next year. When
								// the reformatted text differs from the input, the reformatted
								// yyyy/MM/dd is written with a warning.
								testDate = sdfValidation.parse(sVariableValue);
							} catch (ParseException e) {
								log.error("Podana data ma błędny format:"+e.getMessage(), e);
								sVariableValue = "";
							}
							if (testDate == null) {
								sQuerry += " null ";
								continue;
							}
							if (!sdfValidation.format(testDate).equals(sVariableValue)) {
								String sNewDate = sdfValidation.format(testDate);
								log.warn("Podana data może być nieprawidłowa: "+sVariableValue +" Nowa data: "+sNewDate);
								sVariableValue = sNewDate;
							}else{
								// A value that parses back unchanged is written as yyyy-MM-dd
								// HH:mm:ss at midnight. A corrected value keeps the yyyy/MM/dd
								// form.
								sVariableValue = sdf.format(new Date(testDate.getTime()));
							}                                                              
                                                                               								
							sQuerry += "'" + sVariableValue + "' ";
						}
						else
							sQuerry += " null ";
					}else{
						// Index types string, list and ids with no IndexTable row are bound as
						// string parameters in the order of the placeholders.
						sQuerry += " ? ";
						stringParameters.add(sVariableValue);
					}
				}
				
			}
		}
		
		sQuerry += ")";

		log.debug("sQuerry: " + sQuerry);

		Connection connection = null;
		PreparedStatement statement = null;
		
		try
		{
			connection = DBUtils.connectToDB();
			// Autocommit is turned off so that the delete and the insert commit or roll back
			// together. The finally block turns it back on before the connection is returned.
			connection.setAutoCommit(false);
			String[] generatedColumns = {"id"};
			
			// a file has one index row (fileid is unique): the empty one its upload made (FileSaver.addFile) gives way to these values
			try (PreparedStatement uploaded = connection.prepareStatement("DELETE FROM " + sIndecesTable + " WHERE fileid = ?")) {
				uploaded.setLong(1, fileId);
				uploaded.executeUpdate();
			}
			statement = connection.prepareStatement(sQuerry, generatedColumns);
			
			for(int i = 0; i < stringParameters.size(); i++) {
				statement.setString(i+1, stringParameters.get(i));
			}
			statement.executeUpdate();
			
			ResultSet generatedKeysResultSet = statement.getGeneratedKeys();
			// A missing generated key raises SQLException, so the delete is rolled back as well.
			if(!generatedKeysResultSet.next()) {
				throw new SQLException();
			}
			
			generatedKeysResultSet.getObject(1);
			long documentId = generatedKeysResultSet.getLong(1);
			
			log.debug("sDocId: " + documentId);
			connection.commit();
			return documentId;
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try{ connection.rollback(); }catch (SQLException sqle) { log.error(sqle.getMessage(), sqle); }
			throw e;
		} finally {
			try{ statement.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
			try{ connection.setAutoCommit(true); } catch (SQLException sqle) { log.error(sqle.getMessage(), sqle); }
			DBUtils.closeConnection(connection);
	}
		
	}
	
	/**
	 * Same as the DocClassTable overload, with the expiration date taken from getExpirationDate
	 * and the table from the DocumentClass id. The one difference is in date indexes: the value is
	 * always written as yyyy/MM/dd, whether or not reparsing changed it.
	 */
	public static long SaveIndeciesToDB(SharkTransaction sharkTransaction, HashMap<String, Object> hmIndecies, DocumentClass docClassTable, long fileId) throws Exception {
		log.debug("Starting SaveIndeciesToDB.......");

		String expireTime;
		try{
			Date expirationDate = docClassTable.getExpirationDate();
			Timestamp timestamp = new Timestamp(expirationDate.getTime());
			expireTime = "'" + timestamp.toString() + "'";
		}catch(Exception e){
			expireTime = "null";
		}

		String sIndecesTable = "pm_idx000" + docClassTable.getId();
		
		
		// deklaracja formatow daty
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
		
		String sQuerry = "INSERT INTO " + sIndecesTable+" ( fileid , expiretion_date " ;
		
		Object[] aObj = hmIndecies.keySet().toArray();
		for (int y = 0; y < aObj.length; y++)
		{
			String sVariableName = (String)aObj[y];
			
			if(sVariableName.compareTo("fileID") != 0)
			{
				sQuerry += ", ";
				sQuerry += "idx000" + sVariableName + " ";
				
				log.debug("sVariableName:"+sVariableName);
			}
		}
		
		List<String> stringParameters = new ArrayList<String>();
		
		sQuerry += ") VALUES (" + fileId + ","+expireTime;
		
		for (int y = 0; y < aObj.length; y++)
		{
			String sVariableName = (String)aObj[y];
			
			if(sVariableName.compareTo("fileID") != 0)
			{
				sQuerry += ", ";
				Object objValue = hmIndecies.get(aObj[y]); 
				
				String sVariableValue;
				
				if(objValue instanceof Double)
				{
					sVariableValue = ((Double)objValue).toString();
					log.debug("double:"+sVariableName+"val:"+sVariableValue);
					if(sVariableValue.compareToIgnoreCase("") == 0)
						sQuerry += " 0 ";
					else
						sQuerry += " "+ sVariableValue + "  ";
				}
				else if(objValue instanceof Float)
				{
					sVariableValue = ((Float)objValue).toString();
					
					sVariableValue = sVariableValue.replaceAll("[\\\\]", "");
					sVariableValue = sVariableValue.replaceAll("[,]", ".");
					sVariableValue = sVariableValue.replaceAll("[ ]", "");
				
					log.debug("float:"+sVariableName+"val:"+sVariableValue);

					if(sVariableValue.compareToIgnoreCase("") == 0)
						sQuerry += " 0 ";
					else
						sQuerry += " "+ sVariableValue + " ";
				}
				else if(objValue instanceof Long)
				{
					sVariableValue = ((Long)objValue).toString();
					
					log.debug("long:"+sVariableName+"val:"+sVariableValue);
					if(sVariableValue.compareToIgnoreCase("") == 0)
						sQuerry += " 0 ";
					else
						sQuerry += " "+ sVariableValue + " ";
				}
				else if(objValue instanceof Boolean)
				{
					log.debug("bool");
				}
				else if(objValue instanceof Date)
				{
					log.debug("Date1");
					Date dt = (Date) objValue;
					log.debug(dt.toLocaleString());
					sVariableValue = sdf.format(new Date(dt.getTime()));
					if(dt.getTime()==0)
						sQuerry += " null ";
					else
						sQuerry += "'" + sVariableValue + "' ";						
				}
				else
				{
					sVariableValue = (String)objValue; 
					
					log.debug("string:"+sVariableName+"val:"+sVariableValue);
					
					IndexTable idx = getIndex(sVariableName);
					
					if(idx!=null && idx.getIndexType().compareToIgnoreCase("string")!=0 && idx.getIndexType().compareToIgnoreCase("list")!=0 && idx.getIndexType().compareToIgnoreCase("date")!=0)
					{
						sVariableValue = sVariableValue.replaceAll("[\\\\]", "");
						sVariableValue= sVariableValue.replaceAll("[,]", ".");			
						sVariableValue = sVariableValue.replaceAll("[ ]", "");
						log.debug("string:"+sVariableName+"type:"+idx.getIndexType());
						if(sVariableValue != null && sVariableValue.compareToIgnoreCase("")!=0)
							sQuerry += " "+ toNumericLiteral(sVariableValue) + " ";
						else
							sQuerry += " 0 ";
					}
					else if(idx!=null && idx.getIndexType().compareToIgnoreCase("date")==0)
					{
						if(sVariableValue==null) sVariableValue = "";
						
						// czyscimy date :
						sVariableValue = sVariableValue.replaceAll("[\\\\]", "/");
						sVariableValue = sVariableValue.replaceAll("[-]", "/");
						sVariableValue = sVariableValue.replaceAll("[.]", "/");
	
						String[] sTempDate = sVariableValue.split("[/]");
	
						if(sTempDate.length==3)
						{
							if(sTempDate[2].length()==4)
							{
								sVariableValue = sTempDate[2]+"/"+sTempDate[1]+"/"+sTempDate[0];
							}
						}
						else
							sVariableValue = "";
	
						log.debug("date string:"+sVariableName+"type:"+idx.getIndexType());

						if(sVariableValue != null  && sVariableValue.compareToIgnoreCase("")!=0)
						{
							//data po validacji i parsowaniu
							SimpleDateFormat sdfValidation = new SimpleDateFormat("yyyy/MM/dd");
							Date testDate = null;
							try {
								testDate = sdfValidation.parse(sVariableValue);
							} catch (ParseException e) {
								log.error("Podana data ma błędny format:"+e.getMessage(), e);
								sVariableValue = "";
							}
							if (testDate == null) {
								sQuerry += " null ";
								continue;
							}
							// Unlike the other overload, there is no else branch, so a date that
							// reparses unchanged keeps the yyyy/MM/dd form.
							if (!sdfValidation.format(testDate).equals(sVariableValue)) {
								String sNewDate = sdfValidation.format(testDate);
								log.warn("Podana data może być nieprawidłowa: "+sVariableValue +" Nowa data: "+sNewDate);
								sVariableValue = sNewDate;
							}
							sQuerry += "'" + sVariableValue + "' ";
						}
						else
							sQuerry += " null ";
					}else{
						sQuerry += " ? ";
						stringParameters.add(sVariableValue);
					}
				}
				
			}
		}
		
		sQuerry += ")";

		log.debug("sQuerry: " + sQuerry);

		Connection connection = null;
		PreparedStatement statement = null;
		
		try
		{
			connection = DBUtils.connectToDB();
			connection.setAutoCommit(false);
			String[] generatedColumns = {"id"};
			
			// a file has one index row (fileid is unique): the empty one its upload made (FileSaver.addFile) gives way to these values
			try (PreparedStatement uploaded = connection.prepareStatement("DELETE FROM " + sIndecesTable + " WHERE fileid = ?")) {
				uploaded.setLong(1, fileId);
				uploaded.executeUpdate();
			}
			statement = connection.prepareStatement(sQuerry, generatedColumns);
			
			for(int i = 0; i < stringParameters.size(); i++) {
				statement.setString(i+1, stringParameters.get(i));
			}
			statement.executeUpdate();
			
			ResultSet generatedKeysResultSet = statement.getGeneratedKeys();
			if(!generatedKeysResultSet.next()) {
				throw new SQLException();
			}
			
			generatedKeysResultSet.getObject(1);
			long documentId = generatedKeysResultSet.getLong(1);
			
			log.debug("sDocId: " + documentId);
			connection.commit();
			return documentId;
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			try{ connection.rollback(); }catch (SQLException sqle) { log.error(sqle.getMessage(), sqle); }
			throw e;
		} finally {
			try{ statement.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
			try{ connection.setAutoCommit(true); } catch (SQLException sqle) { log.error(sqle.getMessage(), sqle); }
			DBUtils.closeConnection(connection);
	}
		
	}                                                    
	
	/**
	 * Converts variableValue to the type of the value already stored under variableId and puts it
	 * back. When the key is absent, or the stored value has another type, the raw string is
	 * stored. Failed numeric or date parsing stores 0 or epoch zero instead of throwing.
	 */
	public static void putContextValue(Map<String, Object> map, String variableId, String variableValue){
		Object oObj = map.get(variableId);
		
		if(oObj instanceof Double)
		{
			try{
				String sVariableValue = variableValue;
				
				// Backslashes and spaces are removed and a comma becomes a dot, so "1 234,5" gives
				// 1234.5. A null or non-numeric value falls back to 0.
				sVariableValue = sVariableValue.replaceAll("[\\\\]", "");
				sVariableValue = sVariableValue.replaceAll("[,]", ".");
				sVariableValue = sVariableValue.replaceAll("[ ]", "");
				
				Double d = new Double(sVariableValue);
				oObj = d;
			}
			catch(Exception e)
			{
				Double d = new Double("0");
				oObj = d;
			}
		}
		else if(oObj instanceof Float)
		{
			try{
				String sVariableValue = variableValue;
				
				sVariableValue = sVariableValue.replaceAll("[\\\\]", "");
				sVariableValue = sVariableValue.replaceAll("[,]", ".");
				sVariableValue = sVariableValue.replaceAll("[ ]", "");

				Float f = new Float(sVariableValue);
				oObj = f;
			}
			catch(Exception e)
			{
				Float f = new Float(0.0);
				oObj = f;
			}
		}
		else if(oObj instanceof Long)
		{
			try{	
				// Only spaces are removed for whole numbers, so "1,5" fails to parse and becomes
				// 0.
				variableValue = variableValue.replaceAll("[ ]", "");
				Long l = new Long(variableValue);
				oObj = l;
			}
			catch(Exception e)
			{
				Long l = new Long(0);
				oObj = l;
			}		
		}
		else if(oObj instanceof Integer)
		{
			try{
				variableValue = variableValue.replaceAll("[ ]", "");
				Integer i = new Integer(variableValue);
				oObj = i;
			}
			catch(Exception e)
			{
				Integer i = new Integer(0);
				oObj = i;
			}
		}
		else if(oObj instanceof Boolean)
		{
			// Only TAK, YES or on, in any case, give true. Null and any other text give false.
			if(variableValue == null) variableValue = "NIE";
			if((variableValue.compareToIgnoreCase("TAK") == 0) || (variableValue.compareToIgnoreCase("YES") == 0) || variableValue.compareToIgnoreCase("on")==0)
				oObj = Boolean.valueOf("true");
			else
				oObj = Boolean.valueOf("false");				
		}
		else if(oObj instanceof Date)
		{
			try{
				// Separators are turned into "/" before Date.parse. Text it rejects, and null,
				// both end in new Date(0).
				variableValue = variableValue.replaceAll("[\\\\]","/");
				variableValue = variableValue.replaceAll("[-]","/");
				variableValue = variableValue.replaceAll("[.]","/");
				Date dt = new Date( Date.parse(variableValue));
				oObj = dt;
				}
			catch(Exception ex)
			{
				Date dt = new Date(0);
				oObj = dt;
			}
		}
		else
		{
			oObj = variableValue;
		}
		
		try{
			// A map that rejects the put has the error logged and keeps its previous value.
			map.put(variableId , oObj);
		}catch(Exception ex){
			log.error(ex.getMessage(), ex);
		}
	}
	
}
