/*
 * Removes users from the workflow store, along with the organisational structure that no kept user
 * needs, keeping "admin" plus any names passed in. Each of the three methods first collects the
 * positions held by the kept users. It then repeatedly widens that set with higher positions,
 * their organisational units, higher units and each unit's director position, until a pass adds
 * nothing new. Finally it deletes every position, user, unit and group outside the kept sets.
 * deleteUsersDBPostgres does this with plain SQL on one Statement, while deleteUsersAnyDB and
 * deleteAll go through the Shark user/group administration and the structure finders and service.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/**
 * klasa używana do usuwania nadmiarowych uzytkowników z bazy, pozostawiając jedynie użytkownika admin oraz
 * jesli nie zostanie wykorzystana wersja deleteAll() ewentualnych dodatkowych uzytkowników
 * 
 */
@Deprecated(since = "4.2", forRemoval = true)
public class DeleteUsers extends AbstractAdvancedTask
{
	/**
	 * Instance logger for progress messages, the generated SQL text and errors; failures are also
	 * sent to the inherited taskLog.
	 */
	public Logger log = Logger.getLogger(DeleteUsers.class);
	
	
	@Deprecated(since = "4.2", forRemoval = true)
	public void deleteUsersDBPostgres(String sUserName)
	{
		log.info("************************ deleteUsersDBPostgres(sUserName="+sUserName+") *************************");
		long startTime = new Date().getTime();		
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sQuery = "";
		try
		{
			boolean stillGoingForPositionAndOU = true;
			// Prepending guarantees userTable is never empty, so the user-based DELETE statements
			// below always have at least one "userid != ..." term.
			sUserName = "admin,"+sUserName;	
			String[] userTable = sUserName.split(",");
			// A single Statement serves every query and delete; under JDBC, each new executeQuery
			// closes the ResultSet the previous one returned.
			con = DBManagement.ConnectToDB();		
			stmt = con.createStatement();
			
			/*POBRANIE LISTY ID POSITIONID DLA PODANEJ LISTY USERID*/
			sQuery = "SELECT * FROM pm_userposition";
			// Reads the whole pm_userposition table and filters it in Java, matching userid
			// case-insensitively against each kept name; doesValueExistsInStringList keeps
			// positionIdList free of duplicates.
			rs = stmt.executeQuery(sQuery);
			List<String> positionIdList = new ArrayList<String>();
			List<String> OUIDList = new ArrayList<String>();
			while(rs.next())
			{
				for(String user:userTable)
				{
					String userName = rs.getString("userid");
					if(userName.compareToIgnoreCase(user) ==0)
					{
						String posID = rs.getString("positionid");
						if(!Tools.isNullOrEmpty(posID) && !doesValueExistsInStringList(positionIdList, posID))
						{
							positionIdList.add(posID);
							log.info("positionid dla uzytkownika "+user+" wynosi "+posID);
						}
					}	
				}
			}
			/*WYKONANIE METODY ROBIACEJ TO CO NA GÓRZE DOPOKI NIE ZABRAKNIE DANYCH Z TABELI*/
			while(stillGoingForPositionAndOU)
			{
				// Clearing the flag first means the outer loop ends after a pass unless a director
				// position new to positionIdList is found. Such a position may bring in new higher
				// positions and units, so the whole walk must run again.
				stillGoingForPositionAndOU = false;
				/*POBRANIE LISTY HIGHERPOSITIONID DLA POSITIONID*/
				boolean stillHigherPosId = true;
				// Rescans pm_positions until a full scan adds no new higher position. For example,
				// if user jan holds 5, 5's higher position is 3 and 3's is 1, the scans keep
				// adding until {5,3,1} is complete, and one more scan confirms that nothing new
				// turns up.
				while(stillHigherPosId)
				{
					stillHigherPosId = false;
					sQuery = "SELECT * FROM pm_positions";
					rs = stmt.executeQuery(sQuery);
					while(rs.next())
					{	
						// The size is fixed per row, so ids appended while checking this row are
						// not compared with it again; later rows or the next scan pick them up.
						int counter = positionIdList.size();
						for(int i=0; i < counter; i++)
						{
							String onePositionId = positionIdList.get(i);
							// The id is read as int and turned into text so that it can be
							// compared with the string ids collected so far.
							String PosId = String.valueOf(rs.getInt("id"));
							if(PosId.compareToIgnoreCase(onePositionId) ==0)
							{
								String higherPosID = rs.getString("higherpositionid");
								if(!Tools.isNullOrEmpty(higherPosID) && !doesValueExistsInStringList(positionIdList, higherPosID))
								{
									stillHigherPosId = true;
									positionIdList.add(higherPosID);
									log.info("higherpositionid dla positionid "+onePositionId+" wynosi "+higherPosID);
								}		
							}								
						}
					}
				}
				/*POBRANIE LISTY ORGANIZATIONALUNITID*/
				sQuery = "SELECT * FROM pm_positions";
				// A second scan of pm_positions maps every kept position to its organisational
				// unit and collects each unit id once.
				rs = stmt.executeQuery(sQuery);
				while(rs.next())
				{
					int counter = positionIdList.size();
					for(int i=0; i < counter; i++)
					{
						String onePositionId = positionIdList.get(i);
						String PosId = String.valueOf(rs.getInt("id"));
						if(PosId.compareToIgnoreCase(onePositionId) ==0)
						{
							String ouid = rs.getString("organizationalunitid");
							if(!Tools.isNullOrEmpty(ouid) && !doesValueExistsInStringList(OUIDList, ouid))
							{
								OUIDList.add(ouid);
								log.info("organizationalunitid dla positionid "+onePositionId+" wynosi "+ouid);
							}	
						}								
					}
				}
				
				/*POBRANIE LISTY HIGHERORGANIZATIONALUNITID ORAZ DIRECTORPOSITIONID*/
				boolean stillHigherOU = true;
				// Walks up the unit hierarchy until no new higher unit appears. Each matching unit
				// also adds its director position, and a new one sets the outer flag so positions
				// are widened again.
				while(stillHigherOU)
				{
					stillHigherOU = false;
					sQuery = "SELECT * FROM pm_organizationalunits";
					rs = stmt.executeQuery(sQuery);
					while(rs.next())
					{
						int counter = OUIDList.size();
						for(int i=0; i < counter; i++)
						{
							String oneOUID = OUIDList.get(i);
							String OuId = rs.getString("id");
							if(OuId.compareToIgnoreCase(oneOUID) ==0)
							{
								String higherouid = rs.getString("higherorganizationalunitid");
								if(!Tools.isNullOrEmpty(higherouid) && !doesValueExistsInStringList(OUIDList, higherouid))
								{
									stillHigherOU = true;
									OUIDList.add(higherouid);
									log.info("higherorganizationalunitid dla organizationalunitid "+oneOUID+" wynosi "+higherouid);
								}
								String dirposid = rs.getString("directorpositionid");
								if(!Tools.isNullOrEmpty(dirposid) && !doesValueExistsInStringList(positionIdList, dirposid))
								{
									stillGoingForPositionAndOU = true;
									positionIdList.add(dirposid);
									log.info("directorpositionid dla organizationalunitid "+oneOUID+" wynosi "+dirposid);
								}
							}
						}
					}
				}
			}//KONIEC PETLI
			
			//CZYSZCZENIE TABELI POSITION
			sQuery = "delete FROM pm_positions";
			// Builds a DELETE that keeps only the collected ids. For example, [5,3] gives "delete
			// FROM pm_positions where id != '5' and id != '3'". If the list is empty, the bare
			// "delete FROM pm_positions" runs and removes every row.
			if(positionIdList!=null && positionIdList.size()>0)
			{
				sQuery = sQuery+" where id != '";
				for(int i = 0 ; i < positionIdList.size() ; i++)
				{
					if(i != positionIdList.size()-1)
					{
						sQuery = sQuery+positionIdList.get(i)+"' and id != '";
					}
					else
					{
						sQuery = sQuery+positionIdList.get(i)+"'";
					}						
				}
			}
			log.info(sQuery);
			stmt.execute(sQuery);
			log.info("Tabela pm_positions wyczyszczona");
			//CZYSZCZENIE TABELI USERPOSITION
			sQuery = "delete FROM pm_userposition where userid != '";
			for(int i = 0 ; i < userTable.length ; i++)
			{
				if(i != userTable.length-1)
				{
					sQuery = sQuery+userTable[i].replace("'", "''")+"' and userid != '";
				}
				else
				{
					sQuery = sQuery+userTable[i].replace("'", "''")+"'";
				}
			}
			log.info(sQuery);
			stmt.execute(sQuery);
			log.info("Tabela pm_userposition wyczyszczona");
			//OBJECTID
			sQuery = "SELECT * FROM usertable";
			rs = stmt.executeQuery(sQuery);
			List<Long> objectIdList = new ArrayList<>();
			while(rs.next())
			{
				for(String user:userTable)
				{
					String userName = rs.getString("userid");
					if(userName.compareToIgnoreCase(user) ==0)
					{
						Long objID = rs.getLong("objectid");
						if(!doesValueExistsInLongList(objectIdList, objID))
						{
							objectIdList.add(objID);
							log.info("objectid dla uzytkownika "+user+" wynosi "+objID);
						}
					}	
				}
			}
			//GROUPID
			sQuery = "SELECT * FROM usergrouptable";
			// Collects the group ids linked to a kept user's objectid. Both sides are compared as
			// decimal strings, and each group is taken once.
			rs = stmt.executeQuery(sQuery);
			List<Long> groupIdList = new ArrayList<>();
			while(rs.next())
			{
				for(int i = 0; i < objectIdList.size(); i++)
				{
					Long oneObjectId = objectIdList.get(i);
					String usId = String.valueOf(rs.getLong("userid"));
					if(usId.compareToIgnoreCase(String.valueOf(oneObjectId)) ==0)
					{
						Long grID = rs.getLong("groupid");
						if(!doesValueExistsInLongList(groupIdList, grID))
						{
							groupIdList.add(grID);	
							log.info("groupid dla userid "+oneObjectId+" wynosi "+grID);								
						}								
					}				
				}
			}
			//CZYSZCZENIE TABELI USERGROUPTABLE
			sQuery = "delete FROM usergrouptable";
			// Keeps only group memberships of the kept users' objectids. The numbers are written
			// without quotes, and an empty objectIdList deletes all memberships.
			if(objectIdList!=null && objectIdList.size()>0)
			{
				sQuery = sQuery+" where userid != ";
				for(int i = 0 ; i < objectIdList.size() ; i++)
				{
					if(i != objectIdList.size()-1)
					{
						sQuery = sQuery+String.valueOf(objectIdList.get(i))+" and userid != ";
					}
					else
					{
						sQuery = sQuery+String.valueOf(objectIdList.get(i));
					}						
				}
			}
			log.info(sQuery);
			stmt.execute(sQuery);
			log.info("Tabela usergrouptable wyczyszczona");
			//CZYSZCZENIE TABELI USERTABLE
			sQuery = "delete FROM usertable where userid != '";
			for(int i = 0 ; i < userTable.length ; i++)
			{
				if(i != userTable.length-1)
				{
					sQuery = sQuery+userTable[i].replace("'", "''")+"' and userid != '";
				}
				else
				{
					sQuery = sQuery+userTable[i].replace("'", "''")+"'";
				}
			}
			log.info(sQuery);
			stmt.execute(sQuery);
			log.info("Tabela usertable wyczyszczona");
			//CZYSZCZENIE TABELI ORGANIZATIONALUNITS
			sQuery = "delete FROM pm_organizationalunits";
			// Unit ids are appended without quotes, unlike position ids; an empty OUIDList deletes
			// every unit.
			if(OUIDList!=null && OUIDList.size()>0)
			{
				sQuery = sQuery+" where id != ";
				for(int i = 0 ; i < OUIDList.size() ; i++)
				{
					if(i != OUIDList.size()-1)
					{
						sQuery = sQuery+OUIDList.get(i)+" and id != ";
					}
					else
					{
						sQuery = sQuery+OUIDList.get(i);
					}						
				}
			}
			log.info(sQuery);
			stmt.execute(sQuery);
			log.info("Tabela pm_organizationalunits wyczyszczona");
			//CZYSZCZENIE TABELI POSITIONROLE
			sQuery = "delete FROM pm_positionrole";
			// Keeps role assignments only for the collected positions; the same id list drives the
			// pm_positions delete above.
			if(positionIdList!=null && positionIdList.size()>0)
			{
				sQuery = sQuery+" where positionid != '";
				for(int i = 0 ; i < positionIdList.size() ; i++)
				{
					if(i != positionIdList.size()-1)
					{
						sQuery = sQuery+positionIdList.get(i)+"' and positionid != '";
					}
					else
					{
						sQuery = sQuery+positionIdList.get(i)+"'";
					}						
				}
			}
			log.info(sQuery);
			stmt.execute(sQuery);
			log.info("Tabela pm_positionrole wyczyszczona");
			//CZYSZCZENIE TABELI PM_USERNUMBER
			sQuery = "delete FROM pm_usernumber where userid != '";
			for(int i = 0 ; i < userTable.length ; i++)
			{
				if(i != userTable.length-1)
				{
					sQuery = sQuery+userTable[i].replace("'", "''")+"' and userid != '";
				}
				else
				{
					sQuery = sQuery+userTable[i].replace("'", "''")+"'";
				}
			}
			log.info(sQuery);
			stmt.execute(sQuery);
			log.info("Tabela pm_usernumber wyczyszczona");
			//CZYSZCZENIE TABELI GROUPTABLE
			sQuery = "delete FROM grouptable";
			// Keeps only groups that a kept user belonged to; groupIdList was filled from
			// usergrouptable before its memberships were deleted.
			if(groupIdList!=null && groupIdList.size()>0)
			{
				sQuery = sQuery+" where objectid != ";
				for(int i = 0 ; i < groupIdList.size() ; i++)
				{
					if(i != groupIdList.size()-1)
					{
						sQuery = sQuery+String.valueOf(groupIdList.get(i))+" and objectid != ";
					}
					else
					{
						sQuery = sQuery+String.valueOf(groupIdList.get(i));
					}						
				}
			}
			log.info(sQuery);
			stmt.execute(sQuery);
			log.info("Tabela grouptable wyczyszczona");
		}
		catch(Exception e)
		{
			// Any exception ends the method at that point, so the statements after the failing one
			// are skipped; deletes already executed are not undone here.
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}
		finally
		{
			// Each resource is closed in its own try, so a failure closing one still lets the
			// others close; the order is result set, then statement, then connection.
			try { if (rs != null) rs.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
			try { if (stmt != null) stmt.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
			try { if (con != null) con.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
		}
		long stopTime = new Date().getTime();
		// The elapsed milliseconds are handed to CUFTools.plannedTaskDuration for the log line;
		// this runs whether or not the work failed.
		log.info("Czas wykonywania zadania zaplanowanego deleteUsersDBPostgres: "+CUFTools.plannedTaskDuration(stopTime-startTime));
	}
	
	
	/**
	 * Registered as an advanced task with i18n keys and one userNames parameter. It keeps the same
	 * admin-plus-list rule as the SQL variant, but works only through the Shark and structure
	 * APIs, without issuing SQL.
	 */
	@AdvancedTask(name = "deleteUsersAnyDB", description = "deleteUsersAnyDB_desc", cancelable = false, translator=AdvancedTask.Translator.I18N)	
	@Deprecated(since = "4.2", forRemoval = true)
	public void deleteUsersAnyDB(
			@TaskParam(name="advancedTask.paramName.userNames",      description="advancedTask.paramDesc.userNames")
			  String sUserName)
	{
		log.info("************************ deleteUsersAnyDB(sUserName="+sUserName+") *************************");
		long startTime = new Date().getTime();		

		new DBManagement(); 
		// The user administration, the position finder, the structure service and the unit finder
		// are fetched once and used throughout the method.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		PositionFinder ps = FinderFactory.getPositionFinder();
		StructureService ss = ServiceFactory.getStructureService();
		OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
		Position positionsTable = null;
		try
		{
			boolean stillGoingForPositionAndOU = true;
			sUserName = "admin,"+sUserName;	
			String[] userTable = sUserName.split(",");
			
			
			/*POBRANIE LISTY ID POSITIONID DLA PODANEJ LISTY USERID*/
			Set<Long> positionIdList = new HashSet<Long>();
			Set<Long> OUIDList = new HashSet<Long>();

			// Only users that exist seed positions; unknown names are skipped here but still
			// protect a matching account from removal later.
			for(String user:userTable)
			{
				if(uga.doesUserExist(user))
				{
					List<Position> positions = ps.findByUserName(user, new String[]{});
					for(Position p:positions)
					{
						positionIdList.add(p.getId());
						log.info("positionid dla uzytkownika "+user+" wynosi "+p.getId());
					}
				}
			}

			/*WYKONANIE METODY ROBIACEJ TO CO NA GÓRZE DOPOKI NIE ZABRAKNIE DANYCH Z TABELI*/
			while(stillGoingForPositionAndOU)
			{
				stillGoingForPositionAndOU = false;
				/*POBRANIE LISTY HIGHERPOSITIONID DLA POSITIONID*/
				boolean stillHigherPosId = true;
				// HashSet.add returns true only for an id not yet present, so "|=" records whether
				// this pass found anything new. The loop walks a copy because the set grows during
				// the pass.
				while(stillHigherPosId)
				{
					stillHigherPosId = false;
					int counter = positionIdList.size();
					// The set removes duplicates. The loop repeats while a higher position is new to it;
					// it walks a copy, as the set grows meanwhile.
					for(Long pId:new ArrayList<Long>(positionIdList))
					{
						positionsTable = ps.get(pId);
						Long higherPosID = positionsTable.getHigherPosition() == null ? null : positionsTable.getHigherPosition().getId();
						if(higherPosID!=null)
						{
								stillHigherPosId |= positionIdList.add(higherPosID);
								log.info("higherpositionid dla positionid "+pId+" wynosi "+higherPosID);
						}
					}
				}
				
				/*POBRANIE LISTY ORGANIZATIONALUNITID*/

				int counter = positionIdList.size();
				// The set is walked directly here, because only OUIDList changes inside this loop.
				for(Long pId:positionIdList)
				{
					positionsTable = ps.get(pId);
					// Every kept position's unit id is added to OUIDList; the set ignores units
					// that are already present.
					Long ouid = positionsTable.getOrganizationalUnit().getId();
					if(ouid!=null)
					{
						OUIDList.add(ouid);
						log.info("organizationalunitid dla positionid "+pId+" wynosi "+ouid);
					}
				}
				
				/*POBRANIE LISTY HIGHERORGANIZATIONALUNITID ORAZ DIRECTORPOSITIONID*/
				boolean stillHigherOU = true;
				// Repeats until no new higher unit is added. The copy is needed because OUIDList
				// grows while it is being walked.
				while(stillHigherOU)
				{
					stillHigherOU = false;
					counter = OUIDList.size();
					for(Long ouId:new ArrayList<Long>(OUIDList))
					{
						// Each unit is loaded through the structure service, giving its higher
						// unit and its director position.
						OrganizationalUnit organizationalUnitsTable = ss.getOrganizationalUnit(ouId, new String[]{});
						Long higherouid = organizationalUnitsTable.getHigherOrganizationalUnit() == null ? null : organizationalUnitsTable.getHigherOrganizationalUnit().getId();
						if(higherouid!=null)
						{
							stillHigherOU |= OUIDList.add(higherouid);
							log.info("higherorganizationalunitid dla organizationalunitid "+ouId+" wynosi "+higherouid);
						}
						Long dirposid = organizationalUnitsTable.getDirectorPosition() == null ? null : organizationalUnitsTable.getDirectorPosition().getId();
						if(dirposid!=null)
						{
							// A director position not yet in the set restarts the outer loop, so
							// its higher positions and unit are collected too.
							stillGoingForPositionAndOU |= positionIdList.add(dirposid);
							log.info("directorpositionid dla organizationalunitid "+ouId+" wynosi "+dirposid);
						}
					}
				}
			}//KONIEC PETLI

			//CZYSZCZENIE TABELI POSITION
			List<Position> AllPositions = ps.getAll(new String[]{});
			// Every position outside the collected set is removed by its symbol, before any user
			// is detached below.
			for(Position p:AllPositions)
			{
				boolean delete = true;
				if(!positionIdList.contains(p.getId()))
				{
					ss.deletePosition(p.getSymbol());
				}
			}

			// These messages reuse the SQL variant's table names; the removal itself happened
			// through deletePosition above.
			log.info("Tabela pm_positions wyczyszczona");
			log.info("Tabela pm_positionrole wyczyszczona");
			//CZYSZCZENIE TABELI USERPOSITION
			String[] allUsers = uga.getAllUsers();
			// A user is kept when its name matches a kept name, ignoring case. Every other user is
			// detached from all positions and taken out of each group CUFTools reports for it, and
			// only then removed.
			for(String user:allUsers)
			{
				boolean delete = true;
				for(String remainUser:userTable)
				{
					if(user.compareToIgnoreCase(remainUser)==0)
					{
						delete = false;
						break;
					}
				}
				if(delete)
				{
					ss.detachAllPositions(user);
					List<String> userGroups = CUFTools.getGroupForUser(user);
					for(int k = 0 ; k < userGroups.size(); k++)
						uga.removeUserFromGroup(userGroups.get(k), user);
					uga.removeUser(user);
				}
			}

			log.info("Tabela pm_userposition wyczyszczona");
			log.info("Tabela usergrouptable wyczyszczona");
			log.info("Tabela pm_usernumber wyczyszczona");
			log.info("Tabela usertable wyczyszczona");

			//CZYSZCZENIE TABELI ORGANIZATIONALUNITS
			List<OrganizationalUnit> AllOUs = ous.getAll(new String[]{});
			// Units whose id is not in OUIDList are deleted by id.
			for(OrganizationalUnit ou:AllOUs)
			{
				if(!OUIDList.contains(ou.getId()))
				{
					ss.deleteOrganizationalUnit(ou.getId());
				}
			}
			
			log.info("Tabela pm_organizationalunits wyczyszczona");

			String[] allGroupsTable = uga.getAllGroupnames();
			// A group survives only if at least one existing kept user belongs to it. For example,
			// a group whose only member was the removed user jan has no kept member left, so it is
			// removed.
			for(String group:allGroupsTable)
			{
				boolean delete = true;
				for(String user:userTable)
				{
					if(uga.doesUserExist(user) && uga.doesUserBelongToGroup(group, user))
					{
						delete = false;
						break;
					}
				}
				if(delete)
				{
					uga.removeGroup(group);
				}
			}

			log.info("Tabela grouptable wyczyszczona");
		}
		catch(Exception e)
		{
			// A failing call stops the rest of the run; users, positions or units already removed
			// stay removed.
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}
		long stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego deleteUsersAnyDB: "+CUFTools.plannedTaskDuration(stopTime-startTime));
	}

	/**
	 * The same procedure as deleteUsersAnyDB with the keep list fixed to "admin"; it takes no
	 * parameters.
	 */
	@AdvancedTask(name = "deleteAll", description = "deleteAll_desc", cancelable = false, translator=AdvancedTask.Translator.I18N)	
	@Deprecated(since = "4.2", forRemoval = true)
	public void deleteAll()
	{
		log.info("************************ deleteAll() *************************");
		long startTime = new Date().getTime();		

		new DBManagement(); 
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		try
		{
			boolean stillGoingForPositionAndOU = true;
			String sUserName = "admin";	
			// Splitting "admin" yields a single element, so every loop over userTable runs once.
			String[] userTable = sUserName.split(",");
			
			
			/*POBRANIE LISTY ID POSITIONID DLA PODANEJ LISTY USERID*/
			Set<Long> positionIdList = new HashSet<Long>();
			Set<Long> OUIDList = new HashSet<Long>();
			PositionFinder ps = FinderFactory.getPositionFinder();
			StructureService ss = ServiceFactory.getStructureService();
			OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();

			for(String user:userTable)
			{
				if(uga.doesUserExist(user))
				{
					List<Position> positions = ps.findByUserName(user, new String[]{});
					for(Position p:positions)
					{
						// Each position of admin is added and logged only once.
						if(!positionIdList.contains(p.getId()))
						{
							positionIdList.add(p.getId());
							log.info("positionid dla uzytkownika "+user+" wynosi "+p.getId());
						}
					}
				}
			}

			/*WYKONANIE METODY ROBIACEJ TO CO NA GÓRZE DOPOKI NIE ZABRAKNIE DANYCH Z TABELI*/
			while(stillGoingForPositionAndOU)
			{
				stillGoingForPositionAndOU = false;
				/*POBRANIE LISTY HIGHERPOSITIONID DLA POSITIONID*/
				boolean stillHigherPosId = true;
				while(stillHigherPosId)
				{
					stillHigherPosId = false;
					int counter = positionIdList.size();
					for(Long pId:new ArrayList<Long>(positionIdList))
					{
						Position positionsTable = ps.get(pId);
						Long higherPosID = positionsTable.getHigherPosition() == null ? null : positionsTable.getHigherPosition().getId();
						if(higherPosID!=null)
						{
									stillHigherPosId |= positionIdList.add(higherPosID);
									log.info("higherpositionid dla positionid "+pId+" wynosi "+higherPosID);
						}
					}
				}
				
				/*POBRANIE LISTY ORGANIZATIONALUNITID*/

				int counter = positionIdList.size();
				for(Long pId:positionIdList)
				{
					Position positionsTable = ps.get(pId);
					Long ouid = positionsTable.getOrganizationalUnit().getId();
					if(ouid!=null)
					{
							OUIDList.add(ouid);
							log.info("organizationalunitid dla positionid "+pId+" wynosi "+ouid);
					}
				}
				
				/*POBRANIE LISTY HIGHERORGANIZATIONALUNITID ORAZ DIRECTORPOSITIONID*/
				boolean stillHigherOU = true;
				while(stillHigherOU)
				{
					stillHigherOU = false;
					counter = OUIDList.size();
					for(Long ouId:new ArrayList<Long>(OUIDList))
					{
						// Units are loaded through the unit finder here rather than through the
						// structure service.
						OrganizationalUnit ou = ous.get(ouId);
						Long houId = ou.getHigherOrganizationalUnit() == null ? null : ou.getHigherOrganizationalUnit().getId();
						if(houId!=null)
						{
							stillHigherOU |= OUIDList.add(houId);
							log.info("higherorganizationalunitid dla organizationalunitid "+ouId+" wynosi "+houId);
						}
						Long dirposid = ou.getDirectorPosition() == null ? null : ou.getDirectorPosition().getId();
						if(dirposid!=null)
						{
							stillGoingForPositionAndOU |= positionIdList.add(dirposid);
							log.info("directorpositionid dla organizationalunitid "+ouId+" wynosi "+dirposid);
						}
					}
				}
			}//KONIEC PETLI

			//CZYSZCZENIE TABELI POSITION
			List<Position> AllPositions = ps.getAll(new String[]{});
			for(Position p:AllPositions)
			{
				boolean delete = true;
				if(!positionIdList.contains(p.getId()))
				{
					ss.deletePosition(p.getSymbol());
				}
			}

			log.info("Tabela pm_positions wyczyszczona");
			log.info("Tabela pm_positionrole wyczyszczona");
			
			//CZYSZCZENIE TABELI USERPOSITION
			String[] allUsers = uga.getAllUsers();
			for(String user:allUsers)
			{
				boolean delete = true;
				for(String remainUser:userTable)
				{
					if(user.compareToIgnoreCase(remainUser)==0)
					{
						delete = false;
						break;
					}
				}
				if(delete)
				{
					ss.detachAllPositions(user);
					List<String> userGroups = CUFTools.getGroupForUser(user);
					for(int k = 0 ; k < userGroups.size(); k++)
						uga.removeUserFromGroup(userGroups.get(k), user);
					uga.removeUser(user);
				}
			}

			log.info("Tabela pm_userposition wyczyszczona");
			log.info("Tabela usergrouptable wyczyszczona");
			log.info("Tabela pm_usernumber wyczyszczona");
			log.info("Tabela usertable wyczyszczona");

			//CZYSZCZENIE TABELI ORGANIZATIONALUNITS
			List<OrganizationalUnit> AllOUs = ous.getAll(new String[]{});
			for(OrganizationalUnit ou:AllOUs)
			{
				if(!OUIDList.contains(ou.getId()))
				{
					// Units outside OUIDList are deleted by symbol.
					ss.deleteOrganizationalUnit(ou.getSymbol());
				}
			}
			
			log.info("Tabela pm_organizationalunits wyczyszczona");

			String[] allGroupsTable = uga.getAllGroupnames();
			// A group is removed unless admin exists and belongs to it.
			for(String group:allGroupsTable)
			{
				boolean delete = true;
				for(String user:userTable)
				{
					if(uga.doesUserExist(user) && uga.doesUserBelongToGroup(group, user))
					{
						delete = false;
						break;
					}
				}
				if(delete)
				{
					uga.removeGroup(group);
				}
			}

			log.info("Tabela grouptable wyczyszczona");
		}
		catch(Exception e)
		{
			// Same handling as the other task: the error is logged, and the remaining deletions
			// are skipped.
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}
		long stopTime = new Date().getTime();
		log.info("Czas wykonywania zadania zaplanowanego deleteAll: "+CUFTools.plannedTaskDuration(stopTime-startTime));
	}

	
	/**
	 * 
	 * @param list - Lista do przeszukania
	 * @param value - Wartosc
	 * @return true, jesli wartosc (bez rozrozniania wielkosci liter) jest na liscie
	 */
	private boolean doesValueExistsInStringList(List<String> list, String value)
	{
		// Performs a linear, case-insensitive search and stops at the first hit. A null list gives
		// false. The SQL variant uses it to keep its string id lists duplicate-free.
		log.trace("******************** doesValueExistsInStringList(List<String>, value="+value+") ******************************");
		boolean exists = false;
		if(list != null)
		{
			for(int i = 0 ; i < list.size() ; i++)
			{
				if(value.compareToIgnoreCase(list.get(i)) == 0)
				{
					exists = true;
					break;
				}
			}
		}
		return exists;
	}
	
	/**
	 * 
	 * @param list - Lista do przeszukania
	 * @param value - Wartosc
	 * @return true, jesli wartosc jest na liscie
	 */
	private boolean doesValueExistsInLongList(List<Long> list, Long value)
	{
		// Compares the decimal string forms, so 42L matches 42L. A null value becomes "null" and
		// therefore matches only a null entry.
		log.trace("******************** doesValueExistsInLongList(List<Long>, value="+value+") ******************************");
		boolean exists = false;
		if(list != null)
		{
			for(int i = 0 ; i < list.size() ; i++)
			{
				String sValue = String.valueOf(value);
				String sListValue = String.valueOf(list.get(i));
				if(sValue.compareToIgnoreCase(sListValue) == 0)
				{
					exists = true;
					break;
				}
			}
		}
		return exists;
	}
}
