package com.valdador.pwfl.workflow.process;

import java.util.List;

/**
 * Keeps the comments users write on processes.
 */
public interface CommentService {

    Comment get(Long id);

    /**
     * Saves the comment, which needs a process, an activity and a text. A CommentEvent bean may
     * check it first (and stop the save) and hears of it afterwards.
     *
     * @return the new comment's id, or null if the event stopped the save
     */
    Long createComment(Comment comment);

    void deleteById(Long commentId);

    List<Comment> getCommentsForProcess(String processId);

    List<Comment> getCommentsForActivity(String activityId);
}
