/*
 * Maps one row of pm_domains to a JPA entity with a database-generated key, plain accessors for
 * the directory connection settings and attribute mappings, and a toString that yields the domain
 * name. Nothing here checks values or connects anywhere; Hibernate fills and writes the fields
 * through their annotations, and callers read them.
 */
package com.valdador.pwfl.administration.user;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A login domain: an LDAP directory whose users sign in as "domain/login", with the server, the
 * account the program binds with, where to search and which LDAP attributes map to the user's
 * fields.
 */
@Entity
@Table(name = "pm_domains")
public class Domain implements Serializable {

	/**
	 * Fixed so the serialized form keeps the same id across builds; change it only when a field
	 * change makes old serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Null until the entity is saved; with the IDENTITY strategy the database assigns the value
	 * when Hibernate inserts the row.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * The unique flag only shapes the generated schema and Hibernate does not check it, so a
	 * second domain with the same name fails at the database on insert or flush.
	 */
	@Column(name = "domainname", unique = true)
	private String domainName;

	@Column(name = "domainserveradres")
	private String domainServerAdres;

	/**
	 * Boxed, so it is null when no port is stored; callers must check for null before unboxing to
	 * int.
	 */
	@Column(name = "domainserverport")
	private Integer domainServerPort;

	@Column(name = "domainuser")
	private String domainUser;

	/**
	 * Both getDomainPassword and getDecryptedPassword return this field as stored.
	 */
	@Column(name = "domainpassword")
	private String domainPassword;

	@Column(name = "domainbasesearch")
	private String domainBaseSearch;

	/** How the login is written for the directory, e.g. "&lt;domain&gt;\\&lt;user&gt;" (see LDAPManager). */
	@Column(name = "usernametemplate")
	private String usernameTemplate;

	/**
	 * The mapping fields hold attribute names as text; the mapping requires none of them, so any
	 * may be null.
	 */
	@Column(name = "usernamemapping")
	private String usernameMapping;

	@Column(name = "firstnamemapping")
	private String firstnameMapping;

	@Column(name = "lastnamemapping")
	private String lastnameMapping;

	@Column(name = "emailmapping")
	private String emailMapping;

	@Column(name = "numbermapping")
	private String numberMapping;

	@Column(name = "membermapping")
	private String memberMapping;

	@Column(name = "memberofmapping")
	private String memberOfMapping;

	/**
	 * JPA needs a no-argument constructor to create instances when it loads rows.
	 */
	public Domain() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getDomainServerAdres() {
		return domainServerAdres;
	}

	public void setDomainServerAdres(String domainServerAdres) {
		this.domainServerAdres = domainServerAdres;
	}

	public Integer getDomainServerPort() {
		return domainServerPort;
	}

	public void setDomainServerPort(Integer domainServerPort) {
		this.domainServerPort = domainServerPort;
	}

	public String getDomainUser() {
		return domainUser;
	}

	public void setDomainUser(String domainUser) {
		this.domainUser = domainUser;
	}

	public String getDomainPassword() {
		return domainPassword;
	}

	public void setDomainPassword(String domainPassword) {
		this.domainPassword = domainPassword;
	}

	/** The bind password as the directory needs it (it is stored as entered). */
	public String getDecryptedPassword() {
		return domainPassword;
	}

	public String getDomainBaseSearch() {
		return domainBaseSearch;
	}

	public void setDomainBaseSearch(String domainBaseSearch) {
		this.domainBaseSearch = domainBaseSearch;
	}

	public String getUsernameTemplate() {
		return usernameTemplate;
	}

	public void setUsernameTemplate(String usernameTemplate) {
		this.usernameTemplate = usernameTemplate;
	}

	public String getUsernameMapping() {
		return usernameMapping;
	}

	public void setUsernameMapping(String usernameMapping) {
		this.usernameMapping = usernameMapping;
	}

	public String getFirstnameMapping() {
		return firstnameMapping;
	}

	public void setFirstnameMapping(String firstnameMapping) {
		this.firstnameMapping = firstnameMapping;
	}

	public String getLastnameMapping() {
		return lastnameMapping;
	}

	public void setLastnameMapping(String lastnameMapping) {
		this.lastnameMapping = lastnameMapping;
	}

	public String getEmailMapping() {
		return emailMapping;
	}

	public void setEmailMapping(String emailMapping) {
		this.emailMapping = emailMapping;
	}

	public String getNumberMapping() {
		return numberMapping;
	}

	public void setNumberMapping(String numberMapping) {
		this.numberMapping = numberMapping;
	}

	public String getMemberMapping() {
		return memberMapping;
	}

	public void setMemberMapping(String memberMapping) {
		this.memberMapping = memberMapping;
	}

	public String getMemberOfMapping() {
		return memberOfMapping;
	}

	public void setMemberOfMapping(String memberOfMapping) {
		this.memberOfMapping = memberOfMapping;
	}

	/**
	 * Null for a domain whose name is not yet set.
	 */
	@Override
	public String toString() {
		return domainName;
	}
}
