/*
 * Archives one workflow process instance as a PDF report inside a document-class archive. The
 * public ExportProcess opens a Shark transaction and hands it to the overload. The overload checks
 * the process definition, finds or creates the target document class and its storage folder, makes
 * sure the fixed and optional search indices exist, then finds the instance through a search and
 * calls preparePdf. preparePdf builds the report from the layout that prepareConfigurationMap
 * derives (variable order, dynamic tables, index types) and from the sort and lookup helpers
 * below. The finished file is added to the archive with one "indexId=value" entry per index, and
 * its archive id is returned as a string, or "-1" when no upload happened.
 */
package com.talrarex.CUF.util.extension;

import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.workflowData.ActivityData;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.util.ServiceFactory;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Holds only static methods; apart from the logger, no state is kept between calls, and each call
 * builds its own DBManagement, maps and PDF objects.
 */
public class ExportProcessToPdf 
{
	/**
	 * Shared Log4j logger; every method logs its entry and parameters at trace level, and failures
	 * are logged here instead of being thrown to the caller.
	 */
	public static Logger log = Logger.getLogger(ExportProcessToPdf.class);
	
	/**
	 * Transaction wrapper around the overload below. Flags such as sPDFIds or sPDFHistory count as
	 * set only when equal to "TRUE" ignoring case. sDevice, sFolder, sOtherIndecies and
	 * sTaskTemplate use the literal "NULL" for unset, sOtherIndecies also takes "ALL" or a comma
	 * list of variable ids, and sExpirationDate takes "NEVER". Parameters that reach
	 * equalsIgnoreCase are dereferenced without null checks, so callers pass "NULL" rather than
	 * null. The result is the archive file id, or "-1".
	 */
	public static String ExportProcess(String processId,
			String sClassName, String sExpirationDate, String sDevice, String sFolder, String sOtherIndecies, 
			String sLanguage, String sPDFIds, String sPDFVariables, String sPDFHistory, 
			String sPDFDocuments, String sPDFComments, String sTaskTemplate, String sLogin)
	{
		log.trace("************ ExportProcess(processId="+processId+", sClassName="+sClassName+
				", sExpirationDate="+sExpirationDate+", sDevice="+sDevice+", sFolder="+sFolder+
				", sOtherIndecies="+sOtherIndecies+", sLanguage="+sLanguage+
				", sPDFIds="+sPDFIds+", sPDFVariables="+sPDFVariables+", sPDFHistory="+sPDFHistory+
				", sPDFDocuments="+sPDFDocuments+", sPDFComments="+sPDFComments+
				", sTaskTemplate="+sTaskTemplate+ ", sLogin="+sLogin+
				") ************");
		SharkTransaction st = null ;
        // Result kept when the transaction cannot be created or the overload throws past its own
        // catch blocks.
        String pdfFileId = "-1";
      try
      {
        // This is the transaction the overload passes to every Shark call it makes. It is
        // committed only after the overload returns.
        st = Shark.getInstance().createTransaction();
        pdfFileId = ExportProcess(st, processId, sClassName,
        		sExpirationDate, sDevice, sFolder, sOtherIndecies,  
        		sLanguage, sPDFIds, sPDFVariables, sPDFHistory,
        		sPDFDocuments, sPDFComments, sTaskTemplate, sLogin);
        // Commit runs even when the overload returned "-1". The overload catches every Exception
        // raised inside its try block, so this catch mostly sees commit failures and Errors.
        st.commit();
      }
      catch (Throwable e)
      {
        // On failure, the caches tied to this transaction are emptied before rollback. Each
        // cleanup step has its own try, so one failing step does not skip the next. If
        // createTransaction itself threw, st is still null: each cleanup is called with null, and
        // any failure is only logged.
        log.error(e.getMessage(), e);
        try 
        {
        	Shark.getInstance().emptyCaches(st);
        } 
		catch (Exception ex) 
		{
			log.error(ex.getMessage(), ex);
		}
        try
        {
          st.rollback();
        }
        catch (Exception re)
        {
          log.error(re.getMessage(), re);
        }
      }
      finally
      {
        // Runs on success and failure alike. Process locks held by the transaction are released
        // before the transaction itself, each in its own try, so a failing unlock still lets
        // release run.
        try 
        {
			Shark.getInstance().unlockProcesses(st);
		} 
        catch (Exception ex) 
        {
			log.error(ex.getMessage(), ex);
		}
        try
        {
          st.release();
        }
        catch (Exception re)
        {
          log.error(re.getMessage(), re);
        }
      }
      return pdfFileId;
	}
	
	/**
	 * Performs the export inside the caller's transaction without committing it. Validation
	 * failures are thrown as CUFException and logged as warnings; other exceptions are logged with
	 * their stack trace. In both cases the current pdfFileId is returned, which stays "-1" unless
	 * AddFileToArchive has already run.
	 */
	public static String ExportProcess(SharkTransaction st, String processId, String sClassName,
			String sExpirationDate, String sDevice, String sFolder, String sOtherIndecies, 
			String sLanguage, String sPDFIds, String sPDFVariables, String sPDFHistory, 
			String sPDFDocuments, String sPDFComments, String sTaskTemplate, String sLogin)
	{
		log.trace("************ ExportProcess(SharkTransaction, processId="+processId+
				", sClassName="+sClassName+
				", sExpirationDate="+sExpirationDate+", sDevice="+sDevice+", sFolder="+sFolder+
				", sOtherIndecies="+sOtherIndecies+", sLanguage="+sLanguage+
				", sPDFIds="+sPDFIds+", sPDFVariables="+sPDFVariables+", sPDFHistory="+sPDFHistory+
				", sPDFDocuments="+sPDFDocuments+", sPDFComments="+sPDFComments+
				", sTaskTemplate="+sTaskTemplate+ ", sLogin="+sLogin+
				") ************");
		DBManagement dbm = new DBManagement();
		String pdfFileId = "-1";
		try
		{
			// Captured once at the start, so the archive-date index records when the export began,
			// not when the upload finished.
			long nowTime = (new Date()).getTime() ;
			ProcessData processData = new ProcessData();
			// AdminMisc resolves the instance id to its definition id. If the admin interface is
			// absent, the id stays empty and the check below rejects it.
			AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
			String sProcessDefId = "";
			if(adminMisc!=null)
			{
				sProcessDefId = adminMisc.getProcessDefinitionId(st, processId);
			}
			if(Tools.isNullOrEmpty(sProcessDefId))
			{
				throw new CUFException("Niepoprawny identyfikator definicji procesu");
			}
			// Known definition ids with their names. A null or empty map ends in the final else of
			// this block. The name stored here is also the fallback process name when the live
			// instance has none.
			Map<String, String> processDefIdsAndNamesMap = processData.getProcessDefIdsNames();
			if(processDefIdsAndNamesMap!=null && processDefIdsAndNamesMap.size()!=0)
			{
				// Looks for an exact, case-sensitive match of the resolved definition id among the
				// known ones; no match stops the export.
				Iterator<String> processDefIdIterator = processDefIdsAndNamesMap.keySet().iterator();
				boolean bProcDefIdExists = false;
				while(processDefIdIterator.hasNext())
				{
					String oneProcDefId = processDefIdIterator.next();
					if(oneProcDefId.equals(sProcessDefId))
					{
						bProcDefIdExists = true;
						break;
					}
				}
				if(!bProcDefIdExists)
				{
					throw new CUFException("W systemie nie istnieje proces o identyfikatorze definicji "+sProcessDefId);
				}
				// Six fixed indices are ensured on every class used for process archives.
				// howManyIndicies starts at 6 and later grows by the number of optional indices;
				// it sizes the index array passed to the archive.
				int howManyIndicies = 6;
				String[] mandatoryIndecies = new String[howManyIndicies];
				String[] mandatoryIndeciesDesc = new String[howManyIndicies];
				String[] mandatoryIndeciesTypes = new String[howManyIndicies];
				// Type of each fixed index by position: 0 process id, 1 name, 2 start date, 3
				// start time (kept as a string), 4 archive date, 5 initiator.
				mandatoryIndeciesTypes[0] = "string";
				mandatoryIndeciesTypes[1] = "string";
				mandatoryIndeciesTypes[2] = "date";
				mandatoryIndeciesTypes[3] = "string";
				mandatoryIndeciesTypes[4] = "date";
				mandatoryIndeciesTypes[5] = "string";
				// Index 0 keeps the literal name processId in every language, which is the name
				// preparePdf queries to detect an earlier archive; only its description is
				// localized. Indices 1 to 5 use the localized label as both name and description,
				// so their names in the class depend on sLanguage.
				mandatoryIndecies[0] = "processId";
				mandatoryIndeciesDesc[0] = getMessageForLanguage("Identyfikator procesu", sLanguage);
				mandatoryIndecies[1] = getMessageForLanguage("Nazwa procesu", sLanguage);
				mandatoryIndeciesDesc[1] = mandatoryIndecies[1];
				mandatoryIndecies[2] = getMessageForLanguage("Data rozpoczęcia procesu", sLanguage);
				mandatoryIndeciesDesc[2] = mandatoryIndecies[2];
				mandatoryIndecies[3] = getMessageForLanguage("Czas rozpoczęcia procesu", sLanguage);
				mandatoryIndeciesDesc[3] = mandatoryIndecies[3];
				mandatoryIndecies[4] = getMessageForLanguage("Data archiwizacji", sLanguage);
				mandatoryIndeciesDesc[4] = mandatoryIndecies[4];
				mandatoryIndecies[5] = getMessageForLanguage("Inicjator", sLanguage);
				mandatoryIndeciesDesc[5] = mandatoryIndecies[5];
				// A null result means the class does not exist yet. It is then created on the
				// device and folder given as parameters; otherwise the existing class's storage is
				// checked against them.
				DocClassTable docClassTable = dbm.getDocClassByName(sClassName);
				String docClassId = "";
				String filesPath ="";
				ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
				if(docClassTable==null)
				{
					log.debug("Klasa "+sClassName+" nie istnieje w systemie. Proces tworzenia klasy rozpoczety");
					String sClassDescr = "";
					// The new class is described by the localized archive label followed by the
					// definition id.
					sClassDescr = getMessageForLanguage("Archiwum procesów", sLanguage)+" "+sProcessDefId+getMessageForLanguage("", sLanguage);
					String sExpireDocumentType = "dayCnt";
					// "NEVER", in any case, becomes a null expiration for the new class. Any other
					// value is stored unchanged together with the dayCnt expiry type.
					if(sExpirationDate.equalsIgnoreCase("NEVER"))
					{
						sExpirationDate = null;
					}
					String dirId = "";
					// Devices are loaded with their directories association so that getDirectories
					// can be walked below. A null list is an error; an empty list falls through to
					// the missing-directory error.
					List<Device> allDevices = as.getAllDevices(new String[] {"directories" });
					if(allDevices==null)
					{
						throw new CUFException("Brak urzadzen w systemie. Nie mozna wiec zlokalizowac urzadzenia " + sDevice );
					}
					for(Device oneDeviceTable:allDevices)
					{
						if(oneDeviceTable==null)
						{
							continue;
						}
						String deviceName = oneDeviceTable.getDeviceName();
						if(deviceName==null)
						{
							continue;
						}
						// Device and folder names are matched ignoring case. The first device with
						// a matching name ends the outer loop even when none of its folders match,
						// so later devices with the same name are not examined.
						if(sDevice.equalsIgnoreCase(deviceName))
						{
							oneDeviceTable.getId().toString();
							Set<Directory> allDirs = oneDeviceTable.getDirectories();
							for(Directory oneDirTable : allDirs)
							{
								if(oneDirTable==null)
								{
									continue;
								}
								String dirName = oneDirTable.getDirectoryName();
								if(dirName==null)
								{
									continue;
								}
								if( sFolder.equalsIgnoreCase(dirName))
								{
									String path = oneDeviceTable.getDevicePath();
									if(!Tools.isNullOrEmpty(path))
									{
										// The path is the device path joined directly to the
										// folder name, with no separator inserted; preparePdf adds
										// File.separator before the file name. If the device path
										// is empty, dirId is still set but filesPath stays empty,
										// and the check after this branch throws.
										filesPath = path+dirName;
									}
									dirId =  String.valueOf(oneDirTable.getId());
									break;
								}
							}
							break;
						}
					}
					if(Tools.isNullOrEmpty(dirId))
					{
						throw new CUFException("Nie mozna zlokalizowac w systemie katalogu " + sFolder);
					}
					log.debug("Urzadzenie " + sDevice + " oraz folder " + sFolder + " zidentyfikowane dla klasy dokumnetow " + sClassName);
					// The new class is built from the resolved directory id and the expiry
					// settings, with indexing switched on and the folder name recorded.
					docClassTable = new DocClassTable( sClassName, sClassDescr, sExpirationDate, 
							sExpireDocumentType, new Long(dirId), "false", "false");
					docClassTable.setCipherAlgorithm("");
					docClassTable.setKeyLength(new Long("0"));
					docClassTable.setDocClassIndex("true");
					docClassTable.setDocClassDirectoryName(sFolder);
					// Places the class after the highest existing order id. With no classes, the
					// null maximum becomes -1, so the first class gets order 0.
					Long lMaxIdx = dbm.getMaxOrderDocClass();
					if(lMaxIdx == null)
					{
						lMaxIdx = new Long(-1);
					}
					docClassTable.setDocClassOrderId(lMaxIdx+1);
					// The id read next is taken from the object after addDocClass. The index path
					// is built from that id, which is why the class is written a second time
					// through changeDocClass.
					dbm.addDocClass(docClassTable);
					docClassId = String.valueOf(docClassTable.getId());
					if(Tools.isNullOrEmpty(docClassId))
					{
						throw new CUFException("Nieznany identyfikator klasy dokumentow "+sClassName);
					}
					String sFullDirPath = Tools.GetFullDirPath(docClassId);
					// Example: for class id 42 the index path is the result of
					// GetFullDirPath("42") followed by "indexDir_42".
					docClassTable.setDocClassIndexPath(sFullDirPath + "indexDir_" + docClassId);
					dbm.changeDocClass(docClassTable);
					log.debug("Stworzono klase dokumentu o nazwie "+sClassName+ " oraz identyfikatorze " + docClassId );
				}
				else
				{
					log.debug("Klasa "+sClassName+" istnieje juz w systemie");
					docClassId = String.valueOf(docClassTable.getId());
					if(Tools.isNullOrEmpty(docClassId))
					{
						throw new CUFException("Nieznany identyfikator klasy dokumentow "+sClassName);
					}
					// When both sDevice and sFolder are given (not "NULL"), the existing class's
					// device must carry that name and must contain a directory with the folder
					// name, otherwise a CUFException stops the export. The path is then the device
					// path plus that folder name.
					if(!sDevice.equalsIgnoreCase("NULL") && !sFolder.equalsIgnoreCase("NULL"))
					{
						Device deviceTable = as.getDeviceForDocumentClass(new Long(docClassId), new String[] {"directories" });
						if(deviceTable==null)
						{
							throw new CUFException("Brak urzadzenia dla klasy dokumentow "+sClassName);
						}
						String deviceName = deviceTable.getDeviceName();
						if(deviceName==null || !deviceName.equalsIgnoreCase(sDevice))
						{
							throw new CUFException("Niezgodnosc nazw urzadzenia klasy "+sClassName+" z parametrem zadania zaplanowanego");
						}
						deviceTable.getId().toString();
						Set<Directory> allDirs = deviceTable.getDirectories();
						boolean bFoundDir = false;
						for(Directory oneDirTable : allDirs)
						{
							if(oneDirTable==null)
							{
								continue;
							}
							String dirName = oneDirTable.getDirectoryName();
							if(dirName==null)
							{
								continue;
							}
							if(sFolder.equalsIgnoreCase(dirName))
							{
								bFoundDir = true;
								String path = deviceTable.getDevicePath();
								if(!Tools.isNullOrEmpty(path))
								{
									filesPath = path+dirName;
									log.debug("Klasa zapisuje dokumenty w lokalizacji: " + filesPath + ". Zgodnosc urzadzenia i katalogu klasy dokumentow "+sClassName+" z parametrami zadania zaplanowanego");
								}
								break;
							}
						}
						if(!bFoundDir)
						{
							throw new CUFException("Folder zapisu dokumentow "+sFolder+" nie istnieje w urzadzeniu "+sDevice);
						}
					}
					else
					{
						// Without device and folder parameters, the path comes from the class
						// itself: its device path plus the name of its configured directory. Any
						// missing piece leaves filesPath empty, and the check after this branch
						// rejects it.
						Device deviceTable = as.getDeviceForDocumentClass(new Long(docClassId), new String[] {});
						if(deviceTable==null)
						{
							throw new CUFException("Brak urzadzenia dla klasy dokumentow "+sClassName);
						}
						String path = deviceTable.getDevicePath();
						Long dirId = docClassTable.getDocClassDirectoryId();
						if(dirId!=null)
						{
							Directory dirTable = as.getDirectory(dirId, new String[] {});
							if(dirTable!=null)
							{
								String dirName = dirTable.getDirectoryName();
								if(!Tools.isNullOrEmpty(path) && !Tools.isNullOrEmpty(dirName))
								{
									filesPath = path+dirName;
								}
							}
						}
					}
				}
				// Every branch above must have produced a non-empty folder path. The PDF is
				// written there before it is uploaded.
				if(Tools.isNullOrEmpty(filesPath))
				{
					throw new CUFException("Nieznana sciezka do zapisu zarchiwizowanych procesow");
				}
				log.debug("Sprawdzanie wystepowania obowiazkowych indeksow w klasie dokumentow "+sClassName);
				// Missing fixed indices are created one by one. A failed creation (id -1) is only
				// logged and the export continues.
				for(int i=0;i<mandatoryIndecies.length&&mandatoryIndecies.length==mandatoryIndeciesDesc.length;i++)
				{
					Long sIndexExists = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[i]);
					if(sIndexExists==null)
					{
						log.debug("Obowiazkowy indeks "+mandatoryIndecies[i]+" nie istnieje dla klasy dokumentow "+sClassName+". Tworzenie indeksu");
						long indexId=ArchiveServices.CreateIndexForDocClass(docClassId, mandatoryIndecies[i], mandatoryIndeciesDesc[i], 
								mandatoryIndeciesTypes[i], "");
						if (indexId!=-1) {
							
							log.debug("Obowiazkowy indeks o nazwie "+mandatoryIndecies[i]+" i typie "+mandatoryIndeciesTypes[i]+" stworzony poprawnie w klasie dokumentow "+sClassName);
						}
						else
						{
							log.debug("Blad podczas dodawania obowiazkowego indeksu o nazwie "+mandatoryIndecies[i]+" i typie "+mandatoryIndeciesTypes[i]+" w klasie dokumentow "+sClassName);
						}
					}
					else
					{
						log.debug("Obowiazkowy indeks "+mandatoryIndecies[i]+" istnieje dla klasy dokumentow "+sClassName);
					}
				}
				
				WorkflowProcess wp = null;
				// Package that holds the process definition, looked up by the instance id; wp is
				// taken from it below.
				org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager()
						.getPackageByProcessId(processId);
				// activeProcVar receives every variable id of the definition and activeDefVar the
				// six built-in columns. Both go to processData.search together with the filter map
				// hmAdSearchVar.
				ArrayList<String> activeProcVar  = new ArrayList<String>();
				ArrayList<String> activeDefVar = new ArrayList<String>();
				
				HashMap<String, String> hmAdSearchVar = new HashMap<String, String>();
				
				Map<String, Object> mAllProcVar = null;
				
				ArrayList<AdvanceSearchResult> process = null;
				// Built-in columns requested from the search. preparePdf reads these names, plus
				// procDefId and procName, from the result.
				String[] activeDefVarTable = new String[6];
				activeDefVarTable[0] = "procDescr";
				activeDefVarTable[1] = "procInitiator";
				activeDefVarTable[2] = "procStateSelect";
				activeDefVarTable[3] = "procStart";
				activeDefVarTable[4] = "procFinish";
				activeDefVarTable[5] = "processType";
				
				for(String oneActDef : activeDefVarTable)
				{
					activeDefVar.add(oneActDef);
				}
				
				String sProcessName = "";
				wp = pack.getWorkflowProcess(sProcessDefId);
				if (wp != null) 
				{
					log.debug("Proces o identyfikatorze definicji "+sProcessDefId+" istnieje");
					// Map from variable id to display name for this definition. It drives the
					// index names, the labels in the PDF and the configuration map.
					mAllProcVar = ProcessData.getProcessVariableIdNameMap(sProcessDefId);
				
					Iterator<String> valuesIds = mAllProcVar.keySet().iterator();
					boolean indiciecForAllVars = false;
					// "ALL" is rewritten in place into a comma-separated list of every variable
					// id, so the rest of the method sees an ordinary list. This includes the
					// second split near the upload. Example: ids a and b give "a,b", in the map's
					// key order.
					if(sOtherIndecies.equalsIgnoreCase("ALL"))
					{
						sOtherIndecies = "";
						indiciecForAllVars = true;
					}
					while(valuesIds.hasNext())
					{
						String VarId = valuesIds.next();
						// Null ids are left out both of the search columns and of the list built
						// for "ALL".
						if(VarId!=null)
						{
							activeProcVar.add(VarId);
							if(indiciecForAllVars)
							{
								if(sOtherIndecies.equalsIgnoreCase(""))
								{
									sOtherIndecies = VarId;
								}
								else
								{
									sOtherIndecies = sOtherIndecies+","+VarId;
								}
							}
						}
					}
					// Built before the optional indices, because their index types are read from
					// its "indeciestypes" entry.
					Map<String, Map<String, String>> confMap = prepareConfigurationMap(wp, sProcessDefId, mAllProcVar, sTaskTemplate);
					String[] namesForOtherIndecies = null;
					// Optional indices: the list is split on commas and sorted ignoring case, and
					// the sorted copy replaces the original when the lengths match. The same split
					// and sort run again before the upload, so positions in namesForOtherIndecies
					// line up with the values read there.
					if(!sOtherIndecies.equalsIgnoreCase("NULL"))
					{
						log.debug("Sprawdzanie wystepowania dodatkowych indeksow w klasie dokumentow "+sClassName);
						String[] otherIndeciesTable = sOtherIndecies.split(",");
						String[] sortedIndices = sortOtherIndiciesTable(otherIndeciesTable);
						if(sortedIndices.length==otherIndeciesTable.length)
						{
							otherIndeciesTable = sortedIndices;
						}
						namesForOtherIndecies = new String[otherIndeciesTable.length];
						int counterForOtherIndecies = 0;
						// Widens the count used to size asIndicies: 6 fixed slots plus one per
						// optional token, so "a,b,c" gives 9.
						howManyIndicies = howManyIndicies+otherIndeciesTable.length;
						for(String oneOtherIndex:otherIndeciesTable)
						{
							// A token that is a known variable id is replaced by that variable's
							// display name. The id is appended in parentheses when another
							// variable shares the name (see checkDuplicateVarViewName). Unknown
							// tokens are used unchanged as the index name. Example: two variables
							// named Total with ids t1 and t2; token t2 gives "Total (t2)".
							Object oOtherIndexName = mAllProcVar.get(oneOtherIndex);
							if(oOtherIndexName!=null)
							{
								oneOtherIndex = checkDuplicateVarViewName(mAllProcVar, oOtherIndexName.toString(), oneOtherIndex);
							}
							namesForOtherIndecies[counterForOtherIndecies] = oneOtherIndex; 
							
							Long sIndexExists = ArchiveServices.GetIndexIdForDocClass(sClassName, oneOtherIndex);
							
							if(sIndexExists==null)
							{
								log.debug("Dodatkowy indeks "+oneOtherIndex+" nie istnieje dla klasy dokumentow "+sClassName+". Tworzenie indeksu");
								String sType = "";
								if(confMap!=null && confMap.size()>0 && confMap.get("indeciestypes")!=null 
										&& confMap.get("indeciestypes").size()>0)
								{
									// The type is looked up by the same display name that
									// prepareConfigurationMap used as the key in "indeciestypes".
									// A variable no activity attribute lists, or an unknown token,
									// falls back to "string".
									sType = confMap.get("indeciestypes").get(oneOtherIndex);
								}
								if(Tools.isNullOrEmpty(sType))
								{
									sType = "string";
								}
								
								long indexId=ArchiveServices.CreateIndexForDocClass(docClassId, oneOtherIndex, oneOtherIndex, sType, "");
								if (indexId!=-1) {
									
									log.debug("Dodatkowy indeks o nazwie "+oneOtherIndex+" i typie "+sType+" stworzony poprawnie w klasie dokumentow "+sClassName);
								}
								else
								{
									log.debug("Blad podczas dodawania dodatkowego indeksu o nazwie "+oneOtherIndex+" i typie "+sType+" w klasie dokumentow "+sClassName);
								}
							}
							else
							{	
								log.debug("Dodatkowy indeks "+oneOtherIndex+" istnieje dla klasy dokumentow "+sClassName);
							}
							counterForOtherIndecies++;
						}
					}
					else
					{
						log.debug("Parametr zadania nie definiuje dodatkowych indeksow dla klasy dokumentow "+sClassName);
					}
					AdvanceSearchResult advanceSearchResult = null;
					// The live instance supplies the current process name. Without it, no search
					// is made and pdfFileId stays "-1".
					WfProcess wfprocess = SharkFunctions.getWfProcess(st, processId);
					if(wfprocess!=null)
					{
						String wfProcessName = wfprocess.name(st);
						// The search always filters on the definition id, and also on the instance
						// name when it has one. With no instance name, the definition's name
						// becomes sProcessName but is not used as a filter.
						hmAdSearchVar.put("procDefId", sProcessDefId);
						if(!Tools.isNullOrEmpty(wfProcessName))
						{
							sProcessName = wfProcessName;
							hmAdSearchVar.put("procName", wfProcessName);
						}
						else
						{
							sProcessName = processDefIdsAndNamesMap.get(sProcessDefId);
						}
						process = processData.search(activeProcVar, activeDefVar, hmAdSearchVar, wp);
						// An empty result is an error. Otherwise the results are scanned for the
						// one whose process id equals processId ignoring case; if none matches,
						// advanceSearchResult stays null and nothing is written.
						if(process ==null || process.size()==0)
						{
							throw new CUFException("Nie odnaleziono procesu");
						}
						else
						{
							for(AdvanceSearchResult asr: process)
							{
								if(asr==null)
								{
									continue;
								}
								String processIdCheck = asr.getProcessId();
								if(processIdCheck.equalsIgnoreCase(processId))
								{
									advanceSearchResult = asr;
									break;
								}
							}
							if(advanceSearchResult!=null)
							{
								// preparePdf returns null both when the process is already
								// archived in this class and when building fails. The final else
								// logs both cases as "not created".
								File file = preparePdf(st, confMap, mAllProcVar, filesPath, sClassName,
										sProcessName, advanceSearchResult, sPDFIds, sPDFVariables, 
										sPDFHistory, sPDFDocuments, sPDFComments, sLanguage);
								if(file!=null &&  !file.getName().equalsIgnoreCase("ERROR"))
								{
									log.debug("Plik PDF stworzony");
									String sDescription = sProcessName+" id: "+processId;
									// procStart is split on a space: the part before it fills the
									// start-date index and the part after it the start-time index.
									// A value without a space has no element 1, which throws; the
									// catch below then ends the export with "-1".
									String processStartTime = getValueFromAdvancedSearchResult(advanceSearchResult, "procStart", "name");
									String[] processStartTimeSplit = processStartTime.split(" ");
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									// The archive date uses yyyy-MM-dd HH:mm:ss and the time
									// captured at the start of the method.
									String whenArchived = sdf.format(new Date(nowTime));
									String processInitiatorId = getValueFromAdvancedSearchResult(advanceSearchResult, "procInitiator", "name");
									String processInitiatorName = getRealNameForUserId(processInitiatorId);
									// Each entry has the form "indexId=value", with the id looked
									// up again by index name in the class. Positions 0 to 5 follow
									// the fixed index order above.
									String[] asIndicies = new String[howManyIndicies];
									asIndicies[0] = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[0]) + "=" + processId;
									asIndicies[1] = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[1]) + "=" + sProcessName;
									asIndicies[2] = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[2]) + "=" + processStartTimeSplit[0];
									asIndicies[3] = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[3]) + "=" + processStartTimeSplit[1];
									asIndicies[4] = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[4]) + "=" + whenArchived;
									asIndicies[5] = ArchiveServices.GetIndexIdForDocClass(sClassName, mandatoryIndecies[5]) + "=" + processInitiatorName;
									if(!sOtherIndecies.equalsIgnoreCase("NULL"))
									{
										// Optional index values are read from the process context
										// by variable id. The index id is looked up by the display
										// name saved in namesForOtherIndecies at the same sorted
										// position, and a variable with no value yields "id=".
										// Example: sorted tokens [a, b] fill slot 6 from a and
										// slot 7 from b.
										Map<String, Object> processContextMap = 
											SharkClientFunctions.getProcessContextMap(st, processId);
										String[] otherIndeciesTable = sOtherIndecies.split(",");
										String[] sortedIndices = sortOtherIndiciesTable(otherIndeciesTable);
										if(sortedIndices.length==otherIndeciesTable.length)
										{
											otherIndeciesTable = sortedIndices;
										}
										// z runs from 6 to 6 + tokens - 1, exactly the slots
										// counted into howManyIndicies earlier.
										for(int z = 6;z<otherIndeciesTable.length+6;z++)
										{
											Long id = ArchiveServices.GetIndexIdForDocClass(sClassName, namesForOtherIndecies[z-6]);
											String value = "";
											Object oValue = processContextMap.get(otherIndeciesTable[z-6]);
											if(oValue!=null)
											{
												value = oValue.toString();
											}
											asIndicies[z] = id + "=" + value;
										}
									}
									
									// Uploads the PDF into the class with the prepared indices,
									// the description "name id: processId" and the login passed
									// in. The result becomes the return value whether or not it is
									// positive.
									int result = ArchiveServices.AddFileToArchive(sClassName, asIndicies, 
										file, sDescription, "TRUE", sLogin);
									
									pdfFileId = String.valueOf(result);
									
									// Only a positive id counts as success, and only then is the
									// local PDF deleted. On failure the file stays in the class
									// folder.
									if(result>0)
									{
										log.debug("Plik PDF poprawnie zapisany w archiwum w klasie dokumentow "+sClassName+
												" z identyfikatorem pliku "+String.valueOf(result));
										file.delete();
									}
									else
									{
										log.debug("Blad podczas zapisywania pliku PDF do archiwum");
									}
								}
								else if(file!=null && file.getName().equalsIgnoreCase("ERROR"))
								{
									log.debug("Blad podczas archiwizowania procesu. Plik PDF nie zostal stworzony");
								}
								else
								{
									log.debug("Plik PDF nie zostal stworzony");
								}
							}
						}
					}
				}
			}
			else
			{
				// Reached when the system reports no process definitions at all.
				throw new CUFException("Brak identyfikatorow definicji procesow w systemie");
			}
		}
		catch (CUFException e)
		{
			log.warn(e.getMessage());
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return pdfFileId;
	}
	
	/**
	 * Writes the process report as filesPath/<processId>.pdf (the platform separator) and returns that File. It returns
	 * null if the process is already archived in sClassName or if any step throws. Sections 2-5
	 * are added only when the matching flag is "TRUE", ignoring case, and chapter numbers count
	 * only the sections that were written.
	 */
	private static File preparePdf(SharkTransaction st, Map<String, Map<String, String>> confMap, Map<String, Object> mAllProcVar, String filesPath, String sClassName,
			String sProcessName, AdvanceSearchResult advanceSearchResult, String sPDFIds, String sPDFVariables, String sPDFHistory,
			String sPDFDocuments, String sPDFComments, String sLanguage)
	{
		log.trace("************ preparePdf(SharkTransaction, Map<String, Map<String, String>>, Map<String, Object>, filesPath="+filesPath+", sClassName="+sClassName+", sProcessName="+sProcessName+
				", AdvanceSearchResult, sPDFIds="+sPDFIds+", sPDFVariables="+sPDFVariables+", sPDFHistory="+sPDFHistory+
				", sPDFDocuments="+sPDFDocuments+", sPDFComments="+", sLanguage="+sLanguage
				+") ************");
		File file = null;
		FileOutputStream pdfStream = null;
		String pdfPath = null;
		DBManagement dbm = new DBManagement();
		// Example: with only sPDFHistory and sPDFComments on, the headings read 1 for general
		// data, 2 for history and 3 for comments.
		int chapterNr = 1;
		try
		{
			if(advanceSearchResult!=null)
			{
				String sProcessId = advanceSearchResult.getProcessId();
				if(!Tools.isNullOrEmpty(sProcessId))
				{
					// Current variable values of the instance, keyed by variable id. They feed the
					// plain variables, the dynamic tables and the DocIds list.
					Map<String, Object> processContextMap = 
							SharkClientFunctions.getProcessContextMap(st, sProcessId);
					String[] indexes = new String[1];
					indexes[0] = "processId="+sProcessId;
					// Asks the class for a document whose processId index equals this id. "-1"
					// means no match, and only then is the report built; any other value leaves
					// file null.
					String foundFileId = ArchiveServices.CheckIfDocumentExists(sClassName, indexes);
					if(foundFileId.equalsIgnoreCase("-1"))
					{
						log.debug("Proces o identyfikatorze "+sProcessId+" nie zostal jeszcze zarchiwizowany");
						String[] mainLabelsForProcess = new String[8];
						mainLabelsForProcess[0] = "procDefId";
						mainLabelsForProcess[1] = "procDescr";
						mainLabelsForProcess[2] = "procInitiator";
						mainLabelsForProcess[3] = "procStateSelect";
						mainLabelsForProcess[4] = "procStart";
						mainLabelsForProcess[5] = "procFinish";
						mainLabelsForProcess[6] = "processType";
						mainLabelsForProcess[7] = "procName";
						// Values by position: 0 definition id, 1 description, 2 initiator, 3
						// state, 4 start, 5 last change, 6 type, 7 name. A label missing from the
						// search result shows "brak danych". The state at position 3 is then
						// translated into the report language.
						String [] mainLabelsValuesForProcess = prepareValuesTableForMainLabels(advanceSearchResult, mainLabelsForProcess);
						mainLabelsValuesForProcess[3] = 
								CUFTools.getStatusNameForLanguage(mainLabelsValuesForProcess[3], sLanguage, true);
						advanceSearchResult.getAlVariables();
						Document document = new Document(PageSize.A4, 50f, 50f, 50f, 50f);
						Font font = null;
						// Helvetica with the Cp1250 code page, so Polish letters in labels and
						// data can be encoded. Every Font below is built on this base font.
						BaseFont baseFont = BaseFont.createFont("Helvetica", "Cp1250", true);					
						Paragraph paragraph = null;
						Phrase phrase = null;
						Table table = null;
						Cell cell = null;
						// The same path is rebuilt for the returned File after close and is used
						// for deletion in the catch. ExportProcess adds no trailing separator to
						// filesPath, hence File.separator here.
						pdfPath = filesPath+File.separator+sProcessId+".pdf";
						pdfStream = new FileOutputStream(pdfPath);
						// The writer is attached to the stream before open, so each later
						// document.add goes to this file.
						PdfWriter.getInstance(document, pdfStream);
						document.open();
						document.addAuthor("admin");
						document.addTitle(getMessageForLanguage("Informacje o procesie", sLanguage)+" "+sProcessName+
								getMessageForLanguage("", sLanguage));
						document.addCreationDate();
						font = new Font(baseFont, 20, Font.BOLD, new Color(0, 0, 153));			
						paragraph = new Paragraph(getMessageForLanguage("Informacje o procesie", sLanguage)+" "+sProcessName+
								getMessageForLanguage("", sLanguage), font);
						paragraph.setAlignment(Element.ALIGN_CENTER);
						paragraph.setSpacingAfter(30f);
						document.add(paragraph);
						font = new Font(baseFont, 14, Font.BOLD, new Color(0, 0, 153));			
						paragraph = new Paragraph(chapterNr+". "+getMessageForLanguage("Dane ogólne procesu", sLanguage), font);	
						chapterNr++;
						paragraph.setSpacingAfter(12f);
						document.add(paragraph);
						paragraph = new Paragraph();
						paragraph.setAlignment(Element.ALIGN_JUSTIFIED);
						// With sPDFIds on, the definition id and instance id lines are included.
						// The remaining lines of the general section appear in every report.
						if(sPDFIds.equalsIgnoreCase("TRUE"))
						{
							font = new Font(baseFont, 12, Font.BOLD, new Color(0, 0, 0));			
							phrase = new Phrase(getMessageForLanguage("Identyfikator definicji procesu", sLanguage)+
									": ", font);	
							paragraph.add(phrase);
							font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));			
							phrase = new Phrase(mainLabelsValuesForProcess[0]+"\n", font);	
							paragraph.add(phrase);
						}
						font = new Font(baseFont, 12, Font.BOLD, new Color(0, 0, 0));			
						phrase = new Phrase(getMessageForLanguage("Typ procesu", sLanguage)+
								": ", font);	
						paragraph.add(phrase);
						font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));			
						phrase = new Phrase(mainLabelsValuesForProcess[6]+"\n", font);	
						paragraph.add(phrase);
						if(sPDFIds.equalsIgnoreCase("TRUE"))
						{
							font = new Font(baseFont, 12, Font.BOLD, new Color(0, 0, 0));			
							phrase = new Phrase(getMessageForLanguage("Identyfikator procesu", sLanguage)+
									": ", font);	
							paragraph.add(phrase);
							font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));			
							phrase = new Phrase(sProcessId+"\n", font);	
							paragraph.add(phrase);
						}
						font = new Font(baseFont, 12, Font.BOLD, new Color(0, 0, 0));			
						phrase = new Phrase(getMessageForLanguage("Nazwa procesu", sLanguage)+
								": ", font);	
						paragraph.add(phrase);
						font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));			
						phrase = new Phrase(sProcessName+"\n", font);	
						paragraph.add(phrase);
						font = new Font(baseFont, 12, Font.BOLD, new Color(0, 0, 0));			
						phrase = new Phrase(getMessageForLanguage("Opis procesu", sLanguage)+
								": ", font);	
						paragraph.add(phrase);
						font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));			
						phrase = new Phrase(mainLabelsValuesForProcess[1]+"\n", font);	
						paragraph.add(phrase);
						font = new Font(baseFont, 12, Font.BOLD, new Color(0, 0, 0));			
						phrase = new Phrase(getMessageForLanguage("Inicjator procesu", sLanguage)+
								": ", font);	
						paragraph.add(phrase);
						font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));			
						phrase = new Phrase(mainLabelsValuesForProcess[2]+"\n", font);	
						paragraph.add(phrase);
						font = new Font(baseFont, 12, Font.BOLD, new Color(0, 0, 0));			
						phrase = new Phrase(getMessageForLanguage("Status procesu", sLanguage)+
								": ", font);	
						paragraph.add(phrase);
						font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));			
						phrase = new Phrase(mainLabelsValuesForProcess[3]+"\n", font);	
						paragraph.add(phrase);
						font = new Font(baseFont, 12, Font.BOLD, new Color(0, 0, 0));			
						phrase = new Phrase(getMessageForLanguage("Data rozpoczęcia procesu", sLanguage)+
								": ", font);	
						paragraph.add(phrase);
						font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));			
						phrase = new Phrase(mainLabelsValuesForProcess[4]+"\n", font);	
						paragraph.add(phrase);
						font = new Font(baseFont, 12, Font.BOLD, new Color(0, 0, 0));			
						phrase = new Phrase(getMessageForLanguage("Data ostatniej zmiany stanu procesu", sLanguage)+
								": ", font);	
						paragraph.add(phrase);
						font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));
						phrase = new Phrase(mainLabelsValuesForProcess[5]+"\n", font);	
						paragraph.add(phrase);
						document.add(paragraph);
						// Inside this section, the variable tables appear only when both the
						// plain-variable list and "variableset1" are non-empty. Otherwise only the
						// "no process variables" text follows the heading.
						if(sPDFVariables.equalsIgnoreCase("TRUE"))
						{
							document.newPage();
							font = new Font(baseFont, 14, Font.BOLD, new Color(0, 0, 153));			
							paragraph = new Paragraph(chapterNr+". "+getMessageForLanguage("Tabele zmiennych procesu", sLanguage), font);	
							chapterNr++;
							paragraph.setSpacingAfter(2f);
							document.add(paragraph);
							if(confMap!=null && confMap.get("variabletoprocess")!=null && confMap.get("variabletoprocess").size()>0 
									&& confMap.get("variableset1")!=null && confMap.get("variableset1").size()>0)
							{
								font = new Font(baseFont, 14, Font.BOLD, new Color(0, 0, 0));			
								paragraph = new Paragraph(getMessageForLanguage("Zmienne nietabelaryczne", sLanguage), font);	
								paragraph.setSpacingAfter(8f);
								document.add(paragraph);
								font = new Font(baseFont, 14, Font.BOLD, new Color(255, 255, 255));			
								// Columns: variable name and value, with an id column between them
								// when sPDFIds is "TRUE".
								int nrOfCells = 0;
								if(sPDFIds.equalsIgnoreCase("TRUE"))
								{
									nrOfCells = 3;
								}
								else
								{
									nrOfCells = 2;
								}
								table = new Table(nrOfCells);
								table.setBorderWidth(1);
								table.setWidth(100f);
								table.setBorderColor(new Color(0, 0, 0));
								table.setAlignment(Table.ALIGN_CENTER);
								table.setPadding(4);
								table.setCellsFitPage(true);
								cell = new Cell(new Phrase(getMessageForLanguage("Nazwa zmiennej procesu", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								if(sPDFIds.equalsIgnoreCase("TRUE"))
								{
									cell = new Cell(new Phrase(getMessageForLanguage("Identyfikator zmiennej procesu", sLanguage), font));
									cell.setHeader(true);
									cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
									cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
									cell.setBackgroundColor(new Color(0, 0, 153));
									table.addCell(cell);
								}
								cell = new Cell(new Phrase(getMessageForLanguage("Wartość zmiennej procesu", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								table.endHeaders();
								font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));			
								// Plain variables are read by consecutive keys "1", "2", ... until
								// a key is missing, so rows follow the numbering assigned in
								// prepareConfigurationMap.
								Map<String, String> variablesToProcessMap = confMap.get("variabletoprocess");
								int counterForVariableToProcess = 1;
								String sVariableToProcessId = null;
								if(variablesToProcessMap!=null && variablesToProcessMap.size()>0)
								{
									sVariableToProcessId = variablesToProcessMap.get(String.valueOf(counterForVariableToProcess));
								}
								else
								{
									cell = new Cell(new Phrase(getMessageForLanguage("Brak zmiennych poza tabelami dynamicznymi", sLanguage), font));
									cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
									cell.setColspan(nrOfCells);
									table.addCell(cell);
								}
								while(sVariableToProcessId!=null)
								{
									String sVariableName = "";
									// Each row shows the display name (or "N/A"), the id when ids
									// are on, and the current value as text. A variable with no
									// value gets an empty cell.
									Object oVariableName = mAllProcVar.get(sVariableToProcessId);
									String sVariableValue = "";
									Object oVariableValue = processContextMap.get(sVariableToProcessId);
									if(oVariableName!=null)
									{
										sVariableName = oVariableName.toString();
									}
									if(oVariableValue!=null)
									{
										sVariableValue = oVariableValue.toString();
									}
									if(!Tools.isNullOrEmpty(sVariableName))
									{
										cell = new Cell(new Phrase(sVariableName, font));
										cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
										table.addCell(cell);
									}
									else
									{
										cell = new Cell(new Phrase("N/A", font));
										cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
										table.addCell(cell);
									}
									if(sPDFIds.equalsIgnoreCase("TRUE"))
									{
										if(!Tools.isNullOrEmpty(sVariableToProcessId))
										{
											cell = new Cell(new Phrase(sVariableToProcessId, font));
											cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										else
										{
											cell = new Cell(new Phrase("N/A", font));
											cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
									}
									if(sVariableValue==null)
									{
										sVariableValue = "";
									}
									cell = new Cell(new Phrase(sVariableValue, font));
									cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
									table.addCell(cell);
									counterForVariableToProcess++;
									sVariableToProcessId = variablesToProcessMap.get(String.valueOf(counterForVariableToProcess));
								}
								document.add(table);
								// Dynamic tables are read the same way, by keys "variableset1",
								// "variableset2", ... until one is missing or empty. Each becomes
								// a table with one column per variable in the set.
								int dynamicTableCounter = 1;
								Map<String, String> dynamicTableMap = confMap.get("variableset"+String.valueOf(dynamicTableCounter));
								if(dynamicTableMap!=null && dynamicTableMap.size()>0)
								{
									document.newPage();
									font = new Font(baseFont, 14, Font.BOLD, new Color(0, 0, 0));			
									paragraph = new Paragraph(getMessageForLanguage("Tabele dynamiczne", sLanguage), font);	
									paragraph.setSpacingAfter(2f);
									document.add(paragraph);
									while(dynamicTableMap!=null && dynamicTableMap.size()>0)
									{
										document.add(new Phrase("\n"));
										font = new Font(baseFont, 12, Font.BOLD, new Color(255, 255, 255));			
										table = new Table(dynamicTableMap.size());
										table.setBorderWidth(1);
										table.setWidth(100f);
										table.setBorderColor(new Color(0, 0, 0));
										table.setAlignment(Table.ALIGN_CENTER);
										table.setPadding(4);
										table.setCellsFitPage(true);
										int varInTableOrder = 1;
										String sVariableId = dynamicTableMap.get(String.valueOf(varInTableOrder));
										while(sVariableId!=null)
										{
											String sVariableName = "";
											Object oVariableName = mAllProcVar.get(sVariableId);
											if(oVariableName!=null)
											{
												sVariableName = oVariableName.toString();
											}
											// With ids on, the header reads "name (id)", or just
											// the id when the variable has no display name.
											if(sPDFIds.equalsIgnoreCase("TRUE"))
											{
												if(sVariableName.equalsIgnoreCase(""))
												{
													sVariableName = sVariableId;
												}
												else
												{
													sVariableName = sVariableName+" ("+sVariableId+")";
												}
											}
											cell = new Cell(new Phrase(sVariableName, font));
											cell.setHeader(true);
											cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
											cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
											cell.setBackgroundColor(new Color(0, 0, 153));
											table.addCell(cell);
											varInTableOrder++;
											sVariableId = dynamicTableMap.get(String.valueOf(varInTableOrder));
										}
										table.endHeaders();
										// A second pass over the same set fills the columns. Each
										// variable's value is split on ';' and its pieces go down
										// the column from row 1, row 0 being the header. The -1
										// limit keeps trailing empty pieces, so "a;b;" fills three
										// rows: a, b and an empty cell.
										varInTableOrder = 1;
										sVariableId = dynamicTableMap.get(String.valueOf(varInTableOrder));
										int columnNr = 0;
										while(sVariableId!=null)
										{
											int rowNr = 1;
											String sVariableValue = "";
											Object oVariableValue = processContextMap.get(sVariableId);
											if(oVariableValue!=null)
											{
												sVariableValue = oVariableValue.toString();
											}
											String[] variableValuesTable = sVariableValue.split(";",-1);
											// Only when the first column is empty are the other
											// columns checked. If all are empty, the table gets
											// one spanning "empty table" cell and filling stops.
											// If some later column has data, the first column
											// receives no data cells and filling continues with
											// the second column.
											if(varInTableOrder==1 && variableValuesTable.length==1 && variableValuesTable[0].equalsIgnoreCase(""))
											{
												// first column is empty: check whether the remaining columns are empty too
												boolean emptyTable = true;
												varInTableOrder++;
												sVariableId = dynamicTableMap.get(String.valueOf(varInTableOrder));
												while(sVariableId!=null)
												{
													String sVariableValueTest = "";
													Object oVariableValueTest = processContextMap.get(sVariableId);
													if(oVariableValueTest!=null)
													{
														sVariableValueTest = oVariableValueTest.toString();
													}
													if(!sVariableValueTest.equalsIgnoreCase(""))
													{
														emptyTable = false;
														break;
													}
													varInTableOrder++;
													sVariableId = dynamicTableMap.get(String.valueOf(varInTableOrder));
												}
												varInTableOrder = 1;
												sVariableId = dynamicTableMap.get(String.valueOf(varInTableOrder));
												if(emptyTable)
												{
													font = new Font(baseFont, 14, Font.BOLD, new Color(0, 0, 0));			
													cell = new Cell(new Phrase(getMessageForLanguage("Pusta tabela", sLanguage), font));	
													cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
													cell.setColspan(dynamicTableMap.size());
													table.addCell(cell);
													break;
												}						
											}
											else
											{
												font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));			
												for(String oneVar:variableValuesTable)
												{
													cell = new Cell(new Phrase(oneVar, font));
													cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
													table.addCell(cell, rowNr, columnNr);
													rowNr++;
												}
											}
											columnNr++;
											varInTableOrder++;
											sVariableId = dynamicTableMap.get(String.valueOf(varInTableOrder));
										}
										document.add(table);
										// Moves to the next numbered set; the outer loop ends at
										// the first missing or empty one.
										dynamicTableCounter++;
										dynamicTableMap = confMap.get("variableset"+String.valueOf(dynamicTableCounter));
									}
								}
							}
							else
							{
								paragraph.add("\n");
								font = new Font(baseFont, 14, Font.BOLD, new Color(0, 0, 0));			
								phrase = new Phrase(getMessageForLanguage("Brak zmiennych procesu", sLanguage), font);
								document.add(phrase);
							}
						}
						if(sPDFHistory.equalsIgnoreCase("TRUE"))
						{
							document.newPage();
							paragraph = new Paragraph();
							font = new Font(baseFont, 14, Font.BOLD, new Color(0, 0, 153));			
							phrase = new Phrase(chapterNr+". "+getMessageForLanguage("Historia procesu", sLanguage)+"\n", font);	
							chapterNr++;
							paragraph.add(phrase);
							font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));			
							phrase = new Phrase(getMessageForLanguage("Historia procesu zawiera poszczególne zadania posortowane według dat rozpoczęcia zadania", sLanguage)+":\n",
									font);
							paragraph.add(phrase);
							paragraph.add("\n");
							paragraph.setKeepTogether(true);		
							paragraph.setAlignment(Element.ALIGN_JUSTIFIED);
							// The six activity states requested from the engine: three closed and
							// three open. Activities in any of them appear in the history.
							String[] activitiesStates = new String[6];
							activitiesStates[0] = "closed.completed";
							activitiesStates[1] = "closed.aborted";
							activitiesStates[2] = "closed.terminated";
							activitiesStates[3] = "open.not_running.not_started";
							activitiesStates[4] = "open.not_running.suspended";
							activitiesStates[5] = "open.running";
							WfActivity[] activitiesTable = SharkFunctions.getWfActivities(st, sProcessId, activitiesStates);
							if(activitiesTable!=null && activitiesTable.length>0)
							{
								// The intro paragraph is added here only when activities exist.
								// Otherwise the else branch adds it together with the "no
								// activities" text.
								document.add(paragraph);
								font = new Font(baseFont, 13, Font.BOLD, new Color(255, 255, 255));
								int nrOfCells = 0;
								float[] widths = null;
								// Relative column widths. Each array sums to 100; with ids on, the
								// activity-id column takes width from the others.
								if(sPDFIds.equalsIgnoreCase("TRUE"))
								{
									nrOfCells = 7;
									widths = new float[]{5f,17f,16f,17f,12f,16f,17f};
								}
								else
								{
									nrOfCells = 6;
									widths = new float[]{5f,20f,19f,20f,19f,17f};
								}
								table = new Table(nrOfCells);
								table.setBorderWidth(1);
								table.setWidth(100f);
								table.setBorderColor(new Color(0, 0, 0));
								table.setAlignment(Table.ALIGN_CENTER);
								table.setPadding(4);
								table.setCellsFitPage(true);
								table.setWidths(widths);
								cell = new Cell(new Phrase(getMessageForLanguage("Nr", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								if(sPDFIds.equalsIgnoreCase("TRUE"))
								{
									cell = new Cell(new Phrase(getMessageForLanguage("Identyfikator zadania", sLanguage), font));
									cell.setHeader(true);
									cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
									cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
									cell.setBackgroundColor(new Color(0, 0, 153));
									table.addCell(cell);
								}
								cell = new Cell(new Phrase(getMessageForLanguage("Nazwa zadania", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								cell = new Cell(new Phrase(getMessageForLanguage("Status", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								cell = new Cell(new Phrase(getMessageForLanguage("Inicjator", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								cell = new Cell(new Phrase(getMessageForLanguage("Data rozpoczęcia zadania", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								cell = new Cell(new Phrase(getMessageForLanguage("Data zakończenia/zmiany stanu zadania", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								table.endHeaders();
								font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));
								// Activities are ordered by sortActivities. If that returns null
								// or fewer entries, the engine's original order is used.
								WfActivity[] sortedActivitiesTable = sortActivities(st, activitiesTable, sProcessId);
								if(sortedActivitiesTable==null || sortedActivitiesTable.length<activitiesTable.length)
								{
									sortedActivitiesTable = new WfActivity[activitiesTable.length];
									sortedActivitiesTable = activitiesTable;
								}
								AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
								int nrOfActivity = 0;
								for(WfActivity oneActivity:sortedActivitiesTable)
								{
									if(oneActivity!=null)
									{
										String activityId = oneActivity.key(st);
										if(activityId==null)
										{
											activityId = "";
										}
										String taskName = oneActivity.name(st);
										String taskStatus = "";
										if(oneActivity.state(st)!=null)
										{
											// The state is first renamed by Tools.ChangeStateName
											// and then translated into the report language. The
											// process state above uses the same translation helper
											// with true as its last argument.
											taskStatus = Tools.ChangeStateName(oneActivity.state(st), false);
										}
										taskStatus = CUFTools.getStatusNameForLanguage(taskStatus, sLanguage, false);
										String taskUser = "";
										if(adminMisc!=null)
										{
											// Resource user of the activity: a null result shows
											// "System", an empty one "N/A", and any other value
											// the user's real name.
											taskUser = adminMisc.getActivityResourceUsername(st, sProcessId, activityId);
										}
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										String taskStart = "";
										
										Date startDate = null;
										Long startTaskTime = null;
										if(adminMisc!=null)
										{
											// Start is the activity's creation time and finish the
											// time of its last state change, both formatted
											// yyyy-MM-dd HH:mm:ss. A missing time shows "N/A".
											startTaskTime = adminMisc.getActivityCreatedTime(st, sProcessId, activityId);
										}
										if(startTaskTime!=null)
										{
											startDate = new Date(startTaskTime);
										}
										if(startDate!=null)
										{
											taskStart = sdf.format(startDate);
										}
										String taskFinish = "";
										UtcT utct = oneActivity.last_state_time(st);
										if(utct!=null)
										{
											Long stopTime = utct.getTime();
											if(stopTime!=null)
											{
												taskFinish = sdf.format(new Date(stopTime));
											}
										}
										// Row numbers start at 1 and count only non-null
										// activities.
										nrOfActivity++;
										cell = new Cell(new Phrase(String.valueOf(nrOfActivity), font));
										cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
										table.addCell(cell);
										if(sPDFIds.equalsIgnoreCase("TRUE"))
										{
											cell = new Cell(new Phrase(activityId, font));
											cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										if(!Tools.isNullOrEmpty(taskName))
										{
											cell = new Cell(new Phrase(taskName, font));
											cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										else
										{
											cell = new Cell(new Phrase("N/A", font));
											cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										if(!Tools.isNullOrEmpty(taskStatus))
										{
											cell = new Cell(new Phrase(taskStatus, font));
											cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										else
										{
											cell = new Cell(new Phrase("N/A", font));
											cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										if(!Tools.isNullOrEmpty(taskUser))
										{
											String userName = getRealNameForUserId(taskUser);
											cell = new Cell(new Phrase(userName, font));
											cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										else if(taskUser==null)
										{
											cell = new Cell(new Phrase("System", font));
											cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										else
										{
											cell = new Cell(new Phrase("N/A", font));
											cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										if(!Tools.isNullOrEmpty(taskStart))
										{
											cell = new Cell(new Phrase(taskStart, font));
											cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										else
										{
											cell = new Cell(new Phrase("N/A", font));
											cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										if(!Tools.isNullOrEmpty(taskFinish))
										{
											cell = new Cell(new Phrase(taskFinish, font));
											cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
										else
										{
											cell = new Cell(new Phrase("N/A", font));
											cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
											table.addCell(cell);
										}
									}
								}
								document.add(table);
							}
							else
							{
								paragraph.add("\n");
								font = new Font(baseFont, 14, Font.BOLD, new Color(0, 0, 0));			
								phrase = new Phrase(getMessageForLanguage("Brak zadań w procesie", sLanguage), font);
								paragraph.add(phrase);
								document.add(paragraph);
							} 
						}
						if(sPDFDocuments.equalsIgnoreCase("TRUE"))
						{
							document.newPage();
							paragraph = new Paragraph();
							font = new Font(baseFont, 14, Font.BOLD, new Color(0, 0, 153));			
							phrase = new Phrase(chapterNr+". "+getMessageForLanguage("Dokumenty procesu", sLanguage)+"\n", font);	
							chapterNr++;
							paragraph.add(phrase);
							font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));			
							phrase = new Phrase(getMessageForLanguage("Dokumenty podpięte do procesu", sLanguage)+
									" "+sProcessName+getMessageForLanguage("", sLanguage)+":", font);
							paragraph.add(phrase);
							paragraph.add("\n");
							paragraph.setKeepTogether(true);
							String DocIds = "";
							// The process variable DocIds holds a comma-separated list of document
							// ids. Empty entries from stray commas are skipped.
							Object oDocIds = processContextMap.get("DocIds");
							if(oDocIds!=null)
							{
								DocIds = oDocIds.toString();
							}
							if(!Tools.isNullOrEmpty(DocIds))
							{
								document.add(paragraph);
								font = new Font(baseFont, 14, Font.BOLD, new Color(255, 255, 255));			
								float[] widths = {17f,18f,17f,17f,14f,17f};
								table = new Table(6);
								table.setBorderWidth(1);
								table.setWidth(100f);
								table.setBorderColor(new Color(0, 0, 0));
								table.setAlignment(Table.ALIGN_CENTER);
								table.setPadding(4);
								table.setCellsFitPage(true);
								table.setWidths(widths);
								cell = new Cell(new Phrase(getMessageForLanguage("Nazwa dokumentu", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								cell = new Cell(new Phrase(getMessageForLanguage("Nazwa klasy dokumentów", sLanguage), font));
								cell.setHeader(true);
								cell .setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								cell = new Cell(new Phrase(getMessageForLanguage("Opis dokumentu", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								cell = new Cell(new Phrase(getMessageForLanguage("Data dodania dokumentu", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								cell = new Cell(new Phrase(getMessageForLanguage("Rozmiar (bajty)", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								cell = new Cell(new Phrase(getMessageForLanguage("Właściciel", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								table.endHeaders();
								String[] docIdsTable = DocIds.split(",");
								for(String oneDocId:docIdsTable)
								{
									if(!Tools.isNullOrEmpty(oneDocId))
									{
										String fileIdForDocId = "";
										String classNameForDoc = "";
										// For each document id, every class is tried in turn, and
										// the first one that returns a newest-version file id
										// wins; classNameForDoc then names that class. A document
										// found in no class adds no row.
										ArrayList<DocClassTable> docClassesList = dbm.GetAllDocClasses();
										for(DocClassTable oneClass:docClassesList)
										{
											if(oneClass==null)
											{
												continue;
											}
											classNameForDoc = oneClass.getDocClassName();
											if(classNameForDoc==null)
											{
												continue;
											}
											fileIdForDocId = ArchiveServices.GetNewestVersionDocFileId(classNameForDoc, oneDocId);
											if(!Tools.isNullOrEmpty(fileIdForDocId))
											{
												break;
											}
										}
										if(!Tools.isNullOrEmpty(fileIdForDocId))
										{
											FilesManager fm = new FilesManager();
											Files fileForDoc = fm.GetFile(Long.valueOf(fileIdForDocId));
											if(fileForDoc!=null)
											{
												String sFileDate = "";
												String sFileSize = "";
												// Row cells come from the stored file record. Null
												// text fields become empty, the date uses yyyy-MM-dd
												// HH:mm:ss, the size is the raw byte count and the
												// uploader is shown by real name.
												String sFileName = fileForDoc.getOrg_name();
												String sFileClass = classNameForDoc;
												String sFileDesc = fileForDoc.getDescription();
												Date fileDate = fileForDoc.getDate();
												Long fileSize = fileForDoc.getSize();
												String sFileUploader = fileForDoc.getUploader();
												if(sFileName==null)
												{
													sFileName = "";
												}
												if(sFileClass==null)
												{
													sFileClass = "";
												}
												if(sFileDesc==null)
												{
													sFileDesc = "";
												}
												if(fileDate!=null)
												{
													SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
													sFileDate = sdf.format(fileDate);
												}
												if(fileSize!=null)
												{
													sFileSize = fileSize.toString();
												}
												if(sFileUploader==null)
												{
													sFileUploader = "";
												}
												sFileUploader = getRealNameForUserId(sFileUploader);
												font = new Font(baseFont, 12, Font.NORMAL, new Color(0, 0, 0));
												cell = new Cell(new Phrase(sFileName, font));
												cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
												table.addCell(cell);
												cell = new Cell(new Phrase(sFileClass, font));
												cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
												table.addCell(cell);
												cell = new Cell(new Phrase(sFileDesc, font));
												cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
												table.addCell(cell);
												cell = new Cell(new Phrase(sFileDate, font));
												cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
												table.addCell(cell);
												cell = new Cell(new Phrase(sFileSize, font));
												cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
												table.addCell(cell);
												cell = new Cell(new Phrase(sFileUploader, font));
												cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
												table.addCell(cell);
											}
										}
									}
								}
								document.add(table);
							}
							else
							{
								paragraph.add("\n");
								font = new Font(baseFont, 14, Font.BOLD, new Color(0, 0, 0));			
								phrase = new Phrase(getMessageForLanguage("Brak dokumentów dołączonych do procesu", sLanguage), font);	
								paragraph.add(phrase);
								document.add(paragraph);
							}
						}
						if(sPDFComments.equalsIgnoreCase("TRUE"))
						{
							document.newPage();
							paragraph = new Paragraph();
							font = new Font(baseFont, 14, Font.BOLD, new Color(0, 0, 153));			
							phrase = new Phrase(chapterNr+". "+getMessageForLanguage("Komentarze", sLanguage)+"\n", font);
							chapterNr++;
							paragraph.add(phrase);
							font = new Font(baseFont, 12, Font.NORMAL, 
									new Color(0, 0, 0));			
							phrase = new Phrase(getMessageForLanguage("Komentarze wyświetlone w odwrotnej kolejności dodawania", sLanguage),
									font);
							paragraph.add(phrase);
							paragraph.add("\n");
							paragraph.setKeepTogether(true);
							ArrayList<CommentsTable> commentsList = dbm.GetAllCommentsForProcess(sProcessId);
							if(commentsList!=null && commentsList.size()>0)
							{
								document.add(paragraph);
								font = new Font(baseFont, 14, Font.BOLD, new Color(255, 255, 255));			
								float[] widths = {25f,15f,60f};
								table = new Table(3);
								table.setBorderWidth(1);
								table.setWidth(100f);
								table.setBorderColor(new Color(0, 0, 0));
								table.setAlignment(Table.ALIGN_CENTER);
								table.setPadding(4);
								table.setCellsFitPage(true);
								table.setWidths(widths);
								cell = new Cell(new Phrase(getMessageForLanguage("Użytkownik", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								cell = new Cell(new Phrase(getMessageForLanguage("Data", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								cell = new Cell(new Phrase(getMessageForLanguage("Komentarz", sLanguage), font));
								cell.setHeader(true);
								cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
								cell.setVerticalAlignment(Cell.ALIGN_MIDDLE);
								cell.setBackgroundColor(new Color(0, 0, 153));
								table.addCell(cell);
								table.endHeaders();
								font = new Font(baseFont, 12, Font.NORMAL, 
										new Color(0, 0, 0));	
								// Comments are shown newest first, in the order sortComments
								// produces. If the sort returns fewer comments than were loaded,
								// the unsorted list is used.
								ArrayList<CommentsTable> sortedCommentsList = sortComments(commentsList);
								if(sortedCommentsList==null || sortedCommentsList.size()<commentsList.size())
								{
									sortedCommentsList = new ArrayList<CommentsTable>();
									sortedCommentsList = commentsList;
								}
								for(CommentsTable oneCommentsTable:sortedCommentsList)
								{
									Long time = oneCommentsTable.getTimestamp();
									String userId = oneCommentsTable.getUserId();
									String comment = oneCommentsTable.getComment();
									// A comment lacking a time, a user or text is left out of the
									// table.
									if(time!=null && userId!=null && comment!=null)
									{
										String userName = getRealNameForUserId(userId);
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										Date d = new Date(time);
										String date = sdf.format(d);
										cell = new Cell(new Phrase(userName, font));
										cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
										table.addCell(cell);
										cell = new Cell(new Phrase(date, font));
										cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
										table.addCell(cell);
										cell = new Cell(new Phrase(comment, font));
										cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
										table.addCell(cell);
									}
								}
								document.add(table);
							}
							else
							{
								paragraph.add("\n");
								font = new Font(baseFont, 14, Font.BOLD, new Color(0, 0, 0));			
								phrase = new Phrase(getMessageForLanguage("Brak komentarzy w procesie", sLanguage), font);
								paragraph.add(phrase);
								document.add(paragraph);
							}
						}
						// Closing the document finishes the PDF. The File object is created only
						// after that, so file stays null on every path that returns early or
						// throws.
						document.close();
						file = new File(filesPath+File.separator+sProcessId+".pdf");
					}
					else
					{
						log.debug("Proces o identyfikatorze "+sProcessId+" zostal juz zarchiwizowany");
					}
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			// On any failure after the stream was opened, the stream is closed and the partial
			// file deleted, so no incomplete report is left in the class folder.
			if(pdfStream!=null)
			{
				try
				{
					pdfStream.close();
				}
				catch(Exception ce)
				{
					log.error(ce.getMessage(), ce);
				}
				new File(pdfPath).delete();
			}
		}
		return file;
	}
	
	/**
	 * Insertion sort: each activity goes before the first listed one that was created at the same
	 * time or later and whose key has a larger leading number (the part before the first "_");
	 * otherwise it goes to the end. Returns null when AdminMisc is missing, the input is null or
	 * empty, or any lookup or parse throws. Example: list [5_x created t2]; 3_y created earlier
	 * goes first, 7_z created earlier goes last.
	 */
	private static WfActivity[] sortActivities(SharkTransaction st, WfActivity[] activitiesTable, String sProcessId)
	{
		log.trace("************ sortActivities(SharkTransaction, WfActivity[], sProcessId="+sProcessId+") ************");
		WfActivity[] sortedActivitiesTable = null;
		try
		{
			AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
			if(adminMisc!=null)
			{
				if(activitiesTable!=null && activitiesTable.length>0)
				{
					List<WfActivity> sortedList = new ArrayList<WfActivity>();
					for(WfActivity oneActivity:activitiesTable)
					{
						if(sortedList.size()!=0)
						{
							// The loop runs to sortedList.size() inclusive. That last pass appends
							// the activity when no earlier slot was chosen.
							for(int counter=0;sortedList.size()>=counter;counter++)
							{
								if(counter == sortedList.size())
								{
									sortedList.add(oneActivity);
									break;
								}
								else
								{
									WfActivity listWfActivity = sortedList.get(counter);
									if(listWfActivity!=null)
									{
										String listActivityId = listWfActivity.key(st);
										String activityId = oneActivity.key(st);
										if(!Tools.isNullOrEmpty(activityId) && !Tools.isNullOrEmpty(listActivityId))
										{
											// Creation times are fetched for each comparison, so
											// an insertion costs two engine calls for every list
											// element it passes.
											Date activityDate = new Date(adminMisc.getActivityCreatedTime(st, sProcessId, activityId));
											Date listActivityDate= new Date(adminMisc.getActivityCreatedTime(st, sProcessId, listActivityId));
											if(activityDate!=null && listActivityDate!=null &&
													(activityDate.before(listActivityDate) || activityDate.equals(listActivityDate)))
											{
												// Keys must start with a number followed by "_". A
												// key without that numeric prefix throws here, and
												// the whole sort returns null.
												int intActivityId = Integer.valueOf(activityId.split("_")[0]);
												int intListActivityId = Integer.valueOf(listActivityId.split("_")[0]);
												if(intActivityId<intListActivityId)
												{
													sortedList.add(counter,oneActivity);
													break;
												}
											}
										}
									}
								}
							}
						}
						else
						{
							// The first activity starts the list without any comparison.
							sortedList.add(oneActivity);
						}
						
					}
					sortedActivitiesTable = new WfActivity[sortedList.size()];
					for(int i=0;i<sortedList.size();i++)
					{
						sortedActivitiesTable[i] = sortedList.get(i);
						
					}
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return sortedActivitiesTable;
	}
	
	/**
	 * Returns the value of the first variable whose name equals searchedLabel ignoring case; when
	 * typeOfLabel is "viewname", the view name is compared instead. Gives "" when nothing matches
	 * or on an exception, and the variable's own value, which may be null, when one does.
	 */
	private static String getValueFromAdvancedSearchResult(AdvanceSearchResult advanceSearchResult,
			String searchedLabel, String typeOfLabel)
	{
		log.trace("************ getValueFromAdvancedSearchResult(AdvanceSearchResult, searchedLabel="+searchedLabel+
				", typeOfLabel="+typeOfLabel+") ************");
		String value = "";
		try
		{
			ArrayList<AdvanceVariable> advanceVariableList = advanceSearchResult.getAlVariables();
			for(AdvanceVariable oneAdvanceVariable:advanceVariableList)
			{
				if(typeOfLabel.equalsIgnoreCase("viewname"))
				{
					String label = oneAdvanceVariable.getViewname();
					if(label!=null && label.equalsIgnoreCase(searchedLabel))
					{
						value = oneAdvanceVariable.getValue();
						break;
					}
				}
				else
				{
					String label = oneAdvanceVariable.getName();
					if(label!=null && label.equalsIgnoreCase(searchedLabel))
					{
						value = oneAdvanceVariable.getValue();
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return value;
	}
	
	/**
	 * For each label, takes the value of a variable with that name, ignoring case. When several
	 * match, the last one wins because the inner loop does not break. Empty values become "".
	 * Labels with no match, or all labels when the result has no variables, become "brak danych".
	 * Returns null for a null or empty label array or on an exception. Example: [procStart,
	 * procFoo] with only procStart present gives [its value, "brak danych"].
	 */
	private static String[] prepareValuesTableForMainLabels(AdvanceSearchResult advanceSearchResult, String[] mainLabelsTable)
	{
		log.trace("************ prepareValuesTableForMainLabels(AdvanceSearchResult, String[]) ************");
		String[] mainLabelsValuesTable = null;
		try
		{
			if(mainLabelsTable!=null && mainLabelsTable.length>0)
			{
				mainLabelsValuesTable = new String[mainLabelsTable.length];
				ArrayList<AdvanceVariable> advanceVariableList = advanceSearchResult.getAlVariables();
				if(advanceVariableList!=null && advanceVariableList.size()>0)
				{
					for(int j=0;j<mainLabelsTable.length;j++)
					{
						boolean labelFound = false;
						for(AdvanceVariable oneAdvanceVariable:advanceVariableList)
						{
							String label = oneAdvanceVariable.getName();
							if(label!=null)
							{
								if(mainLabelsTable[j].equalsIgnoreCase(label))
								{
									String valueOfLabel = oneAdvanceVariable.getValue();
									if(!Tools.isNullOrEmpty(valueOfLabel))
									{
										mainLabelsValuesTable[j] = valueOfLabel;
									}
									else
									{
										mainLabelsValuesTable[j] = "";
									}
									labelFound = true;
								}
							}
						}
						if(!labelFound)
						{
							mainLabelsValuesTable[j] = "brak danych";
						}
					}
				}
				else
				{
					for(int j=0;j<mainLabelsTable.length;j++)
					{
						mainLabelsValuesTable[j] = "brak danych";
					}
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return mainLabelsValuesTable;
	}
	
	/**
	 * Appends " (forBrackets)" to the display name oneOtherIndex when at least two variables in
	 * mAllProcVar carry exactly that name (case-sensitive). Otherwise, or for a null name, the
	 * name comes back unchanged. Callers pass the variable id as forBrackets, so shared names
	 * become distinct, for example "Total (t2)".
	 */
	private static String checkDuplicateVarViewName(Map<String, Object> mAllProcVar, 
			String oneOtherIndex, String forBrackets)
	{
		log.trace("************ checkDuplicateVarViewName(Map<String, Object>, oneOtherIndex="+oneOtherIndex+
				", forBrackets="+forBrackets+") ************");
		try
		{
			if(mAllProcVar!=null && mAllProcVar.size()>0)
			{
				int howManyCopies = 0;
				Iterator<String> k = mAllProcVar.keySet().iterator();
				String name;	
				while(k.hasNext())
				{						
					String key = k.next();
					Object value = mAllProcVar.get(key);
					name = "";
					if(value!=null)
					{
						name = value.toString();
						if(oneOtherIndex!=null && oneOtherIndex.equals(name))
						{
							howManyCopies++;
						}
						// Checked after each value, so the suffix is added as soon as the second
						// match is seen and the scan stops. The name is changed at most once.
						if(howManyCopies>1)
						{
							oneOtherIndex+=" ("+forBrackets+")";
							break;
						}
					}	
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return oneOtherIndex;
	}
	
	/**
	 * Case-insensitive ascending insertion sort into a new array. Each token goes before the first
	 * listed value it sorts below, so tokens that compare equal keep their input order. Example:
	 * ["b", "A", "c", "a"] gives ["A", "a", "b", "c"]. Returns null for null or empty input or on
	 * an exception.
	 */
	private static String[] sortOtherIndiciesTable(String[] sIndiciesTable)
	{
		log.trace("************ sortOtherIndiciesTable(String[]) ************");
		String[] sortedIndicies = null;
		try
		{
			if(sIndiciesTable!=null && sIndiciesTable.length>0)
			{
				List<String> sortedList = new ArrayList<String>();
				for(String oneIndex:sIndiciesTable)
				{
					if(sortedList.size()!=0)
					{
						for(int counter=0;sortedList.size()>=counter;counter++)
						{
							if(counter == sortedList.size())
							{
								sortedList.add(oneIndex);
								break;
							}
							else
							{
								String listValue = sortedList.get(counter);
								if(listValue!=null && oneIndex.compareToIgnoreCase(listValue)<0)
								{
									sortedList.add(counter,oneIndex);
									break;
								}
							}
						}
					}
					else
					{
						sortedList.add(oneIndex);
					}
					
				}
				sortedIndicies = new String[sortedList.size()];
				for(int i=0;i<sortedList.size();i++)
				{
					sortedIndicies[i] = sortedList.get(i);
					
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return sortedIndicies;
	}
	
	/**
	 * Orders comments newest first. Each comment is inserted before the first listed comment with
	 * an earlier timestamp, so equal timestamps keep load order and a comment with a null
	 * timestamp goes to the end. Null entries are dropped. Example: timestamps 10, 30, 20 give 30,
	 * 20, 10. On an exception, the list built so far is returned.
	 */
	private static ArrayList<CommentsTable> sortComments(ArrayList<CommentsTable> commentsList)
	{
		log.trace("************ sortComments(ArrayList<CommentsTable>) ************");
		ArrayList<CommentsTable> sortedCommentsList = new ArrayList<CommentsTable>();
		try
		{
			if(commentsList!=null)
			{
				for(CommentsTable oneCommentTable:commentsList)
				{
					if(oneCommentTable!=null)
					{
						if(sortedCommentsList.size()==0)
						{
							sortedCommentsList.add(oneCommentTable);
						}
						else
						{
							for(int counter=0;sortedCommentsList.size()>=counter;counter++)
							{
								if(counter == sortedCommentsList.size())
								{
									sortedCommentsList.add(oneCommentTable);
									break;
								}
								else
								{
									// oldListValue is the timestamp of the comment being inserted
									// and newListValue that of the listed comment it is compared
									// with.
									Long oldListValue = oneCommentTable.getTimestamp();
									Long newListValue = sortedCommentsList.get(counter).getTimestamp();
									if(oldListValue!=null && newListValue!=null)
									{
										Timestamp oldListDate = new Timestamp(oldListValue.longValue());
										Timestamp newListDate = new Timestamp(newListValue.longValue());
										if(oldListDate!=null && newListDate!=null)
										{
											if(oldListDate.after(newListDate))
											{
												sortedCommentsList.add(counter,oneCommentTable);
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return sortedCommentsList;
	}
	
	/**
	 * Translates a fixed set of Polish labels into English when sLanguage is "ENG", ignoring case,
	 * matching the whole message ignoring case. Any other language, or a message not listed, is
	 * returned unchanged. A null message gives "", and a null language returns the message as is.
	 * New report text needs an entry here to appear in English.
	 */
	private static String getMessageForLanguage(String sMessage, String sLanguage)
	{
		log.trace("************ getMessageForLanguage(sMessage="+sMessage+", sLanguage="+sLanguage+") ************");
		try
		{
			if(sMessage==null || sLanguage==null)
			{
				if(sMessage==null)
				{
					sMessage = "";
				}
				return sMessage;
			}
			if(sLanguage.equalsIgnoreCase("ENG"))
			{
				if(sMessage.equalsIgnoreCase("Informacje o procesie"))
				{
					sMessage = "Informations about"; 
				}
				else if(sMessage.equalsIgnoreCase(""))
				{
					sMessage = " process";
				}
				else if(sMessage.equalsIgnoreCase("Dane ogólne procesu"))
				{
					sMessage = "General process data";
				}
				else if(sMessage.equalsIgnoreCase("Identyfikator definicji procesu"))
				{
					sMessage = "Process definition ID";
				}
				else if(sMessage.equalsIgnoreCase("Typ procesu"))
				{
					sMessage = "Process type";
				}
				else if(sMessage.equalsIgnoreCase("Identyfikator procesu"))
				{
					sMessage = "Process ID";
				}
				else if(sMessage.equalsIgnoreCase("Nazwa procesu"))
				{
					sMessage = "Process name";
				}
				else if(sMessage.equalsIgnoreCase("Opis procesu"))
				{
					sMessage = "Process description";
				}	
				else if(sMessage.equalsIgnoreCase("Inicjator procesu"))
				{
					sMessage = "Process initiator";
				}
				else if(sMessage.equalsIgnoreCase("Status procesu"))
				{
					sMessage = "Process state";
				}
				else if(sMessage.equalsIgnoreCase("Data rozpoczęcia procesu"))
				{
					sMessage = "Process start date";
				}
				else if(sMessage.equalsIgnoreCase("Data ostatniej zmiany stanu procesu"))
				{
					sMessage = "Process last change state date";
				}
				else if(sMessage.equalsIgnoreCase("Tabele zmiennych procesu"))
				{
					sMessage = "Process variables tables";
				}
				else if(sMessage.equalsIgnoreCase("Nazwa zmiennej procesu"))
				{
					sMessage = "Process variable name";
				}
				else if(sMessage.equalsIgnoreCase("Identyfikator zmiennej procesu"))
				{
					sMessage = "Process variable ID";
				}
				else if(sMessage.equalsIgnoreCase("Wartość zmiennej procesu"))
				{
					sMessage = "Process variable value";
				}	
				else if(sMessage.equalsIgnoreCase("Brak zmiennych procesu"))
				{
					sMessage = "There are no process variables";
				}
				else if(sMessage.equalsIgnoreCase("Historia procesu"))
				{
					sMessage = "Process history";
				}
				else if(sMessage.equalsIgnoreCase("Historia procesu zawiera poszczególne zadania posortowane według dat rozpoczęcia zadania"))
				{
					sMessage = "Process history contains individual activities sorted by activity start date";
				}
				else if(sMessage.equalsIgnoreCase("Nr"))
				{
					sMessage = "No";
				}
				else if(sMessage.equalsIgnoreCase("Identyfikator zadania"))
				{
					sMessage = "Activity ID";
				}
				else if(sMessage.equalsIgnoreCase("Nazwa zadania"))
				{
					sMessage = "Activity name";
				}
				else if(sMessage.equalsIgnoreCase("Status"))
				{
					sMessage = "State";
				}
				else if(sMessage.equalsIgnoreCase("Inicjator"))
				{
					sMessage = "Initiator";
				}
				else if(sMessage.equalsIgnoreCase("Data rozpoczęcia zadania"))
				{
					sMessage = "Activity start date";
				}
				else if(sMessage.equalsIgnoreCase("Data zakończenia/zmiany stanu zadania"))
				{
					sMessage = "Activity finish/state change date";
				}
				else if(sMessage.equalsIgnoreCase("Brak zadań w procesie"))
				{
					sMessage = "There are no activities in process";
				}
				else if(sMessage.equalsIgnoreCase("Dokumenty procesu"))
				{
					sMessage = "Process documents";
				}
				else if(sMessage.equalsIgnoreCase("Dokumenty podpięte do procesu"))
				{
					sMessage = "Documents attached to";
				}
				else if(sMessage.equalsIgnoreCase("Nazwa dokumentu"))
				{
					sMessage = "Document name";
				}
				else if(sMessage.equalsIgnoreCase("Nazwa klasy dokumentów"))
				{
					sMessage = "Document class name";
				}
				else if(sMessage.equalsIgnoreCase("Opis dokumentu"))
				{
					sMessage = "Document description";
				}
				else if(sMessage.equalsIgnoreCase("Data dodania dokumentu"))
				{
					sMessage = "Document attach date";
				}
				else if(sMessage.equalsIgnoreCase("Rozmiar (bajty)"))
				{
					sMessage = "Size (bytes)";
				}
				else if(sMessage.equalsIgnoreCase("Właściciel"))
				{
					sMessage = "Owner";
				}
				else if(sMessage.equalsIgnoreCase("Brak dokumentów dołączonych do procesu"))
				{
					sMessage = "There are no documents attached to process";
				}
				else if(sMessage.equalsIgnoreCase("Komentarze"))
				{
					sMessage = "Comments";
				}
				else if(sMessage.equalsIgnoreCase("Komentarze wyświetlone w odwrotnej kolejności dodawania"))
				{
					sMessage = "Comments are listed in reverse order of addition";
				}	
				else if(sMessage.equalsIgnoreCase("Użytkownik"))
				{
					sMessage = "User";
				}
				else if(sMessage.equalsIgnoreCase("Data"))
				{
					sMessage = "Date";
				}
				else if(sMessage.equalsIgnoreCase("Komentarz"))
				{
					sMessage = "Comment";
				}
				else if(sMessage.equalsIgnoreCase("Brak komentarzy w procesie"))
				{
					sMessage = "There are no comments in process";
				}	
				else if(sMessage.equalsIgnoreCase("Archiwum procesów"))
				{
					sMessage = "Archive of";	
				}
				else if(sMessage.equalsIgnoreCase("Czas rozpoczęcia procesu"))
				{
					sMessage = "Process start time";	
				}
				else if(sMessage.equalsIgnoreCase("Czas zakończenia procesu"))
				{
					sMessage = "Process stop time";	
				}
				else if(sMessage.equalsIgnoreCase("Data archiwizacji"))
				{
					sMessage = "Date of archive";	
				}
				else if(sMessage.equalsIgnoreCase("Tabele dynamiczne"))
				{
					sMessage = "Dynamic tables";
				}
				else if(sMessage.equalsIgnoreCase("Zmienne nietabelaryczne"))
				{
					sMessage = "Non dynamic table variables";
				}
				else if(sMessage.equalsIgnoreCase("Brak zmiennych poza tabelami dynamicznymi"))
				{
					sMessage = "No variables outside dynamic tables";
				}
				else if(sMessage.equalsIgnoreCase("Pusta tabela"))
				{
					sMessage = "Empty table";
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return sMessage;
	}
	
	/**
	 * Builds "first last" from the user administration, or just the part that exists. When both
	 * are missing or empty, it falls back to "userId (login)". A null or empty id, or a failed
	 * lookup, gives "". The administration object is fetched before the try, so a failure there
	 * reaches the caller.
	 */
	private static String getRealNameForUserId(String userId)
	{
		log.trace("************ getRealNameForUserId(userId="+userId+") ************");
		String userName = "";
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		try
		{
			if(!Tools.isNullOrEmpty(userId))
			{
				String userFirstName = uga.getUserFirstName(userId);
				String userLastName = uga.getUserLastName(userId);
				if(userFirstName!=null)
				{
					userName = userFirstName;
				}
				if(userLastName!=null)
				{
					if(!userName.equalsIgnoreCase(""))
					{
						userName = userName+" "+userLastName;
					}
					else
					{
						userName = userLastName;
					}
				}
				if(Tools.isNullOrEmpty(userName))
				{
					userName = userId+" (login)";
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return userName;
	}
	
	/**
	 * Case-insensitive lookup of a variable's display name by id, done by scanning the keys.
	 * Returns null when the id is empty, no key matches, or every matching entry has a null name.
	 */
	private static String getVarNameForVarId(Map<String, Object> mAllProcVar, String sID)
	{
		log.trace("************ getVarNameForVarId(Map<String, Object>, sID="+sID+") ************");
		String sName = null;
	
		try
		{
			if(mAllProcVar != null && mAllProcVar.size() > 0 
					&& !Tools.isNullOrEmpty(sID))
			{		
				Iterator<String> iter = mAllProcVar.keySet().iterator();
				while(iter.hasNext())
				{
					String id = iter.next();
					Object oName = mAllProcVar.get(id);
					if(id.equalsIgnoreCase(sID) && oName != null)
					{				
						sName = oName.toString();
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		return sName;
	}
		
	/**
	 * Maps a variable's XPDL type to one of the archive index types string, date, float or
	 * integer. The data field's basic type is read first. For variables in a dynamic table the
	 * type becomes "STRING"; otherwise a SUBTYPE extended attribute, when present, overrides the
	 * basic type. Returns null when the process, id or field is missing.
	 */
	private static String getVarTypeForVarId(WorkflowProcess wp, String sID, 
			boolean bIsVariableSet)
	{
		log.trace("************ getVarTypeForVarId(WorkflowProcess, sID="+sID+", bIsVariableSet="+
				String.valueOf(bIsVariableSet)+") ************");	
		String sType = null;
		try 
		{			

			if(wp != null && sID != null)
			{
				DataField dataField = wp.getDataField(sID);
				if(dataField != null)
				{				
					DataType dataType = dataField.getDataType();
					if(dataType != null)
					{
						sType = dataType.getDataTypes().getBasicType().getType();
					}
					if(bIsVariableSet)
					{
						sType = "STRING";
					}
					else
					{
						ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
						if(extAttrs != null)
						{
							ExtendedAttribute oneExtAttr = extAttrs.
								getFirstExtendedAttributeForName("SUBTYPE");
							if(oneExtAttr != null)
							{
								String subType = oneExtAttr.getVValue();
								if(subType != null)
								{
									sType = subType;
								}
							}
						}
					}
				}
			}
			// Normalization: any type containing DATE or date becomes "date", and any containing
			// AMOUNT or amount becomes "float". The result is lower-cased, and anything outside
			// the four names becomes "string". Example: subtype "NET_AMOUNT" gives "float", basic
			// type "BOOLEAN" gives "string", and "INTEGER" stays "integer".
			if(sType != null)
			{
				if (sType.contains("DATE") || sType.contains("date")){
					sType = "DATE";
				}
				if(sType.contains("AMOUNT") || sType.contains("amount"))
				{
					sType = "FLOAT";
				}

				sType = sType.toLowerCase();
				if(!sType.equalsIgnoreCase("string") &&
						!sType.equalsIgnoreCase("date") &&
						!sType.equalsIgnoreCase("float") &&
						!sType.equalsIgnoreCase("integer"))
				{
					sType = "string";
				}
			}
		} 
		catch(Exception e) 
		{
			log.error(e.getMessage(), e);
		}	
		return sType;
	}
	
	/**
	 * Builds the report layout for a definition from its activities' extended attributes.
	 * "indeciestypes" maps a variable display name to an index type, "variabletoprocess" maps "1",
	 * "2", ... to plain variable ids, and each "variablesetN" maps "1", "2", ... to the ids of one
	 * dynamic table. Activities come from a HashMap, so their order, and the numbering taken from
	 * it, follows hash iteration. Returns an empty map when no activity list is found and the
	 * entries built so far on an exception.
	 */
	private static Map<String, Map<String,String>> prepareConfigurationMap(WorkflowProcess wp, 
			String sProcDefId, Map<String, Object> mAllProcVar, String sTaskTemplate)
	{
		log.trace("************ prepareConfigurationMap(WorkflowProcess, sProcDefId="+sProcDefId+
				", Map<String, Object>, sTaskTemplate="+sTaskTemplate+") ************");
		Map<String, Map<String,String>> configurationMap = new HashMap<String, Map<String,String>>();
		try
		{
			ProcessData processData = new ProcessData();
			ActivityData activityData = new ActivityData();
			HashMap<String,String> activityIdAndNameMap = processData.
					GetProcessActivitiesDefIdsDefNamesPairs(sProcDefId);
			if(activityIdAndNameMap!=null)
			{
				Iterator<String> iter = activityIdAndNameMap.keySet().iterator();
				Map<String, String> indeciesTypesMap = new HashMap<String, String>();
				// Both fixed maps are stored before the loop. The loops below assume the map holds
				// exactly these two keys plus the variable sets, and read the number of sets as
				// size() - 2.
				configurationMap.put("indeciestypes", indeciesTypesMap);
				Map<String, String> variableToProcessMap = new HashMap<String, String>();
				configurationMap.put("variabletoprocess", variableToProcessMap);
				int counterForDynamicTables = 1;
				int counterForVariableToProcess = 1;
				while(iter.hasNext())
				{
					String id = iter.next();
					String name = activityIdAndNameMap.get(id);
					// Activity filter: "NULL" accepts every activity; otherwise the template must
					// equal the activity id or name, ignoring case.
					if(sTaskTemplate.equalsIgnoreCase("NULL") 
							|| sTaskTemplate.equalsIgnoreCase(id) 
							|| sTaskTemplate.equalsIgnoreCase(name))
					{
						ExtendedAttributes extAttrs = null;
						try
						{
							// A failed attribute lookup only logs its message and leaves this
							// activity without attributes.
							extAttrs = activityData.GetActivityExtendedAttributesByActivityName(sProcDefId, name);
						}
						catch(Exception e)
						{
							log.error(e.getMessage());
						}
						if(extAttrs!=null)
						{
							for(int i = 0; i < extAttrs.size(); i++)
							{
								ExtendedAttribute oneExtAttr = (ExtendedAttribute) extAttrs.get(i);
								if(oneExtAttr!=null)
								{
									String attrName = oneExtAttr.getName();
									String attrValue = oneExtAttr.getVValue();
									// VARIABLE_SET and VARIABLE_SET_VIEW values list variable ids
									// one per line. Blank lines and lines containing "DT_" are
									// skipped, and the rest are numbered from 1 in line order.
									// Each listed variable gets index type "string" unless its
									// name already has a type.
									if(attrName.equalsIgnoreCase("VARIABLE_SET") || 
											attrName.equalsIgnoreCase("VARIABLE_SET_VIEW"))
									{
										Map<String, String> variableSetMap = new HashMap<String, String>();
										int nrOfVar = 1;
										String[] enterSplit = attrValue.split("\n",-1);
										for(String oneEnter:enterSplit)
										{
											if(!Tools.isNullOrEmpty(oneEnter) && !oneEnter.contains("DT_"))
											{
												String sType = "string";
												String variableName = getVarNameForVarId(mAllProcVar, oneEnter);
												variableName = checkDuplicateVarViewName(mAllProcVar, 
														variableName, oneEnter);
												if(variableName!=null)
												{
													// The first type recorded for a name is kept, so the
													// activity processed first decides it.
													if(configurationMap.get("indeciestypes").get(variableName)==null)
													{
														indeciesTypesMap.put(variableName, sType);
													}
												}
												if(!Tools.isNullOrEmpty(attrValue))
												{
													variableSetMap.put(String.valueOf(nrOfVar), oneEnter);
													nrOfVar++;
												}
											}
										}
										// A new set is dropped when a stored set has the same size
										// and the same ids at the same positions, ignoring case.
										// Otherwise it is stored under the next "variablesetN".
										// Example: [a, b] listed by two activities is stored once,
										// while [b, a] becomes a second table.
										if(variableSetMap!=null && variableSetMap.size()>0)
										{
											boolean bAdd = true;
											Iterator<String> variableSetMapIter = variableSetMap.keySet().iterator();
											for(int j=1;j<=configurationMap.size()-2;j++)
											{
												Map<String, String> savedSet = configurationMap.get("variableset"+
														String.valueOf(j));
												if(savedSet!=null && savedSet.size() == variableSetMap.size())
												{
													int identityCounter = 0;
													variableSetMapIter = variableSetMap.keySet().iterator();
													while(variableSetMapIter.hasNext())
													{
														String key = variableSetMapIter.next();
														String valueFromSavedSet = savedSet.get(key);
														String valueFromVariableSetMap = variableSetMap.get(key);
														if(valueFromSavedSet==null)
														{
															break;
														}
														if(valueFromVariableSetMap.equalsIgnoreCase(valueFromSavedSet))
														{
															identityCounter++;
														}
													}
													if(identityCounter == variableSetMap.size())
													{
														bAdd = false;
													}
												}
												if(!bAdd)
												{
													break;
												}
											}
											if(bAdd)
											{
												configurationMap.put("variableset"+
														String.valueOf(counterForDynamicTables), variableSetMap);
												counterForDynamicTables++;
											}
										}
									}
									else if(attrName.equalsIgnoreCase("VariableToProcess_VIEW") || 
											attrName.equalsIgnoreCase("VariableToProcess_UPDATE"))
									{
										// VariableToProcess_VIEW and VariableToProcess_UPDATE each
										// name one plain variable id. Its type comes from
										// getVarTypeForVarId, and it is appended to
										// "variabletoprocess" unless that id is already there,
										// ignoring case.
										String sType = getVarTypeForVarId(wp, attrValue, false);
										String variableName = getVarNameForVarId(mAllProcVar, attrValue);
										variableName = checkDuplicateVarViewName(mAllProcVar, 
												variableName, attrValue);
										if(variableName!=null)
										{
											if(configurationMap.get("indeciestypes").get(variableName)==null)
											{
												indeciesTypesMap.put(variableName, sType);
											}
										}
										if(!Tools.isNullOrEmpty(attrValue))
										{
											boolean bAdd = true;
											// Keys 1 up to the current counter are exactly the
											// entries added so far, so this checks every earlier
											// plain variable.
											for(int j=1;j<counterForVariableToProcess;j++)
											{
												String oldValue = configurationMap.get("variabletoprocess").get(String.valueOf(j));
												if(!Tools.isNullOrEmpty(oldValue))
												{
													if(oldValue.equalsIgnoreCase(attrValue))
													{
														bAdd = false;
														break;
													}
												}
											}
											if(bAdd)
											{
												variableToProcessMap.put(String.valueOf(counterForVariableToProcess), attrValue);
												counterForVariableToProcess++;
											}
										}
									}
								}
							}
						}
					}
				}
				// With no template, each remaining variable of the definition that is neither in
				// "variabletoprocess" nor in any dynamic table is appended, so every variable
				// appears somewhere in the report. These extra entries get no index type. Example:
				// ids a, b, c with b in a table and a already listed give the order a, then c.
				if(sTaskTemplate.equalsIgnoreCase("NULL"))
				{
					Iterator<String> nonActivityVarIDsIter = mAllProcVar.keySet().iterator();
					while(nonActivityVarIDsIter.hasNext())
					{
						String attrValue = nonActivityVarIDsIter.next();
						if(!Tools.isNullOrEmpty(attrValue))
						{
							boolean bAdd = true;
							for(int j=1;j<counterForVariableToProcess;j++)
							{
								String oldValue = configurationMap.get("variabletoprocess").get(String.valueOf(j));
								if(!Tools.isNullOrEmpty(oldValue))
								{
									if(oldValue.equalsIgnoreCase(attrValue))
									{
										bAdd = false;
										break;
									}
								}
							}
							if(bAdd)
							{
								// Checks the new id against every stored dynamic table; an id
								// found in any of them is not listed as a plain variable.
								for(int j=1;j<=configurationMap.size()-2;j++)
								{
									Map<String, String> savedSet = configurationMap.get("variableset"+
											String.valueOf(j));
									if(savedSet!=null)
									{
										Iterator<String> savedSetIter = savedSet.keySet().iterator();
										while(savedSetIter.hasNext())
										{
											String oldID = savedSetIter.next();
											String oldValue = savedSet.get(String.valueOf(oldID));
											if(!Tools.isNullOrEmpty(oldValue))
											{
												if(oldValue.equalsIgnoreCase(attrValue))
												{
													bAdd = false;
													break;
												}
											}
										}
									}
								}
							}
							if(bAdd)
							{
								variableToProcessMap.put(String.valueOf(counterForVariableToProcess), attrValue);
								counterForVariableToProcess++;
							}
						}
					}
				}
				configurationMap.put("indeciestypes", indeciesTypesMap);		
				configurationMap.put("variabletoprocess", variableToProcessMap);
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return configurationMap;
	}
}
