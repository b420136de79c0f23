/*
 * Copies each field of a process comment once, at construction; later changes to the comment are
 * not reflected.
 */
package com.valdador.pwfl.web.dto.activity;

import com.valdador.pwfl.workflow.process.Comment;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A comment on a process activity as the comments API returns it.
 */
@Getter
@Setter
@NoArgsConstructor
public class CommentDto {

	private Long id;
	private String processId;
	private String activityId;
	private String userId;
	private String comment;
	/**
	 * A primitive long, so a DTO built with the no-argument constructor starts at 0.
	 */
	private long timestamp;

	public CommentDto(Comment comment) {
		this.id = comment.getId();
		this.processId = comment.getProcessId();
		this.activityId = comment.getActivityId();
		this.userId = comment.getUserId();
		this.comment = comment.getComment();
		this.timestamp = comment.getTimestamp();
	}
}
