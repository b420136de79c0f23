/*
 * Manages user accounts and groups across two stores: group membership and user creation go
 * through the Shark workflow engine's user/group administration, while user records, activation
 * state and related rows are handled through Hibernate DAOs and HQL bulk deletes. Creating a user
 * runs in two steps: the Shark part runs in its own transaction from a TransactionTemplate, and
 * then the Hibernate record is loaded and marked active. Failures are mostly wrapped in
 * ServiceException. Deactivation and deletion remove the user's dependent data (positions, shares,
 * delegations, rights, settings) before touching the user record itself.
 */
package com.valdador.pwfl.administration.user;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.utilities.MiscUtilities;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.InvalidPropertyException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Registered under the bean name "userService", which other beans can use to look it up.
 */
@Service("userService")
public class UserServiceImpl implements UserService{
	
	private Logger log = Logger.getLogger(UserServiceImpl.class);

	@Autowired
	private UserFinder userFinder;
	
	@Autowired
	private SharkTransactionManager sharkTxMgr;
	
	@Autowired
	HibernateTransactionManager hibTx;
	
	/**
	 * Supplies the Hibernate session for the HQL bulk deletes used during deletion and
	 * deactivation.
	 */
	@Autowired
	private QueryExecutor qu;
	
	@Autowired
	private ActivityRedirectionService ars;
	
	@Autowired
	private DomainService ds;
	
	@Autowired
	private UserDao dao;
	
	@Autowired
	private UserGroupDao groupDao;
	
	@Autowired
	private StructureService structureService;
	
	@Override
	@Transactional
	public void createUser(final User user, String groupName) throws UserAlreadyExistException, GroupNotFoundException {
		// The license check runs before any state changes, so a rejected call leaves both stores
		// untouched.
		if(userLimitExceeded())
			throw new ServiceException(new TooManyUsersException());
		try{
			// The given group joins whatever groups the user object already holds, so saveShark
			// always sees at least this one.
			user.addGroup(groupName);
			// The Shark work runs in a programmatic transaction on the Shark manager, separate
			// from the surrounding Spring/Hibernate transaction. Checked exceptions from saveShark
			// are wrapped so they can leave the callback.
			TransactionTemplate tt = new TransactionTemplate(sharkTxMgr);
			tt.execute(new TransactionCallbackWithoutResult() {
				protected void doInTransactionWithoutResult(TransactionStatus ts) {
					try {
						saveShark(user);
					} catch (Exception e) {
						throw new ServiceException(e);
					}
				}
			});
			
			// Runs only after the Shark transaction callback has returned.
			finishUserCreation(user);
		}catch(Exception ex){
			try{
				// Unwraps the ServiceException added inside the callback so its original cause can
				// be matched by type. For example, an existing login surfaces as
				// UserAlreadyExistException rather than as a generic ServiceException.
				throw (ex instanceof ServiceException && ex.getCause() != null) ? ex.getCause() : ex;
			}catch(UserAlreadyExistException e){
				throw e;
			}catch(InvalidPropertyException e){
				throw e;
			}catch(GroupNotFoundException e){
				throw e;
			}catch (Throwable e) {
				log.error(e,e);
				throw new ServiceException("Dodawanie użytkwonika zakończono niepowodzeniem",e);
			}
		}

	}

	private boolean userLimitExceeded() {
		return !LicenseVerificator.isNextUserAllowed();
	}
	
	@SharkTransactional
	private void saveShark(User user) throws UserAlreadyExistException, GroupNotFoundException{
		log.debug("userId: " + user.getUserName());//do debugowania
		log.debug("firstName: " + user.getFirstName());//do debugowania
		log.debug("lastName: " + user.getLastName());//do debugowania
		log.debug("email: " + user.getEmail());//do debugowania
		
		if (user.getUserName() == null || user.getUserName().isEmpty()) {
			throw new InvalidPropertyException(User.class, "userId","UserId nie może być puste");
		}
		
		if (user.getGroups() == null || user.getGroups().isEmpty()) {
			throw new InvalidPropertyException(User.class, "groups","Użytkownik musi należeć do co najmniej jednej grupy");
		}
		
		log.debug("userGroupsCount: " + user.getGroups().size());//do debugowania
		
		// Only the first group from the set's iterator is passed to Shark's createUser. Which
		// group that is depends on the set's iteration order.
		Iterator <UserGroup> userGroups = user.getGroups().iterator();
		UserGroup ug = userGroups.next();
		if (ug.getName().isEmpty()){
			throw new InvalidPropertyException(UserGroup.class, "name","Grupa musi posiadać nazwę");
		}
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		UserTransaction tx = sharkTxMgr.getUserTransaction();	
		try {
			// Checks the login inside the same Shark transaction that creates it, so an existing
			// login stops the call before createUser.
			boolean userExist = uga.doesUserExist(tx, user.getUserName()); 
			if(userExist){
				throw new UserAlreadyExistException("Użytkownik o loginie: "+user.getUserName()+" już istnieje");
			}
			uga.createUser(tx, ug.getName(), user.getUserName(), user.getPassword(), user.getFirstName(), user.getLastName(), user.getEmail());
			
		} catch (BaseException e) {
			throw new ServiceException("Nie udało się utworzyć użytkownika",e);
		}
		
		// The remaining groups are added afterwards. addUserToGroups receives every group name,
		// including the first one, but skips it because the user already belongs to it.
		if (user.getGroups().size()>1){
			try {
				addUserToGroups(user.getUserName(), readGroupNames(user.getGroups()));
			} catch (UserNotFoundException e) {
				throw new ServiceException("Nie udało się utworzyć użytkownika",e);
			}	
		}
		
	}
	
	/**
	 * Keeps one name per group, in the set's iteration order.
	 */
	private List<String> readGroupNames(Set<UserGroup> groups){
		List<String> groupNames = new ArrayList<String>();
		for (UserGroup ug : groups){
			groupNames.add(ug.getName());
		}
		return groupNames;
	}
	
	@Transactional
	private void finishUserCreation(User user) {
		// Passing false loads the user whether or not it is already active. If no record exists,
		// the next line throws a NullPointerException.
		User u = getUser(user.getUserName(),false);
		u.setActive(true);
		// Copies the number from the caller's object onto the loaded record, since only that
		// record is updated.
		u.setNumber(user.getNumber());
		dao.update(u);
	}
	
	@Override
	@Transactional
	public void deleteUser(String userName) {
		log.debug("Usuwanie użytkownika o id: " + userName);
		// Dependent data is removed first (settings, document views, redirections, positions) and
		// the user row last. Any failure along the way is logged and rethrown as ServiceException.
		try{
			UserSettingsService settingsService = ServiceFactory.getUserSettingsService();
			settingsService.deleteUserSettings(userName);
			deleteUserViews(userName);
			deleteUserRedirections(userName);
			removePositions(userName);
			User user = getUser(userName);
			dao.delete(user);
		}catch(Exception e){
			log.error(e,e);
			throw new ServiceException("Nie udało się usunąć użytkownika",e);
		}
	}
	
	private void removePositions(String userName) {
		structureService.detachAllPositions(userName);
	}

	private void deleteUserRedirections(String userName){
		// Redirections are deleted one at a time through the redirection service instead of with a
		// bulk query.
		List<ActivityRedirection> list = ars.getRedirections(userName);
		for(ActivityRedirection ar : list){
			ars.deleteActivityRedirection(ar);
		}
	}
	
	private void deleteUserViews(String userName){
		// HQL bulk delete: it goes straight to the database, bypassing entity-level cascades, and
		// returns no count here.
		Query q = qu.getSession().createQuery("delete from DocumentViewsTable where user_id=:userName");
		q.setParameter("userName",userName);
		q.executeUpdate();
	}

	@Transactional(readOnly = true)
	@Override
	public User getUser(String userName, String...joins) {
		return userFinder.findByUserName(userName,joins);
	}
	
	@Transactional
	@Override
	public void updateUser(User user){

		dao.update(user);
	}

	@SharkTransactional
	public void removeUserFromGroups(String userId, List<String> groups) {
		// A null or empty list only logs a warning; nothing is removed.
		if (groups == null || groups.isEmpty()) {
			log.warn("Nie podano grup");
		} else {
			UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			for (String groupName : groups) {
				// A blank name aborts the loop midway. Groups earlier in the list have already
				// been removed in this call.
				if (StringUtils.isBlank(groupName)) {
					throw new IllegalArgumentException("Podana nazwa grupy jest pusta");
				}

				// A transaction is fetched from the Shark manager for every group.
				UserTransaction tx = sharkTxMgr.getUserTransaction();
				try {
					uga.removeUserFromGroup(tx, groupName, userId);
					

				} catch (BaseException e) {
					throw new ServiceException("Nie udało się usunąć użytkownika z grupy",e);
				}
			}
		}
	}

	@SharkTransactional
	public void removeUserFromGroup(String userName, String groupName) throws UserNotFoundException {
		removeUserFromGroups(userName, Arrays.asList(groupName));
	}
	
	@SharkTransactional
	public void addUserToGroup(String userName, String groupName) throws UserNotFoundException, GroupNotFoundException {
		addUserToGroups(userName, Arrays.asList(groupName));
	}
	
	@SharkTransactional
	public void addUserToGroups(String userName, List<String> groups) throws GroupNotFoundException {
		if (groups == null || groups.isEmpty()) {
			log.warn("Nie podano grup");
		} else {

			//usuwamy powtórzenia
			Set<String> uniqueNames = new HashSet<String>(groups);
			UserTransaction tx = sharkTxMgr.getUserTransaction();
			log.debug("tx2:" + tx);
			
			UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			for (String userGroup : uniqueNames) {
				if (StringUtils.isBlank(userGroup)) {
					throw new IllegalArgumentException("Podana nazwa grupy jest pusta");
				}

				boolean groupExist = false;
				try {
					groupExist = uga.doesGroupExist(tx, userGroup);
					
				} catch (BaseException e) {
					throw new ServiceException("Nie udało się sprawdzić czy grupa istnieje",e);
				}
				
				// A missing group stops processing. Groups handled earlier in this call stay added
				// within the current Shark transaction.
				if (!groupExist) {
					throw new GroupNotFoundException("Grupa o nazwie: " + userGroup + " nie istnieje");
				}
				
				boolean userBelongToGroup = false;
				try {
					userBelongToGroup = uga.doesUserBelongToGroup(tx, userGroup, userName);
					
				} catch (BaseException e) {
					throw new ServiceException("Nie udało się sprawdzić czy użytkownik należy do grupy",e);
				}
				
				// Adding is skipped when the user already belongs to the group, which makes
				// repeated calls harmless.
				if (!userBelongToGroup) {

					log.debug("Dodaje uzytkownika: " + userName + " do grupy: "
							+ userGroup);
					try {
						uga.addUserToGroup(tx, userGroup, userName);
					} catch (BaseException e) {
						throw new ServiceException("Dodanie użytkownika do grupy nie powiodło się",e);
					}

				} else {
					log.warn("Nie dodaje uzytkownika: " + userName
							+ " do grupy: " + userGroup
							+ ", ponieważ już do niej należy");
				}
			}
		}
	}

	@Transactional
	@Override
	public void activateUser(String userName) {
		// Reactivation counts against the license limit in the same way as creation.
		if(userLimitExceeded())
			throw new ServiceException(new TooManyUsersException());
		// Passing false finds inactive users too, which activation needs.
		User u = getUser(userName,false);
		if(u==null)
			throw new ServiceException(new UserNotFoundException("Nie znaleziono użytkownika o loginie: "+userName));
		// Any redirections set up for this user are cleared before the account becomes active
		// again.
		ars.deleteRedirectionsForUser(userName);
		u.setActive(true);
		dao.update(u);
	}
	
	@Transactional
	@Override
	public void deactivateUser(String userName){
		// Removes positions, delegations, shared views, reports and calendars, and rights before
		// the account is changed. The bulk deletes share the current transaction.
		removePositions(userName);
		removeDelegations(userName);
		removeSharedViews(userName);
		removeSharedReports(userName);
		removeSharedCalendars(userName);
		removeRights(userName);
		
		User u = getUser(userName);
		// Clears the group set on the Hibernate record only; Shark group membership is not touched
		// here.
		u.setGroups(null);
		u.setActive(false);
		dao.update(u);
	}

	private void removeRights(String userName) {
		// Removes the user's "System" right and any document protections granted to this user as a
		// resource.
		Authorization.deleteRight("System", userName, false);
		DocumentProtectionService dps = (DocumentProtectionService)SpringContext.getBean(DocumentProtectionService.class);
		dps.deleteByResource(userName, false);
	}
	
	private void removeSharedCalendars(String userName){
		// Bulk deletes of rows that share something with this user, each keyed by the share
		// column.
		Query q = qu.createQuery("delete from CalendarShareTable where shareUserId=:userName ");
		q.setParameter("userName", userName);
		q.executeUpdate();
	}
	
	private void removeSharedReports(String userName){
		Query q = qu.createQuery("delete from ReportsProtectionTable where shareUserId=:userName ");
		q.setParameter("userName", userName);
		q.executeUpdate();
	}
	
	private void removeSharedViews(String userName){
		Query q = qu.createQuery("delete from UserSearchViewProtectionTable where shareUserId=:userName ");
		q.setParameter("userName", userName);
		q.executeUpdate();
	}
	
	private void removeDelegations(String userName){
		Query q = qu.createQuery("delete from UserDelegationsTable where sUser=:userName ");
		q.setParameter("userName", userName);
		q.executeUpdate();
	}
	
	@Transactional
	@Override
	public boolean isActive(String userName) throws UserNotFoundException{
		User u = getUser(userName,false);
		if(u==null)
			throw new UserNotFoundException("Nie znaleziono użytkownika o loginie: "+userName);
		// A null active flag counts as active: null returns true, FALSE returns false, TRUE
		// returns true.
		if(u.isActive()!=null && !u.isActive())
			return false;
		return true;
	}
	
	@Transactional
	public User getUser(Long id, String...joins){
		return dao.get(id,joins);
	}
	
	@Transactional
	public UserGroup getGroup(Long id, String...joins){
		return groupDao.get(id,joins);
	}
	
	@Transactional
	public UserGroup getGroup(String name, String...joins){
		// Looks the group up by its name property and returns a single match.
		return groupDao.findOneByProperty("name", name, joins);
	}
	
	@SharkTransactional
	public void createGroup(UserGroup group) throws GroupAlreadyExistException {
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		try {
			// The existence check and the creation each fetch the Shark transaction from the
			// manager.
			boolean groupExist = uga.doesGroupExist(sharkTxMgr.getUserTransaction(), group.getName());
			
			if(groupExist){
				throw new GroupAlreadyExistException("Grupa o nazwie: " + group.getName() + " już istnieje");
			}
			
			uga.createGroup(sharkTxMgr.getUserTransaction(), group.getName(), group.getDescription());
		} catch (BaseException e) {
			throw new ServiceException("Utworzenie grupy nie powiodło się.",e);
		}
	}
	
	@SharkTransactional
	public void deleteGroup(String groupName) throws GroupNotFoundException {
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		UserTransaction userTransaction = sharkTxMgr.getUserTransaction();
		try {
			uga.removeGroup(userTransaction, groupName);
		} catch (BaseException e) {
			throw new ServiceException("Usunięcie grupy nie powiodło się.",e);
		}
	}
	
	@SharkTransactional
	public void updateGroup(UserGroup userGroup) throws GroupNotFoundException {
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			try {
				uga.updateGroup(sharkTxMgr.getUserTransaction(), userGroup.getName(), userGroup.getDescription());
			} catch (BaseException e) {
				throw new ServiceException("Zmiana opisu grupy nie powiodła się.",e);
			}
	}
	
	@Transactional
	public User getUser(String userName, boolean onlyActive, String...joins){
		return userFinder.findByUserName(userName,onlyActive,joins);
	}
	
	@Transactional
	public User getUser(Long id, boolean onlyActive, String...joins){
		// Builds an id criterion, adds the active filter when asked, and returns the first match
		// or null when nothing matches.
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc.add(Restrictions.idEq(id));
		// The active filter is applied only when onlyActive is set; passing false returns users
		// in any state.
		if(onlyActive)
			dc.add(Restrictions.eq("active", true));
		List<User> users = userFinder.findByCriteria(dc);
		if(users.isEmpty())
			return null;
		return users.get(0);
	}

	@Transactional
	public void changeUserPassword(String userName, String password) throws UserNotFoundException{
		try{
			User user = getUser(userName,false);
			if(user == null)
				throw new UserNotFoundException("Brak użytkownika '" + userName + "' w systemie.");
			// Only the digest produced by Shark's MiscUtilities is stored, never the plain
			// password.
			user.setPassword(MiscUtilities.passwordDigest(password));
			dao.update(user);
		}catch(RootException e){
			log.error(e.getMessage(),e);
			throw new ServiceException("Zmiana hasła użytkwonikowi zakończona niepowodzeniem");
		}
		
		
	}
	

}
