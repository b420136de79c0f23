/*
 * Lists scheduled-task categories with translated names and moves a task between categories. GET
 * loads the categories and replaces each name with a translation. Default categories are looked up
 * through their defaultCategories message key, the rest through the custom messages, and the
 * result {"categories", "total"} holds only @Expose fields. POST works in one Hibernate
 * transaction: it finds or creates the target category, assigns it to the task, then deletes the
 * old category if that left it empty.
 */
package com.talrarex.servlet.scheduledTasks;

import com.google.gson.Gson;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Tools;
import com.talrarex.util.json.extjs.gson.GsonFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ScheduledTasksCategoryServlet extends HttpServlet {
	
	private static Logger log = Logger.getLogger(ScheduledTasksCategoryServlet.class);
	private static final long serialVersionUID = -8003673466980837513L;

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		I18N i18n = new I18N(req);
		I18NCustom i18Custom = new I18NCustom(req);
		
		List<ScheduledTaskCategory> categories = ScheduledTaskCategoryDAO.get(new ScheduledTaskCategory(),0, 0);
		
		// default categories use the built-in translations, the rest the custom ones
		for(ScheduledTaskCategory category : categories) {
			if( ScheduledTaskCategoryDAO.defaultCategories.keySet().contains(
					category.getName()) ) {
				category.setName( i18n.getString(
						ScheduledTaskCategoryDAO.defaultCategories.get(
								category.getName())) );
			} else {
				category.setName(i18Custom.getString(category.getName()));
			}
		}
		
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("categories", categories);
		result.put("total", categories.size());
		
		// Only fields marked @Expose are written, so other fields of the category entity stay out
		// of the response.
		Gson gson = GsonFactory.getGsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		resp.getWriter().write(gson.toJson(result));
	}
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		String taskId = req.getParameter("task");
		String catId = req.getParameter("categoryId");
		String cat = req.getParameter("category");
		
		Session session = HibernateUtil.getSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			
			ScheduledTaskCategory newCategory = null;	
			// No categoryId and no category name leaves newCategory null, so the task ends up
			// without a category.
			if( Tools.isNullOrEmpty(catId) ) {
				if(!Tools.isNullOrEmpty(cat)) {
					// create new category
					newCategory = new ScheduledTaskCategory(cat);
					ScheduledTaskCategoryDAO.save(session, newCategory);
				}
			} else {
				newCategory = ScheduledTaskCategoryDAO.get(session, Long.valueOf(catId));
			}
					
			ScheduledTasksTable task = ScheduledTasksTableDAO.get(session, Long.valueOf(taskId));
			// The old id is read before reassignment, because afterwards the task points only at
			// the new category.
			Long oldCategoryId = task.getCategory() == null ? null : task.getCategory().getId();
			task.setCategory(newCategory);
			// Flushing writes the reassignment first, so the emptiness check on the old category
			// no longer counts this task in it.
			session.flush();
			
			// Delete old category if it no longer contains any tasks
			if( oldCategoryId != null )
				ScheduledTaskCategoryDAO.deleteIfEmpty(session, oldCategoryId);
			
			// On success no body is written and the status stays at its default. A failure rolls
			// back everything, including a category created above, and sets 500.
			transaction.commit();
			
		} catch (Exception e) {
			try {
				transaction.rollback();
			} catch (Exception e1) {
				log.error(e1.getLocalizedMessage(), e1);
			}
			log.error(e.getLocalizedMessage(), e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
