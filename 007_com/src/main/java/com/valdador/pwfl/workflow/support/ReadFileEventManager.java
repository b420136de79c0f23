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
 * including ancestor contexts.
 */
public class ReadFileEventManager {
	
	public static InputStream execute(InputStream is, WfFile wfFile,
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
       return is;
    }

}
