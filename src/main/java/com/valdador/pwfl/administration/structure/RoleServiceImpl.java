/*
 * Keeps the Role table in step with the participants the Shark workflow engine reports for its
 * packages, and links those roles to positions and, through them, to users. syncAllRoles runs
 * syncRolesWithPackage for every opened package, and does so at start from onApplicationEvent.
 * Each participant becomes a saved Role unless its XPDL type is SYSTEM or a Role with the same
 * package, process definition and participant id already exists. deleteRolesFromPackage removes a
 * package's roles only after the engine has closed that package. Role links are changed on the
 * Position side and written with positionDao.update.
 */
package com.valdador.pwfl.administration.structure;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Arrays;
import java.util.List;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.client.wfservice.ParticipantMap;
import org.enhydra.shark.api.client.wfservice.ParticipantMappingAdministration;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.ParticipantType;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("roleService")
@Transactional
public class RoleServiceImpl implements RoleService, ApplicationListener<ContextRefreshedEvent> {
	
	private final static Logger log = LoggerFactory.getLogger(RoleServiceImpl.class);

	@Autowired
	private PositionDao positionDao;

	@Autowired
	private RoleDao roleDao;

	@Autowired
	private QueryExecutor executor;
	
	@Autowired
	private PositionFinder positionFinder;

	@Override
	public void addRole(Long positionId, Long roleId) {
		// Both entities are loaded before linking, and the link is stored by updating the
		// position, not the role.
		Position position = positionDao.get(positionId);
		Role role = getRole(roleId);
		position.addRole(role);
		positionDao.update(position);
	}
	
	@Override
	public void addRoles(Long positionId, List<Long> roleIds) {
		// All roles are added to one loaded position, which is written with a single update at the
		// end; an empty list still updates the position, unchanged.
		Position position = positionDao.get(positionId);
		for (Long roleId: roleIds){
			position.addRole(getRole(roleId));
		}
		positionDao.update(position);
	}
	
	public boolean doesUserHasRole(String userName, Long roleId){
		// Joins each role to its positions and each position's user, so a match means the user
		// holds at least one position carrying the role; any matching row gives true.
		DetachedCriteria dc = DetachedCriteria.forClass(Role.class);
		dc = dc.createAlias("positions", "positions");
		dc = dc.createAlias("positions.user", "user");
		dc.add(Restrictions.idEq(roleId));
		dc.add(Restrictions.eq("user.userName", userName));
		List<Role> list = executor.findByCriteria(dc);
		if (list.isEmpty()){
			return false;
		}
		return true;
	}

	@Override
	public void detachRole(Long positionId, Long roleId) {
		Position position = positionDao.get(positionId);
		Role role = getRole(roleId);
		// Removal relies on Role equality within the position's role collection; a role the
		// position does not hold leaves it unchanged.
		position.getRoles().remove(role);
		positionDao.update(position);
	}
	
	public void detachRole(String userName, Long roleId){
		Role role = getRole(roleId);
		// Positions are fetched with their roles joined because each one's role collection is read
		// below; every position of the user is updated, whether or not it held the role.
		List<Position> positions = positionFinder.findByUserName(userName, "roles");
		for (Position position : positions){
			if(position.getRoles().contains(role)){
				position.getRoles().remove(role);
			}
			positionDao.update(position);
		}
	}
	
	public void detachAllRoles(Long positionId) {
		Position position = positionDao.get(positionId);
		// Setting the collection to null instead of removing roles one by one drops every role
		// link of the position when it is updated.
		position.setRoles(null);
		positionDao.update(position);
	}

	@Override
	public Role getRole(String packageId, String processDefId, String roleId) {
		return roleDao.getRole(packageId, processDefId, roleId);
	}

	@Override
	public Role getRole(Long roleId) {
		return roleDao.get(roleId);
	}

	@Override
	public void syncRolesWithPackage(String packageId) {
		// Participants come from the engine's participant-mapping administration, not from the
		// Role table; an engine failure while listing them becomes a ServiceException.
		ParticipantMappingAdministration pma = Shark.getInstance().getAdminInterface().getParticipantMappingAdministration();
		ParticipantMap[] participants = getParticipants(packageId, pma);
		for (ParticipantMap participant : participants){
			String roleId = participant.getParticipantId();			
			String processDefId = participant.getProcessDefinitionId();
			// The system check runs first; a role is created only for a non-system participant
			// with no stored Role for the same package, process definition and participant id, so
			// repeated syncs add no duplicates.
			if (isNotSystemRole(packageId, processDefId, roleId) && roleNotExist(packageId, processDefId, roleId)){
				Role role = new Role(packageId, processDefId, roleId);
				log.debug("Tworzę role: "+role);
				roleDao.save(role);
			}
		}
	}

	private boolean isNotSystemRole(String packageId, String processDefId, String roleId){
		Participant part = null;
		// A null process definition id marks a participant declared at package level, so it is
		// looked up in the XPDL package rather than in a workflow process.
		if (processDefId != null) {
			WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
			part = wp.getParticipant(roleId);
		} else {
			org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackage(packageId);
			part = pack.getParticipant(roleId);
		}
		ParticipantType pt = part.getParticipantType();
		log.debug("PackageId: [{}] ProcessDefId: [{}] RoleId: [{}] RoleType: [{}]", new Object[]{packageId, processDefId, roleId, pt.getType()});
		// The type is compared ignoring case, so both SYSTEM and system make the participant a
		// system role, which is never stored.
		if (pt.getType().equalsIgnoreCase("SYSTEM")){
			return false;
		}
		return true;
	}
	
	private boolean roleNotExist(String packageId, String processDefId, String roleId){
		Role role = getRole(packageId, processDefId, roleId);
		if (role == null){
			return true;
		}
		return false;
	}
	
	private ParticipantMap[] getParticipants(String packageId, ParticipantMappingAdministration pma){
		try {
			return pma.getAllParticipants(packageId);
		} catch (BaseException e) {
			throw new ServiceException(e);
		}		
	}
	
	@Override
	public void deleteRolesFromPackage(String packageId) {
		PackageAdministration pa = Shark.getInstance().getAdminInterface().getPackageAdministration();
		try {
			// Roles may be deleted only once the engine no longer reports the package as opened;
			// any exception here, this one included, leaves as a ServiceException.
			if (pa.isPackageOpened(packageId)){
				throw new ServiceException("Nie można usunąć ról pakietu, ponieważ pakiet: " + packageId + " nie został wyładowany");
			}
			log.debug("Pakiet został całkowicie wyładowany");
			executeDeleteRolesFromPackage(packageId);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
	
	private void executeDeleteRolesFromPackage(String packageId){
		// A bulk HQL delete removes every role of the package in one statement, without loading
		// the roles.
		Query query = executor.createQuery("delete Role r where r.packageId=:packageId");
		query.setParameter("packageId", packageId);
		query.executeUpdate();
	}
	
	@Override
	public void syncAllRoles(){
		PackageAdministration pa = Shark.getInstance().getAdminInterface().getPackageAdministration();
		try {
			// Only packages the engine reports as opened are synced, and any others are skipped.
			String[] packages = pa.getOpenedPackageIds();
			log.debug("Wszystkie pakiety: "+Arrays.toString(packages));
			for (String packageId : packages){
				syncRolesWithPackage(packageId);
			}
		} catch (BaseException e) {
			throw new ServiceException(e);
		}
	}

	/** At start: the roles of the packages that the engine loaded before the program's context. */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// ContextRefreshedEvent is also published for child contexts; acting only when there is no
		// parent context runs the sync for the root context alone.
		if (event.getApplicationContext().getParent() == null) {
			syncAllRoles();
		}
	}

	@Override
	public List<Role> getRolesForPosition(Long positionId, String sortBy, SortDirection sortDirection) {
		DetachedCriteria dc = DetachedCriteria.forClass(Role.class);
		dc.createAlias("positions", "positions");
		dc.add(Restrictions.eq("positions.id", positionId));
		// sortBy is a Role property name passed straight to the ordering; any direction other than
		// DESC, null included, sorts ascending, and a null sortBy adds no ordering.
		if (sortBy != null) {
			dc.addOrder(sortDirection == SortDirection.DESC ? Order.desc(sortBy) : Order.asc(sortBy));
		}
		return executor.findByCriteria(dc);
	}

}
