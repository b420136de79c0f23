/*
 * JPA entity for one row of pm_system_messages. Lombok generates its accessors, a builder and both
 * constructors. The groups are joined through pm_system_message_groups and are loaded eagerly
 * together with the message.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.administration.user.UserGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A message to the users, shown from startDate until finishDate (none: no end) while enabled, to the members of
 * the groups (none: everybody), and with afterLogin right after they log in.
 */
@Entity
@Table(name = "pm_system_messages")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemMessage {

	/**
	 * The database's identity column fills this in, so it stays null until the entity is stored.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Holds up to 10000 characters of either text or HTML; messageType says which one it is.
	 */
	@Column(name = "message", length = 10000)
	private String message;

	/**
	 * Stored as the constant's name, so renaming a constant leaves existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "message_type", length = 20)
	private SystemMessageType messageType;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "start_date")
	private Date startDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "finish_date")
	private Date finishDate;

	@Builder.Default
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "pm_system_message_groups", joinColumns = @JoinColumn(name = "system_message_id"),
			inverseJoinColumns = @JoinColumn(name = "group_id"))
	private List<UserGroup> groups = new ArrayList<>();

	/**
	 * These are primitive booleans, so a message built without setting them is disabled and is not
	 * shown after login.
	 */
	@Column(name = "enabled")
	private boolean enabled;

	@Column(name = "after_login")
	private boolean afterLogin;
}
