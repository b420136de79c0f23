/*
 * Stores and reads per-user form templates through Hibernate. Each public method opens its own
 * session and transaction, commits on success, and on failure rolls back and rethrows, always
 * closing the session in finally. A category is folded into the stored template name as a
 * "category::name" prefix. Writes and lookups add that prefix, reads strip it from detached
 * copies, and matchesCategory filters rows by it. Before each read and each save, checkOldCol runs
 * in a separate transaction to copy legacy text or byte content into the blob column. Save and
 * setDefault clear other default flags of the same process, user and category before setting a new
 * one.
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

public class FormTemplateDaoImpl implements FormTemplateDao {

	private static Logger log = Logger.getLogger(FormTemplateDaoImpl.class);
	
	/**
	 * Separator between category and name inside the stored templateName. Save rejects names that
	 * contain it, so exactly one category prefix can be added and stripped.
	 */
	private static final String CATEGORY_CONST = "::";
	
	/**
	 * Przekonwertowanie danych z kolumn tekstowych i bajtowych do zunifikowanej
	 * kolumny blob.
	 */
	private void checkOldCol() throws Exception {
		log.debug("CheckOldCol");
		Session hs = null;
		Transaction tx = null;
		try {
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();

			// Only rows whose blob is still null are candidates, so rows converted on an earlier
			// call are not touched again.
			Criteria crit = hs.createCriteria(FormTemplate.class);
			crit.add(Restrictions.isNull("blobData"));
			List<FormTemplate> list = crit.list();

			for (FormTemplate ft : list) {
				if (ft.getBinData() != null && ft.getBinData().length > 0) {
					byte[] bytes = ft.getBinData();
					if (bytes == null)
						continue;
					Blob blob = HibernateHelper.createBlob(bytes);
					ft.setBlobData(blob);
					hs.update(ft);
				}

				// This runs after the byte branch, so when a row has both columns filled, the
				// UTF-8 bytes of the text column overwrite the blob built from binData.
				if (ft.getData() != null && !ft.getData().isEmpty()) {
					String s = ft.getData();
					Blob blob = HibernateHelper.createBlob(s.getBytes("UTF-8"));
					ft.setBlobData(blob);
					hs.update(ft);
				}
			}

			// Committing here writes the converted blobs before the caller opens its own session,
			// so the caller's query sees them.
			tx.commit();
		} catch (Exception e) {
			log.error(e,e);
			if (tx != null && tx.isActive())
				tx.rollback();
			// The exception propagates, so a failed conversion aborts the read or save that called
			// this method.
			throw e;
		} finally {
			if (hs != null && hs.isOpen())
				hs.close();
		}
	}
	
	@Override
	public void delete(FormTemplate template) throws Exception {
		// Every key part must be non-blank. A null or blank value throws NullPointerException
		// before any session is opened.
		if (template == null) {
			log.debug("FormTempalte jest null");
			throw new NullPointerException();
		}
		log.trace("****delete*****");
		log.debug("templateName: " + template.getTemplateName());
		log.debug("activityDefId: " + template.getActivityDefId());
		log.debug("processDefId: " + template.getProcessDefId());
		log.debug("userId: " + template.getUserId());

		if (StringUtils.isBlank(template.getActivityDefId()))
			throw new NullPointerException("ActivityDefId jest null");
		if (StringUtils.isBlank(template.getProcessDefId()))
			throw new NullPointerException("ProcessDefId jest null");
		if (StringUtils.isBlank(template.getUserId()))
			throw new NullPointerException("UserId jest null");
		if (StringUtils.isBlank(template.getTemplateName()))
			throw new NullPointerException("TemplateName jest null");

		Session hs = null;
		Transaction tx = null;
		try {
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();
			
			// This rewrites the caller's object in place, so name x with category A becomes A::x
			// and stays that way after the method returns.
			categorizeTemplate(template);
			
			hs.delete(template);
			tx.commit();
		} catch (Exception e) {
			log.error(e,e);
			if (tx != null && tx.isActive())
				tx.rollback();
			throw e;
		} finally {
			if (hs != null && hs.isOpen())
				hs.close();
		}
	}
	
	/**
	 * Looks up one template by activity, process, user and stored name, combining category and
	 * name as save does. Category A with name x queries A::x, while a blank category queries x
	 * alone.
	 */
	@Override
	public FormTemplate get(String activityDefId, String processDefId, String userId, String category, String templateName) throws Exception {
		log.trace("*******get********* ");
		log.debug("activityId: " + activityDefId);
		log.debug("porcessId: " + processDefId);
		log.debug("userId: " + userId);
		if (StringUtils.isBlank(activityDefId))
			throw new NullPointerException("ActivityDefId jest null");
		if (StringUtils.isBlank(processDefId))
			throw new NullPointerException("ProcessDefId jest null");
		if (StringUtils.isBlank(userId))
			throw new NullPointerException("userId jest null");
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
			crit.add(Restrictions.eq("templateName", categorizeTemplateName(templateName,category)));
			crit.add(Restrictions.eq("userId", userId));
			// Hibernate's uniqueResult throws when more than one row matches. No match gives null,
			// which is returned unchanged.
			template = (FormTemplate) crit.uniqueResult();

			if(template != null) {
				template.convertToJson();
				// The entity is detached before its name is stripped, so neither the JSON
				// conversion nor the shortened name is flushed when the transaction commits.
				hs.evict(template);
				// With category A, the stored name A::x is returned as x.
				uncategorizeTemplate(template);
			}
			
			tx.commit();
			
		} catch (Exception e) {
			log.error("Błąd", e);
			if (tx != null && tx.isActive())
				tx.rollback();

			throw e;
		} finally {
			if (hs != null && hs.isOpen())
				hs.close();
		}
		return template;
	}
	
	/**
	 * Returns the templates of the activity and process for all users, each converted, detached
	 * and stripped of its category prefix. When no row matches, the result is an empty list.
	 */
	@Override
	public List<FormTemplate> getAll(String activityDefId, String processDefId) throws Exception {
		log.trace("*******getAll********* ");
		log.debug("activityDefId: " + activityDefId);
		log.debug("porcessDefId: " + processDefId);
						
		if (StringUtils.isBlank(activityDefId))
			throw new NullPointerException("ActivityDefId jest null");
		if (StringUtils.isBlank(processDefId))
			throw new NullPointerException("ProcessDefId jest null");
		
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
			templates = crit.list();
			
			for(FormTemplate ft : templates){
				if(ft != null) {
					ft.convertToJson();
					hs.evict(ft);
					uncategorizeTemplate(ft);
				}
			}
			
			tx.commit();
			
		} catch (Exception e) {
			log.error("Błąd", e);
			if (tx != null && tx.isActive())
				tx.rollback();

			throw e;
		} finally {
			if (hs != null && hs.isOpen())
				hs.close();
		}
		return templates;
	}
	
	/**
	 * Works like the two-argument variant but is restricted to one user. Unlike the activity and
	 * process ids, userId is not checked for blank.
	 */
	@Override
	public List<FormTemplate> getAll(String activityDefId, String processDefId, String userId) throws Exception {
		log.trace("*******getAll********* ");
		log.debug("activityDefId: " + activityDefId);
		log.debug("porcessDefId: " + processDefId);
				
		
		if (StringUtils.isBlank(activityDefId))
			throw new NullPointerException("ActivityDefId jest null");
		if (StringUtils.isBlank(processDefId))
			throw new NullPointerException("ProcessDefId jest null");
		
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
			templates = crit.list();
			
			for(FormTemplate ft : templates){
				if (ft != null) {
					ft.convertToJson();
					hs.evict(ft);
					uncategorizeTemplate(ft);
				}
			}
			
			tx.commit();
			
		} catch (Exception e) {
			log.error("Błąd", e);
			if (tx != null && tx.isActive())
				tx.rollback();

			throw e;
		} finally {
			if (hs != null && hs.isOpen())
				hs.close();
		}
		return templates;
	}
	
	/**
	 * Inserts a new template. If another row already has the same activity, process, user and
	 * categorized name, it throws FormTemplateException inside the transaction, which is then
	 * rolled back.
	 */
	@Override
	public void save(FormTemplate template) throws Exception {
		if(template == null) {
			log.debug("SortInfo jest null");
			throw new NullPointerException();
		}
		log.trace("****saveOrUpdate*****");
		log.debug("templateName: " + template.getTemplateName());
		log.debug("activityDefId: " + template.getActivityDefId());
		log.debug("processDefId: " + template.getProcessDefId());
		log.debug("data: " + template.getData());
		log.debug("sortData: " + template.getDefault());
		log.debug("userId: " + template.getUserId());
		
		if (StringUtils.isBlank(template.getActivityDefId()))
			throw new NullPointerException("ActivityDefId jest null");
		if (StringUtils.isBlank(template.getProcessDefId()))
			throw new NullPointerException("ProcessDefId jest null");
		if (StringUtils.isBlank(template.getTemplateName()))
			throw new NullPointerException("templateName jest null");
		// The separator is reserved so that a stored name always splits into at most one category
		// prefix and the bare name.
		if (template.getTemplateName().contains("::"))
			throw new IllegalArgumentException("reserved character used");
		if (StringUtils.isBlank(template.getUserId()))
			throw new NullPointerException("UserId jest null");
		if (template.getData() == null)
			throw new NullPointerException("Data jest null");
		
		if (template != null) {
			template.convertFromJson();
		}
		
		Session hs = null;
		Transaction tx = null;
		try {
			
			checkOldCol();
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();
			
			// From here on, the caller's template holds the categorized name, for example A::x for
			// name x in category A. The duplicate check below uses that form.
			categorizeTemplate(template);
			
			Criteria crit = hs.createCriteria(FormTemplate.class);
			crit.add(Restrictions.eq("activityDefId", template.getActivityDefId()));
			crit.add(Restrictions.eq("processDefId", template.getProcessDefId()));
			crit.add(Restrictions.eq("userId", template.getUserId()));
			crit.add(Restrictions.eq("templateName", template.getTemplateName()));

			FormTemplate ft = (FormTemplate) crit.uniqueResult();
			if (ft != null) {
				throw new FormTemplateException("Szablon o podanej nazwie już istnieje.");
			}

			// Clears every previous default in the same user, process and category. The
			// query does not filter by activityDefId, so a default on another activity is
			// cleared too.
			if(template.getDefault()) {				
				crit = hs.createCriteria(FormTemplate.class);
				crit.add(Restrictions.eq("processDefId", template.getProcessDefId()));
				crit.add(Restrictions.eq("default", true));
				crit.add(Restrictions.eq("userId", template.getUserId()));
				
				List<FormTemplate> candidates = crit.list();
				for(FormTemplate candidate : candidates) {
					if(matchesCategory(candidate.getTemplateName(), template.getCategory())) {
						candidate.setDefault(false);
						hs.update(candidate);
					}
				}
			}
			// The text and byte columns are saved as null, so the new row carries its content only
			// through the blob column.
			template.setData(null);
			template.setBinData(null);
			hs.save(template);
			tx.commit();
		} catch(Exception e) {
			log.error(e,e);
			if (tx != null && tx.isActive())
				tx.rollback();
			throw e;
		} finally {
			if (hs != null && hs.isOpen())
				hs.close();			
		}
	}	
	
	/**
	 * Returns the first default template of the process and user whose name matches the category,
	 * or null if there is none. Category A picks A::x but skips B::y and plain z. A blank category
	 * picks only names without a separator.
	 */
	@Override
	public FormTemplate getDefault(String processDefId, String userId, String category) throws Exception { 
		log.trace("*******get********* ");
		log.debug("porcessId: " + processDefId);
		log.debug("userId: " + userId);
		
		if (StringUtils.isBlank(processDefId))
			throw new NullPointerException("ProcessDefId jest null");
		if (StringUtils.isBlank(userId))
			throw new NullPointerException("userId jest null");
		
		Session hs = null;
		Transaction tx = null;
		try {

			checkOldCol();
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();
			
			Criteria crit =  hs.createCriteria(FormTemplate.class);
			crit.add(Restrictions.eq("processDefId", processDefId));
			crit.add(Restrictions.eq("default", true));
			crit.add(Restrictions.eq("userId", userId));
			
			FormTemplate template = null;
			List<FormTemplate> templates = crit.list();
			for(FormTemplate templateCandidate : templates) {
				if(matchesCategory(templateCandidate.getTemplateName(), category)) {
					template = templateCandidate;
					break;
				}
			}
			if (template != null) {
				template.convertToJson();
				hs.evict(template);
				uncategorizeTemplate(template);
			}
			
			// The returned entity was evicted before this commit, so the name change made by
			// uncategorizeTemplate is not written back.
			tx.commit();
			
			return template;
		} catch (Exception e) {
			log.error("Błąd", e);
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
	 * Moves the default flag to the named template in a single transaction, so a failure leaves
	 * the earlier default in place.
	 */
	@Override
	public void setDefault(String activityDefId, String processDefId, String userId, String category, String templateName) throws Exception {
		log.trace("****setDefault*****");
		log.debug("templateName: " + templateName);
		log.debug("activityDefId: " + activityDefId);
		log.debug("processDefId: " + processDefId);
		log.debug("userId: " + userId);
		
		if (StringUtils.isBlank(activityDefId))
			throw new NullPointerException("ActivityDefId jest null");
		if (StringUtils.isBlank(processDefId))
			throw new NullPointerException("ProcessDefId jest null");
		if (StringUtils.isBlank(templateName))
			throw new NullPointerException("templateName jest null");
		if (StringUtils.isBlank(userId))
			throw new NullPointerException("UserId jest null");
		Session hs = null;
		Transaction tx = null;
		
		try {
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();

			// As in save, the clearing step filters by process and user but not by activity, so
			// matching defaults on other activities are cleared as well.
			Criteria crit =  hs.createCriteria(FormTemplate.class);
			crit.add(Restrictions.eq("processDefId", processDefId));
			crit.add(Restrictions.eq("default", true));
			crit.add(Restrictions.eq("userId", userId));
			
			List<FormTemplate> candidates = crit.list();
			for(FormTemplate candidate : candidates) {
				if(matchesCategory(candidate.getTemplateName(), category)) {
					candidate.setDefault(false);
					hs.update(candidate);
				}
			}
			
			crit = hs.createCriteria(FormTemplate.class);
			crit.add(Restrictions.eq("activityDefId", activityDefId));
			crit.add(Restrictions.eq("processDefId", processDefId));
			// The name is combined with the category as in get, so A and x query A::x.
			crit.add(Restrictions.eq("templateName", categorizeTemplateName(templateName, category)));
			crit.add(Restrictions.eq("userId", userId));
			
			FormTemplate ftDef = (FormTemplate)crit.uniqueResult();
			ftDef.setDefault(true);
			hs.save(ftDef);
			tx.commit();

			
		} catch (Exception e) {
			log.error(e,e);
			if (tx != null && tx.isActive())
				tx.rollback();
			throw e;
		} finally {
			if (hs != null && hs.isOpen())
				hs.close();
		}
	}	
	
	/**
	 * Each non-blank argument adds one equality restriction, and no argument is required. If all
	 * arguments are blank, the query covers every template, and only the category name filter
	 * below narrows the result.
	 */
	@Override
	public List<FormTemplate> findByAny(String processType, String activityType, String user, String category) throws Exception {
		Session hs = null;
		Transaction tx = null;
		List<FormTemplate> templates = null;
		try {

			checkOldCol();
			hs = CUFHibernateUtil.getSession();
			tx = hs.beginTransaction();

			Criteria crit = hs.createCriteria(FormTemplate.class);

			if (StringUtils.isNotBlank(processType))
				crit.add(Restrictions.eq("processDefId", processType));
			if (StringUtils.isNotBlank(activityType))
				crit.add(Restrictions.eq("activityDefId", activityType));
			if (StringUtils.isNotBlank(user))
				crit.add(Restrictions.eq("userId", user));
			// With a category, a row must match both the category property and the name-prefix
			// check below.
			if (StringUtils.isNotBlank(category))
				crit.add(Restrictions.eq("category", category));

			templates = crit.list();
			List<FormTemplate> matching = new ArrayList<>();
			
			for(FormTemplate ft : templates){
				// The name filter also runs when category is blank and then keeps only names
				// without a separator. Name x stays, and A::x is dropped.
				if(ft != null && matchesCategory(ft.getTemplateName(), category)) {
					ft.convertToJson();
					hs.evict(ft);
					uncategorizeTemplate(ft);
					matching.add(ft);
				}
			}
			
			tx.commit();
			
			// The returned list is a new list holding only the rows that passed the filter, each
			// already detached.
			return matching;
		} catch (Exception e) {
			log.error("Błąd", e);
			if (tx != null && tx.isActive())
				tx.rollback();

			throw e;
		} finally {
			if (hs != null && hs.isOpen())
				hs.close();
		}
	}	
	
	/**
	 * Uses the template's own category property and replaces its name in place.
	 */
	private void categorizeTemplate(FormTemplate template) {
		template.setTemplateName(categorizeTemplateName(template.getTemplateName(), template.getCategory()));
	}
	
	/**
	 * A null or blank category leaves the name as it is. Otherwise category A and name x give
	 * A::x.
	 */
	private String categorizeTemplateName(String name, String category) {
		if(StringUtils.isNotBlank(category)) {
			return category + CATEGORY_CONST + name;
		}
		return name;
	}
	
	private void uncategorizeTemplate(FormTemplate template) {
		template.setTemplateName(uncategorizeTemplateName(template.getTemplateName(), template.getCategory()));
	}
	
	/**
	 * Removes every occurrence of category followed by the separator, not only a leading one, so
	 * A::x becomes x for category A. A blank category returns the name unchanged.
	 */
	private String uncategorizeTemplateName(String name, String category) {
		if(StringUtils.isNotBlank(category)) {
			return name.replace(category + CATEGORY_CONST, "");
		}
		return name;
	}
	
	/**
	 * With a category, the name must start with "category::". Without one, the name must contain no
	 * "::" at all. Example: "A::x" matches "A" but not blank, and a category "B" does not match
	 * "AB::x". A null name throws.
	 */
	private boolean matchesCategory(String name, String category) {
		if(StringUtils.isNotBlank(category)) {
			return name.startsWith(category + CATEGORY_CONST);
		} else {
			return !name.contains(CATEGORY_CONST);
		}
	}
}
