/*
 * Exposes the document archive to remote callers through methods that return status codes,
 * delimited strings or archive objects, covering login checks, storing files and their index
 * values, listing document classes and indexes, searching, deleting, moving and versioning
 * documents. Each plain method forwards to its WithDomain variant with an empty or null domain.
 * The variants turn login plus domain into an archive user name through username, then call the
 * database managers, the storage service or the ArchiveServices helpers. Exceptions are caught and
 * logged, and come back as negative int codes, empty strings, null or false instead of being
 * thrown. Several methods push a log context onto NDC and must pop and remove it on every exit
 * path; InitializeShark configures the workflow engine before the methods that call it do their
 * work.
 */
package com.talrarex.services.CUF;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.objects.DocumentVersions;
import com.talrarex.CUF.util.objects.PlusWorkflowDocument;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.DomainTable;
import com.talrarex.database.IndexTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.files.FileVersions;
import com.talrarex.database.files.FileVersionsAccess;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.ini.INIFile;
import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.Authenticator;
import com.talrarex.security.authentication.AuthenticatorFactory;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.enhydra.shark.Shark;

/**
 * Callers read outcomes from the public static int fields below; SaveDocumentInArchiveWithDomain
 * returns the new file id in the same int instead of CONST_INT_WS_OK.
 */
public class ArchiveServicesImpl implements IArchiveServices {
  public static Logger                     log                 = Logger.getLogger(ArchiveServicesImpl.class);
  /**
   * Zero means success and every error code is negative, from -1 down to -6.
   */
  public static int                        CONST_INT_WS_OK                = 0;
  public static int                        CONST_INT_WS_IP_ERROR          = -1;
  public static int                        CONST_INT_WS_LOGIN_ERROR       = -2;
  public static int                        CONST_INT_WS_AUTHORIZATION_ERROR = -3;
  public static int                        CONST_INT_WS_UNKNOWN_ERROR     = -4;
  public static int                        CONST_INT_WS_REMOVE_DOCUMENT_ERROR = -5;
  public static int                        CONST_INT_WS_NO_DOCUMENT_ERROR = -6;  
  
  @Override
  public boolean ValidateLogin(String userName, String password) {
    // Only the word password is written to the trace, never its value.
    log.trace("************ ValidateLogin(userName=" + userName + ", password" + ") ************");
    // A null domain counts as blank in ValidateLoginWithDomain, so the built-in user store is
    // used.
    return ValidateLoginWithDomain(userName, password, null);
  }
  
  @Override
  public boolean ValidateLoginWithDomain(String userName, String password, String domain) {
    log.trace("************ ValidateLoginWithDomain(userName=" + userName + ", password, domain=" + domain + ") ************");
    boolean validateSuccess = false;
    try
    {
      log.info("ValidateLoginWithDomain:" + userName+" "+domain);
      InitializeShark();
      
      WorkflowPrincipal principal;
      // The built-in store is chosen for a blank domain, for "Plus Workflow" in any letter case,
      // or for exactly lowercase "plusworkflow"; for example "PLUSWORKFLOW" matches neither test
      // and is looked up as a domain name.
      if (StringUtils.isBlank(domain) || (0 == domain.compareToIgnoreCase("Plus Workflow")) 
    		  			|| (0 == domain.compareTo("plusworkflow"))) {
    	  principal = new WorkflowPrincipal(userName, password);
      } else {
    	  // The domain row supplies both the id and the canonical name passed to the principal;
    	  // any exception from this lookup or from authentication is caught below and the method
    	  // returns false.
    	  DBManagement dbManagement = new DBManagement();        
          DomainTable domainTable = dbManagement.getDomainByName(domain);
          principal = new WorkflowPrincipal(userName, password, 
      		  domainTable.getId().toString(), domainTable.getDomainName());
      }    
      Authenticator authenticator = AuthenticatorFactory
      		.getAuthenticator(principal, null);    
      // the authenticator registers the user in the session it is given (none here)
      validateSuccess = authenticator.authenticate();
      log.info("validateSuccess: " + validateSuccess);
      return validateSuccess;
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
    }
    return false;
  }
  
  public void InitializeShark()
  {
    log.trace("************ InitializeShark() ************");
    // The engine is configured only while the system reports it is not yet configured, so repeated
    // calls from several service methods do the work once.
    if (!PlusWorkflow.isSystemConfigured())
    {
      log.info("InitializeShark:");
      // The relative path resolves against the process working directory; when the file is
      // missing, sConfFile stays as the empty string and that is what Shark.configure receives.
      String sINIFile = "..//conf//releaseConfig.ini";
      String sConfFile = "";
      
      File f = new File(sINIFile);
      INIFile objINI = null;
      if (f.exists())
      {
        objINI = new INIFile(sINIFile);
        // The engine configuration file name comes from the SharkConfFile key in the Files
        // section.
        sConfFile = objINI.getStringProperty("Files", "SharkConfFile");
      }
      Shark.configure(sConfFile);
    }
  }
  
  @Override
  public int SaveIndeciesInArchive(String userName, String password, String docClassId, String fileId, String[] asIndicies, String newVersion)
  {
    log.trace("************ SaveIndeciesInArchive(userName=" + userName + ", password, docClassId=" + docClassId + ", fileId=" + fileId + ", String[], newVersion=" + newVersion + ") ************");
    // The empty domain makes username return the login unchanged.
    return SaveIndeciesInArchiveWithDomain(userName, password, "", docClassId, fileId, asIndicies, newVersion);
  }
  
  @Override
  public int SaveIndeciesInArchiveWithDomain(String userName, String password, String domain, String docClassId, String fileId, String[] asIndicies, String newVersion)
  {
    log.trace("************ SaveIndeciesInArchiveWithDomain(userName=" + userName + ", password, domain=" + domain + ", docClassId=" + docClassId + ", fileId=" + fileId + ", String[], newVersion=" + newVersion + ") ************");
    try
    {
      Date dt = new Date();
      // The context label tags every log line of this call; both the normal end and the catch
      // block pop and remove it so the label does not stay on the thread.
      NDC.push("SaveIndInArch_" + dt.toLocaleString());
      
      log.info("SaveIndeciesInArchive: " + userName + ":" + docClassId + " fileId:" + fileId + " idx:" + asIndicies);
      log.info("SaveIndeciesInArchive input values:");
      for (int i = 0; i < asIndicies.length; i++) {
        log.info("SaveIndeciesInArchive value [" + i + "]:" + asIndicies[i]);
      }
      // The class row is loaded before parsing because it is needed later for the save and for the
      // full-text indexing check.
      DocClassTable docClassTable = DBManagement.getDocClass(docClassId);
      
      HashMap hmMapping = new HashMap();
      for (int i = 0; i < asIndicies.length; i++)
      {
        // Each entry is decoded first and then split at the first "=" only, so "title=a=b" gives
        // name "title" and value "a=b"; an entry with no "=" yields one part and is skipped.
        String sIndex = Tools.decodeJavaUTF8String(asIndicies[i]);
        String[] sSet = sIndex.split("=", 2);
        if (sSet.length == 2)
        {
          // The index type, compared without letter case, decides how the value text is converted
          // before it goes into the map.
          IndexTable index = DBManagement.getIndex(sSet[0]);
          if (index.getIndexType().compareToIgnoreCase("integer") == 0)
          {
            Long LValue = null;
            // An empty integer value becomes 0; text that is not a whole number throws
            // NumberFormatException, which reaches the outer catch and returns
            // CONST_INT_WS_UNKNOWN_ERROR.
            if (sSet[1].equalsIgnoreCase("")) {
              LValue = new Long(0L);
            } else {
              LValue = new Long(sSet[1]);
            }
            hmMapping.put(sSet[0], LValue);
          }
          else if (index.getIndexType().compareToIgnoreCase("float") == 0)
          {
            Float FValue = null;
            if (sSet[1].equalsIgnoreCase("")) {
              FValue = new Float(0.0F);
            } else {
              // Backslashes and spaces are removed and commas become dots, so "1 234,5" is parsed
              // as 1234.5.
              String sVariableValue = sSet[1].replaceAll("[\\\\]", "");
              sVariableValue = sVariableValue.replaceAll("[,]", ".");
              sVariableValue = sVariableValue.replaceAll("[ ]", "");
              FValue = new Float(sVariableValue);
            }
            hmMapping.put(sSet[0], FValue);
          }
          else if (index.getIndexType().compareToIgnoreCase("date") == 0)
          {
            Date DValue = null;
            if (sSet[1].equalsIgnoreCase("")) {
              // An empty date value becomes the epoch instant, time 0.
              DValue = new Date(0L);
            } else {
              try
              {
                String sDate = sSet[1];
                String sPattern = null;
                // Three layouts are tried in order: year-month-day, year-month-day with hours,
                // minutes and seconds, and day.month.year; non-lenient parsing rejects values such
                // as month 13 instead of rolling them over.
                if (sDate.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                  sPattern = "yyyy-MM-dd";
                } else if (sDate.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{2}:\\d{2}(\\.\\d+)?")) {
                  // The regex also accepts fractional seconds, but the pattern stops at seconds
                  // and DateFormat.parse ignores trailing text, so the fraction is dropped.
                  sPattern = "yyyy-MM-dd HH:mm:ss";
                } else if (sDate.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{4}")) {
                  sPattern = "dd.MM.yyyy";
                }
                if (sPattern != null) {
                  SimpleDateFormat sdf = new SimpleDateFormat(sPattern);
                  sdf.setLenient(false);
                  DValue = sdf.parse(sDate);
                } else {
                // Any other layout has backslashes, dashes and dots turned into slashes and is
                // handed to Date.parse, which throws IllegalArgumentException on text it cannot
                // read.
                sDate = sDate.replaceAll("[\\\\]", "/");
                sDate = sDate.replaceAll("[-]", "/");
                sDate = sDate.replaceAll("[.]", "/");
                
                long time = Date.parse(sDate);
                DValue = new Date(time);
                }
              }
              catch (Exception e)
              {
                // Rethrowing sends a bad date to the outer catch, so one unreadable date fails the
                // whole call with CONST_INT_WS_UNKNOWN_ERROR.
                throw e;
              }
            }
            hmMapping.put(sSet[0], DValue);
          }
          else
          {
            // Every other index type keeps the raw text as its value.
            String sValue = "";
            if (sSet.length == 2) {
              sValue = sSet[1];
            }
            hmMapping.put(sSet[0], sValue);
          }
        }
      }
      // NEWVERSION, ALLVERSIONS or TRUE in any letter case ask for a new version; any other text
      // only updates the indexes, and a null newVersion throws and returns
      // CONST_INT_WS_UNKNOWN_ERROR.
      boolean bNewVersion = false;
      if ((newVersion.equalsIgnoreCase("NEWVERSION")) || (newVersion.equalsIgnoreCase("ALLVERSIONS")) || (newVersion.equalsIgnoreCase("TRUE"))) {
        bNewVersion = true;
      }
      // The file id goes into the same map as the index values after the loop, so it replaces any
      // value given under the exact key fileID.
      hmMapping.put("fileID", fileId);
      Tools.EncryptFile(fileId, docClassId);
      log.info("SaveIndeciesInArchive saveIndexesOrNewVersion");
      // The document id returned by the save is kept for the full-text index entry below.
      Long iDocID = FileVersionsManager.saveIndexesOrNewVersion(Long.valueOf(fileId), this.username(userName, domain), docClassId, hmMapping, docClassTable, bNewVersion).getDocumentId();
      
      log.info("SaveIndeciesInArchive OK");
      // Full-text indexing runs only when the class flag is exactly the lowercase text "true",
      // since compareTo is case-sensitive.
      if (docClassTable.getDocClassIndex().compareTo("true") == 0)
      {
        log.info("Indeksowanie pe\u0142notekstowe");
        FilesManager fm = new FilesManager();
        Files file = fm.GetFile(new Long(fileId));
        if (file != null)
        {
          String sFullDirPath = file.getPath();
          String newFileName = file.getName();
          // The stored file is located by joining its directory and name with "/", and the entry
          // is filed under the class index path with file, document and class ids as text.
          IndexFiles.addFile(docClassTable.getDocClassIndexPath(), sFullDirPath + "/" + newFileName, 
                  fileId.toString(), String.valueOf(iDocID), docClassId);
          
          DBManagement.getNextSequenceValue("ssequencer_indexedfiles_" + docClassId);
          
          log.info("Indeksowanie pe\u0142notekstowe OK");
        }
      }
      NDC.pop();
      NDC.remove();
    }
    catch (Exception e)
    {
      log.error(e.getLocalizedMessage());
      NDC.pop();
      NDC.remove();
      return CONST_INT_WS_UNKNOWN_ERROR;
    }
    return CONST_INT_WS_OK;
  }
  
  @Override
  public int SaveDocumentInArchive(String userName, String password, String docClassId, String sFilePath, String sSize, String sPageCount, String sDescription, String sOCRContent, byte[] abFile)
  {
    log.trace("************ SaveDocumentInArchive(userName=" + userName + ", password, docClassId=" + docClassId + ", sFilePath=" + sFilePath + ", sSize=" + sSize + ", sPageCount=" + sPageCount + ", sDescription=" + sDescription + ", sOCRContent=" + sOCRContent + ", byte[]) ************");
    
    return SaveDocumentInArchiveWithDomain(userName, password, "", docClassId, sFilePath, sSize, sPageCount, sDescription, sOCRContent, abFile);
  }
  
  @Override
  public int SaveDocumentInArchiveWithDomain(String userName, String password, String domain, String docClassId, String sFilePath, String sSize, String sPageCount, String sDescription, String sOCRContent, byte[] abFile)
  {
    log.trace("************ SaveDocumentInArchiveWithDomain(userName=" + userName + ", password, domain=" + domain + ", docClassId=" + docClassId + ", sFilePath=" + sFilePath + ", sSize=" + sSize + ", sPageCount=" + sPageCount + ", sDescription=" + sDescription + ", sOCRContent=" + sOCRContent + ", byte[]) ************");
    
    // The id stays -1 when no storage device is found for the class, and -1 is then returned on
    // the normal path, the same value as CONST_INT_WS_IP_ERROR.
    Long lFileId = new Long(-1L);
    try
    {
      Date dt = new Date();
      NDC.push("SaveDocumentInArchive_" + dt.toLocaleString());
      
      log.info("SaveDocumentInArchive: " + userName + ":" + docClassId + " fileId:" + sFilePath);
      DBManagement.getDocClass(docClassId);
      ArchiveStorageService as = ServiceFactory.getArchiveStorageService();
      
      // The storage device is chosen from the document class id alone, with an empty array as the
      // second argument.
      Device device = as.getDeviceForDocumentClass(new Long(docClassId), new String [] {});
      if (device != null)
      {
        String sFullDirPath = Tools.GetFullDirPath(docClassId);
        File uploadedFile = new File(sFilePath);
        String sFileName = uploadedFile.getName();
        // The extension is the text after the last dot; a name with no dot, such as "scan", gives
        // ".scan" as the temporary suffix.
        String[] sExt = sFileName.split("[.]");
        File uploadedDir = new File(sFullDirPath);
        File uploadedTempFile = null;
        try
        {
          // The temporary file is created in the class directory and deleted at once; if the
          // directory cannot be written, createTempFile throws IOException and the method returns
          // CONST_INT_WS_UNKNOWN_ERROR before anything is saved.
          uploadedTempFile = File.createTempFile("IMG", "." + sExt[(sExt.length - 1)], uploadedDir);
          uploadedTempFile.delete();
          try
          {
            FileService fs = SpringContext.getBean(FileService.class);
            FileSaver saver = fs.getFileSaver();
            
            // The definition carries the class id, file name, description, archive user name and
            // an in-memory stream over the uploaded bytes to the saver.
            DocumentDefinition fd = new DocumentDefinition();
            fd.setDocumentClassId(new Long(docClassId));
            fd.setFileName(sFileName);
            fd.setDescription(sDescription);
            fd.setUserName(this.username(userName, domain));
            fd.setInputStream(new java.io.ByteArrayInputStream(abFile));
            WfFile wfFile = saver.addFile(fd);
            // The saver's file id becomes the method result; intValue keeps only the low 32 bits
            // of the long id.
            lFileId = wfFile.getId();
          }
          catch (Exception exp)
          {
            log.error(exp.getMessage(), exp);
            // Each early return pops and removes the log context before leaving, as the normal
            // path does at its end.
            NDC.pop();
            NDC.remove();
            return CONST_INT_WS_UNKNOWN_ERROR;
          }
        }
        catch (IOException e)
        {
          log.error(e.getMessage(), e);
          NDC.pop();
          NDC.remove();
          return CONST_INT_WS_UNKNOWN_ERROR;
        }
      }
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
      NDC.pop();
      NDC.remove();
      return CONST_INT_WS_UNKNOWN_ERROR;
    }
    NDC.pop();
    NDC.remove();
    return lFileId.intValue();
  }
  
  @Override
  public String GetArchiveDocClasses(String userName, String password)
  {
    log.trace("************ GetArchiveDocClasses(userName=" + userName + ", password) ************");
    return GetArchiveDocClassesWithDomain(userName, password, "");
  }
  
  @Override
  public String GetArchiveDocClassesWithDomain(String userName, String password, String domain)
  {
    log.trace("************ GetArchiveDocClassesWithDomain(userName=" + userName + ", password, domain=" + domain + ") ************");
    
    String docClasses = "";
    log.info("GetArchiveDocClasses:" + userName);
    try
    {
      log.info("GetArchiveDocClasses:" + userName);
      InitializeShark();
      
      DBManagement dbm = new DBManagement();
      // Every class is checked against the archive right built for its own id, and only classes
      // for which CheckRight returns 0 or 1 for this user are kept.
      ArrayList alArchiveDocClass = dbm.GetAllDocClasses();
      ArrayList alOutDocClasses = new ArrayList();
      if (alArchiveDocClass != null) {
        for (int i = 0; i < alArchiveDocClass.size(); i++)
        {
          DocClassTable docClassTable = (DocClassTable)alArchiveDocClass.get(i);
          String rightType = RightTreeBuilder.builder().system().archive().docClasses().custom(docClassTable.getId()).build();
          int authorization = Authorization.CheckRight(rightType, this.username(userName, domain), 
        		  false);
          if ((authorization == 0) || (authorization == 1)) {
            alOutDocClasses.add(docClassTable);
          }
        }
      }
      // The result has the form id;name joined by "$" with no trailing separator; classes 3
      // "Invoices" and 7 "Contracts" give "3;Invoices$7;Contracts", and no permitted classes gives
      // an empty string.
      for (int i = 0; i < alOutDocClasses.size(); i++)
      {
        DocClassTable docClassTable = (DocClassTable)alOutDocClasses.get(i);
        if (i != alOutDocClasses.size() - 1) {
          docClasses = docClasses + docClassTable.getId() + ";" + docClassTable.getDocClassName() + "$";
        } else {
          docClasses = docClasses + docClassTable.getId() + ";" + docClassTable.getDocClassName();
        }
      }
    }
    catch (Exception e)
    {
      // After an exception the text built so far is returned, which is empty if the failure
      // happened while rights were being checked.
      log.error(e.getMessage(), e);
    }
    return docClasses;
  }
  
  @Override
  public String GetArchiveDocClassIndecies(String userName, String password, String docClassId)
  {
    log.trace("************ GetArchiveDocClassIndecies(userName=" + userName + ", password, docClassId=" + docClassId + ") ************");
    
    return GetArchiveDocClassIndeciesWithDomain(userName, password, "", docClassId);
  }
  
  @Override
  public String GetArchiveDocClassIndeciesWithDomain(String userName, String password, String domain, String docClassId)
  {
    log.trace("************ GetArchiveDocClassIndeciesWithDomain(userName=" + userName + ", password, domain=" + domain + ", docClassId=" + docClassId + ") ************");
    
    // Indexes use the same id;name$id;name layout as the class list, but an exception here returns
    // null instead of an empty string.
    String docClassesIndecies = "";
    log.info("GetArchiveDocClassIndecies:" + userName);
    try
    {
      Date dt = new Date();
      NDC.push("GetArchiveDocClassIndecies_" + dt.toLocaleString());
      System.out.println("GetArchiveDocClassIndecies:" + userName + ":" + docClassId);
      
      log.info("GetArchiveDocClassIndecies:" + userName + ":" + docClassId);
      InitializeShark();
      
      ArrayList alArchiveDocClassIndecies = DBManagement.GetAllIndecies(docClassId);
      if (alArchiveDocClassIndecies != null) {
        for (int i = 0; i < alArchiveDocClassIndecies.size(); i++)
        {
          IndexTable indexTable = (IndexTable)alArchiveDocClassIndecies.get(i);
          if (i != alArchiveDocClassIndecies.size() - 1) {
            docClassesIndecies = docClassesIndecies + indexTable.getId() + ";" + indexTable.getIndexName() + "$";
          } else {
            docClassesIndecies = docClassesIndecies + indexTable.getId() + ";" + indexTable.getIndexName();
          }
        }
      }
      if ((docClassesIndecies != null) && (!docClassesIndecies.equals(""))) {
        // The logged count is the number of "$"-separated entries in the result.
        log.info("docClassesIndecies:" + docClassesIndecies + " ilosc:" + docClassesIndecies.split("\\$").length);
      } else {
        log.info("docClassesIndecies empty");
      }
      log.info("GetArchiveDocClassIndecies OK");
      
      NDC.pop();
      NDC.remove();
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
      NDC.pop();
      NDC.remove();
      return null;
    }
    return docClassesIndecies;
  }
  
  @Override
  public int DeleteFile(String userName, String password, String fileId)
  {
    log.trace("************ DeleteFile(userName=" + userName + ", password, fileId=" + fileId + ") ************");
        
    return DeleteFileWithDomain(userName, password, "", fileId);
  }
  
  @Override
  public int DeleteFileWithDomain(String userName, String password, String domain, String fileId)
  {
    log.trace("************ DeleteFile(userName=" + userName + ", password, domain=" + domain + ", fileId=" + fileId + ") ************");
    try
    {
      // Every class is searched for a document holding this file id, and the first class that has
      // one supplies both the document id and the class id.
      String documentId = null;
      String docClassId = null;
      DBManagement dbm = new DBManagement();
      ArrayList<DocClassTable> docClasses = dbm.GetAllDocClasses();
      for (DocClassTable docClassTable : docClasses)
      {
        DocumentData document = DBManagement.GetDocumentByFileId(docClassTable.getId().toString(), fileId);
        if (document != null)
        {
          documentId = String.valueOf(document.getLDocumentId());
          docClassId = String.valueOf(docClassTable.getId().toString());
          break;
        }
      }
      if (documentId != null)
      {
        FileVersionsManager manager = new FileVersionsManager();
        // A true result returns CONST_INT_WS_OK and false returns
        // CONST_INT_WS_REMOVE_DOCUMENT_ERROR; when no class holds the file the method returns
        // CONST_INT_WS_NO_DOCUMENT_ERROR, and any exception gives CONST_INT_WS_UNKNOWN_ERROR.
        boolean bResult = manager.removeDocument(new Long(fileId), docClassId, documentId, null);
        if (bResult) {
          return CONST_INT_WS_OK;
        }
        log.warn("DeleteFileWithDomain finsihed with code:" + CONST_INT_WS_REMOVE_DOCUMENT_ERROR);
        return CONST_INT_WS_REMOVE_DOCUMENT_ERROR;
      }
      log.info("DeleteFileWithDomain finsihedwith code:" + CONST_INT_WS_NO_DOCUMENT_ERROR);
      return CONST_INT_WS_NO_DOCUMENT_ERROR;
    }
    catch (Exception e)
    {
      log.error("Error in DeleteFileWithDomain:" + e.getMessage(), e);
    }
    return CONST_INT_WS_UNKNOWN_ERROR;
  }
  
  @Override
  public String DoesDocumentExistInDocClass(String userName, String password, String sClassName, String[] indexes)
  {
    log.trace("************ DoesDocumentExistInDocClass(userName=" + userName + ", password, sClassName=" + sClassName + ", String[]) ************");
    return DoesDocumentExistInDocClassWithDomain(userName, password, "", sClassName, indexes);
  }
  
  @Override
  public String DoesDocumentExistInDocClassWithDomain(String userName, String password, String domain, String sClassName, String[] indexes)
  {
    log.trace("************ DoesDocumentExistInDocClassWithDomain(userName=" + userName + ", password, domain=" + domain + ", sClassName=" + sClassName + ", String[]) ************");
    
    // "-1" is returned when the class name is unknown, when indexes is null, when no document
    // matches, when the user lacks the right, or after an exception.
    String foundId = "-1";
    
    DBManagement dbm = new DBManagement();
    try
    {
      DocClassTable docClassTable = dbm.getDocClassByName(sClassName);
      // A null indexes array takes the same branch as an unknown class and logs that no class of
      // that name exists.
      if ((docClassTable != null) && (indexes != null))
      {
        String docClassId = docClassTable.getId().toString();
        ArrayList<IndexTable> indexesForDocClass = DBManagement.GetAllIndecies(docClassId);
        
        HashMap hmIndecies = new HashMap();
        // Each "name=value" criterion is matched, without letter case, to the class index whose
        // name is read again by id; the map key is that IndexTable and the value is the raw text,
        // and criteria naming no index of the class are ignored.
        for (int i = 0; i < indexes.length; i++) {
          for (int j = 0; j < indexesForDocClass.size(); j++)
          {
            IndexTable indexTable = indexesForDocClass.get(j);
            if (indexTable != null)
            {
              String[] nameAndValueTable = indexes[i].split("=", 2);
              Long id = indexTable.getId();
              String indexName = null;
              if (id != null)
              {
                IndexTable help = DBManagement.getIndex(id.toString());
                if (help != null) {
                  indexName = help.getIndexName();
                }
              }
              // A criterion without "=" has no second part, so if its name matches an index the
              // read of nameAndValueTable[1] throws and the method returns "-1".
              if ((indexName != null) && (indexName.equalsIgnoreCase(nameAndValueTable[0])))
              {
                hmIndecies.put(indexTable, nameAndValueTable[1]);
                break;
              }
            }
          }
        }
        // the caller finds only the documents of a class it may read, as its document protection lets through
        ArrayList<DocumentData> listOfDocs = Authorization.hasRightsToDisplayDocumentByLink(docClassTable.getId(), this.username(userName, domain))
            ? DBManagement.SearchDocClass(hmIndecies, docClassId, this.username(userName, domain), "", "", 0, 0, 0, 0, 0L) : null;
        // The result is the first document, in the order SearchDocClass returns them, that has a
        // non-null file id.
        if ((listOfDocs != null) && (listOfDocs.size() > 0)) {
          for (int i = 0; i < listOfDocs.size(); i++)
          {
            Long fileId = listOfDocs.get(i).getLFileId();
            if (fileId != null)
            {
              foundId = String.valueOf(fileId);
              break;
            }
          }
        }
      }
      else
      {
        log.info("Nie istnieje klasa dokumentow o nazwie " + sClassName);
      }
    }
    catch (Exception e)
    {
      log.error("Error in DoesDocumentExistInDocClassWithDomain: " + e.getMessage(), e);
    }
    return foundId;
  }
  
  @Override
  public String GetVersionForFile(String userName, String password, String fileId)
  {
    log.trace("************ GetVersionForFile(userName=" + userName + ", password, fileId=" + fileId + ") ************");
    
    return GetVersionForFileWithDomain(userName, password, "", fileId);
  }
  
  @Override
  public String GetVersionForFileWithDomain(String userName, String password, String domain, String fileId)
  {
    log.trace("************ GetVersionForFileWithDomain(userName=" + userName + ", password, domain=" + domain + ", fileId=" + fileId + ") ************");
    
    FileVersionsAccess manager = new FileVersionsAccess();
    try
    {
      String result = "";
      // A non-numeric fileId makes Long.valueOf throw, so the method returns null; a missing
      // version row or a null version gives an empty string.
      FileVersions fileVersion = manager.getFileVersionByFileId(Long.valueOf(fileId));
      if (fileVersion != null)
      {
        Long lVer = fileVersion.getVersion();
        if (lVer != null) {
          result = String.valueOf(lVer);
        }
      }
      return result;
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
    }
    return null;
  }
  
  @Override
  public String FindDocuments(String userName, String password, String sClassName, String sFrom, String sTo, String[] indexes)
  {
    log.trace("************ FindDocuments(userName=" + userName + ", password, sClassName=" + sClassName + ", sFrom=" + sFrom + ", sTo=" + sTo + ", indexes) ************");
    
    return FindDocumentsWithDomain(userName, password, "", sClassName, sFrom, sTo, indexes);
  }
  
  @Override
  public String FindDocumentsWithDomain(String userName, String password, String domain, String sClassName, String sFrom, String sTo, String[] indexes)
  {
    log.trace("************ FindDocumentsWithDomain(userName=" + userName + ", password, domain=" + domain + ", sClassName=" + sClassName + ", sFrom=" + sFrom + ", sTo=" + sTo + ", indexes) ************");
    
    // Matching file ids are joined with ";", so ids 12 and 15 give "12;15"; an unknown class or a
    // user without the right gives an empty string.
    String fileIds = "";
    
    DBManagement dbm = new DBManagement();
    try
    {
      DocClassTable docClassTable = dbm.getDocClassByName(sClassName);
      if (docClassTable != null)
      {
        Long lDocClassId = docClassTable.getId();
        // the caller finds only the documents of a class it may read, as its document protection lets through
        if ((lDocClassId != null) && Authorization.hasRightsToDisplayDocumentByLink(lDocClassId, this.username(userName, domain)))
        {
          String docClassId = lDocClassId.toString();
          
          ArrayList<IndexTable> indexesForDocClass = DBManagement.GetAllIndecies(docClassId);
          
          HashMap hmIndecies = new HashMap();
          if ((indexes != null) && (indexes.length > 0)) {
            for (int i = 0; i < indexes.length; i++) {
              for (int j = 0; j < indexesForDocClass.size(); j++)
              {
                IndexTable indexTable = indexesForDocClass.get(j);
                if (indexTable != null)
                {
                  String[] nameAndValueTable = indexes[i].split("=", 2);
                  Long id = indexTable.getId();
                  String indexName = null;
                  if (id != null)
                  {
                    IndexTable help = DBManagement.getIndex(id.toString());
                    if (help != null) {
                      indexName = help.getIndexName();
                    }
                  }
                  if ((indexName != null) && (indexName.equalsIgnoreCase(nameAndValueTable[0])))
                  {
                    hmIndecies.put(indexTable, nameAndValueTable[1]);
                    break;
                  }
                }
              }
            }
          }
          // Unlike DoesDocumentExistInDocClassWithDomain, the caller's sFrom and sTo are passed on
          // to the search; an empty criteria map searches the whole class.
          ArrayList<DocumentData> listOfDocs = DBManagement.SearchDocClass(hmIndecies, docClassId, this.username(userName, domain), sFrom, sTo, 0, 0, 0, 0, 0L);
          if ((listOfDocs != null) && (listOfDocs.size() > 0)) {
            for (int i = 0; i < listOfDocs.size(); i++)
            {
              DocumentData oneDoc = listOfDocs.get(i);
              if (oneDoc != null)
              {
                // Unboxing to long throws on a null file id, and the catch then returns the ids
                // gathered so far.
                long fileId = oneDoc.getLFileId();
                // The separator is skipped only for the last list position, so a null document in
                // that position leaves a trailing ";" on the result.
                if (i < listOfDocs.size() - 1) {
                  fileIds = fileIds + fileId + ";";
                } else {
                  fileIds = fileIds + fileId;
                }
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
    }
    return fileIds;
  }
  
  @Override
  public boolean MoveDocumentBetweenDocClasses(String userName, String password, String fileId, String destDocClassName, String copyIndexes)
  {
    log.trace("************ MoveDocumentBetweenDocClasses(userName=" + userName + ", password, fileId=" + fileId + ", destDocClassName=" + destDocClassName + ", copyIndexes=" + copyIndexes + ") ************");
    
    return MoveDocumentBetweenDocClassesWithDomain(userName, password, "", fileId, destDocClassName, copyIndexes);
  }
  
  @Override
  public boolean MoveDocumentBetweenDocClassesWithDomain(String userName, String password, String domain, String fileId, String destDocClassName, String copyIndexes)
  {
    log.trace("************ MoveDocumentBetweenDocClassesWithDomain(userName=" + userName + ", password, domain=" + domain + ", fileId=" + fileId + ", destDocClassName=" + destDocClassName + ", copyIndexes=" + copyIndexes + ") ************");
    
    boolean res = false;
    try
    {
      // parseBoolean gives true only for "true" in any letter case; null or any other text means
      // the indexes are not copied.
      boolean bCopyIndexes = Boolean.parseBoolean(copyIndexes);
      // An exception from the helper is logged and the method returns false.
      res = ArchiveServices.MoveDocumentBetweenDocClasses(fileId, destDocClassName, bCopyIndexes);
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
    }
    return res;
  }
  
  @Override
  public PlusWorkflowDocument GetDocument(String userName, String password, String fileId)
  {
    log.trace("************ GetDocument(userName=" + userName + ", password, fileId=" + fileId + ") ************");
    
    return GetDocumentWithDomain(userName, password, "", fileId);
  }
  
  @Override
  public PlusWorkflowDocument GetDocumentWithDomain(String userName, String password, String domain, String fileId)
  {
    log.trace("************ GetDocumentWithDomain(userName=" + userName + ", password, domain=" + domain + ", fileId=" + fileId + ") ************");
    
    PlusWorkflowDocument doc = null;
    try
    {
      // The document is null when the helper throws.
      doc = ArchiveServices.GetDocument(fileId);
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
    }
    return doc;
  }
  
  @Override
  public DocumentVersions GetAllDocumentVersions(String userName, String password, String fileId)
  {
    log.trace("************ GetAllDocumentVersions(userName=" + userName + ", password, fileId=" + fileId + ") ************");
    
    return GetAllDocumentVersionsWithDomain(userName, password, "", fileId);
  }
  
  @Override
  public DocumentVersions GetAllDocumentVersionsWithDomain(String userName, String password, String domain, String fileId)
  {
    log.trace("************ GetAllDocumentVersionsWithDomain(userName=" + userName + ", password, domain=" + domain + ", fileId=" + fileId + ") ************");
    
    DocumentVersions versions = null;
    try
    {
      // The versions object is null when the helper throws.
      versions = ArchiveServices.GetDocumentVersions(fileId);
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
    }
    return versions;
  }
  
  @Override
  public boolean UpdateDocumentContent(String userName, String password, String fileId, byte[] bytes)
  {
    log.trace("************ UpdateDocumentContent(userName=" + userName + ", password, fileId=" + fileId + ", byte[]) ************");
    
    return UpdateDocumentContentWithDomain(userName, password, "", fileId, bytes);
  }
  
  @Override
  public boolean UpdateDocumentContentWithDomain(String userName, String password, String domain, String fileId, byte[] bytes)
  {
    log.trace("************ UpdateDocumentContentWithDomain(userName=" + userName + ", password, domain=" + domain + ", fileId=" + fileId + ", byte[]) ************");
    
    boolean bResult = false;
    try
    {
      // Returns false when the helper throws, otherwise the helper's own result.
      bResult = ArchiveServices.UpdateDocumentContent(fileId, bytes);
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
    }
    return bResult;
  }
  
  @Override
  public int SaveAsNewVersion(String userName, String password, String sFileId, String sFileName, String sPageCount, String sDescription, String sOCRContent, byte[] bytes)
  {
    log.trace("************ SaveAsNewVersion(userName=" + userName + ", password, sFileId=" + sFileId + ", sFileName=" + sFileName + ", sPageCount=" + sPageCount + ", sDescription=" + sDescription + ", sOCRContent=" + sOCRContent + ", byte[]) ************");
    
    return SaveAsNewVersionWithDomain(userName, password, "", sFileId, sFileName, sPageCount, sDescription, sOCRContent, bytes);
  }
  
  @Override
  public int SaveAsNewVersionWithDomain(String userName, String password, String domain, String sFileId, String sFileName, String sPageCount, String sDescription, String sOCRContent, byte[] bytes)
  {
    log.trace("************ SaveAsNewVersionWithDomain(userName=" + userName + ", password, domain=" + domain + ", sFileId=" + sFileId + ", sFileName=" + sFileName + ", sPageCount=" + sPageCount + ", sDescription=" + sDescription + ", sOCRContent=" + sOCRContent + ", byte[]) ************");
    
    int newFileId = -1;
    try
    {
      // The result stays -1 when the helper throws; otherwise it is whatever the helper returns.
      newFileId = ArchiveServices.SaveAsNewVersion(sFileId, sFileName, sPageCount, sDescription, sOCRContent, this.username(userName, domain), bytes);
    }
    catch (Exception e)
    {
      log.error(e.getMessage(), e);
    }
    return newFileId;
  }
  
  // Prefixes the login with the domain unless it already has one or the domain is the built-in one
  String username(String login, String domain)
  {
    // A login that already contains "/" is kept, as is any login with a blank domain or the exact
    // text "Plus Workflow" or "plusworkflow"; so ("user1", "sales") gives "sales/user1", while
    // ("user1", "plus workflow") also gives "plus workflow/user1", because this check is
    // case-sensitive unlike the one in ValidateLoginWithDomain.
    return (login.contains("/")  ||  StringUtils.isBlank(domain)  ||  "Plus Workflow".equals(domain) || "plusworkflow".equals(domain)) ? login : domain + "/" + login;
  }
}
