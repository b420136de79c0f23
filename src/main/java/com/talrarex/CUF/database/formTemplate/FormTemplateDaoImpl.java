/*
 * Stores, looks up and deletes FormTemplate rows through Hibernate, keyed by activity definition,
 * process definition, user and template name. A category is folded into the stored name as
 * category + "::" + name: categorizeTemplate or categorizeTemplateName runs before a row is
 * written or queried, and uncategorizeTemplate strips the prefix from each entity handed back.
 * Each public method opens its own session and transaction, commits on success, rolls back and
 * rethrows on any exception, and closes the session in finally. Every method except delete and
 * setDefault first calls checkOldCol, which fills blobData in its own separate session and
 * transaction.
 */
package com.talrarex.CUF.database.formTemplate;

import com.talrarex.CUF.util.extension.CUFHibernateUtil;
import com.valdador.cuf.database.HibernateHelper;

import java.sql.Blob;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;

/**
 * implementacja interfejsu {@link FormTemplateDao}
 */
public class FormTemplateDaoImpl implements FormTemplateDao {

	private static Logger log = Logger.getLogger(FormTemplateDaoImpl.class);

	/**
	 * Separator between category and name in the stored templateName; save rejects any name
	 * already containing it. Example: category "inv" and name "Q1" are stored as "inv::Q1".
	 */
	private static final String CATEGORY_CONST = "::";
	
	/**
	 * Selects every row whose blobData is null and fills it from binData and from data, updating
	 * each row, then commits before the caller opens its own session, so the caller's query
	 * already sees the filled column. A row with neither field set keeps a null blobData and is
	 * selected again on the next call.
	 */
	private void checkOldCol() throws Exception {
		log.info("CheckOldCol");
		Session hs = null;
		Transaction tx = null;
		try {
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();

			Criteria crit = hs.createCriteria(FormTemplate.class);
			crit.add(Restrictions.isNull("blobData"));
			List<FormTemplate> list = (List<FormTemplate>) crit.list();
			for (FormTemplate ft : list) {
				if (ft.getBinData() != null && ft.getBinData().length > 0) {
					byte[] bytes = ft.getBinData();
					if (bytes == null) {
						continue;
					}
					Blob blob = HibernateHelper.createBlob (bytes);
					ft.setBlobData(blob);
					hs.update(ft);
				}
				// When both binData and data are present, this branch runs second, so the blob
				// ends up holding the UTF-8 bytes of data.
				if (ft.getData() != null && !ft.getData().isEmpty()) {
					String s = ft.getData();
					Blob blob = HibernateHelper.createBlob (s.getBytes("UTF-8"));
					ft.setBlobData(blob);
					hs.update(ft);
				}
			}

			tx.commit();
		} catch (Exception e) {
			log.error(e, e);
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			// The caller's catch block receives this exception with its own tx still null, logs it
			// again and rethrows it, so the caller's query never runs.
			throw e;

		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}

	@Override
	public void delete(FormTemplate template) throws Exception {
		if (template == null) {
			log.info("FormTempalte jest null");
			throw new NullPointerException();
		}
		log.trace("****delete*****");
		log.info("templateName: " + template.getTemplateName());
		log.info("activityDefId: " + template.getActivityDefId());
		log.info("processDefId: " + template.getProcessDefId());
		log.info("userId: " + template.getUserId());

		if (StringUtils.isBlank(template.getActivityDefId())) {
			throw new NullPointerException("ActivityDefId jest null");
		}

		if (StringUtils.isBlank(template.getProcessDefId())) {
			throw new NullPointerException("ProcessDefId jest null");
		}

		if (StringUtils.isBlank(template.getUserId())) {
			throw new NullPointerException("UserId jest null");
		}

		if (StringUtils.isBlank(template.getTemplateName())) {
			throw new NullPointerException("TemplateName jest null");
		}

		Session hs = null;
		Transaction tx = null;
		try {
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();
			
			categorizeTemplate(template);

			// Callers pass the template's keys only; the stored row with these keys is deleted.
			FormTemplate stored = template.getId() != null ? template : (FormTemplate) hs.createCriteria(FormTemplate.class)
					.add(Restrictions.eq("activityDefId", template.getActivityDefId()))
					.add(Restrictions.eq("processDefId", template.getProcessDefId()))
					.add(Restrictions.eq("userId", template.getUserId()))
					.add(Restrictions.eq("templateName", template.getTemplateName())).uniqueResult();
			// A missing row is not an error: the transaction just commits with nothing deleted.
			if (stored != null) {
				hs.delete(stored);
			}

			tx.commit();
		} catch (Exception e) {
			log.error(e, e);
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			throw e;
		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public FormTemplate get(String activityDefId, String processDefId,
			String userId, String category, String templateName) throws Exception {

		log.trace("*******get********* ");

		log.info("activityId: " + activityDefId);
		log.info("porcessId: " + processDefId);
		log.info("userId: " + userId);

		if (StringUtils.isBlank(activityDefId)) {
			throw new NullPointerException("ActivityDefId jest null");
		}

		if (StringUtils.isBlank(processDefId)) {
			throw new NullPointerException("ProcessDefId jest null");
		}

		if (StringUtils.isBlank(userId)) {
			throw new NullPointerException("userId jest null");
		}

		Session hs = null;
		Transaction tx = null;
		FormTemplate template = null;

		try {
			checkOldCol();
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();
			Criteria crit = hs.createCriteria(FormTemplate.class);
			crit.add(Restrictions.eq("activityDefId", activityDefId));
			crit.add(Restrictions.eq("processDefId", processDefId));
			crit.add(Restrictions.eq("templateName", categorizeTemplateName(templateName, category)));
			crit.add(Restrictions.eq("userId", userId));

			template = (FormTemplate) crit.uniqueResult();

			if (template != null) {
				template.convertToJson();
				// Eviction must precede uncategorizeTemplate: otherwise the entity is still
				// managed and the commit below would flush the stripped name back into the row.
				hs.evict(template);
				
				uncategorizeTemplate(template);
			}

			tx.commit();
			return template;
		} catch (Exception e) {

			log.error("B\u0142\u0105d", e);
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			throw e;

		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<FormTemplate> getAll(String activityDefId, String processDefId)
			throws Exception {

		log.trace("*******getAll********* ");

		log.info("activityDefId: " + activityDefId);
		log.info("porcessDefId: " + processDefId);

		if (StringUtils.isBlank(activityDefId)) {
			throw new NullPointerException("ActivityDefId jest null");
		}

		if (StringUtils.isBlank(processDefId)) {
			throw new NullPointerException("ProcessDefId jest null");
		}

		Session hs = null;
		Transaction tx = null;
		List<FormTemplate> templates = null;

		try {
			checkOldCol();
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();
			Criteria crit = hs.createCriteria(FormTemplate.class);
			crit.add(Restrictions.eq("activityDefId", activityDefId));
			crit.add(Restrictions.eq("processDefId", processDefId));
			templates = (List<FormTemplate>) crit.list();

			for (FormTemplate ft : templates) {
				if (ft != null) {
					ft.convertToJson();
					hs.evict(ft);
					
					uncategorizeTemplate(ft);
				}
			}

			tx.commit();
			return templates;
		} catch (Exception e) {

			log.error("B\u0142\u0105d", e);
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			throw e;

		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<FormTemplate> getAll(String activityDefId, String processDefId,
			String userId) throws Exception {

		log.trace("*******getAll********* ");

		log.info("activityDefId: " + activityDefId);
		log.info("porcessDefId: " + processDefId);

		if (StringUtils.isBlank(activityDefId)) {
			throw new NullPointerException("ActivityDefId jest null");
		}

		if (StringUtils.isBlank(processDefId)) {
			throw new NullPointerException("ProcessDefId jest null");
		}

		Session hs = null;
		Transaction tx = null;
		List<FormTemplate> templates = null;

		try {
			checkOldCol();
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();
			Criteria crit = hs.createCriteria(FormTemplate.class);
			crit.add(Restrictions.eq("activityDefId", activityDefId));
			crit.add(Restrictions.eq("processDefId", processDefId));
			crit.add(Restrictions.eq("userId", userId));
			templates = (List<FormTemplate>) crit.list();

			for (FormTemplate ft : templates) {
				if (ft != null) {
					ft.convertToJson();
					hs.evict(ft);
					
					uncategorizeTemplate(ft);
				}
			}

			tx.commit();
			return templates;
		} catch (Exception e) {

			log.error("B\u0142\u0105d", e);
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			throw e;

		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}

	@Override
	public void save(FormTemplate template) throws Exception {

		if (template == null) {
			log.info("SortInfo jest null");
			throw new NullPointerException();
		}
		log.trace("****saveOrUpdate*****");
		log.info("templateName: " + template.getTemplateName());
		log.info("activityDefId: " + template.getActivityDefId());
		log.info("processDefId: " + template.getProcessDefId());
		log.info("data: " + template.getData());
		log.info("sortData: " + template.getDefault());
		log.info("userId: " + template.getUserId());

		if (StringUtils.isBlank(template.getActivityDefId())) {
			throw new NullPointerException("ActivityDefId jest null");
		}

		if (StringUtils.isBlank(template.getProcessDefId())) {
			throw new NullPointerException("ProcessDefId jest null");
		}

		if (StringUtils.isBlank(template.getTemplateName())) {
			throw new NullPointerException("templateName jest null");
		}
		
		if (template.getTemplateName().contains(CATEGORY_CONST)) {
			throw new IllegalArgumentException("reserved character used");
		}

		if (StringUtils.isBlank(template.getUserId())) {
			throw new NullPointerException("UserId jest null");
		}

		if (template.getData() == null) {
			throw new NullPointerException("Data jest null");
		}

		if (template != null) {
			// convertFromJson runs before checkOldCol and before any transaction, so an exception
			// from it leaves the database untouched.
			template.convertFromJson();
		}
		
		Session hs = null;
		Transaction tx = null;
		try {
			checkOldCol();
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();
			
			categorizeTemplate(template);
			
			Criteria crit = hs.createCriteria(FormTemplate.class);
			crit.add(Restrictions.eq("activityDefId",
					template.getActivityDefId()));
			crit.add(Restrictions.eq("processDefId", template.getProcessDefId()));
			crit.add(Restrictions.eq("userId", template.getUserId()));
			crit.add(Restrictions.eq("templateName",
					template.getTemplateName()));
			// Uniqueness is checked on the categorized name within the same activity, process and
			// user. Example: saving "Q1" in category "inv" fails with FormTemplateException when
			// "inv::Q1" already exists, and the catch rolls back.
			FormTemplate ft = (FormTemplate) crit.uniqueResult();
			if (ft != null) {
				throw new FormTemplateException("Szablon o podanej nazwie ju\u017c istnieje.");
			}

			// Only one default is kept per user, process and category. Every existing default
			// whose name matches this template's category is cleared before the new one is saved,
			// across every activity of the process, as in setDefault.
			if (template.getDefault()) {
				//znajdz obecny domyślny i zmien flage
				crit = hs.createCriteria(FormTemplate.class);
				crit.add(Restrictions.eq("processDefId", template.getProcessDefId()));
				crit.add(Restrictions.eq("default", true));
				crit.add(Restrictions.eq("userId", template.getUserId()));
				
				@SuppressWarnings("unchecked")
				List<FormTemplate> candidates = (List<FormTemplate>) crit.list();
				
				for (FormTemplate candidate : candidates) {
					// Candidate names are stored with their prefix, so they are compared against
					// the new template's category. A template without a category clears only
					// defaults whose names lack "::".
					if (matchesCategory(candidate.getTemplateName(), template.getCategory())) {
						candidate.setDefault(false);
						hs.update(candidate);
					}
				}
			}

			//save
			template.setData(null);
			// data and binData are nulled on the caller's object before hs.save, so the row is
			// written without them and the caller sees them cleared afterwards.
			template.setBinData(null);
			// The caller's object is saved as is, so after a successful save its templateName
			// keeps the category prefix.
			hs.save(template);

			tx.commit();
		} catch (Exception e) {
			log.error(e, e);
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			throw e;
		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}

	@Override
	public FormTemplate getDefault(String processDefId, String userId, String category)
			throws Exception {

		log.trace("*******get********* ");

		log.info("porcessId: " + processDefId);
		log.info("userId: " + userId);

		if (StringUtils.isBlank(processDefId)) {
			throw new NullPointerException("ProcessDefId jest null");
		}

		if (StringUtils.isBlank(userId)) {
			throw new NullPointerException("userId jest null");
		}

		Session hs = null;
		Transaction tx = null;
		try {
			checkOldCol();
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();
			Criteria crit = hs.createCriteria(FormTemplate.class);
			crit.add(Restrictions.eq("processDefId", processDefId));
			crit.add(Restrictions.eq("default", true));
			crit.add(Restrictions.eq("userId", userId));
		
			FormTemplate template = null;
			@SuppressWarnings("unchecked")
			List<FormTemplate> templates = crit.list();
			for (FormTemplate templateCandidate : templates) {
				if (matchesCategory(templateCandidate.getTemplateName(), category)) {
					template = templateCandidate;
					break;
				}
			}

			if (template != null) {
				template.convertToJson();
				hs.evict(template);
				
				uncategorizeTemplate(template);
			}
			tx.commit();
			return template;
		} catch (Exception e) {

			log.error("B\u0142\u0105d", e);
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			throw e;

		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}

	@Override
	public void setDefault(String activityDefId, String processDefId, String userId, String category,
			String templateName) throws Exception {
		log.trace("****setDefault*****");
		log.info("templateName: " + templateName);
		log.info("activityDefId: " + activityDefId);
		log.info("processDefId: " + processDefId);
		log.info("userId: " + userId);

		if (StringUtils.isBlank(activityDefId)) {
			throw new NullPointerException("ActivityDefId jest null");
		}

		if (StringUtils.isBlank(processDefId)) {
			throw new NullPointerException("ProcessDefId jest null");
		}

		if (StringUtils.isBlank(templateName)) {
			throw new NullPointerException("templateName jest null");
		}

		if (StringUtils.isBlank(userId)) {
			throw new NullPointerException("UserId jest null");
		}

		Session hs = null;
		Transaction tx = null;
		try {
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();

			Criteria crit = hs.createCriteria(FormTemplate.class);
			crit.add(Restrictions.eq("processDefId", processDefId));
			crit.add(Restrictions.eq("default", true));
			crit.add(Restrictions.eq("userId", userId));
			
			@SuppressWarnings("unchecked")
			List<FormTemplate> candidates = (List<FormTemplate>) crit.list();
			for (FormTemplate candidate : candidates) {
				if (matchesCategory(candidate.getTemplateName(), category)) {
					candidate.setDefault(false);
					hs.update(candidate);
				}
			}


			crit = hs.createCriteria(FormTemplate.class);
			crit.add(Restrictions.eq("activityDefId", activityDefId));
			crit.add(Restrictions.eq("processDefId", processDefId));
			crit.add(Restrictions.eq("templateName", categorizeTemplateName(templateName, category)));
			crit.add(Restrictions.eq("userId", userId));

			// uniqueResult yields null when nothing matches; the exception raised on the next line
			// is caught and rolls back the defaults already cleared above.
			FormTemplate ftDef = (FormTemplate) crit.uniqueResult();
			ftDef.setDefault(true);
			hs.save(ftDef);

			tx.commit();
		} catch (Exception e) {
			log.error(e, e);
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			throw e;
		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<FormTemplate> findByAny(
			String processType, String activityType, String user, String category) throws Exception {
		Session hs = null;
		Transaction tx = null;
		List<FormTemplate> templates = null;

		try {
			checkOldCol();
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();
			Criteria crit = hs.createCriteria(FormTemplate.class);
			if (StringUtils.isNotBlank(processType)) {
				crit.add(Restrictions.eq("processDefId", processType));
			}
			if (StringUtils.isNotBlank(activityType)) {
				crit.add(Restrictions.eq("activityDefId", activityType));
			}
			if (StringUtils.isNotBlank(user)) {
				crit.add(Restrictions.eq("userId", user));
			}
			if (StringUtils.isNotBlank(category)) {
				crit.add(Restrictions.eq("category", category));
			}

			templates = crit.list();
			
			// Only entities that pass the category test are evicted, renamed and returned; the
			// rest stay managed in the session until it closes.
			List<FormTemplate> matching = new ArrayList<>();

			for (FormTemplate ft : templates) {
				if (ft != null && matchesCategory(ft.getTemplateName(), category)) {
					ft.convertToJson();
					hs.evict(ft);

					uncategorizeTemplate(ft);
					matching.add(ft);
				}
			}

			tx.commit();
			return matching;
		} catch (Exception e) {

			log.error("B\u0142\u0105d", e);
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			throw e;

		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}
	
	/**
	 * Renames the given object in place, using the category the object itself carries.
	 */
	private void categorizeTemplate(FormTemplate template) {
		template.setTemplateName(categorizeTemplateName
				(template.getTemplateName(), template.getCategory()));
	}
	
	/**
	 * A blank or null category returns the name unchanged; otherwise it prepends the category and
	 * separator, e.g. "inv" and "Q1" give "inv::Q1".
	 */
	private String categorizeTemplateName(String name, String category) {
		if (StringUtils.isNotBlank(category)) {
			return category + CATEGORY_CONST + name;
		} else {
			return name;
		}
	}
	
	private void uncategorizeTemplate(FormTemplate template) {
		template.setTemplateName(uncategorizeTemplateName
				(template.getTemplateName(), template.getCategory()));
	}
	
	/**
	 * String.replace removes each occurrence of category + "::" in the name, e.g. "inv::Q1" with
	 * category "inv" gives "Q1"; a blank category leaves the name as is.
	 */
	private String uncategorizeTemplateName(String name, String category) {
		if (StringUtils.isNotBlank(category)) {
			return name.replace(category + CATEGORY_CONST, "");
		} else {
			return name;
		}
	}
	
	/**
	 * name is dereferenced in both branches, so a row with a null templateName raises
	 * NullPointerException here.
	 */
	private boolean matchesCategory(String name, String category) {
		if (!StringUtils.isNotBlank(category)) {
			// Jeśli category jest puste, to szukamy szablonów BEZ kategorii
			// (szablon "kategoria::nazwa" nie powinien pasować do pustej kategorii)
			return !name.contains(CATEGORY_CONST);
		}
		// This is a prefix test, so category "x" does not match a stored name like "ax::b".
		return name.startsWith(category + CATEGORY_CONST);
	}
}
