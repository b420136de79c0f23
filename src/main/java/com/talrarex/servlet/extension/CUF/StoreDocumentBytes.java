/*
 * Stores a file sent as the raw request body in the archive and answers with the new file's id as
 * plain text. doPost, also reached from doGet, checks processId, activityId and the input stream.
 * It then fills defaults for description, hmMapping, newVersion and uploader, looks up the
 * document class by name, and hands the archive's FileSaver a DocumentDefinition that carries the
 * unread request stream. sFileId starts as "-1" and is written in the finally block, so a failure
 * inside the try still answers -1. copyBytesToFile writes a byte array to a named file in a given
 * directory, replacing any file already there.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/**
 * Metoda przyjmuje na wejsciu nastepujace parametry:
 * mandatory:
 * -- processId - id procesu
 * -- activityId - id aktywnosci (taska)
 * -- docClassName - nazwa klasy dokumentow
 * -- fileName - nazwa pliku
 * -- strumien danych pliku w tresci zadania
 * optional:
 * -- description - pusty lub opis
 * -- newVersion - false lub true
 * -- uploader - nazwa uzytkownika dodajacego. Jesli pusta lub uzytkownik nie istnieje, uzywany jest domyslny administrator
 * 
 * W odpowiedzi zwracany jest identyfikator dodanego pliku lub -1
 */
public class StoreDocumentBytes extends HttpServlet {

	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(StoreDocumentBytes.class);
	
	public void destroy() {
		super.destroy();
	}

	
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		doPost(request, response);
	}
	
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		log.debug("********** StoreDocumentBytes Servlet **********");
		PrintWriter out = null;
		
		ServletInputStream servletInputStream = null;
		// Stays "-1" unless addFile returns, so any validation or save failure replies with -1.
		String sFileId = "-1";
		byte[] bytes = null;
		String tempPath = "";
		String tempFileLocation = "";
		File uploadedFile = null;
		// This call is made before the try, so an exception here skips both the catch blocks and
		// the finally block below.
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		
		try {
			
			String processId = request.getParameter("processId");
			String activityId = request.getParameter("activityId");
			String docClassName = request.getParameter("docClassName");
			String orgFileName = request.getParameter("fileName");
			String description = request.getParameter("description");
			String newVersion = request.getParameter("newVersion");
			boolean bNewVersion = false;
			String uploader = request.getParameter("uploader");
			String hmMapping =	request.getParameter("hmMapping");
			
			//jesli bedzie wysylane
			servletInputStream = request.getInputStream();
			
			log.debug("wczytano parametry");
			
			if(Tools.isNullOrEmpty(processId))
			{
				log.debug("brak processId");
				throw new CUFException("Brak identyfikatora procesu");
			}
			if(Tools.isNullOrEmpty(activityId))
			{
				log.debug("brak activityId");
				throw new CUFException("Brak identyfikatora zadania");
			}
			
			if (servletInputStream == null)
			{
				log.debug("brak strumienia");
				throw new CUFException("Brak strumienia danych pliku");
			}
			
			if(description == null)
			{
				description = "";
			}
			
			if(hmMapping == null) {
				hmMapping = "";
			}

			// Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
			// such as "yes", gives false.
			if(!Tools.isNullOrEmpty(newVersion)) {
				bNewVersion = Boolean.parseBoolean(newVersion);
			}
			
			// An empty uploader, or one the workflow engine does not know, is replaced by the
			// DEFAULT_ADMINISTRATOR_USERNAME property with every double quote removed. For
			// example, a property value of "admin" in quotes becomes admin.
			if(Tools.isNullOrEmpty(uploader) || !uga.doesUserExist(uploader)) {
				uploader =Shark.getInstance().getProperties()
						.getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			}
			
			log.debug("wczytano parametry");
			FileService fs = SpringContext.getBean(FileService.class);
			FileSaver saver = fs.getFileSaver();
			DocumentClassService dcs = ServiceFactory.getDocumentClassService();
			DocumentClass dc = dcs.getDocumentClass(docClassName, new String[]{});
			log.debug("pobrano klase: "+dc.getName());
			
			log.debug("Rozpoczynam dodawanie pliku");
			
			DocumentDefinition fd = new DocumentDefinition();
			fd.setDocumentClassId(dc.getId());
			fd.setFileName(orgFileName);
			fd.setDescription(description);
			fd.setUserName(uploader);
			// The request body goes to the saver as an open stream rather than as bytes read into
			// memory, so nothing may read from servletInputStream before addFile.
			fd.setInputStream(servletInputStream);
			fd.setProcessId(processId);
			fd.setActivityId(activityId);
		
			WfFile file = saver.addFile(fd);
			sFileId = String.valueOf(file.getId());
			log.debug("Dodałem plik o id: " +sFileId);
		}
		catch (CUFException cufExc)
		{
			// Validation failures are logged as warnings without a stack trace; any other
			// exception is logged as an error with its trace.
			log.warn(cufExc.getMessage());
		}
		catch (Exception exc)
		{
			log.error(exc.getMessage(), exc);
		}
		finally
		{
			//Removing copied temp file
			try
			{
				if(uploadedFile != null)
				{
					uploadedFile.delete();
				}
			}
			catch(Exception exc)
			{
				log.error(exc.getMessage(), exc);
			}
			//Writing result
			try
			{
				// The reply is written in finally, so it goes out on both the success path and the
				// failure paths inside the try. println adds a line separator after the id.
				out = response.getWriter();
				out.println(sFileId);
			}
			catch(Exception exc)
			{
				log.error(exc.getMessage(), exc);
			}
			//Closing Stream
			if(out != null)
			{
				out.close();
			}
		}
	}
	
	/**
	 * Kopiuje content bytes[] do File Object
	 * @param uploadedDir - Mandatory
	 * @param orgFileName - Mandatory
	 * @param bytes - Mandatory
	 * @return File uploaded
	 * @throws Exception
	 */
	private static File copyBytesToFile(File uploadedDir, String orgFileName, byte[] bytes)
	throws Exception
	{
		log.trace("******************** CopyBytesToFile(File, orgFileName=" +
			orgFileName + ", byte[]) ********************");
		
		File uploadedFile = null; 
		FileOutputStream fos = null;
		
		try
		{
			// The path is the directory joined to orgFileName with "/". An existing file of that
			// name is deleted first so that createNewFile can succeed, and a false result from
			// createNewFile aborts with an exception.
			uploadedFile = new File(uploadedDir + "/" + orgFileName);
			if(uploadedFile.exists())
			{
				uploadedFile.delete();
			}
			boolean bFileCreated = uploadedFile.createNewFile();
			if(!bFileCreated)
			{
				throw new Exception("Nie udalo sie zapisac pliku na dysku");
			}
			
			fos = new FileOutputStream(uploadedFile);
			// Writes the whole array in one call. The stream is closed in finally, and errors on
			// close are only logged.
			fos.write(bytes, 0, bytes.length);
		}
		catch(Exception exc)
		{
			throw exc;
		}
		finally
		{
			try
			{
				if(fos != null)
				{
					fos.close();
				}
			}
			catch(Exception exc)
			{
				log.error(exc.getMessage(), exc);
			}
		}
		return uploadedFile;
	}

}
