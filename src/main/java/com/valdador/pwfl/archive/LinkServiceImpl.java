/*
 * Stores, finds and deletes links, their indexes, and the connections that tie a link index to an
 * index of a document class. Links go through the inherited DAO, while indexes and connections
 * each have their own DAO, and lookups by link or link index are built as Hibernate criteria.
 * Names and descriptions can also be read translated into the current user's locale.
 */
package com.valdador.pwfl.archive;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.List;
import java.util.Optional;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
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

	@Override
	@Transactional
	public Long addLink(Link link) {
		dao.save(link);
		return link.getId();
	}

	@Override
	@Transactional
	public void addLinkIndex(LinkIndex linkIndex) {
		linkIndexDao.save(linkIndex);
	}

	@Override
	@Transactional
	public void addLinkConnection(Long linkId, Long linkIndexId, Long docClassId, Long docClassIndexId) {
		LinkConnection lc = new LinkConnection();
		lc.setLink(new Link(linkId));
		lc.setLinkIndex(new LinkIndex(linkIndexId));
		lc.setDocumentClass(new DocumentClass(docClassId));
		lc.setDocumentClassIndex(new DocumentClassIndex(docClassIndexId));
		linkConnectionDao.save(lc);
	}

	@Override
	@Transactional
	public LinkIndex getLinkIndex(Long linkIndexId, String... joins) {
		return linkIndexDao.get(linkIndexId, joins);
	}

	@Override
	@Transactional
	public Optional<LinkIndex> getLinkIndexByName(Long linkId, String indexName) {
		DetachedCriteria dc = DetachedCriteria.forClass(LinkIndex.class);
		dc.add(Restrictions.eq("link.id", linkId));
		dc.add(Restrictions.eq("name", indexName));
		List<LinkIndex> list = linkIndexDao.findByCriteria(dc);
		return list.isEmpty() ? Optional.<LinkIndex>empty() : Optional.of(list.get(0));
	}

	@Override
	@Transactional
	public List<LinkIndex> getLinkIndicesForLink(Long linkId) {
		DetachedCriteria dc = DetachedCriteria.forClass(LinkIndex.class);
		dc.add(Restrictions.eq("link.id", linkId));
		dc.addOrder(Order.asc("order"));
		dc.addOrder(Order.asc("id"));
		return linkIndexDao.findByCriteria(dc);
	}

	@Override
	@Transactional
	public List<LinkConnection> getLinkConnectionsForLink(Long linkId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(LinkConnection.class);
		dc.add(Restrictions.eq("link.id", linkId));
		for (String join : joins)
			dc.setFetchMode(join, FetchMode.JOIN);
		return linkConnectionDao.findByCriteria(dc);
	}

	@Override
	@Transactional
	public List<LinkConnection> getLinkConnectionsForLinkIndex(Long linkIndexId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(LinkConnection.class);
		dc.add(Restrictions.eq("linkIndex.id", linkIndexId));
		for (String join : joins)
			dc.setFetchMode(join, FetchMode.JOIN);
		return linkConnectionDao.findByCriteria(dc);
	}

	@Override
	@Transactional
	public String getLinkTranslation(Long linkId, TranslatedFieldType type) {
		Link link = dao.get(linkId);
		if (link == null)
			return null;
		return translate(type == TranslatedFieldType.DESCRIPTION ? link.getDescription() : link.getName());
	}

	@Override
	@Transactional
	public String getLinkIndexTranslation(Long linkIndexId, TranslatedFieldType type) {
		LinkIndex index = linkIndexDao.get(linkIndexId);
		if (index == null)
			return null;
		return translate(type == TranslatedFieldType.DESCRIPTION ? index.getDescription() : index.getName());
	}

	/** The custom translation of the text in the user's language; the text itself when it has none. */
	private String translate(String text) {
		if (text == null)
			return null;
		return new I18NCustom(LocaleContextHolder.getLocale()).getStringSilent(text);
	}

}
