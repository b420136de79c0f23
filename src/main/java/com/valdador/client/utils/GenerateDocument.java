/*
 * Builds a PDF from a named document template filled with a workflow process's variables, stores
 * it in the archive under a named document class, and attaches it to that process. execute checks
 * the class and template, then loads the process context map. It passes the map to
 * formatProcessVariables, which rewrites values in place using the data field attributes of the
 * process definition. The same edited map then feeds PrepeareDoc, so the PDF sees display strings.
 * A document found in the archive afterwards is linked to the process and activity and triggers
 * the class's process actions.
 */
package com.valdador.client.utils;

import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.client.utils.DocTemplates2Pdf.PrepeareDoc;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Workflow tool-agent application made only of static methods; it holds no state beyond the
 * logger.
 */
public class GenerateDocument {
	
	public static Logger log = Logger.getLogger(GenerateDocument.class);

	/**
	 * Each AppParameter carries its value in the_value: the Shark transaction, process id,
	 * activity id, template name and document class name. Both lookups are made and checked before
	 * the process context is read, so a missing class or template fails before any formatting or
	 * PDF work.
	 */
	public static void execute(AppParameter transaction, AppParameter i_processId,
						AppParameter i_activityId,
						AppParameter i_templateName,
						AppParameter i_doccclassName
							) throws Exception {

		log.info("*** GenerateDocument application ***");

		SharkTransaction t = (SharkTransaction) transaction.the_value;
		String sProcessId = (String) i_processId.the_value;
		String sActivityId = (String) i_activityId.the_value;
		String sDocClassName = (String) i_doccclassName.the_value;
		String sTemplateName = (String) i_templateName.the_value;

		log.info("sDocClassName:"+sDocClassName+",sTemplateName:"+sTemplateName);
		DocumentClass docClass = ServiceFactory.getDocumentClassService().getDocumentClass(sDocClassName, new String[] {});
		DocumentTemplateTable docTemplate = ServiceFactory.getDocumentTemplateService().getByName(sTemplateName, new String[] {});
		
		if ( docClass == null) {
			throw new Exception ("UWAGA: Klasa dokumentów nie istnieje:"+sDocClassName);
		}
		
		if ( docTemplate == null) {
			throw new Exception ("UWAGA: Szablon dokumentów nie istnieje:"+sTemplateName);
		}
		

		ProcessService processService = ServiceFactory.getProcessService();
		// The context map is fetched once and shared: formatProcessVariables must edit it before
		// the PDF call, because PrepeareDoc reads this same object.
		Map<String, Object> mapProcessCtx = processService.getProcessContext(sProcessId);
		
		// The engine-side process handle is used only to resolve the process definition inside
		// formatProcessVariables.
		WfProcess wfProcess = SharkFunctions.getWfProcess(t,sProcessId);
		
		try {
			//formatowanie zmiennych przed umieszczeniem ich w dokumencie
		

			formatProcessVariables(t,wfProcess, mapProcessCtx);


			List<Map<String, String>> alTables = new ArrayList<Map<String,String>>();
			// Only the template named exactly Metryczka (case-sensitive) gets table data; for any
			// other template the list stays empty. The first three entries hold only
			// no_process=true, and the fourth maps t4c1 to t4c9 to nine context variables, each
			// cast to String.
			if (sTemplateName.compareTo("Metryczka") == 0) {
				HashMap<String, String> mTable = new HashMap<String, String>();
				mTable.put("no_process","true");
				alTables.add(mTable);
				mTable = new HashMap<String, String>();
				mTable.put("no_process","true");
				alTables.add(mTable);
				mTable = new HashMap<String, String>();
				mTable.put("no_process","true");
				alTables.add(mTable);
				mTable = new HashMap<String, String>();
				mTable.put("t4c1",(String) mapProcessCtx.get("konto"));
				mTable.put("t4c2",(String) mapProcessCtx.get("nr_mpk"));
				mTable.put("t4c3",(String) mapProcessCtx.get("opis_pozycji"));
				mTable.put("t4c4",(String) mapProcessCtx.get("stawka_vat"));
				mTable.put("t4c5",(String) mapProcessCtx.get("kwota_czastkowa"));
				mTable.put("t4c6",(String) mapProcessCtx.get("vat"));
				mTable.put("t4c7",(String) mapProcessCtx.get("kwota_brutto_tabdekr"));
				mTable.put("t4c8",(String) mapProcessCtx.get("rodzaj"));
				mTable.put("t4c9",(String) mapProcessCtx.get("odliczenie"));
				alTables.add(mTable);
			}
			HashMap<String, Object> hmOptionalParameters = new HashMap<String, Object>();
			hmOptionalParameters.put("variablesMarker","@");
			log.debug("pDocTemplate.getTemplatePath()"+docTemplate.getTemplatePath());
			Long docId = PrepeareDoc.createPdfAndSaveInArchive(docTemplate.getTemplatePath(),docClass.getName(),(HashMap<String, Object>) mapProcessCtx,alTables,hmOptionalParameters);
			log.debug("createPdfAndSaveInArchive end");
			// A null id leads only to a warning: nothing is attached and no class actions run.
			if(docId != null ) {
				DocumentFinder df = FinderFactory.getDocumentFinder();
				// The archived record is looked up by file id within the document class and
				// attached under the user admin. The class's CHANGE_PROCESS_DATA actions then run
				// for the same process and activity.
				WfDocument document = df.findByFileId(docId, docClass.getId());
				DocumentService documentService = ServiceFactory.getDocumentService();
				if (document != null) {
					documentService.attachDocumentToProcess(document, "admin", sProcessId, sActivityId);
					ServiceFactory.getDocumentClassActionService().executeProcessActions(
							document, DocumentEventTypes.CHANGE_PROCESS_DATA, sProcessId, sActivityId);
				}
				log.debug("DocId = " + String.valueOf(docId) + ", dodano dokument do procesu");
			} else {
				log.warn("DocId = NULL, nie dodano dokumentu do procesu");
				}
		} catch (Exception e) {
			// Every failure from formatting, PDF creation, lookup or attachment is wrapped here
			// with the original as cause.
			throw new Exception ("UWAGA: Błąd generowania dokumentu",e);
		}
	}



	/**
	 * Resolves the definition behind wfProcess in three steps. It takes the manager name, maps it
	 * through AdminMisc to a process definition id, and finds that WorkflowProcess in the
	 * process's package. Its DataFields declare each variable's basic type and extended
	 * attributes.
	 */
	private static void formatProcessVariables(SharkTransaction t, WfProcess wfProcess,
			Map<String, Object> mapActivityCtx) throws BaseException   
			{

		AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
		String sMgrName = wfProcess.manager(t).name(t);
		org.enhydra.shark.xpdl.elements.Package pack = 
			SharkFunctions.getPackageManager().getPackageByWfProcess(t,wfProcess);

		log.debug("sMgrName:"+sMgrName);
		String sMainMgrName = adminMisc.getProcessMgrProcDefId(t, sMgrName);
		log.debug("sMainMgrName:"+sMainMgrName);

		log.debug("pack:"+pack);

		WorkflowProcess wrkProcess = pack.getWorkflowProcess(sMainMgrName);

		log.debug("wrkProcess:"+wrkProcess);

		DataFields dataFileds = wrkProcess.getDataFields();

		// Only context keys that match a declared data field are processed; all other entries keep
		// their values. A variable may carry both attributes, and EXTYPE is applied before
		// SUBTYPE.
		Set<String> setVariableIds = mapActivityCtx.keySet();
		for (String sProcessVariableId:setVariableIds) {
			DataField dataField = dataFileds.getDataField(sProcessVariableId);
			
			log.debug("sProcessVariableId:"+sProcessVariableId);
			if ( dataField != null )
			{
				DataType dtType = dataField.getDataType();
				String sType = dtType.getDataTypes().getBasicType().getType().toString();

				if(dataField != null )   {
					ExtendedAttributes extAttr = dataField.getExtendedAttributes();
					if(extAttr != null ) {
						if (extAttr.containsElement("EXTYPE"))  {

							ExtendedAttribute ea = extAttr.getFirstExtendedAttributeForName("EXTYPE");
							String sValues = ea.getVValue();
							log.debug("sValues:"+sValues);
							// EXTYPE equal to USERNAME, in any case, marks a login, which is
							// replaced by the name from Tools.GetRealUserName. A blank login or a
							// blank lookup result leaves the login as it was.
							if ( sValues != null && sValues.compareToIgnoreCase("USERNAME") == 0) {
								String sLogin = (String) mapActivityCtx.get(sProcessVariableId);
								if ( org.apache.commons.lang.StringUtils.isNotBlank(sLogin)) {
									String sRealName = Tools.GetRealUserName(sLogin);
									if ( StringUtils.isNotBlank(sRealName) ) {
										mapActivityCtx.put(sProcessVariableId,sRealName);
									}
								}
							}
						}
						if (extAttr.containsElement("SUBTYPE")) 	{

							/*
							 * FLOAT VAR FOR HEADER
							 */
							ExtendedAttribute ea = extAttr.getFirstExtendedAttributeForName("SUBTYPE");
							String sValues = ea.getVValue();
							log.debug("sValues:"+sValues);
							log.debug("sType:"+sType);
							// SUBTYPE equal to AMOUNT, in any case, formats money; null values are
							// skipped. A FLOAT field holds one number, and a STRING field holds a
							// ;-separated list.
							if ( sValues != null && sValues.compareToIgnoreCase("AMOUNT") == 0) {
								Object objVariableValue = mapActivityCtx.get(sProcessVariableId);
								if ( objVariableValue != null ) {

									if ( sType.compareToIgnoreCase("FLOAT") == 0 ) {
										// The value starts as 0.00, so a value that is not a
										// Double is stored as 0.00 instead of its raw form. The
										// pattern gives two decimals, DecimalFormat's default
										// half-even rounding, a dot separator and space grouping
										// in threes: 1234567.891 becomes 1 234 567.89.
										String sNewVariableValue = "0.00";
										try {
											Double dbl = (Double) objVariableValue;
											DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
											decimalFormatSymbols.setDecimalSeparator('.');
											decimalFormatSymbols.setGroupingSeparator(' ');
											Format floatFormat = new DecimalFormat("#,###,###,##0.00",decimalFormatSymbols);
											sNewVariableValue = floatFormat.format(dbl);
											sNewVariableValue = sNewVariableValue.replace(',', '.');
											log.debug("objVariableValue:"+objVariableValue+",sNewVariableValue:"+sNewVariableValue);
										} catch (Exception e) {
											log.warn("empty value for float in variable:"+sProcessVariableId);
										}
										mapActivityCtx.put(sProcessVariableId,sNewVariableValue);
									}	 
									/*
									 * FLOAT VAR FOR TABLE
									 */

									if ( sType.compareToIgnoreCase("STRING") == 0 ) {
										String sVariableValue = (String)objVariableValue;
										if ( StringUtils.isNotBlank(sVariableValue) ) {
											// The -1 limit keeps trailing empty fields, so the
											// element count is preserved. Each element that does
											// not parse as a Double, empty ones included, becomes
											// 0.00: 1000;;2.5 becomes 1 000.00;0.00;2.50. A blank
											// string is not touched.
											String[] asVariableValues = sVariableValue.split(";",-1);
											StringBuilder sbNewVariableValue = new StringBuilder();
											for (String sVariableTableValue:asVariableValues) {
												String sNewVariableValue = "0.00";
												try {
													Double dbl = new Double(sVariableTableValue);
													DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
													decimalFormatSymbols.setDecimalSeparator('.');
													decimalFormatSymbols.setGroupingSeparator(' ');
													Format floatFormat = new DecimalFormat("#,###,###,##0.00",decimalFormatSymbols);
													sNewVariableValue = floatFormat.format(dbl);
													sNewVariableValue = sNewVariableValue.replace(',', '.');
													log.debug("sVariableTableValue:"+sVariableTableValue+",sNewVariableValue:"+sNewVariableValue);
												} catch (Exception e) {
													log.warn("empty value for float in variable:"+sProcessVariableId);
												}
												// The separator goes before every element except the
												// first. Each formatted element is at least 0.00, so
												// the builder is non-empty after the first append.
												if ( sbNewVariableValue.length() > 0 ) {
													sbNewVariableValue.append(";");
												}	
												sbNewVariableValue.append(sNewVariableValue);
											}
											mapActivityCtx.put(sProcessVariableId,sbNewVariableValue.toString());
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
}
