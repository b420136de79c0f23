package com.talrarex.CUF.util.extension;

import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Tools;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.type.StandardBasicTypes;

/**
 * klasa wyszukująca zadania bezpośrednio w bazie danych
 * 
 */
@Deprecated(since = "4.2", forRemoval = true)
public class ActivityFinder {

	private Logger log=Logger.getLogger(ActivityFinder.class);
	
	private ProcessFinder pf=new ProcessFinder();

	/**
	 * generuje query do znalezienia zadań (krotka wyjściowa processid,activityid)<br><p>
	 * 
	 * generowanie zapytania (na podstawie parametrów wejściowych, ponieważ zapytanie może być zmienne)<br>
	 * 
	 * Przypisywanie zawartości zmiennym następuje po jej użyciu w SQLQuery.
	 * 
	 * @param params
	 * @return zapytanie lub pusty ciąg, jeśli typ zasobu nie jest obsługiwany
	 */
	private String generateQuery(Map<String,Object> params)
	{												
		  String type=(String)params.get("resourceType");
		  String query="";
		  
		  String actName="";
		  String actDefId="";
		  // These fragments start with "and", so each query branch must end in a where clause
		  // before they are appended.
		  if(params.containsKey("activityName")) actName="and a.name=:activityName ";
		  if(params.containsKey("activityDefId")) actDefId="and a.activitydefinitionid=:activityDefId ";
				  
		  // resourceType is matched case-insensitively; an unknown value leaves the query empty,
		  // and find returns an empty list.
		  if(type!=null && !type.isEmpty()){
			  
			  	if(type.equalsIgnoreCase("role"))
			  	{
			  		query+="select distinct at.activityid,a.processid  ";
	
						query+="from assignmentstable at  ";
						query+="join activities a on a.id=at.activityid ";
						query+="join processes p on a.process=p.objectid ";
						query+="join processdefinitions pd on p.processdefinition=pd.objectid ";
	
				  		query+="join pm_userposition up on up.userid=at.resourceid ";
				  		query+="join pm_positionrole pr on pr.positionid=up.positionid ";
				  		// For role, resourceName is a role id, matched through the user's
				  		// positions.
				  		query+="where pr.roleid=:resourceName ";
		  			query += actDefId;
		  			query += actName;
			  	}
			  	else if(type.equalsIgnoreCase("group"))
			  	{
			  		query+="select distinct at.activityid,a.processid ";
	
						query+="from assignmentstable at  ";
						query+="join activities a on a.id=at.activityid ";
						query+="join processes p on a.process=p.objectid ";
						query+="join processdefinitions pd on p.processdefinition=pd.objectid ";
	
				  		query+="join usertable ut on ut.userid=at.resourceid  ";
						query+="join usergrouptable ugt on ugt.userid=ut.objectid ";
						query+="join grouptable gt on gt.objectid=ugt.groupid ";
						// For group, resourceName is matched against gt.groupid.
						query+="where gt.groupid=:resourceName ";
						query += actDefId;
						query += actName;
			  	}
			  	else if(type.equalsIgnoreCase("userName"))
			  	{
			  		// The activityid alias is needed because find registers a scalar under that
			  		// name.
			  		query+="select distinct at.activityid as activityid,a.processid ";
	
						query+="from assignmentstable at  ";
						query+="join activities a on a.id=at.activityid ";
						query+="join processes p on a.process=p.objectid ";
						query+="join processdefinitions pd on p.processdefinition=pd.objectid ";
	
				  		query+="where at.resourceid=:resourceName ";
				  		query += actDefId;
				  		query += actName;
			  	}
			  	else
			  	{
			  		log.warn("Nie obsłużony warunek");
			  	}
		  }
		  else
		  {
		  	//bez typu zasobu wyszukiwane są wszystkie zadania, niezależnie od przypisań
		  	query+="select distinct a.id as activityid,a.processid  ";
		  	query+=" from activities a ";
		  	query+="join processes p on a.process=p.objectid ";
		  	query+="join processdefinitions pd on p.processdefinition=pd.objectid ";
		  	// 0=0 is always true, so the appended and-conditions stay valid when no filter
		  	// precedes them.
		  	query+="where 0=0 "; //tylko po to, by wszystkie kolejne warunki mogły zaczynać się od and
		  	query+= actDefId;
		  	query+= actName;
		  }	 
		  		  
		  if(!Tools.isNullOrEmpty(query))
		  {
		  	// When both are given processDefId wins and processName is ignored.
		  	if(params.containsKey("processDefId")) query+="and pd.processdefinitionid=:processDefId ";
		  	else if(params.containsKey("processName")) query+="and p.name=:processName ";
		  	if(params.containsKey("version")) query+="and pd.processdefinitionversion=:version ";
		  	if(params.containsKey("startDateFrom")) query+="and a.activated>=:startDateFrom ";
		  	if(params.containsKey("startDateTo")) query+="and a.activated<=:startDateTo ";
		  }
		  
		  return query;
	}
	
	

	
	/**
	 * filtrowanie listy zadań o podanych parametrach
	 * 
	 * musi być podany processDefId lub processName
	 * 
	 * @param params mapa z parametrami do filtrowania
	 * @return zwraca krotki processid,activityid
	 * @throws Exception rzuca wyjątek jeśli nie będzie processDefId ani processName lub jeśli będzie błąd wykonania zapytania
	 */
	public List<Map<String,Object>> find(Map<String,Object> params) throws Exception
	{	
		 // A process filter is required so the query is never run without a process restriction.
		 if(!params.containsKey("processDefId") 
				 && !params.containsKey("processName"))
		 {
			 throw new IllegalArgumentException("Nie podano parametrów processName i processDefId");
		 }
		 
		String query=generateQuery(params);
		
		  List<Map<String,Object>> activities=new ArrayList<Map<String,Object>>();
		  
		  if(Tools.isNullOrEmpty(query))
		  {
			  log.error("Wprowadzono nieprawidłowe parametry");
			  return activities;
		  }
		  else
		  {
			  log.info("query: "+query);
			  Session hs=null;
			  Transaction tx=null;
			  
			  try
			  {	
			  	hs=HibernateUtil.getSessionFactory().getCurrentSession();
					tx=hs.beginTransaction();
			  	
					SQLQuery sql=hs.createSQLQuery(query);
										
					sql.addScalar("processid",StandardBasicTypes.STRING);
					sql.addScalar("activityid",StandardBasicTypes.STRING);
										
					// Only keys that appear as named parameters in the built query are bound.
					List<String> sqlParams=Arrays.asList(sql.getNamedParameters());
					for(String key:params.keySet())
					{				
						if(sqlParams.contains(key))
						{
							Object val=params.get(key);
							
							if(val!=null)
							{
								// Keys starting with startDate are bound as milliseconds, as the
								// engine stores a.activated.
								if(key.startsWith("startDate")) sql.setLong(key, ((Date)val).getTime());
								else sql.setParameter(key, val);
							}
						}
					}
					// Rows come back as maps keyed by column alias, processid and activityid.
					sql.setResultTransformer(CriteriaSpecification.ALIAS_TO_ENTITY_MAP);
					
					activities=sql.list();
			  							
					tx.commit();
			  }
			  catch(Exception e)
			  {
				  // Rollback only while the transaction is still active, so a failed commit is not
				  // rolled back twice.
				  if(tx!=null && tx.isActive()) tx.rollback();
				  
				  log.error(e,e);
				  
				  throw e;
			  }
			  finally
			  {
				  if(hs!=null && hs.isOpen()) hs.close();
			  }
		  }
		  
		  return activities;
	}
	
	/**
	 * zwraca listę zadań na podstawie identyfikatora procesu i nazwy zadania
	 * 
	 * <br>zwraca processId,activityId,taskFinish - datę w formacie DBManagement.CONST_DATEFORMAT</br>
	 * 
	 * @param processId
	 * @param activityName
	 * @param states stany zadań (opcjonalnie)
	 * @return lista zadań lub null w razie błędu
	 */
	public List<Map<String,Object>> getActivitiesFromProcess(String processId, String activityName, List<String> states)	
	{
		log.info("ACTIVITYFINDER : getActivitiesFromProcess");
		  Session hs=null;
		  Transaction tx=null;
		  
		  try
		  {
			  	hs=HibernateUtil.getSessionFactory().getCurrentSession();
					tx=hs.beginTransaction();
					
					String select = "select processid as processid, id as activityid, laststatetime as taskfinish ";
					String from =	"from activities ";
					String where = "where processid=:processId and name=:activityName ";

					if(states!=null && states.size() >= 1)
					{
						String stateStm = "and ( "; 
						
						for(String state : states)
						{
							//stan jest identyfikatorem liczbowym, dlatego jest parsowany przed wstawieniem do zapytania
							stateStm = stateStm + "state = " + (state == null ? null : Long.valueOf(state.trim())) + " or ";
						}
						
						// Removes the last "or " and keeps one space; for states 1 and 2 the
						// result is "and ( state = 1 or state = 2 )".
						stateStm = stateStm.substring(0, stateStm.length()-3);
						stateStm = stateStm + ")";
						where = where + stateStm;
					}
					
					String query = select+from+where;
					
					SQLQuery sql=hs.createSQLQuery(query);
									
					sql.setString("processId",processId);
					sql.setString("activityName",activityName);
					
					sql.setResultTransformer(CriteriaSpecification.ALIAS_TO_ENTITY_MAP);
					
					List<Map<String,Object>> acts= sql.list();
					
					SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
					
					/*
					 * klucze zwracane przez hibernate są pisane małymi literami,
					 * dlatego są zamieniane na processId, activityId i taskFinish
					 */
					for(Map<String,Object> map:acts){
						// The cast assumes the driver returns laststatetime as BigInteger, read as
						// epoch milliseconds; another type or a null value fails, and the method
						// then returns null.
						BigInteger lastState = (BigInteger) map.get("taskfinish");
						long lLastState = lastState.longValue();
						map.remove("taskfinish");
						// Values move to camel-case keys so callers read processId, activityId and
						// taskFinish.
						map.put("processId", map.remove("processid"));
						map.put("activityId", map.remove("activityid"));
						map.put("taskFinish", sdf.format(new Date(lLastState)));
						
						log.info("processId: "+map.get("processId"));
						log.info("activityId: "+map.get("activityId"));
						log.info("taskFinish: "+map.get("taskFinish"));
						
					}
					
					
			  	tx.commit();
			  	
			  	return acts;
		  }
		  catch(Exception e)
		  {
			  if(tx!=null && tx.isActive()) tx.rollback();
			  
			  log.error(e.getMessage(),e);
		  }
		  finally
		  {
			  if(hs!=null && hs.isOpen()) hs.close();
		  }		  
		  // Reached only after an error; callers must treat null as failure, not as an empty
		  // result.
		  return null;
	}
	
	/**
	 * zwraca listę identyfikatorów zadań do danego procesu
	 * 
	 * @param processId
	 * @return lista identyfikatorów zadań
	 * @throws Exception w razie błędu
	 */
	public List<String> getActivitiesFromProcess(String processId) throws Exception
	{		
		  Session hs=null;
		  Transaction tx=null;
		  
		  try
		  {	
		  	hs=HibernateUtil.getSessionFactory().getCurrentSession();
				tx=hs.beginTransaction();
		  	
				SQLQuery sql=hs.createSQLQuery("select id from activities where processid=:processId ");
									
				sql.addScalar("id",StandardBasicTypes.STRING);
				sql.setString("processId",processId);
				
				List<String> actIds=sql.list();
				
				tx.commit();
				
				return actIds;
		  }
		  catch(Exception e)
		  {
			  if(tx!=null && tx.isActive()) tx.rollback();
			  
			  log.error(e,e);
			  
			  throw e;
		  }
		  finally
		  {
			  if(hs!=null && hs.isOpen()) hs.close();
		  }
	}
}
