package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.io.InputStream;
import java.util.Map;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;

/**
 * Passes a file's input stream through every ReadFileEvent bean found in the Spring context,
 * including ancestor contexts, and gives the file as the user opens it: the stream, the file's name
 * without extension, its extension and the MIME type.
 */
public class ReadFileEventManager {
	
	public static OpenedFileContext execute(InputStream is, WfFile wfFile,
            String mimeType, String processId, String activityId, String userName) throws ReadFileEventException, Exception
    {
       ApplicationContext applicationContext = SpringContext.getInstance();            
       Map<String, ReadFileEvent> events = BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, ReadFileEvent.class);
       ReadFileEvent rf = null;
       // Each event receives the stream returned by the previous one, so the result depends on map
       // iteration order; with no beans the original stream is returned unchanged.
       for(String key : events.keySet())
       {
    	   rf = events.get(key);
    	   is = rf.execute(is,wfFile,mimeType,processId,activityId,userName);
       }
       String name = wfFile.getFileName();
       int dot = name.lastIndexOf('.');
       return new OpenedFileContext(is, dot < 0 ? name : name.substring(0, dot), dot < 0 ? "" : name.substring(dot + 1),
               mimeType, null);
    }

}
