package com.valdador.pwfl.form.dto.comments;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One comment as the form's comment list shows it and exports it to PDF: where it was written
 * (process, activity and its shown name), who wrote it (login and shown name), when (the time and
 * its text in the user's language), its text, and whether the current user may delete it. The
 * form sends the list back as JSON for the PDF export.
 */
@Data
@NoArgsConstructor
public class CommentDto {

	private Long id;
	private String processId;
	private String activityId;
	private String activityName;
	private String userId;
	private String userName;
	private String comment;
	private long timestamp;
	private String date;
	private boolean removable;
}
