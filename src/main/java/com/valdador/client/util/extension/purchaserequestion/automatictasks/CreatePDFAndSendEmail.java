/*
 * Runs as a workflow tool step that builds a purchase order PDF from the process context, archives
 * it, attaches it to the process and emails it to the supplier together with any selected extra
 * attachments. execute reads the context map once, detaches older documents of the PO class,
 * gathers attachments through getAttachmentsToSend, adds derived values to the map, then fills a
 * template chosen by language and country. The same ctx map is changed in place and handed to the
 * PDF generator, so every value put before the generation call can be used by the template. Any
 * exception inside the main try is logged, not rethrown; the process Action is switched to a
 * fallback route and an admin comment is added.
 */
package com.valdador.client.util.extension.purchaserequestion.automatictasks;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.database.DocumentTemplateTable;
import com.valdador.client.util.extension.Tools;
import com.valdador.cuf.mail.Addresses;
import com.valdador.cuf.mail.MailConfiguration;
import com.valdador.cuf.mail.MailSender;
import com.valdador.cuf.mail.SystemMailConfiguration;
import com.valdador.cuf.mail.TemplateMailContent;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class CreatePDFAndSendEmail
{
	/**
	 * Shared static logger used by both methods.
	 */
	public static Logger log = Logger.getLogger(CreatePDFAndSendEmail.class);
	
	/**
	 * Converting the_value to a string throws a NullPointerException on a null value, and that
	 * happens before the try, so such a failure leaves execute without the fallback handling
	 * below.
	 */
	public static void execute(AppParameter processid, AppParameter activityid) throws Exception
	{
		log.trace("*** CreatePDFAndSendEmail application ***");
			
		String sProcessId = processid.the_value.toString();		
		String sActivityId = activityid.the_value.toString();
		
		ProcessService ps = ServiceFactory.getProcessService();        
        DocumentTemplateService docTempServ = ServiceFactory.getDocumentTemplateService();
        
        WfDocument wfDocument = null;
        Translator t = Translators.get("translator_server");
    	// The success path never calls setProcessContext with this map; the values added to it are
    	// used for template filling.
    	Map<String, Object> ctx = ps.getProcessContext(sProcessId);
    	SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
    	// Read before the try so the catch block can choose the fallback route from it.
    	String action = (String)ctx.get("Action");
    	
        try
        {       	
        	// toString on a missing key throws here, which sends control to the catch block and
        	// its fallback route.
        	String sCountrySymbol = ctx.get("country_symbol").toString();
        	
        	//ustawienie daty wygenerowania PO, jesli jeszcze jej nie ma
        	if(!ctx.containsKey("po_generation_date")) ctx.put("po_generation_date", dt.format(new Date()));        	
            // Odlaczenie starych dokumentow od procesu
        	log.debug("Odlaczenie starych dokumentow od procesu");
        	DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
        	DocumentService documentService = ServiceFactory.getDocumentService();
        	
        	DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
        	String docClassName = "PO documents";
        	DocumentClass documentClass = documentClassService.getDocumentClass(docClassName);
        	Long docClassId = documentClass.getId();
        		
    		// Each document of the PO class still attached to this process is detached, so after a
    		// rerun only the newly generated PO stays attached.
    		List<WfDocument> documents = documentFinder.getDocumentsFromProcessAndClass(sProcessId, docClassName);
    		
    		for(WfDocument doc : documents)
    		{
    			log.debug("Odloczony id: " + doc.getId());
    			documentService.detachDocumentFromProcess(doc, sProcessId);
    		}
        	
        	// Pobranie dodatkowych zalacznikow do wyslania wraz z PO                             			        
        	List<WfDocument> attachmentsToAdd = CreatePDFAndSendEmail.getAttachmentsToSend(ctx);
        	// Numbered list for the template, for example files a.pdf and b.doc give "1.
        	// a.pdf\r\n2. b.doc\r\n".
        	String attachmentsListPo = "";
        	
        	//dodanie do attachmentsListPo nazw zalacznikow
        	if(attachmentsToAdd != null)
    		{
    			for(int i = 0; i<attachmentsToAdd.size(); i++)
    			{
    				attachmentsListPo+= (i+1) + ". " + attachmentsToAdd.get(i).getFile().getFileName() + "\r\n";
    			}
    		}
        	// With no attachments the template gets "-" instead of an empty value.
        	if(attachmentsListPo.equals("")) attachmentsListPo = "-";        	
			
			// Wygenerowanie PO (wywolanie komponentu do wypelniania szablonu (podajemy sciezke szablonu i obiekt ctx)
        	// Metoda PrepeareDoc.createPdfAndSaveInArchive() zwraca fileId utworzonego pliku         
			log.debug("Wygenerowanie dokumentu");
			// Options for the PDF generator: "#" as the variable marker and a seven-entry flag
			// list under whichTables in which only the last entry is true.
			Map<String, Object> optionalParameters = new HashMap<String, Object>();
			optionalParameters.put("variablesMarker","#");
			List<Boolean> whichTables = new ArrayList<Boolean>();
			whichTables.add(false);
			whichTables.add(false);
			whichTables.add(false);
			whichTables.add(false);
			whichTables.add(false);
			whichTables.add(false);
			whichTables.add(true);
			optionalParameters.put("whichTables",whichTables);
			
			String supplierName = ctx.get("supplier_name").toString();
			String supplierEmailAdress = ctx.get("supplier_email_adress").toString();
			String procurementLogin = ctx.get("local_procurement").toString();	
			String poTemplateLanguage = ctx.get("po_template_language").toString();
		      
    		//ustawienie dodatkowych zmiennych do wygenerowania PO
    		UserService us = ServiceFactory.getUserService();
    		// The login stored in local_procurement is resolved to a user whose full name and
    		// email are put into the context.
    		User procurement = us.getUser(procurementLogin);
    		ctx.put("procurement_person", procurement.getFullName());
    	    ctx.put("procurement_person_email", procurement.getEmail());    		    			
    		ctx.put("rfq_rec_supplier", supplierName);
    		ctx.put("rfq_rec_email", supplierEmailAdress);
    		// The RFQ contact name and response date are set to empty strings.
    		ctx.put("rfq_rec_contact_name", "");
    		ctx.put("rfq_rec_response_date", "");
    		ctx.put("attachments_list_po", attachmentsListPo);
    		
    		// Splitting with limit -1 keeps trailing empty fields, so "a;b;" counts 3 rows and
    		// po_line_number becomes "1;2;3".
    		int rowsCount = ctx.get("short_material_text").toString().split(";", -1).length;        		
    		String poLineNumber = "";
    		for(int i =0; i<rowsCount; i++) 
    		{
    			poLineNumber += (i+1);
    			if(i+1 < rowsCount) poLineNumber += ";";
    		}
    		ctx.put("po_line_number", poLineNumber);
    		
    		// Only an exact, case-sensitive "YES" takes the delegated payment terms description;
    		// otherwise the raw condition text is used, or the translated default when it is null
    		// or empty.
    		if(ctx.get("sap_country").toString().compareTo("YES") == 0) ctx.put("supplier_payment_desc", CreateRfqPdfAndSendEmail.getPaymantTermsDesc((String)ctx.get("supplier_payment_condit"), poTemplateLanguage));
    		else
    		{
    			String desc = (String)ctx.get("supplier_payment_condit");
    			if(desc == null || desc.isEmpty())
    			{
    				log.debug("Pobrany supplier_payment_condit jest pusty. Pobieramy standardowy tekst z pliku tlumaczen");
    				// The template language code is used as the locale language, so the default
    				// text follows the PO language.
    				desc = t.getMessage("default_payment_condition_desc", new Locale(poTemplateLanguage));
    				log.debug("Znaleziony supplier_payment_condit desc: " + desc);
    			}
    			ctx.put("supplier_payment_desc", desc);
    		}
    		
    		//dla po z madzarii zebysmy mieli tutaj kropki a nie przecinki
    		try
    		{
    			// Wrapped in its own try so a parse failure is only logged and PDF generation
    			// continues; the three puts come after the loop, so on failure the context keeps
    			// all original values.
    			if(ctx.get("country_symbol").toString().equals("HU"))
    			{
    				DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
    				decimalFormatSymbols.setDecimalSeparator('.'); 
    				decimalFormatSymbols.setGroupingSeparator(' '); 
    				// Decimal separator is '.', grouping is a space, so 1234.5 becomes "1 234.50".
    				DecimalFormat decimalFormat = new DecimalFormat("#,##0.00", decimalFormatSymbols);
    				
    				String newUnityPrice = "";
    				String newTotal = "";
    				String newQuantity = "";
    				
    				String [] oldUnitPrice = ctx.get("unit_price").toString().split(";", -1);
    				String [] oldTotal = ctx.get("total").toString().split(";", -1);
    				String [] oldQuantity = ctx.get("quantity").toString().split(";", -1);
    				
    				// The unit_price list drives the loop and the other two lists are read at the
    				// same index. Empty entries stay empty between separators, so "10;;2.5"
    				// becomes "10.00;;2.50".
    				for(int i = 0; i <oldUnitPrice.length; i++)
    				{
    					if(!oldUnitPrice[i].isEmpty()) newUnityPrice += decimalFormat.format(Double.valueOf(oldUnitPrice[i]));	
    					if(!oldTotal[i].isEmpty()) newTotal += decimalFormat.format(Double.valueOf(oldTotal[i]));
    					if(!oldQuantity[i].isEmpty()) newQuantity += decimalFormat.format(Double.valueOf(oldQuantity[i]));
    					
    					if(i < oldUnitPrice.length -1)
    					{
    						newUnityPrice += ";";
    						newTotal += ";";
    						newQuantity += ";";
    					}
    				}
    				
    				log.debug("NEW Unit price: " + newUnityPrice);
    				log.debug("NEW total: " + newTotal);
    				log.debug("NEW Quantity: " + newQuantity);
    				
    				ctx.put("unit_price", newUnityPrice);
    				ctx.put("total", newTotal);
    				ctx.put("quantity", newQuantity);
    			}
    		}
    		catch (Exception e)
    		{
    			log.error(e.getMessage(), e);
    		}
    		
    		// Overwritten on every run, while po_generation_date is only set when it is absent.
    		ctx.put("po_send_date", dt.format(new Date()));
    		
    		//ustawienie odpowiedniego templatu do tworzenia PO
    		DocumentTemplateTable template;
    		// For "EN" the country is appended, so language "en" with country "pl" gives "PO
    		// TEMPLATE EN-PL"; any other language is appended as given. The mail template below is
    		// chosen the same way.
    		if(poTemplateLanguage.equalsIgnoreCase("EN")) template = docTempServ.getByName("PO TEMPLATE EN-" + sCountrySymbol.toUpperCase());
    		else template = docTempServ.getByName("PO TEMPLATE " + poTemplateLanguage);
    		
    		Long archivePdfFileId = PrepeareDoc.createPdfAndSaveInArchive(template.getTemplatePath(), docClassName, ctx, sProcessId, optionalParameters);
    		
    		// A result of -1 marks a failed generation; throwing sends control to the catch block
    		// so the process takes the fallback route.
    		if(archivePdfFileId == -1)
    		{
    			log.error("Blad podczas tworzenia dokumentu PDF. Result = -1");
    			throw new Exception();
    		}
    		// The archived PDF is looked up by its file id within the PO class and attached to
    		// this process and activity as "admin".
    		wfDocument = documentFinder.findByFileId(archivePdfFileId, docClassId);
    		
    		documentService.attachDocumentToProcess(wfDocument.getId(), docClassId, "admin", sProcessId, sActivityId);
        	
        	//Wyslanie maila do suppliera
        	log.debug("Wyslanie wiadomosci email");
			String supplierMail = ctx.get("supplier_email_adress").toString();
			// Mail is sent only when a document was found and the supplier address is not empty.
			if(wfDocument != null && !supplierMail.equals(""))
			{
				log.debug("PO zostanie wyslane na adres: " + supplierMail);
        		
				String procurementEmail = (String)ctx.get("procurement_person_email");
				//creation of mail sending object			    
        		MailSender sender = CufComponentFactory.getMailSender();
        		MailConfiguration cfg = SystemMailConfiguration.getInstance(); 
        		DocumentTemplateTable mailTemplate;
        		if(poTemplateLanguage.equalsIgnoreCase("EN")) mailTemplate = docTempServ.getByName("PO MAIL TEMPLATE EN-" + sCountrySymbol.toUpperCase());
        		else mailTemplate = docTempServ.getByName("PO MAIL TEMPLATE " + poTemplateLanguage);
        		TemplateMailContent content = new TemplateMailContent();
        		content.setTemplatePath(mailTemplate.getTemplatePath());
        
        		//wprowadzenie zmiennych do maila        		
        		Map <String, String> vars = new HashMap<String, String>();
        		// Only po_number is passed as a mail template variable.
        		vars.put("po_number", (String)ctx.get("po_number"));
        		content.setVariables(vars);
        		
        		log.debug(ctx.get("po_number"));
        		 
        		//dodajemy zalacznik
        		content.addAttachment("PO " + ctx.get("purchase_requsition_no") + ".pdf", wfDocument.getFile().getFullPath());
        
        		// Each extra attachment keeps its archived file name in the mail.
        		log.debug("Do maila zostanie dodanych nastepujaca liczba zalacznikow: " + attachmentsToAdd.size());
        		for(WfDocument wfDocument2 : attachmentsToAdd)
        		{
        			content.addAttachment(wfDocument2.getFile().getFileName(), wfDocument2.getFile().getFullPath());
        		}
        		
        		//ustawienie subjectu
        		content.setSubject("Examplecorp PO: " + ctx.get("purchase_requsition_no"));
        		// With a procurement email the message goes to the supplier, copies the
        		// procurement person and blind-copies a purchasing mailbox whose local part is
        		// built from the lowercased country symbol; without one it goes to the supplier
        		// only.
        		if(procurementEmail != null && !procurementEmail.equals(""))
        		{   
        			String hiddenCopyEmail = "";
        			hiddenCopyEmail = sCountrySymbol.toLowerCase()+ ".purchasing@examplecorp.example";
        			 
        			sender.send(cfg, content, new Addresses(Arrays.asList(supplierMail), Arrays.asList(procurementEmail), Arrays.asList(hiddenCopyEmail), false));
                    log.debug("Wyslanie maila na adres: " + supplierMail + ", kopia do: " + procurementEmail + ", ukryta kopia do:" + hiddenCopyEmail);
        		} 
        		else 
        		{
                    sender.send(cfg, content, Arrays.asList(supplierMail));
                    log.debug("Wyslanie maila na adres: " + supplierMail + " BRAK CC");
        		} 
			}
        }      
        catch(Exception aEx)
        {
        	log.error("Blad podczas wykonywania zadania SendToMiddleware");
            log.error(aEx.getMessage(), aEx);
            
            // A failure after a "send_po_to_supplier_from_dp" action routes back with
            // "back_to_dp"; any other action gets "back_to_pp".
            if(action.compareTo("send_po_to_supplier_from_dp")==0) action = "back_to_dp";
            else action = "back_to_pp";
            
            // The context is read again and written back with the new Action, so the route change
            // is stored in the process.
            Map<String,Object> procCtx = ps.getProcessContext(sProcessId);
            procCtx.put("Action", action);
            ps.setProcessContext(sProcessId, procCtx);
            
            // The exception message is recorded as an admin comment on the activity.
            Tools.addCommentAsAdmin("Create PDF and send Email ERROR. Error: " + aEx.getMessage(), sActivityId, sProcessId);
        }
	}
	
	//pobierz z procesu kolejno w tablicach: Send(yes/no),  Attachment file id, Attachment document class
	//z ich pomocy wygeneruj liste WfDocumentow do wyslania
    public static List<WfDocument> getAttachmentsToSend(Map<String, Object> processCtx)
    {
    	// Reads three semicolon lists that are matched by position: entry i of send_yesno decides
    	// whether file id i in document class i is sent. For send "YES;no", ids "15;16" and
    	// classes "A;B", only file 15 in class A is looked up. The loop length comes from the file
    	// id list.
    	DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
    	DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
    	
    	List <WfDocument> results = new ArrayList<WfDocument>();
    	String sendYesNo = (String) processCtx.get("send_yesno");
    	String attachmentFileId = (String) processCtx.get("attachment_fileid");
    	String attachmentDocumentClass = (String) processCtx.get("attachment_document_cla");
    	
    	String [] sendYesNoTab = sendYesNo.split(";", -1);
    	String [] attachmentFileIdTab = attachmentFileId.split(";", -1);
    	String [] attachmentDocumentClassTab = attachmentDocumentClass.split(";", -1);
        	
    	for(int i = 0; i < attachmentFileIdTab.length; i++)
    	{
    		if(sendYesNoTab[i].compareToIgnoreCase("YES") == 0)
    		{
    			// The class name is resolved to its id for each selected entry; Long.valueOf
    			// throws on a non-numeric file id.
    			long classId = documentClassService.getDocumentClass(attachmentDocumentClassTab[i]).getId();
    			WfDocument doc = documentFinder.findByFileId(Long.valueOf(attachmentFileIdTab[i]), classId);
    		
				// Documents that are not found are logged as warnings and skipped, so the result
				// can be shorter than the number of "YES" entries.
				if(doc!=null)
				{
					results.add(doc);
					log.debug("Do listy zalacznikow dodano: " + attachmentFileIdTab[i] + " z klasy: " + attachmentDocumentClassTab[i]);
				}
				else log.warn("Nie znaleziono dokumentu o id: " + attachmentFileIdTab[i] + " w klasie: " + attachmentDocumentClassTab[i]);
    		}
    	}
        // Returns an empty list, not null, when nothing is selected or found.
        return results;
    }
}
