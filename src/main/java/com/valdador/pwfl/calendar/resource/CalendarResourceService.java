package com.valdador.pwfl.calendar.resource;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShareService;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceTreeNode;
import com.valdador.pwfl.calendar.support.CalendarAccess;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The calendar resources. A user sees a resource shared with him or his groups, or one in a group of
 * resources shared with him or his groups or in a subgroup of such a group (not in their ancestors, which
 * CalendarResourceGroupService shows him only so that the tree reaches them).
 */
@Service
@Transactional
public class CalendarResourceService {

	@Autowired
	private CalendarResourceGroupService groupService;

	@Autowired
	private CalendarResourceShareService shareService;

	private static Session session() {
		return HibernateUtil.getSession();
	}

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<CalendarResource> getCalendarResources() {
		return session().createCriteria(CalendarResource.class).addOrder(Order.asc("name")).addOrder(Order.asc("id")).list();
	}

	/** @throws IllegalArgumentException when no resource has that id */
	@Transactional(readOnly = true)
	public CalendarResource getCalendarResource(Long id) {
		CalendarResource resource = (CalendarResource) session().get(CalendarResource.class, id);
		if (resource == null) {
			throw new IllegalArgumentException("No calendar resource " + id);
		}
		return resource;
	}

	@Transactional(readOnly = true)
	public boolean hasAccessToViewResource(User user, Long id) {
		CalendarResource resource = getCalendarResource(id);
		List<String> groups = CalendarAccess.groupNames(user.getUserName());
		for (CalendarResourceShare share : shareService.getSharesForResource(id)) {
			if (CalendarAccess.reaches(share.getUsername(), share.getGroup(), user.getUserName(), groups)) {
				return true;
			}
		}
		return resource.getResourceGroupId() != null && seenGroupIds(user.getUserName()).contains(resource.getResourceGroupId());
	}

	public CalendarResource createCalendarResource(CalendarResource resource) {
		resource.setId(null);
		checkGroup(resource.getResourceGroupId());
		session().save(resource);
		return resource;
	}

	public CalendarResource updateCalendarResource(Long id, CalendarResource changed) {
		CalendarResource resource = getCalendarResource(id);
		checkGroup(changed.getResourceGroupId());
		CalendarResource updated = new CalendarResource();
		updated.setId(id);
		updated.setName(changed.getName());
		updated.setDescription(changed.getDescription());
		updated.setResourceGroupId(changed.getResourceGroupId());
		updated.setAllowOverlappingEvents(changed.getAllowOverlappingEvents());
		updated.setActive(changed.isActive());
		session().evict(resource);
		session().update(updated);
		return updated;
	}

	/** Removes the resource and its shares. */
	public void deleteCalendarResource(Long id) {
		CalendarResource resource = getCalendarResource(id);
		for (CalendarResourceShare share : shareService.getSharesForResource(id)) {
			session().delete(share);
		}
		session().delete(resource);
	}

	/** Every group and resource, groups first, by name. */
	@Transactional(readOnly = true)
	public List<CalendarResourceTreeNode> getCalendarResourceTree() {
		return tree(groupService.getCalendarResourceGroups(), getCalendarResources(), null);
	}

	/**
	 * The groups and resources the user sees, under the given group (null: from the top); inactive
	 * resources only when listed in allowedInactiveResources.
	 */
	@Transactional(readOnly = true)
	public List<CalendarResourceTreeNode> getCalendarResourceTreeForUser(String username, Long parentResourceGroupId, List<Long> allowedInactiveResources) {
		List<CalendarResourceGroup> groups = groupService.getCalendarResourceGroupsSeenByUser(username);
		Set<Long> seenGroups = groupService.getGroupIdsSharedWith(username, groups);
		List<String> userGroups = CalendarAccess.groupNames(username);
		Set<Long> sharedResources = new HashSet<>();
		for (CalendarResourceShare share : shareService.getCalendarResourceShares()) {
			if (share.getResourceId() != null && CalendarAccess.reaches(share.getUsername(), share.getGroup(), username, userGroups)) {
				sharedResources.add(share.getResourceId());
			}
		}
		Predicate<CalendarResource> visible = resource -> (resource.isActive()
				|| allowedInactiveResources != null && allowedInactiveResources.contains(resource.getId()))
				&& (sharedResources.contains(resource.getId()) || resource.getResourceGroupId() != null && seenGroups.contains(resource.getResourceGroupId()));
		List<CalendarResource> resources = getCalendarResources().stream().filter(visible).collect(Collectors.toList());
		return tree(groups, resources, parentResourceGroupId);
	}

	/**
	 * The groups whose resources the user sees: those shared with him or his groups and their subgroups, not the
	 * ancestors that he sees only so that the tree reaches them.
	 */
	private Set<Long> seenGroupIds(String username) {
		return groupService.getGroupIdsSharedWith(username, groupService.getCalendarResourceGroups());
	}

	private void checkGroup(Long groupId) {
		if (groupId != null) {
			groupService.getCalendarResourceGroup(groupId);
		}
	}

	/** The nodes under the parent group (null: the top), each group holding its subgroups, then its resources. */
	private static List<CalendarResourceTreeNode> tree(List<CalendarResourceGroup> groups, List<CalendarResource> resources, Long parentId) {
		Map<Long, CalendarResourceTreeNode> groupNodes = new HashMap<>();
		for (CalendarResourceGroup group : groups) {
			groupNodes.put(group.getId(), new CalendarResourceTreeNode(group.getId(), group.getName(), CalendarResourceTreeNode.Type.GROUP));
		}
		CalendarResourceTreeNode top = new CalendarResourceTreeNode(parentId, null, CalendarResourceTreeNode.Type.GROUP);
		if (parentId != null && groupNodes.containsKey(parentId)) {
			top = groupNodes.get(parentId);
		}
		for (CalendarResourceGroup group : groups) {
			Long parent = group.getParentResourceGroupId();
			CalendarResourceTreeNode holder = parent != null && groupNodes.containsKey(parent) ? groupNodes.get(parent) : (parentId == null ? top : null);
			if (holder != null && !group.getId().equals(parentId)) {
				holder.getChildren().add(groupNodes.get(group.getId()));
			}
		}
		for (CalendarResource resource : resources) {
			Long group = resource.getResourceGroupId();
			CalendarResourceTreeNode holder = group != null && groupNodes.containsKey(group) ? groupNodes.get(group) : (parentId == null ? top : null);
			if (holder != null) {
				holder.getChildren().add(new CalendarResourceTreeNode(resource.getId(), resource.getName(), CalendarResourceTreeNode.Type.RESOURCE));
			}
		}
		return top.getChildren();
	}
}
