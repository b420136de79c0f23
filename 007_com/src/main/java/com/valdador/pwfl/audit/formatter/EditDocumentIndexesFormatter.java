/*
 * Records which document class had its indexes edited, showing the class name or, when the class
 * is not found, its raw id. Any exception is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class EditDocumentIndexesFormatter extends Formatter {
	
  public static Logger log = Logger.getLogger(EditDocumentIndexesFormatter.class);
    
  private final String documentClassIdKey = "docclassId";

  @Override
  public LinkedHashMap<String, String> format(HashMap<String, String> eventParams) {
    LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
    try{
      String documentClassId = eventParams.get(documentClassIdKey);

      DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
      // A null or non-numeric id throws here, and the catch then returns an empty map.
      DocumentClass documentClass = documentClassService.get(Long.valueOf(documentClassId));

      // Exactly one of DOC_CLASS_NAME or DOC_CLASS_ID is written, never both.
      if(documentClass != null) {
          linkedHashMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
      }
      else {
    	  linkedHashMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
      }
    }
    catch(Exception e){
        log.error(e.getMessage(), e);
        return new LinkedHashMap<String, String>();
    }
    return linkedHashMap;
  }
}
