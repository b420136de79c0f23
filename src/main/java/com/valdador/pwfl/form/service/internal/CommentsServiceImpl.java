/*
 * Carries out the form's comment operations on top of CommentService and turns stored Comment
 * records into CommentDto rows for the screen and the PDF export. Listing fetches comments by
 * activity id and keeps those of the given process. It adds the activity's name, the author's real
 * name and a locale-formatted date, then sorts oldest first. The PDF export by ids reuses that
 * listing, so both show the same rows in the same order.
 */
package com.valdador.pwfl.form.service.internal;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.form.dto.comments.CommentDto;
import com.valdador.pwfl.form.service.CommentsService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The form's comments over the program's comment store (CommentService). A comment may be deleted
 * only by the user who wrote it.
 */
@Service
public class CommentsServiceImpl implements CommentsService {
	private static final Logger log = Logger.getLogger(CommentsServiceImpl.class);

	@Autowired
	private CommentService commentService;

	@Override
	public boolean add(String processId, String activityId, String comment, String userId) {
		Comment c = new Comment();
		c.setProcessId(processId);
		c.setActivityId(activityId);
		c.setComment(comment);
		c.setUserId(userId);
		// The comment is stamped with the server's current time, which later gives both its shown
		// date and its place in the list.
		c.setTimestamp(System.currentTimeMillis());
		try {
			// A null result from the store counts as not saved; runtime failures are logged and
			// reported as false instead of reaching the form.
			return commentService.createComment(c) != null;
		} catch (RuntimeException e) {
			log.error("Cannot add a comment to " + processId + "/" + activityId + ": " + e.getMessage(), e);
			return false;
		}
	}

	@Override
	public List<CommentDto> getAllForActivity(String processId, String activityId, String userId, Locale locale) {
		// Looked up once, since every listed comment belongs to this one activity.
		String activityName = activityName(processId, activityId);
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		List<CommentDto> dtos = new ArrayList<CommentDto>();
		for (Comment c : commentService.getCommentsForActivity(activityId)) {
			// A null processId keeps every comment of the activity id; otherwise comments stored
			// under another process are skipped.
			if (processId != null && !processId.equals(c.getProcessId())) {
				continue;
			}
			CommentDto dto = new CommentDto();
			dto.setId(c.getId());
			dto.setProcessId(c.getProcessId());
			dto.setActivityId(c.getActivityId());
			dto.setActivityName(activityName);
			dto.setUserId(c.getUserId());
			dto.setUserName(AuditTools.getUserRealName(c.getUserId()));
			dto.setComment(c.getComment());
			dto.setTimestamp(c.getTimestamp());
			dto.setDate(format.format(new Date(c.getTimestamp())));
			// A null userId marks no comment removable, matching the check in delete.
			dto.setRemovable(userId != null && userId.equals(c.getUserId()));
			dtos.add(dto);
		}
		// List.sort is stable, so comments with equal timestamps keep the order the store
		// returned.
		dtos.sort(Comparator.comparingLong(CommentDto::getTimestamp));
		return dtos;
	}

	private String activityName(String processId, String activityId) {
		WfActivity activity = SharkFunctions.getWfActivity(processId, activityId);
		// When the engine has no such activity or reading its name fails, the activity id is shown
		// in its place.
		if (activity == null) {
			return activityId;
		}
		try {
			return activity.name();
		} catch (Exception e) {
			return activityId;
		}
	}

	@Override
	public boolean delete(String userId, Long commentId) {
		Comment c = commentId == null ? null : commentService.get(commentId);
		// A null id, an unknown comment, a null user or another author all give false without
		// deleting anything.
		if (c == null || userId == null || !userId.equals(c.getUserId())) {
			return false;
		}
		commentService.deleteById(commentId);
		return true;
	}

	@Override
	public byte[] exportToPdf(String processId, String activityId, String userId, Locale locale) {
		return exportToPdf(getAllForActivity(processId, activityId, userId, locale), locale);
	}

	@Override
	public byte[] exportToPdf(List<CommentDto> comments, Locale locale) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		try {
			PdfWriter.getInstance(document, out);
			document.open();
			// Helvetica in Cp1250, as PdfAuditExtractor writes: iText's default font drops the Polish letters
			Font font = new Font(BaseFont.createFont(BaseFont.HELVETICA, "Cp1250", true));
			document.add(new Paragraph(MessageHelper.getMessage("Komentarze", locale), font));
			// Relative widths give the comment text 5 of 11 parts of the page width and each other
			// column 2.
			PdfPTable table = new PdfPTable(new float[] { 2, 2, 2, 5 });
			table.setWidthPercentage(100);
			table.setSpacingBefore(8);
			table.addCell(new Phrase(MessageHelper.getMessage("Data", locale), font));
			table.addCell(new Phrase(MessageHelper.getMessage("Uzytkownik", locale), font));
			table.addCell(new Phrase(MessageHelper.getMessage("Zadanie", locale), font));
			table.addCell(new Phrase(MessageHelper.getMessage("Komentarz", locale), font));
			// The heading row is repeated at the top of every page the table spans.
			table.setHeaderRows(1);
			if (comments != null) {
				for (CommentDto c : comments) {
					table.addCell(new Phrase(nz(c.getDate()), font));
					// A comment whose author has no resolved real name shows the login instead.
					table.addCell(new Phrase(nz(c.getUserName() != null ? c.getUserName() : c.getUserId()), font));
					table.addCell(new Phrase(nz(c.getActivityName()), font));
					table.addCell(new Phrase(nz(c.getComment()), font));
				}
			}
			document.add(table);
		} catch (DocumentException | IOException e) {
			throw new IllegalStateException("Cannot write the comments to PDF: " + e.getMessage(), e);
		} finally {
			// Closing finishes the PDF in the byte buffer, so the bytes are read only after this;
			// it is skipped when the document never got opened.
			if (document.isOpen()) {
				document.close();
			}
		}
		return out.toByteArray();
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
