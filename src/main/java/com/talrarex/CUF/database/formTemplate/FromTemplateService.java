/*
 * Forwards each template operation to a FormTemplateDao. By default that is a new
 * FormTemplateDaoImpl, which setDao can replace. Only the four-argument getDefault adds logic of
 * its own: it picks the default from findByAny results instead of using the DAO's default lookup,
 * which is not limited to one activity.
 */
package com.talrarex.CUF.database.formTemplate;

import java.util.List;

public class FromTemplateService {
	/**
	 * Shared by every method. Replacing it through setDao affects all later calls, and a null
	 * value makes each call throw NullPointerException.
	 */
	private FormTemplateDao dao;

	public FromTemplateService() {
		dao = new FormTemplateDaoImpl();
	}

	public FormTemplateDao getDao() {
		return dao;
	}

	public void setDao(FormTemplateDao dao) {
		this.dao = dao;
	}

	public void save(FormTemplate template) throws Exception {
		this.dao.save(template);
	}

	public void setDefault(String activityDefId, String processDefId, String userId, String category, String templateName) throws Exception {
		this.dao.setDefault(activityDefId, processDefId, userId, category, templateName);
	}

	public void delete(FormTemplate template) throws Exception {
		this.dao.delete(template);
	}

	public FormTemplate get(String activityDefId, String processDefId, String userId, String category, String templateName) throws Exception {
		return this.dao.get(activityDefId, processDefId, userId, category, templateName);
	}

	public List<FormTemplate> getAll(String activityDefId, String processDefId) throws Exception {
		return this.dao.getAll(activityDefId, processDefId);
	}

	public List<FormTemplate> getAll(String activityDefId, String processDefId, String userId) throws Exception {
		return this.dao.getAll(activityDefId, processDefId, userId);
	}

	public List<FormTemplate> findByAny(String processType, String activityType, String user, String category) throws Exception {
		return this.dao.findByAny(processType, activityType, user, category);
	}

	public FormTemplate getDefault(String processDefId, String userId, String category) throws Exception {
		return this.dao.getDefault(processDefId, userId, category);
	}

	/** The default template of the activity (of the process, user and category), or null. */
	public FormTemplate getDefault(String activityDefId, String processDefId, String userId, String category) throws Exception {
		// Here the activity id narrows the search, unlike the DAO's getDefault. Category rules are
		// the same as in findByAny, and the first flagged template in query order wins.
		for (FormTemplate template : this.dao.findByAny(processDefId, activityDefId, userId, category)) {
			if (Boolean.TRUE.equals(template.getDefault())) {
				return template;
			}
		}
		// Returns null when no template in the result is flagged as default, including when
		// findByAny finds nothing.
		return null;
	}
}
