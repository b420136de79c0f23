package com.valdador.pwfl.form.service;

import com.valdador.pwfl.form.dto.comments.CommentDto;

import java.util.List;
import java.util.Locale;

/** The comments of a task's form: adding, listing, deleting and exporting them. */
public interface CommentsService {

	/** Adds the user's comment to the activity; false when it was not saved. */
	boolean add(String processId, String activityId, String comment, String userId);

	/** The comments written in the activity, oldest first, as the user sees them. */
	List<CommentDto> getAllForActivity(String processId, String activityId, String userId, Locale locale);

	/** Deletes the comment when the user wrote it; false otherwise. */
	boolean delete(String userId, Long commentId);

	/** The activity's comments as a PDF document. */
	byte[] exportToPdf(String processId, String activityId, String userId, Locale locale);

	/** The given comments as a PDF document. */
	byte[] exportToPdf(List<CommentDto> comments, Locale locale);
}
