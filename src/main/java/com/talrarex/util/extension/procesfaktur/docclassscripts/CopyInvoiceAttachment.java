/*
 * Copies an invoice document's file into a network folder under a new generated name when a
 * document event fires. The handler finds the archived document and reads its recipient email
 * index. It builds a name of the form "FE_<year>_<sequence>.<extension>" and writes that name into
 * the "Nazwa pliku" index. It then looks up the e-invoice configuration for the email address
 * through VerifyInvoiceData and copies the source file into the configured folder. A missing
 * index, configuration or folder path ends the handling quietly, and copy errors are only logged.
 */
package com.talrarex.util.extension.procesfaktur.docclassscripts;

import com.google.common.io.Files;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.DocumentData;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.talrarex.util.extension.procesfaktur.automatictasks.VerifyInvoiceData;
import com.talrarex.util.virtualtables.Record;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class CopyInvoiceAttachment implements DocumentEventHandler {

	public static Logger log = Logger.getLogger(CopyInvoiceAttachment.class);
	private static final String EMAIL_ADDRESS_INDEX_NAME = "Adres email odbiorcy";
	public static final String DOCUMENT_ID_INDEX_NAME = "Nazwa pliku";
	public String parm = "";
	
	public CopyInvoiceAttachment() {}
	
	public CopyInvoiceAttachment(String parm){
		this.parm = parm;
	}
	
	@Override
	public void handleEvent(WfActivityTransaction transaction, DocumentEvent documentEvent) {
		log.trace("************************ CopyInvoiceAttachment.handleEvent() ************************");
		
		DocumentFinder df = FinderFactory.getDocumentFinder();
		DocumentService ds = ServiceFactory.getDocumentService();
		
		DocumentData dd = documentEvent.getDocument();
		Long fileId = dd.getLFileId();
		
		// The archived document is looked up by the event document's file id and document class
		// id.
		WfDocument document = df.findByFileId(fileId, dd.getLDocClassId());
		
		IndexInfo emailAddressIndex = document.getIndexByName(EMAIL_ADDRESS_INDEX_NAME);
		// Without the email index nothing is renamed or copied; the email value is the key that
		// selects the configuration, and with it the target folder.
		if(emailAddressIndex != null){
			String emailAddress = (String) document.getIndexValue(emailAddressIndex.getId());
			
			WfFile file = document.getFile();
			
			String sourceFileName = file.getFileName();
			String sourceFilePath = file.getFullPath();
			
			File sourceFile = new File(sourceFilePath);
			
			String destFileName = generateDestFileName(sourceFileName);
			// The index is written before the blank check below, so a source name without an
			// extension stores "" in it and then skips the copy.
			setDocumentIdentifierIndex(document, destFileName, ds);
			
			if(!StringUtils.isBlank(destFileName)){
				Record eFakturaConf = VerifyInvoiceData.getEfakturaConfByEmailAddress(emailAddress);
				
				if(eFakturaConf != null){
					String destPath = (String) eFakturaConf.getValue("sciezka_do_katalogu_sieciowego");
					
					if(!StringUtils.isBlank(destPath)){
						// Adds a backslash separator only when one is missing, so "D:\inbox" and
						// "D:\inbox\" both give "D:\inbox\FE_...".
						if(!destPath.endsWith("\\"))
							destPath = destPath + "\\";
						destPath = destPath + destFileName;
						
						File destFile = new File(destPath);
						
						try {
							// Guava's Files.copy overwrites an existing target file; a failed copy
							// is only logged, and the document index keeps the new name.
							Files.copy(sourceFile, destFile);
						} catch (IOException e) {
							log.error(e.getMessage(), e);
						}
					}
				}
			}
		}
	}
	
	private static String generateDestFileName(String sourceFileName) {
		log.debug("Generowanie nazwy pliku.");
		
		String name = "";
		
		// The split takes a regex, so the dot is escaped; for "skan.faktura.pdf" the last of the
		// three parts, "pdf", becomes the extension.
		String[] sourceFileNameArr = sourceFileName.split("\\.");
		
		// a name without an extension splits into a single element
		if(sourceFileNameArr.length > 1){
			int year = Calendar.getInstance().get(Calendar.YEAR);
			
			// Each calendar year uses its own sequence name; with a sequence value of 57 the
			// example above becomes "FE_" + year + "_57.pdf".
			Long seqValue = SequenceUtils.nextValue("pm_electronic_invoice_id_seq_" + year);
			name = "FE_" + year + "_" + seqValue + "." + sourceFileNameArr[sourceFileNameArr.length-1];
			
			log.debug("Nazwa pliku wyjściowego: "+name);
		}
		else{
			log.error("Problem z wygenerowaniem nazwy pliku wyjściowego - nazwa pliku źródłowego nie posiada rozszerzenia.");
		}
		
		return name;
	}
	
	/**
	 * Sets the index value on the document and saves it through the document service; if the index
	 * is missing it only logs an error and the document is left unchanged.
	 */
	private static void setDocumentIdentifierIndex(WfDocument document, String documentIdentifier, DocumentService documentService) {
		log.debug("Ustawienie wartości indeksu "+DOCUMENT_ID_INDEX_NAME+" na wartość: "+documentIdentifier);
		
		log.debug("Pobranie indeksu "+DOCUMENT_ID_INDEX_NAME);
		IndexInfo indexInfo1 = document.getIndexByName(DOCUMENT_ID_INDEX_NAME);
		
		if(indexInfo1 != null){
			indexInfo1.setValue(documentIdentifier);
			documentService.updateDocument(document);
			
			log.debug("Ustawianie wartości indeksu powiodło się.");
		}
		else
			log.error("Problem z pobraniem indeksu - pusty.");
	}
}
