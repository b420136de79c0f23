/*
 * Reads DocumentClassIndex records belonging to one document class, with optional ordering. The
 * dao arrives through setDao. The one-argument lookup sorts ascending by orderId and hands off to
 * the Sorter-based lookup, which builds the criteria query.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentClassIndexService")
public class DocumentClassIndexServiceImpl extends
		BaseFinderImpl<DocumentClassIndex, Long, DocumentClassIndexDao> implements DocumentClassIndexFinder {

	/**
	 * Defines dao properties
	 * @param dao
	 */
	@Autowired
	public void setDao(DocumentClassIndexDao dao) {
		this.dao = dao;
	}

	/**
	 * Zwraca listę indeksów dla danej klasy dokumentu
	 * @param docClassId
	 * @return
	 */
	@Override
	@Transactional
	public List<DocumentClassIndex> findByDocumentClass(Long docClassId) {
		// Indexes come back in ascending orderId order unless a caller passes its own Sorter.
		Sorter sorter = new Sorter("orderId",SortDirection.ASC);
		return findByDocumentClass(docClassId,sorter);
	}
	
	/**
	 * Zwraca listę indeksów dla danej klasy dokumentu
	 * @param docClassId
	 * @param sorter
	 * @return
	 */
	@Transactional
	public List<DocumentClassIndex> findByDocumentClass(Long docClassId,Sorter sorter) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassIndex.class);
		// A null sorter adds no ordering; any direction other than ASC sorts descending.
		if(sorter!=null) {
			if(sorter.getDirection()==SortDirection.ASC) {
				dc.addOrder(Order.asc(sorter.getProperty()));
			} else {
				dc.addOrder(Order.desc(sorter.getProperty()));
			}
		}
		
		// The order was added on the root criteria before this join, so the sort property is read
		// from DocumentClassIndex; idEq then matches the joined document class id.
		dc = dc.createCriteria("documentClass");
		dc.add(Restrictions.idEq(docClassId));
		
		return dao.findByCriteria(dc);
	}
	
	
}
