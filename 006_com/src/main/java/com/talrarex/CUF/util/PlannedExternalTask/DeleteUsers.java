/*
 * Scheduled cleanup task that keeps a given set of users, always including "admin", and deletes
 * every other user together with the positions, organizational units and groups that the kept
 * users do not need. From the kept users' positions it first builds a closure: it adds higher
 * positions, then the units of those positions, then higher units, and the director positions of
 * those units, and repeats until a pass adds nothing new. deleteUsersDBPostgres does this with SQL
 * run through one JDBC Statement, while deleteUsersAnyDB and deleteAll use the workflow engine's
 * user and group administration with the structure service and finders. Each method keeps its own
 * local ID sets, so the three can be called independently and in any order. Failures are caught,
 * written to both taskLog and log, and not rethrown, so a scheduler sees a normal return.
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

public class DeleteUsers extends AbstractAdvancedTask {
	
	/**
	 * Per-instance log4j logger used for trace, debug and error output of every method, alongside
	 * the inherited taskLog.
	 */
	public Logger log = Logger.getLogger(DeleteUsers.class);

	/**
	 * Funkcja usuwająca bezpośrednio w bazie danych wszystkich poza wskazanymi użytkownikami i adminem (pozostawia ich position oraz organizationalunit)
	 * @param sUserName - oddzieleni przecinkami userName ktorzy zostają
	 */
	public void deleteUsersDBPostgres(String sUserName) {
		log.debug("************************ deleteUsersDBPostgres(sUserName=" + sUserName + ") *************************");
		long startTime = (new Date()).getTime();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sQuery="";
		
		try {
			boolean stillGoingForPositionAndOU = true;
			// Prepending "admin," means admin is always kept. With sUserName "jan,ola" userTable
			// becomes ["admin","jan","ola"], and with an empty string it becomes ["admin"] because
			// split drops trailing empty strings. Entries are not trimmed, so " ola" matches no
			// stored name.
			sUserName = "admin," + sUserName;
			String[] userTable = sUserName.split(",");
	   		
			//Inicjacja Bazy Danych
			con = DBManagement.ConnectToDB();
			// This single Statement runs every query and delete below. Under JDBC, executing again
			// on a Statement closes its previous ResultSet, so each reassignment of rs replaces
			// the last one and only the final rs is left for finally to close.
			stmt = con.createStatement();
			
			//---------------------------------------------------------------------------
			//Pobieranie wszystkich przydatnych Position
			sQuery = "SELECT * FROM pm_userposition";
			rs = stmt.executeQuery(sQuery);
			
			List<String> positionIdList = new ArrayList<String>();
			List<String> OUIDList = new ArrayList<String>();
			
			// Full scan of pm_userposition. Each row's userid is compared case-insensitively
			// against every kept name, and matching positionid values are collected as strings
			// without duplicates. A user with two positions contributes both.
			while (rs.next())
	   		{
				for (String user : userTable){
				
					String userName = rs.getString("userid");
					
					if (userName.compareToIgnoreCase(user) == 0)
					{
						String posID = rs.getString("positionid");
						
						if (!Tools.isNullOrEmpty(posID) && !doesValueExistsInStringList(positionIdList, posID))
						{
							positionIdList.add(posID);
							log.debug("positionid dla uzytkownika " + user + " wynosi " + posID);
						}
					}
				}
	   		}
			
			//Pobieranie wszystkich przydatnych Position i OrganizationalUnit
			while(stillGoingForPositionAndOU)
			{
				// The outer loop repeats only when the unit phase below adds a new director
				// position. That new position's higher chain and unit still have to be collected,
				// so the loop runs again. With position 5 in unit 10 whose director is position 7,
				// the first pass adds 7 and a second pass then walks 7's higher positions and
				// unit.
				stillGoingForPositionAndOU = false;
				
				boolean stillHigherPosId = true;
				while(stillHigherPosId)
				{
					// Re-reads pm_positions until a whole pass adds no new higherpositionid, so
					// the complete chain above every kept position is reached. For the chain 5 to
					// 3 to 1, 3 and 1 are added in one or two passes depending on row order, and
					// one more pass confirms nothing is left.
					stillHigherPosId = false;
					
					sQuery = "SELECT * FROM pm_positions";
					rs = stmt.executeQuery(sQuery);
					
					while (rs.next())
			   		{
						// The size is read before looping, so IDs appended while handling this row
						// are not compared against the same row. They are caught on a later row or
						// pass.
						int counter = positionIdList.size();
						
						for(int i = 0; i < counter; i++)
			   			{
							String onePositionId = positionIdList.get(i);
							// The id column is read as an int and turned into text, so it compares
							// with the stored string IDs by their decimal form.
							String PosId = String.valueOf(rs.getInt("id"));	
								
							if (PosId.compareToIgnoreCase(onePositionId) == 0)
							{
								String higherPosID = rs.getString("higherpositionid");
								
								if (!Tools.isNullOrEmpty(higherPosID) && !doesValueExistsInStringList(positionIdList, higherPosID))
								{
									stillHigherPosId = true;
									positionIdList.add(higherPosID);
									log.debug("higherpositionid dla positionid " + onePositionId + " wynosi " + higherPosID);
								}
							}
			   			}
			   		}
				}
				// Runs once per outer pass, after the position chain is complete, and maps every
				// collected position to its organizationalunitid.
				sQuery = "SELECT * FROM pm_positions";
				rs = stmt.executeQuery(sQuery);
				
				while (rs.next())
		   		{
					int counter = positionIdList.size();
					
					for(int i = 0; i < counter; i++)
		   			{
						String onePositionId = positionIdList.get(i);
						String PosId = String.valueOf(rs.getInt("id"));	
							
						if (PosId.compareToIgnoreCase(onePositionId) == 0)
						{
							String ouid = rs.getString("organizationalunitid");
							
							if (!Tools.isNullOrEmpty(ouid) && !doesValueExistsInStringList(OUIDList, ouid))
							{
								OUIDList.add(ouid);
								log.debug("organizationalunitid dla positionid " + onePositionId + " wynosi " + ouid);
							}
						}
		   			}
		   		}
				boolean stillHigherOU = true;
				while(stillHigherOU)
				{
					stillHigherOU = false;
					
					// Walks higherorganizationalunitid links until no new unit appears. Director
					// positions found along the way set only the outer flag, because their higher
					// positions and units are gathered in the next outer pass.
					sQuery = "SELECT * FROM pm_organizationalunits";
					rs = stmt.executeQuery(sQuery);
					
					while (rs.next())
			   		{
						int counter = OUIDList.size();
						
						for(int i = 0; i < counter; i++)
			   			{
							String oneOUID = OUIDList.get(i);
							String OuId = rs.getString("id");
								
							if (OuId.compareToIgnoreCase(oneOUID) == 0)
							{
								String higherouid = rs.getString("higherorganizationalunitid");
								
								//higherorganizationalunitid
								if (!Tools.isNullOrEmpty(higherouid) && !doesValueExistsInStringList(OUIDList, higherouid))
								{
									stillHigherOU = true;
									OUIDList.add(higherouid);
									log.debug("higherorganizationalunitid dla organizationalunitid " + oneOUID + " wynosi " + higherouid);
								}
								
								//directorpositionid
								String dirposid = rs.getString("directorpositionid");
								
								if (!Tools.isNullOrEmpty(dirposid) && !doesValueExistsInStringList(positionIdList, dirposid))
								{
									stillGoingForPositionAndOU = true;
									positionIdList.add(dirposid);
									log.debug("directorpositionid dla organizationalunitid " + oneOUID + " wynosi " + dirposid);
								}
							}
			   			}
			   		}
				}
			}	
			
			//---------------------------------------------------------------------------
			//Usuwanie pm_positions
			sQuery = "delete FROM pm_positions";
			
			// Builds a delete that keeps the collected positions, for example "delete FROM
			// pm_positions where id != '5' and id != '3'". If no position was collected, no WHERE
			// clause is added and every row in the table is deleted.
			if(positionIdList != null && positionIdList.size() > 0)
			{
				sQuery += " where id != '";
				for (int i = 0; i < positionIdList.size(); i++)
				{
					if (i != positionIdList.size() - 1)
					{
						sQuery += positionIdList.get(i) + "' and id != '";
					}
					else
					{
						sQuery += positionIdList.get(i) + "'";
					}
				}
			}
			log.debug(sQuery);
			stmt.execute(sQuery);
			log.debug("Tabela pm_positions wyczyszczona");
			
			//---------------------------------------------------------------------------
			//Usuwanie pm_userposition
			sQuery = "delete FROM pm_userposition where userid != '";
			// userTable always holds at least "admin", so this WHERE clause is never empty. Single
			// quotes are doubled to stay inside the SQL literal, so O'Neil becomes 'O''Neil'.
			for (int i = 0; i < userTable.length; i++)
			{
				if (i != userTable.length - 1)
				{
					sQuery += userTable[i].replace("'", "''") + "' and userid != '";
				}
				else
				{
					sQuery += userTable[i].replace("'", "''") + "'";
				}
			}
			log.debug(sQuery);
			stmt.execute(sQuery);
			log.debug("Tabela pm_userposition wyczyszczona");
			
			//---------------------------------------------------------------------------
			//Pobieranie przydatnych objectid z usertable
			sQuery = "SELECT * FROM usertable";
			// The kept users' objectid values must be read before usertable is cleared further
			// down, because usergrouptable refers to users by objectid rather than by name.
			rs = stmt.executeQuery(sQuery);
			
			List<Long> objectIdList = new ArrayList<Long>();
			List<Long> groupIdList = new ArrayList<Long>();
			
			// Matching is case-insensitive, as for positions, and doesValueExistsInLongList stops
			// the same objectid from being added twice.
			while (rs.next())
	   		{
				for (String user : userTable){
					
					String userName = rs.getString("userid");
						
					if (userName.compareToIgnoreCase(user) == 0)
					{
						Long objID = rs.getLong("objectid");
						
						if (!doesValueExistsInLongList(objectIdList, objID))
						{
							objectIdList.add(objID);
							log.debug("objectid dla uzytkownika " + user + " wynosi " + String.valueOf(objID));
						}
					}
				}
	   		}
			
			//Pobieranie wszystkich przydatnych grupid
			sQuery = "SELECT * FROM usergrouptable";
			rs = stmt.executeQuery(sQuery);
			
			// Rows of usergrouptable whose userid equals a kept objectid give the groupid values
			// that must survive the grouptable delete at the end.
			while (rs.next())
	   		{
				for(int i = 0; i < objectIdList.size(); i++)
				{
					Long oneObjectId = objectIdList.get(i);
					String usId = String.valueOf(rs.getLong("userid"));
					
					if (usId.compareToIgnoreCase(String.valueOf(oneObjectId)) == 0)
					{
						Long grID = rs.getLong("groupid");
						
						if (!doesValueExistsInLongList(groupIdList, grID))
						{
							groupIdList.add(grID);
							log.debug("groupid dla userid " + oneObjectId + " wynosi " + String.valueOf(grID));
						}
					}
				}
	   		}
			
			//---------------------------------------------------------------------------
			//Usuwanie usergrouptable
			sQuery = "delete FROM usergrouptable";
			
			// The IDs are numeric, so they are added without quotes, for example "where userid !=
			// 12 and userid != 40". If none of the kept names exists in usertable, every
			// membership row is deleted.
			if(objectIdList != null && objectIdList.size() > 0)
			{
				sQuery += " where userid != ";
				for (int i = 0; i < objectIdList.size(); i++)
				{
					if (i != objectIdList.size() - 1)
					{
						sQuery += objectIdList.get(i) + " and userid != ";
					}
					else
					{
						sQuery += objectIdList.get(i);
					}
				}
			}
			log.debug(sQuery);
			stmt.execute(sQuery);
			log.debug("Tabela usergrouptable wyczyszczona");
	
			//---------------------------------------------------------------------------
			//Usuwanie usertable
			sQuery = "delete FROM usertable where userid != '";
			// The same name list as for pm_userposition is used. It runs only after the objectid
			// and group lookups above, which need the rows it removes.
			for (int i = 0; i < userTable.length; i++)
			{
				if (i != userTable.length - 1)
				{
					sQuery += userTable[i].replace("'", "''") + "' and userid != '";
				}
				else
				{
					sQuery += userTable[i].replace("'", "''") + "'";
				}
			}
			log.debug(sQuery);
			stmt.execute(sQuery);
			log.debug("Tabela usertable wyczyszczona");			
			
			//---------------------------------------------------------------------------
			//Usuwanie pm_organizationalunits
			sQuery = "delete FROM pm_organizationalunits";
			
			// Unit IDs are placed unquoted, like numbers. An empty list leaves no WHERE clause, so
			// every unit is deleted.
			if(OUIDList != null && OUIDList.size() > 0)
			{
				sQuery += " where id != ";
				for (int i = 0; i < OUIDList.size(); i++)
				{
					if (i != OUIDList.size() - 1)
					{
						sQuery += OUIDList.get(i) + " and id != ";
					}
					else
					{
						sQuery += OUIDList.get(i);
					}
				}
			}
			log.debug(sQuery);
			stmt.execute(sQuery);
			log.debug("Tabela pm_organizationalunits wyczyszczona");
			
			//---------------------------------------------------------------------------
			//Usuwanie pm_positionrole
			sQuery = "delete FROM pm_positionrole";
			
			// Role assignments follow the same kept position set as pm_positions, so the surviving
			// positions keep their roles.
			if(positionIdList != null && positionIdList.size() > 0)
			{
				sQuery += " where positionid != '";
				for (int i = 0; i < positionIdList.size(); i++)
				{
					if (i != positionIdList.size() - 1)
					{
						sQuery += positionIdList.get(i) + "' and positionid != '";
					}
					else
					{
						sQuery += positionIdList.get(i) + "'";
					}
				}
			}
			log.debug(sQuery);
			stmt.execute(sQuery);
			log.debug("Tabela pm_positionrole wyczyszczona");

			//---------------------------------------------------------------------------
			//Usuwanie user z pm_usernumber
			sQuery = "delete FROM pm_usernumber where userid != '";
			// Number entries are filtered by user name, exactly like usertable.
			for (int i = 0; i < userTable.length; i++)
			{
				if (i != userTable.length - 1)
				{
					sQuery += userTable[i].replace("'", "''") + "' and userid != '";
				}
				else
				{
					sQuery += userTable[i].replace("'", "''") + "'";
				}
			}
			log.debug(sQuery);
			stmt.execute(sQuery);
			log.debug("Tabela pm_usernumber wyczyszczona");
			
			//---------------------------------------------------------------------------
			//Usuwanie grupy z grouptable
			sQuery = "delete FROM grouptable";
			
			// Groups outside the kept users' memberships are deleted. If the kept users belong to
			// no group, the unfiltered statement empties grouptable.
			if(groupIdList != null && groupIdList.size() > 0)
			{
				sQuery += " where objectid != ";
				for (int i = 0; i < groupIdList.size(); i++)
				{
					if (i != groupIdList.size() - 1)
					{
						sQuery += groupIdList.get(i) + " and objectid != ";
					}
					else
					{
						sQuery += groupIdList.get(i);
					}
				}
			}
			log.debug(sQuery);
			stmt.execute(sQuery);
			log.debug("Tabela grouptable wyczyszczona");		
			
		} 
		catch(Exception e) 
		{
			// Any failure skips the remaining steps, while the deletes already executed stay
			// issued, since this method sends no commit or rollback itself. The error is only
			// logged.
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}		
		finally
		{
			// The resources are closed in reverse order of opening, each in its own try, so a
			// failing close does not stop the others from closing.
			try { if (rs != null) rs.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
			try { if (stmt != null) stmt.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
			try { if (con != null) con.close(); } catch (Exception e) { log.error(e.getMessage(), e); }
		}
		// The duration is measured and logged whether or not the body threw.
		long stopTime = (new Date()).getTime();
		log.debug("Czas wykonywania zadania zaplanowanego deleteUsersDBPostgres: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}

	/**
	 * Funkcja usuwająca przez API wszystkich poza wskazanymi użytkownikami i adminem (pozostawia ich position oraz organizationalunit)
	 * @param sUserName - oddzieleni przecinkami userName ktorzy zostają
	 */
	@AdvancedTask(
    	name = "deleteUsersAnyDB",
    	description = "deleteUsersAnyDB_desc",
    	cancelable = false,
    	translator = AdvancedTask.Translator.I18N
        )
	public void deleteUsersAnyDB(
			@TaskParam(name = "advancedTask.paramName.userNames", description = "advancedTask.paramDesc.userNames") String sUserName
			) {
		log.debug("************************ deleteUsersAnyDB(sUserName=" + sUserName + ") *************************");
		long startTime = (new Date()).getTime();
		DBManagement dbManag = new DBManagement();
		// These lookups sit outside the try, so if obtaining the engine or a finder or service
		// fails, the exception leaves this method instead of being logged by the catch below.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		PositionFinder ps = FinderFactory.getPositionFinder();
		StructureService ss = ServiceFactory.getStructureService();
		OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
		
		try {
			boolean stillGoingForPositionAndOU = true;
			sUserName = "admin," + sUserName;
			String[] userTable = sUserName.split(",");
			
			//---------------------------------------------------------------------------
			//Pobieranie wszystkich przydatnych Position
			Set<Long> positionIdList = new HashSet<Long>();
			Set<Long> OUIDList = new HashSet<Long>();
			
			// Names unknown to the engine are skipped. Sets of Long remove duplicate IDs, so a
			// position shared by two kept users is stored once.
			for (String user : userTable) {
				if (uga.doesUserExist(user)) {
					List<Position> positions = ps.findByUserName(user);
					for (Position p : positions) {
						positionIdList.add(p.getId());
						log.debug("positionid dla uzytkownika " + user + " wynosi " + p.getId());
					}
				}
			}

			//Pobieranie wszystkich przydatnych Position i OrganizationalUnit
	   		while(stillGoingForPositionAndOU)
			{
				stillGoingForPositionAndOU = false;
				
				boolean stillHigherPosId = true;
				while(stillHigherPosId)
				{
					stillHigherPosId = false;
					
					int counter = positionIdList.size();
					
					// Iterates over a copy because the loop adds to positionIdList, and changing a
					// HashSet while iterating it directly throws ConcurrentModificationException.
					for (Long pId : new ArrayList<Long>(positionIdList)) {
						Position positionsTable = ps.get(pId);
						Long higherPosID = positionsTable.getHigherPosition() == null ? null : positionsTable.getHigherPosition().getId();
						if (higherPosID != null && !positionIdList.contains(higherPosID)) {
							stillHigherPosId = true;
							positionIdList.add(higherPosID);
							log.debug("higherpositionid dla positionid " + pId + " wynosi " + higherPosID);
						}
					}
				}
				int counter = positionIdList.size();
				// Iterating the set directly is possible here because only OUIDList grows inside
				// this loop.
				for (Long pId : positionIdList) {
					Position positionsTable = ps.get(pId);
					Long ouid = positionsTable.getOrganizationalUnit().getId();					
					if (ouid != null) {
						OUIDList.add(ouid);
						log.debug("organizationalunitid dla positionid " + pId + " wynosi " + ouid);
					}
				}

				boolean stillHigherOU = true;
				while(stillHigherOU)
				{
					stillHigherOU = false;
					
					counter = OUIDList.size();
					
					// A copy again, since OUIDList grows while it is being walked. The director
					// branch adds to positionIdList, which is not being iterated here.
					for (Long ouId : new ArrayList<Long>(OUIDList)) {
						OrganizationalUnit organizationalUnitsTable = ss.getOrganizationalUnit(ouId);
						
						//higherorganizationalunitid
						Long higherouid = organizationalUnitsTable.getHigherOrganizationalUnit() == null ? null : organizationalUnitsTable.getHigherOrganizationalUnit().getId();
						if (higherouid != null && !OUIDList.contains(higherouid)) {
							stillHigherOU = true;
							OUIDList.add(higherouid);
							log.debug("higherorganizationalunitid dla organizationalunitid " + ouId + " wynosi " + higherouid);
						}
						
						//directorpositionid
						Long dirposid = organizationalUnitsTable.getDirectorPosition() == null ? null : organizationalUnitsTable.getDirectorPosition().getId();
						if (dirposid != null && !positionIdList.contains(dirposid)) {
							// Setting the outer flag instead of stillHigherOU sends the new
							// director position through the position chain and unit steps again.
							stillGoingForPositionAndOU = true;
							positionIdList.add(dirposid);
							log.debug("directorpositionid dla organizationalunitid " + ouId + " wynosi " + dirposid);
						}
					}
				}
			}
			
	   		//---------------------------------------------------------------------------
			//Usuwanie pm_positions
			List<Position> AllPositions = ps.getAll();
			// Positions outside the collected set are deleted by symbol. This happens before users
			// are removed, so detachAllPositions later only meets positions that still exist.
			for(Position p:AllPositions) {
				boolean delete = true;
				if (!positionIdList.contains(p.getId())) {
					ss.deletePosition(p.getSymbol());
				}
			}
			log.debug("Tabela pm_positions wyczyszczona");
			log.debug("Tabela pm_positionrole wyczyszczona");
			
			//---------------------------------------------------------------------------
			//Usuwanie uzytkownikow wraz z ich przypisaniami do stanowisk i grup
			String[] allUsers = uga.getAllUsers();
			// Each engine user not matching a kept name case-insensitively is detached from all
			// positions, removed from every group CUFTools.getGroupForUser reports, and only then
			// removed itself.
			for(String user : allUsers) {
				boolean delete = true;
				for (String remainUser : userTable){
					if (user.compareToIgnoreCase(remainUser) == 0)
					{
						delete = false;
						break;
					}
				}
				if(delete)
				{
					ss.detachAllPositions(user);
					List<String> userGroups = CUFTools.getGroupForUser(user);
					for(int k=0;k<userGroups.size();k++){
						uga.removeUserFromGroup(userGroups.get(k), user);
					}
					uga.removeUser(user);
				}
			}
			log.debug("Tabela pm_userposition wyczyszczona");
			log.debug("Tabela usergrouptable wyczyszczona");
			log.debug("Tabela pm_usernumber wyczyszczona");
			log.debug("Tabela usertable wyczyszczona");			
			
			//---------------------------------------------------------------------------
			//Usuwanie pm_organizationalunits
			List<OrganizationalUnit> AllOUs = ous.getAll();
			// Units are removed by ID after positions and users, so by then the kept positions
			// point only at kept units.
			for (OrganizationalUnit ou:AllOUs) {
				if (!OUIDList.contains(ou.getId())) {
					ss.deleteOrganizationalUnit(ou.getId());
				}
			}
			
			log.debug("Tabela pm_organizationalunits wyczyszczona");

			//---------------------------------------------------------------------------
			//Usuwanie grup, do ktorych nie nalezy zaden z pozostawionych uzytkownikow
			String[] allGroupsTable = uga.getAllGroupnames();
			// A group survives if at least one kept user who exists belongs to it. Because users
			// were removed first, groups left with only deleted members are removed here.
			for(String group : allGroupsTable) {
				boolean delete = true;
				
				for (String user : userTable){
					if (uga.doesUserExist(user)) {
						if (uga.doesUserBelongToGroup(group, user)) {
							delete = false;
							break;
						}
					}
				}
				if(delete)
				{
					uga.removeGroup(group);
				}
			}
			
			log.debug("Tabela grouptable wyczyszczona");		
			
		} 
		catch(Exception e) 
		{
			// As in the SQL variant, the error is logged and not rethrown, and the steps already
			// done are not undone.
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}		
		long stopTime = (new Date()).getTime();
		log.debug("Czas wykonywania zadania zaplanowanego deleteUsersAnyDB: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
	/**
	 * Funkcja usuwająca przez API wszystkich poza adminem (pozostawia jego position oraz organizationalunit)
	 */
	@AdvancedTask(
	    	name = "deleteAll",
	    	description = "deleteAll_desc",
	    	cancelable = false,
	    	translator = AdvancedTask.Translator.I18N
	        )
	public void deleteAll() {
		log.debug("************************ deleteAll() *************************");
		long startTime = (new Date()).getTime();
		DBManagement dbManag = new DBManagement();
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		try {
			boolean stillGoingForPositionAndOU = true;
			// The kept list is fixed to "admin", so split gives a single element and every loop
			// over userTable runs once.
			String sUserName = "admin";
			String[] userTable = sUserName.split(",");
			
			//---------------------------------------------------------------------------
			//Pobieranie wszystkich przydatnych Position
			Set<Long> positionIdList = new HashSet<Long>();
			Set<Long> OUIDList = new HashSet<Long>();
			
			
			// Unlike deleteUsersAnyDB, the finders and service are obtained inside the try, so a
			// failure here is caught and logged.
			PositionFinder ps = FinderFactory.getPositionFinder();
			StructureService ss = ServiceFactory.getStructureService();
			OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
			
			for (String user : userTable) {
				if (uga.doesUserExist(user)) {
					List<Position> positions = ps.findByUserName(user);
					for (Position p : positions) {
						// The Set ignores duplicates anyway. This check only keeps the debug line
						// from repeating for a position already collected.
						if (!positionIdList.contains(p.getId())) {
				    		positionIdList.add(p.getId());
							log.debug("positionid dla uzytkownika " + user + " wynosi " + p.getId());
						}
						
					}
				}
			}
			
			//Pobieranie wszystkich przydatnych Position i OrganizationalUnit
			while(stillGoingForPositionAndOU)
			{
				stillGoingForPositionAndOU = false;
				
				boolean stillHigherPosId = true;
				while(stillHigherPosId)
				{
					stillHigherPosId = false;
					
					int counter = positionIdList.size();
					
					// The same fixed-point walk as in deleteUsersAnyDB, iterating a copy so new
					// higher positions can be added safely.
					for (Long pId : new ArrayList<Long>(positionIdList)) {
						Position positionsTable = ps.get(pId);
						Long higherPosID = positionsTable.getHigherPosition() == null ? null : positionsTable.getHigherPosition().getId();
						
						if (higherPosID != null && !positionIdList.contains(higherPosID)) {
							stillHigherPosId = true;
							positionIdList.add(higherPosID);
							log.debug("higherpositionid dla positionid " + pId + " wynosi " + higherPosID);
						}
					}
				}
				
				int counter = positionIdList.size();
				for (Long pId : positionIdList) {
					Position positionsTable = ps.get(pId);
					Long ouid = positionsTable.getOrganizationalUnit().getId();
					
					if (ouid != null)
					{
						OUIDList.add(ouid);
						log.debug("organizationalunitid dla positionid " + pId + " wynosi " + ouid);
					}
				}

				boolean stillHigherOU = true;
				while(stillHigherOU)
				{
					stillHigherOU = false;
					
					counter = OUIDList.size();
					
					for (Long ouId : new ArrayList<Long>(OUIDList)) {
						// Units are loaded through the unit finder here, while deleteUsersAnyDB
						// uses the structure service.
						OrganizationalUnit ou = ous.get(ouId);
						
						//higherorganizationalunitid
						Long houId = ou.getHigherOrganizationalUnit() == null ? null : ou.getHigherOrganizationalUnit().getId();
						if (houId != null && !OUIDList.contains(houId))
						{
							stillHigherOU = true;
							OUIDList.add(houId);
							log.debug("higherorganizationalunitid dla organizationalunitid " + ouId + " wynosi " + houId);
						}
						
						//directorpositionid
						Long dirposid = ou.getDirectorPosition() == null ? null : ou.getDirectorPosition().getId();
						
						if (dirposid != null && !positionIdList.contains(dirposid))
						{
							// A new director position forces another outer pass, so its higher
							// positions and unit are also kept.
							stillGoingForPositionAndOU = true;
							positionIdList.add(dirposid);
							log.debug("directorpositionid dla organizationalunitid " + ouId + " wynosi " + dirposid);
						}
					}
				}
			}
			
			//---------------------------------------------------------------------------
			//Usuwanie pm_positions
			List<Position> AllPositions = ps.getAll();
			for(Position p:AllPositions) {
				boolean delete = true;
				if (!positionIdList.contains(p.getId())) {
					ss.deletePosition(p.getSymbol());
				}
			}
			log.debug("Tabela pm_positions wyczyszczona");
			log.debug("Tabela pm_positionrole wyczyszczona");
			
			//---------------------------------------------------------------------------
			//Usuwanie uzytkownikow wraz z ich przypisaniami do stanowisk i grup
			String[] allUsers = uga.getAllUsers();
			// Every user except admin, compared case-insensitively, loses positions and group
			// memberships and is then removed.
			for(String user : allUsers) {
				boolean delete = true;
				for (String remainUser : userTable){
					if (user.compareToIgnoreCase(remainUser) == 0)
					{
						delete = false;
						break;
					}
				}
				if(delete)
				{
					ss.detachAllPositions(user);
					List<String> userGroups = CUFTools.getGroupForUser(user);
					for(int k=0;k<userGroups.size();k++){
						uga.removeUserFromGroup(userGroups.get(k), user);
					}
					uga.removeUser(user);
				}
			}
			log.debug("Tabela pm_userposition wyczyszczona");
			log.debug("Tabela usergrouptable wyczyszczona");
			log.debug("Tabela pm_usernumber wyczyszczona");
			log.debug("Tabela usertable wyczyszczona");			
			
			//---------------------------------------------------------------------------
			//Usuwanie pm_organizationalunits
			List<OrganizationalUnit> AllOUs = ous.getAll();
			for (OrganizationalUnit ou:AllOUs) {
				if (!OUIDList.contains(ou.getId())) {
					// Units outside the kept set are removed by symbol here, while
					// deleteUsersAnyDB passes the ID.
					ss.deleteOrganizationalUnit(ou.getSymbol());
				}
			}
			log.debug("Tabela pm_organizationalunits wyczyszczona");
			
			//---------------------------------------------------------------------------
			//Usuwanie grup, do ktorych nie nalezy admin
			String[] allGroupsTable = uga.getAllGroupnames();
			// Only groups that admin belongs to survive. If admin does not exist in the engine,
			// every group is removed.
			for(String group : allGroupsTable) {
				boolean delete = true;
				
				for (String user : userTable){
					if (uga.doesUserExist(user)) {
						if (uga.doesUserBelongToGroup(group, user)) {
							delete = false;
							break;
						}
					}
				}
				if(delete)
				{
					uga.removeGroup(group);
				}
			}
			
			log.debug("Tabela grouptable wyczyszczona");		
			
		} 
		catch(Exception e) 
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
		}		
		long stopTime = (new Date()).getTime();
		log.debug("Czas wykonywania zadania zaplanowanego deleteAll: " + CUFTools.plannedTaskDuration(stopTime - startTime));
	}
	
	/**
	 * Funkcja sprawdza czy istnieje dana wartosc w liscie (bez rozrozniania wielkosci liter)
	 */
	private boolean doesValueExistsInStringList(List<String> list, String value)
	{
		// Linear case-insensitive search. A null list gives false, and with a non-empty list a
		// null value throws when compareToIgnoreCase is called.
		log.trace("******************** doesValueExistsInStringList(List<String>, value=" + value + ") ******************************");
		boolean exists = false; 
		
		if (list != null)
		{
			for(int i = 0; i < list.size(); i++)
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
	 * Funkcja sprawdza czy istnieje dana wartosc w liscie
	 */
	private boolean doesValueExistsInLongList(List<Long> list, Long value)
	{
		// Compares the decimal text of both values, so 42L and an element 42L give "42" and "42"
		// and match. A null value becomes "null" and matches only a null element, and a null list
		// gives false.
		log.trace("******************** doesValueExistsInLongList(List<Long>, value=" + value + ") ******************************");
		boolean exists = false; 
		
		if (list != null)
		{
			for(int i = 0; i < list.size(); i++)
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
