/*
 * Lists the documents of an activity or a process by merging the files FileFinder finds with the
 * activity-document entities held by the current Shark transaction. Each method first filters
 * those entities, inside the Shark transaction, to the activities that matter. It then finds the
 * files, appends those named only by the entities, and converts the list with the inherited
 * convertFilesToDocuments. That second step runs in a separate Hibernate transaction through a
 * TransactionTemplate.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

@Service("sharkDocumentFinder")
public class SharkDocumentFinderImpl extends DocumentFinderImpl {

	@Autowired
	private QueryExecutor qe;
	@Autowired
	private DocumentClassIndexFinder dcis;
	@Autowired
	private FileFinder fileFinder;
	@Autowired
	private InternalSharkTransactionManager txManager;
	@Autowired
	HibernateTransactionManager htm;

	@SharkTransactional
	@Override
	public List<WfDocument> getDocumentsFromActivity(final String processId, final String activityId, final String... joins) {
		List<ActivityDocumentDo> docs = txManager.getSharkTransaction().getEntities(ActivityDocumentDo.class);
		List<ActivityDocumentDo> toRemove = new ArrayList<ActivityDocumentDo>();
		for (ActivityDocumentDo activityDocumentDo : docs) {
			// Entities tied to another activity are dropped, while those with a blank activity id
			// apply to every activity and stay.
			if (StringUtils.isNotBlank(activityDocumentDo.getActivityId()) && !activityDocumentDo.getActivityId().equals(activityId)) {
				toRemove.add(activityDocumentDo);
			}
		}
		docs.removeAll(toRemove);
		
		TransactionTemplate tt = new TransactionTemplate(htm);
		List<WfDocument> documents = tt.execute(new TransactionCallback<List<WfDocument>>() {
			public List<WfDocument> doInTransaction(TransactionStatus status) {
				List<WfFile> files = SharkDocumentFinderImpl.this.fileFinder.getDocumentsFromActivity(processId, activityId, joins);
				mergeFiles(files, docs);
				return convertFilesToDocuments(files);
			}			
		});

		return documents;

	}

	@SharkTransactional
	@Override
	public List<WfDocument> getDocumentsFromProcess(final String processId, final String... joins) {
		// An entity stays when its activity id is blank or names an opened activity. When the
		// process has no opened activities, no entity is filtered out.
		List<Activity> acts = FinderFactory.getActivityFinder().findOpenedActivities(processId);
		List<ActivityDocumentDo> docs = txManager.getSharkTransaction().getEntities(ActivityDocumentDo.class);
		List<ActivityDocumentDo> toRemove = new ArrayList<ActivityDocumentDo>();
		if (!acts.isEmpty()) {
			for (ActivityDocumentDo activityDocumentDo : docs) {
				boolean ok = false;
				for (Activity act : acts) {
					if (StringUtils.isBlank(activityDocumentDo.getActivityId()) || 
							StringUtils.isNotBlank(activityDocumentDo.getActivityId()) && activityDocumentDo.getActivityId().equals(act.getActivityId())) {
						ok = true;
						break;
					} 
				}
				if(!ok) {
					toRemove.add(activityDocumentDo);
				}
			}
			docs.removeAll(toRemove);
		}

		TransactionTemplate tt = new TransactionTemplate(htm);
		List<WfDocument> documents = tt.execute(new TransactionCallback<List<WfDocument>>() {
			public List<WfDocument> doInTransaction(TransactionStatus status) {
				List<WfFile> files = SharkDocumentFinderImpl.this.fileFinder.getDocumentsFromProcess(processId, joins);
				mergeFiles(files, docs);
				return convertFilesToDocuments(files);
			}					
		});
		
		return documents;
	}

	/**
	 * Files for entity ids that are not yet present are loaded and appended after the found files,
	 * in entity order. Each appended id joins the set, so several entities naming one file add it
	 * only once.
	 */
	private void mergeFiles(List<WfFile> files, List<ActivityDocumentDo> docs) {
		Set<Long> fileIds = new HashSet<Long>();
		for (WfFile file : files) {
			fileIds.add(file.getId());
		}
		for (ActivityDocumentDo add : docs) {
			if (!fileIds.contains(add.getFileId())) {
				WfFile file = fileFinder.get(add.getFileId());
				files.add(file);
				fileIds.add(add.getFileId());
			}
		}
	}

}
