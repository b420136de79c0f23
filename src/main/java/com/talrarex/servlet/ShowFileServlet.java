/*
 * Sends a stored workflow file's bytes to a browser session after checking that the user may read
 * it. The file is found either by numeric fileId, where rights are checked on that version and on
 * the newest version, or by guid, which is allowed only when the file's document class permits
 * display by link. For Word documents, an opened-file record is saved or refreshed for the user
 * and session before sending. The content comes from a DocumentHookCache context and is fully
 * buffered so Content-Length can be set. Denied requests get an HTML warning fragment, and every
 * stream opened is closed in the finally block.
 */
package com.talrarex.servlet;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.files.OpenedFile;
import com.talrarex.database.files.OpenedFilesManager;
import com.talrarex.util.Authorization;
import com.talrarex.util.HttpHeaders;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.archive.DocumentHookCache;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.io.FileEncodingUtils;
import com.valdador.pwfl.workflow.support.OpenedFileContext;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class ShowFileServlet extends HttpServlet 
{
	private static final long serialVersionUID = -8199364500994102894L;
	/**
	 * Rights path under system/archive/docClasses with a numeric placeholder followed by a string
	 * placeholder.
	 */
	private final String rightLevelPattern = RightTreeBuilder.builder()
																			.system()
																			.archive()
																			.docClasses()
																			.custom("%d")
																			.custom("%s")
																			.build();
	
	public static Logger log = Logger.getLogger(ShowFileServlet.class);
	
	/**
	 * Handles both GET and POST; see doPost.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		log.info("****************************** ShowFileServlet.doGet ********************");
		// The user agent later decides whether a PDF gets its name-derived content type.
		String browserUserAgent = request.getHeader("user-agent");
		InputStream fileInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		ServletOutputStream servletOutputStream = null;
		File file = null;
		String processId = request.getParameter("processId");
		String activityId = request.getParameter("activityId");
		String processRightKey = request.getParameter("processRightKey");
		
		try
		{
			// Passing false never creates a session, so a request without one gets 401 and is not
			// served.
			HttpSession httpSession = request.getSession(false);		
			if (httpSession == null)
			{
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			String userName = (String) httpSession.getAttribute("username");
			String fileName = null;
			String fileIdText = request.getParameter("fileId");
			String guid = request.getParameter("guid");
			boolean hasRights = false;  // prawo do wybranej wersji pliku
            boolean hasRightsToNewestVersion = false;  // prawo do najnowszej wersji pliku
			WfFile workflowFile = null;
			
			// A non-blank fileId takes precedence, and guid is only consulted when fileId is
			// blank.
			if ( StringUtils.isNotBlank(fileIdText) )
			{
				// A non-numeric fileId throws NumberFormatException, which reaches the generic
				// catch and yields 500.
				Long fileId = Long.valueOf(fileIdText);
				// Access is granted if the user's search cache already lists the file id or if the
				// authorization check passes for the process right key.
				hasRights = SpringContext.getBean(DocumentSearchCache.class).containsFileIdForUser(userName, fileId) || 
                        Authorization.hasRightsToReadFile(userName, fileId, processRightKey);
                // Loads the documentClass and version associations, because the version is
                // navigated to its newest file just below.
                workflowFile = ServiceFactory.getFileService().getFile(fileId, new String[]{"documentClass","version"});
                Long newestVersionFileId  = workflowFile.getVersion().getNewestFile().getId();
                
                // Reuses the first result when the requested id is the newest; for example,
                // requesting file 7 when version's newest is 9 triggers a second check on 9.
                if ( fileId.equals(newestVersionFileId) )
                {
                    hasRightsToNewestVersion = hasRights;
                }
                else
                {
                    hasRightsToNewestVersion = SpringContext.getBean(DocumentSearchCache.class).containsFileIdForUser(userName, newestVersionFileId) || 
                            Authorization.hasRightsToReadFile(userName, newestVersionFileId, processRightKey);
                }
			}
			else if ( StringUtils.isNotBlank(guid) )
			{
				// A malformed guid makes UUID.fromString throw IllegalArgumentException, which
				// ends in the 500 branch.
				workflowFile = FinderFactory.getFileFinder().findByGuid(UUID.fromString(guid));
				DocumentClass docClass = workflowFile.getDocumentClass();
				// For classes not shown by link, hasRights stays false and the warning page is
				// returned.
				if ( docClass.isShowByLink() )
				{
					//sprawdzic czy uzytkownik ma uprawnienia do wyswietlenia dokumentow klasy
					//do ktorej nalezy plik
					hasRights = Authorization.hasRightsToDisplayDocumentByLink(docClass.getId(), userName);
				}
			}
			
			//stream returning file content back to client browser
			if ( hasRights || hasRightsToNewestVersion )			
			{
				// Reached when either the requested version or the newest version is readable; the
				// requested file's path is what gets checked.
				String orgFileName = workflowFile.getFileName();
				String fileFullPath = workflowFile.getFullPath();
				file = new File(fileFullPath);
				// A missing or unreadable file is only logged, and the response is left without a
				// body.
				if (!file.exists() || !file.canRead())
				{
					log.warn("Plik: " + orgFileName + " (id: " + workflowFile.getId() + " ) nie istnieje lub nie mozna go odczytac.");
				}
				else
				{
					// The lookup uses the lowercased file name, so extension case does not affect
					// the MIME type.
					String mimeType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(orgFileName.toLowerCase());
					if (StringUtils.isNotBlank(userName) && (mimeType.compareTo("application/msword")==0||mimeType.compareTo("application/vnd.openxmlformats-officedocument.wordprocessingml.document")==0))
					{						
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
						String sessionId = httpSession.getId();
						Date dateOfOpen = dateFormat.parse(dateFormat.format(new Date()));
						
						// Entries are keyed by file id, user and session, so reopening in the same
						// session updates the open time instead of adding a row.
						OpenedFile openedFile = OpenedFilesManager.isOpen(workflowFile.getId(), userName, sessionId);
						if (openedFile == null)
						{
							openedFile = new OpenedFile();
							openedFile.setFileId(workflowFile.getId());
							openedFile.setUsername(userName);
							openedFile.setFileName(orgFileName);
							openedFile.setSessionId(sessionId);
							openedFile.setDateOfOpen(dateOfOpen);
							OpenedFilesManager.save(openedFile);
						}
						else
						{
							openedFile.setDateOfOpen(dateOfOpen);
							OpenedFilesManager.update(openedFile);
						}						
					}
					// For PDFs on non-Mac agents the name-derived type is not set here; the
					// context's MIME type is set unconditionally further down either way.
					if (!mimeType.equalsIgnoreCase("application/pdf") || browserUserAgent.contains("Mac OS X") || browserUserAgent.contains("Macintosh"))
					{
						response.setContentType(mimeType);
					}
					DocumentHookCache documentHookCache = SpringContext.getBean(DocumentHookCache.class);
					// The key combines file id, user, process and activity, so the same file can
					// yield different contexts per activity.
					OpenedFileContext fileContext = documentHookCache.getOrLoad(new DocumentHookCache.Key(workflowFile.getId(), userName, processId, activityId));
					
					// send file to user
					fileInputStream = fileContext.getInputStream();
					bufferedInputStream = new BufferedInputStream(fileInputStream);
					// The download name is rebuilt from the context's name and extension, not from
					// the stored original file name.
					response.setHeader("Content-Disposition", HttpHeaders.getContentDisposition(fileContext.getFileName() + "." + fileContext.getExtension(), true));
					response.setContentType(fileContext.getMimeType());

					
			        if ("application/xhtml+xml".equalsIgnoreCase(mimeType)) {
			            // Encoding detection runs on the buffered stream before it is read into
			            // memory, and its result becomes the response charset.
			            Charset xmlEncoding = FileEncodingUtils.detectXmlEncoding(bufferedInputStream);
			            response.setCharacterEncoding(xmlEncoding.name());
			        }
					// The whole file is held in memory so its exact byte count can be sent as
					// Content-Length.
					byte[] content = IOUtils.toByteArray(bufferedInputStream);
					response.setContentLength(content.length);
					servletOutputStream = response.getOutputStream();
					IOUtils.write(content, servletOutputStream);
					servletOutputStream.flush();
					
					if ( fileContext.getInputStream() != null )	fileContext.getInputStream().close();
				}
			}else
			{
				// Neither right was granted, including the guid path for classes without link
				// display.
				log.warn("Brak praw do wyświetlenia dokumentu - użytkownik: " + userName);
				response.setContentType("text/html;charset=UTF-8");
				servletOutputStream = response.getOutputStream();
				// The stylesheet path is prefixed with the context path so it resolves under any
				// deployment path; the text is the localized message for the Brak_uprawnien key.
				String msg = "<link rel=\"stylesheet\" type=\"text/css\" media=\"screen\" href=\"" + request.getContextPath() + "/resources/css/pwfl_blue.css\" />" + 
							 "<div id=\"message-cloud\" class=\"message-box warning\" style=\"display: flex;\"><div class=\"message-box-icon-wrapper\"><div class=\"message-box-icon\"></div></div>" + 
							 "<p>" + MessageHelper.getMessage("Brak_uprawnien") + "</p></div>";
				IOUtils.write(msg, servletOutputStream, StandardCharsets.UTF_8);
				servletOutputStream.flush();
			}
		} catch(ReadFileEventException ex)
		{
			// Errors raised while preparing the file are returned to the client as plain text;
			// getBytes uses the platform default charset.
			log.warn(ex.getMessage());
			response.setContentType("text/plain");
			servletOutputStream = response.getOutputStream();
			IOUtils.write(ex.getMessage().getBytes(), servletOutputStream);
			servletOutputStream.flush();
		} catch (Exception e) 
		{
			// Matched by class name so no Tomcat class has to be referenced; a client disconnect
			// is logged at info, not as an error.
			if(e.getClass().getName().equals("org.apache.catalina.connector.ClientAbortException"))
			{
				log.info("The user probably has closed the browser window \n" + ExceptionUtils.getStackTrace(e));
			}else
			{
				log.error(e.getMessage(), e);
				// Once bytes have been flushed the status can no longer change, so 500 is only
				// sent on an uncommitted response.
				if (!response.isCommitted())
				{
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
		} finally
		{
			// Each close has its own try so a failure closing one stream does not skip the others.
			try { if (bufferedInputStream!= null) bufferedInputStream.close(); }
			catch (IOException e) { log.error(e.getMessage(), e); }
			
			try { if (fileInputStream != null) fileInputStream.close(); }
			catch (IOException e) { log.error(e.getMessage(), e); }
			
			try { if (servletOutputStream!= null) servletOutputStream.close(); }
			catch (IOException e) { log.error(e.getMessage(), e); }			
		}
	}

	/**
	 * The doPost method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException 
	{
	   log.info("****************************** ShowFileServlet.doPost ********************");
		// POST requests are served exactly like GET.
		doGet(request, response);
	}
}
