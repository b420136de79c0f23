/*
 * Looks up roles by position, user, workflow activity, process or free-text filters. Activity and
 * process lookups read the workflow process definition through SharkFunctions and take the
 * performer of an activity as the role id. The role itself comes from RoleService, keyed by
 * package, process and that id. Text search builds case-insensitive substring criteria from the
 * filters that are not blank.
 */
package com.valdador.pwfl.administration.structure;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("roleFinder")
@Transactional
public class RoleFinderImpl extends BaseFinderImpl<Role, Long, RoleDao> implements RoleFinder {
	private static final Logger log=LoggerFactory.getLogger(RoleFinderImpl.class);
	@Autowired
	private PositionFinder positionFinder;
	@Autowired
	private RoleService roleService;

	@Autowired
	public void setDao(RoleDao dao){
		this.dao = dao;
	}

	public List<Role> findByPosition(Long positionId) {
		Position p=positionFinder.get(positionId);
		List<Role> roles=new ArrayList<Role>();
		// The position's roles are copied into a new list, so changing the result does not touch
		// the position's collection.
		roles.addAll(p.getRoles());
		return roles;
	}

	public List<Role> findByUserName(String userName) {
		DetachedCriteria dc=DetachedCriteria.forClass(Role.class);
		// Both aliases are inner joins, so only roles tied to a position held by the given user
		// are returned.
		dc=dc.createAlias("positions", "positions");
		dc=dc.createAlias("positions.user","user");
		dc.add(Restrictions.eq("user.userName",userName));
		return findByCriteria(dc);
	}
	@Override
	public Role findByActivity(String packageId,String processDefId,String activityDefId) {
		// The role id is the performer of the activity with that id in the process definition.
		String roleId=getRoleId(packageId, processDefId, activityDefId);
		return roleService.getRole(packageId, processDefId, roleId);
	}
	private String getRoleId(String packageId, String processDefId,
			String activityDefId) {
		WorkflowProcess wp=SharkFunctions.getWorkflowProcessByDefId(processDefId);
		Activities activities=wp.getActivities();
		// Scans the activities in order and returns the performer of the first one whose id
		// matches. A RuntimeException is thrown when no activity has that id.
		for(int i=0;i<activities.size();i++){
			Activity activity=(Activity)(Object)activities.get(i);
			if(activity.getId().equals(activityDefId)){
				return activity.getPerformer();
			}
		}
		throw new RuntimeException("Nie znaleziono roli dla zadani: "+activityDefId);
	}
	@Override
	public List<Role> findByProcess(String processDefId) {
		// The package id is resolved once and reused for every activity's role lookup.
		String packageId=SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(processDefId);
		WorkflowProcess wp=SharkFunctions.getWorkflowProcessByDefId(processDefId);
		List<Role> roles=new ArrayList<Role>();
		Activities acts=wp.getActivities();
		for(int i=0;i<acts.size();i++){
			Activity act=(Activity)(Object)acts.get(i);
			log.debug(act.getId());
			// Each activity id comes from the same definition that getRoleId scans, so the lookup
			// finds its activity. Roles that come back null are skipped. Repeats are dropped by
			// the contains check, which keeps first-seen order.
			Role role=findByActivity(packageId, processDefId, act.getId());
			if(role!=null&&!roles.contains(role)){
				roles.add(role);
			}
		}
		return roles;
	}


	@Override
	public List<Role> findRoles(String name, String packageId, String processDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(Role.class);
		// Each filter is added only when it is not blank, so all blank filters return every role.
		// Matching is a case-insensitive substring, and name matches either roleName or roleId.
		// For example, "acc" matches a roleName of "Accounting".
		if (StringUtils.isNotBlank(name)) {
			dc.add(Restrictions.or(Restrictions.ilike("roleName", name, MatchMode.ANYWHERE),
					Restrictions.ilike("roleId", name, MatchMode.ANYWHERE)));
		}
		if (StringUtils.isNotBlank(packageId)) {
			dc.add(Restrictions.ilike("packageId", packageId, MatchMode.ANYWHERE));
		}
		if (StringUtils.isNotBlank(processDefId)) {
			dc.add(Restrictions.ilike("processDefId", processDefId, MatchMode.ANYWHERE));
		}
		return findByCriteria(dc);
	}

}
