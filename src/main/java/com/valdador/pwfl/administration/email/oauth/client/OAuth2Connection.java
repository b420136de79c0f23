package com.valdador.pwfl.administration.email.oauth.client;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A mailbox account connected through an OAuth 2 client: the tokens the provider gave for it.
 */
@Entity
@Table(name = "pwfl_oauth2_connection")
@Getter
@Setter
@NoArgsConstructor
public class OAuth2Connection {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "client_id", nullable = false)
	private OAuth2Client client;

	@Column(nullable = false)
	private String name;

	@JsonIgnore
	@Lob
	private String accessToken;

	@JsonIgnore
	@Lob
	private String refreshToken;

	/** When the access token expires; null when the provider did not say. */
	@Temporal(TemporalType.TIMESTAMP)
	private Date expiresAt;

	@Temporal(TemporalType.TIMESTAMP)
	private Date updated;
}
