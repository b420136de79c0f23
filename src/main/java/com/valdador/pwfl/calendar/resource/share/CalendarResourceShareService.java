/*
 * Stores and checks shares that open one calendar resource or one resource group to one user or
 * one group of users. Creating a share checks, in order, that exactly one item is named, that
 * exactly one non-blank target is named, that the item exists, and that the same user or group is
 * not named yet for that item. Only then is the share saved. The group service relies on the
 * lookup of group ids shared with a user and on the bulk delete when a group is removed.
 */
package com.valdador.pwfl.calendar.resource.share;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.support.CalendarAccess;

import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Shares of calendar resources and resource groups: each names one resource or one resource group, and
 * one user or one group of users, once.
 */
@Service
@Transactional
public class CalendarResourceShareService {

	private static Session session() {
		return HibernateUtil.getSession();
	}

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<CalendarResourceShare> getCalendarResourceShares() {
		return session().createCriteria(CalendarResourceShare.class).addOrder(Order.asc("id")).list();
	}

	/** @throws IllegalArgumentException when no share has that id */
	@Transactional(readOnly = true)
	public CalendarResourceShare getCalendarResourceShare(Long id) {
		// Session.get returns null for an unknown id; turning that into IllegalArgumentException
		// gives callers such as the delete method a single failure to handle.
		CalendarResourceShare share = (CalendarResourceShare) session().get(CalendarResourceShare.class, id);
		if (share == null) {
			throw new IllegalArgumentException("No calendar resource share " + id);
		}
		return share;
	}

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<CalendarResourceShare> getSharesForResource(Long resourceId) {
		// Group shares carry a null resourceId, so only shares naming this resource come back.
		return session().createCriteria(CalendarResourceShare.class).add(Restrictions.eq("resourceId", resourceId)).addOrder(Order.asc("id")).list();
	}

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<CalendarResourceShare> getSharesForResourceGroup(Long resourceGroupId) {
		return session().createCriteria(CalendarResourceShare.class).add(Restrictions.eq("resourceGroupId", resourceGroupId)).addOrder(Order.asc("id")).list();
	}

	public CalendarResourceShare createCalendarResourceShare(CalendarResourceShare share) {
		// The two null tests are compared with each other, so both set (false == false) and
		// neither set (true == true) throw. For example, resourceId 5 with resourceGroupId null
		// passes.
		if ((share.getResourceId() == null) == (share.getResourceGroupId() == null)) {
			throw new IllegalArgumentException("A share names one calendar resource or one resource group");
		}
		CalendarAccess.checkShareTarget(share.getUsername(), share.getGroup());
		// The named resource or group must already exist, so no share points at a missing row.
		if (share.getResourceId() != null && session().get(CalendarResource.class, share.getResourceId()) == null) {
			throw new IllegalArgumentException("No calendar resource " + share.getResourceId());
		}
		if (share.getResourceGroupId() != null && session().get(CalendarResourceGroup.class, share.getResourceGroupId()) == null) {
			throw new IllegalArgumentException("No calendar resource group " + share.getResourceGroupId());
		}
		// Duplicates are looked for only among the shares of the same resource or the same group.
		List<CalendarResourceShare> existing = share.getResourceId() != null ? getSharesForResource(share.getResourceId())
				: getSharesForResourceGroup(share.getResourceGroupId());
		for (CalendarResourceShare other : existing) {
			// && binds before ||, so the check refuses a share if the same user name or the same
			// group name already appears. A user share and a group share may still sit side by
			// side on one item.
			if (share.getUsername() != null && share.getUsername().equals(other.getUsername())
					|| share.getGroup() != null && share.getGroup().equals(other.getGroup())) {
				throw new IllegalArgumentException("Already shared with " + (share.getUsername() != null ? share.getUsername() : share.getGroup()));
			}
		}
		// Any id sent by the caller is dropped, so save inserts a new row with a generated id.
		share.setId(null);
		session().save(share);
		return share;
	}

	public void deleteCalendarResourceShare(Long id) {
		// Going through getCalendarResourceShare makes an unknown id throw
		// IllegalArgumentException before anything is deleted.
		session().delete(getCalendarResourceShare(id));
	}

	/** Removes the shares of a resource group (when it is deleted). */
	public void deleteSharesOfResourceGroup(Long resourceGroupId) {
		// HQL bulk delete runs in the database without loading entities. Resource shares have a
		// null resourceGroupId and are not touched.
		session().createQuery("delete from CalendarResourceShare s where s.resourceGroupId = :id").setParameter("id", resourceGroupId).executeUpdate();
	}

	/** The resource groups shared with the user or one of his groups. */
	@Transactional(readOnly = true)
	public List<Long> getResourceGroupIdsSharedWith(String username) {
		// The user's group names are read once and reused for every share tested below.
		List<String> groups = CalendarAccess.groupNames(username);
		// Every share is loaded and filtered in memory, keeping group shares that name the user or
		// one of his groups. distinct drops an id reached by both a user share and a group share,
		// and the order follows share id.
		return getCalendarResourceShares().stream()
				.filter(share -> share.getResourceGroupId() != null && CalendarAccess.reaches(share.getUsername(), share.getGroup(), username, groups))
				.map(CalendarResourceShare::getResourceGroupId)
				.distinct()
				.collect(Collectors.toList());
	}
}
