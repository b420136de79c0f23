/*
 * Shark tool-agent application that exports an invoice. It reads an activity's context, builds an
 * InvoiceType header and one DecreePosition per entry of the ';'-joined position lists, then logs
 * in through WebServiceClient with settings from Shark's properties and sends the invoice. A
 * failed login throws, so nothing is sent.
 */
package com.valdador.client.invoices.automatictasks;

import com.valdador.client.invoices.integration.DecreePosition;
import com.valdador.client.invoices.integration.InvoiceType;
import com.valdador.client.invoices.integration.WebServiceClient;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class ExportData {

	public static Logger log = Logger.getLogger(ExportData.class);

	public static void execute(AppParameter i_transaction, AppParameter i_processId, AppParameter i_activityId) throws Exception {
		log.info("*** ExportData application ***");
		// Both parameters must hold Strings, or the cast throws ClassCastException.
		String processId=(String)i_processId.the_value;
		String activityId=(String)i_activityId.the_value;
		
		// Pobranie kontekstu zadania
		Map<String,Object> hmAtivityCtx = ServiceFactory.getActivityService().getActivityContext(processId, activityId);
		
		//utworzenie faktury
		InvoiceType invoice = new InvoiceType();
		// Header values are taken straight from the activity context. A missing variable gives
		// null, and a value that is not a Double at the amount lines throws ClassCastException.
		invoice.setNumerFaktury((String)hmAtivityCtx.get("numer_faktury"));
		invoice.setIdDostawcy((String)hmAtivityCtx.get("nr_dostawcy"));
		invoice.setDataDokumentu((String)hmAtivityCtx.get("data_wystawienia_dokume"));
		invoice.setDataWplywuDokumentu((String)hmAtivityCtx.get("data_wplywu_dokumentu"));
		invoice.setDataPlatnosci((String)hmAtivityCtx.get("termin_platnosci"));
		invoice.setOpisDokumentu((String)hmAtivityCtx.get("opis_dokumentu_kosztowe"));
		invoice.setWaluta((String)hmAtivityCtx.get("waluta"));
		invoice.setKwotaNetto((Double)hmAtivityCtx.get("kwota_netto_w_walucie"));
		invoice.setKwotaBrutto((Double)hmAtivityCtx.get("kwota_brutto_w_walucie"));
		invoice.setFormaPlatnosci((String)hmAtivityCtx.get("forma_platnosci"));
		invoice.setKategoria((String)hmAtivityCtx.get("opis_dokumentu_kosztowe"));
		invoice.setNazwaRejestru("ZAKUP");
		invoice.setTypRejestru(1);//1-Zakup
		
		/**
		 * Dodanie do niego dekretów
		 */
		String sKonta = (String)hmAtivityCtx.get("konto");
		// Each position variable is a ';'-joined list aligned by index: position i takes element i
		// of every list.
		String sMPK = (String)hmAtivityCtx.get("nr_mpk");
		String sOpisPoz = (String)hmAtivityCtx.get("opis_pozycji");
		String sStawkaVat = (String)hmAtivityCtx.get("stawka_vat");
		String sKwotaCzast = (String)hmAtivityCtx.get("kwota_czastkowa");
		String sVat = (String)hmAtivityCtx.get("vat");
		String sKwotaBrutto = (String)hmAtivityCtx.get("kwota_brutto_tabdekr");
		String sRodzaj = (String)hmAtivityCtx.get("rodzaj");
		String sOdliczenie = (String)hmAtivityCtx.get("odliczenie");
		// The limit of -1 keeps trailing empty parts, so "401;402;" gives three positions and
		// stays aligned with the other lists. The count comes from "konto". A shorter list throws
		// ArrayIndexOutOfBoundsException, and an empty numeric part throws NumberFormatException.
		// For example, konto "401;402" with nr_mpk "10;20" gives position 0 account 401 and MPK
		// 10.
		String[] asKonta = sKonta.split(";",-1);
		for (int i=0; i<asKonta.length; i++) {
			DecreePosition decree = new DecreePosition();
			decree.setKonto(asKonta[i]); 
			decree.setMpk(sMPK.split(";",-1)[i]); 
			decree.setOpisPozycji(sOpisPoz.split(";",-1)[i]); 
			decree.setKwotaNettoPos(Double.valueOf(sKwotaCzast.split(";",-1)[i])); 
			decree.setStawkaVAT(Integer.valueOf(sStawkaVat.split(";",-1)[i])); 
			decree.setVat(Double.valueOf(sVat.split(";",-1)[i])); 
			decree.setKwotaBruttoPos(Double.valueOf(sKwotaBrutto.split(";",-1)[i])); 
			decree.setRodzaj(sRodzaj.split(";",-1)[i]); 
			decree.setOdliczenia(sOdliczenie.split(";",-1)[i]); 			
			invoice.addDecreePosition(decree);
		}
		
		// przygotowanie parametrów
		String wsdlURL = Shark.getInstance().getProperties().getProperty("OPTIMA.wsdl");
		String username = Shark.getInstance().getProperties().getProperty("OPTIMA.username");
		String password = Shark.getInstance().getProperties().getProperty("OPTIMA.password");
		String company = Shark.getInstance().getProperties().getProperty("OPTIMA.company");
		
		// utworzenie klienta oraz wywołanie integracji
		WebServiceClient client = new WebServiceClient(wsdlURL);
		// sprawdzenie czy uda sie zalogoawc do Optimy
		if (client.LoginToOptima(username, password, company)) {
			// glowna funkcja integracji
			client.SendInvoiceToVATReg(invoice);
			// koniec integracji
			log.info("Wprowadzenie dokumentu zakonczylo sie powodzeniem");
		} else {
			log.error("Logowanie do Optimy nie powiodlo sie, dokument nie zostal wprowadzony");
			// Throwing instead of returning leaves the invoice unsent and reports the failure to
			// the caller. No retry is made here.
			throw new Exception("Login to Optima failed, invoice was not exported");
		}
	}
}
