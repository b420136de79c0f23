package com.valdador.pwfl.archive;

import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("linkService")
public class LinkServiceImpl extends BaseFinderImpl<Link, Long, LinkDao> implements LinkService {
	
	@Autowired
	private LinkIndexDao linkIndexDao; 
	@Autowired
	private LinkConnectionDao linkConnectionDao;
	
	@Autowired
	public void setDao(LinkDao dao) {
		this.dao = dao;
	}
	
	@Override
	@Transactional
	public void deleteLinkIndex(Long linkIndexId) {
		// A missing id passes null to delete; what then happens is up to the DAO.
		LinkIndex linkIndex = linkIndexDao.get(linkIndexId);
		linkIndexDao.delete(linkIndex);
	}

	@Override
	@Transactional
	public void deleteLink(Long linkId) {
		Link link = dao.get(linkId);
		dao.delete(link);
	}
	
	@Override
	@Transactional
	public List<LinkConnection> getAllLinkConnectionsForLink(Long linkId){
		
		DetachedCriteria dc = DetachedCriteria.forClass(LinkConnection.class);
		// Filters on the link's id through the association, with no join needed.
		dc.add(Restrictions.eq("link.id", linkId));
		
		return linkConnectionDao.findByCriteria(dc);
	}
	

	@Override
	@Transactional
	public Link getLink(Long linkId, String... joins) {
		return this.dao.get(linkId, joins);
	}

	@Transactional
	public Link getByName(String linkName, String... joins) {
		return this.dao.getByField("name", linkName, joins);
	}

}
