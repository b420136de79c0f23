/*
 * Imports document sets (links) from the sheet named "Zestawy dokumentów" of an .xls workbook as a
 * scheduled task, creating each set, its indexes, index-to-document-class connections and access
 * rights through LinkService, ArchiveServices and Authorization. Rows are read top to bottom, and
 * a row that names a set makes it the current one for every later row until the next named set.
 * Index, connection and rights columns of each row then apply to that current set. Failures are
 * reported per row as warnings or errors and do not stop the remaining rows. Two static helpers
 * turn names into ids, returning -1 when nothing matches.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Optional;

import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

@Deprecated(since = "4.2", forRemoval = true)
public class ImportLinks extends AbstractAdvancedTask
{
	/**
	 * Shared by the task method and both static helpers; task-level errors go additionally to the
	 * inherited taskLog.
	 */
	public static Logger log = Logger.getLogger(ImportLinks.class);

	/**
	 * Runs as the ImportLinksFromXLS advanced task with one path parameter; the path must point to
	 * an existing file ending in xls or XLS, or the whole import stops with a warning before any
	 * row is read.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	@AdvancedTask(
			name = "ImportLinksFromXLS",
			description = "ImportLinksFromXLS_desc", 
			cancelable = false, 
			translator = AdvancedTask.Translator.I18N)
	public void ImportLinksFromXLS(@TaskParam(
											name = "pathXls",
											description = "pathXls_desc") 
									String sXLSPath)
	{
		log.info("************ ImportLinksFromXLS(sXLSPath="+sXLSPath+") ************");
		
		// Paired with stopTime after the finally block, so the logged duration covers failed runs
		// too.
		long startTime = new Date().getTime();
		
		File xls = null;
		WorkbookSettings wbs = null;
		Workbook workbook = null;
		// Maps header text to column index, filled from the first 12 cells of row 0; a repeated
		// header keeps the last column. A header missing from the sheet gives null here, and
		// unboxing it in getCell throws, which the row's generic catch logs as an error.
		HashMap<String, Integer> header = new HashMap<String, Integer>();
		LinkService linkService = SpringContext.getBean(LinkService.class);
		DBManagement dbm = new DBManagement();
		
		// Used only by the rights step to check that the named user or group exists before a right
		// is granted.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		// bContinue, helpLinkName, linkId and linkIndexId carry state from the row that created
		// the current set into the rows that follow it.
		boolean bContinue = false;
		String helpLinkName = "";
		long linkId = -1;
		long linkIndexId = -1;
		
		try
		{
			// Separators are normalized first so the path string is consistent before the
			// extension test and File creation.
			sXLSPath = CUFTools.convertBackslashesToSlashes(sXLSPath);
			
			// Only the exact endings xls and XLS pass; a mixed-case ending such as Xls is
			// rejected.
			if(!sXLSPath.endsWith("xls") && !sXLSPath.endsWith("XLS"))
			{
				throw new CUFException("Sciezka do pliku postaci "+sXLSPath+" nie odnosi sie do pliku xls");
			}
			
			xls = new File(sXLSPath);
			
			if(xls==null || !xls.exists())
			{
				throw new CUFException("Plik xls nie istnieje w lokalizacji "+sXLSPath);
			}
			
			wbs = new WorkbookSettings();
			// The workbook is decoded with ISO-8859-2, which the cell text and header lookups
			// depend on.
			wbs.setEncoding("ISO-8859-2");
			workbook = Workbook.getWorkbook(xls, wbs);
			
			// The sheet is looked up by exact name; any other sheet in the workbook is ignored.
			Sheet sheet = workbook.getSheet("Zestawy dokumentów");
			
			if(sheet==null)
			{
				throw new CUFException("Brak arkusza Zestawy dokumentów w pliku xls w lokalizacji "+sXLSPath);
			}
			
			for(int i=0; i<12; i++)
			{
				String cell = sheet.getCell(i, 0).getContents();
				header.put(cell, i);
			}
			
			log.info("Poprawne rozpoznanie arkusza z zestawami dokumentow");
			
			// Row 0 holds headers, so data starts at row 1; each row has its own try so one bad
			// row only skips itself.
			for(int i=1; i<sheet.getRows(); i++)
			{	
				try
				{
					String linkName = sheet.getCell(header.get("Nazwa zestawu"), i).getContents();
					String linkDescr = sheet.getCell(header.get("Opis zestawu"), i).getContents();
					
					String indexName = sheet.getCell(header.get("Nazwa indeksu"), i).getContents();
					String indexDescr = sheet.getCell(header.get("Opis indeksu"), i).getContents();
					String indexType = sheet.getCell(header.get("Typ indeksu"), i).getContents();
					String indexValues = sheet.getCell(header.get("Wartości"), i).getContents();
					
					String docClassName = sheet.getCell(header.get("Klasa dokumentów"), i).getContents();
					String linkIndexName = sheet.getCell(header.get("Indeks z zestawu"), i).getContents();
					String docClassIndexName = sheet.getCell(header.get("Powiązanie"), i).getContents();
					
					String resourceId = sheet.getCell(header.get("Nazwa użytkownika/grupy"), i).getContents();
					String isGroup = sheet.getCell(header.get("Grupa"), i).getContents();
					String rightLevel = sheet.getCell(header.get("Poziom uprawnienia"), i).getContents();

					
					//dodanie zestawu dokumentow do systemu
					if(!Tools.isNullOrEmpty(linkName))
					{
						helpLinkName = linkName;
						linkId = -1;
						linkIndexId = -1;
						bContinue = false;
						
						// A duplicate name leaves bContinue false, so this row's remaining columns
						// and all following rows without a set name are skipped.
						if(ArchiveServices.DoesLinkExist(linkName))
						{
							bContinue = false;
							throw new CUFException("Zestaw dokumentow o nazwie "+linkName+" istnieje juz w systemie");
						}
						
						if(linkDescr == null)
						{
							linkDescr = "";
						}
						
						Link link = new Link();
						link.setName(linkName);
						link.setDescription(linkDescr);
						
						// addLink reports failure by returning -1; any other value becomes the id
						// used by the index, connection and rights steps.
						linkId = linkService.addLink(link);
						
						if(linkId == -1)
						{
							bContinue = false;
							throw new CUFException("Blad podczas dodawania zestawu dokumentow o nazwie "+linkName+" do systemu");
						}
						else
						{
							bContinue = true;
							log.info("Poprawnie dodano zestaw dokumentow o nazwie "+linkName+" do systemu");
						}
					}
					
					// bContinue is only reset by a row that names a link. After a duplicate or
					// failed link, every following row without a link name is skipped until the
					// next link is added. Rows before the first link are skipped as well.
					if(bContinue)
					{
						//dodanie indeksu zestawu dokumentow do zestawu dokumentow
						try
						{
							// Index creation runs before the connection step, so one row may both
							// define an index and connect it to a document class.
							if(!Tools.isNullOrEmpty(indexName))
							{
								linkIndexId = -1;
								
								// Any id other than -1 means the index name is already taken in
								// this set, which aborts the rest of this row.
								long checkLinkIndexId = getLinkIndexId(String.valueOf(linkId),indexName);
								
								if(checkLinkIndexId != -1)
								{
									throw new CUFException("Indeks o nazwie "+indexName+" istnieje dla zestawu dokumentow o nazwie "+helpLinkName+" w systemie");
								}
								
								if(indexDescr == null)
								{
									indexDescr = "";
								}
								
								if(indexValues == null)
								{
									indexValues = "";
								}
								
								if(Tools.isNullOrEmpty(indexType))
								{
									throw new CUFException("Nie podano typu indeksu o nazwie "+indexName+" dla zestawu dokumentow o nazwie "+helpLinkName+" w pliku xls");
								}
								
								// Either the localized label or the English keyword is accepted,
								// case-insensitively, and stored as the lowercase English keyword;
								// for example "FLOAT" becomes "float". Any other value aborts the
								// row.
								if(indexType.equalsIgnoreCase("Całkowity") ||
										indexType.equalsIgnoreCase("integer"))
								{
									indexType = "integer";
								}
								else if(indexType.equalsIgnoreCase("Zmiennoprzecinkowy") ||
										indexType.equalsIgnoreCase("float"))
								{
									indexType = "float";
								}
								else if(indexType.equalsIgnoreCase("Tekstowy") ||
										indexType.equalsIgnoreCase("string"))
								{
									indexType = "string";
								}
								else if(indexType.equalsIgnoreCase("Data") ||
										indexType.equalsIgnoreCase("date"))
								{
									indexType = "date";
								}
								else if(indexType.equalsIgnoreCase("Lista wartości") ||
										indexType.equalsIgnoreCase("list"))
								{
									indexType = "list";
								}
								else
								{
									throw new CUFException("Nieznany typ indeksu o nazwie "+indexName+" dla zestawu dokumentow o nazwie "+helpLinkName+" w pliku xls");
								}
								
								// The link is fetched again by the stored id so the new index is
								// attached to the set created in an earlier or the same row.
								LinkIndex linkIndex = LinkIndex.builder()
										.link(linkService.getLink(linkId))
										.name(indexName)
										.description(indexDescr)
										.type(indexType)
										.values(indexValues)
										.build();

								// Any failure while saving is rethrown as CUFException, so it is
								// logged only as a warning.
								try
								{
									linkService.addLinkIndex(linkIndex);
								}
								catch (Exception e)
								{
									throw new CUFException("Blad podczas dodawania indeksu o nazwie "+indexName+" do systemu");
								}
								
								log.info("Poprawnie dodano indeks o nazwie "+indexName+" do systemu");
							}
							
							//tworzenie powiazania indeksu z zestawu z indeksem z klasy dokumentow danego zestawu
							if(!Tools.isNullOrEmpty(docClassName))
							{
								// A document class name without both index names is treated as
								// incomplete input and aborts the row's rights step too.
								if(!Tools.isNullOrEmpty(linkIndexName) && !Tools.isNullOrEmpty(docClassIndexName))
								{
									
									// -1 from the helper means no class with that name exists.
									long docClassId = getDocClassId(docClassName);
									
									if(docClassId == -1)
									{
										throw new CUFException("Klasa dokumentow o nazwie "+docClassName+" nie istnieje w systemie, nie mozna utworzyc powiazania indeksow dla zestawu dokumentow "+helpLinkName);
									}
									
									// The set's index is looked up by name, so it may come from
									// this row or any earlier row of the same set.
									long checkLinkIndexId = getLinkIndexId(String.valueOf(linkId),linkIndexName);
									
									if(checkLinkIndexId == -1)
									{
										throw new CUFException("Indeks o nazwie "+linkIndexName+" nie istnieje w zestawie dokumentow "+helpLinkName+", nie mozna utworzyc powiazania dla zestawu dokuemntow o nazwie "+helpLinkName);
									}
									
									// A null id means the class has no index with that name.
									Long checkDocClassIndexId = ArchiveServices.GetIndexIdForDocClass(docClassName, docClassIndexName);
									
									if(checkDocClassIndexId == null)
									{
										throw new CUFException("Indeks o nazwie "+docClassIndexName+" nie istnieje w klasie dokumentow o nazwie "+docClassName+", nie mozna utworzyc powiazania dla zestawu dokuemntow o nazwie "+helpLinkName);
									}
									
									try
									{
										linkService.addLinkConnection(linkId, checkLinkIndexId, docClassId, checkDocClassIndexId);
									}
									catch (Exception e)
									{
										throw new CUFException("Blad podczas dodawania powiazania dla zestawu dokumentow nazwie "+helpLinkName+" do systemu");
									}
								}
								else
								{
									throw new CUFException("Nie podano wszystkich danych dla powiazania zestawu dokumentow o nazwie "+helpLinkName+" z klasa dokumentow o nazwie "+docClassName+" w pliku xls");
								}
							}
							
							//dodanie uprawnien do danego zestawu dokumentow
							if(!Tools.isNullOrEmpty(resourceId))
							{
								// The Grupa and level columns are both required whenever a user or
								// group name is given.
								if(Tools.isNullOrEmpty(isGroup) || Tools.isNullOrEmpty(rightLevel))
								{
									throw new CUFException("Nie podano wszystkich danych dla praw do zestawu dokumentow o nazwie "+helpLinkName+" w pliku xls");
								}
								else
								{
									// Only true or false, in any case, is accepted; the value is
									// later parsed by Boolean.valueOf to select user or group
									// rights.
									if(!isGroup.equalsIgnoreCase("false") && !isGroup.equalsIgnoreCase("true"))
									{
										throw new CUFException("Niedozwolona wartosc w kolumnie Grupa dla prawa do zestawu dokumentow o nazwie "+helpLinkName+" dla zasobu "+resourceId);
									}
									else
									{
										isGroup = isGroup.toLowerCase();
										
										if(isGroup.equalsIgnoreCase("false"))
										{
											if(!uga.doesUserExist(resourceId))
											{
												throw new CUFException("Uzytownik "+resourceId+" nie istnieje w systemie, przerwanie dodawania praw dla zestawu dokumentow o nazwie "+helpLinkName);
											}
										}
										else
										{
											if(!uga.doesGroupExist(resourceId))
											{
												throw new CUFException("Grupa "+resourceId+" nie istnieje w systemie, przerwanie dodawania praw dla zestawu dokumentow o nazwie "+helpLinkName);
											}
										}
										
										// Levels are cumulative: "Odczyt" grants read,
										// "Modyfikacja" grants read and modify, and "Usuwanie"
										// grants read, modify and delete, each as a separate right
										// for the current set.
										if(rightLevel.equalsIgnoreCase("Odczyt"))
										{
											Authorization.addRight(RightTreeBuilder.builder().system().archive().links().custom(linkId).read().build(), resourceId, Boolean.valueOf(isGroup));
											log.info("Dodanie praw do odczytu zestawu dokumentow o nazwie "+helpLinkName+" dla "+resourceId);
										}
										else if(rightLevel.equalsIgnoreCase("Modyfikacja"))
										{
											Authorization.addRight(RightTreeBuilder.builder().system().archive().links().custom(linkId).read().build(), resourceId, Boolean.valueOf(isGroup));
											Authorization.addRight(RightTreeBuilder.builder().system().archive().links().custom(linkId).modify().build(), resourceId, Boolean.valueOf(isGroup));
											log.info("Dodanie praw do odczytu i modyfikacji zestawu dokumentow o nazwie "+helpLinkName+" dla "+resourceId);
										}
										else if(rightLevel.equalsIgnoreCase("Usuwanie"))
										{
											Authorization.addRight(RightTreeBuilder.builder().system().archive().links().custom(linkId).read().build(), resourceId, Boolean.valueOf(isGroup));
											Authorization.addRight(RightTreeBuilder.builder().system().archive().links().custom(linkId).modify().build(), resourceId, Boolean.valueOf(isGroup));
											Authorization.addRight(RightTreeBuilder.builder().system().archive().links().custom(linkId).delete().build(), resourceId, Boolean.valueOf(isGroup));
											log.info("Dodanie praw do odczytu, modyfikacji i usuwania zestawu dokumentow o nazwie "+helpLinkName+" dla "+resourceId);
										}
										else
										{
											throw new CUFException("Niedozwolona wartosc w kolumnie Poziom uprawnienia dla prawa do zestawu dokumentu o nazwie "+helpLinkName+" dla zasobu "+resourceId);
										}
									}
								}
							}
							
						}
						catch (CUFException e)
						{
							// A CUFException here covers index, connection and rights together, so
							// a failed index skips the connection and rights of the same row but
							// not the next row.
							log.warn(e.getMessage());
						}
						catch (Exception e)
						{
							// Unexpected exceptions are also written to the task log so they
							// appear in the task's own output.
							taskLog.error(e.getMessage());
							log.error(e.getMessage(), e);
						}
						
						
					}
					
				}
				catch (CUFException e)
				{
					// Catches failures from reading cells and creating the set, such as a
					// duplicate set name.
					log.warn(e.getMessage());
				}
				catch (Exception e)
				{
					taskLog.error(e.getMessage());
					log.error(e.getMessage(), e);
				}
				
			}
			
			log.info("Zakonczono import zestawow dokumentow");
			
		}
		catch (CUFException e)
		{
			// Reached for a bad path, a missing file or a missing sheet, which end the task with a
			// warning.
			log.warn(e.getMessage());
		}
		catch (Exception e)
		{
			taskLog.error(e.getMessage());
			log.error(e.getMessage(), e);
		}
		finally
		{
			// The workbook is closed whether the import finished or failed; it stays null when the
			// path checks failed first.
			if(workbook != null)
			{
				workbook.close();
			}
		}

		long stopTime = new Date().getTime();
		
		// The elapsed milliseconds are formatted by CUFTools before logging.
		log.info("Czas wykonywania zadania zaplanowanego ImportLinksFromXLS: "+CUFTools.plannedTaskDuration(stopTime-startTime));
	}

	
    /**
     * Parses the set id from text and asks LinkService for the index by name; returns -1 when no
     * index is found or its id is null. Text that is not a number makes Long.valueOf throw.
     */
    private static long getLinkIndexId(String linkIdText, String linkName) throws Exception {
        log.trace("************ getLinkIndexId(sLinkId=" + linkIdText + ", sLinkIndexName=" + linkName + ") ************");
        long linkIndexId = -1;
        Optional<LinkIndex> linkIndex = SpringContext.getBean(LinkService.class)
                .getLinkIndexByName(Long.valueOf(linkIdText), linkName);

        if (linkIndex.isPresent()) {
            Long id = linkIndex.get().getId();
            if (id != null)
                linkIndexId = id;
        }
        return linkIndexId;
    }

	/**
	 * Looks up the class through a new DBManagement on each call and returns -1 when the lookup
	 * gives null or the row has no id.
	 */
	private static long getDocClassId(String sDocClassName) throws Exception
	{
		log.trace("************ getDocClassId(sDocClassName="+sDocClassName+") ************");
		long docClassId = -1;
		DBManagement dbm = new DBManagement();
		DocClassTable docClassTable = dbm.getDocClassByName(sDocClassName);
		if(docClassTable != null && docClassTable.getId() != null)
		{
			docClassId = docClassTable.getId();
		}
		return docClassId;
	}
	
}
