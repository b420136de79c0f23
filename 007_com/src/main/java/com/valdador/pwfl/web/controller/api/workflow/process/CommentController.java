/*
 * Exposes comment operations under /comments as JSON endpoints. A client can create a comment
 * stamped with the session user and the current time, list comments for an activity or a process,
 * and fetch or delete one comment by id. Each handler hands storage to the injected
 * CommentService.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/comments")
public class CommentController {

    @Autowired
    private CommentService commentService;

    /**
     * The caller's userId and timestamp are overwritten, so clients cannot set them. The response
     * body is the same object that was passed in. If the service returns a null id, the response
     * body is null.
     */
    @RequestMapping(method = RequestMethod.POST)
    public @ResponseBody
    Comment add(@RequestBody Comment comment) {
        String userId = SessionUtils.getLoggedUserName();
        comment.setUserId(userId);
        // Epoch milliseconds taken from the server clock at the moment of the request.
        comment.setTimestamp(new Date().getTime());

        Long commentId = commentService.createComment(comment);
        return commentId != null ? comment : null;
    }

    @RequestMapping(value = "query", method = RequestMethod.GET)
    public @ResponseBody
    List<Comment> query(@RequestParam(required = false) String processId,
                        @RequestParam(required = false) String activityId) {
        // At least one id is required. If both are given, activityId wins and processId is
        // ignored.
        if (StringUtils.isBlank(processId) && StringUtils.isBlank(activityId))
            throw new IllegalArgumentException("Nie podano processId i activityId");

        if (StringUtils.isNotBlank(activityId))
            return commentService.getCommentsForActivity(activityId);
        else
            return commentService.getCommentsForProcess(processId);
    }

    @RequestMapping(value = "/{commentId}", method = RequestMethod.GET)
    public @ResponseBody
    Comment get(@PathVariable Long commentId) {
        return (Comment) commentService.get(commentId);
    }

    @RequestMapping(value = "/{commentId}", method = RequestMethod.DELETE)
    public @ResponseBody
    void delete(@PathVariable Long commentId) {
        commentService.deleteById(commentId);
    }

}
