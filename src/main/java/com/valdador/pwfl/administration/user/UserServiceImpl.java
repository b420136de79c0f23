/*
 * Manages users and groups in two stores: the workflow engine's user and group administration,
 * reached through Shark's admin interface with a Shark user transaction, and the application's own
 * user records, reached through DAOs, the finder and HQL bulk queries. Creating a user runs hooks,
 * a license check and validation, writes the user to the engine in a separate new transaction, and
 * then marks the stored record active. Deactivation runs one ordered sequence inside a Shark
 * transaction template: it checks a Deactivation plan, hands work, redirections, substitutions,
 * views, reports and notifications to chosen users, strips positions, rights and settings, and
 * saves the user inactive. Deleting a user requires a prior deactivation. Group membership changes
 * go through the engine and clear the per-user info cache.
 */
package com.valdador.pwfl.administration.user;

import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.exception.EmptyUserNameException;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotAddedException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.InvalidEmailException;
import com.valdador.pwfl.administration.user.exception.InvalidUserNameException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.administration.user.security.service.UserPasswordHistoryService;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;
import com.valdador.pwfl.workflow.assignment.AssignmentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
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
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * Registered as the Spring bean userService and exposed to the plugin framework as the UserService
 * implementation; every collaborator except the logger is field-injected.
 */
@Service("userService")
@Provides(UserService.class)
public class UserServiceImpl implements UserService {
	private Logger log = Logger.getLogger(UserServiceImpl.class);
	@Autowired
	private UserFinder userFinder;
	@Autowired
	private SharkTransactionManager sharkTxMgr;
	@Autowired
	HibernateTransactionManager hibTx;
	@Autowired
	private QueryExecutor qu;
	/**
	 * Used by the merge, rewrite, delete and activation code paths; the activityRedirectonService
	 * field below has the same type and is used only by saveActivityRedirections.
	 */
	@Autowired
	private ActivityRedirectionService ars;
	@Autowired
	private UserDao dao;
	@Autowired
	private UserGroupDao groupDao;
	@Autowired
    private StructureService structureService;
	@Autowired
	private SubstitutionService ss;
	@Autowired
	private ActivityRedirectionService activityRedirectonService;
	@Autowired
	private AssignmentService assignmentService;
	@Autowired
	private UserSettingsService settingsService;
	@Autowired
    private HookRegistry hookRegistry;
	
	/**
	 * The beforeUserCreation hook runs before the license check, so it fires even when creation is
	 * then refused; userCreated fires only when no exception escapes the steps in between.
	 */
	@Override
	@Transactional
	public void createUser(User user, String groupName) throws GroupNotFoundException,UserAlreadyExistException {
		hookRegistry.invoke(UserCreationHook.class).beforeUserCreation(user);
		
		if (userLimitExceeded()) {
			throw new ServiceException(new TooManyUsersException());
		}
		// Added before validation, so validateEmptyGroup counts this group; saveShark later treats
		// whichever group the set's iterator yields first as the engine's primary group.
		user.addGroup(groupName);
		validateUserCreation(user);		
		try {
			// REQUIRES_NEW suspends any outer transaction, so the engine write has completed in
			// its own transaction by the time finishUserCreation looks the user up.
			TransactionTemplate tt = new TransactionTemplate(sharkTxMgr);
			tt.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
			tt.execute(new TransactionCallbackWithoutResult() {				
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus ts) {
					try {
						// saveShark throws checked exceptions that the callback cannot declare, so
						// they are wrapped here and unwrapped again by the catch block below.
						UserServiceImpl.this.saveShark(user);
					} catch (Exception e) {
						throw new ServiceException(e);
					}
				};
			});
			// Runs only after the engine step returned without error; it copies the active flag
			// and number onto the stored record.
			finishUserCreation(user);
		} catch (Exception ex) {
			try {
				// Rethrows the wrapped cause so that duplicate-user, invalid-property and
				// missing-group errors reach the caller unchanged. Any other exception ends up in
				// the Throwable branch.
				throw (ex instanceof ServiceException && ex.getCause() != null) ? ex.getCause() : ex;
			} catch (UserAlreadyExistException e) {
				throw e;
			} catch (InvalidPropertyException e) {
				throw e;
			} catch (GroupNotFoundException e) {
				throw e;
			} catch (Throwable e) {
				// Anything other than the three rethrown types is logged and replaced by a generic
				// creation-failed ServiceException that keeps the original as its cause.
				log.error(e, e);
				throw new ServiceException("Dodawanie użytkownika zakończono niepowodzeniem", e);
			}
		}
		hookRegistry.invoke(UserCreationHook.class).userCreated(user);
	}

	/**
	 * The blank check comes before the pattern check, so a null name raises EmptyUserNameException
	 * instead of failing inside Pattern.matches; the duplicate lookup hits the store only after
	 * the cheap format checks have passed.
	 */
	private void validateUserCreation(User user) throws UserAlreadyExistException {
		validateEmptyUserName(user.getUserName());
		validateUserName(user.getUserName());
		validateUserFirstAndLastName(user);		
		validateUserDuplication(user.getUserName());
		validateEmail(user.getEmail());
		validateEmptyGroup(user);
	}
	
	/**
	 * Same checks as creation minus the duplicate lookup and the group check, so saving an
	 * existing user does not fail on its own name.
	 */
	private void validateUserUpdate(User user) {
		validateEmptyUserName(user.getUserName());
		validateUserName(user.getUserName());
		validateUserFirstAndLastName(user);
		validateEmail(user.getEmail());
	}
	
	/**
	 * Validate if user name is empty.
	 * @param userName
	 */
	private void validateEmptyUserName(String userName) {
		// isBlank is true for null, empty and whitespace-only names; a null name appears as "null"
		// in the message.
		if(StringUtils.isBlank(userName)) {
			throw new EmptyUserNameException("Nazwa użytkownika: " + userName + " nie może być pusta.");
		}
	}

	/**
	 * Validate if user name is incompatible with standard regular expression.
	 * @param userName
	 */
	private void validateUserName(String userName) {
		// One or more ASCII letters, digits, underscore, dot, hyphen or slash: "a.b_c-1/x" passes,
		// while "a b" (space) and any non-ASCII letter fail.
		String pattern = "^[a-zA-Z0-9_\\.\\-\\/]+$";
		boolean matches = Pattern.matches(pattern, userName);
		if(!matches) {
			throw new InvalidUserNameException("Nazwa użytkownika: " + userName + " zawiera nieodpowiednie znaki.");
		}
		
	}
	
	/**
	 * Validate user first and last name
	 * @param user
	 */
	private void validateUserFirstAndLastName(User user) {
		String firstName = user.getFirstName();
		String lastName = user.getLastName();
		// Length is counted in Java chars, so 50 characters pass and 51 are rejected; a null first
		// or last name is not checked.
		if(firstName != null && firstName.length() > 50) {
			throw new InvalidUserNameException("Imię może się składać maksymalnie z 50 znaków.");
		}
		if(lastName != null && lastName.length() > 50) {
			throw new InvalidUserNameException("Nazwisko może się składać maksymalnie z 50 znaków.");
		}
	}
	
	/**
	 * Validate if user already exists
	 * @param userName
	 * @throws UserAlreadyExistException
	 */
	private void validateUserDuplication(String userName) throws UserAlreadyExistException {
		// The lookup ignores the active flag (false), so a deactivated user with the same name
		// also blocks creation; the boolean in the exception tells the caller whether the existing
		// user is active.
		User user = userFinder.findByUserName(userName, false, new String[0]);
		if (user!=null){
			if (user.isActive()) {
				throw new UserAlreadyExistException("Użytkownik " + userName + " istnieje już w systemie", userName, true);
			} else {
				throw new UserAlreadyExistException("Użytkownik " + userName + " istnieje już w systemie i jest zdezaktywowany", userName, false);
			}
		}
	}
	
	/**
	 * Validate user email
	 * @param email
	 */
	private void validateEmail(String email)  {
		if(StringUtils.isNotBlank(email) && !email.matches("^[\\w\\.-]+@([\\w\\-]+\\.)+[\\w]{2,4}$")) {
			throw new InvalidEmailException("Adres email: " + email + " jest niepoprawny.");
		}
	}
	
	private void validateEmptyGroup(User user) {
		Set<UserGroup> groups = user.getGroups();
		if(groups == null || groups.isEmpty()) {
			throw new GroupNotAddedException("Użytkownik: " + user.getUserName() + " musi należeć do co najmniej jednej grupy");
		}
	}


	/**
	 * Checks if the license forbids creating another user.
	 * @return true if the user limit is exceeded
	 */
	private boolean userLimitExceeded() {
		// Inverts the license answer, so true means creating or activating one more user is
		// refused.
		return !LicenseVerificator.isNextUserAllowed();
	}

	/**
	 * Creates the engine user in one group, then passes all group names to addUserToGroups when
	 * there are more; that method skips groups the user already belongs to, so the primary group
	 * is not added twice.
	 */
	@SharkTransactional
	private void saveShark(User user) throws GroupNotFoundException, UserAlreadyExistException {
		log.debug("userId: " + user.getUserName());
		log.debug("firstName: " + user.getFirstName());
		log.debug("lastName: " + user.getLastName());
		log.debug("email: " + user.getEmail());
		log.debug("userGroupsCount: " + user.getGroups().size());

		Iterator<UserGroup> userGroups = user.getGroups().iterator();
		// next() cannot hit an empty set here because validateEmptyGroup has already rejected null
		// or empty group sets.
		UserGroup ug = userGroups.next();
		try {
			UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			// The user transaction comes from the same manager that started the REQUIRES_NEW
			// transaction in createUser, which ties the engine call to that transaction.
			UserTransaction tx = sharkTxMgr.getUserTransaction();
			uga.createUser(tx, ug.getName(), user.getUserName(), user.getPassword(), user.getFirstName(),
					user.getLastName(), user.getEmail());
		} catch (BaseException e) {
			throw new ServiceException("Nie udało się utworzyć użytkownika", e);
		}
		
		if (user.getGroups().size() > 1) {
			try {
				// The list still contains the primary group; addUserToGroups finds that membership
				// and only logs a warning for it.
				addUserToGroups(user.getUserName(), readGroupNames(user.getGroups()));
			} catch (UserNotFoundException e) {
				throw new ServiceException("Nie udało się utworzyć użytkownika", e);
			}
		}
	}

	/**
	 * Names come out in the set's iteration order, which callers here do not rely on.
	 */
	private List<String> readGroupNames(Set<UserGroup> groups) {
		List<String> groupNames = new ArrayList<String>();
		for (UserGroup ug : groups) {
			groupNames.add(ug.getName());
		}
		return groupNames;
	}

	@Transactional
	private void finishUserCreation(User user) {
		User u = getUser(user.getUserName(), false, new String[0]);
		u.setActive(true);
		u.setNumber(user.getNumber());
		dao.update(u);
	}

	/**
	 * Uses the user named "admin" as the target for everything the deactivated user owned.
	 */
	@Transactional
	public void deactivateUser(String userName) {
		deactivateUser(userName, "admin");
	}
	
	/**
	 * Builds the default plan for userName, routes substitution, notifications, reports and views
	 * to the one target user, and assigns the plan's own default users before running the full
	 * deactivation.
	 */
	@Override
	@Transactional
	public void deactivateUser(String userName, String targetUserName) {
		Deactivation deactivation = Deactivation.create(userName);
		User user = getUser(targetUserName);
		deactivation.setNotificationUser(user);
		deactivation.setReportUser(user);
		deactivation.setSubstitutionUser(user);
		deactivation.setViewUser(user);
		deactivation.setUsers(deactivation.getDefaultUsers());
       	deactivateUser(deactivation);
	}

	/**
	 * The steps run in one Shark transaction and their order matters: validation fills in default
	 * users for unassigned activities before saveActivityRedirections reads them, and the new
	 * redirections exist before mergeActivityRedirections looks for redirections where the user is
	 * the source. Runtime exceptions, including validation errors, reach the caller unchanged,
	 * while checked ones are wrapped in ServiceException.
	 */
	@Transactional
	public void deactivateUser(final Deactivation deactivation) {
		try{
			SharkTransactionTemplate tx = new SharkTransactionTemplate();
			tx.execute(new SharkTransactionCallbackWithoutResult() {
				@Override
				public void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus status) throws Exception {
					validateDeactivation(deactivation);
					saveActivityRedirections(deactivation);
					String userName = deactivation.getUser().getUserName();
					mergeActivityRedirections(userName); //merge activity redirections for source users as target for user to deactivate
			        ss.transferSubstitute(userName, deactivation.getSubstitutionUser().getUserName());
			        // Only delegations where the user is the substituted party (SUser) are removed
			        // here; rows where the user is the delegate are removed later by deleteUser.
			        removeSubstitutionsForSubstituted(deactivation.getUser()); 	
			        transferUserSearchView(userName, deactivation.getViewUser().getUserName());
			        removeSharedViews(userName);
			        transferReports(userName, deactivation.getReportUser().getUserName());
			        removeSharedReports(userName);		          
					transferNotifications(userName, deactivation.getNotificationUser().getUserName());
					// Runs after validateDeactivation, so activities that were left empty but not
					// assigned already carry the default users.
					transferActivities(deactivation);
					removePositions(userName);
			        removeSharedCalendars(userName);		        
			        removeRights(userName);
			        settingsService.deleteUserSettings(userName);
			        deleteUserViews(userName);
			        User u = deactivation.getUser();
			        // Group links and the active flag are cleared last, after every transfer that
			        // still reads the user; merge writes the changed object back, and the hook
			        // then sees the finished state inside the same transaction.
			        u.setGroups(null);
					u.setActive(false);
					dao.merge(u);
					hookRegistry.invoke(DeactivationHook.class).userDeactivated(deactivation);
				}
			});
		}catch(RuntimeException e ){
			log.error("Nie udało się zdezaktywować użytkownika");
			throw e;			
		}catch (Exception e) {
			throw new ServiceException("Nie udało się zdezaktywować użytkownika", e);
		}
	}
	
	/**
	 * Bridges chains through the user being deactivated. Example: B redirects activity X to A, and
	 * the plan created A -> C for X; the A -> C row gets source B (B -> C), and B -> A is deleted.
	 * If A has no redirection for that activity, B -> A is left in place.
	 */
	private void mergeActivityRedirections(String userName) {
		List<ActivityRedirection> targetRedirections = ars.getRedirectionsTo(userName); // get redirections of form uUserB -> uUserA
		for (ActivityRedirection userIsTarget : targetRedirections) {
			List<ActivityRedirection> redirectionsWhereUserIsSource = ars.getUserRedirectionsToActivity(userName, userIsTarget.getProcessDefId(), 
					userIsTarget.getActivityDefId()); // get redirections of form uUserA -> uUserC, uUserA -> gOthers
			if (!redirectionsWhereUserIsSource.isEmpty()) {
				User newSourceUser = userIsTarget.getSourceUser();
				for (ActivityRedirection redirection : redirectionsWhereUserIsSource) {
					redirection.setSourceUser(newSourceUser);
					ars.createActivityRedirection(redirection); // update old redirections to have source as user pointed by target
				}
				ars.deleteActivityRedirection(userIsTarget); // delete old redirection of form uUserB -> uUserA
			}
		}
	}

	/**
	 * Checks the plan against a freshly built default plan and may change it. Spring's Assert
	 * throws IllegalArgumentException, which the caller in deactivateUser passes on unchanged. The
	 * four target users must be set and must differ by name from the user being deactivated. The
	 * tree of processes, participants and activities must match the default at every level in
	 * size, and each default element must be found.
	 */
	private void validateDeactivation(Deactivation deactivation) {
		User user = deactivation.getUser();
		if(!user.isActive()) {
			throw new IllegalArgumentException("User '" + user.getUserName() + "' has already been deactivated. ");
		}
		Assert.notNull(deactivation.getSubstitutionUser(), "Substitution user cannot be null.");
		Assert.notNull(deactivation.getNotificationUser(), "Notification user cannot be null.");
		Assert.notNull(deactivation.getReportUser(), "Report user cannot be null.");
		Assert.notNull(deactivation.getViewUser(), "View user cannot be null.");
		Assert.isTrue(!(deactivation.getSubstitutionUser().getUserName().equals(user.getUserName())), "Substitution user cannot be the same as user to deactivate.");
		Assert.isTrue(!(deactivation.getNotificationUser().getUserName().equals(user.getUserName())), "Notification user cannot be the same as user to deactivate.");
		Assert.isTrue(!(deactivation.getReportUser().getUserName().equals(user.getUserName())), "Report user cannot be the same as user to deactivate.");
		Assert.isTrue(!(deactivation.getViewUser().getUserName().equals(user.getUserName())), "View user cannot be the same as user to deactivate.");
		
		// Built from the user name at call time, so the comparison uses the user's current
		// processes and activities.
		Deactivation userDefaultDeactivation = Deactivation.create(deactivation.getUser().getUserName());
		List<DeactivationProcess> defaultProcesses = userDefaultDeactivation.getProcesses();
		List<DeactivationProcess> deactivationProcesses = deactivation.getProcesses();
		Assert.isTrue(defaultProcesses.size() == deactivationProcesses.size(),
				"Deactivation process list has different size than default");
		for(DeactivationProcess defaultProcess : defaultProcesses) {
			DeactivationProcess deactivateProcess = DeactivationProcess.find(defaultProcess, deactivationProcesses);
			Assert.notNull(deactivateProcess, "Not found process " + defaultProcess.getProcessDefId() + " in deactivation process list");
			List<DeactivationParticipant> deactivateParticipants = deactivateProcess.getParticipants();
			List<DeactivationParticipant> defaultParticipants = defaultProcess.getParticipants();
			Assert.isTrue(defaultParticipants.size() == deactivateParticipants.size(),
					"Deactivation participants list has different size than default");
			for(DeactivationParticipant defaultParticipant : defaultParticipants) {
				DeactivationParticipant deactivateParticipant = DeactivationParticipant.find(defaultParticipant, deactivateParticipants);
				Assert.notNull(deactivateParticipant, "Not found participant " + defaultParticipant.getId() + " in deactivation participant list");
				List<DeactivationActivity> deactivateActivities = deactivateParticipant.getActivities();
				List<DeactivationActivity> defaultActivities = defaultParticipant.getActivities();
				Assert.isTrue(defaultActivities.size() == deactivateActivities.size(),
						"Deactivation activity list has different size than default");
				for(DeactivationActivity defaultActivity : defaultActivities) {
					DeactivationActivity deactivateActivity = DeactivationActivity.find(defaultActivity, deactivateActivities);
					Assert.notNull(deactivateActivity, "Not found activity " + defaultActivity.getActivityDefId() + " in deactivation activity list");
					// An activity with neither users nor groups is an error when the default marks
					// it as assigned. Otherwise it gets the plan's default users, and it is an
					// error only if that default list is empty.
					if(CollectionUtils.isEmpty(deactivateActivity.getUsers()) && CollectionUtils.isEmpty(deactivateActivity.getGroups())) {
						if(defaultActivity.isAssigned()) {
							throw new IllegalArgumentException("Assignments for '" + deactivateProcess.getProcessDefId() + " -> " + deactivateParticipant.getId() + " -> " + deactivateActivity.getActivityDefId() + "' must be specified.");
						} else {
							List<User> users = deactivation.getDefaultUsers();
							if(users.isEmpty()) {
								throw new IllegalArgumentException("Assignments for '" + deactivateProcess.getProcessDefId() + " -> " + deactivateParticipant.getId() + " -> " + deactivateActivity.getActivityDefId() + "' are not set and default users are empty.");
							} else {
								// Changes the caller's plan object; saveActivityRedirections and
								// transferActivities later read these users.
								deactivateActivity.setUsers(deactivation.getDefaultUsers());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Creates one redirection per activity in the plan, whether or not it is assigned, with the
	 * deactivated user as source. Target users exclude the user being deactivated: users {A, C}
	 * while deactivating A give targets {C}, and users {A} with no groups are rejected.
	 */
	private void saveActivityRedirections(Deactivation deactivation) {
		if(deactivation.getProcesses() == null) {
			return;
		}
		User user = deactivation.getUser();
		for (DeactivationProcess dp : deactivation.getProcesses()) {
			for (DeactivationParticipant dpart : dp.getParticipants()) {
				for (DeactivationActivity act : dpart.getActivities()) {
					ActivityRedirection ar = new ActivityRedirection();
					if (!CollectionUtils.isEmpty(act.getUsers())) {
						Set<User> users = new HashSet<User>();
						for (User u : act.getUsers()) {
							if(!u.getUserName().equals(user.getUserName())) {
								users.add(u);
							}
						}
						if (users.isEmpty() && CollectionUtils.isEmpty(act.getGroups())) {
							throw new IllegalArgumentException("After filtering assignments for '" +
								 dp.getProcessDefId() + " -> " + dpart.getId() + " -> " + act.getActivityDefId() + "' are empty."
								 + " Probably you set assignments for deactivating user only.");
						}
						// Copied into a new set, so later changes to the plan's collections do not
						// reach the saved redirection.
						ar.setTargetUsers( new HashSet<User>( users ));
					}
					if (!CollectionUtils.isEmpty(act.getGroups())) {
						ar.setTargetGroups( new HashSet<UserGroup>( act.getGroups()));
					}
					ar.setProcessDefId(dp.getProcessDefId());
					ar.setSourceUser(user);
					ar.setActivityDefId(act.getActivityDefId());
					activityRedirectonService.createActivityRedirection(ar);
				}
			}
		}
	}
	
	/**
	 * HQL bulk update: every search view owned by the source name moves to the target name in one
	 * statement, without loading the rows.
	 */
	private void transferUserSearchView(String sourceUser, String targetUser) {
		Query q = qu
				.getSession()
				.createQuery(
						"update UserSearchViewTable set userName=:targetUser "
								+ "where userName=:sourceUser");
		q.setParameter("sourceUser", sourceUser);
		q.setParameter("targetUser", targetUser);
		q.executeUpdate();
	}

	/**
	 * Bulk update moving report ownership from the source name to the target name.
	 */
	private void transferReports(String sourceUser, String targetUser) {
		Query q = qu
				.getSession()
				.createQuery(
						"update ReportsTable set userName=:targetUser where userName=:sourceUser");
		q.setParameter("sourceUser", sourceUser);
		q.setParameter("targetUser", targetUser);
		q.executeUpdate();
	}

	/**
	 * Public, unlike the other transfers; it rewrites every notification recipient value equal to
	 * the source name.
	 */
	public void transferNotifications(String sourceUser, String targetUser) {
		Query q = qu
				.getSession()
				.createQuery(
						"update NotificationRecipientTable set recipientVal=:targetUser where recipientVal=:sourceUser");
		q.setParameter("sourceUser", sourceUser);
		q.setParameter("targetUser", targetUser);
		q.executeUpdate();

	}

	/**
	 * Only assigned activities are transferred. Recipients are the union of listed user names and
	 * the members of listed groups, minus the deactivated user: deactivating A with users {A} and
	 * group G = {A, D} transfers to {D}, while users {A} alone are rejected.
	 */
	private void transferActivities(Deactivation deactivation) {
		if (deactivation.getProcesses() == null) {
			return;
		}
		String userName = deactivation.getUser().getUserName();
		for (DeactivationProcess dp : deactivation.getProcesses()) {
			for (DeactivationParticipant dpart : dp.getParticipants()) {
				for (DeactivationActivity act : dpart.getActivities()) {
					if (act.isAssigned()) {
						Set<String> userNames = new HashSet<String>();
						if (!CollectionUtils.isEmpty(act.getUsers())) {
							for(User user : act.getUsers()) {
								userNames.add(user.getUserName());
							}
						} 
						if (!CollectionUtils.isEmpty(act.getGroups())) {
							List<String> groupNames = new ArrayList<String>();
							for (UserGroup group : act.getGroups()) {
								groupNames.add(group.getName());
							}
							userNames.addAll(userFinder.findUserNamesByGroups(groupNames));
						}
						userNames.remove(userName);
						if(userNames.isEmpty()) {
							throw new IllegalArgumentException("After filtering assignments for '" +
									dp.getProcessDefId() + " -> " + dpart.getId() + " -> " + act.getActivityDefId() + "' are empty."
									 + " Probably you set assignments for deactivating user only or group, which contains deactivating user only.");
						}
						// The list is built from a set, so duplicates are gone and its order is
						// unspecified.
						assignmentService.transferToUsers(dp.getProcessDefId(), act.getActivityDefId(), userName, new ArrayList<String>(userNames));
					}
				}
			}
		}
	}

	/**
	 * Removes the user's rights through Authorization and the document-protection entries for the
	 * user name; the protection service is fetched from the Spring context at call time rather
	 * than injected.
	 */
	private void removeRights(String userName) {
		Authorization.deleteRight("System", userName, false);
		DocumentProtectionService dps = SpringContext
				.getBean(DocumentProtectionService.class);
		dps.deleteByResource(userName, false);
	}

	/**
	 * Deletes calendar shares in which this user is the share recipient (shareUserId).
	 */
	private void removeSharedCalendars(String userName) {
		Query q = qu
				.createQuery("delete from CalendarShareTable where shareUserId=:userName ");
		q.setParameter("userName", userName);
		q.executeUpdate();
	}

	/**
	 * Deletes report shares granted to this user; the reports the user owned were already moved by
	 * transferReports.
	 */
	private void removeSharedReports(String userName) {
        Query q = qu.createQuery("delete from ReportsProtectionTable where shareUserId=:userName ");
        q.setParameter("userName", userName);
        q.executeUpdate();		
	}

	/**
	 * Deletes search-view shares granted to this user; the views the user owned were moved earlier
	 * by transferUserSearchView.
	 */
	private void removeSharedViews(String userName) {
        Query q = qu.createQuery("delete from UserSearchViewProtectionTable where shareUserId=:userName ");
        q.setParameter("userName", userName);
        q.executeUpdate();
	}

	private void removeSubstitutionsForSubstituted(User user) {
		Query q = qu.createQuery("delete from UserDelegationsTable where SUser=:userName ");
        q.setString("userName", user.getUserName());
        q.executeUpdate();
	}
	
	/**
	 * Counterpart of removeSubstitutionsForSubstituted, matching the delegate column; only
	 * deleteUser calls it.
	 */
	private void removeSubstitutionsForSubstitute(User user) {
		Query q = qu.createQuery("delete from UserDelegationsTable where SDelegatedUser=:userName ");
        q.setString("userName", user.getUserName());
        q.executeUpdate();
	}

	private void removePositions(String userName) {
		structureService.detachAllPositions(userName);
	}
	
    /**
     * Deletes every document view row whose user_id equals the user name.
     */
    private void deleteUserViews(String userName) {
        Query q = qu.getSession().createQuery("delete from DocumentViewsTable where user_id=:userName");
        q.setParameter("userName", userName);
        q.executeUpdate();
    }

	/**
	 * Assertion failures and any other exception are logged and wrapped in ServiceException.
	 * Transitive redirections are rewritten before all of the user's redirections are deleted, so
	 * chains that pass through the user are bridged instead of cut.
	 */
	@Transactional
	public void deleteUser(String userName) {
		log.debug("Usuwanie użytkownika o id: " + userName);
		try {
			User user = getUser(userName);
			Assert.notNull(user, "User '" + userName + "' doesn't exist.");
			Assert.isTrue(!user.isActive(), "User has to be deactivated first.");
			rewriteTransitiveRedirection(userName);
			deleteUserRedirections(userName);
			removeSubstitutionsForSubstitute(user);
			dao.delete(user);
		} catch (Exception e) {
			log.error(e, e);
			throw new ServiceException("Nie udało się usunąć użytkownika", e);
		}
	}

	/**
	 * Unlike mergeActivityRedirections, each redirection targeting the user is deleted even when
	 * the user has no onward redirection: with only B -> A for activity X, B -> A is simply
	 * removed, and with A -> C it becomes B -> C.
	 */
	private void rewriteTransitiveRedirection(String userName) {
		List<ActivityRedirection> targetRedirections = ars.getRedirectionsTo(userName); // get redirections of form uUserB -> uUserA
		for (ActivityRedirection userIsTarget : targetRedirections) {
			List<ActivityRedirection> redirectionsWhereUserIsSource = ars.getUserRedirectionsToActivity(userName, userIsTarget.getProcessDefId(), 
					userIsTarget.getActivityDefId()); // get redirections of form uUserA -> uUserC, uUserA -> gOthers
			User newSourceUser = userIsTarget.getSourceUser();
			for (ActivityRedirection redirection : redirectionsWhereUserIsSource) {
				redirection.setSourceUser(newSourceUser);
				ars.updateActivityRedirection(redirection); // update old redirections to have source as user pointed by target
			}
			ars.deleteActivityRedirection(userIsTarget); // delete old redirection of form uUserB -> uUserA
		}
	}

	/**
	 * Deletes each redirection the service returns for this user name, one at a time.
	 */
	private void deleteUserRedirections(String userName) {
        List<ActivityRedirection> list = ars.getRedirections(userName);
        for (ActivityRedirection ar : list) {
            ars.deleteActivityRedirection(ar);
        }	
    }

	/**
	 * joins names associations to load along with the user; removeUserFromGroups passes "groups"
	 * before reading u.getGroups().
	 */
	@Override
	@Transactional(readOnly = true)
	public User getUser(String userName, String... joins) {
		return userFinder.findByUserName(userName, joins);
	}

	@Override
	@Transactional
	public void updateUser(User user) {
		validateUserUpdate(user);
		dao.update(user);
	}

    /**
     * Runs in the Shark transaction. An empty or null list only logs a warning. The guard compares
     * counts only: with 3 groups, a list of 2 passes and a list of 3 fails. A blank name later in
     * the list throws after earlier removals were issued in the same transaction. The user's
     * cached info is cleared after each removal.
     */
    @Override
    @SharkTransactional
    public void removeUserFromGroups(String userId, List<String> groups) {
        if (groups == null || groups.isEmpty()) {
            log.warn("Nie podano grup");
            return;
        }
        User u = getUser(userId, "groups");

        if (u.getGroups().size() <= groups.size()) {
            throw new IllegalStateException("Użytkownik: " + userId + " musi byc przypisany do conajmniej jednej grupy");
        }

        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        for (String groupName : groups) {
            if (StringUtils.isBlank(groupName)) {
                throw new IllegalArgumentException("Podana nazwa grupy jest pusta");
            }
            UserTransaction tx = sharkTxMgr.getUserTransaction();
            try {
                uga.removeUserFromGroup(tx, groupName, userId);
                UserInfoCache.get().clear(userId);
            } catch (BaseException e) {
                throw new ServiceException("Nie udało się usunąć użytkownika z grupy", e);
            }
        }
    }

    /**
     * Single-group form of removeUserFromGroups, with the same count rule.
     */
    @SharkTransactional
    public void removeUserFromGroup(String userName, String groupName) throws UserNotFoundException {
        removeUserFromGroups(userName, Arrays.asList(groupName));
    }

    /**
     * Single-group form of addUserToGroups.
     */
    @SharkTransactional
    public void addUserToGroup(String userName, String groupName) throws UserNotFoundException, GroupNotFoundException {
        addUserToGroups(userName, Arrays.asList(groupName));
    }

    /**
     * For each distinct name, checks that the group exists, then adds the user only if not already
     * a member. The first missing group throws GroupNotFoundException after any earlier additions
     * in the same transaction. Each addition clears the user's cached info.
     */
    @Override
    @SharkTransactional
    public void addUserToGroups(String userName, List<String> groups) throws GroupNotFoundException {

        if (groups == null || groups.isEmpty()) {
            log.warn("Nie podano grup");
            return;
        }

        // Removes duplicate names, e.g. ["a", "a", "b"] becomes {"a", "b"}, processed in
        // unspecified order.
        Set<String> uniqueNames = new HashSet<String>(groups);

        UserTransaction tx = sharkTxMgr.getUserTransaction();
        log.debug("tx2:" + tx);

        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();

        for (String userGroup : uniqueNames) {
            if (StringUtils.isBlank(userGroup)) {
                throw new IllegalArgumentException("Podana nazwa grupy jest pusta");
            }

            // Sprawdzenie czy taka grupa istnieje
            boolean groupExist;
            try {
                groupExist = uga.doesGroupExist(tx, userGroup);
            } catch (BaseException e) {
                throw new ServiceException("Nie udało się sprawdzić czy grupa istnieje", e);
            }
            if (!groupExist) {
                throw new GroupNotFoundException("Grupa o nazwie: " + userGroup + " nie istnieje");
            }

            // Sprawdzenie czy uzytkownik jest w tej grupie
            boolean userBelongToGroup;
            try {
                userBelongToGroup = uga.doesUserBelongToGroup(tx, userGroup, userName);
            } catch (BaseException e) {
                throw new ServiceException("Nie udało się sprawdzić czy użytkownik należy do grupy", e);
            }

            if (!userBelongToGroup) {
                log.debug("Dodaje uzytkownika: " + userName + " do grupy: " + userGroup);
                try {
                    uga.addUserToGroup(tx, userGroup, userName);
                    UserInfoCache.get().clear(userName);
                } catch (BaseException e) {
                    throw new ServiceException("Dodanie użytkownika do grupy nie powiodło się", e);
                }
            } else {
                log.warn("Nie dodaje uzytkownika: " + userName + " do grupy: " + userGroup + ", ponieważ już do niej należy");
            }
        }
    }
 
    /**
     * The license check comes first, so activation is refused at the user limit just as creation
     * is. The service's redirections for the user are cleared before the flag is set; groups
     * removed at deactivation are not restored here.
     */
    @Override
    @Transactional
    public void activateUser(String userName) {
		if (userLimitExceeded()) {
			throw new ServiceException(new TooManyUsersException());
		}
        User u = getUser(userName, false, new String[0]);
        if (u == null) {
            throw new ServiceException(new UserNotFoundException("Nie znaleziono użytkownika o loginie: " + userName));
        }
        ars.deleteRedirectionsForUser(userName);
        u.setActive(true);
        dao.update(u);
    }

    @Override
    @Transactional
    public boolean isActive(String userName) throws UserNotFoundException {
        User u = getUser(userName, false, new String[0]);
        if (u == null) {
            throw new UserNotFoundException("Nie znaleziono użytkownika o loginie: " + userName);
        }
        if (u.isActive() != null && !u.isActive()) {
            return false;
        }
        return true;
    }

    @Transactional
    public User getUser(Long id, String... joins) {
        return dao.get(id, joins);
    }

    @Transactional
    public UserGroup getGroup(Long id, String... joins) {
        return groupDao.get(id, joins);
    }

    @Override
    @Transactional
    public UserGroup getGroup(String name, String... joins) {
        return groupDao.findOneByProperty("name", name, joins);
    }

    /**
     * The existence check and the creation both use the Shark user transaction.
     * GroupAlreadyExistException is not a BaseException, so it passes the catch and reaches the
     * caller.
     */
    @Override
    @SharkTransactional
    public void createGroup(UserGroup group) throws GroupAlreadyExistException {

        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();

        try {
            boolean groupExist = uga.doesGroupExist(sharkTxMgr.getUserTransaction(), group.getName());
            if (groupExist) {
                throw new GroupAlreadyExistException("Grupa o nazwie: " + group.getName() + " już istnieje");
            }
            uga.createGroup(sharkTxMgr.getUserTransaction(), group.getName(), group.getDescription());
        } catch (BaseException e) {
            throw new ServiceException("Utworzenie grupy nie powiodło się.", e);
        }
    }

    /**
     * Redirections that target the group are deleted before the engine removes it, inside the same
     * Shark transaction.
     */
    @SharkTransactional
    public void deleteGroup(String groupName) throws GroupNotFoundException {

        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();

        UserTransaction userTransaction = sharkTxMgr.getUserTransaction();
        try {
        	removeGroupRedirections(groupName);
            uga.removeGroup(userTransaction, groupName);
        } catch (BaseException e) {
            throw new ServiceException("Usunięcie grupy nie powiodło się.", e);
        }
    }

    private void removeGroupRedirections(String groupName) {
    	List<ActivityRedirection> redirectionsWhereGroupIsTarget = ars.getRedirectionsToGroup(groupName);
    	for(ActivityRedirection redirection : redirectionsWhereGroupIsTarget) {
    		ars.deleteActivityRedirection(redirection);
    	}
	}

    /**
     * Sends only the description to the engine; the name is the key that identifies the group.
     */
    @SharkTransactional
    public void updateGroup(UserGroup userGroup) throws GroupNotFoundException {
        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        try {
            uga.updateGroup(sharkTxMgr.getUserTransaction(), userGroup.getName(), userGroup.getDescription());
        } catch (BaseException e) {
            throw new ServiceException("Zmiana opisu grupy nie powiodła się.", e);
        }

    }

    /**
     * onlyActive false returns the user whatever its active flag; the creation, activation and
     * password paths all call it that way.
     */
    @Transactional
    public User getUser(String userName, boolean onlyActive, String... joins) {
        return userFinder.findByUserName(userName, onlyActive, joins);
    }

    @Transactional
    public User getUser(Long id, boolean onlyActive, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.add(Restrictions.idEq(id));
        // The active filter is applied only when onlyActive is set; passing false returns users
        // in any state.
        if (onlyActive) {
            dc.add(Restrictions.eq("active", true));
        }
        // The criteria match by id, so at most the first match is returned, or null when nothing
        // matches.
        List<User> users = userFinder.findByCriteria(dc);
        if (users.isEmpty()) {
            return null;
        }
        return users.get(0);
    }

    /**
     * Looks the user up without the active filter, so deactivated users can also have their
     * password changed; the new value is stored as the passwordDigest hash, not as plain text.
     */
    @Transactional
    public void changeUserPassword(String userName, String password) throws UserNotFoundException {
        try {
            User user = getUser(userName, false, new String[0]);
            if (user == null) {
                throw new UserNotFoundException("Brak użytkownika '" + userName
                        + "' w systemie.");
            }
            // the password being replaced joins the user's former ones (UserPasswordController's "available" check)
            SpringContext.getBean(UserPasswordHistoryService.class).remember(user);
            // Same digest as hashPassword, so a value hashed there can be compared with the stored
            // one.
            user.setPassword(MiscUtilities.passwordDigest(password));
            dao.update(user);
        } catch (RootException e) {
            log.error(e.getMessage(), e);
            throw new ServiceException("Zmiana hasła użytkwonikowi zakończona niepowodzeniem");
        }

    }

    @Override
    public String hashPassword(String password) {
        return MiscUtilities.passwordDigest(password);
    }

}
