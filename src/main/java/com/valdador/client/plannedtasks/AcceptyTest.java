/*
 * Makes a user take over a workflow activity in one static call: it assigns the activity to the
 * user, opens it with the user's login and password, then accepts it with the given action.
 */
package com.valdador.client.plannedtasks;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.assignment.AssignmentService;

import java.util.HashMap;

import org.enhydra.shark.Shark;

public class AcceptyTest {

    public static void acceptTask(String pid, String aid, String userLogin, String pass, String action) throws Exception {

        ActivityService as = ServiceFactory.getActivityService();
        AssignmentService asign = SpringContext.getBean(AssignmentService.class);
        asign.assignActivityToUser(pid, aid, userLogin);
        // A null pass throws NullPointerException here. The literal "shark" is replaced by the
        // engine's UniversalPassword property, with every double-quote character removed, before
        // the open call uses it.
        if(pass.equals("shark")){
        	pass = Shark.getInstance().getProperties().getProperty("UniversalPassword").replaceAll("[\"]", "");
        }
        as.openActivity(userLogin, pass, pid, aid);
        
        // The last argument is a new, empty HashMap.
        as.acceptActivity(new AcceptationDefinition(pid, aid, userLogin, action, new HashMap<String, Object>()));
    }
}
