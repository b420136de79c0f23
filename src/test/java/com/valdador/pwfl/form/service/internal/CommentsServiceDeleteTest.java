/*
 * Drives CommentsServiceImpl over an in-memory CommentService that is put into its private field
 * by reflection. One user adds a single comment. Deletes are then tried by another user, with a
 * null user, by the author, and by the author again. Each refused delete must leave the stored
 * comment in place.
 */
package com.valdador.pwfl.form.service.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Only the author of a comment may delete it from the form. */
public class CommentsServiceDeleteTest {

	/** The comment store in memory. */
	static class Store implements CommentService {
		/**
		 * Keyed by id. Ids come from the map size, so the first is 1, and an id can come back
		 * after a removal: delete the only comment and the next create gets 1 again.
		 */
		final Map<Long, Comment> comments = new HashMap<Long, Comment>();

		public Comment get(Long id) {
			return comments.get(id);
		}

		public Long createComment(Comment comment) {
			comment.setId(Long.valueOf(comments.size() + 1));
			comments.put(comment.getId(), comment);
			return comment.getId();
		}

		public void deleteById(Long commentId) {
			comments.remove(commentId);
		}

		public List<Comment> getCommentsForProcess(String processId) {
			// Both list methods return every stored comment whatever id is asked, which is enough
			// with one comment.
			return new ArrayList<Comment>(comments.values());
		}

		public List<Comment> getCommentsForActivity(String activityId) {
			return new ArrayList<Comment>(comments.values());
		}
	}

	@Test
	public void onlyTheAuthorDeletesAComment() throws Exception {
		Store store = new Store();
		CommentsServiceImpl service = new CommentsServiceImpl();
		Field f = CommentsServiceImpl.class.getDeclaredField("commentService");
		f.setAccessible(true);
		f.set(service, store);

		assertTrue(service.add("p1", "a1", "looks fine", "anna"));
		// The only key, since exactly one comment was added.
		Long id = store.comments.keySet().iterator().next();

		assertFalse(service.delete("bob", id));
		assertNotNull(store.get(id));
		assertFalse(service.delete(null, id));
		assertTrue(service.delete("anna", id));
		assertNull(store.get(id));
		// Once the comment is gone, even the author's delete answers false.
		assertFalse(service.delete("anna", id));
	}
}
