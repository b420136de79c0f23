/*
 * Maintains ActivityDocument links, which attach archived files to processes and activities,
 * through Hibernate criteria queries, and carries those links forward when the workflow moves on.
 * The detach methods build criteria on the process, activity and file aliases and delete every
 * match. rewriteProcessDocuments runs inside a Shark transaction and gives a newly created
 * activity copies of the documents of its predecessors. To gather those documents,
 * getDocumentsFromActivity merges entities still pending in the Shark transaction with rows
 * already persisted. That merge runs inside a Hibernate transaction template over the autowired
 * HibernateTransactionManager.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentDao;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

@Service("activityDocumentService")
public class ActivityDocumentServiceImpl extends
		EditableServiceImpl<ActivityDocument, Long, ActivityDocumentDao>
		implements ActivityDocumentService {

	@Autowired
	HibernateTransactionManager htm;
	
	@Autowired
	private InternalSharkTransactionManager txManager;
	
	@Autowired
	private FileFinder ff;
	
	@Autowired
	private ActivityService as;
	
	@Autowired
	private ActivityFinder af;
	
	@Autowired
	private ProcessService ps;
	
	@Autowired
	private DocumentService ds;
	
	@Autowired
	public void setDao(ActivityDocumentDao dao) {
		super.dao = dao;
	}

	public void updateActivityDocument(ActivityDocument ad){
		dao.update(ad);
	}


	/**
	 * Reports whether at least one ActivityDocument references the given activity entity.
	 */
	@Transactional
	public boolean hasDocuments(ActivityEntity act){
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.add(Restrictions.eq("activity", act));
		
		if (findByCriteria(dc).isEmpty()){
			return false;
		}
		
		return true;
	}
	
	@Override
	@Transactional
	public void detachDocument(Long fileId, String processId) {
		
		WfDocument doc = ds.getDocument(fileId);
		// Resolves the file id to a WfDocument so both overloads share the same deletion path.
		detachDocument(doc, processId);
		
	}
	
	@Override
	@Transactional
	public void detachDocument(WfDocument document, String processId){
	
		// Only activities the finder reports as open lose the link; links on closed activities are
		// kept. Each open activity is matched by its activityId and the document's file id.
		List<Activity> opened = af.findOpenedActivities(processId);
		for (Activity activity : opened) {
			DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
			
			dc.createAlias("activity", "activity");
			dc.add(Restrictions.eq("activity.activityId", activity.getActivityId()));
			
			dc.createAlias("file","file");
			dc.add(Restrictions.eq("file.id", document.getFile().getId()));
			
			List<ActivityDocument> ads = findByCriteria(dc);
			for (ActivityDocument ad: ads){
				delete(ad);
			}
		}	
			
	}
	
	@Override
	@Transactional
	public void detachDocumentFromActivity(Long fileId, String processId, String activityId) {
		WfDocument doc = ds.getDocument(fileId);
		detachDocumentFromActivity(doc, processId, activityId);
	}
	
	/**
	 * Deletes every link of the given activity in the given process whose file id appears in
	 * fileIds.
	 */
	@Override
	@Transactional
	public void detachDocumentsFromActivity(List<Long> fileIds, String processId, String activityId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		
		dc.createAlias("process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		
		dc.createAlias("activity", "activity");
		dc.add(Restrictions.eq("activity.activityId", activityId));
		
		dc.createAlias("file","file");
		dc.add(Restrictions.in("file.id", fileIds));
		
		List<ActivityDocument> ads = findByCriteria(dc);
		for (ActivityDocument ad: ads){
			delete(ad);
		}
		
	}

	@Override
	@Transactional
	public void detachDocumentFromActivity(WfDocument document, String processId, String activityId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		
		dc.createAlias("process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		
		dc.createAlias("activity", "activity");
		dc.add(Restrictions.eq("activity.activityId", activityId));
		
		dc.createAlias("file","file");
		dc.add(Restrictions.eq("file.id", document.getFile().getId()));
		
		// At most one link is expected per process, activity and file; when none exists nothing is
		// deleted.
		ActivityDocument ad = findOne(dc);
		
		if(ad != null) {
			delete(ad);
		}
		
	}
	
	
	/**
	 * REQUIRES_NEW suspends any surrounding transaction, so these deletions commit or roll back on
	 * their own, independent of the caller.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void detachAllDocumentsFromProcess(String processId) {
	
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		
		List<ActivityDocument> ads = findByCriteria(dc);
		for (ActivityDocument ad: ads){
			delete(ad);
		}
		
	}
	
	/**
	 * Returns every link to the file, across all processes and activities.
	 */
	@Override
	@Transactional
	public List<ActivityDocument> getActivityDocuments(Long fileId) {	
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		
		dc.createAlias("file","file");
		dc.add(Restrictions.eq("file.id", fileId));
		
		return findByCriteria(dc);
	}
	

	@Override
	public void rewriteProcessDocuments(String processId, String newActivityId,List<String> prevActivities, SharkTransaction st) {

		ExtendedSharkTransaction tx = (ExtendedSharkTransaction) st;
		// An empty predecessor list is treated as the process start. Entities in the Shark
		// transaction with a blank activityId are process-level documents, and each one is copied
		// to the new activity.
		if (prevActivities.isEmpty()){
			//if start process copy all processDocuments to newActivity
			List<ActivityDocumentDo> docs = tx.getEntities(ActivityDocumentDo.class);
			for (ActivityDocumentDo ado : docs) {
				if (StringUtils.isBlank(ado.getActivityId())){
					try {
						ActivityDocumentDo add = new ActivityDocumentDo(processId, newActivityId,ado.getUserId(),
								ado.getFileId(), ado.getFileVersionId(), ado.getDate(), false);
						// The copy needs the engine's internal object ids of the process and the
						// new activity, resolved through the same transaction.
						add.setProcId(SharkTransactionInternalUtils.getProcessObjectId(processId, tx));
						add.setActId(SharkTransactionInternalUtils.getActivityObjectId(processId, newActivityId, tx));
						tx.addEntity(add);
					} catch (Exception e) {
						throw new ServiceException(e);
					} 
				}
			}
		}

		// fileIds spans all predecessors, so a file reached from several of them is linked once,
		// with the copy taken from the first predecessor met. Example: A holds files 1 and 2 and B
		// holds 2 and 3, so the new activity gets 1, 2 and 3, with file 2 copied from A.
		Set<Long> fileIds = new HashSet<>();
		for (String activityId : prevActivities) {
			for (ActivityDocumentDo doc : getDocumentsFromActivity(processId, activityId)) {
				Long fileId = doc.getFileId();
				if (!fileIds.contains(fileId)){
					fileIds.add(fileId);
					try {
						ActivityDocumentDo add = new ActivityDocumentDo(processId, newActivityId, doc.getUserId(), 
								fileId,doc.getFileVersionId(),doc.getDate(),false);
						add.setProcId(SharkTransactionInternalUtils.getProcessObjectId(processId, tx));
						add.setActId(SharkTransactionInternalUtils.getActivityObjectId(processId, newActivityId, tx));
						tx.addEntity(add);
					} catch (Exception e) {
						throw new ServiceException(e);
					}
				}
			}
		}
	}

	/**
	 * Collects the documents visible for one activity. These are pending Shark transaction
	 * entities whose activityId is blank or equal to the given one, plus persisted links not
	 * already among them.
	 */
	private List<ActivityDocumentDo> getDocumentsFromActivity(String processId, String activityId) {
		List<ActivityDocumentDo> docs = txManager
				.getSharkTransaction().getEntities(ActivityDocumentDo.class);
		
		List<ActivityDocumentDo> toRemove = new ArrayList<>();
		for (ActivityDocumentDo activityDocumentDo : docs) {
			// Only entities bound to a different activity are dropped; blank activity ids count as
			// process-level and are kept.
			if (StringUtils.isNotBlank(activityDocumentDo.getActivityId()) 
					&& !activityDocumentDo.getActivityId().equals(activityId)){
				toRemove.add(activityDocumentDo);
			}
		}
		docs.removeAll(toRemove);
		
		// The persisted links are read through Hibernate, so the query runs inside a
		// TransactionTemplate on the Hibernate manager rather than in the Shark transaction.
		TransactionTemplate tt = new TransactionTemplate(htm);
		@SuppressWarnings("unchecked")
		List<ActivityDocumentDo> documents = tt.execute(new TransactionCallback<List<ActivityDocumentDo>>() {
			@Override
			public List<ActivityDocumentDo> doInTransaction(
					TransactionStatus status) {
				List<ActivityDocument> aDocs = getActivityDocuments(processId, activityId);
				mergeDocs(aDocs, docs);
				return docs;
			}
		});	
	   return documents;
	}
	
	private List<ActivityDocument> getActivityDocuments(String processId,
			String activityId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.createAlias("process", "process");
		dc.createAlias("activity", "activity");
		dc.add(Restrictions.eq("process.processId", processId));
		dc.add(Restrictions.eq("activity.activityId", activityId));
		return findByCriteria(dc);
	}


	/**
	 * Appends the persisted links to docs, skipping any file id already present in the pending
	 * entities. Entries from the running Shark transaction therefore take priority. Example:
	 * pending files {5} and persisted files 5 and 7 give docs with 5 (pending) and 7 (persisted).
	 */
	private void mergeDocs(List<ActivityDocument> aDocs, List<ActivityDocumentDo> docs) {
		Set<Long> fileIds = new HashSet<>();
		for (ActivityDocumentDo doc: docs){
			fileIds.add(doc.getFileId());
		}
		for (ActivityDocument doc : aDocs) {
			if (!fileIds.contains(doc.getFile().getId())){
				try {
					// Each persisted link is converted into a Shark entity holding the process id,
					// activity id, user object id, file id, version id and date.
					ActivityDocumentDo ad = new ActivityDocumentDo(doc.getProcess().getProcessId(),
							doc.getActivity().getActivityId(),doc.getUser().getObjectId(), 
							doc.getFile().getId(),doc.getVersion().getId(), doc.getDate(),false);
					docs.add(ad);
				} catch (Exception e) {
					// Failures are rethrown unchecked so they can leave the transaction callback.
					throw new RuntimeException(e);
				} 
			}
		}
	}
	
	@Transactional
	public ActivityDocument getActivityDocument(long fileId, String activityId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		
		dc.createAlias("file","file");
		dc.createAlias("activity","activity");
		dc.add(Restrictions.eq("file.id", fileId));
		dc.add(Restrictions.eq("activity.activityId", activityId));
	
		List<ActivityDocument> docs = findByCriteria(dc);
		// Several links may match; with no ordering the returned one is whichever the query yields
		// first, and null means no link.
		if(docs.isEmpty()) {
			return null;
		}
		
		return docs.get(0);
	}
}
