/*
 * Stores and reads workflow comments tied to a process and an activity, using Hibernate criteria
 * for lookups by processId or activityId. createComment validates the three required fields. It
 * then looks up a CommentEvent bean in the Spring context, which can veto the save and is notified
 * afterwards. The two-argument overload can skip that event lookup entirely.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentDao;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.support.CommentEvent;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("commentService")
@Transactional
public class CommentServiceImpl extends BaseFinderImpl<Comment, Long, CommentDao> implements CommentService {

	@Autowired
	public void setDao(CommentDao dao) {
		this.dao = dao;
	}

	@Override
	public List<Comment> getCommentsForProcess(String processId) {
		DetachedCriteria dc = DetachedCriteria.forClass(Comment.class);
		dc.add(Restrictions.eq("processId", processId));
		return findByCriteria(dc);
	}

	@Override
	public void deleteById(Long commentId) {
		// Loads the entity first because dao.delete takes the Comment object rather than its id.
		Comment c = this.get(commentId);
		dao.delete(c);
	}

	@Override
	public Long createComment(Comment comment) {
		validate(comment);

		CommentEvent ce = getCommentEvent();
		boolean added;
		// With no CommentEvent bean the comment is always saved; otherwise checkComment decides,
		// and false means nothing is written and null is returned.
		boolean shouldSave = ce != null ? added = ce.checkComment(comment) : true;

		Long commentId = shouldSave ? dao.save(comment) : null;
		// afterCommentAdded runs whenever a listener exists, including when checkComment refused
		// the save.
		if (ce != null) {
			ce.afterCommentAdded(comment);
		}
		return commentId;
	}

	public Long createComment(Comment comment, boolean fireEvent) {
		Long commentId = null;
		if (fireEvent) {
			commentId = createComment(comment);
		} else {
			validate(comment);
			commentId = dao.save(comment);
		}
		return commentId;
	}

	/**
	 * Fields are checked in a fixed order, so a comment missing both activity id and process id
	 * reports the activity id.
	 */
	private void validate(Comment comment) {
		if (StringUtils.isBlank(comment.getActivityId())) {
			throw new EmptyPropertyException("Id zadania");
		}
		if (StringUtils.isBlank(comment.getProcessId())) {
			throw new EmptyPropertyException("Id procesu");
		}
		if (StringUtils.isBlank(comment.getComment())) {
			throw new EmptyPropertyException("Komentarz");
		}
	}

	@SuppressWarnings("unchecked")
	private CommentEvent getCommentEvent() {
		ApplicationContext applicationContext = SpringContext.getInstance();
		Map<String, CommentEvent> events = BeanFactoryUtils
				.beansOfTypeIncludingAncestors(applicationContext, CommentEvent.class);
		CommentEvent ce = null;
		// Takes the first bean the map yields; with several CommentEvent beans the choice follows
		// the map's iteration order, and with none null is returned.
		for (Iterator<String> iterator = events.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			ce = events.get(key);
			break;
		}

		return ce;
	}

	@Override
	public List<Comment> getCommentsForActivity(String activityId) {
		DetachedCriteria dc = DetachedCriteria.forClass(Comment.class);
		dc.add(Restrictions.eq("activityId", activityId));
		return findByCriteria(dc);
	}

}
