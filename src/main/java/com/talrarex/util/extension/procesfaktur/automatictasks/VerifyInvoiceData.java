/*
 * Runs an automated workflow step that checks the data captured for an incoming invoice and
 * decides where the process goes next. execute loads the activity and process variable maps. It
 * then fills missing values through the complete helpers in a fixed order: document type and
 * company, rate dates and rates, invoice series, acceptance path, supplier details,
 * corrective-note flag, VAT code and invoice type. Next it checks the required variables and runs
 * a chain of lookups through one Hibernate session and the workflow's SQL finder. The first
 * failing check becomes a task comment, and the finally block writes Action and status into both
 * maps when they were loaded, saves them, commits any open transaction and closes the session.
 */
package com.talrarex.util.extension.procesfaktur.automatictasks;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.extension.procesfaktur.datachoosers.AcceptancePath_Department;
import com.talrarex.util.extension.procesfaktur.datachoosers.Currency;
import com.talrarex.util.extension.procesfaktur.datachoosers.SupplierAccountNumber;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.cuf.math.MathFunctions;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.archive.search.SimpleIndexFilter;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Holds only static members. The workflow engine calls execute with tool-agent parameters, and the
 * other methods either fill the two context maps handed down from it or answer a yes/no or lookup
 * question for it.
 */
public class VerifyInvoiceData {
	public static Logger log = Logger.getLogger(VerifyInvoiceData.class);
	
	/**
	 * Variable ids that checkVariables requires to be non-blank after all completion steps have
	 * run. The static block below fills the list once at class load.
	 */
	private static List<String> VARIABLES_TO_VALIDATE_IDS = new ArrayList<String>();
	/**
	 * Virtual table that maps a recipient e-mail address to a company symbol.
	 * getEfakturaConfByEmailAddress first checks that this table and these three columns exist,
	 * and returns null when they don't.
	 */
	private static String ELECTRONIC_INVOICE_CONF_VTABLE = "pf_efaktura_konfiguracja_katalogow";
	private static String[] ELECTRONIC_INVOICE_CONF_VCOLUMNS = {"adres_email", "sciezka_do_katalogu_sieciowego", "symbol_spolki"};
	/**
	 * Company lookup table used by getCompanyName, which runs the same existence check on the
	 * table and its two columns before querying.
	 */
	private static String COMPANIES_VTABLE = "pf_spolki";
	private static String[] COMPANIES_VCOLUMNS = {"symbol_spolki", "nazwa_spolki"};
	/**
	 * Document class and index names used by the electronic-invoice branch to trace an invoice
	 * file through its e-mail attachment record to the e-mail message and its recipient address.
	 */
	private static final String INCVOICES_DOCCLASS = "Faktury";
	private static final String EMAIL_INVOICE_DOCCLASS = "Wiadomości email - faktury";
	private static final String EMAIL_ATTACHMENTS_DOCCLASS = "Wiadomości email - załączniki";
	private static final String EMAIL_ID_INDEX_NAME = "Id wiadomości email";
	private static final String EMAIL_ADDRESS_INDEX_NAME = "Adres email odbiorcy";
	
	static {
		// The insertion order is the order in which blank variables are listed in the task comment
		// built by checkVariables.
		VARIABLES_TO_VALIDATE_IDS.add("nr_kodu_kreskowego");
		VARIABLES_TO_VALIDATE_IDS.add("typ_dokumentu");
		VARIABLES_TO_VALIDATE_IDS.add("symbol_spolki");
		VARIABLES_TO_VALIDATE_IDS.add("id_dostawcy");
		VARIABLES_TO_VALIDATE_IDS.add("nr_rachunku_dostawcy");
		VARIABLES_TO_VALIDATE_IDS.add("nr_wlasny_dokumentu");
		VARIABLES_TO_VALIDATE_IDS.add("seria_faktury");
		VARIABLES_TO_VALIDATE_IDS.add("sciezka_akceptacjidzial");
		VARIABLES_TO_VALIDATE_IDS.add("data_sprzedazy");
		VARIABLES_TO_VALIDATE_IDS.add("waluta");
		VARIABLES_TO_VALIDATE_IDS.add("wym_n_koryg_rej");
	}
	
	/**
	 * 1.  Jeśli kodem kreskowym jest pusta wartość traktujemy to jako
	 * fakturę elektroniczną i generujemy jej kod kreskowy na podstawie
	 * symbolu spółki pobranego z konfiguracji eFaktura dla adresu
	 * e-mail odbiorcy wiadomości, z której pobrany został plik z fakturą.
	 * W przeciwnym przypadku jest to faktura papierowa i na podstawie
	 * dwóch pierwszych znaków kodu kreskowego ustalamy spółkę.
	 * 
	 * 2.  Zmienna "data_pk" przyjmuje wartość daty sprzedaży.
	 * Dla wybranych symbol spółki, waluty oraz data_sprzedazy
	 * uzupełniane zostają zmienne: "data_kursu_cit", "data_kursu_vat",
	 * "kurs_cit", "kurs_vat".
	 * 
	 * 3.  Uzupełnienie <Seria faktury>, ścieżki akceptacji, danych dostawcy,
	 * <Wymagana nota korygująca (Rejestrujący)>, <Kod podatku VAT> oraz <Typ faktury>.
	 * 
	 * 4.  Sprawdzenie czy zmienne niezbędne do weryfikacji są puste.
	 * 
	 * 5.  Sprawdzenie: czy dostawca nie jest zablokowany, unikalności dostawcy dla podanego NIP,
	 * istnienia numeru rachunku dostawcy i jego przypisania do domyślnej metody płatności,
	 * unikalności numeru faktury, wartości faktury, istnienia ścieżki akceptacji,
	 * istnienia waluty oraz faktury odniesienia w IFS.
	 * 	Niespełniony warunek: Zmienna status przyjmuje wartość: "W rejestracji".
	 * 		Zmienna Action przyjmuje wartość: "uzupelnienie_danych_lub_rejestracja".
	 * 		Błąd jest przekazywany do komentarza przy zadaniu.
	 * 
	 * 6.  Gdy wszystkie warunki są spełnione:
	 * 		Jest dyspozytor - zmienna Action przyjmuje wartość: "rozdysponowanie_faktur".
	 * 		Brak dyspozytora - zmienna status przyjmuje wartość: "Zarejestrowana",
	 * 			zmienna Action przyjmuje wartość: "opis_merytoryczny".
	 */
	@SuppressWarnings("unchecked")
    public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction) throws ClassNotFoundException {
        
        // The engine passes the process id, activity id and transaction wrapped in AppParameter
        // objects. These casts run before the try block, so a wrong type here leaves execute with
        // no comment and no map save.
        String processId = (String)s_processid.the_value;
    	String activityId = (String)s_activityid.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;

    	log.info("VerifyInvoiceData - processid: " + processId + ", activityid: " + activityId);
    	
    	// The maps stay null until they are loaded, so the finally block can tell whether there is
    	// anything to write back.
    	Map<String, Object> activityContextMap = null;
    	Map<String, Object> processContextMap = null;
    	// These defaults are the failure outcome. Unless every check below succeeds, the process
    	// returns to uzupelnienie_danych_lub_rejestracja with status W rejestracji, and this also
    	// holds when an exception is thrown.
    	String action = "uzupelnienie_danych_lub_rejestracja";
    	String status = "W rejestracji";
    	// A non-blank commentText at the end means a failed check or an error, and finally posts
    	// it as a task comment.
    	String commentText = "";
    	Session sess = null;
    	Transaction tx = null;
    	
    	try {
    		String currentAction = null;
    		String documentType = null;
    		String barcode = null;
    		String companySymbol = null;
    		String saleDate = null;
    		String currency = null;
    		String supplierNip = null;
    		String supplierId = null;
    		String supplierAccount = null;
    		String correctiveInvoice = null;
    		String relatedInvoice = null;
    		String invoiceNumber = null;
    		String invoiceSeries = null;
    		Double grossAmount = 0.0;
    		Double netAmount = 0.0;
    		Double vatAmount = 0.0;
    		String acceptancePath_Department = null;
    		String requiredCorrectiveNoteRegisteringPerson = null;
    		String suppliersGroup = null;
    		String vatRate = null;
    		
    		log.debug("Pobieranie map kontekstowych zadania i procesu.");
    		activityContextMap = SharkClientFunctions.getActivityContextMap(st, processId, activityId);
    		processContextMap = SharkClientFunctions.getProcessContextMap(st, processId);
    		
    		// Both maps must be present and non-empty. Otherwise only an error is logged, no
    		// comment is added, and finally still writes the default Action and status into any
    		// non-null map.
    		if(activityContextMap != null && activityContextMap.size() > 0
    				&& processContextMap != null && processContextMap.size() > 0) {
    			SQLFinder sqlFinder = FinderFactory.getSQLFinder();
    			
    			// The session and its transaction are opened before any helper runs, because the
    			// series, supplier and validation lookups all share this one session.
    			sess = ClientUtils.getIfsSession();
    			tx = sess.beginTransaction();
    			
    			// currentAction is the Action value left by an earlier pass. When it equals
    			// przekaz_do_opisu_merytorycznego (ignoring case), the completion helpers skip
    			// their work and only validation runs. A null Action fails the first
    			// equalsIgnoreCase call and ends in the catch.
    			currentAction = (String) processContextMap.get("Action");
    			documentType = (String) processContextMap.get("typ_dokumentu");
    			// A blank barcode sends the next helper down its electronic-invoice branch. Any
    			// other value is handled as a paper invoice.
    			barcode = (String) processContextMap.get("nr_kodu_kreskowego");
    			
    			//Uzupełnienie <Typ dokumentu>, <Symbol spółki>, <Nazwa spółki>
    			electronicInvoiceTaskAndSetCompanyNameDocumentType(currentAction, documentType, barcode, 
    					activityId, processId, activityContextMap, processContextMap);
    			
    			//Dla wybranych symbol spółki, waluty oraz data sprzedaży
    			//uzupełnij <Data kursu CIT>, <Data kursu VAT>, <Kurs CIT>, <Kurs VAT>
    			companySymbol = (String) processContextMap.get("symbol_spolki");
    			// The company symbol is read from the map only after the previous helper may have
    			// set it, so the rate lookup sees the derived symbol.
    			saleDate = (String) processContextMap.get("data_sprzedazy");
    			currency = (String) processContextMap.get("waluta");
    			// The sale date is parsed inside this helper. An unparsable value throws
    			// ParseException, which ends the whole verification in the catch with the parse
    			// message as the comment.
    			completeCitVatDateAndExchangeRates(saleDate, companySymbol, currency, processContextMap);
    			
    			supplierNip = (String) processContextMap.get("nip_dostawcy");
    			supplierId = (String) processContextMap.get("id_dostawcy");
    			supplierAccount = (String) processContextMap.get("nr_rachunku_dostawcy");
    			// The value stored under seria_faktury is passed to completeInvoiceSeries as
    			// correctiveInvoice and compared with Tak there. Unless that helper skips its
    			// work, it then replaces seria_faktury with the computed series.
    			correctiveInvoice = (String) processContextMap.get("seria_faktury");
    			relatedInvoice = (String) processContextMap.get("faktura_odniesienia");
    			
    			//Uzupełnienie <Seria faktury>
    			completeInvoiceSeries(sess, currentAction, correctiveInvoice, companySymbol,
    					supplierId, relatedInvoice, activityContextMap, processContextMap);
    			
    			// These values are read only after completeInvoiceSeries, so invoiceSeries holds
    			// the computed FZ, KZ or KZZ value. The amounts are cast to Double, and a missing
    			// amount stays null until it is unboxed in areGrossNetAmountConsistent.
    			invoiceNumber = (String) processContextMap.get("nr_wlasny_dokumentu");
    			invoiceSeries = (String) processContextMap.get("seria_faktury");
    			grossAmount = (Double) processContextMap.get("kwota_brutto");
    			netAmount = (Double) processContextMap.get("kwota_netto");
    			vatAmount = (Double) processContextMap.get("kwota_podatku_vat");
    			acceptancePath_Department = (String) processContextMap.get("sciezka_akceptacjidzial");
    			requiredCorrectiveNoteRegisteringPerson = (String) processContextMap.get("wym_n_koryg_rej");
    			vatRate = (String) processContextMap.get("stawka_podatku_vat");
    			//Uzupełnienie ścieżki akceptacji
    			completeAcceptancePath(currentAction, companySymbol, acceptancePath_Department, activityContextMap, processContextMap);
    			
    			//Uzupełnienie danych dostawcy
    			completeSupplierDetails(sess, currentAction, companySymbol, supplierNip, supplierId, activityContextMap, processContextMap);
    			
    			//Uzupełnienie <Wymagana nota korygująca (Rejestrujący)>
    			completeRequiredCorrectiveNoteRegisteringPerson(currentAction, requiredCorrectiveNoteRegisteringPerson, activityContextMap, processContextMap);
    			
    			//Uzupełnienie <Kod podatku VAT>
    			completeVatCode(currentAction, vatRate, activityContextMap, processContextMap);
    			
    			// gr_dostawcow is read only after completeSupplierDetails, because that helper can
    			// set it from the supplier lookup. completeInvoiceType needs it non-null, since a
    			// null group throws in equalsIgnoreCase.
    			suppliersGroup = (String) processContextMap.get("gr_dostawcow");
    			//Uzupełnienie <Typ faktury>
    			completeInvoiceType(suppliersGroup, activityContextMap, processContextMap);
    			
    			// The validation chain runs only when every required variable is filled. Otherwise
    			// the comment lists the blank ones and Action stays at the default.
    			commentText = checkVariables(processContextMap);
    			if(StringUtils.isBlank(commentText)) {
    				// A supplier found in the banned map stops the verification, and the map's
    				// value for that supplier becomes the comment text.
    				Map<String, String> bannedSuppliers = ClientUtils.getBannedSuppliers();
    				if(bannedSuppliers.containsKey(supplierId)) {
    					commentText = bannedSuppliers.get(supplierId);
    				} else {
    					// The checks run in this fixed order, and the first one that fails sets
    					// its own message, so later checks are never queried. For example, an
    					// account that exists for the supplier but is not under the default
    					// payment method stops at the third check, and the invoice number is never
    					// looked up.
    					if(isSupplierUnique(sess, companySymbol, supplierNip, supplierId)) {
    						if(isAccountCorrect(sess, companySymbol, supplierId, supplierAccount)) {
    							if(isAccountAssignedToDefaultPaymentMethod(sess, companySymbol, supplierAccount)) {
    		    					if(isInvoiceNumberUnique(sqlFinder, sess, companySymbol, supplierId, invoiceSeries, invoiceNumber, processId)) {
    		    						if(areGrossNetAmountConsistent(grossAmount, netAmount, vatAmount)) {
    		    							if(doesAcceptancePathExist(companySymbol, acceptancePath_Department, processContextMap)) {
    		    								if(doesCurrencyExistInIfs(sess, companySymbol, currency)) {
    		    									if(doesRelatedInvoiceExistsInIfs(sess, companySymbol, supplierId, relatedInvoice)) {
    		    										// On success, a non-blank dyspozytor routes to
    		    										// rozdysponowanie_faktur and keeps the default
    		    										// status. Otherwise the invoice goes to
    		    										// opis_merytoryczny and the status becomes
    		    										// Zarejestrowana.
    		    										String dispatcher = (String) processContextMap.get("dyspozytor");
	    		    									if(!StringUtils.isBlank(dispatcher)) {
	    		    										action = "rozdysponowanie_faktur";
	    		    									} else {
	    		    										action = "opis_merytoryczny";
	    		    										status = "Zarejestrowana";
	    		    									}
    		    									} else {
    		    										// The placeholders are filled with String.replace,
    		    										// using the same values that were passed to the
    		    										// failed query.
    		    										commentText = "Dla spółki o symbolu: <SYMBOL_SPOLKI>, dla dostawcy id: <ID_DOSTAWCY> nie występuje w IFS faktura odniesienia o numerze: <FAKTURA_ODNIESIENIA>.";
    		    										commentText = commentText.replace("<SYMBOL_SPOLKI>", companySymbol)
						    											.replace("<ID_DOSTAWCY>", supplierId)
						    											.replace("<FAKTURA_ODNIESIENIA>", relatedInvoice);
    		    									}
    		    								} else {
    		    									commentText = "Brak waluty w IFS.";
    		    								}
    		    							} else {
    		    								commentText = "Brak ścieżki akceptacji dla <SCIEZKA_AKCEPTACJI_DZIAL>.";
				    							commentText = commentText.replace("<SCIEZKA_AKCEPTACJI_DZIAL>", acceptancePath_Department);
    		    							}
    		    						} else {
    		    							commentText = "Niezgodność wartościowa faktury.";
    		    						}
    		    					} else {
    		    						commentText = "Nr faktury <NR_FAKTURY> istnieje już dla dostawcy <ID_DOSTAWCY>, id serii <SERIA_FAKTURY> w firmie <SYMBOL_SPOLKI>.";
    			    					commentText = commentText.replace("<NR_FAKTURY>", invoiceNumber)
    			    											.replace("<ID_DOSTAWCY>", supplierId)
    			    											.replace("<SERIA_FAKTURY>", invoiceSeries)
    			    											.replace("<SYMBOL_SPOLKI>", companySymbol);
    		    					}
    							} else {
    								commentText = "Podany numer rachunku bankowego istnieje w IFS, ale nie jest przypisany do domyślnej metody płatności dostawcy.";
    							}
    						} else {
    							commentText = "Brak w IFS podanego numeru rachunku dla Dostawcy.";
    		    			}
    					} else {
    						commentText = "Dla podanego NIP istnieje więcej niż 1 dostawca.";
    					}	
    				}
    			}
    		} else {
        		log.error("Problem w pobraniem mapy kontekstowej zadania lub procesu (null lub size == 0).");
        	}
    		
    	} catch(Exception e) {
    		// Only an active transaction is rolled back. The commit in finally then sees
    		// wasRolledBack and does not run.
    		if(tx != null && tx.isActive()) {
    			tx.rollback();
    		}
    		// Any exception, including InvoiceVerificationException from the helpers, becomes the
    		// comment with its message appended. A null message therefore reads as null in the
    		// text.
    		commentText = "Wystąpił błąd podczas weryfikacji danych z faktury. Komunikat błędu: " + e.getMessage() + ".";
    		log.error(e.getMessage(),e);
    	} finally {
    		// A failure while posting the comment is only logged, so Action and status are still
    		// saved below.
    		if(!StringUtils.isBlank(commentText)) {
    			try {
    				ClientUtils.addComment(processId, activityId, commentText);
    			} catch (Exception e) {
    				log.error(e.getMessage(), e);
    			}
    		}
			
			// Action and status go into both maps so the activity and the process agree. Both save
			// calls share one try block, so if the activity save throws, the process map is not
			// saved either.
			if(activityContextMap != null && processContextMap != null) {
				log.debug("Ustawianie Action na: " + action);
				activityContextMap.put("Action", action);
				processContextMap.put("Action", action);
				activityContextMap.put("status", status);
				processContextMap.put("status", status);
				
				log.debug("Zapis mapy kontekstowej zadania i procesu.");
				try {
					SharkClientFunctions.setActivityContextMap(st, processId, activityId, activityContextMap);
					SharkClientFunctions.setProcessContextMap(st, processId, processContextMap);
				} catch (Exception e) {
					log.error(e.getMessage(),e);
				}
				log.debug("Zapis mapy kontenkstowej powiódł się.");
			}
			
			// The commit runs after the maps are saved, and it also runs on the failure path when
			// no exception occurred, so whatever was done through the session is kept.
			if(tx != null && !tx.wasCommitted() && !tx.wasRolledBack()) {
				tx.commit();
			}
			// The session is closed last, after the commit or rollback, whichever path was taken.
			if(sess != null && sess.isOpen()) {
				sess.close();
			}
    	}
	}

	/**
	 * Uzupełnienie <Data kursu CIT>, <Data kursu VAT>, <Kurs CIT>, <Kurs VAT>
	 * @param saleDate
	 * @param companySymbol
	 * @param currency
	 * @param processContextMap
	 * @throws ParseException
	 * @throws InvoiceVerificationException 
	 */
	private static void completeCitVatDateAndExchangeRates(String saleDate, String companySymbol,
			String currency, Map<String, Object> processContextMap) throws ParseException, InvoiceVerificationException {
		log.debug("Ustawienie zmiennej data PK.");
		// data_pk copies the raw sale-date string before parsing, so it is stored and later saved
		// by execute even when parsing then fails.
		processContextMap.put("data_pk", saleDate);
		
		log.debug("Ustawianie zmiennych data_kursu_cit, data_kursu_vat, kurs_cit, kurs_vat.");
		log.debug("data_sprzedazy=" + saleDate + ", symbol_spolki=" + companySymbol + ", waluta=" + currency);
		
		//Data kursów to dzień poprzedzający datę sprzedaży.
		Date saleDateVal = ClientUtils.SDF.parse(saleDate);
		Calendar c = Calendar.getInstance();
		c.setTime(saleDateVal);
		// Rates are taken for the day before the sale. Calendar.add rolls across months and years,
		// so the first day of a month gives the last day of the previous month. The same date goes
		// into both the CIT and the VAT date variables.
		c.add(Calendar.DATE, -1);
		String exchangeRatesDate = ClientUtils.SDF.format(c.getTime());
		log.debug("Data kursów: " + exchangeRatesDate);
		
		processContextMap.put("data_kursu_cit", exchangeRatesDate);
		processContextMap.put("data_kursu_vat", exchangeRatesDate);
		
		log.debug("Ustawienie kursów.");
		Currency currencyDc = new Currency();
		Map<String, String> criteria = new HashMap<String, String>();
		criteria.put("symbol_spolki", companySymbol);
		criteria.put("data_kursu_vat", exchangeRatesDate);
		criteria.put("data_kursu_cit", exchangeRatesDate);
		criteria.put("GetDataChooserContentServlet_parameter_query", currency);
		// The Currency data chooser is queried with the company, both rate dates and the currency
		// as its free-text query parameter. Results are sorted by waluta, and the 0 to
		// Integer.MAX_VALUE range fetches all rows.
		List<Map<String, String>> exchangeRates = currencyDc.getDataChooserResult(0, Integer.MAX_VALUE, "waluta", "ASC", criteria, new HashMap<String, String>());
		log.debug("Liczba wyników: " + exchangeRates.size());
		// Rates are written only when exactly one row matches. Zero or several matches leave
		// kurs_cit and kurs_vat as they were, without any failure.
		if(exchangeRates != null && exchangeRates.size() == 1) {
			// Decimal commas are turned into dots before Double.valueOf, so 4,2735 becomes 4.2735.
			String citExchangeRate = exchangeRates.get(0).get("kurs_cit").replace(",", ".");
			String vatExchangeRate = exchangeRates.get(0).get("kurs_vat").replace(",", ".");
			log.debug("kurs_cit=" + citExchangeRate + ", kurs_vat=" + vatExchangeRate);
			
			processContextMap.put("kurs_cit", Double.valueOf(citExchangeRate));
			processContextMap.put("kurs_vat", Double.valueOf(vatExchangeRate));
		}
	}

	/**
	 * Uzupełnienie <Typ dokumentu>, <Symbol spółki>, <Nazwa spółki>.
	 * Generowanie kodu kreskowego, gdy pusty kod kreskowy.
	 * 
	 * @param currentAction
	 * @param documentType
	 * @param barcode
	 * @param activityId
	 * @param processId
	 * @param activityContextMap
	 * @param processContextMap
	 * @throws InvoiceVerificationException
	 */
	private static void electronicInvoiceTaskAndSetCompanyNameDocumentType(
			String currentAction, String documentType, String barcode, String activityId, String processId,
			Map<String, Object> activityContextMap, Map<String, Object> processContextMap) 
				throws InvoiceVerificationException {
		String companySymbol = null;
		String companyName = null;
		
		log.debug("Uzupełnienie <Typ dokumentu>, <Symbol spółki>, <Nazwa spółki>.");
		if(!currentAction.equalsIgnoreCase("przekaz_do_opisu_merytorycznego")) {
			log.debug("barcode=" + barcode);
			// For an electronic invoice the company symbol is not in a barcode. It is traced from
			// the attached file back to the configuration for the address the e-mail was sent to.
			if(StringUtils.isBlank(barcode)) {
				log.debug("Kod kreskowy pusty - faktura elektroniczna.");
				documentType = "Elektroniczna";
				
				DocumentFinder df = FinderFactory.getDocumentFinder();
				DocumentClassService dcs = ServiceFactory.getDocumentClassService();
				// Each lookup in this chain throws InvoiceVerificationException when its result is
				// missing, so the first broken link names itself in the task comment that execute
				// posts.
				DocumentClass invoicesClass = dcs.getDocumentClass(INCVOICES_DOCCLASS, new String[]{"indexes"});
				
				if (invoicesClass == null) {
					throw new InvoiceVerificationException("Problem z pobraniem klasy dokumentów: " + INCVOICES_DOCCLASS + " - null.");
				}
				
				log.debug("Pobranie dokumentu z klasy: " + INCVOICES_DOCCLASS);
				// The invoice is the first document attached to the activity, and the code reads
				// no other attached document.
				List<WfDocument> attachedDocuments = df.getDocumentsFromActivity(processId, activityId);
				if(attachedDocuments == null || attachedDocuments.size() == 0) {
					throw new InvoiceVerificationException("Lista dokumentów podłączonych do procesu jest pusta.");
				}
				
				WfDocument invoice = attachedDocuments.get(0);
				if(invoice == null) {
					throw new InvoiceVerificationException("Problem z pobraniem dokumentu faktury podłączonej do procesu.");
				}
				log.debug("Pobranie dokumentu powiodło się.");
				
				log.debug("Pobranie indeksu: Nazwa pliku");
				// The value of the invoice's Nazwa pliku index is the key that joins it to its
				// record in the e-mail attachments class.
				IndexInfo documentIdIndex = invoice.getIndexByName("Nazwa pliku");
				if(documentIdIndex == null) {
					throw new InvoiceVerificationException("Indeks Nazwa pliku nie istnieje w klasie: " + INCVOICES_DOCCLASS);
				}
				
				String documentId = (String) invoice.getIndexValue(documentIdIndex.getId());
				log.debug("Pobranie indeksu powiodło się: " + documentId);
				
				
				log.debug("Pobranie dokumentu z klasy: " + EMAIL_ATTACHMENTS_DOCCLASS + " po identyfikatorze dokumentu.");
				DocumentClass emailAttachmentsClass = dcs.getDocumentClass(EMAIL_ATTACHMENTS_DOCCLASS, new String[]{"indexes"});
				if (emailAttachmentsClass == null) {
					throw new InvoiceVerificationException("Problem z pobraniem klasy dokumentów " + EMAIL_ATTACHMENTS_DOCCLASS + " - null.");
				}
				
				Set<DocumentClassIndex> emailAttachmentsIndexes = emailAttachmentsClass.getIndexes();
				if (emailAttachmentsIndexes == null || emailAttachmentsIndexes.size() == 0) {
					throw new InvoiceVerificationException("Problem z pobraniem indeksów dla  klasy dokumentów: " + EMAIL_ATTACHMENTS_DOCCLASS + " - null/puste.");
				}
				DocumentClassIndex documentIdentifierIndex = null;
				// Indexes are matched by name ignoring case, and the loop stops at the first match
				// in the class's index set.
				for (DocumentClassIndex dci : emailAttachmentsIndexes) {
					if (dci.getName().equalsIgnoreCase("Nazwa pliku")) {
						documentIdentifierIndex = dci;
						break;
					}
				}
				
				if (documentIdentifierIndex == null) {
					throw new InvoiceVerificationException("Problem z pobraniem indeksu Nazwa pliku" + 
							" dla klasy dokumentów " + EMAIL_ATTACHMENTS_DOCCLASS + " - null/pusty.");
				}
				
				List<IndexFilter> indexFilters = new ArrayList<IndexFilter>();
				// An equality filter on the attachment class's Nazwa pliku index. findOneByIndexes
				// returns one attachment document, or null, which throws below.
				indexFilters.add(new SimpleIndexFilter(documentIdentifierIndex.getId(), documentId, FilterOperator.EQ));
				
				WfDocument emailAttachment = df.findOneByIndexes(emailAttachmentsClass.getId(), indexFilters);
				if (emailAttachment == null) {
					throw new InvoiceVerificationException("Problem z pobraniem dokumentu z klasy: " + EMAIL_ATTACHMENTS_DOCCLASS + " po identyfikatorze dokumentu: " + documentId);
				}
				log.debug("Pobranie dokumentu po indentyfikatorze powiodło się.");
				
				log.debug("Pobranie indeksu: " + EMAIL_ID_INDEX_NAME);
				IndexInfo emailIdIndexEmailAttachments = emailAttachment.getIndexByName(EMAIL_ID_INDEX_NAME);
				// The message id read here links the attachment to its parent document in the
				// e-mail invoice class, found by an equality filter on that class's id index.
				String emailId = (String) emailAttachment.getIndexValue(emailIdIndexEmailAttachments.getId());
				if(StringUtils.isBlank(emailId)) {
					throw new InvoiceVerificationException("Problem z pobraniem indeksu: " + EMAIL_ID_INDEX_NAME);
				}
				log.debug("Pobranie indeksu powiodło się" + EMAIL_ID_INDEX_NAME + ": " + emailId);
				
				log.debug("Pobranie dokumentu z klasy " + EMAIL_INVOICE_DOCCLASS + " po id wiadomości email.");
				DocumentClass emailInvoicesClass = dcs.getDocumentClass(EMAIL_INVOICE_DOCCLASS, new String[]{"indexes"});
				if (emailInvoicesClass == null) {
					throw new InvoiceVerificationException("Problem z pobraniem klasy dokumentów " + EMAIL_INVOICE_DOCCLASS + " - null.");
				}
				
				Set<DocumentClassIndex> emailInvoiceIndexes = emailInvoicesClass.getIndexes();
				if (emailInvoiceIndexes == null || emailInvoiceIndexes.size() == 0) {
					throw new InvoiceVerificationException("Problem z pobraniem indeksów dla  klasy dokumentów " + EMAIL_INVOICE_DOCCLASS + " - null/puste.");
				}
				DocumentClassIndex emailIdIndex = null;
				for (DocumentClassIndex dci : emailInvoiceIndexes) {
					if (dci.getName().equalsIgnoreCase(EMAIL_ID_INDEX_NAME)) {
						emailIdIndex = dci;
						break;
					}
				}
				
				if (emailIdIndex == null) {
					throw new InvoiceVerificationException("Problem z pobraniem indeksu " + EMAIL_ID_INDEX_NAME + 
							" dla klasy dokumentów " + EMAIL_INVOICE_DOCCLASS + " - null/pusty.");
				}
				
				indexFilters = new ArrayList<IndexFilter>();
				indexFilters.add(new SimpleIndexFilter(emailIdIndex.getId(), emailId, FilterOperator.EQ));
				
				WfDocument email = df.findOneByIndexes(emailInvoicesClass.getId(), indexFilters);
				if (email == null) {
					throw new InvoiceVerificationException("Problem z pobraniem dokumentu z klasy: " + EMAIL_INVOICE_DOCCLASS + " po id wiadomości email: " + emailId);
				}
				
				log.debug("Dodanie dokumentu z wiadomością email faktury do procesu.");
				DocumentService ds = ServiceFactory.getDocumentService();
				// The e-mail document is attached to the process as user admin before the
				// remaining lookups, so if a later step throws, the attach call has already been
				// made.
				ds.attachDocumentToProcess(email, "admin", processId, activityId);
				log.debug("Dodanie powiodło się.");
				
				log.debug("Pobranie adres mailowego.");
				// The recipient address is read from the attachment record, not from the e-mail
				// document, and it selects the configuration row that gives the company symbol.
				IndexInfo emailAddressIndex = emailAttachment.getIndexByName(EMAIL_ADDRESS_INDEX_NAME);
				if (emailAddressIndex == null) {
					throw new InvoiceVerificationException("Problem z pobraniem indeksu: " + EMAIL_ADDRESS_INDEX_NAME + " dla klasy: " + 
							EMAIL_ATTACHMENTS_DOCCLASS + "- null/pusty.");
				}
				
				String emailAddress = (String) emailAttachment.getIndexValue(emailAddressIndex.getId());
				if (StringUtils.isBlank(emailAddress)) {
					throw new InvoiceVerificationException("Problem z pobraniem adresu mailowego skrzynki odbiorczej - null/pusty.");
				}
				
				Record electronicInvoiceConf = getEfakturaConfByEmailAddress(emailAddress);
				if (electronicInvoiceConf == null) {
					throw new InvoiceVerificationException("Problem z pobraniem konfiguracji eFaktura dla adresu mailowego: " + emailAddress);
				}
				
				companySymbol = (String)electronicInvoiceConf.getValue("symbol_spolki");
				if(companySymbol == null) {
					throw new InvoiceVerificationException("Symbol spółki pobrany z konfiguracji jest pusty.");
				}
				
				// The barcode is the company symbol, then the current year, then the value from
				// the per-year sequence pm_electronic_invoice_barcode_seq_ followed by the year,
				// padded to five digits, then E. Symbol AB with sequence value 42 gives AB, the
				// year, 00042 and E joined. A value of 123456 prints all six digits.
				int year = Calendar.getInstance().get(Calendar.YEAR);
				long sequencerValue = SequenceUtils.nextValue("pm_electronic_invoice_barcode_seq_" + year);
				
				DecimalFormat decFormat = new DecimalFormat("00000");
						
				barcode = companySymbol + Calendar.getInstance().get(Calendar.YEAR) + 
						decFormat.format(sequencerValue) + "E";
				log.debug("Wygenerowany kod kreskowy: " + barcode);
				processContextMap.put("nr_kodu_kreskowego", barcode);
				
				// A company name is required only on this branch, and a blank name throws.
				companyName = getCompanyName(companySymbol);
				if (StringUtils.isBlank(companyName)) {
					throw new InvoiceVerificationException("Problem z pobraniem nazwy spółki dla symbolu: " + companySymbol);
				}
			} else {
				log.debug("Kod kreskowy: " + barcode + " - faktura papierowa.");
				documentType = "Papierowa";
				//Jeśli kod kreskowy jest niepusty, pobierz symbol z kodu kreskowego.
				if(barcode.length() < 2) {
					throw new InvoiceVerificationException("Kod kreskowy został przekazany z IFS, "
							+ "ale jego długość nie pozwala pobrać symbolu spółki.");
				}
				// A paper invoice carries the company symbol in the first two characters of its
				// barcode, so barcode AB0012345 gives AB.
				companySymbol = barcode.substring(0, 2);
			}

			log.debug("typ_dokumentu=" + documentType);
			log.debug("symbol_spolki=" + companySymbol);
			log.debug("nazwa_spolki=" + companyName);
			
			// Values are written only when non-blank, so a missing symbol does not overwrite what
			// the maps already hold.
			if(!StringUtils.isBlank(documentType)) {
				activityContextMap.put("typ_dokumentu", documentType);
				processContextMap.put("typ_dokumentu", documentType);
			}
			if(!StringUtils.isBlank(companySymbol)) {
				activityContextMap.put("symbol_spolki", companySymbol);
				processContextMap.put("symbol_spolki", companySymbol);
				if(!StringUtils.isBlank(companyName)){
					activityContextMap.put("nazwa_spolki", companyName);
				}
				// nazwa_spolki goes into the activity map only when non-blank, but the process map
				// always receives companyName, which stays null on the paper branch.
				processContextMap.put("nazwa_spolki", companyName);
			}
		} else {
			log.debug("Kolejna weryfikacja danych z faktury - pomijamy ustawianie.");
		}
	}

	/**
	 * Uzupełnienie <Seria faktury>
	 * 
	 * @param sess
	 * @param currentAction
	 * @param correctiveInvoice
	 * @param companySymbol
	 * @param supplierId
	 * @param relatedInvoice
	 * @param activityContextMap
	 * @param processContextMap
	 */
	private static void completeInvoiceSeries(Session sess, String currentAction, String correctiveInvoice,
			String companySymbol, String supplierId, String relatedInvoice,
			Map<String, Object> activityContextMap, Map<String, Object> processContextMap)
	{
		String invoiceSeries = null;
		log.debug("Uzupełnienie <Seria faktury>.");
		if(!currentAction.equalsIgnoreCase("przekaz_do_opisu_merytorycznego")) {
			log.debug("correctiveInvoice=" + correctiveInvoice + ", companySymbol=" + companySymbol + ", supplierId=" + supplierId + ", relatedInvoice=" + relatedInvoice);
			// Any value other than Tak (ignoring case) gives series FZ. For Tak, the
			// paid-reference query is asked about the related invoice: any row gives KZZ and no
			// rows give KZ. A null incoming value throws at this comparison.
			if(!correctiveInvoice.equalsIgnoreCase("Tak")) {
				log.debug("faktura_korygujaca!=Tak");
				invoiceSeries = "FZ";
			} else {
				log.debug("faktura_korygujaca=Tak");
				List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
				ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
				ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
				ifsQueryParams.add(new ClientQueryParam("faktura_odniesienia", relatedInvoice));
				
				List<String> mappings = new ArrayList<String>();
				// An empty mappings list is passed because only the row count matters here.
				List<Map<String, String>> results = ClientUtils.getIfsQueryResults(sess, "PF - Faktura odniesienia zapłacona", ifsQueryParams, mappings);
				boolean isRelatedInvoicePaid = false;
				if(results != null && results.size() > 0) {
					isRelatedInvoicePaid = true;
				}
				
				if(!isRelatedInvoicePaid) {
					invoiceSeries = "KZ";
				} else {
					invoiceSeries = "KZZ";
				}
			}
			
			log.debug("seria_faktur=" + invoiceSeries);
			
			// invoiceSeries is set to FZ, KZ or KZZ on every path of this branch, so this check
			// always passes here.
			if(!StringUtils.isBlank(invoiceSeries)) {
				activityContextMap.put("seria_faktury", invoiceSeries);
				processContextMap.put("seria_faktury", invoiceSeries);
			}
		} else {
			log.debug("Kolejna weryfikacja danych z faktury - pomijamy ustawianie.");
		}
	}

	/**
	 * Sprawdzenie czy dla wskazanego dostawcy istnieje w IFS faktura odniesienia.
	 * @param sess
	 * @param companySymbol
	 * @param supplierId
	 * @param relatedInvoice
	 * @return true/false
	 */
	private static boolean doesRelatedInvoiceExistsInIfs(Session sess, String companySymbol,
			String supplierId, String relatedInvoice) {
		log.debug("Sprawdzanie dla spółki o symbolu: " + companySymbol + ", dla dostawcy o id: " + supplierId + " istnieje faktura odniesienia o numerze: "
				+ relatedInvoice);
		List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
		ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
		ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
		ifsQueryParams.add(new ClientQueryParam("faktura_odniesienia", relatedInvoice));
		
		List<String> mappings = new ArrayList<String>();
		// This is the last check in execute, so it runs for every invoice that gets that far,
		// whatever its series. At least one row counts as existing.
		List<Map<String, String>> results = ClientUtils.getIfsQueryResults(sess, "PF - Faktura odniesienia istnieje w IFS", ifsQueryParams, mappings);
		if(results != null && results.size() > 0) {
			log.debug("Faktura odniesienia istnieje w IFS.");
			return true;
		} else {
			log.debug("Faktura odniesienia nie istnieje w IFS.");
			return false;
		}
	}

	/**
	 * Sprawdzenie czy zmienne niezbędne do warunków nie są puste.
	 * @param processContextMap
	 * @return commentBuilder
	 */
	private static String checkVariables(Map<String, Object> processContextMap) {
		String variableValue = null;
		StringBuilder commentBuilder = new StringBuilder();
		log.debug("Sprawdzenie czy zmienne niezbędne do sprawdzenia warunków są puste.");
		// Each value is cast to String. A blank variable (null, empty or whitespace only) adds its
		// display name, which is fetched by id through getVarNameById.
		for(String variableId : VARIABLES_TO_VALIDATE_IDS) {
			variableValue = (String) processContextMap.get(variableId);
			if(StringUtils.isBlank(variableValue)) {
				// Names are joined with >, < so that the wrapping added later gives < A >, < B >.
				if(commentBuilder.length() > 0) {
					commentBuilder.append(" >, < ");
				}
				commentBuilder.append(ClientUtils.getVarNameById("kopex", "proces_faktur", variableId));
			}
		}
		
		if(commentBuilder.length() > 0) {
			// Singular or plural wording is chosen by looking for a comma. One blank variable
			// gives Zmienna: < A > jest pusta., and two give Zmienne: < A >, < B > są puste.
			if(commentBuilder.indexOf(",") == -1) {
				commentBuilder.insert(0, "Zmienna: < ").append(" > jest pusta.");
			} else {
				commentBuilder.insert(0, "Zmienne: < ").append(" > są puste.");
			}
			commentBuilder.append(" Sprawdzenie warunków jest niemożliwe.");
		}
		
		return commentBuilder.toString();
	}

	/**
	 * Sprawdzanie unikalności dostawcy dla podanego NIP.
	 * @param sess
	 * @param companySymbol
	 * @param supplierNip
	 * @param supplierId
	 * @return true/false
	 */
	private static boolean isSupplierUnique(Session sess,
			String companySymbol, String supplierNip, String supplierId) {
		log.debug("Sprawdzanie czy dla podanego numeru NIP występuje więcej wpisów dla dostawcy: symbol_spolki=" + 
				companySymbol + " nip_dostawcy=" + supplierNip + ", id_dostawcy=" +
				supplierId);
		List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
		ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
		ifsQueryParams.add(new ClientQueryParam("nip_dostawcy", supplierNip));
		ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
		
		List<String> mappings = new ArrayList<String>();
		List<Map<String, String>> results = ClientUtils.getIfsQueryResults(sess, "PF - Unikalny dostawca", ifsQueryParams, mappings);
		// Exactly one row counts as unique. Both zero rows and several rows return false, and
		// execute reports either case with the more-than-one-supplier message.
		if(results != null && results.size() == 1) {
			log.debug("Dla dostawcy występuje tylko jeden wpis w IFS.");
			return true;
		} else {
			log.debug("Dla dostawcy występuje więcej wpisów w IFS.");
		}
		return false;
	}

	/**
	 * Sprawdzanie czy wybrane konto występuje dla dostawcy.
	 * @param sess
	 * @param companySymbol
	 * @param supplierId
	 * @param account
	 * @return true/false
	 */
	private static boolean isAccountCorrect(Session sess,
			String companySymbol, String supplierId, String account) {
		log.debug("Sprawdzanie występuje konto dla dostawcy w danej spółce, symbol_spolki=" + 
				companySymbol + ", id_dostawcy=" + supplierId + ", nr_rachunku_dostawcy=" +
				account);
		List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
		ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
		ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
		// Only plain spaces are stripped, so 12 3456 7890 becomes 1234567890. The payment-method
		// check applies the same normalisation.
		ifsQueryParams.add(new ClientQueryParam("nr_rachunku_dostawcy", account.replace(" ", "")));
		
		List<String> mappings = new ArrayList<String>();
		List<Map<String, String>> results = ClientUtils.getIfsQueryResults(sess, "PF - Unikalny numer rachunku dostawcy", ifsQueryParams, mappings);
		if(results != null && results.size() > 0) {
			log.debug("Nr konta występuje dla dostawcy w IFS.");
			return true;
		} else {
			log.debug("Brak danego nr konta dla dostawcy w IFS.");
		}
		return false;
	}

	/**
	 * Sprawdzenie czy podane konto jest przypisane do domyślnej metody płatności.
	 * @param sess
	 * @param companySymbol
	 * @param account
	 * @return true/false
	 * @throws InvoiceVerificationException
	 */
	private static boolean isAccountAssignedToDefaultPaymentMethod(Session sess,
			String companySymbol, String account) throws InvoiceVerificationException {
		// A company without a default payment way throws instead of returning false, so execute
		// posts the generic error comment carrying this message.
		String defaultPaymentWay = SupplierAccountNumber.getDefaultPaymentWay(companySymbol);
		
		if(StringUtils.isBlank(defaultPaymentWay)) {
			throw new InvoiceVerificationException("Brak domyślnej metody płatności dla spółki o symbolu:" + companySymbol);
		}
		
		log.debug("Sprawdzanie czy podane konto jest przypisane do domyślnej metody płatności: symbol_spolki=" + 
				companySymbol + ", metoda_platnosc=" + defaultPaymentWay + ", nr_rachunku_dostawcy=" +
				account);
		List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
		ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
		ifsQueryParams.add(new ClientQueryParam("metoda_platnosci", defaultPaymentWay));
		ifsQueryParams.add(new ClientQueryParam("nr_rachunku_dostawcy", account.replace(" ", "")));
		
		List<String> mappings = new ArrayList<String>();
		List<Map<String, String>> results = ClientUtils.getIfsQueryResults(sess,
				"PF - Nr rachunku przypisany do domyślnej metody płatności", ifsQueryParams, mappings);
		if(results != null && results.size() > 0) {
			log.debug("Nr konta jest przypisany do domyślnej metody płatności.");
			return true;
		} else {
			log.debug("Nr konta nie jest przypisany do domyślnej metody płatności.");
		}
		return false;
	}

	/**
	 * Sprawdzanie unikalności faktury.
	 * @param sqlFinder
	 * @param sess
	 * @param companySymbol
	 * @param supplierId
	 * @param invoiceSeries
	 * @param invoiceNumber 
	 * @param processId
	 * @return true/false
	 * @throws Exception 
	 */
	private static boolean isInvoiceNumberUnique(SQLFinder sqlFinder, Session sess,
			String companySymbol, String supplierId, String invoiceSeries, String invoiceNumber, 
			String processId) throws Exception {
		log.debug("Sprawdzanie czy dla spółki o symbolu: " + companySymbol + 
				", dla dostawcy: " + supplierId + ", istnieje już faktura z serii: " +
				invoiceSeries + ", o numerze: " + invoiceNumber + ".");
		
		log.debug("W systemie PlusWorkflow.");
		// A two-stage check. The first stage queries the workflow database with a stored query
		// fetched by name, filled through SQLBuilder with trimmed values plus the current process
		// id. The second stage runs the session query with untrimmed values. A row from either
		// stage means the number is already taken.
		String isInvoiceUniquePWQuery = ClientUtils.getQueryFromDB(sqlFinder, "PF - Unikalny nr faktury (PW)");
		SQLBuilder getQueryBuilder = new SQLBuilder(isInvoiceUniquePWQuery);
		getQueryBuilder.setParameter("symbol_spolki", companySymbol.trim());
		getQueryBuilder.setParameter("id_dostawcy", supplierId.trim());
		getQueryBuilder.setParameter("seria_faktury", invoiceSeries.trim());
		getQueryBuilder.setParameter("nr_wlasny_dokumentu", invoiceNumber.trim());
		getQueryBuilder.setParameter("process_id", processId);
		
		List<Map<String, Object>> pwQueryResults = sqlFinder.find(getQueryBuilder);
		log.debug("Liczba wyników zapytania: " + pwQueryResults.size());
		if(pwQueryResults != null && pwQueryResults.size() > 0) {
			return false;
		}
		
		log.debug("W systemie IFS.");
		List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
		ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
		ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
		ifsQueryParams.add(new ClientQueryParam("seria_faktury", invoiceSeries));
		ifsQueryParams.add(new ClientQueryParam("nr_wlasny_dokumentu", invoiceNumber));
		
		List<String> mappings = new ArrayList<String>();
		List<Map<String, String>> ifsQueryResults = ClientUtils.getIfsQueryResults(sess, "PF - Unikalny nr faktury (IFS)", ifsQueryParams, mappings);
		log.debug("Liczba wyników zapytania: " + ifsQueryResults.size());
		if(ifsQueryResults != null && ifsQueryResults.size() > 0) {
			return false;
		}
		return true;
	}

	/**
	 * Sprawdzenie zależności między kwotą netto, brutto i vat.
	 * @param grossAmount
	 * @param netAmount
	 * @param vatAmount
	 * @return
	 */
	private static boolean areGrossNetAmountConsistent(double grossAmount, double netAmount, double vatAmount) {
		log.debug("Sprawdzanie zależności między kwotą netto, vat i brutto.");
		log.debug("kwota_netto=" + netAmount + ", kwota_vat=" + vatAmount + ", kwota_brutto" + grossAmount);
		// Gross rounded to two places is compared with == against MathFunctions.add(net, vat, 2).
		// Assuming both round to two decimals, net 100.00, VAT 23.00 and gross 123.00 match, while
		// a gross of 123.01 fails.
		return MathFunctions.round(grossAmount, 2) == MathFunctions.add(netAmount, vatAmount, 2); 
	}

	/**
	 * Sprawdzenie czy istnieje ścieżka akceptacji.
	 * @param companySymbol
	 * @param acceptancePath_Department
	 * @param processContextMap
	 * @return true/false
	 */
	private static boolean doesAcceptancePathExist(String companySymbol,
			String acceptancePath_Department, Map<String, Object> processContextMap) {
		log.debug("Sprawdzanie czy w tabeli zewnętrzenej dla spółki: " + companySymbol + " istnieje" + 
				" ścieżka akceptacji: " + acceptancePath_Department);
		
		Map<String, String> criteria = new HashMap<String, String>();
		criteria.put("symbol_spolki", companySymbol);
		criteria.put("GetDataChooserContentServlet_parameter_query", acceptancePath_Department);
		AcceptancePath_Department acceptancePathDepartmentDC = new AcceptancePath_Department();
		// This is the same data-chooser query as in completeAcceptancePath, and any returned row
		// counts as an existing path.
		List<Map<String, String>> acceptancePaths = acceptancePathDepartmentDC.getDataChooserResult(0, Integer.MAX_VALUE, "sciezka_akceptacjidzial", "ASC", criteria, new HashMap<String, String>());
		if(acceptancePaths != null && acceptancePaths.size() > 0) {
			log.debug("Ścieżka akceptacji istnieje.");
			return true;
		}
		return false;
	}

	/**
	 * Sprawdzenie czy podana waluta istnieje w IFS.
	 * @param sess
	 * @param companySymbol
	 * @param currency
	 * @return true/false
	 */
	private static boolean doesCurrencyExistInIfs(Session sess,
			String companySymbol, String currency) {
		log.debug("Sprawdzanie czy istnieje waluta w IFS.");
		List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
		ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
		// The currency is lower-cased before the query, so EUR is sent as eur. It cannot be null
		// here, because waluta is one of the required variables checked earlier.
		ifsQueryParams.add(new ClientQueryParam("waluta", currency.toLowerCase()));
		
		List<String> mappings = new ArrayList<String>();
		List<Map<String, String>> ifsQueryResults = ClientUtils.getIfsQueryResults(sess, "PF - Waluta istnieje w IFS", ifsQueryParams, mappings);
		if(ifsQueryResults != null && ifsQueryResults.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Uzupełnienie
	 * nazwa_dostawcy, adres_dostawcy, gr_dostawcow.
	 * @param sess
	 * @param currentAction
	 * @param companySymbol
	 * @param supplierNip
	 * @param supplierId
	 * @param activityContextMap
	 * @param processContextMap
	 */
	private static void completeSupplierDetails(Session sess, String currentAction, 
			String companySymbol, String supplierNip, 
			String supplierId, Map<String, Object> activityContextMap, Map<String, Object> processContextMap) {
		log.debug("Uzupełnienie danych dostawcy.");
		log.debug("supplierId=" + supplierId);
		if(!currentAction.equalsIgnoreCase("przekaz_do_opisu_merytorycznego")) {
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			ifsQueryParams.add(new ClientQueryParam("nip_dostawcy", supplierNip));
			ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
			
			List<String> mappings = new ArrayList<String>();
			// The mappings name the result columns to read. Only the first row is used, and each
			// column is copied into both maps under the same name only when non-blank, so existing
			// values survive blank columns.
			mappings.add("nazwa_dostawcy");
			mappings.add("adres_dostawcy");
			mappings.add("gr_dostawcow");
			List<Map<String, String>> ifsQueryResults = ClientUtils.getIfsQueryResults(sess, "PF - Dane dostawcy", ifsQueryParams, mappings);
			if(ifsQueryResults != null && ifsQueryResults.size() > 0) {
				Map<String, String> ifsQueryResult = ifsQueryResults.get(0);
				for(String mapping : mappings) {
					String val = ifsQueryResult.get(mapping);
					log.debug(mapping + "=" + val);
	    			if(!StringUtils.isBlank(val)) {
	    				activityContextMap.put(mapping, val);
	    				processContextMap.put(mapping, val);
	    			}
				}
			}
		} else {
			log.debug("Kolejna weryfikacja danych z faktury - pomijamy uzupełnianie.");
		}
	}

	/**
	 * Uzupełnienie
	 * ścieżki akceptacji
	 * pełen komplet danych na podstawie zaznaczonej "sciezka_akceptacjidzial",
	 * z wyłączeniem zmiennej "sciezka_akceptacjidzial".
	 * @param currentAction
	 * @param companySymbol
	 * @param acceptancePath_Department
	 * @param activityContextMap
	 * @param processContextMap
	 */
	private static void completeAcceptancePath(String currentAction, 
			String companySymbol, String acceptancePath_Department, 
			Map<String, Object> activityContextMap, Map<String, Object> processContextMap) {
		log.debug("Uzupełnienie ścieżki akceptacji.");
		log.debug("acceptancePath_Department=" + acceptancePath_Department);
		if(!currentAction.equalsIgnoreCase("przekaz_do_opisu_merytorycznego")) {
			Map<String, String> criteria = new HashMap<String, String>();
			criteria.put("symbol_spolki", companySymbol);
			criteria.put("GetDataChooserContentServlet_parameter_query", acceptancePath_Department);
			AcceptancePath_Department acceptancePathDepartmentDC = new AcceptancePath_Department();
			List<Map<String, String>> acceptancePaths = acceptancePathDepartmentDC.getDataChooserResult(0, Integer.MAX_VALUE, "sciezka_akceptacjidzial", "ASC", criteria, new HashMap<String, String>());

			if(acceptancePaths != null && acceptancePaths.size() > 0) {
				Map<String, String> acceptancePath = acceptancePaths.get(0);
				
				// Every column of the first matching path except sciezka_akceptacjidzial is copied
				// into both maps, and blank columns are skipped.
				for(String key : acceptancePath.keySet()) {
					//Pomijamy zmienną
		    		if(key.equalsIgnoreCase("sciezka_akceptacjidzial")) {
		    			continue;
		    		}
		    		
					String columnVal = acceptancePath.get(key);
		    		// Two column names are rewritten to the variable ids stored in the maps:
		    		// akceptujacy_do_ksiegowania becomes akceptujacy_do_ksiegowa, and
		    		// osoba_merytoryczna_login becomes osoba_merytoryczna_logi.
		    		if(key.equalsIgnoreCase("akceptujacy_do_ksiegowania")) {
		    			key = "akceptujacy_do_ksiegowa";
		    		}
		    		if(key.equalsIgnoreCase("osoba_merytoryczna_login")) {
		    			key = "osoba_merytoryczna_logi";
		    		}
		    		
		    		log.debug(key + "=" + columnVal);
	    			if(!StringUtils.isBlank(columnVal)) {
	    				activityContextMap.put(key, columnVal);
	    				processContextMap.put(key, columnVal);
	    			}
		    	}
			}
		} else {
			log.debug("Kolejna weryfikacja danych z faktury - pomijamy uzupełnianie.");
		}
	}

	/**
	 * Uzupełnienie <Wymagana nota korygująca (Rejestrujący)>
	 * 
	 * @param currentAction
	 * @param requiredCorrectiveNoteRegisteringPersonFromReadSoft
	 * @param activityContextMap
	 * @param processContextMap
	 */
	private static void completeRequiredCorrectiveNoteRegisteringPerson(
			String currentAction, String requiredCorrectiveNoteRegisteringPersonFromReadSoft, Map<String, Object> activityContextMap,
			Map<String, Object> processContextMap) {
		String requiredCorrectiveNoteRegisteringPerson = null;
		
		log.debug("Uzupełnienie <Wymagana nota korygująca (Rejestrujący)>.");
		if(!currentAction.equalsIgnoreCase("przekaz_do_opisu_merytorycznego")) {
			log.debug("requiredCorrectiveNoteRegisteringPersonFromReadSoft=" + requiredCorrectiveNoteRegisteringPersonFromReadSoft);
			// T becomes Tak and N becomes Nie, ignoring case. Any other value, including an
			// already converted Tak or Nie, leaves wym_n_koryg_rej as it is, and checkVariables
			// still sees it as filled. A null value throws here.
			if(requiredCorrectiveNoteRegisteringPersonFromReadSoft.equalsIgnoreCase("T")) {
				requiredCorrectiveNoteRegisteringPerson = "Tak";
			}
			
			if(requiredCorrectiveNoteRegisteringPersonFromReadSoft.equalsIgnoreCase("N")) {
				requiredCorrectiveNoteRegisteringPerson = "Nie";
			}
			
			log.debug("wym_n_koryg_rej=" + requiredCorrectiveNoteRegisteringPerson);
			
			if(!StringUtils.isBlank(requiredCorrectiveNoteRegisteringPerson)) {
				activityContextMap.put("wym_n_koryg_rej", requiredCorrectiveNoteRegisteringPerson);
				processContextMap.put("wym_n_koryg_rej", requiredCorrectiveNoteRegisteringPerson);
			}
		} else {
			log.debug("Kolejna weryfikacja danych z faktury - pomijamy uzupełnianie.");
		}
	}

	
	/**
	 * Uzupełnienie <Kod podatku VAT>.
	 * @param currentAction
	 * @param vatRate
	 * @param activityContextMap
	 * @param processContextMap
	 */
	private static void completeVatCode(String currentAction,
			String vatRate, Map<String, Object> activityContextMap,
			Map<String, Object> processContextMap) {
		log.debug("Uzupełnienie <Kod podatku VAT>.");
		if(!currentAction.equalsIgnoreCase("przekaz_do_opisu_merytorycznego")) {
			log.debug("kod_podatku_vat=" + vatRate);
			
			// The VAT rate string is copied unchanged into kod_podatku_vat when it is non-blank.
			if(!StringUtils.isBlank(vatRate)) {
				activityContextMap.put("kod_podatku_vat", vatRate);
				processContextMap.put("kod_podatku_vat", vatRate);
			}
		} else {
			log.debug("Kolejna weryfikacja danych z faktury - pomijamy uzupełnianie.");
		}
	}

	/**
	 * Uzupełnienie <Typ faktury>.
	 * @param suppliersGroup
	 * @param activityContextMap
	 * @param processContextMap
	 */
	private static void completeInvoiceType(String suppliersGroup,
			Map<String, Object> activityContextMap,
			Map<String, Object> processContextMap) {
		log.debug("Uzupełnienie <Typ faktury>.");
		log.debug("supplierGroup=" + suppliersGroup);
		// Unlike the other completion helpers, this one runs on every pass. An invoice is domestic
		// when the group equals PK in any case or starts with PK-, ZK or SK, case-sensitive: ZK01
		// gives Krajowa, while pk-01 and EX give Zagraniczna.
		String invoiceType = "Krajowa";
		//Jeśli grupa dostawcy to "PK" lub zaczyna się od "PK-", "ZK", "SK", to typ faktury jest krajowy.
		if(!suppliersGroup.equalsIgnoreCase("PK") && 
				!suppliersGroup.startsWith("PK-") && !suppliersGroup.startsWith("ZK") && !suppliersGroup.startsWith("SK")) {
			invoiceType = "Zagraniczna";
		}
		log.debug("typ_faktury=" + invoiceType);
		activityContextMap.put("typ_faktury", invoiceType);
		processContextMap.put("typ_faktury", invoiceType);
	}

	/**
	 * Checked exception for missing configuration, classes, indexes or documents in the helpers.
	 * execute catches it together with all other exceptions and posts its message as the task
	 * comment.
	 */
	private static class InvoiceVerificationException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public InvoiceVerificationException(String message) {
			super(message);
		}
	}
	
	/**
	 * Pobranie rekordu z tabeli z konfiguracjami dla eFaktury.
	 * 
	 * @param emailAddress
	 * @return
	 */
	public static Record getEfakturaConfByEmailAddress(String emailAddress) {
		Record result = null;
		
		log.debug("Pobranie konfiguracji eFaktura dla adres email: " + emailAddress);
		// Returns null when the table or a column is missing or when no row matches. If the
		// address appears in several rows, only the first returned row is used.
		if(ClientUtils.checkIfVTableAndVColumnsExists(ELECTRONIC_INVOICE_CONF_VTABLE, ELECTRONIC_INVOICE_CONF_VCOLUMNS)) {
			Map<String, String> conditions = new HashMap<String, String>();
			conditions.put("adres_email", emailAddress);
			
			List<Record> records = VRecord.getRecordsWhere(ELECTRONIC_INVOICE_CONF_VTABLE, conditions);
			if(records != null && records.size() > 0) {
				result = records.get(0);
			} else {
				log.error("Nie znaleziono rekordu w tabeli: " + ELECTRONIC_INVOICE_CONF_VTABLE + " gdzie adres_email=" + emailAddress);
			}
		} else {
			log.error("Brak tabeli: " + ELECTRONIC_INVOICE_CONF_VTABLE + " lub jednej z kolumn " + Arrays.asList(ELECTRONIC_INVOICE_CONF_VCOLUMNS).toString() + ".");
		}
		return result;
	}
	
	/**
	 * Pobranie nazwy spólki dla symbolu spólki z tabeli pf_spolki.
	 * 
	 * @param companySymbol
	 * @return
	 */
	private static String getCompanyName(String companySymbol) {
		String companyName = null;
		
		log.debug("Pobranie nazwy spółki dla symbolu: " + companySymbol);
		// Returns null when the table or a column is missing or no row matches, and otherwise
		// reads nazwa_spolki from the first matching row.
		if(ClientUtils.checkIfVTableAndVColumnsExists(COMPANIES_VTABLE, COMPANIES_VCOLUMNS)) {
			Map<String, String> conditions = new HashMap<String, String>();
			conditions.put("symbol_spolki", companySymbol);
			
			List<Record> records = VRecord.getRecordsWhere(COMPANIES_VTABLE, conditions);
			if(records != null && records.size() > 0) {
				companyName = (String)records.get(0).getValue("nazwa_spolki");
			} else {
				log.error("Nie znaleziono rekordu w tabeli: " + COMPANIES_VTABLE + " gdzie symbol_spolki=" + companySymbol);
			}
		} else {
			log.error("Brak tabeli: " + COMPANIES_VTABLE + " lub jednej z kolumn " + Arrays.asList(COMPANIES_VCOLUMNS).toString() + ".");
		}
		return companyName;
	}
	

}
