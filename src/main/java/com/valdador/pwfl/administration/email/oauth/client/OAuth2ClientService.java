/*
 * Looks up an OAuth 2 client by its unique name inside a read-only transaction. A null name or a
 * name with no match gives an empty Optional.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.Optional;

import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The OAuth 2 clients of the mail providers.
 */
@Service
public class OAuth2ClientService {

	@Transactional(readOnly = true)
	public Optional<OAuth2Client> findByName(String name) {
		if (name == null) {
			return Optional.empty();
		}
		// uniqueResult is null when no client has the name, and ofNullable turns that into an
		// empty Optional.
		return Optional.ofNullable((OAuth2Client) HibernateUtil.getSession().createCriteria(OAuth2Client.class)
				.add(Restrictions.eq("name", name)).uniqueResult());
	}
}
