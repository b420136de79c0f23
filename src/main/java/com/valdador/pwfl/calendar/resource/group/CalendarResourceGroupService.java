package com.valdador.pwfl.calendar.resource.group;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.calendar.resource.CalendarResource;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The groups of calendar resources. A group is never its own ancestor; a group that holds resources or
 * groups is not deleted.
 */
@Service
@Transactional
public class CalendarResourceGroupService {

	@Autowired
	private CalendarResourceShareService shareService;

	private static Session session() {
		return HibernateUtil.getSession();
	}

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<CalendarResourceGroup> getCalendarResourceGroups() {
		return session().createCriteria(CalendarResourceGroup.class).addOrder(Order.asc("name")).addOrder(Order.asc("id")).list();
	}

	/** @throws IllegalArgumentException when no group has that id */
	@Transactional(readOnly = true)
	public CalendarResourceGroup getCalendarResourceGroup(Long id) {
		CalendarResourceGroup group = (CalendarResourceGroup) session().get(CalendarResourceGroup.class, id);
		if (group == null) {
			throw new IllegalArgumentException("No calendar resource group " + id);
		}
		return group;
	}

	/**
	 * The groups the user sees: those shared with him or his groups, with their subgroups, and the
	 * ancestors of them all (so that the tree reaches them).
	 */
	@Transactional(readOnly = true)
	public List<CalendarResourceGroup> getCalendarResourceGroupsSeenByUser(String username) {
		List<CalendarResourceGroup> all = getCalendarResourceGroups();
		Set<Long> seen = getGroupIdsSharedWith(username, all);
		for (CalendarResourceGroup group : all) {
			if (seen.contains(group.getId())) {
				seen.addAll(ancestors(group.getId(), all));
			}
		}
		return all.stream().filter(group -> seen.contains(group.getId())).collect(Collectors.toList());
	}

	/** The ids of the groups shared with the user or his groups, with their subgroups among the given groups. */
	public Set<Long> getGroupIdsSharedWith(String username, List<CalendarResourceGroup> groups) {
		Set<Long> seen = new LinkedHashSet<>(shareService.getResourceGroupIdsSharedWith(username));
		boolean grown = true;
		while (grown) {
			grown = false;
			for (CalendarResourceGroup group : groups) {
				if (group.getParentResourceGroupId() != null && seen.contains(group.getParentResourceGroupId()) && seen.add(group.getId())) {
					grown = true;
				}
			}
		}
		return seen;
	}

	public CalendarResourceGroup createCalendarResourceGroup(CalendarResourceGroup group) {
		group.setId(null);
		checkParent(null, group.getParentResourceGroupId());
		session().save(group);
		return group;
	}

	public CalendarResourceGroup updateCalendarResourceGroup(Long id, CalendarResourceGroup changed) {
		CalendarResourceGroup group = getCalendarResourceGroup(id);
		checkParent(id, changed.getParentResourceGroupId());
		CalendarResourceGroup updated = new CalendarResourceGroup();
		updated.setId(id);
		updated.setName(changed.getName());
		updated.setDescription(changed.getDescription() != null ? changed.getDescription() : group.getDescription());
		updated.setParentResourceGroupId(changed.getParentResourceGroupId());
		session().evict(group);
		session().update(updated);
		return updated;
	}

	/** @throws IllegalStateException when the group holds resources or groups */
	public void deleteCalendarResourceGroup(Long id) {
		CalendarResourceGroup group = getCalendarResourceGroup(id);
		boolean holdsResources = !session().createCriteria(CalendarResource.class).add(Restrictions.eq("resourceGroupId", id)).setMaxResults(1).list().isEmpty();
		boolean holdsGroups = !session().createCriteria(CalendarResourceGroup.class).add(Restrictions.eq("parentResourceGroupId", id)).setMaxResults(1).list().isEmpty();
		if (holdsResources || holdsGroups) {
			throw new IllegalStateException("The calendar resource group " + id + " is not empty");
		}
		shareService.deleteSharesOfResourceGroup(id);
		session().delete(group);
	}

	/** The parent exists and is not the group itself or one of its descendants. */
	private void checkParent(Long id, Long parentId) {
		if (parentId == null) {
			return;
		}
		getCalendarResourceGroup(parentId);
		if (id != null && (parentId.equals(id) || ancestors(parentId, getCalendarResourceGroups()).contains(id))) {
			throw new IllegalArgumentException("A calendar resource group cannot be put inside itself");
		}
	}

	private static Set<Long> ancestors(Long id, List<CalendarResourceGroup> all) {
		Set<Long> ancestors = new LinkedHashSet<>();
		Long current = id;
		while (current != null) {
			Long parent = null;
			for (CalendarResourceGroup group : all) {
				if (group.getId().equals(current)) {
					parent = group.getParentResourceGroupId();
				}
			}
			if (parent == null || !ancestors.add(parent)) {
				break;
			}
			current = parent;
		}
		return ancestors;
	}
}
