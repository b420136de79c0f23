/*
 * Holds one configured action for a document class: the document event that triggers it
 * (actionSource), what it does (actionType), a value that the lookups below read as a process
 * definition id (actionValue), and an optional mapping string (actionValue2). The display helpers
 * turn the source and type codes into localized labels. They also resolve the process and its data
 * fields through the Shark package manager and XPDL translations, so the mapping can be shown as
 * an HTML table. getRelatedEvent and getHandlerType turn the stored codes into event and handler
 * enums. getSourceName goes the other way, from an event to the source code that CoreTools uses to
 * look up all actions for that event.
 */
package com.talrarex.database;

import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

public class ActionTable {
	private Long id;
	private Long docclassId;
	private String actionName;	
	private String actionSource;
	private String actionType;
	private String actionValue;
	private String actionValue2;
	
	/**
	 * Display name for actionValue. Only setActionValueName fills it; the constructors and
	 * UpdateActionTable never set it.
	 */
	private String actionValueName;
	
	public ActionTable(Long docclassId, String actionName,String actionSource, String actionType, String actionValue, String actionValue2){
		this.docclassId = docclassId;
		this.actionName = actionName;
		this.actionSource = actionSource;
		this.actionType = actionType;
		this.actionValue = actionValue;
		this.actionValue2 = actionValue2;
	}
	/**
	 * Overwrites the same six fields as the full constructor, so id and actionValueName keep their
	 * current values.
	 */
	public void UpdateActionTable(Long docclassId,String actionName,String actionSource, String actionType, String actionValue, String actionValue2){
		this.docclassId = docclassId;
		this.actionName = actionName;
		this.actionSource = actionSource;
		this.actionType = actionType;
		this.actionValue = actionValue;
		this.actionValue2 = actionValue2;
	}
	public ActionTable(){
	}
	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getActionSource() {
		return actionSource;
	}
	public void setActionSource(String actionSource) {
		this.actionSource = actionSource;
	}
	public String getActionType() {
		return actionType;
	}
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	public String getActionValue() {
		return actionValue;
	}
	public void setActionValue(String actionValue) {
		this.actionValue = actionValue;
	}
	
	public Long getDocclassId() {
		return docclassId;
	}


	public void setDocclassId(Long docclassId) {
		this.docclassId = docclassId;
	}


	public Long getId() {
		return id;
	}


	public void setId(Long id) {
		this.id = id;
	}
	/**
	 * Matches actionType case-insensitively against four codes and returns the localized label for
	 * the one that matches. Any other code, e.g. "runScript", is returned unchanged. actionType
	 * must not be null, because compareToIgnoreCase is called on it.
	 */
	public String getActionTypeName(){
		
		if(actionType.compareToIgnoreCase("newProcess")==0)
			return MessageHelper.getMessage("Utworz_nowy_proces");
		if(actionType.compareToIgnoreCase("addDocToProcess")==0)
			return MessageHelper.getMessage("Podlacz_dokument_do_procesu");
		if(actionType.compareToIgnoreCase("startScript")==0)
			return MessageHelper.getMessage("Uruchom_skrypt");
		if(actionType.compareToIgnoreCase("synchronizeIndecies")==0)
			return MessageHelper.getMessage("Synchronizuj_indeksy");
		
		return actionType;
	}
	/**
	 * Uses the same pattern for actionSource: four known codes get a localized label and anything
	 * else comes back as stored. These are not the codes getRelatedEvent accepts, so a source such
	 * as "attachDocument" is shown raw.
	 */
	public String getActionSourceName(){
		
		if(actionSource.compareToIgnoreCase("newDocument")==0)
			return MessageHelper.getMessage("Nowy_dokument");
		if(actionSource.compareToIgnoreCase("changeDocument")==0)
			return MessageHelper.getMessage("Zmiana_dokumentu");
		if(actionSource.compareToIgnoreCase("deleteDocument")==0)
			return MessageHelper.getMessage("Usuniecie_dokumentu");
		if(actionSource.compareToIgnoreCase("expireDocument")==0)
			return MessageHelper.getMessage("Wygasniecie_dokumentu");
		
		return actionSource;
	}
	public String getActionValueName() {
		return actionValueName;
	}
	
	/**
	 * actionType must be set before this is called. If the type is not startScript (in any case)
	 * and actionValue resolves to a package, the argument is replaced by the translated process
	 * name. Otherwise the argument is stored as given.
	 */
	public void setActionValueName(String actionValueName) {
		
		if (actionType.compareToIgnoreCase("startScript")!=0)
		{
			org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(actionValue);
			if (pack!=null)
			{
				Locale locale = LocaleContextHolder.getLocale();
				I18Nxpdl i18nXpdl = new I18Nxpdl(locale);
				// The key is built from the package id and the process id, so the stored label
				// uses the request locale at the time of this call, not at the time it is read
				// back.
				actionValueName = i18nXpdl.getString(XpdlKey.forPackage(pack.getId()).forProcess(actionValue).getKey());
			}
		}			
		this.actionValueName = actionValueName;
	}
	public String getActionValue2() {
		return actionValue2;
	}
	public void setActionValue2(String actionValue2) {
		this.actionValue2 = actionValue2;
	}
	
	/**
	 * Renders actionValue2 as an HTML table with one row per index name and process variable
	 * label. When actionValue2 is null or empty, it returns the localized "n_a" text instead.
	 */
	public String getActionMapping()
	{	
		String sMapping = "";
		
		if(actionValue2!=null && actionValue2.compareTo("")!=0)
		{		
			
			Locale locale = LocaleContextHolder.getLocale();
            I18NCustom i18nCustom = new I18NCustom(locale);
			I18Nxpdl i18nXpdl = new I18Nxpdl(locale);
			org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(actionValue);
			WorkflowProcess wp = null;
			if (pack!=null)
			{
				wp = pack.getWorkflowProcess(actionValue);			
			}
			
			String sIndexName = "";
			String sProcessVarName = "";
			
			// actionValue2 is read as "indexId=variable" pairs joined by "&". For
			// "5=amount&7=client" the map gets 5→amount and 7→client. A pair without "=" is
			// skipped, and if an index id repeats, its last variable wins.
			String[] sSets = actionValue2.split("&");
			HashMap<String, String> hmMapping = new HashMap<String, String>();
			for( int j=0;j<sSets.length;j++ )
			{
				String[] sSet = sSets[j].split("=");
				if (sSet.length>1)
				{
					hmMapping.put( sSet[0], sSet[1] );
				}
			} 
			
			// Rows follow HashMap key order, so they need not appear in the order they were
			// written in actionValue2.
			Object [] aObj = hmMapping.keySet().toArray();
			
			sMapping = "<table id=\"displaytag_small2\">";
			
			for(int i=0; i< aObj.length;i++)
			{
				sIndexName = "";
				String sIndexId = (String)aObj[i];
				// Any failure while looking up the index only leaves its name cell empty; the rest
				// of the table is still built. getIndex is called twice, once to test the result
				// and once to read it.
				try
				{
					if (CoreTools.getIndex(sIndexId)!=null)
					{
						sIndexName = CoreTools.getIndex(sIndexId).getIndexName();
						sIndexName = i18nCustom.getString(sIndexName);						
					}
				}
				catch(Exception ex)
				{
				}
				String sProcessVar = hmMapping.get(sIndexId);
				sProcessVarName = new String( sProcessVar );
				// With a resolved process, a variable that is one of its data fields shows its
				// translated label and any other variable shows blank. Without a process, the raw
				// variable name from actionValue2 is shown.
				if (wp!=null)
				{
					DataField dataField = wp.getDataField(sProcessVar);
					if (dataField!=null)
					{
						sProcessVarName = i18nXpdl.getString(XpdlKey.forPackage(pack.getId()).forProcess(actionValue).forDataField(dataField.getId()).getKey());
					}
					else
					{
						sProcessVarName = "";
					}
				}
				
				sMapping += "<tr><td id=\"displaytag_small2\">"+sIndexName+"</td><td id=\"displaytag_small2\">"+sProcessVarName+"</td></tr>";
			}
			
			sMapping += "</table>";
			
		}
		else
		{
			sMapping = MessageHelper.getMessage("n_a");
		}
		return sMapping;
	}
	/**
	 * Leaves out id and actionValue2.
	 */
	public String toString(){
		return "docClassId: " +docclassId+ " actionSource: " +actionSource+ " actionType: " +actionType+ " processId: " +actionValue;
	}
	
	/**
	 * Maps actionSource case-insensitively to an event type. Both "deleteDocumentFromArchive" and
	 * "deleteDocument" give DELETE_DOCUMENT_FROM_ARCHIVE, and any source not listed throws.
	 */
	public DocumentEventTypes getRelatedEvent() throws Exception {
		if (actionSource.compareToIgnoreCase("newDocumentInArchive")==0)
		    return DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE;
		if (actionSource.compareToIgnoreCase("newDocumentInProcess")==0)
		    return DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS;
		if (actionSource.compareToIgnoreCase("changeProcessData")==0)
		    return DocumentEventTypes.CHANGE_PROCESS_DATA;
		if (actionSource.compareToIgnoreCase("deleteDocumentFromArchive")==0)
		    return DocumentEventTypes.DELETE_DOCUMENT_FROM_ARCHIVE;
		if (actionSource.compareToIgnoreCase("dettachDocument")==0)
		    return DocumentEventTypes.DELETE_DOCUMENT_FROM_PROCESS;
		if (actionSource.compareToIgnoreCase("expireDocument")==0)
		    return DocumentEventTypes.DOCUMENT_EXPIRED;
		if (actionSource.compareToIgnoreCase("attachDocument")==0)
		    return DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS;
		if (actionSource.compareToIgnoreCase("deleteDocument")==0)
		    return DocumentEventTypes.DELETE_DOCUMENT_FROM_ARCHIVE;
		else
		    throw new Exception("Dokument zawiera niepoprawne źródło akcji: [" + actionSource + "]");
	}
	
	/**
	 * Unlike the lookups above, this match is exact and case-sensitive: "runScript" gives
	 * RUN_SCRIPT but "RunScript" throws.
	 */
	public DocumentHandlerTypes getHandlerType() throws Exception {
		if(actionType.equals("createNewProcess")) return DocumentHandlerTypes.CREATE_NEW_PROCESS;
		if(actionType.equals("addDocToProcess")) return DocumentHandlerTypes.ADD_DOC_TO_PROCESS;
		if(actionType.equals("deleteDocument")) return DocumentHandlerTypes.DELETE_DOCUMENT;
		if(actionType.equals("rewriteIdxFromProcessToDoc")) return DocumentHandlerTypes.REWRITE_IDX_FROM_PROCESS_TO_DOC;
		if(actionType.equals("rewriteIdxFromDocToProcess")) return DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS;
		if(actionType.equals("runScript")) return DocumentHandlerTypes.RUN_SCRIPT;
		else throw new Exception("Nieprawidłowa nazwa typu akcji: [" + actionType + "]");
	}
	
	/**
	 * Reverses getRelatedEvent for seven event types. DELETE_DOCUMENT_FROM_ARCHIVE always maps
	 * back to "deleteDocumentFromArchive", never to "deleteDocument". Any other constant throws
	 * IllegalArgumentException, and a null argument fails at the switch with NullPointerException.
	 */
	public static String getSourceName(DocumentEventTypes eventType) {
		switch (eventType) {
		case NEW_DOCUMENT_IN_ARCHIVE:
		    return "newDocumentInArchive";
		case NEW_DOCUMENT_IN_PROCESS:
		    return "newDocumentInProcess";
		case CHANGE_PROCESS_DATA:
		    return "changeProcessData";
		case DELETE_DOCUMENT_FROM_PROCESS:
			return "dettachDocument";
		case DELETE_DOCUMENT_FROM_ARCHIVE:
		    return "deleteDocumentFromArchive";
		case DOCUMENT_EXPIRED:
			return "expireDocument";
		case ADD_DOCUMENT_TO_PROCESS:
			return "attachDocument";
		default:
			throw new IllegalArgumentException("Nie obsługiwany typ zdarzenia");
		}
	}
	
	/**
	 * Reads no field of this instance, so the result depends only on eventType. getSourceName
	 * turns eventType into the source code that CoreTools.GetAllActions searches by.
	 */
	public List<ActionTable> getAllForType(DocumentEventTypes eventType){
		return CoreTools.GetAllActions(ActionTable.getSourceName(eventType));
	}
}
