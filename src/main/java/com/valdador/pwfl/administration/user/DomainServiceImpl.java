/*
 * Reads Domain records through the injected DomainDao within a Spring transaction. It can look one
 * up by its domainName field or by id, or list all domains in a light form.
 */
package com.valdador.pwfl.administration.user;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("domainService")
@Transactional
public class DomainServiceImpl implements DomainService{
	
	@Autowired
	private DomainDao dao;

	@Override
	public Domain getByName(String name, String... joins) {
		return dao.getByField("domainName", name, joins);
	}

	/**
	 * Returns detached Domain beans built by aliasToBean that hold only domainName and id. Each
	 * alias must match a Domain property name, and every other property stays unset.
	 */
	@Override
	public List<Domain> getDomainList() {
		DetachedCriteria dc = DetachedCriteria.forClass(Domain.class);
		ProjectionList pl = Projections.projectionList();
		pl.add(Projections.property("domainName"), "domainName");
		pl.add(Projections.property("id"), "id");
	    
		dc.setProjection(pl);
		dc.setResultTransformer(Transformers.aliasToBean(Domain.class));
		return dao.findByCriteria(dc);
	}

	@Override
	public Domain getDomain(Long id) {
		return dao.get(id);
	}
	
}
