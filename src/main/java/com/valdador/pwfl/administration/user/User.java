package com.valdador.pwfl.administration.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdador.pwfl.administration.structure.Position;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import com.valdador.pwfl.administration.user.authorization.mfa.MFAMethod;
import javax.persistence.Enumerated;
import javax.persistence.EnumType;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

/**
 * A user of the program: a row of the workflow engine's user table (usertable), which the
 * engine's user administration writes and the program reads and updates through Hibernate.
 * The group membership is the engine's usergrouptable (user oid, group oid); positions point at
 * their user by pm_positions.userid.
 */
@Entity
@Table(name = "usertable")
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "oid")
	private Long objectId;

	@Column(name = "version")
	private Long version;

	@Column(name = "userid", nullable = false, unique = true)
	private String userName;

	@Column(name = "firstname")
	private String firstName;

	@Column(name = "lastname")
	private String lastName;

	/** Read from JSON (a new user's password) but never written to it. */
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	@Column(name = "passwd")
	private String password;

	@Column(name = "email")
	private String email;

	@Column(name = "active")
	private Boolean active;

	@Column(name = "usernumber")
	private String number;

	/** The second login factor the user has set up; null while none is. */
	@Enumerated(EnumType.STRING)
	@Column(name = "mfamethod")
	private MFAMethod mfaMethod;

	/** An account that stands for visitors who have not logged in; such users see only what is open to all. */
	@Column(name = "anonymous")
	private Boolean anonymous;

	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "usergrouptable", joinColumns = @JoinColumn(name = "userid"), inverseJoinColumns = @JoinColumn(name = "groupid"))
	private Set<UserGroup> groups = new HashSet<UserGroup>();

	@OneToMany(mappedBy = "user", fetch = FetchType.LAZY)
	private Set<Position> positions = new HashSet<Position>();

	public User() {
	}

	public User(String userName) {
		this.userName = userName;
	}

	/** A new user with the login and the password (as entered; the user store keeps its digest). */
	public User(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public User(String userName, String firstName, String lastName, String email) {
		this.userName = userName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	/** Same as {@link #getObjectId()}: the engine's object id is the key of the user. */
	public Long getId() {
		return objectId;
	}

	public void setId(Long id) {
		this.objectId = id;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/** "First Last", leaving out a missing part; the login when both are missing. */
	public String getFullName() {
		String full = StringUtils.trimToEmpty(StringUtils.trimToEmpty(firstName) + " " + StringUtils.trimToEmpty(lastName));
		return full.isEmpty() ? userName : full;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Boolean isActive() {
		return active;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public boolean isAnonymous() {
		return Boolean.TRUE.equals(anonymous);
	}

	public void setAnonymous(Boolean anonymous) {
		this.anonymous = anonymous;
	}

	public MFAMethod getMfaMethod() {
		return mfaMethod;
	}

	public void setMfaMethod(MFAMethod mfaMethod) {
		this.mfaMethod = mfaMethod;
	}

	public Set<UserGroup> getGroups() {
		return groups;
	}

	public void setGroups(Set<UserGroup> groups) {
		this.groups = groups;
	}

	/**
	 * Adds the group of that name. Any name counts, a blank or missing one too (user creation
	 * validates the groups afterwards); a name the user already has adds nothing.
	 */
	public void addGroup(String groupName) {
		addGroup(new UserGroup(groupName));
	}

	public void addGroup(UserGroup group) {
		if (groups == null) {
			groups = new HashSet<UserGroup>();
		}
		groups.add(group);
	}

	public Set<Position> getPositions() {
		return positions;
	}

	public void setPositions(Set<Position> positions) {
		this.positions = positions;
	}

	@Override
	public int hashCode() {
		return userName == null ? 0 : userName.hashCode();
	}

	/** Two users are the same user when their logins are equal. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof User)) {
			return false;
		}
		User other = (User) obj;
		return userName != null && userName.equals(other.getUserName());
	}

	@Override
	public String toString() {
		return userName;
	}
}
