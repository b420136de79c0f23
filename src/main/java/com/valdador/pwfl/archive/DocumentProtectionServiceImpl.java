/*
 * Reads and changes document protection records tied to a document class. Each record belongs
 * either to a user or to a group, told apart by its isGroup flag, and both kinds keep the owner in
 * the userId property. Reads build Hibernate criteria for the DAO, single-record writes go
 * straight to the DAO, and removing all records of one user or group runs a single HQL bulk
 * delete.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.util.QueryExecutor;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentProtectionService")
@Transactional
public class DocumentProtectionServiceImpl implements DocumentProtectionService {
	
	@Autowired
	private DocumentProtectionDao dao;
	
	@Autowired
	private QueryExecutor ex;
	
	@Override
	public List<DocumentProtection> getDocumentProtectionForUser(String userId, boolean isGroup, Long docClassId) {
		return getDocumentProtectionForResource(userId, isGroup, docClassId);
	}	

	/**
	 * Same lookup as the three-argument form with isGroup fixed to false, so only user records are
	 * returned.
	 */
	public List<DocumentProtection> getDocumentProtectionForUser(String userId, Long docClassId) {
		return getDocumentProtectionForResource(userId, false, docClassId);
	}
	
	@Override
	public List<DocumentProtection> getDocumentProtectionForGroup(String groupName, Long docClassId) {
		return getDocumentProtectionForResource(groupName, true, docClassId);
	}

	/**
	 * The three restrictions are joined with AND, so a record matches only when owner, document
	 * class id and group flag all agree; a group name passed with isGroup false finds only user
	 * records with that id.
	 */
	public List<DocumentProtection> getDocumentProtectionForResource(String resourceId, boolean isGroup, Long docClassId) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentProtection.class);
		dc.add(Restrictions.eq("userId", resourceId));
		
		dc = dc.createAlias("documentClass", "dc");
		dc.add(Restrictions.eq("dc.id", docClassId));
		
		dc.add(Restrictions.eq("isGroup", isGroup));
		
		return dao.findByCriteria(dc);
	}
	
	@Override
	public List<DocumentProtection> getDocumentProtection(Long docClassId) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentProtection.class);
		dc = dc.createAlias("documentClass", "dc");
		dc.add(Restrictions.eq("dc.id", docClassId));
		return dao.findByCriteria(dc);
	}
	
	@Override
	public void deleteDocumentProtection(Long id) {
		DocumentProtection dp = dao.get(id);
		dao.delete(dp);
	}

	@Override
	public int deleteByResource(String resourceId, boolean isGroup) {
		// A bulk HQL delete removes the matching rows in the database without loading them, so the
		// return value is the row count and entities already held in the session are not updated.
		String hqlQuery = "delete DocumentProtection dp where dp.isGroup=:isGroup and dp.userId=:userId";
		Query query = ex.createQuery(hqlQuery);
		query.setParameter("isGroup", isGroup);
		query.setString("userId", resourceId);
		return query.executeUpdate();
	}

	@Override
	public void createDocumentProtection(DocumentProtection dp) {
		dao.save(dp);
	}

	@Override
	public void updateDocumentProtection(DocumentProtection dp) {
		dao.update(dp);
	}	
}
