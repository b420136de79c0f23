/*
 * Stores and queries document views, which are rules tied to a process, task and user that pick
 * files to show, and applies those rules to file lists. Each persistence method opens its own
 * session from HibernateUtil and runs one transaction. On a HibernateException it rolls back and
 * rethrows, and in finally it closes the session, so the static methods share no state beyond the
 * logger. getDocumentViewForCurrentTask finds the rules for a task by widening its query step by
 * step. Its list is the input taken by getDocumentsForDocumentView and
 * getDocumentIdsForDocumentView, which filter files by class, name regex, order and count.
 */
package com.talrarex.database.documentViews;

import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentDataService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Restrictions;

public class DocumentViewsMethods {

	public static Logger log = Logger.getLogger(DocumentViewsMethods.class);
	
	/** As below, with where the view's documents are shown. */
	public static long addDocumentView(String document_view_name, String document_view_desc, String proc_def_id,
			   String task_def_id, String user_id, Long doc_class_id, Boolean is_descending,
			   Integer amount, String regex, DocumentViewDisplayLocation showOn) throws HibernateException {
		long id = addDocumentView(document_view_name, document_view_desc, proc_def_id, task_def_id, user_id, doc_class_id, is_descending, amount, regex);
		DocumentViewsTable view = getDocumentViewById(id);
		view.setShowOn(showOn);
		changeDocumentView(view);
		return id;
	}

	/**
	 * Builds the row with the nine-argument constructor, so id, showOn and both display flags
	 * start null. Returns the id that save filled in, read after the commit.
	 */
	public static long addDocumentView(String document_view_name, String document_view_desc, String proc_def_id, 
			   String task_def_id, String user_id, Long doc_class_id, Boolean is_descending,
			   Integer amount, String regex) throws HibernateException {

		log.debug("************************* DocumentViewsMethods.addDocumentView ********************");
		Session session = null;
		Transaction transaction = null;

		try {
			session = HibernateUtil.getSession();
			DocumentViewsTable documentViewsTable = new DocumentViewsTable(document_view_name, document_view_desc, proc_def_id, task_def_id, user_id, doc_class_id, is_descending, amount, regex);
			transaction = session.beginTransaction();
			session.save(documentViewsTable);
			transaction.commit();

			long lId = documentViewsTable.getId();

			return lId;
		} catch (HibernateException he) {					
			try {				
				// The open check avoids rolling back on a session the failure already closed. A
				// rollback failure is only logged, so the caller still receives the original
				// exception.
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}				
			} catch (HibernateException he1) {				
				log.error(he.getMessage(), he1);
			}							
			throw he;
		} finally {			
			try {				
				// Both the HibernateUtil session holder and the session itself are closed. An
				// error here is logged, not thrown, so it cannot replace the result or exception
				// of the try block.
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {				
				log.error(he.getMessage(), he);
			}			
		}
	}

	/**
	 * merge copies the given object's state onto the stored row with the same id, so a view loaded
	 * in an earlier, closed session can be edited and passed here.
	 */
	public static void changeDocumentView(DocumentViewsTable documentViewsTable) throws HibernateException{

		log.debug("************************* DocumentViewsMethods.changeDocumentView ********************");
		Session session = null;
		Transaction transaction = null;

		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			session.merge(documentViewsTable);
			transaction.commit();
		} catch (HibernateException he) {					
			try {				
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}				
			} catch (HibernateException he1) {				
				log.error(he.getMessage(), he1);
			}							
			throw he;
		} finally {			
			try {				
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {				
				log.error(he.getMessage(), he);
			}			
		}
	}

	/**
	 * Returns every stored view, unfiltered, in the order the database yields.
	 */
	public static List<DocumentViewsTable> getAllDocumentViews() throws HibernateException{

		log.debug("************************* DocumentViewsMethods.getAllDocumentViews ********************");
		Session session = null;
		Transaction transaction = null;

		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			List<DocumentViewsTable> result = session.createQuery("from DocumentViewsTable").list();
			transaction.commit();
			return result;
		} catch (HibernateException he) {					
			try {				
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}				
			} catch (HibernateException he1) {				
				log.error(he.getMessage(), he1);
			}							
			throw he;
		} finally {			
			try {				
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {				
				log.error(he.getMessage(), he);
			}			
		}
	}
	
	/**
	 * Returns null when no row has the given id, as Session.get does.
	 */
	public static DocumentViewsTable getDocumentViewById(Long lId) throws HibernateException {

		log.debug("************************* DocumentViewsMethods.getDocumentViewById ********************");
		Session session = null;
		Transaction transaction = null;

		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			DocumentViewsTable documentViewsTable = (DocumentViewsTable) session.get(DocumentViewsTable.class, lId);
			transaction.commit();

			return documentViewsTable;
		} catch (HibernateException he) {					
			try {				
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}				
			} catch (HibernateException he1) {				
				log.error(he.getMessage(), he1);
			}							
			throw he;
		} finally {			
			try {				
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {				
				log.error(he.getMessage(), he);
			}			
		}
	}

	/**
	 * Query by example: each non-null property of the argument becomes an equality test, and null
	 * properties add no condition.
	 */
	public static List<DocumentViewsTable> getDocumentViewsByExample(DocumentViewsTable documentViewsTable) throws HibernateException {

		log.debug("************************* DocumentViewsMethods.getDocumentViewsByExample ********************");
		Session session = null;
		Transaction transaction = null;

		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			Example example = Example.create(documentViewsTable);
			Criteria criteria = session.createCriteria(DocumentViewsTable.class).add(example);
			List<DocumentViewsTable> result = criteria.list();
			transaction.commit();
			return result;
		} catch (HibernateException he) {					
			try {				
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}				
			} catch (HibernateException he1) {				
				log.error(he.getMessage(), he1);
			}							
			throw he;
		} finally {			
			try {				
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {				
				log.error(he.getMessage(), he);
			}			
		}
	}

	/**
	 * Finds the views for a user at a process task by trying up to six ever wider queries and
	 * returning the first non-empty result. Order: exact process, task and user; then process and
	 * user with a blank task; user alone with blank task and process; process and task with a
	 * blank user; process alone with blank user and task; finally rows with all three blank. For
	 * example, a view saved with only user u1 is found at the third step when no row names u1 with
	 * the current process. If all six are empty, the last empty list is returned.
	 */
	public static List<DocumentViewsTable> getDocumentViewForCurrentTask(String procDefId, String taskDefId, String userId) throws HibernateException {

		log.debug("************************* DocumentViewsMethods.getDocumentViewForCurrentTask ********************");

		List<DocumentViewsTable> documentViewsTableList = null;
		Criteria criteria = null;
		
		Session session = null;
		Transaction transaction = null;

		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			// Null fields are left out of the example, so this first query constrains only
			// process, task and user.
			DocumentViewsTable documentViewsTableExample = new DocumentViewsTable(null, null, procDefId, taskDefId, userId, null, null, null, null);
			Example example = Example.create(documentViewsTableExample);
			
			criteria = session.createCriteria(DocumentViewsTable.class); criteria = criteria.add(example); documentViewsTableList = criteria.list();
			
			if(documentViewsTableList == null || documentViewsTableList.size() < 1){
				// Clearing a field in the example only drops its filter. The explicit restriction
				// then requires the column itself to be null or empty, so views bound to other
				// tasks are not picked up.
				documentViewsTableExample.setTask_def_id(null);
				example = Example.create(documentViewsTableExample);
				criteria = session.createCriteria(DocumentViewsTable.class); criteria = criteria.add(example);
				criteria = criteria.add(
					Restrictions.or(
						Restrictions.isNull("task_def_id"),
						Restrictions.eq("task_def_id", "")
					) 
				);
				
				
				documentViewsTableList = criteria.list();
				
				if(documentViewsTableList == null || documentViewsTableList.size() < 1){
					// Widens to views for the user alone: process is dropped from the example and
					// must also be blank in the row.
					documentViewsTableExample.setProc_def_id(null);
					example = Example.create(documentViewsTableExample);
					criteria = session.createCriteria(DocumentViewsTable.class); criteria = criteria.add(example);
					criteria = criteria.add(
						Restrictions.or(
							Restrictions.isNull("task_def_id"),
							Restrictions.eq("task_def_id", "")
						) 
					);
					criteria = criteria.add(
						Restrictions.or(
							Restrictions.isNull("proc_def_id"),
							Restrictions.eq("proc_def_id", "")
						) 
					);
					documentViewsTableList = criteria.list();
					
					if(documentViewsTableList == null || documentViewsTableList.size() < 1){
						// Process and task are restored and the user is cleared, switching to
						// views shared by all users.
						documentViewsTableExample.setProc_def_id(procDefId);
						documentViewsTableExample.setTask_def_id(taskDefId);
						documentViewsTableExample.setUser_id(null);
						example = Example.create(documentViewsTableExample);
						criteria = session.createCriteria(DocumentViewsTable.class); criteria = criteria.add(example);
						criteria = criteria.add(
							Restrictions.or(
								Restrictions.isNull("user_id"),
								Restrictions.eq("user_id", "")
							) 
						);
						documentViewsTableList = criteria.list();
						
						if(documentViewsTableList == null || documentViewsTableList.size() < 1){
							// Same user-wide search, now without the task: the row's user and task
							// must both be blank.
							documentViewsTableExample.setTask_def_id(null);
							example = Example.create(documentViewsTableExample);
							criteria = session.createCriteria(DocumentViewsTable.class); criteria = criteria.add(example);
							criteria = criteria.add(
								Restrictions.or(
									Restrictions.isNull("user_id"),
									Restrictions.eq("user_id", "")
								) 
							);
							criteria = criteria.add(
								Restrictions.or(
									Restrictions.isNull("task_def_id"),
									Restrictions.eq("task_def_id", "")
								) 
							);
							documentViewsTableList = criteria.list();
							
							if(documentViewsTableList == null || documentViewsTableList.size() < 1){
								// Last step: only rows whose process, task and user are all blank
								// qualify.
								documentViewsTableExample.setProc_def_id(null);
								example = Example.create(documentViewsTableExample);
								criteria = session.createCriteria(DocumentViewsTable.class); criteria = criteria.add(example);
								criteria = criteria.add(
									Restrictions.or(
										Restrictions.isNull("user_id"),
										Restrictions.eq("user_id", "")
									) 
								);
								criteria = criteria.add(
									Restrictions.or(
										Restrictions.isNull("task_def_id"),
										Restrictions.eq("task_def_id", "")
									) 
								);
								criteria = criteria.add(
									Restrictions.or(
										Restrictions.isNull("proc_def_id"),
										Restrictions.eq("proc_def_id", "")
									) 
								);
								documentViewsTableList = criteria.list();
							}
						}
					}
				}
			}
				
			// One transaction covers every fallback query, so all steps read within the same
			// session.
			transaction.commit();
			
			return documentViewsTableList;
		} catch (HibernateException he) {					
			try {				
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}				
			} catch (HibernateException he1) {				
				log.error(he.getMessage(), he1);
			}							
			throw he;
		} finally {			
			try {				
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {				
				log.error(he.getMessage(), he);
			}			
		}
	}

	/**
	 * An unknown id is a no-op: the row is fetched first and deleted only if found, and the commit
	 * still runs.
	 */
	public static void deleteDocumentViewById(Long lId) throws HibernateException{

		log.debug("************************* DocumentViewsMethods.deleteDocumentViewById ********************");
		Session session = null;
		Transaction transaction = null;

		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			DocumentViewsTable documentViewsTable = (DocumentViewsTable) session.get(DocumentViewsTable.class, lId);
			if(documentViewsTable != null){
				session.delete(documentViewsTable);
			}
			transaction.commit();
		} catch (HibernateException he) {					
			try {				
				if (transaction != null && session.isOpen()) {
					transaction.rollback();
				}				
			} catch (HibernateException he1) {				
				log.error(he.getMessage(), he1);
			}							
			throw he;
		} finally {			
			try {				
				HibernateUtil.closeSession();
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {				
				log.error(he.getMessage(), he);
			}			
		}
	}
	
	/**
	 * Applies each view in turn to the activity's WfFile list and returns their picks
	 * concatenated, with no file added twice across views. Per view, candidate classes are
	 * doc_class_id plus every document class whose name, or failing that whose id as text, the
	 * regex fully matches. A file passes when its class is in that set, or the set is empty, and
	 * the regex fully matches its file name, or its system file name when the name is blank. Any
	 * exception is logged and null is returned.
	 */
	public static List<WfFile> getDocumentsForDocumentView(List<DocumentViewsTable> documentViewsTableList, List<WfFile> activityDocuments) {
		log.debug("************************* DocumentViewsMethods.getDocumentIdsForDocumentView ********************");
		try {
			
			List<WfFile> resultList = new ArrayList<>();
			
			for(DocumentViewsTable documentViewsTable : documentViewsTableList){
				
				Long nDocumentClassId = documentViewsTable.getDoc_class_id();
				Integer nAmount = documentViewsTable.getAmount();
				Boolean bDescending = documentViewsTable.getIs_descending();
				String sRegex = documentViewsTable.getRegex();
				
				Set<Long> matchedDocClassesSet 	= new HashSet<Long>();
				
				Pattern pattern = null;
				
				if(StringUtils.isNotBlank(sRegex)){
					
					Long nDocClassId;
					String sDocClassName;
					Matcher matcher;			
					
					// The same compiled pattern picks document classes here and tests file names
					// below, so with a regex set, a file needs a matching name as well as a
					// matching class.
					pattern = Pattern.compile(sRegex);
					
					DocumentClassService dcs = ServiceFactory.getDocumentClassService();
					List<DocumentClass> docClassTableList = dcs.getAll();
					
					for(DocumentClass docClassTable : docClassTableList){
						
						nDocClassId = docClassTable.getId();
						sDocClassName = docClassTable.getName();
						
						matcher = pattern.matcher(sDocClassName);
						
						if(matcher.matches()){
							matchedDocClassesSet.add(nDocClassId);
						}
						else{
							// The id is tried only when the name fails to match; for example, a
							// regex of 12 selects the class with id 12 whatever its name.
							matcher = pattern.matcher(nDocClassId.toString());
							if(matcher.matches()){
								matchedDocClassesSet.add(nDocClassId);
							}
						}
					}
					
				}
				
				// The fixed class is added to the regex matches, so the two widen the allowed set
				// rather than narrow it.
				if(nDocumentClassId != null){
					matchedDocClassesSet.add(nDocumentClassId);
				}
				
				// With is_descending true and files [a, b, c], the view walks [c, b, a]; with
				// amount 2 and every file passing, it takes c and b.
				List<WfFile> viewDocuments = activityDocuments;
				if(bDescending){
					// A reversed copy, so the caller's list and the next views keep its order.
					viewDocuments = new ArrayList<>(activityDocuments);
					Collections.reverse(viewDocuments);
				}
				
				// count rises only for files actually added, so rejected or duplicate files do not
				// use up the view's amount.
				int count = 0;
				for(WfFile file : viewDocuments){
					
					if(count >= nAmount){
						break;
					}
					
					boolean bDocClassOK = true;
					boolean bFileNameRegexOK = true;

					if(pattern != null){
						
						String sMatcher = file.getFileName();
						if(StringUtils.isBlank(sMatcher)){
							sMatcher = file.getSystemFileName();
						}
						
						Matcher matcher = pattern.matcher(sMatcher);
						bFileNameRegexOK = matcher.matches();
					}

					Long docClassId = file.getDocumentClass().getId();
					if(CollectionUtils.isNotEmpty(matchedDocClassesSet)){
						if(!matchedDocClassesSet.contains(docClassId)){
							bDocClassOK = false;
						}
					}
					
					// Checks against everything added so far, including earlier views, so a file
					// taken by one view is not counted again by a later one.
					boolean alreadyExists = false;
					for (WfFile addedfile : resultList) {
						if(file.getId() == addedfile.getId()){
							alreadyExists = true;
							break;
						}
					}
					
					if(bDocClassOK && bFileNameRegexOK && !alreadyExists){
						resultList.add(file);
						count++;
					}
				}
				
				// resultList.size() is the running total across views so far, not this view's own
				// count.
				log.debug("Dodanie " + resultList.size() + " dokumentów z klasy " + documentViewsTable.getDocument_view_name() + " do listy wyświetlanych w widoku.");
			}
			
			return resultList;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Applies the same filtering as getDocumentsForDocumentView, but starts from file id strings
	 * and loads each file through FilesManager. Blank ids are skipped, and an id that fails to
	 * parse ends the call with null through the catch. Class membership is decided per file by
	 * looking up stored document data for each candidate class. Order and amount are applied after
	 * filtering, not while scanning.
	 */
	public static List<Files> getDocumentIdsForDocumentView(List<DocumentViewsTable> documentViewsTableList, String[] sAllFileIds) {
		
		log.debug("************************* DocumentViewsMethods.getDocumentIdsForDocumentView ********************");
		
		try {
			List<Files> resultList = new ArrayList<>();
			List<Files> alFiles = new ArrayList<>();
			FilesManager filesManager = new FilesManager();
			
			for(DocumentViewsTable documentViewsTable : documentViewsTableList){
				
				Long nDocumentClassId = documentViewsTable.getDoc_class_id();
				Integer nAmount = documentViewsTable.getAmount();
				Boolean bDescending = documentViewsTable.getIs_descending();
				String sRegex = documentViewsTable.getRegex();
				
				// Each view gets its own list; amount only sets its initial capacity here, and the
				// cap is applied further down.
				alFiles = new ArrayList<>(nAmount);
				
				Set<String> matchedDocClassesSet = new HashSet<String>();
				
				Pattern pattern = null;
				
				if(StringUtils.isNotBlank(sRegex)){
					
					String sDocClassId;
					String sDocClassName;
					Matcher matcher;
					
					pattern = Pattern.compile(sRegex);
					
					DocumentClassService dcs = ServiceFactory.getDocumentClassService();
					List<DocumentClass> docClassTableList = dcs.getAll();
					
					for(DocumentClass docClassTable : docClassTableList){
						
						sDocClassId = String.valueOf(docClassTable.getId());
						sDocClassName = docClassTable.getName();
						
						matcher = pattern.matcher(sDocClassName);
						
						if(matcher.matches()){
							matchedDocClassesSet.add(sDocClassId);
						}
						else{
							matcher = pattern.matcher(sDocClassId);
							if(matcher.matches()){
								matchedDocClassesSet.add(sDocClassId);
							}
						}
					}
				}
				
				if(nDocumentClassId != null){
					matchedDocClassesSet.add(String.valueOf(nDocumentClassId));
				}
				
				for(String sFileId : sAllFileIds){
					if(StringUtils.isNotBlank(sFileId)){
						
						boolean bDocClassOK = true;
						boolean bFileNameRegexOK = true;
						
						// A file id with no stored file is skipped without affecting the view.
						Files files = filesManager.GetFile(Long.parseLong(sFileId));
						if(files != null){
							
							if(pattern != null){
								
								String sMatcher = files.getOrg_name();
								if(StringUtils.isBlank(sMatcher)){
									sMatcher = files.getName();
								}
								
								Matcher matcher = pattern.matcher(sMatcher);
								bFileNameRegexOK = matcher.matches();
							}

							// bDocClassOK starts true, so with no candidate classes the class test
							// passes. Otherwise classes are tried one by one. The first with
							// document data for this file, or failing that a newest version found
							// for the admin user, ends the loop. If none has either, the last
							// lookup leaves the flag false.
							if(matchedDocClassesSet.size() > 0){
								
								DocumentData documentData;
								DocumentDataService documentDataService = SpringContext.getBean(DocumentDataService.class);
								
								for(String sMatchedDocClassId : matchedDocClassesSet){
									FileVersionsManager fma = new FileVersionsManager();
									Long lFileId = new Long(sFileId);
									documentData = documentDataService.getDocumentDataByFileId(Long.valueOf(sMatchedDocClassId), lFileId);
									if(documentData == null){
										ExtendedDocumentData extDocData = fma.findNewestVersion(lFileId, "admin", sMatchedDocClassId);
										bDocClassOK = extDocData == null ? false : true;
									}
									else{
										bDocClassOK = documentData == null ? false : true;
									}
									if(bDocClassOK){
										break;
									}
								}
							}
							
							// Duplicates are checked only against files kept by earlier views,
							// which are already in resultList.
							boolean alreadyExists = false;
							for (Files file : resultList) {
								if(file.getId().equals(files.getId())){
									alreadyExists = true;
									break;
								}
							}
							if(bDocClassOK && bFileNameRegexOK && !alreadyExists){
								alFiles.add(files);
							}
						}
					}
				}
				
				// Reversal runs on the filtered list, which is in input id order. For example, ids
				// 5, 7, 9 all passing with amount 2 give [9, 7] when descending and [5, 7] when
				// ascending.
				if(bDescending){
					Collections.reverse(alFiles);
				}
				
				// subList is a view of alFiles, copied into resultList by the addAll below.
				if(nAmount < alFiles.size())
					alFiles = alFiles.subList(0, nAmount);
				
				log.debug("Dodanie " + alFiles.size() + " dokumentów z klasy " + documentViewsTable.getDocument_view_name() + " do listy wyświetlanych w widoku.");
				
				resultList.addAll(alFiles);
			}
			
			return resultList;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
