package com.talrarex.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A login domain that users can belong to (for example an LDAP or Windows domain).
 */
@Entity
@Table(name = "pm_domains")
public class DomainTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@Column(name = "domainname", unique = true)
	private String domainName;
	/** The domain's name in the single sign-on (SPNEGO/Kerberos) realm, where it differs from its name. */
	@Column(name = "spnego")
	private String spnego;

	public DomainTable() {
	}

	public DomainTable(String domainName) {
		this.domainName = domainName;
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

	public String getSpnego() {
		return spnego;
	}

	public void setSpnego(String spnego) {
		this.spnego = spnego;
	}
}
