/*
 * Serves one archived file to the user, either as a viewer page or as the file's bytes. execute
 * takes the Base64-encoded id from the fileName parameter, or from the m_sFileId field when that
 * parameter is blank, and loads the file with its document class and version. It checks the read
 * right of the class and, when configured, an external AdditionalFileRights class. Without the
 * applet parameter it forwards to showFile with the id and extension. With it, the stored file is
 * uncompressed, decrypted and passed through the read-file event, then buffered and written out
 * with headers chosen by setupResponseHeader. Failures become a message on the showMessage
 * forward.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.support.AdditionalFileRights;
import com.valdador.pwfl.workflow.support.ReadFileEventManager;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;

public class ShowFileAction extends Action
{
    public static Logger log = Logger.getLogger(ShowFileAction.class);
    /**
     * Used only when the fileName parameter is blank, and Base64-decoded the same way as the
     * parameter; when both are blank the not-exists message is shown.
     */
    public String m_sFileId = null;
    
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                            HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        try
        {
        	log.debug("*********************ShowFileAction******************");
			HttpSession session = request.getSession(false);
			String userName = (String)session.getAttribute("username");
			String fileId = null;
			String encodedFileId = request.getParameter("fileName");			
			if (StringUtils.isBlank(encodedFileId)) {
				if (!StringUtils.isNotBlank(m_sFileId)) {
					log.info("Brak parametru fileId");
					request.setAttribute("message",MessageHelper.getMessage("Dokument_nie_istnieje")+"!");
					return mapping.findForward("showMessage");	
				} else {
					log.debug("Pobieram zewn\u0119trzne id o pliku:"+m_sFileId);
					fileId = m_sFileId;
					fileId = Tools.decodeStringBase64(fileId);
				}
			} else {
				fileId = Tools.decodeStringBase64(encodedFileId);
			}
			// A null from decoding shows the same not-exists message as a missing id.
			if (fileId == null) {
				log.warn("B\u0142\u0105d podczas dekodowania fileId");
				request.setAttribute("message",MessageHelper.getMessage("Dokument_nie_istnieje")+"!");
				return mapping.findForward("showMessage");
			}
			String processId = request.getParameter("processId");
			String activityId = request.getParameter("activityId");
			
			FileService fileService = ServiceFactory.getFileService();
			// The decoded id must be numeric; otherwise new Long throws NumberFormatException,
			// which the catch near the end maps to the not-exists message.
			WfFile wfFile = fileService.getFile(new Long(fileId), 
					new String[] { "documentClass", "version" });
			DocumentClass docClass = wfFile.getDocumentClass();
			
			// A file without a document class skips every check and ends at the final showFile
			// forward of execute with none of the view attributes set.
			if (docClass != null) {
				String sAuthorizeUser = 
					Shark.getInstance().getProperties().getProperty("AuthorizeUserForFile");
				// Rights are checked when AuthorizeUserForFile is absent or equals true in any
				// letter case; any other value lets every user past this check.
				boolean auth = ((sAuthorizeUser == null)
						|| (sAuthorizeUser.equalsIgnoreCase("true")));
				
				Boolean hasRights;
				if (!auth) {
					hasRights = true;
				} else {
					hasRights = checkRightsToFile(userName, fileId, docClass.getId());
				}
				if (!hasRights) { 
					log.info("Brak praw do wy\u015bwietlenia dokumentu - u\u017cytkownik: " + userName);
					request.setAttribute("message",MessageHelper.getMessage("Brak_uprawnien"));
					return mapping.findForward("showMessage");
				}
				try {
					// The extra check runs even when the class right check was skipped. A
					// configured class that does not implement AdditionalFileRights, or that
					// cannot be loaded, ends in the unexpected-error message.
					boolean condition = checkAdditionalRights(userName, fileId, processId);
					if (!condition) {
						request.setAttribute("message",MessageHelper.getMessage("Nie_masz_dostepu_do_tego_pliku")+".");
						return mapping.findForward("showMessage");
					}
				} catch (IllegalArgumentException e) {
					log.error("Podana klasa w pliku konfiguracyjnym do sprawdzania dodatkowych uprawnie\u0144 musi implementowa\u0107 interfejs AdditionalFileRights");
					request.setAttribute("message",MessageHelper.getMessage("Wystapil_nieoczekiwany_blad")+"!");
					return mapping.findForward("showMessage");
				} catch (ClassNotFoundException e) {
					log.error("Podana klasa w pliku konfiguracyjnym do sprawdzania dodatkowych uprawnie\u0144 nie istnieje. Najprawdopodobniej podana jest b\u0142\u0119dna \u015bcie\u017cka lub nazwa klasy.");
					request.setAttribute("message",MessageHelper.getMessage("Wystapil_nieoczekiwany_blad")+"!");
					return mapping.findForward("showMessage");
				}
	            String applet = request.getParameter("applet");
	
	            log.debug("Pobieram info o pliku o ID:"+fileId);
	            
	            if (wfFile != null)
	            {
	                Long fileSize = wfFile.getSize();
					String fileName = wfFile.getSystemFileName();
					String orgFileName = wfFile.getFileName();
					
					String userAgent = request.getHeader("User-Agent");
					// jesli fileName zawiera litery nie akceptowane przez standard US-ASCII 
					// nalezy odpowiednio zakodowac, ktory sposob zakodowania zalezny jest
					// od przegladarki
					String usAsciiFileName = new String(orgFileName.getBytes(),"US-ASCII");
					if(!usAsciiFileName.equals(orgFileName)) {
						String encodedFileName = null;
						// niektore przegladarki nie przetwarzaja
						// pliku response z Content-Disposition jesli filename zakodowane
						// jest z wykorzystaniem standardu RFC2047
						if (userAgent.contains("MSIE") || userAgent.contains("Opera")) {
							// User agents containing MSIE or Opera get the name URL-encoded as
							// UTF-8.
							encodedFileName = URIUtil.encodeQuery(orgFileName,"UTF-8");
						} else {
							// Other browsers get an RFC 2047 encoded word: the Base64 of the UTF-8
							// bytes placed between =?UTF-8?B? and ?=.
							encodedFileName = "=?UTF-8?B?"+new String(Base64.encodeBase64(orgFileName.getBytes("UTF-8")),"UTF-8")+"?=";
						}
						orgFileName = encodedFileName;
					}
					
					// rozszerzenie pliku
					String sExtension = "";
					// The extension is the text after the last dot of the name as it stands after
					// any encoding. For report.v2.PDF it is PDF, which is lowered to pdf for the
					// view, and a name without a dot yields the whole name.
					String[] sExt = orgFileName.split("[.]");
					if(sExt.length > 0){
						sExtension = sExt[sExt.length-1];
					}
	
					// nazwy plikow ponizej sa w ""
					orgFileName = "\"" + orgFileName + "\"";
	
					log.debug("Wczytano plik - id: "+fileId+
	                    " fileName: "+fileName + 
	                    " orgFileName: " + orgFileName +
	                    " size: "+fileSize);
	
					String sPath = wfFile.getPath();
	
					if(!sPath.endsWith("/")){
						sPath+="/";
					}
										
					// The full stored path, not the original name, locates the file on disk.
					String filePath = wfFile.getFullPath();
										
	            	// Without the applet parameter nothing is read from disk; the showFile view
	            	// gets the id, the lowercase extension and the process and activity ids.
	            	if(applet == null)
	            	{
	            		log.debug("Wy\u015bwietlam plik (applet == null)");
	            		
	                    request.setAttribute("fileId", fileId);
	                    request.setAttribute("extension", sExtension.toLowerCase());
	                    request.setAttribute("processId", processId);
	                    request.setAttribute("activityId", activityId);
	            		
	                    return mapping.findForward("showFile");
	                }
	
	            	log.debug("Pobieranie do zmiany (applet == true)");
	            	
	                //pobranie do zmiany
	            	File file = new File(filePath);
	                InputStream fileStream = new FileInputStream(file);
	                InputStream fileInputStream = fileStream;
	                try {
	                // rozkompresowywanie/odszyfrowywanie
	    			fileInputStream = ZipArchiverManager.uncompress(fileInputStream, wfFile);
	    			fileInputStream = CipherManager.decryptFile(fileInputStream, wfFile);
	    			
	    			// The MIME type is looked up from the stored file, not from the original name.
	    			String sMimeType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(file);
	    			// obsluga zdarzenia odczytu pliku
	    			fileInputStream = ReadFileEventManager.execute(
	    					fileInputStream, wfFile, sMimeType, processId, activityId, userName).getInputStream();
	    			
	                // The whole content is buffered in memory, so available() on the resulting
	                // ByteArrayInputStream gives the exact byte count used as the length in the
	                // headers.
	                ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream();
	                byte[] chunk = new byte[8192];
	                int chunkLength;
	                while((chunkLength = fileInputStream.read(chunk)) != -1)
	                {
	                    contentBuffer.write(chunk, 0, chunkLength);
	                }
	                fileInputStream.close();
	                fileInputStream = new ByteArrayInputStream(contentBuffer.toByteArray());
	                
	                OutputStream outputStream = response.getOutputStream();
	                
	                // Headers are set before any byte is written, since a servlet response ignores
	                // header changes once it is committed.
	                setupResponseHeader(response, sExtension, orgFileName, fileInputStream.available());
	                
	                //for microsoft IE 8 and IE 7
	                if(userAgent.contains("MSIE 8.0") || userAgent.contains("MSIE 7.0"))
	                {
	                    // Only user agents reporting MSIE 8.0 or MSIE 7.0 get a public
	                    // Cache-Control header.
	                    response.setHeader("Cache-Control", "public");
	                }
	                
	                int byteValue = 0;
	                while((byteValue = fileInputStream.read()) != -1)
	                {
	                    outputStream.write(byteValue);
	                }
	                
	                outputStream.flush();
	                
	                outputStream.close();
	                fileInputStream.close();
	
	                // A null forward tells Struts the response has already been written.
	                return null;
	                } finally {
	                    // Closes the streams on every exit from the download branch: first the
	                    // outermost wrapped stream, then the FileInputStream it was built on, even
	                    // if the first close throws.
	                    try {
	                        fileInputStream.close();
	                    } finally {
	                        fileStream.close();
	                    }
	                }
	            }
	        }
        } catch(ReadFileEventException rfee)
	        {
	        	// zdarzenie readFileEvent nie pozwolilo na pobranie pliku
        		log.warn(rfee.getMessage());
        		// The read-file event refused the file, and its own message is shown to the user.
        		response.setContentType("text/plain");
        		request.setAttribute("message",rfee.getMessage());
				return mapping.findForward("showMessage");
	            
	        } catch(NumberFormatException formatException){
	        	log.debug("Przes\u0142any parametr jest niepoprawny!");
				request.setAttribute("message",MessageHelper.getMessage("Dokument_nie_istnieje")+"!");
				return mapping.findForward("showMessage");
	        	
	        } catch(Exception e)
	        {
	            log.error(e.getLocalizedMessage(), e);
	        	request.setAttribute("message",MessageHelper.getMessage("Wystapil_nieoczekiwany_blad")+"!");
	            return mapping.findForward("showMessage");
	        }
        return mapping.findForward("showFile");
    }

	/**
	 * Chooses the content type from the extension, ignoring case, and marks the file as an
	 * attachment named by the quoted original name in every branch. Only the pdf branch sets the
	 * content length and an Accept-Header from fileSize, and it adds the disposition header
	 * instead of setting it. jpeg and jpg both give image/jpeg. Any unlisted extension falls back
	 * to an octet stream with ASCII character encoding.
	 */
	private void setupResponseHeader(HttpServletResponse response,
			String extension, String orgFileName, int fileSize) {
        if(extension.compareToIgnoreCase("pdf") == 0)
        {
            response.setContentLength(fileSize);

            response.setContentType("application/pdf");
            response.addHeader("Content-Disposition", "attachment; filename=" 
            		+ orgFileName);		// oryginalna nazwa pliku, ujeta w ""
            response.addHeader("Accept-Header",String.valueOf(fileSize));
        }
        else if(extension.compareToIgnoreCase("xml") == 0)
        {
            response.setContentType("application/xhtml+xml");
            String disHeader = "Attachment;Filename="+ orgFileName;
            response.setHeader("Content-Disposition", disHeader);
        }
        else if(extension.compareToIgnoreCase("doc") == 0)
        {
            response.setContentType("application/msword");
            String disHeader = "Attachment;Filename="+ orgFileName;
            response.setHeader("Content-Disposition", disHeader);
        }
        else if(extension.compareToIgnoreCase("txt") == 0)
        {
            response.setContentType("text/plain");
            String disHeader = "Attachment;Filename="+ orgFileName;
            response.setHeader("Content-Disposition", disHeader);
        }
        else if(extension.compareToIgnoreCase("html") == 0)
        {
            response.setContentType("text/html");
            String disHeader = "Attachment;Filename="+ orgFileName;
            response.setHeader("Content-Disposition", disHeader);
        }
        else if(extension.compareToIgnoreCase("jpeg") == 0)
        {
            response.setContentType("image/jpeg");
            String disHeader = "Attachment;Filename="+ orgFileName;
            response.setHeader("Content-Disposition", disHeader);
        }
        else if(extension.compareToIgnoreCase("jpg") == 0)
        {
            response.setContentType("image/jpeg");
            String disHeader = "Attachment;Filename="+ orgFileName;
            response.setHeader("Content-Disposition", disHeader);
        }
        else if(extension.compareToIgnoreCase("xls") == 0)
        {
            response.setContentType("application/vnd.ms-excel");
            String disHeader = "Attachment;Filename="+ orgFileName;
            response.setHeader("Content-Disposition", disHeader);
        }
        else if(extension.compareToIgnoreCase("rtf") == 0)
        {
            response.setContentType("application/rtf");
            String disHeader = "Attachment;Filename="+ orgFileName;
            response.setHeader("Content-Disposition", disHeader);
        }
        else
        {
            response.setContentType("APPLICATION/OCTET-STREAM");
            response.setCharacterEncoding("ASCII");
            String disHeader = "Attachment;Filename="+orgFileName;
            response.setHeader("Content-Disposition", disHeader);
        }
	}

	/**
	 * Sprawdzenie uprawnien usera <code>userName</code> do pliku <code>fileId</code>
	 * 
	 * @param	userName		nazwa usera
	 * @param	fileId			id pliku
	 * @param	docClassId		id klasy dokumentow
	 * @return	informacja o uprawnieniach true/false lub null w przypadku niepowodzenia
	 * @throws SQLException
	 */
	private Boolean checkRightsToFile(String userName, String fileId, Long docClassId) throws SQLException {
		
		try {
			// The right name is built from the class id; for example class 5 gives
			// system.archive.docclasses.5.read.
			String rightsToCheck = "system.archive.docclasses." + docClassId + ".read";
			
			int rights = Authorization.checkRight(rightsToCheck, userName, false, false);
			// Only a result of 0 grants the right; every other result denies it.
			if (rights == 0) {
				return true;
			} else {
				return false;
			}
		} catch(SQLException ex) {
			log.warn("B\u0142\u0105d po\u0142\u0105czenia z baz\u0105 danych podczas odczytu uprawnie\u0144");
			// A database error returns null rather than true or false.
			return null;
		}
	}
	
	/**
	 * Sprawdzenie uprawnien dodatkowych
	 */
	private boolean checkAdditionalRights(String username, String fileId, String processId) 
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		
		// Without the AdditionalFileRights property every user passes. Otherwise the named class
		// is loaded, and a new instance is created on each call.
		String additionalFileRights = Shark.getInstance().getProperties().getProperty("AdditionalFileRights");
		if (StringUtils.isEmpty(additionalFileRights)) {
			return true;
		}
		
		// Tells the checker whether the file was opened from a process or, when processId is
		// empty, from the archive.
		String callPlace = "process";
		if (StringUtils.isEmpty(processId)) {
			callPlace = "archive";
		}
		
		Class<?> cls = Class.forName(additionalFileRights);
		// A class that does not implement the interface raises IllegalArgumentException, which
		// execute turns into the unexpected-error message.
		if(!AdditionalFileRights.class.isAssignableFrom(cls)){
			throw new IllegalArgumentException();
		}
		
		AdditionalFileRights rightsChecker = (AdditionalFileRights) cls.newInstance();
		return rightsChecker.checkAdditionalRights(username, fileId, callPlace);
	}
}
