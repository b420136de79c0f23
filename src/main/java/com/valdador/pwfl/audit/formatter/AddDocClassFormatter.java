/*
 * Copies thirteen document-class settings from the raw parameters into an ordered map, keeping
 * each raw key as the output key except the directory name, which goes under
 * DOC_CLASS_DIRECTORY_NAME. Nothing is resolved or converted, and the order of the puts below is
 * the order of the details.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class AddDocClassFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AddDocClassFormatter.class);
	
	/**
	 * Each string is both the request key read and, except directoryNameKey, the key written, so
	 * renaming one also renames the stored detail.
	 */
	private final String docClassIdKey = "docClassId";
	private final String docclassNameKey = "docclassName";
	private final String docclassDescrKey = "docclassDescr";
	private final String expireDocumentTypeKey = "expireDocumentType";
	private final String docclassExpiretionKey = "docclassExpiretion";
	private final String docclassExpiretion2Key = "docclassExpiretion2";
	private final String docclassExpiretion3Key = "docclassExpiretion3";
	private final String directoryNameKey = "directoryName";
	private final String docclassIndexingKey = "docclassIndexing";
	private final String docclassEncodingKey = "docclassEncoding";
	private final String cipherAlgorithmKey = "cipherAlgorithm"; 
	private final String keyLenghtKey = "keyLenght";
	private final String docclassComperssingKey = "docclassComperssing";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> aMap) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
			// Absent keys are not skipped: each becomes an entry with a null value. A null input
			// map throws here and ends in the logged empty-map result.
			formattedMap.put(docClassIdKey, aMap.get(docClassIdKey));
			formattedMap.put(docclassNameKey, aMap.get(docclassNameKey));
			formattedMap.put(docclassDescrKey, aMap.get(docclassDescrKey));
			formattedMap.put(expireDocumentTypeKey, aMap.get(expireDocumentTypeKey));
			formattedMap.put(docclassExpiretionKey, aMap.get(docclassExpiretionKey));
			formattedMap.put(docclassExpiretion2Key, aMap.get(docclassExpiretion2Key));
			formattedMap.put(docclassExpiretion3Key, aMap.get(docclassExpiretion3Key));
			formattedMap.put(AuditParamsNames.DOC_CLASS_DIRECTORY_NAME.toString(), aMap.get(directoryNameKey));
			formattedMap.put(docclassIndexingKey, aMap.get(docclassIndexingKey));
			formattedMap.put(docclassEncodingKey, aMap.get(docclassEncodingKey));
			formattedMap.put(cipherAlgorithmKey, aMap.get(cipherAlgorithmKey));
			formattedMap.put(keyLenghtKey, aMap.get(keyLenghtKey));
			formattedMap.put(docclassComperssingKey, aMap.get(docclassComperssingKey));
			
			return formattedMap;
		} 
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}
