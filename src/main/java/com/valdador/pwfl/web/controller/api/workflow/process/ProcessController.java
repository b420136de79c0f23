/*
 * Exposes two JSON endpoints under /processes that pass work to ProcessService on behalf of the
 * user of the current session. Creating a process first fills the request's creator fields from
 * the session and then delegates. Listing types filters by that same session user name.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/processes")
public class ProcessController {

    @Autowired
    private ProcessService processService;

    @RequestMapping(value = "/create", method = RequestMethod.POST)
    public @ResponseBody
    CreateProcessResult get(@RequestBody ProcessBuilderDefinition definition) {
    	// These setters run after the request body is deserialized, so the session's user name and
    	// password replace any creator values the client sent.
    	definition.setCreator(SessionUtils.getLoggedUserName());
    	definition.setCreatorPassword(SessionUtils.getLoggedUserPassword());
    	
    	return processService.createProcessWithResult(definition);
    }
    
    @RequestMapping(value = "/types", method = RequestMethod.GET)
    public @ResponseBody List<ProcessType> getTypes() {
    	// The session user name alone chooses which process types come back; the request carries
    	// no parameters.
    	return processService.getProcessTypesForUser(SessionUtils.getLoggedUserName());
    			
    }
}
