/*
 * Builds Hibernate criteria queries that look up DocumentClassAction records by document class and
 * event type, by document class alone, or by process definition and event type. An event type is
 * matched through the source name ActionTable gives for it, not directly. The dao arrives through
 * setDao; findByType queries it directly, while the other two go through the inherited
 * findByCriteria.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.ActionTable;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Klasa wyszukująca obiekty klasy DocumentClassAction
 */
@Service("documentClassActionFinder")
public class DocumentClassActionFinderImpl extends BaseFinderImpl<DocumentClassAction,Long,DocumentClassActionDao> implements DocumentClassActionFinder { 
	
	/**
	 * Defines dao properties
	 * @param dao
	 */
	@Autowired
	public void setDao(DocumentClassActionDao dao) {
		this.dao = dao;
	}

	@Override
	@Transactional
	public List<DocumentClassAction> findByType(Long docClassId, DocumentEventTypes eventType) {
		String source = ActionTable.getSourceName(eventType);
		
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAction.class);
		dc.add(Restrictions.eq("source", source));
		// createCriteria returns a criteria rooted at the joined documentClass, so the idEq below
		// matches the document class id, not the action id, while the source restriction added
		// above still filters the actions.
		dc = dc.createCriteria("documentClass");
		dc.add(Restrictions.idEq(docClassId));
		
		return dao.findByCriteria(dc);
	}
	
	/**
	 * Zwraca listę akcji dla danej klasy dokumentu
	 * @param dcId
	 * @return
	 */
	@Transactional
	public List<DocumentClassAction> findByDocumentClass(Long dcId) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAction.class);
		dc.add(Restrictions.eq("documentClass.id", dcId));

		return findByCriteria(dc);
	}

	/**
	 * Metoda zwraca akcje dla danego procesu oraz typu zdarzenia
	 */
	@Override
	@Transactional
	public List<DocumentClassAction> findDocumentClassActionByProcessDefId(String procDefId, DocumentEventTypes eventType) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAction.class);
		// Both conditions must hold: the action's value equals the process definition id and its
		// source is the one mapped from the event type.
		dc.add(Restrictions.eq("value", procDefId));
		dc.add(Restrictions.eq("source", ActionTable.getSourceName(eventType)));
		return findByCriteria(dc);
	}	
	
}
