package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.workflow.process.Comment;

/**
 * A bean a deployment may add to take part in adding comments to activities: it decides whether a
 * comment is saved, and hears of every comment added.
 */
public interface CommentEvent {

	/** @return whether the comment is to be saved */
	boolean checkComment(Comment comment);

	/** Called after a comment was added (also when checkComment kept it from being saved). */
	void afterCommentAdded(Comment comment);
}
