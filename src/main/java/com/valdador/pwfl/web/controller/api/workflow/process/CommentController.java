/*
 * REST endpoints for creating, listing, reading and deleting process comments. Every endpoint that
 * touches a comment runs AuthorizationHelper.assertProcessAccess on that comment's process before
 * returning or changing it. Adding a comment also looks up its activity through ActivityService
 * and refuses if that activity is no longer open, while the author and time are filled in on the
 * server. Lists and single comments are returned as CommentDto objects built from the Comment
 * entities the service hands back.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.dto.activity.CommentDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/comments")
@Api(value = "/api/comments", tags = "comments")
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class CommentController {
    private final CommentService commentService;
    private final ActivityService activityService;
    private final AuthorizationHelper authorizationHelper;
    private final MessageHelperBean messageHelper;

    // =================================================================================================================
    // COMMENT
    // =================================================================================================================

    @ApiOperation(value = "Add comment", notes = "The response contains a comment definition object (with the userId, timestamp, and id fields completed)\n" +
            "- **processId** - id of the process\n" +
            "- **activityId** - id of the activity\n" +
            "- **comment** - comment content\n" +
            "Each comment in the system has information about the user who wrote it, and the date it was added. " +
            "When saving a comment using the above servlet, the user is retrieved from the session, and the date is set to the current one.",
            response = CommentDto.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Bad input parameter")})
    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public CommentDto add(@RequestBody Comment comment) {
        // The access check on the client-supplied process id runs before anything is stamped or
        // saved.
        authorizationHelper.assertProcessAccess(comment.getProcessId(), () -> {});
        // Any author and timestamp sent by the client are overwritten: the author is the logged-in
        // user and the timestamp is the current time in epoch milliseconds.
        String userId = SessionUtils.getLoggedUserName();
        comment.setUserId(userId);
        comment.setTimestamp(new Date().getTime());
        // Comments may only be added to open activities; a closed one aborts the request with a
        // RuntimeException and nothing is saved.
        if (isActivityClosed(comment.getProcessId(), comment.getActivityId())) {
            throw new RuntimeException("Cannot add comment. Activity is closed.");
        }
        Long commentId = commentService.createComment(comment);
        // The DTO is built from the request object as stamped here, not re-read from storage; a
        // null id from the service yields a null body.
        return commentId != null ? new CommentDto(comment) : null;
    }

    /**
     * Closed means any state for which ActivityState.isOpen is false, looked up by process and
     * activity id.
     */
    private boolean isActivityClosed(String processId, String activityId) {
        Activity activity = activityService.getActivity(processId, activityId);
        return !ActivityState.isOpen(activity.getState());
    }

    @ApiOperation(value = "Downloading activity comments", notes = "The answer includes a comment definition object.")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Bad input parameter")})
    @Transactional
    @RequestMapping(value = "query", method = RequestMethod.GET)
    @ResponseBody
    public List<CommentDto> query(
            @ApiParam(value = "Id of the process", required = false)
            @RequestParam(required = false) String processId,
            @ApiParam(value = "Id of the activity", required = true)
            @RequestParam(required = false) String activityId) {
        // The process id is checked only when given; with an activity id alone, the checks happen
        // per comment further down.
        if (StringUtils.isNotBlank(processId)) {
            authorizationHelper.assertProcessAccess(processId, () -> {});
        }
        // At least one of the two ids is required; the error text is looked up through a localized
        // message key.
        if (StringUtils.isBlank(processId) && StringUtils.isBlank(activityId)) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_podano_wymaganych_parametrow"));
        } else if (StringUtils.isNotBlank(activityId)) {
            List<Comment> comments = this.commentService.getCommentsForActivity(activityId);
            // Each distinct process of the returned comments is checked once: comments from
            // processes A, A and B trigger checks for A and B.
            comments.stream()
                    .map(Comment::getProcessId)
                    .distinct()
                    .forEach(commentProcessId -> authorizationHelper.assertProcessAccess(commentProcessId, () -> {}));
            return commentsToDto(comments);
        } else {
            // Here only processId is set, and its access was already checked above.
            List<Comment> comments = this.commentService.getCommentsForProcess(processId);
            return commentsToDto(comments);
        }
    }

    private List<CommentDto> commentsToDto(List<Comment> comments) {
        return comments.stream().map(CommentDto::new).collect(Collectors.toList());
    }

    @ApiOperation(value = "Download comment by id",
            notes = "The answer includes a comment definition object",
            response = CommentDto.class)
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Bad input parameter")})
    @RequestMapping(value = "/{commentId}", method = RequestMethod.GET)
    @ResponseBody
    @Transactional
    public CommentDto get(
            @ApiParam(value = "Id of the comment (parameter passed in servlet path)", required = true)
            @PathVariable Long commentId) {
        // An unknown id returns a null body without any access check.
        Comment comment = this.commentService.get(commentId);
        if (comment == null) {
            return null;
        } else {
            authorizationHelper.assertProcessAccess(comment.getProcessId(), () -> {});
            return new CommentDto(comment);
        }
    }

    @ApiOperation(value = "Delete comment", notes = "Delete the comment with the indicated id")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "Bad input parameter")})
    @RequestMapping(value = "/{commentId}", method = RequestMethod.DELETE)
    @ResponseBody
    public void delete(
            @ApiParam(value = "Id of the comment", required = true)
            @PathVariable Long commentId) {
        Comment comment = this.commentService.get(commentId);
        if (comment == null) {
            return;
        }
        // A missing comment is silently ignored; an existing one is deleted only after the access
        // check on its process.
        authorizationHelper.assertProcessAccess(comment.getProcessId(), () -> {});
        this.commentService.deleteById(commentId);
    }
}
