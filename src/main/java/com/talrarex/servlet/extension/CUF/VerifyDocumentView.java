package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.json.JSONObject;

public class VerifyDocumentView extends HttpServlet {
	public static Logger log = Logger.getLogger(VerifyDocumentView.class);
	private static final long serialVersionUID = 1L;
	

	public VerifyDocumentView() {
		super();
	}

	public void destroy() {
		super.destroy();
	}

	public void init() throws ServletException {
		super.init();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.doGet(request,response);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("************************* VerifyDocumentView Servlet ****************************");
		PrintWriter printWriter = null;
		JSONObject jsObj = null;
		boolean bSuccess = false;
		String addFiles="";//id plikow do dodania do widoku oddzielone przecinkiem
		String removeFiles="";//id plikow do usuniecia z widoku oddzielone przecinkiem
		
		String procDefId = "";
		String actDefId = "";
		AdminMisc adminMisc = null;
		
		try{
			String userId = request.getParameter("userId");
			String processId = request.getParameter("processId");
			String activityId = request.getParameter("activityId");
			String oldDocIds = request.getParameter("oldDocIds");		//list of doc ids which are already in the view in the current task
			List <String> oldDocIdsList = new ArrayList <String>();
			String newDocIds = request.getParameter("newDocIds");		//list of doc ids which should be added to the current view
			List <String> newDocIdsList = new ArrayList <String>();
			
			int iDocsInView = 0;
			
			if(Tools.isNullOrEmpty(userId)){
				throw new CUFException("Brak loginu użytkownika.");
			}
			if(!Tools.isNullOrEmpty(oldDocIds)){
				oldDocIdsList.addAll(Arrays.asList(oldDocIds.split(",")));
				iDocsInView = oldDocIdsList.size();
			}
			newDocIdsList.addAll(Arrays.asList(newDocIds.split(",")));
			
			adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
			procDefId = adminMisc.getProcessDefinitionId(processId);
			actDefId = adminMisc.getActivityDefinitionId(processId, activityId);

			List<DocumentViewsTable> viewsForUser = DocumentViewsMethods.getDocumentViewForCurrentTask(procDefId, actDefId, userId);
			
			try{
				//sprawdzanie czy, udalo sie pobrac widok dokumentow z bazy
				if(viewsForUser==null || viewsForUser.size()==0){
					throw new CUFException("Brak widokow dokumentow dla uzytkownika o loginie " + userId);
				}
			
				DocumentViewsTable view = viewsForUser.get(0);
				
				Integer iAmount = view.getAmount();
				Boolean bDescending = view.getIs_descending();
				Long lDocClassId = view.getDoc_class_id();
				String regex = view.getRegex();
				//oldDocIdsList zawiera dokumenty juz znajdujace sie w widoku
				boolean bControlAmount = false;
				boolean bShowNewest = false;
				boolean bControlDocClass = false;
				
				if(iAmount!=null){
					bControlAmount = true;
				}
				if(bDescending!=null){
					bShowNewest = bDescending;
				}
				
				if(lDocClassId!=null){
					bControlDocClass = true;
				}
				
				if(bControlDocClass){
					// sprawdza czy pliki do dodania spelniaja wymagania co do klasy dokumentow i/lub regex nazwy pliku
					newDocIdsList = verifyDocClassAndRegex(newDocIds, lDocClassId, regex); 
				}
				
				if(bControlAmount){
					if(iDocsInView>=iAmount){
						if(!bShowNewest){ 
							throw new CUFException("Użytkownik o loginie " + userId + " osiagnal juz limit ilosci wyswietlanych plikow w widoku dokumentow");
							//jesli limit dokumentow w widoku jest osiagniety i nie jest wlaczona opcja wyswietlania nowszych,
							//traktujemy to jako blad
						}else{
							while(newDocIdsList.size()>0 && newDocIdsList.size()>iAmount){
								newDocIdsList.remove(0);
							}
							//jesli pozostale stare+pasujace nowe pliki >amout to usuwamy tyle starych ile potrzeba
							while(oldDocIdsList.size()>0 && (oldDocIdsList.size()+newDocIdsList.size())>iAmount ){
								String fileIdToRemove = oldDocIdsList.remove(0);
								removeFiles += fileIdToRemove + ",";
							}

						}
					}else{//liczba dokumentow w widoku ponizej limitu
						if(bShowNewest){
							//pozostawienie najnowszych plikow, w razie potrzeby usuwanie najstarszych z widoku
							while(newDocIdsList.size()>0 && newDocIdsList.size()>iAmount){
								newDocIdsList.remove(0);
							}
							//jesli pozostale stare+pasujace nowe pliki >amout to usuwamy tyle starych ile potrzeba
							while(oldDocIdsList.size()>0 && (oldDocIdsList.size()+newDocIdsList.size())>iAmount ){
								String fileIdToRemove = oldDocIdsList.remove(0);
								removeFiles += fileIdToRemove + ",";
							}
						}else{// jesli nie jest właczona opcja wyswietlania nowszych plikow
							oldDocIdsList.clear();
							while( newDocIdsList.size()>0 && newDocIdsList.size()>(iAmount-iDocsInView) ){
								newDocIdsList.remove(newDocIdsList.size()-1);
							}
						}
					}
				}else{//brak limitu - czyszczenie dotychczasowego widoku i dodanie wszystkich pasujacych plikow
					oldDocIdsList.clear();
				}
				
				for(String fileId:newDocIdsList){					
					addFiles += fileId +",";
        		}
				
				if(addFiles.endsWith(",")){
    				 addFiles = addFiles.substring(0, addFiles.length()-1);//usuwanie ostatniego przecinka
				}
				
				if(removeFiles.endsWith(",")){
    				removeFiles = removeFiles.substring(0, removeFiles.length()-1);//usuwanie ostatniego przecinka
				}
				
				
			}
			catch (CUFException e) {
				log.warn(e.getMessage());
			}
			
			
			bSuccess = true;// nawet jak bedzie blad to i tak chcemy zeby skrypt widoku kontynuował pracę
			
		}
		catch (CUFException e) {
			bSuccess = false;
			addFiles = e.getMessage();
			log.warn(addFiles);
		}
		catch (Exception e) {
			bSuccess = false;
			addFiles = "Błąd podczas weryfikacji widków dokumentów dla użytkownika.";
			log.error(e.getMessage(),e);
		}
		finally{
			try{
    			jsObj = new JSONObject();
    			jsObj.put("success", bSuccess);
    			jsObj.put("addFiles", addFiles);
    			jsObj.put("removeFiles", removeFiles);
				
				response.setContentType("text/html;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.println(jsObj.toString());
			}
			catch (Exception e) {
				log.error(e.getMessage(),e);
			}
			
			if(printWriter!=null){
				printWriter.close();
			}
		}
		
		
		
	}
	
	/**
	 * 
	 * @param newDocIds - list of doc ids which are candidates to be added
	 * @return - list of file ids which meet the demands in the definition of the view
	 * @throws Exception
	 */
	private static List<String> verifyDocClassAndRegex(String newDocIds, Long lDocClassId, String regex) throws Exception{
		List<String> filesList = new ArrayList<String>();
		
		String [] newDocIdsTab = newDocIds.split(",");
		
		DBManagement dbm = new DBManagement();
		Files file = null;
		FilesManager filesManager = new FilesManager();
		
		DocClassTable docClassTable = dbm.getDocClass(lDocClassId.toString());
		String docClassName = docClassTable.getDocClassName();
		Pattern pattern = null;
		boolean bCheckFileName = false;
		
		if(!Tools.isNullOrEmpty(regex)){
			bCheckFileName = true;
		}
		
		if(bCheckFileName){
			pattern = Pattern.compile(regex);
		}
		Matcher matcher = null;
		
		String fileName="";
		String thisDocClassName = "";
		
		for(String fileId: newDocIdsTab){
			thisDocClassName =  ArchiveServices.GetDocClassNameForDocument(fileId);
			if(docClassName.compareTo(thisDocClassName)==0){
				if(bCheckFileName){
					file = filesManager.GetFile(Long.valueOf(fileId));
					fileName = file.getName();
					if(!Tools.isNullOrEmpty(fileName)){
						matcher = pattern.matcher(fileName);
						if(matcher.matches()){
							filesList.add(fileId);
						}
					}
				}else{
					filesList.add(fileId);
				}
			}
		}
		
		return filesList;
	}
}
