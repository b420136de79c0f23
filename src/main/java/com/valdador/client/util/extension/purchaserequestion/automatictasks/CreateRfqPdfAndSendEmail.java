/*
 * Builds one RFQ PDF per supplier from the process context, files it in the archive, attaches it
 * to the process and emails it with the shared attachments. The context map is read once, then
 * adjusted in place. Per-supplier values are copied into fixed keys before each PDF is rendered,
 * so the template always reads the same variable names. Earlier documents of the RFQ class are
 * detached first. A PDF failure aborts the remaining suppliers, but mails already sent stay sent.
 * getPaymantTermsDesc supplies the payment text when the SAP flag is set.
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
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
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
import org.hibernate.type.StandardBasicTypes;

/**
 * Aplikacja tworząca PDF RFQ i wysyłanie RFQ bezpośrednio do dostawcy
 * 
 * Parametry jakie przyjmuje do wykonania:
 * 1. process id
 * 2. activity id
 * 3. country symbol
 *
 */
public class CreateRfqPdfAndSendEmail {
	
	public static Logger log = Logger.getLogger(CreateRfqPdfAndSendEmail.class);
	
	/**
	 * Expects three tool-agent parameters in order: process id, activity id and country symbol.
	 * The country symbol selects the English templates and the blind-copy mailbox.
	 */
	public static void execute(AppParameter processid, AppParameter activityid, AppParameter countrySymbol)
			throws Exception {
		String sProcessId = processid.the_value.toString();
		String sActivityId = activityid.the_value.toString();
		String sCountrySymbol = countrySymbol.the_value.toString();
		
		ProcessService ps = ServiceFactory.getProcessService();
		Map<String,Object> ctx = ps.getProcessContext(sProcessId);
		
		//pobieranie danych z kontekstu
		String rfqSuppliers = ctx.get("rfq_suppliers").toString();
		String rfqEmail = ctx.get("rfq_email").toString();
		String rfqContactName = ctx.get("rfq_contact_name").toString();
		String rfqResponseDate = ctx.get("rfq_response_date").toString();
		String procurementLogin = ctx.get("local_procurement").toString(); //pobranie loginu zakupowca

		String rfqTemplateLanguage = ctx.get("rfq_template_language").toString();
		String incoterms = ctx.get("rfq_incoterms").toString();
		
		//zmienne pomocnicze
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
		String attachmentsListRfq = "";
		
		//tworzenie tablic z danych
		String[] rfqSuppliersTab = rfqSuppliers.split(";",-1);
		String[] rfqEmailTab = rfqEmail.split(";",-1);
		String[] rfqContactNameTab = rfqContactName.split(";",-1);
		String[] rfqResponseDateTab = rfqResponseDate.split(";",-1);
		String[] incotermsTab = incoterms.split(";",-1);
		
		//jesli nie zostala ustawiona data wygenerowania, to ustawiamy ją na aktualną, data ta pojawi sie w pdfie
		if(!ctx.containsKey("rfq_generation_date")){
			ctx.put("rfq_generation_date", dt.format(new Date()));
		}
		
		//Sprawdzanie czy w procesie są dokumenty dodane wczesniej przez te zadanie - jeśli tak, to oderwać je.
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		DocumentService documentService = ServiceFactory.getDocumentService();
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		String documentClassName = "PR RFQ docs";
		DocumentClass documentClass = documentClassService.getDocumentClass(documentClassName);
		Long docClassId = documentClass.getId();
		List<WfDocument> documents = documentFinder.getDocumentsFromProcessAndClass(sProcessId, documentClassName);
		for (WfDocument doc : documents) {
			log.debug("Odloczony id: " + doc.getId());
			documentService.detachDocumentFromProcess(doc, sProcessId);
		}
		
		//ustawianie zaleznosci dla PrepeareDoc.createPdfAndSaveInArchive
		Map<String, Object> optionalParameters = new HashMap<String, Object>();
		
		//tworzenie pomocniczej zmiennej która zawiera podane pozycje materialow, do uzupelniania PO line numer 
		int rowsCount = ctx.get("short_material_text").toString().split(";",-1).length;
		String poLineNumber = "";
		for (int i = 0; i < rowsCount; i++) {
			poLineNumber += i + 1;
			if(i+1 < rowsCount)
				poLineNumber += ";";
		}
		
		// Any parse failure is only logged. The three keys are replaced only after the whole loop
		// succeeds, so on error they keep their original values.
		try {
			// For HU, prices, totals and quantities are reformatted with '.' as the decimal
			// and a space as the grouping separator, e.g. 1234.5 becomes "1 234.50".
			if(ctx.get("country_symbol").toString().equals("HU")){
				DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		        decimalFormatSymbols.setDecimalSeparator('.');
		        decimalFormatSymbols.setGroupingSeparator(' ');
		        DecimalFormat decimalFormat = new DecimalFormat("#,##0.00", decimalFormatSymbols);
		        
		        String newUnityPrice = "";
		        String newTotal = "";
		        String newQuantity = "";
		        String[] oldUnitPrice = ctx.get("unit_price").toString().split(";",-1);
		        String[] oldTotal = ctx.get("total").toString().split(";",-1);
		        String[] oldQuantity = ctx.get("quantity").toString().split(";",-1);
		        
		        // The unit price list drives the loop, so total and quantity must have at least as
		        // many slots. Empty slots stay empty but keep their separators.
		        for (int i = 0; i < oldUnitPrice.length; i++) {
		        	if(!oldUnitPrice[i].isEmpty())
		        		newUnityPrice += decimalFormat.format(Double.valueOf(oldUnitPrice[i]));
		        	if(!oldTotal[i].isEmpty())
		        		newTotal += decimalFormat.format(Double.valueOf(oldTotal[i]));
		        	if(!oldQuantity[i].isEmpty())
		        		newQuantity += decimalFormat.format(Double.valueOf(oldQuantity[i]));
		        	if(i < oldUnitPrice.length - 1) {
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
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		
		optionalParameters.put("variablesMarker", "#");		//interesuja nas tylko podmieniane zmienne
		
		// Position matters: the list holds one flag per template table, and only the seventh table
		// is true.
		List<Boolean> whichTables = new ArrayList<Boolean>();	//Okreslenie tabel, ktore maja byc skalowane
		whichTables.add(false);
		whichTables.add(false);
		whichTables.add(false);
		whichTables.add(false);
		whichTables.add(false);
		whichTables.add(false);
		whichTables.add(true);
		optionalParameters.put("whichTables", whichTables);
		
		// The buyer's full name and email go into the context so the PDF template can show them.
		// The email is read back later as the CC address.
		UserService us = ServiceFactory.getUserService();
		User procurement = us.getUser(procurementLogin);
		ctx.put("procurement_person", procurement.getFullName());
		ctx.put("procurement_person_email", procurement.getEmail());
		
		//Pobieranie zal w zaleznosci od kontekstu
		List<WfDocument> attachmentsToAdd = CreatePDFAndSendEmail.getAttachmentsToSend(ctx);
		String procurementEmail = (String) ctx.get("procurement_person_email");
		// Builds a numbered list such as "1. a.pdf\r\n2. b.pdf\r\n" for the PDF. It falls back to
		// "-" when there are no attachments.
		for (int i = 0; i < attachmentsToAdd.size(); i++) {
			attachmentsListRfq += String.valueOf(i+1) + ". " + attachmentsToAdd.get(i).getFile().getFileName() + "\r\n";
		}
		if(attachmentsListRfq.equals(""))
			attachmentsListRfq = "-";
		
		// Each iteration overwrites the same rfq_rec_* keys, so the context holds only the current
		// supplier's data while its PDF is rendered.
		for(int i = 0; i < rfqSuppliersTab.length; i++) {
			WfDocument wfDocument = null;
			ctx.put("rfq_rec_supplier",rfqSuppliersTab[i]);
			ctx.put("rfq_rec_email",rfqEmailTab[i]);
			ctx.put("rfq_rec_contact_name",rfqContactNameTab[i]);
			ctx.put("rfq_rec_response_date",rfqResponseDateTab[i]);
			ctx.put("po_line_number", poLineNumber);
			ctx.put("attachments_list_rfq", attachmentsListRfq);
			
			//zapisywanie zmiennych, ktore moga byc potrzebne ze BS bedzie INNY niz YES
			if(ctx.containsKey("rfq_supplier_payment_co")){
				ctx.put("rfq_supplier_payment", (String)ctx.get("rfq_supplier_payment_co"));
			} else {
				ctx.put("rfq_supplier_payment", "");
			}
			
			//Pobranie tekstow warunkow platnosci z DB
			if(ctx.get("sap_country").toString().compareTo("YES") == 0)
				ctx.put("rfq_supplier_payment_desc", CreateRfqPdfAndSendEmail.getPaymantTermsDesc((String)ctx.get("rfq_supplier_payment_co"), rfqTemplateLanguage));
			else {
				String desc = (String)ctx.get("rfq_supplier_payment_co");
				if(desc == null || desc.isEmpty()){
					log.debug("Pobrany rfq_supplier_payment_co jest pusty. Pobieramy standardowy tekst z pliku tlumaczen");
					Translator t = Translators.get("translator_server");
					desc = t.getMessage("default_payment_condition_desc", new Locale(rfqTemplateLanguage));
					log.debug("Znaleziony desc: " + desc);
				}
				
				ctx.put("rfq_supplier_payment_desc", desc);
			}
			
			// An empty incoterm slot defaults to "DDP".
			if(!incotermsTab[i].equals(""))
				ctx.put("supplier_incoterms", incotermsTab[i]);
			else 
				ctx.put("supplier_incoterms", "DDP");
			
			//Tworzenie PDF-a, zapisywanie w P&+ archive i powtórna potrzeba pobrania pdf, żeby przypiąć go do maila
			DocumentTemplateService docTempServ = ServiceFactory.getDocumentTemplateService();
			DocumentTemplateTable template;
			// English uses a country-specific template, e.g. language "en" with country "pl" gives
			// "RFQ TEMPLATE EN-PL". Other languages use one template per language, e.g. "RFQ
			// TEMPLATE DE".
			if(rfqTemplateLanguage.equalsIgnoreCase("EN"))
				template = docTempServ.getByName("RFQ TEMPLATE EN-" + sCountrySymbol.toUpperCase());
			else
				template = docTempServ.getByName("RFQ TEMPLATE " + rfqTemplateLanguage);
			
			Long archivePdfFileId = PrepeareDoc.createPdfAndSaveInArchive(template.getTemplatePath(), documentClassName, ctx, sProcessId, optionalParameters);
			
			// A result of -1 signals failure. Throwing here stops the loop, so later suppliers get
			// neither a PDF nor a mail.
			if(archivePdfFileId == (long)-1) {
				log.error("Blad podczas tworzenia dokumentu PDF. Result = -1");
				throw new Exception();
			}
			else {
				//powtórna potrzeba pobrania pliku pdf, żeby przypiąć go do maila
				wfDocument = documentFinder.findByFileId(archivePdfFileId, docClassId);
				
				//przyłączenie dokumentu do procesu
				documentService.attachDocumentToProcess(wfDocument.getId(), docClassId, "admin", sProcessId, sActivityId);
			}
			
			String supplierMail = rfqEmailTab[i];
			
			// A supplier with an empty email still gets an archived PDF, but no mail is sent.
			if(wfDocument != null && !supplierMail.equals("")) {
				log.debug("RFQ zostanie wyslane na adres: " + rfqEmailTab[i]);
				
				MailSender sender = CufComponentFactory.getMailSender();
				MailConfiguration cfg = SystemMailConfiguration.getInstance();
				
				//Pobramnie szablonu maila z DB
				DocumentTemplateTable mailTemplate;
				if(rfqTemplateLanguage.equalsIgnoreCase("EN"))
					mailTemplate = docTempServ.getByName("RFQ MAIL TEMPLATE EN-" + sCountrySymbol.toUpperCase());
				else
					mailTemplate = docTempServ.getByName("RFQ MAIL TEMPLATE " + rfqTemplateLanguage);
				
				TemplateMailContent content = new TemplateMailContent();
				
				content.setTemplatePath(mailTemplate.getTemplatePath());
				
				// The mail template receives only po_number, not the full context.
				Map<String, String> vars = new HashMap<String, String>();
		    	vars.put("po_number", (String)ctx.get("po_number"));
				content.setVariables(vars);
				log.debug(ctx.get("po_number"));
				
				//Dodanie pdf z RFQ
				content.addAttachment("RFQ " + ctx.get("purchase_requsition_no") + ".pdf", wfDocument.getFile().getFullPath());
				
				log.debug("Do maila zostanie dodanych nastepujaca liczba zalacznikow: " + attachmentsToAdd.size());
				for (WfDocument wfDocument2 : attachmentsToAdd) {
					content.addAttachment(wfDocument2.getFile().getFileName(), wfDocument2.getFile().getFullPath());
				}
				
				content.setSubject("Acme RFQ: " + (String)ctx.get("purchase_requsition_no"));
				
				// With a buyer email, the buyer is CC'd and a mailbox named from the lowercased
				// country symbol is BCC'd. Without one, only the supplier receives the mail.
				if(procurementEmail != null && !procurementEmail.equals("")) {	//Jesli nie zostal okreslony maila zakupowca, wysyłam tylko do dostawcy
					String hiddenCopyEmail = "";
					
					hiddenCopyEmail = sCountrySymbol.toLowerCase() + ".purchasing@company.example";
					
					sender.send(cfg, content, new Addresses(
							Arrays.asList(supplierMail),
							Arrays.asList(procurementEmail),
							Arrays.asList(hiddenCopyEmail),
							false));
					log.debug("Wyslanie maila na adres: " + supplierMail + ", kopia do: " + procurementEmail + ", ukryta kopia do:" + hiddenCopyEmail);
				} else {
					sender.send(cfg, content, Arrays.asList(supplierMail));			//Wyslanie tylko do dostawcy
					log.debug("Wyslanie maila na adres: " + supplierMail + " BRAK CC");
				}	
			}
		}
	}
	
	/**
	 * Looks up the payment text for a term code and language with a stored query, and reads only
	 * the first row's text1. A null term skips the database. An empty result falls back to the
	 * translated default text. Exceptions are logged and whatever text was found so far is
	 * returned, possibly "".
	 */
	public static String getPaymantTermsDesc(String paymentTerm, String lang) {
		log.debug("Pobranie opisu terminu platnosci dla parametrow: paymentTerm: " + paymentTerm + ", lang: " + lang);
		String desc = "";
		try {
			if(paymentTerm != null) {
				SQLFinder finder = FinderFactory.getSQLFinder();
				SQLBuilder builder = new SQLBuilder();
				builder.setQuery(Tools.getQueryFromDB("PaymentsConditionText"));
				builder.addScalar("text1", StandardBasicTypes.STRING);
				builder.setParameter("lang", lang);
				builder.setParameter("zterm", paymentTerm);
				
				// Offset 0 with limit 1, so when several rows match only one is read.
				CountedResult<Map<String, Object>> countedResult = finder.find(builder, 0, 1);
				
				if(countedResult.getData().size() > 0) {
					desc = (String) countedResult.getData().get(0).get("text1");
				}
				log.debug("Znaleziony desc: " + desc);
			}
			
			if(desc.isEmpty()){
				log.debug("Pobrany DESC jest pusty. Pobieramy standardowy tekst z pliku tlumaczen");
				Translator t = Translators.get("translator_server");
				desc = t.getMessage("default_payment_condition_desc", new Locale(lang));
				log.debug("Znaleziony desc: " + desc);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
				
		return desc;
	}
}
