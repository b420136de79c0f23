package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentDao;

import org.springframework.stereotype.Repository;

/**
 * {@link CommentDao} over the current Hibernate session.
 */
@Repository
public class CommentDaoImpl extends HibernateEditableDao<Comment, Long> implements CommentDao {
}
