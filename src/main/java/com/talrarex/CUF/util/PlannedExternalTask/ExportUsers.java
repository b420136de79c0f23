/*
 * Exports every workflow user except the configured default administrator to a one-sheet Excel
 * workbook, with one row per user holding groups, positions, superior positions, roles,
 * organizational units, superior units and director positions as semicolon-joined text. The task
 * method checks the path, writes a styled header row, then walks the users returned by the Shark
 * user group administration. It fills in each user from the position, organizational unit and role
 * finders and writes the cells through CUFTools. The volatile progress field is written by the
 * task thread and read through getProgress, and it ends at 1.0 whether the export succeeds or
 * fails.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.util.FinderFactory;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.jooq.tools.StringUtils;

/**
 * Klasa realizujaca eksport wszystkich uzytkownikow wraz z ich grupami, pozycjami, rolami itp.
 * do pliku xls do podanego jako jeden z parametrow wejsciowych
 * 
 *
 */
public class ExportUsers extends AbstractAdvancedTask {

	/**
	 * Class-wide technical log; user-facing messages also go to the inherited taskLog.
	 */
	public static Logger log = Logger.getLogger(ExportUsers.class);
	/** Wspoldzielona miedzy watkami zmienna przechowujaca status wykonania zadania */
	private volatile double progress = 0.0;

	/**
	 * Returns the fraction of listed users processed so far, from 0.0 up to 1.0, boxed as a Double
	 * on each call.
	 */
	@Override
	public Double getProgress() {
		return progress;
	}

	/**
	 * Metoda generujaca plik xls o okreslonej, podanej sciezce do pliku, z wyeksportowanymi wszystkimi uzytkownikami
	 * wraz z komponentami jaki grupy, pozycje, role i inne
	 * 
	 * @param sXLSPath
	 * 			Zawiera sciezke do pliku do ktorego ma zostac wyeksportowana
	 * 			cala struktura organizacyjna
	 * 
	 */
	@AdvancedTask(name="ExportUsersToXLS", description="ExportUsersToXLS_desc", cancelable=false, translator=AdvancedTask.Translator.I18N )
	public void ExportUsersToXLS(
			@TaskParam(name = "pathXls", description = "pathXls_desc") String sXLSPath) throws IOException, RowsExceededException, WriteException{

		log.info("********************* ExportUsersToXLS(sXLSPath=" + sXLSPath + ") ***************");

		// Start timestamp, used only for the duration logged at the very end.
		long startTime = (new Date()).getTime();
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		DBManagement dbM = new DBManagement();
		UsersManagement um = new UsersManagement();
		File xls = null;
		WorkbookSettings wbs = null;
		WritableWorkbook w = null;
		WritableFont times12font = null;
		WritableCellFormat times12format = null;
		CellView cellView = null;
		// Used only to re-fetch director positions by id; the per-user lookup by user name uses a
		// separate finder created in the loop.
		PositionFinder ps = FinderFactory.getPositionFinder();
		OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
		// Shared column cursor: it runs over the header cells first and is reset to 0 for each
		// user row.
		int colPos = 0;
		try{

			//jesli nieprawidlowy format pliku do eksportu
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			if(!(sXLSPath.endsWith("xls") || sXLSPath.endsWith("XLS")))
				throw new CUFException("Sciezka do pliku postaci " + sXLSPath +
				" nie odnosi sie do pliku xls");

			xls = new File(sXLSPath);
			wbs = new WorkbookSettings();
			// Latin-2 (Central European) character set for the workbook settings.
			wbs.setEncoding("ISO-8859-2");
			// Creates the target file; no cell content reaches the disk until w.write() is called.
			w = Workbook.createWorkbook(xls, wbs);
			WritableSheet usersSheet = w.createSheet("Użytkownicy", 0);

			log.info("Arkusz do eksportu struktury organizacyjnej stworzony");

			//ustalenie naglowka dla poszczegolnych kolumn
			String[] colIDs = {"Imię", "Nazwisko","Login", "Hasło", "Email", "Nr", "Grupy", "Nazwa stanowiska","Symbol stanowiska", "Symbol stanowiska nadrzędnego",
					"Rola", "Nazwa jednostki organizacyjnej", "Symbol jednostki organizacyjnej", "Symbol jednostki nadrzędnej", "Symbol stanowiska kierowniczego"};

			// Header style: bold black Times 12, centred, medium border on every side, aqua fill;
			// the auto-size cell view is passed with every cell, header and data alike.
			times12font = new WritableFont(WritableFont.TIMES, 12);
			times12font.setBoldStyle(WritableFont.BOLD);
			times12font.setColour(Colour.BLACK);
			cellView = new CellView();
			cellView.setAutosize(true);
			times12format = new WritableCellFormat(times12font);
			times12format.setAlignment(Alignment.CENTRE);
			times12format.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
			times12format.setBackground(Colour.AQUA);

			//dodawanie poszczegolnych elementow naglowka
			for(int i=0;i<colIDs.length;i++){
				// Header cells go in row 0, columns 0 to 14, one for each of the 15 captions.
				CUFTools.addCellToXLSSheet(usersSheet, colPos, 0, colIDs[i], times12format, cellView);
				colPos++;
			}

			//przechodzenie po wszystkich uzytkownikach i dla kazdego z nich wypisywanie wszystkich komponentow struktury organizacyjnej
			String[] users = uga.getAllUsers();
			// Data rows start directly below the header.
			int rowPos = 1;
			// Double quotes are stripped from the property value, so a stored "\"admin\"" is
			// compared as admin; if the property is absent, the call chain fails and the export
			// ends in the general catch branch.
			String adminId = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			int usersCount = users.length;
			int i=0;
			for(String user:users)
			{
				i++;
				// Progress advances before the skip check, so skipped entries still count: with 4
				// users it goes 0.25, 0.5, 0.75, 1.0. An empty user list never enters the loop, so
				// there is no division by zero.
				progress = (double)i/usersCount;

				// The administrator match ignores case; skipped users do not advance rowPos, so no
				// blank rows appear.
				if(user==null || user.equalsIgnoreCase(adminId))
					continue;

				log.info("Uzupelnianie danych dla uzytkownika " + user);
				String userName = uga.getUserFirstName(user);
				String userSurname = uga.getUserLastName(user);
				String userEmail = uga.getUserEMailAddress(user);
				String userNumber = "";
				String userGroups = "";
				String userPositionNames = "";
				String userPositionSymbols = "";
				String userHigherPositionSymbols = "";
				String roles = "";
				String OUNames = "";
				String OUSymbols = "";
				String OUDirIDs = "";
				String HigherOUs = "";

				log.info("Pobieranie grup dla uzytkownika " + user);

				//pobieranie grup danego uzytkownika
				List<String> groupsOfUser = CUFTools.getGroupForUser(user);

				if(groupsOfUser != null){

					// Groups are joined without a trailing separator, e.g. [a, b] gives "a;b"; a
					// null list leaves the cell empty.
					for(int j=0; j<groupsOfUser.size();j++){
						if(j!=groupsOfUser.size()-1)
							userGroups = userGroups + groupsOfUser.get(j) + ";";
						else
							userGroups = userGroups + groupsOfUser.get(j);
					}

					log.info("Grupy uzytkownika " + user + " to: " + userGroups);
				}

				PositionFinder pf = FinderFactory.getPositionFinder();

				// The string array names the two associations of each position that are read
				// below.
				List<Position> userPositionTables = pf.findByUserName(user, new String[] {"higherPosition", "organizationalUnit"});

				for(Position positionsTable:userPositionTables){

					String thisPosName = positionsTable.getName();
					String thisPosSymbol = positionsTable.getSymbol();

					// A position adds to the names and symbols lists only when it has a symbol,
					// and its name falls back to the symbol, so both lists stay aligned one to
					// one: symbol KS with an empty name yields "KS;" in both.
					if(!Tools.isNullOrEmpty(thisPosSymbol)){
						userPositionSymbols = userPositionSymbols + thisPosSymbol +";";

						if(!Tools.isNullOrEmpty(thisPosName))
							userPositionNames = userPositionNames + thisPosName +";";
						else
							userPositionNames = userPositionNames + thisPosSymbol +";";
					}

					// Positions without a superior add nothing here, so this list can be shorter
					// than the symbol list and is not aligned with it.
					Long thisHigherPosId = positionsTable.getHigherPosition() != null ? positionsTable.getHigherPosition().getId() : null;

					if(thisHigherPosId!=null){
						Position higherPositionsTable = positionsTable.getHigherPosition();
						if(higherPositionsTable!=null){
							String thisHigherPosSymbol = higherPositionsTable.getSymbol();
							if(!Tools.isNullOrEmpty(thisHigherPosSymbol))
								userHigherPositionSymbols = userHigherPositionSymbols + thisHigherPosSymbol +";";
						}
					}

					Long thisOUId = positionsTable.getOrganizationalUnit() != null ? positionsTable.getOrganizationalUnit().getId() : null;

					if(thisOUId!=null){
						OrganizationalUnit ouTable = positionsTable.getOrganizationalUnit();
						if(ouTable!=null){
							String thisOUSymbol = ouTable.getSymbol();
							String thisOUName = ouTable.getName();

							// Same symbol-required, name-falls-back-to-symbol rule as for
							// positions; two positions in the same unit add that unit twice,
							// because duplicates are not removed.
							if(!Tools.isNullOrEmpty(thisOUSymbol)){
								OUSymbols = OUSymbols + thisOUSymbol +";";
								if(!Tools.isNullOrEmpty(thisOUName))
									OUNames = OUNames + thisOUName +";";
								else
									OUNames = OUNames + thisOUSymbol +";";
							}

							// The director position is loaded again by id through the shared
							// position finder before its symbol is read.
							Long thisDirId = ouTable.getDirectorPosition() != null ? ouTable.getDirectorPosition().getId() : null;
							if(thisDirId != null){
								Position dirPositionsTable = ps.get(thisDirId);
								if(dirPositionsTable!=null){
									String thisDirPosSymbol = dirPositionsTable.getSymbol();
									if(!Tools.isNullOrEmpty(thisDirPosSymbol))
										OUDirIDs = OUDirIDs + thisDirPosSymbol +";";
								}
							}

							// The superior unit is likewise loaded again by id through the shared
							// unit finder.
							Long thisHigherOUId = ouTable.getHigherOrganizationalUnit() != null ? ouTable.getHigherOrganizationalUnit().getId() : null;
							if(thisHigherOUId!=null){
								OrganizationalUnit higherOUTable = ous.get(thisHigherOUId);
								if(higherOUTable!=null){
									String thisHigherOUSymbol = higherOUTable.getSymbol();
									if(!Tools.isNullOrEmpty(thisHigherOUSymbol))
										HigherOUs = HigherOUs + thisHigherOUSymbol +";";
								}
							}
						}
					}


				}

				//pobieranie rol uzytkownika
				List<Role> userRolesList = FinderFactory.getRoleFinder().findByUserName(user);
				// Each role is written as packageId:processDefId:roleId, separated by semicolons.
				if(userRolesList!=null && userRolesList.size() > 0){
					for(Role oneRole:userRolesList)
						roles = roles + buildRoleId(oneRole) + ";";
				}

				// Each list was built with a trailing separator, which is trimmed here, e.g.
				// "A;B;" becomes "A;B"; empty strings are left untouched.
				if (userPositionNames.endsWith(";"))
					userPositionNames = userPositionNames.substring(0, userPositionNames.length()-1);

				if (userPositionSymbols.endsWith(";"))
					userPositionSymbols = userPositionSymbols.substring(0, userPositionSymbols.length()-1);

				if (userHigherPositionSymbols.endsWith(";"))
					userHigherPositionSymbols = userHigherPositionSymbols.substring(0, userHigherPositionSymbols.length()-1);

				if (roles.endsWith(";"))
					roles = roles.substring(0, roles.length()-1);

				if (OUNames.endsWith(";"))
					OUNames = OUNames.substring(0, OUNames.length()-1);

				if (OUSymbols.endsWith(";"))
					OUSymbols = OUSymbols.substring(0, OUSymbols.length()-1);

				if (OUDirIDs.endsWith(";"))
					OUDirIDs = OUDirIDs.substring(0, OUDirIDs.length()-1);

				if (HigherOUs.endsWith(";"))
					HigherOUs = HigherOUs.substring(0, HigherOUs.length()-1);

				log.info("Eksport pozostalych danych dla uzytkownika " + user);
				//umieszczanie danych o uzytkowniku w pliku
				colPos = 0;
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, userName, null, cellView);
				colPos++;
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, userSurname, null, cellView);
				colPos++;
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, user, null, cellView);
				colPos++;
				// The password column is always written as an empty string.
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, "", null, cellView);
				colPos++;
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, userEmail, null, cellView);
				colPos++;
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, userNumber, null, cellView);
				colPos++;
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, userGroups, null, cellView);
				colPos++;
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, userPositionNames, null, cellView);
				colPos++;
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, userPositionSymbols, null, cellView);
				colPos++;
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, userHigherPositionSymbols, null, cellView);
				colPos++;
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, roles, null, cellView);
				colPos++;
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, OUNames, null, cellView);
				colPos++;
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, OUSymbols, null, cellView);
				colPos++;
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, HigherOUs, null, cellView);
				colPos++;
				CUFTools.addCellToXLSSheet(usersSheet, colPos, rowPos, OUDirIDs, null, cellView);
				colPos++;
				rowPos++;

				taskLog.info("Uzytkownik " + user + " wraz z komponentami wyeksportowany do " + sXLSPath);
				log.info("Uzytkownik " + user + " wraz z komponentami wyeksportowany do " + sXLSPath);
			}

			// The workbook must be written before it is closed, or the file will not hold the
			// sheet contents.
			w.write();
			w.close();

			taskLog.info("Eksport calej struktury organizacyjnej do " + sXLSPath + " zakonczony sukcesem");
			log.info("Eksport calej struktury organizacyjnej do " + sXLSPath + " zakonczony sukcesem");
		}catch (CUFException e) {
			taskLog.error(e.getMessage());
			log.warn(e.getMessage());
		} catch (Exception e) {
			taskLog.error(e.getMessage());
			log.error(e.getMessage(),e);
			try{
				// For any other failure after the workbook was opened, it is closed and the
				// partial file deleted, so no half-written export is left behind.
				if (w!=null && xls!=null && xls.exists()){
					log.warn("Blad podczas eksportowania widokow domyslnych dla uzytkownikow. Usuwanie niepoprawnie utworzonego pliku xls z lokalizacji " + sXLSPath);
					w.close();
					xls.delete();
					log.info("Niepoprawnie utworzony plik xls zostal usuniety");

				}
			}catch (Exception ex) {
				taskLog.error(ex.getMessage());
				// Logs the original failure's message together with the cleanup exception.
				log.error(e.getMessage(),ex);
			}
		}
		// Reached on success and on both failure paths, so a caller polling progress always sees
		// completion.
		progress = 1.0;
		long stopTime = (new Date()).getTime();
		// Elapsed milliseconds are formatted by CUFTools for the log.
		log.info("Czas wykonywania zadania zaplanowanego ExportUsersToXLS: " + CUFTools.plannedTaskDuration(stopTime-startTime));
	}


	/**
	 * Joins the role's package id, process definition id and role id with colons; package p1,
	 * process proc and role mgr give "p1:proc:mgr".
	 */
	private String buildRoleId(Role role)
	{
		return StringUtils.join(new String[]
				{
					role.getPackageId(),
					":",
					role.getProcessDefId(),
					":",
					role.getRoleId()
				});
	}
}
