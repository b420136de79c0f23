/*
 * Looks up document templates, stored as DocumentTemplateTable rows, by name and by process
 * definition id, on top of the editing operations inherited from EditableServiceImpl.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentTemplateService")
public class DocumentTemplateServiceImpl 
	extends EditableServiceImpl<DocumentTemplateTable, Long, DocumentTemplateDao>
	implements DocumentTemplateService {

	/**
	 * Spring injects the DAO through this setter into the inherited dao field, which every query
	 * here uses.
	 */
	@Autowired
	public void setDao(DocumentTemplateDao dao) {
		this.dao = dao;
	}

	@Transactional
	public DocumentTemplateTable getByName(String name, String... joins) {
		return dao.getByField("templateName", name, joins);
	}

	@Transactional
	public List<DocumentTemplateTable> getAllDocumentTemplatesForProcess(String processDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentTemplateTable.class);
		dc.add(Restrictions.eq("processId", processDefId));
		return dao.findByCriteria(dc);
	}

	@Transactional
	public DocumentTemplateTable getByNameAndProcess(String name, String processDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentTemplateTable.class);
		dc.add(Restrictions.eq("templateName", name));
		dc.add(Restrictions.eq("processId", processDefId));
		List<DocumentTemplateTable> list = dao.findByCriteria(dc);
		// Returns null when no template matches; with several matches the criteria sets no order,
		// so which one comes first is up to the database.
		return list.isEmpty() ? null : list.get(0);
	}
}
