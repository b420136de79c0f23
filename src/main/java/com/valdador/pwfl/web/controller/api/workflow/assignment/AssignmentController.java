/*
 * Exposes one GET endpoint that tells the calling user whether a given activity of a given process
 * is assigned to them.
 */
package com.valdador.pwfl.web.controller.api.workflow.assignment;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.workflow.assignment.AssignmentService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/assignments")
@Slf4j
public class AssignmentController {

    @Autowired
    private AssignmentService assignmentService;

    // =================================================================================================================
    // ASSIGNMENT
    // =================================================================================================================

    @RequestMapping(value = "isAssigned", method = RequestMethod.GET)
    @ResponseBody
    public boolean isAssigned(@RequestParam String processId, @RequestParam String activityId) {
        // The user name comes from the current UserContext, not from a request parameter, so a
        // caller can only ask about their own assignment.
        final String userName = UserContext.current().getUser().getUserName();
        // Both ids are required request parameters; the answer is whatever the service returns for
        // this process, activity and user triple.
        return assignmentService.isAssignedToUser(processId, activityId, userName);
    }
}
